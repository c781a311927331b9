/*
 * Decides on a worker thread whether the user is in a permitted country, and reports the answer on
 * the main thread. checkUserLocation skips the lookup when no check is needed or a recent pass is
 * remembered. Otherwise findCountryCode tries a device fix from getDeviceLocation with reverse
 * geocoding, then the network country and the SIM country, and isCountryPermitted matches the
 * result against the configured list. deliver always posts the outcome through the main-thread
 * handler, and a failure may first go through showFailure's dialog, whose dismissal or failure to
 * show still ends in onFailure. The only shared state is mLastSuccessTime, read and written under
 * the instance's monitor.
 */
package com.symerex.client.connect.core.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.CarrierUtil;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.util.MobiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Checks that the user is in a country where the service may be used (the client configuration's
 * locations_permitted list). The country comes from the device location (reverse geocoded) when
 * there is one and location access is granted, else from the mobile network, else from the SIM.
 * With the CONFIG_LOCATION override on, the configured test latitude and longitude are used as the
 * device location. A passed check is trusted for Constants.LOCATION_CHECK_FREQUENCY.
 * <p/>
 * When the check fails and the callback asks for UI, the user is told why before onFailure.
 */
public class LocationChecker {

    public static final String TAG = LocationChecker.class.getSimpleName();

    public interface LocationCheckCallback {
        void onSuccess();

        void onFailure();

        /** @return true when a failure may be explained to the user with a dialog */
        boolean shouldResolveWithUI();
    }

    /**
     * The single process-wide instance, created lazily by getInstance under the class lock.
     */
    private static LocationChecker sInstance;

    private final Context mContext;
    /**
     * Every callback is posted here, so onSuccess and onFailure always run on the main thread,
     * whichever thread decided them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time in milliseconds of the last passed check, where 0 means none. It is guarded
     * by this object's monitor because the worker thread writes it while callers read it.
     */
    private long mLastSuccessTime;

