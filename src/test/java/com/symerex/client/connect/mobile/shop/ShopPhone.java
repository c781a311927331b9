/*
 * Gives every shop test the same start: before each test it sets a US carrier network, a fixed
 * android id and ALEX's purchases on the backend. The fixed id settles which experiment variants
 * the app applies. Tests override the country or the id by calling inCountry or deviceId
 * themselves before home. The static helpers change the device id, mark an earlier sign-in as
 * holding only the secondary account type, read back the purchases the backend holds, and launch
 * the app to home.
 */
package com.symerex.client.connect.mobile.shop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.Settings;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.PurchasedData;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone of the shop tests: a T-Mobile phone in the US (its mobile network reports the country, which
 * the purchase location check reads) with a fixed device id, so the A/B variants of ab_config.json it falls
 * into are known (a device id is random on this host otherwise).
 */
public abstract class ShopPhone extends CarrierPhone {

    /** A device id in the control variant of every experiment. */
    public static final String CONTROL_DEVICE = "fedcba9876543210";
    /** A device id in the intro_price variant of shop_sports_price (control of the others). */
    public static final String INTRO_PRICE_DEVICE = "a1b2c3d4e5f60718";

    /** Alex: Basic Pack paid and a Movie Pack trial running (10 days left), by the test (alexsPurchases); a Sports Pass trial used up. */
    public static final String ALEX = "14255550101";

    @Before
    public void inTheUs() {
        // Runs before every test method, so a test's own inCountry or deviceId call comes after it
        // and replaces these values.
        inCountry("us");
        deviceId(CONTROL_DEVICE);
        alexsPurchases();
    }

    /**
     * Writes ANDROID_ID into Robolectric's secure settings, which are what a device id is read
     * from. The constants above pick the variant.
     */
    static void deviceId(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
    }

    /** The account of an earlier sign-in with Facebook only (the app stores the secondary account type). */
    static void signedInEarlierWithFacebookOnly(String msisdn) {
        // Reuses the ordinary earlier sign-in, then stores, on the same account, the secondary
        // account type key with the value taken from the app's own string resources.
        Application app = RuntimeEnvironment.getApplication();
        Account account = signedInEarlier(msisdn);
        AccountManager.get(app).setUserData(account, app.getString(R.string.key_secondary_account_type),
                app.getString(R.string.secondary_account_type_facebook));
    }

    /** The signed-in profile's current (not expired) purchases as the backend holds them: "offer_id STATUS". */
    static List<String> purchasesOnServer() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> result = new ArrayList<String>();
        // Calls the backend's purchased endpoint directly with the stored token as a bearer header
        // and the current profile id, passing null for the other four arguments. Each entry
        // becomes e.g. "offer_basic ACTIVE", so the list prints as "[offer_basic ACTIVE,
        // offer_movies ACTIVE]".
        for (PurchasedData purchase : AppManager.getSecureRestConnector().getCoreServices(app)
                .getPurchased("Bearer " + storedToken(), Authentication.getProfileId(), null, null, null, null).purchase_infos) {
            result.add(purchase.offer_id + " " + purchase.status);
        }
        return result;
    }

    /** Launches the app and, as a first-time user does, accepts the permissions and the EULA; then waits for home. */
    static Start home() throws Exception {
        Start app = new Start();
        // Browsing.home takes the new app through the first-run steps until home shows.
        Browsing.home(app);
        return app;
    }
}
