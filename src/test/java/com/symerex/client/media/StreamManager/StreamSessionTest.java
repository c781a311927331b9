/*
 * Drives the signed-in app against the backend replacement to check the account's stream limit.
 * Two other devices first take both streams by posting straight to the stream session endpoint, so
 * the app's deep-link play is refused with a dialog. Once one of those devices stops, the same
 * link plays. Backend.streamCalls records every session call of the profile in order, so the test
 * can check the play, the refusal and the abandon as the server saw them.
 */
package com.symerex.client.media.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.media.playback.PlaybackActivity;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import server.Backend;

/** The stream manager's rules as the player meets them: a play beyond the account's stream limit is refused. */
public class StreamSessionTest extends PlaybackPhone {

    @Test
    public void playBeyondTheStreamLimitIsRefusedUntilAnotherStreamStops() throws Exception {
        Start app = launchSignedIn();
        // Alex's two other devices are watching already (the limit is two streams)
        String token = Backend.accessTokenFor(MSISDN);
        // Each play uses a device id other than the phone's, so the two together fill the limit
        // before the app asks to play.
        assertEquals(200, streamAction("play", "dev_livingroom_tablet", token));
        assertEquals(200, streamAction("play", "dev_work_phone", token));

        app.act("link:symerex://tmobiletvhd/playback?media_type=VOD&id=cl_storm_warning");
        String screen = awaitScreen(app, "Too Many Streams", 8000);
        assertTrue(screen, screen.contains("You are already watching on the maximum number of devices."));
        // the refused play is abandoned at once
        List<String> calls = Backend.streamCalls(PROFILE);
        // The list holds every call of the profile in order: the two direct plays, the app's
        // refused play (412) and the app's abandon. List.toString renders it in square brackets
        // with entries separated by a comma and a space.
        assertEquals("[vod play 200, vod play 200, vod play 412, vod abandon 200]", calls.toString());
        // Dismisses the refusal dialog before the link is followed again.
        app.act("tap:OK");

        // once the tablet stops, this phone may play
        assertEquals(200, streamAction("stop", "dev_livingroom_tablet", token));
        app.act("link:symerex://tmobiletvhd/playback?media_type=VOD&id=cl_storm_warning");
        awaitScreen(app, "Storm Warning for the Coast", 8000);
        app.settle(2000);
        assertEquals(PlaybackActivity.class, app.current().getClass());
        calls = Backend.streamCalls(PROFILE);
        // Only the last entry is checked, because the earlier entries and the direct stop are
        // still in the list; it must be the app's accepted play.
        assertEquals(calls.toString(), "vod play 200", calls.get(calls.size() - 1));
    }

    /** A stream session call of another of the user's devices, straight to the server; returns the HTTP status. */
    private static int streamAction(String action, String deviceId, String token) throws Exception {
        // The action picks the endpoint, for example .../vod/stop.json. The URL names no port, so
        // the request goes to port 80 on the loopback host.
        URL url = new URL("http://127.0.0.1/core/v5/stream_sessions/tmobile/connect/7.0/" + PROFILE + "/vod/" + action + ".json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"native_device_id\": \"" + deviceId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode returns 4xx and 5xx statuses instead of throwing, so a refused play
        // comes back as a number such as 412.
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }
}