    public static synchronized LocationChecker getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the static instance never holds on to the
            // Activity or other short-lived context it was first called with.
            sInstance = new LocationChecker(context.getApplicationContext());
        }
        return sInstance;
    }

    private LocationChecker(Context context) {
        mContext = context;
    }

    /**
     * Forgets the last passed check, so the next check looks again.
     */
    public synchronized void clearLocationChecker() {
        mLastSuccessTime = 0;
    }

    public void checkUserLocation(final Activity activity, final LocationCheckCallback callback) {
        // Even the fast path goes through deliver, so the callback is never run synchronously
        // inside this call.
        if (!CarrierUtil.locationCheckNeeded() || isRecentSuccess()) {
            deliver(callback, true, activity, null);
            return;
        }
        // Each call gets a new thread because geocoding and provider queries may block; two
        // overlapping calls each do their own lookup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String country;
                try {
                    country = findCountryCode();
                } catch (RuntimeException e) {
                    MobiLog.getLog().w(TAG, "Location lookup failed: {}", e.toString());
                    country = null;
                }
                // An unknown country never passes. Only a pass is remembered, so a failed check is
                // looked up again on the next call.
                boolean permitted = country != null && isCountryPermitted(country);
                MobiLog.getLog().i(TAG, "Location check: country={}, permitted={}", country, permitted);
                if (permitted) {
                    synchronized (LocationChecker.this) {
                        mLastSuccessTime = System.currentTimeMillis();
                    }
                }
                deliver(callback, permitted, activity, country);
            }
        }, "LocationChecker").start();
    }

    private synchronized boolean isRecentSuccess() {
        // If the frequency were 60000 ms, a pass 59999 ms ago would still be trusted and one 60000
        // ms ago would not. A clock moved backwards makes the difference negative, which also
        // counts as recent.
        return mLastSuccessTime > 0
                && System.currentTimeMillis() - mLastSuccessTime < Constants.LOCATION_CHECK_FREQUENCY;
    }

    private void deliver(final LocationCheckCallback callback, final boolean permitted,
                         final Activity activity, final String country) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (permitted) {
                    callback.onSuccess();
                } else if (callback.shouldResolveWithUI() && activity != null) {
                    showFailure(activity, country, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    private void showFailure(final Activity activity, String country, final LocationCheckCallback callback) {
        // The dialog is not cancelable, and both dismissal and a failed show end in onFailure, so
        // the callback always hears back.
        ErrorAlert.Builder builder = new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                .title(R.string.location_error_title)
                .isCancelable(false)
                .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                    @Override
                    public void onUserDismissedError(ErrorType errorType) {
                        callback.onFailure();
                    }
                })
                .onFailedToShowCallback(new ErrorAlert.FailedToShowCallback() {
                    @Override
                    public void onFailedToShow() {
                        callback.onFailure();
                    }
                });
        // A null country means no source produced one, so the dialog offers to open the system
        // location settings with request code Constants.REQUEST_CHECK_LOCATION_SETTINGS.
        if (country == null) {
            builder.message(R.string.location_unknown_message)
                    .analytics("error_location", "Location unknown", activity.getString(R.string.location_unknown_message))
                    .buttonListener(new ErrorAlert.ButtonListener() {
                        @Override
                        public void onDialogButtonClicked(int buttonClicked) {
                            if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                                Flow.goToExternal(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        Constants.REQUEST_CHECK_LOCATION_SETTINGS);
                            }
                        }
                    })
                    .button(R.string.location_settings_button);
        } else {
            // A known but unlisted country gets no action button, and its code goes to analytics.
            builder.message(R.string.location_not_permitted_message)
                    .analytics("error_location", "Location not permitted", country);
        }
        builder.show(activity);
    }

    /**
     * @return the ISO country code of the user's location in upper case, or null when unknown
     */
    String findCountryCode() {
        Location location = getDeviceLocation();
        // Geocoder.isPresent is false when the device has no geocoding backend; the fix is then
        // skipped and telephony decides.
        if (location != null && Geocoder.isPresent()) {
            try {
                // Locale.US keeps the returned names independent of the device language. Only the
                // first match is requested.
                List<Address> addresses = new Geocoder(mContext, Locale.US)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // A result without a usable country code falls through to the telephony sources
                // instead of failing the check.
                if (addresses != null && !addresses.isEmpty() && MobiUtil.isValid(addresses.get(0).getCountryCode())) {
                    Address address = addresses.get(0);
                    storeCurrentLocation(address, location);
                    // Using Locale.US keeps the upper-casing of letters such as i independent of
                    // the device locale.
                    return address.getCountryCode().toUpperCase(Locale.US);
                }
            } catch (IOException | IllegalArgumentException e) {
                // IOException covers an unreachable geocoding service, and
                // IllegalArgumentException covers out-of-range coordinates, such as a bad override
                // could give. Either way the telephony sources are tried next.
                MobiLog.getLog().w(TAG, "Reverse geocoding failed: {}", e.toString());
            }
        }
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // The registered network's country comes first; the SIM's country is used only when
            // the network one is not valid.
            String country = telephony.getNetworkCountryIso();
            if (!MobiUtil.isValid(country)) {
                country = telephony.getSimCountryIso();
            }
            if (MobiUtil.isValid(country)) {
                // Analytics gets "network" in place of a city and empty coordinates, because no
                // device fix was used; the SIM case is labelled the same way.
                Analytics.fillLocationInfo(country.toUpperCase(Locale.US), "network", "", "");
                return country.toUpperCase(Locale.US);
            }
        }
        return null;
    }

    private Location getDeviceLocation() {
        ClientConfigManager ccm = ClientConfigManager.getInstance();
        // With the override on, a parsable test position replaces the device fix without any
        // permission check. An unparsable or missing one is logged, and the real device location
        // is used instead.
        if (ccm.getBool(ClientConfigManager.Overrides.CONFIG_LOCATION)) {
            Location location = new Location("override");
            try {
                location.setLatitude(Double.parseDouble(ccm.getString(ClientConfigManager.Overrides.CONFIG_LOCATION_LATITUDE)));
                location.setLongitude(Double.parseDouble(ccm.getString(ClientConfigManager.Overrides.CONFIG_LOCATION_LONGITUDE)));
                return location;
            } catch (NumberFormatException | NullPointerException e) {
                MobiLog.getLog().w(TAG, "Bad location override");
            }
        }
        // Without coarse location permission no fix is read, and the caller falls back to
        // telephony.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest cached fix by timestamp wins. No
            // fresh fix is requested, so an old cached fix can still decide the country.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void storeCurrentLocation(Address address, Location location) {
        try {
            JSONObject current = new JSONObject();
            // getMaxAddressLineIndex is -1 when the address has no lines; here and below, missing
            // parts become empty strings so the stored JSON always has every key.
            current.put("address", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
            current.put("city", address.getLocality() != null ? address.getLocality() : "");
            current.put("postalCode", address.getPostalCode() != null ? address.getPostalCode() : "");
            current.put("CountryCode", address.getCountryCode());
            current.put("CountryName", address.getCountryName() != null ? address.getCountryName() : "");
            // The country code is stored as the geocoder returned it, not upper-cased.
            ClientConfigManager.getInstance().setSetting(ClientConfigManager.CURRENT_LOCATION, current.toString(), true);
        } catch (JSONException e) {
            MobiLog.getLog().w(TAG, "Could not store the current location");
        }
        // Analytics is still told when the JSON could not be stored.
        Analytics.fillLocationInfo(address.getCountryCode(), address.getLocality(),
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    private boolean isCountryPermitted(String countryCode) {
        // If no list is configured or it has no countriesPermitted array, every country is
        // refused.
        JSONObject permitted = ClientConfigManager.getInstance().getJSONObject(ClientConfigManager.LOCATIONS_PERMITTED);
        JSONArray countries = permitted != null ? permitted.optJSONArray("countriesPermitted") : null;
        if (countries == null) {
            return false;
        }
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.optJSONObject(i);
            // The match ignores case, so "US" matches an entry {"countryCode":"us"}; entries that
            // are not JSON objects are skipped.
            if (country != null && countryCode.equalsIgnoreCase(country.optString("countryCode"))) {
                return true;
            }
        }
        return false;
    }
}
