/*
 * Checks a play deep link. It goes through PlaybackManager, which opens PlaybackActivity with a
 * playback URI carrying the media type and item id. The seek bar's maximum must match the
 * three-minute duration, and its progress must advance while playing. Back must leave the backend
 * with exactly one play call and one stop call for the profile.
 */
package com.symerex.client.connect.mobile.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.SeekBar;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

import java.util.List;

import server.Backend;

public class PlaybackActivityTest extends PlaybackPhone {

    /** A play link goes through PlaybackManager's checks, which open the player by its path; back ends the session. */
    @Test
    public void playLinkOpensThePlayerThroughPlaybackManager() throws Exception {
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/play/vod/news/cl_city_council_vote");
        // awaitScreen waits for the title for up to 8000 ms.
        String screen = awaitScreen(app, "City Council Votes on New Bridge", 8000);
        assertEquals(PlaybackActivity.class, app.current().getClass());
        Uri path = app.current().getIntent().getData();
        assertEquals("/playback", path.getPath());
        assertEquals("VOD", path.getQueryParameter("media_type"));
        assertEquals("cl_city_council_vote", path.getQueryParameter("id"));
        // "3:00" is the duration shown, which is 180 s, the same as the seek bar's maximum.
        assertTrue(screen, screen.contains("3:00"));

        SeekBar position = (SeekBar) app.current().findViewById(R.id.playback_seekbar);
        app.settle(1500);
        int first = position.getProgress();
        // The two reads are 2.5 s apart, so progress must have moved on if playback is running.
        app.settle(2500);
        assertTrue(first + " then " + position.getProgress(), position.getProgress() > first);
        assertEquals(180, position.getMax());

        app.act("back");
        List<String> calls = Backend.streamCalls(PROFILE);
        // The exact list is checked, so any extra stream call for this profile fails the test.
        assertEquals("[vod play 200, vod stop 200]", calls.toString());
    }
}
