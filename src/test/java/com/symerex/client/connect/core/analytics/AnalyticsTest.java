/*
 * Drives one signed-in session through a screen view and a live playback, then reads what three
 * tracking libraries recorded: the Google Analytics hit store via gaHits, the recorded Nielsen
 * AppSdk calls and the Localytics tagged events. Playback runs through a 3000 ms settle and back
 * ends it, so both start and end events exist before any check.
 */
package com.symerex.client.connect.core.analytics;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.localytics.android.Localytics;
import com.nielsen.app.sdk.AppSdk;
import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A screen view and a live playback reach Google Analytics (its hit store), Localytics and Nielsen with the code's names. */
public class AnalyticsTest extends PlaybackPhone {

    @Test
    public void screenViewAndPlaybackReachTheTrackers() throws Exception {
        Start app = launchSignedIn();
        app.act("tap:Movies");
        // Metro News Live is a channel that Nielsen measures (em_nielsen_chk_reqd_bsi)
        app.act("link:symerex://tmobiletvhd/playback?media_type=LIVE&id=ch_metro_news");
        app.settle(3000);
        app.act("back");
        app.settle(1000);

        String hits = gaHits();
        // gaHits ends each hit with "&", so a pattern ending in "&" must match a whole parameter
        // value, e.g. cd=Home%2FMovies& but not a longer path.
        assertTrue(hits, hits.contains("t=screenview&") && hits.contains("cd=Home%2FMovies&"));
        assertTrue(hits, hits.contains("ea=video%20play&ec=video&el=Metro%20News%20Live&"));
        // MobiLog's media events, through its GA logger
        assertTrue(hits, hits.contains("ea=VideoPlay&") && hits.contains("ea=VideoEnd&"));

        String nielsen = AppSdk.getCalls().toString();
        // The three calls sit in one substring, so play, loadMetadata and stop must be adjacent
        // and in that order.
        assertTrue(nielsen, nielsen.contains("play:{\"channelName\":\"Metro News Live\"}, loadMetadata:{\"adModel\":\"1\"}, stop:null"));

        boolean summary = false;
        for (Localytics.TaggedEvent event : Localytics.getTaggedEvents()) {
            // ORs across all events, so any one matching summary passes; on failure the message is
            // the event count.
            summary |= "Video Summary".equals(event.name) && "Metro News Live".equals(event.attributes.get("Title"))
                    && "LIVE".equals(event.attributes.get("Media Type"));
        }
        assertTrue(String.valueOf(Localytics.getTaggedEvents().size()), summary);
    }

    /** The hits Google Analytics has stored for dispatch, one a line. */
    private static String gaHits() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("google_analytics_v4.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder hits = new StringBuilder();
        try (Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null)) {
            while (cursor.moveToNext()) {
                hits.append(cursor.getString(0)).append("&\n");
            }
        }
        db.close();
        return hits.toString();
    }
}
