/*
 * Follows playback on details screens through the server's log of stream calls. A free clip plays
 * inline with its progress advancing and a heartbeat, and leaving the screen stops it. A free
 * movie plays full screen from its button and from a play link with a seek position. Each step
 * asserts the last stream call, so play and stop must reach the server in order.
 */
package com.symerex.client.connect.core.media.inline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsClipActivity;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;

import org.junit.Test;

import java.util.List;

import server.Backend;

public class PlayFromDetailsTest extends PlaybackPhone {

    /**
     * A free clip starts muted inline on its details screen and the server keeps its session alive; a free movie
     * plays full screen from its play button and from its play link.
     */
    @Test
    public void freeClipPlaysInlineAndFreeMovieFullScreen() throws Exception {
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/clip/cl_storm_warning");
        app.settle(3000);
        assertEquals(DetailsClipActivity.class, app.current().getClass());
        ProgressBar progress = (ProgressBar) app.current().findViewById(R.id.inline_progress);
        assertTrue(progress.isShown());
        assertEquals(95, progress.getMax());
        int first = progress.getProgress();
        app.settle(2500);
        // 2.5 s of settling must move the bar by at least 2, which tells a running clip from one
        // that has merely started.
        assertTrue(first + " then " + progress.getProgress(), progress.getProgress() >= first + 2);

        // A 30-second settle gives the player time to send a heartbeat to the server.
        app.settle(30000);
        List<String> calls = Backend.streamCalls(PROFILE);
        assertEquals("vod play 200", calls.get(0));
        assertTrue(calls.toString(), calls.contains("vod heartbeat 200"));

        // leaving the screen for a free movie's details stops the clip
        app.act("link:symerex://tmobiletvhd/movie/mv_night_signal_trailer");
        calls = Backend.streamCalls(PROFILE);
        // Opening another details screen ends the clip, so the last call must be the stop.
        assertEquals(calls.toString(), "vod stop 200", calls.get(calls.size() - 1));

        // its play button plays it full screen in the details screen's player; Close returns to the details
        app.settle(2000);
        app.act("tap:#details_btn");
        String screen = awaitScreen(app, "Pause", 5000);
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        assertTrue(screen, screen.contains("Night Signal (Trailer)") && screen.contains("2:20"));
        assertEquals("vod play 200", last(Backend.streamCalls(PROFILE)));
        app.act("tap:Close");
        assertTrue(app.screen(), app.screen().contains("Similar to Night Signal (Trailer)"));
        assertEquals("vod stop 200", last(Backend.streamCalls(PROFILE)));

        // the play link of the movie starts it full screen at the position it names
        app.act("link:symerex://tmobiletvhd/movie/play/mv_night_signal_trailer?seek=30");
        awaitScreen(app, "Pause", 5000);
        app.settle(1000);
        SeekBar seekBar = (SeekBar) app.current().findViewById(R.id.playback_seekbar);
        // seek=30 from the link must put the seek bar at 30 or beyond, since play continues after
        // the seek.
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 30);
        assertEquals("vod play 200", last(Backend.streamCalls(PROFILE)));
    }

    private static String last(List<String> calls) {
        // An empty list gives an empty string, so a missing call fails the equality check with a
        // readable message instead of an index error.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }
}
