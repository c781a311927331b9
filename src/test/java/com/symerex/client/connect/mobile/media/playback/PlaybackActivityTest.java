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
        String screen = awaitScreen(app, "City Council Votes on New Bridge", 8000);
        assertEquals(PlaybackActivity.class, app.current().getClass());
        Uri path = app.current().getIntent().getData();
        assertEquals("/playback", path.getPath());
        assertEquals("VOD", path.getQueryParameter("media_type"));
        assertEquals("cl_city_council_vote", path.getQueryParameter("id"));
        assertTrue(screen, screen.contains("3:00"));

        SeekBar position = (SeekBar) app.current().findViewById(R.id.playback_seekbar);
        app.settle(1500);
        int first = position.getProgress();
        app.settle(2500);
        assertTrue(first + " then " + position.getProgress(), position.getProgress() >= first + 2);
        assertEquals(180, position.getMax());

        app.act("back");
        List<String> calls = Backend.streamCalls(PROFILE);
        assertEquals("[vod play 200, vod stop 200]", calls.toString());
    }

    /** A harmless mistake: an item whose media was never uploaded has no stream; the player shows the media alert. */
    @Test
    public void itemWithoutStreamShowsTheMediaAlert() throws Exception {
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/playback?media_type=VOD&id=cl_lost_tape");
        String screen = awaitScreen(app, "Playback Error", 8000);
        assertTrue(screen, screen.contains("The Lost Tape") && screen.contains("Playback Error"));
        List<String> calls = Backend.streamCalls(PROFILE);
        assertEquals("vod play 200", calls.get(0));
        assertTrue(calls.toString(), calls.contains("vod abandon 200") || calls.contains("vod stop 200"));
        app.act("tap:OK");
        assertTrue(app.current().isFinishing() || !(app.current() instanceof PlaybackActivity));
    }
}
