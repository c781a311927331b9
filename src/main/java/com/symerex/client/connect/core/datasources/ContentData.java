/*
 * Wraps one piece of content from any of several backing models (aggregator tile, EPG program,
 * channel, guide program, on-demand item or network) in a single set of display and classification
 * fields. Each constructor copies only what its source offers and leaves the other fields null,
 * empty or zero, so getters must be read with the source in mind. isPlayable reads the string
 * fields mRefType and mEmFormat, while isVod reads the enum mType. formatMetadata hands the whole
 * object to MetadataFormatter. A few setters let callers overwrite title, subtitle, duration, SKU
 * IDs, ref type and program time after construction.
 */
package com.symerex.client.connect.core.datasources;

import android.content.Context;

import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.metadata.MetadataFormatter;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.ProgramItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.ImageData;
import com.symerex.client.rest.data.NetworkData;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.rest.data.SeriesData;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

import java.util.Date;
import java.util.List;

/**
 * Content Information
 */
public class ContentData
{
    /**
     * Fixed at construction: the source-specific constructors pick it themselves, while the
     * generic and on-demand constructors take it from the caller, so it can differ from mRefType.
     */
    private final Type mType;
    private Tile mTile;
    private final BaseOnDemandItem mVodData;
    private final Channel mChannelData;

    private ProgramData mProgram;
    private SeriesData mSeries;

    private String mThumbnailId;
    private String mSubtitle;
    /**
     * Boxed and defaulting to 0L; only the tile constructor and the OnDemandItem branch overwrite
     * it, and setDuration can replace it with null.
     */
    private Long mDuration = 0L;
    private String mTitle;
    private String mId;
    private List<String> mSkuIds;
    /**
     * Set to "program", "channel", "series", "vod" or "network" by the constructors, or copied
     * from the tile; isPlayable compares against these strings, and the generic constructor leaves
     * it null.
     */
    private String mRefType;
    private String mNetworkName;
    private List<String> mCategoryList;
    /**
     * Holds "episode", "clip", "movies" or "segment" from the on-demand constructor, or the tile's
     * own value; these four are the formats isPlayable treats as playable.
     */
    private String mEmFormat;
    private String mSeriesId;
    private String mProgramTime;
    private String mThumbnailFormat;

    /**
     * Stays 0 unless series or VOD data supplies an availability time.
     */
    private long mStartOfAvailability;

    private List<ImageData> mImages;

    /**
     * Copies the tile's fields one to one and keeps the tile for getTile. Unlike the program
     * constructors, no "PNG" or "" fallback applies, so the thumbnail format stays null when the
     * tile lists no formats.
     */
    public ContentData(Tile tile)
    {
        mType = Type.AGGREGATOR_LIST;
        mTitle = tile.name;
        mSubtitle = tile.description;
        mId = tile.ref_id;
        mSkuIds = tile.sku_ids;
        mThumbnailId = tile.thumbnail_id;
        mImages = tile.images;
        mRefType = tile.ref_type;
        mNetworkName = tile.network;
        mCategoryList = tile.category;
        mEmFormat = tile.em_format;
        mSeriesId = tile.series_id;
        mDuration = (long) tile.duration;
        if (MobiUtil.hasFirstItem(tile.thumbnail_format_list))
        {
            mThumbnailFormat = tile.thumbnail_format_list.get(0);
        }
        mProgram = null;
        mSeries = null;
        mTile = tile;
        mVodData = null;
        mChannelData = null;
    }

    /**
     * Builds an entry with no backing model: the thumbnail id and format are empty strings, the
     * ref type and em format stay null, and the duration stays 0.
     */
    public ContentData(Type type, String title, String subtitle, String refId)
    {
        mType = type;
        mTitle = title;
        mSubtitle = subtitle;
        mId = refId;
        mThumbnailId = "";
        mThumbnailFormat = "";
        mProgram = null;
        mSeries = null;
        mTile = null;
        mVodData = null;
        mChannelData = null;
    }

