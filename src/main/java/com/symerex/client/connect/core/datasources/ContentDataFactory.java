package com.symerex.client.connect.core.datasources;

/**
 * Factory class that generates new ContentDataSource instances.
 * It is preferred to use this factory class instead of the specific ContentDataSource implementation.
 */
public class ContentDataFactory
{
    /**
     * Every useful member is static, so instances are not needed.
     */
    public ContentDataFactory()
    {
    }

    /**
     * Creates a ContentDataSource for the given data type.
     * The specific data source type that is returned, depends on the type of content that needs to be fetched.
     * @param dataType the type of content data this data source can provide.
     * @return the data source for the given type
     */
    public static ContentDataSource createSource(ContentData.Type dataType)
    {
        ContentDataSource source;
        // Each call returns a new source, so paging state is never shared between callers.
        switch (dataType)
        {
            case NETWORK:
                source = new NetworksDataSource();
                break;
            case CHANNEL:
                source = new ChannelsDataSource();
                break;
            case SERIES:
                source = new SeriesDataSource();
                break;
            case CLIP:
                source = new ClipsDataSource();
                break;
            case MUSIC:
                source = new MusicDataSource();
                break;
            case MOVIE:
                source = new MoviesDataSource();
                break;
            case VOD:
                source = new VodDataSource();
                break;
            case RECOMMENDATION:
                source = new RecommendationDataSource();
                break;
            case RECENTLY_WATCHED:
                source = new RecentlyWatchedDataSource();
                break;
            case FAVORITES:
                source = new FavoritesDataSource();
                break;
            case AGGREGATOR_LIST:
                source = new AggregatorDataSource();
                break;
            case MARKETING:
                source = new MarketingDataSource();
                break;
            case SEARCH_RESULT:
                source = new SearchResultDataSource();
                break;
            case RELATED_CONTENT:
                source = new RelatedDataSource();
                break;
            case FULL_SEARCH_QUERY:
                source = new FullSearchQueryDataSource();
                break;
            case LIVE:
                source = new LiveProgramDataSource();
                break;
            // These are valid content types, but no source exists for them. DataSection(Type)
            // passes the exception on to its caller.
            case SECTION_SEE_ALL:
            case SECTION_HEADER:
            case PROGRAM:
                throw new IllegalArgumentException("ContentDataFactory -> ContentDataSource is not implemented for type: " + dataType.name());
            // Covers enum values added without a case here. A null dataType throws
            // NullPointerException from the switch before reaching this point.
            default:
                throw new IllegalArgumentException("ContentDataFactory -> createSource() is called with illegal data type: " + dataType.name());
        }
        return source;
    }
}
