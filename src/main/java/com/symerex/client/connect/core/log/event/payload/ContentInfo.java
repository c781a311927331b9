/*
 * Describes the content being played, for the video events. Each update first calls set, which
 * writes type, id, title, asset type and network and blanks genre, duration, series and provider,
 * so nothing from earlier content survives. Each update then fills in what the program or
 * on-demand data provides. set never touches ContentOrderingSource, so a source chosen earlier
 * persists through later updates until it is set again.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.guide.Channel;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.rest.data.SeriesData;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

/**
 * The content being played. update rewrites every field but the ordering source, which the tile
 * that led to the content sets beforehand.
 */
public class ContentInfo {

    /**
     * Where the user picked the content from.
     */
    public enum Source {
        RECOMMENDATION_TILE("Recommendation Tile"), RELATED_CONTENT("Related Content");

        private final String mValue;

        Source(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public String ContentID = "";
    public String ContentTitle = "";
    public String ContentType = "";
    public String ContentAssetType = "";
    public String ContentNetwork = "";
    public String ContentGenre = "";
    public String ContentDuration = "";
    public String ContentSeriesID = "";
    public String ContentSeriesName = "";
    public String ContentProviderID = "";
    public String ContentOrderingSource = "";

    public void setContentOrderingSource(Source source) {
        // source must not be null. Its display string, such as "Related Content", is stored rather
        // than the constant's name.
        ContentOrderingSource = source.getValue();
    }

    /**
     * Live content: the channel, and the program on it when known. Durations are in
     * milliseconds.
     */
    public void update(Channel channel, ProgramData program) {
        set("LIVE", channel != null ? channel.getId() : "", channel != null ? channel.getName() : "",
                channel != null ? channel.getType() : "", channel != null ? channel.getNetwork() : "");
        // A null channel still gives type "LIVE" with an empty id, title, asset type and network.
        // Without a program, the title stays the channel name; a program overwrites the title and
        // asset type. For example, a program duration of 1800 is stored as "1800000".
        if (program != null) {
            ContentTitle = program.name;
            ContentAssetType = program.type;
            ContentGenre = MobiUtil.listToCSV(program.genre_list);
            ContentDuration = String.valueOf(program.duration * 1000L);
        }
    }

    /**
     * On-demand content: the item, and the series it belongs to when known.
     */
    public void update(OnDemandItem item, SeriesItem series) {
        // A null item, or an item without data, leaves only the type "VOD", with an empty id,
        // title, asset type and network.
        VideoOnDemandData data = item != null ? item.getData() : null;
        set("VOD", data != null ? data.id : "", data != null ? data.name : "", data != null ? data.type : "",
                data != null ? data.network : "");
        if (data != null) {
            ContentGenre = MobiUtil.listToCSV(data.genre_list);
            ContentDuration = String.valueOf(data.duration * 1000L);
            ContentProviderID = data.provider_id;
            ContentSeriesID = data.series_id;
            ContentSeriesName = data.series_name;
        }
        // Series data is applied last, so it overrides the item's own series id and name when both
        // are present.
        SeriesData seriesData = series != null ? series.getData() : null;
        if (seriesData != null) {
            ContentSeriesID = seriesData.id;
            ContentSeriesName = seriesData.name;
        }
    }

    /**
     * This is the first step shared by both update overloads, giving each the same blank start.
     */
    private void set(String type, String id, String title, String assetType, String network) {
        ContentType = type;
        ContentID = id;
        ContentTitle = title;
        ContentAssetType = assetType;
        ContentNetwork = network;
        ContentGenre = "";
        ContentDuration = "";
        ContentSeriesID = "";
        ContentSeriesName = "";
        ContentProviderID = "";
    }
}
