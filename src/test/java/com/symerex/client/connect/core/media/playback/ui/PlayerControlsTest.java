/*
 * Drives one episode through the full-screen controls in a fixed order, where each step starts
 * from the state the previous one left. Pause and resume are checked against the seek bar, mute
 * against the system music volume, and captions against the ClosedCaptionManager singleton. Next
 * must move to the following episode with its stream calls. A seek near the end must bring the
 * Replay offer, and Close must stop the stream. Stream calls are read from the backend's
 * per-profile log. The static helpers showControls and seek touch the player the way a finger
 * does, and showControls is called again before each group of taps.
 */
package com.symerex.client.connect.core.media.playback.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.Backend;

public class PlayerControlsTest extends PlaybackPhone {

    /** Full-screen controls on an episode: play/pause, mute, captions, skip to the next episode, seek, end of media, close. */
    @Test
    public void controlsDriveThePlayerAndTheSession() throws Exception {
        // captions are on in the system settings, so the app may switch them
        shadowOf((CaptioningManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/playback?media_type=VOD&id=ep_space_cadets_101");
        awaitScreen(app, "First Flight", 8000);
        // Two seconds of settled time let playback get going before the pause is tested against
        // the seek bar.
        app.settle(2500);
        SeekBar seekBar = (SeekBar) app.current().findViewById(R.id.playback_seekbar);

        showControls(app);
        app.act("tap:Pause");
        assertTrue(app.screen().contains("Play"));
        // The progress read right after the pause must not move over two seconds of settled time;
        // the same value is then the baseline that resumed playback has to pass.
        int paused = seekBar.getProgress();
        app.settle(2000);
        assertEquals(paused, seekBar.getProgress());
        showControls(app);
        app.act("tap:Play");
        app.settle(2000);
        assertTrue(seekBar.getProgress() > paused);
        // Resuming is also reported to the server, as a "vod resume 200" entry in the log.
        assertTrue(Backend.streamCalls(PROFILE).contains("vod resume 200"));

        AudioManager audio = (AudioManager) app.current().getSystemService(Context.AUDIO_SERVICE);
        showControls(app);
        app.act("tap:Mute");
        // Mute must bring the music stream to exactly 0, while unmute only needs any volume above
        // 0, not the earlier level.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.act("tap:Unmute");
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);

        showControls(app);
        app.act("tap:CC On");
        // Tapping the button labelled "CC On" leaves the captions INACTIVE, and the button then
        // labelled "CC Off" makes them ACTIVE again.
        assertEquals(ClosedCaptionManager.CLOSED_CAPTION_STATE.INACTIVE, ClosedCaptionManager.getInstance().getClosedCaptionState());
        app.act("tap:CC Off");
        assertEquals(ClosedCaptionManager.CLOSED_CAPTION_STATE.ACTIVE, ClosedCaptionManager.getInstance().getClosedCaptionState());

        // skip to the next episode: the session of the first ends and one for the second starts (each call goes out
        // on its own thread, the stop first, so the server may take them in either order)
        int before = Backend.streamCalls(PROFILE).size();
        showControls(app);
        app.act("tap:Next");
        TextView title = (TextView) app.current().findViewById(R.id.playback_title);
        // Polls up to 16 times at 500 ms, 8 seconds at most, until the title view shows the next
        // episode; it stops early once it does, and the assertion after it reports a timeout.
        for (int i = 0; i < 16 && !"Moon Base".contentEquals(title.getText()); i++) {
            app.settle(500);
        }
        assertEquals("Moon Base", title.getText().toString());
        // Then waits up to 16 × 250 ms, 4 seconds, until at least two calls have been logged since
        // the count taken before Next.
        for (int i = 0; i < 16 && Backend.streamCalls(PROFILE).size() < before + 2; i++) {
            app.settle(250);
        }
        List<String> calls = Backend.streamCalls(PROFILE);
        // The two new entries are compared as sets, so either order passes, while two identical
        // entries give a one-element set and fail; any later entry falls outside the subList and
        // is not checked.
        assertEquals(calls.toString(), new HashSet<String>(Arrays.asList("vod stop 200", "vod play 200")),
                new HashSet<String>(calls.subList(before, before + 2)));

        // seek close to the end; the last episode ends with only a replay offered
        app.settle(2000);
        showControls(app);
        // seek sets the bar's progress to 1315 directly and the listener reads it as a drag to
        // 1315 seconds, which lands near the end of the episode.
        seek(app, 1315);
        String screen = awaitScreen(app, "Replay", 10000);
        // The ended screen must name both series and episode and, as this is the last episode,
        // must offer no Play Next.
        assertTrue(screen, screen.contains("Space Cadets - Moon Base") && !screen.contains("Play Next"));
        app.act("tap:Replay");
        app.settle(2000);
        // After Replay and two seconds of play the progress must be under 10, so playback
        // restarted from the beginning rather than going on from 1315.
        assertTrue(seekBar.getProgress() < 10);

        showControls(app);
        app.act("tap:Close");
        assertTrue(app.current() == null || app.current().isFinishing() || !app.screen().contains("Moon Base"));
        calls = Backend.streamCalls(PROFILE);
        // Closing must leave "vod stop 200" as the latest logged call, after the stop and play
        // that Next produced.
        assertEquals(calls.toString(), "vod stop 200", calls.get(calls.size() - 1));
    }

    /** A tap on the video shows the controls, as a finger does. */
    static void showControls(Start app) throws Exception {
        // The tap goes to the decor view at its centre, so it reaches the view filling the screen.
        // Down and up share one down time, with the up 50 ms later, so the pair reads as a single
        // short tap.
        View root = app.current().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() / 2, root.getHeight() / 2, 0));
        // The 300 ms settle gives the controls time to appear before the caller taps one of them.
        app.settle(300);
    }

    /** Drags the seek bar to the position in seconds. */
    private static void seek(Start app, int seconds) throws Exception {
        SeekBar seekBar = (SeekBar) app.current().findViewById(R.id.playback_seekbar);
        // Robolectric's shadow returns the listener the player registered. Calling start,
        // setProgress and stop in that order imitates a drag, so the player sees a finished seek
        // rather than a bare progress change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seconds);
        listener.onStopTrackingTouch(seekBar);
        // The one-second settle lets the player act on the new position before the caller goes on.
        app.settle(1000);
    }
}
