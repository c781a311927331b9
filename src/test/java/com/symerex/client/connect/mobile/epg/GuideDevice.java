/*
 * Base for the guide's tests. Before each test it turns automatic time on, pins the app's clock
 * inside one half hour and gives the device a network fix in Bellevue. The Bellevue shadow answers
 * every geocoder lookup with one Bellevue address, so any lookup of the fix yields zip 98004.
 * signedIn, home and openTab are static helpers: signedIn is called before new Start(), home is
 * called after it, and openTab is called on the home screen.
 */
package com.symerex.client.connect.mobile.epg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.util.ServerClock;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.Backend;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device of the guide's tests: automatic date and time on, a clock that stays in one half hour, and a known
 * location (Bellevue, WA 98004, the default subscriber's home), which live playback's location check and the
 * blackout check by zip code read.
 */
@Config(shadows = GuideDevice.Bellevue.class)
public abstract class GuideDevice extends Start.Device {

    @Before
    public void setClockAndLocation() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // the app's clock (ServerClock, the server's time) ten minutes into the half hour the backend has just laid its
        // schedules out from, so what is on now stays put while a test runs
        long now = System.currentTimeMillis();
        // Floors the time to the half-hour boundary and adds ten minutes; for example, 14:47:30
        // becomes 14:30:00 and then 14:40:00, which leaves twenty minutes before the next slot
        // starts.
        ServerClock.getInstance().setServerTime(now - now % (30 * 60 * 1000L) + 10 * 60 * 1000L);
        // The location is set on every run, since each test starts from a fresh application.
        locateInBellevue();
    }

    /** The device's network location is known: Bellevue (with the Bellevue shadow of the geocoder). */
    public static void locateInBellevue() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.6101);
        here.setLongitude(-122.2015);
        // The fix carries the current time, so it reads as a recent fix, not one at time zero.
        here.setTime(System.currentTimeMillis());
        // The provider is enabled and given this fix, so asking for the last known network
        // location returns these coordinates.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** A subscriber (users.json) who signed in on this device before: the app's account holds a token of theirs. */
    public static void signedIn(String msisdn) {
        AuthTokenResponse token = new AuthTokenResponse();
        // The token comes from the test backend for this MSISDN, and 3600 seconds keeps it valid
        // through a test.
        token.access_token = Backend.accessTokenFor(msisdn);
        token.expires_in = 3600L;
        // saveAccount puts the token in the app's account store, which is where the app later
        // finds the signed-in user.
        new Authentication(RuntimeEnvironment.getApplication()).saveAccount(token);
    }

    /** The geocoder of a device in Bellevue. */
    @Implements(Geocoder.class)
    public static class Bellevue {
        @Implementation
        protected static boolean isPresent() {
            // Reports that a geocoder is present, so callers that check for one go on to call
            // getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any coordinates give one Bellevue address with zip 98004 and the asked latitude and
            // longitude, and maxResults has no effect, so the blackout check always sees the
            // subscriber's home zip.
            Address address = new Address(Locale.US);
            address.setCountryCode("US");
            address.setCountryName("United States");
            address.setLocality("Bellevue");
            address.setPostalCode("98004");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** As Start.toHome, also waiting for a signed-in start, which sets up the player before the home screen. */
    public static void home(Start app) throws Exception {
        app.toHome();
        // Up to 100 rounds of 200 ms, about 20 s, for the signed-in start to reach MainActivity.
        for (int i = 0; i < 100 && !(app.current() instanceof MainActivity); i++) {
            app.settle(200);
        }
        // A user who has not accepted yet sees the EULA, and accepting it here lets the caller go
        // on from the home screen.
        if (app.screen().contains("End User License Agreement")) {
            app.act("tap:Accept");
        }
    }

    /** Taps a home tab and lets the pager finish sliding to it (it slides as the screen is drawn). */
    public static void openTab(Start app, String title) throws Exception {
        try {
            app.act("tap:" + title);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(app.screen(), e);
        }
        View root = app.current().getWindow().getDecorView();
        // Drawing the decor view into a bitmap of its own size runs a draw pass, which moves the
        // pager's slide on, and settle then lets the slide finish.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        app.settle(200);
    }
}
