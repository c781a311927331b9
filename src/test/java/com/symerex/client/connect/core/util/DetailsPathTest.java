/*
 * Checks which details activity each kind of tile lands on by running the real chain. The JSON is
 * parsed into a Tile and wrapped in ContentData, UIUtils.getDetailsPath turns it into a path, and
 * the package manager resolves that path as a VIEW intent against the manifest. Each assertion
 * pins one rule of the mapping, and the series case shows ref_type taking precedence over
 * em_format.
 */
package com.symerex.client.connect.core.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsChannelActivity;
import com.symerex.client.connect.mobile.details.DetailsClipActivity;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;
import com.symerex.client.connect.mobile.details.DetailsProgramActivity;
import com.symerex.client.connect.mobile.details.DetailsSeriesActivity;
import com.symerex.client.connect.mobile.details.DetailsVodActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Which details screen a tile opens: UIUtils.getDetailsPath picks the path from the tile's ref_type,
 * em_format and category, and the manifest maps the path to a screen.
 */
public class DetailsPathTest extends Start.Device {

    /**
     * Returns null when no activity matches the path, so an unmapped path fails assertEquals with
     * null instead of throwing; Class.forName needs the activity class on the test classpath.
     */
    private static Class<?> screenFor(String tileJson) throws Exception {
        String path = UIUtils.getDetailsPath(new ContentData(Tile.fromJsonString(tileJson)));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)), 0);
        return info == null ? null : Class.forName(info.activityInfo.name);
    }

    @Test
    public void eachKindOfTileOpensTheScreenThatShowsIt() throws Exception {
        // A vod feature maps to the movie screen with no category at all.
        assertEquals(DetailsMovieActivity.class, screenFor("{ref_id:'mv_iron_orbit',ref_type:'vod',em_format:'feature'}"));
        // a clip filed under movies (a trailer) is shown as a movie, one under music as a music video
        assertEquals(DetailsMovieActivity.class, screenFor("{ref_id:'mv_night_signal_trailer',ref_type:'vod',em_format:'clip',category:['movies']}"));
        // Clips split by category: movies goes to the movie screen, while both music and news go
        // to the clip screen.
        assertEquals(DetailsClipActivity.class, screenFor("{ref_id:'mu_neon_rivers',ref_type:'vod',em_format:'clip',category:['music']}"));
        assertEquals(DetailsClipActivity.class, screenFor("{ref_id:'cl_storm_warning',ref_type:'vod',em_format:'clip',category:['news']}"));
        // A vod episode under shows opens the VOD details screen, not the series screen.
        assertEquals(DetailsVodActivity.class, screenFor("{ref_id:'ep_harbor_lights_101',ref_type:'vod',em_format:'episode',category:['shows']}"));
        // a series tile carries its episodes' format, but its ref_type wins
        assertEquals(DetailsSeriesActivity.class, screenFor("{ref_id:'sr_harbor_lights',ref_type:'series',em_format:'episode'}"));
        // Channel and program tiles are placed by ref_type alone.
        assertEquals(DetailsChannelActivity.class, screenFor("{ref_id:'ch_skyline',ref_type:'channel'}"));
        assertEquals(DetailsProgramActivity.class, screenFor("{ref_id:'pg_skyline_1',ref_type:'program'}"));
    }
}