    /**
     * Start and end times are multiplied by 1000 before building a Date, so they are taken as
     * epoch seconds; for example 3600 becomes 3,600,000 ms. The subtitle is the two times joined
     * by " - ".
     */
    public ContentData(EpgProgram program)
    {
        mType = Type.PROGRAM;
        mRefType = "program";
        mTitle = program.getName();

        String startTime = DateTimeHelper.getTimeInFormatHMMA(new Date(program.getStartTime() * 1000L));
        String endTime = DateTimeHelper.getTimeInFormatHMMA(new Date(program.getEndTime() * 1000L));
        mSubtitle = startTime + " - " + endTime;

        mId = program.getProgramId();
        mThumbnailId = program.getThumbnailId();
        // Uses the first listed format, or "PNG" when the list has no first item.
        mThumbnailFormat = MobiUtil.hasFirstItem(program.getThumbnailFormats()) ?
                (String) program.getThumbnailFormats().get(0) : "PNG";
        mProgram = null;
        mSeries = null;
        mTile = null;
        mVodData = null;
        mChannelData = null;
    }

    /**
     * No title is set; the channel name goes into the subtitle. The thumbnail format stays null
     * when the channel has no data, and is "" when the data lists no formats.
     */
    public ContentData(Channel item)
    {
        mType = Type.CHANNEL;
        mRefType = "channel";
        mId = item.getId();
        mThumbnailId = item.getThumbnailId();
        mSubtitle = item.getName();
        mProgram = null;
        mSeries = null;
        mTile = null;
        mVodData = null;
        mChannelData = item;
        mSkuIds = item.getSKUIds();
        if (item.getData() != null)
        {
            mThumbnailFormat = "";
            if (MobiUtil.hasFirstItem(item.getData().thumbnail_formats))
            {
                mThumbnailFormat = item.getData().thumbnail_formats.get(0);
            }
        }
    }

    /**
     * Keeps the guide program's ProgramData so getProgramData can return it; the thumbnail format
     * falls back to "PNG" the same way as for EPG programs.
     */
    public ContentData(Program program)
    {
        mType = Type.PROGRAM;
        mRefType = "program";
        mTitle = program.getName();
        mSubtitle = program.getDescription();
        mId = program.getId();
        mThumbnailId = program.getThumbnailId();
        mThumbnailFormat = MobiUtil.hasFirstItem(program.getThumbnailFormats()) ?
                            (String) program.getThumbnailFormats().get(0) : "PNG";
        mProgram = program.getData();
        mSeries = null;
        mTile = null;
        mVodData = null;
        mChannelData = null;
    }

