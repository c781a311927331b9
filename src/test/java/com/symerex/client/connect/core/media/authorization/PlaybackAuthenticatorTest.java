/*
 * Requests full-screen playback of three items that each fail a different content check, and
 * asserts which alert or flow appears, which shows the order of the checks. No item may reach the
 * stream server, so the last assertion expects no stream calls for the profile.
 */
package com.symerex.client.connect.core.media.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

import java.util.Collections;

import server.Backend;

/** The content checks before playback, in their order, on a full-screen request. */
public class PlaybackAuthenticatorTest extends PlaybackPhone {

    /** Content checks: an item not bought leads to the purchase flow, an unsupported media class and missing DRM rights to their alerts. */
    @Test
    public void contentChecksRefuseInOrder() throws Exception {
        Start app = launchSignedIn();
        // Arena Sports 1 is in the Sports Pass, which Alex's trial of has expired
        app.act("link:symerex://tmobiletvhd/channel/ch_arena_sports");
        app.settle(2000);
        app.act("tap:#channel_watch_btn");
        // The pack has not been bought, so the purchase choice opens, and Cancel leaves it.
        String screen = awaitScreen(app, "Choose a pack", 8000);
        assertTrue(screen, screen.contains("This content is part of the packs below."));
        app.act("tap:Cancel");

        // a free clip of a media class this app does not support
        app.act("link:symerex://tmobiletvhd/clip/cl_partner_replay");
        app.settle(2000);
        app.act("tap:#watch_btn");
        screen = awaitScreen(app, "This video cannot be played on this version of Android.", 8000);
        assertTrue(screen, screen.contains("Not supported"));

        // a clip licensed for tablets only, and not bought either: the DRM check comes before the purchase check
        app.act("link:symerex://tmobiletvhd/clip/cl_studio_session");
        app.settle(2000);
        app.act("tap:#watch_btn");
        screen = awaitScreen(app, "This content can't be played on this device.", 8000);
        // This clip fails both the DRM and the purchase check; the DRM alert showing with no pack
        // choice shows that DRM is checked first.
        assertTrue(screen, screen.contains("Not Supported") && !screen.contains("Choose a pack"));

        // Empty stream calls show that every refusal came before the server was asked to play.
        assertEquals(Collections.emptyList(), Backend.streamCalls(PROFILE));
    }
}
