/*
 * Gives the device an id in the trial banner variant, then opens two channels by deep link. The
 * channel that a trial offer covers must show the banner, with the play button gone. The free
 * channel must keep its play button and show no banner.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The free-trial banner of the details screens: shown to users in the A/B variant
 * trial_details_banner (ab_config.json) on content that an offer with a trial covers, in place of
 * the play button.
 */
public class DetailsTrialBannerTest extends Start.Device {

    @Test
    public void bannerTakesThePlayButtonsPlaceOnlyWhereATrialOfferCoversTheContent() throws Exception {
        // this device id falls into the free_trial_banner experiment's details_banner variant
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5eed000000000003");
        // The id is stored before Screens.home starts the app, so anything that reads it during
        // startup gets this value.
        Start app = Screens.home();
        // Cinema One (sku_movies): the Movie Pack offers 14 days free
        app.act("link:symerex://tmobiletvhd/channel/ch_cinema_one");
        String movies = Screens.showing(app, "Start Free Trial");
        assertEquals(movies, DetailsChannelActivity.class, app.current().getClass());
        assertTrue(movies, movies.contains("Watch with Movie Pack: 14 days free\n  Start Free Trial"));
        // GONE rather than INVISIBLE: the banner takes the button's space in the layout, not just
        // its look.
        assertEquals(View.GONE, app.current().findViewById(R.id.channel_watch_btn).getVisibility());

        // Metro News Live (sku_free): no trial, so the play button and no banner
        app.act("link:symerex://tmobiletvhd/channel/ch_metro_news");
        // This screen has no banner text to wait for, so the wait is for the channel's name.
        String news = Screens.showing(app, "Metro News Live");
        assertTrue(news, news.contains("Metro News Live"));
        assertFalse(news, news.contains("Start Free Trial"));
        // Visibility is read from the current activity, so the second deep link must have replaced
        // the first channel's screen.
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.channel_watch_btn).getVisibility());
    }
}