    /**
     * Takes the type from the caller and branches on the item's runtime class, and the first
     * matching instanceof check wins. Whenever the item's data is null, only the id, thumbnail id,
     * title and VOD reference are set.
     */
    public ContentData(BaseOnDemandItem item, Type type)
    {
        mType = type;
        mId = item.getId();
        mThumbnailId = item.getThumbnailId();
        mTitle = item.getName();
        mProgram = null;
        mTile = null;
        mSeries = null;
        mVodData = item;
        mChannelData = null;
        mThumbnailFormat = "";

        if (item instanceof SeriesItem)
        {
            SeriesData data = ((SeriesItem)item).getData();
            if (data != null)
            {
                mEmFormat = "episode";
                mNetworkName = data.network;
                mSeriesId = data.id;
                if (MobiUtil.hasFirstItem(data.thumbnail_formats))
                {
                    mThumbnailFormat = data.thumbnail_formats.get(0);
                }
                mImages = data.images;
                // The availability value is boxed and may be null; mapping null to 0 avoids an
                // unboxing NullPointerException.
                mStartOfAvailability = data.latest_start_of_availability != null ? data.latest_start_of_availability : 0;
                mRefType = "series";
                // The subtitle is the display genres joined by ", ": two display genres A and B
                // give "A, B"; an empty or missing genre list gives "".
                mSubtitle = MobiUtil.hasFirstItem(data.genre_list) ? MobiUtil.listToString(FilterManager
                        .getInstance().getDisplayGenres(data.genre_list), ", ") : "";
                mSeries = data;
            }
        }
        else if (item instanceof OnDemandItem)
        {
            VideoOnDemandData data = ((OnDemandItem)item).getData();
            if (data != null)
            {
                mNetworkName = data.network;
                mCategoryList = data.category;
                mSeriesId = data.series_id;
                // The subtitle is the formatted form of the same duration that is stored in
                // mDuration.
                mDuration = ((OnDemandItem)item).getDuration();
                mSubtitle = AppUtils.getFormattedDuration(mDuration);
                if (MobiUtil.hasFirstItem(data.thumbnail_formats))
                {
                    mThumbnailFormat = data.thumbnail_formats.get(0);
                }
                mImages = data.images;
                mStartOfAvailability = data.start_of_availability;
                mSkuIds = data.sku_ids;

                mRefType = "vod";
                // Maps the content type to the em-format strings that isPlayable recognizes, with
                // FEATURE mapped to "movies"; any other content type leaves mEmFormat null.
                OnDemand.ContentType dataEmFormat = item.getContentType();
                if (OnDemand.ContentType.EPISODE == dataEmFormat)
                {
                    mEmFormat = "episode";
                }
                else if (OnDemand.ContentType.CLIP == dataEmFormat)
                {
                    mEmFormat = "clip";
                }
                else if (OnDemand.ContentType.FEATURE == dataEmFormat)
                {
                    mEmFormat = "movies";
                }
                else if (OnDemand.ContentType.SEGMENT == dataEmFormat)
                {
                    mEmFormat = "segment";
                }
            }
        }
        else if (item instanceof ProgramItem)
        {
            ProgramData program = ((ProgramItem)item).getData();
            // Returning early leaves the ref type null, so a program item without data is never
            // playable.
            if (program == null)
            {
                return;
            }
            mRefType = "program";
            mProgram = program;
            // The program data's id and name replace the ones taken from the item above.
            mId = mProgram.id;
            mTitle = mProgram.name;
            mSubtitle = MobiUtil.hasFirstItem(mProgram.genre_list) ? MobiUtil.listToString(FilterManager.getInstance()
                    .getDisplayGenres(mProgram.genre_list), ", ") : "";
            // Epoch seconds times 1000, formatted as the day and start time followed by " - " and
            // the end time.
            mProgramTime = DateTimeHelper.getDateInFormatEEEEHMM(new Date(mProgram.start_time * 1000L)) + " - " +
                    DateTimeHelper.getTimeInFormatHMMA(new Date(mProgram.end_time * 1000L));
            // The item's own thumbnail id takes precedence; the program's is used only when the
            // item's is empty.
            if (MobiUtil.isEmpty(mThumbnailId))
            {
                mThumbnailId = mProgram.thumbnail_id;
            }
            if (MobiUtil.hasFirstItem(mProgram.thumbnail_formats))
            {
                mThumbnailFormat = mProgram.thumbnail_formats.get(0);
            }
        }
    }

    public ContentData(NetworkData data)
    {
        mType = Type.NETWORK;
        mRefType = "network";
        mNetworkName = data.name;
        mTitle = data.name;
        mSubtitle = "";
        // The id is the lowercased network code; a null network code throws NullPointerException
        // here.
        mId = data.network.toLowerCase();
        mProgram = null;
        mTile = null;
        mSeries = null;
        mVodData = null;
        mChannelData = null;
        // The thumbnail id comes from the first image and the format from that image's first
        // format; either one is "" when absent.
        mThumbnailId = MobiUtil.hasFirstItem(data.images) ? data.images.get(0).id : "";
        mThumbnailFormat = MobiUtil.hasFirstItem(data.images) && MobiUtil.hasFirstItem(data.images.get(0).formats) ?
                data.images.get(0).formats.get(0) : "";
    }

    public Channel getChannelData()
    {
        return mChannelData;
    }

    public String getThumbnailId()
    {
        return mThumbnailId;
    }

    public String getThumbnailFormat()
    {
        return mThumbnailFormat;
    }

    public List<ImageData> getImages()
    {
        return mImages;
    }

    public long getStartOfAvailability()
    {
        return mStartOfAvailability;
    }

    public String getTitle()
    {
        return mTitle;
    }
    public void setTitle(String title) { mTitle = title; }

    public String getSubtitle()
    {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) { mSubtitle = subtitle; }

    public String getId()
    {
        return mId;
    }

    public Long getDuration()
    {
        return mDuration;
    }

    public void setDuration(Long duration)
    {
        mDuration = duration;
    }

    public Type getType()
    {
        return mType;
    }

    public BaseOnDemandItem getVodData()
    {
        return mVodData;
    }

    /**
     * Set SKU IDs of this content
     *
     * @param inSkuIds the sku Ids of this content
     */
    public void setSkuIds(List<String> inSkuIds)
    {
        mSkuIds = inSkuIds;
    }

    public List<String> getSkuIds()
    {
        return mSkuIds;
    }

    public void setRefType(String inRefType)
    {
        mRefType = inRefType;
    }

    public String getRefType()
    {
        return mRefType;
    }

    public String getNetworkName()
    {
        return mNetworkName;
    }

    public List<String> getCatList()
    {
        return mCategoryList;
    }

    public String getEmFormat()
    {
        return mEmFormat;
    }

    public String getSeriesId()
    {
        return mSeriesId;
    }

    public String getProgramTime()
    {
        return mProgramTime;
    }

    public void setProgramTime(String programTime)
    {
        mProgramTime = programTime;
    }

    public ProgramData getProgramData()
    {
        return mProgram;
    }

    public SeriesData getSeriesData()
    {
        return mSeries;
    }

    public Tile getTile()
    {
        return mTile;
    }

    /**
     * A "series" ref type is never playable, even with mEmFormat "episode" as set by the
     * SeriesItem branch. Otherwise the item is playable when the em format is one of the four VOD
     * formats or the ref type is channel or program. The "series" test is case-sensitive, while
     * the other comparisons ignore case.
     */
    public boolean isPlayable()
    {
        boolean playable = false;
        if (!"series".equals(mRefType))
        {
            if ("episode".equalsIgnoreCase(mEmFormat) || "segment".equalsIgnoreCase(mEmFormat)
                || "clip".equalsIgnoreCase(mEmFormat) || "movies".equalsIgnoreCase(mEmFormat))
            {
                playable = true;
            }
            else if ("channel".equalsIgnoreCase(mRefType))
            {
                playable = true;
            }
            else if ("program".equalsIgnoreCase(mRefType))
            {
                playable = true;
            }
        }
        return playable;
    }

    /**
     * All the On Demand types
     *
     * @return true if vod type
     */
    public boolean isVod()
    {
        // Uses mType rather than the ref type: a tile-built item is AGGREGATOR_LIST and returns
        // false, even when its ref type is "vod".
        return (mType == Type.SERIES || mType == Type.VOD || mType == Type.MOVIE || mType == Type.MUSIC || mType == Type.CLIP);
    }

    /**
     * Generated metadata based on list data source type.
     * @param context - Context
     * @return {@link java.util.List} of formatted metadata strings.
     *
     */
    public List<String> formatMetadata(Context context){
        // Delegates to MetadataFormatter, which receives this whole object.
        return MetadataFormatter.formatContentData(context, this);
    }

    /**
     * Enumerated type of the item represented by this data
     */
    public enum Type 
    {
        /**
         * These constants both tag a ContentData and select a data source in ContentDataFactory,
         * which throws for SECTION_SEE_ALL, SECTION_HEADER and PROGRAM.
         */
        NETWORK,
        CHANNEL,
        SERIES,
        CLIP,
        MUSIC,
        MOVIE,
        VOD,
        SECTION_SEE_ALL,
        SECTION_HEADER,
        RECOMMENDATION,
        RECENTLY_WATCHED,
        AGGREGATOR_LIST,
        FAVORITES,
        PROGRAM,
        SEARCH_RESULT,
        MARKETING,
        RELATED_CONTENT,
        FULL_SEARCH_QUERY,
        LIVE
    }
}
