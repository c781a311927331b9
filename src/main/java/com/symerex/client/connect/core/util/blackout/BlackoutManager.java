/*
 * One shared instance serves callers on three kinds of thread. UI code asks about channels,
 * one-off checks run on io threads and the heartbeat runs on an io scheduler. The watched set and
 * the answer map are touched only under the instance lock, and server calls run outside it. Every
 * finished round of checks pushes a full snapshot of the map through a serialized subject that
 * replays its latest snapshot to new subscribers.
 */
package com.symerex.client.connect.core.util.blackout;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.data.BlackoutResponse;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * Keeps the blackout state of the channels the app shows or plays. Every channel asked about is
 * watched: a heartbeat asks the server about the watched channels (by the device's zip code when
 * it is known, else by its IP address) and then tells its subscribers, who read the new state from
 * here.
 */
public class BlackoutManager {

    public static final String TAG = BlackoutManager.class.getSimpleName();

    /**
     * Each beat rechecks every watched channel, so one beat makes one server call per watched
     * channel.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 60;
    private static final String REF_TYPE_CHANNEL = "channel";

    private static BlackoutManager sInstance;

    /** Latest server answer by channel id. */
    private final Map<String, BlackoutResponse> mBlackouts = new HashMap<String, BlackoutResponse>();
    /**
     * The set keeps insertion order and holds no duplicates. A channel therefore gets its one-off
     * check only the first time it is asked about, and rechecks run in the order the channels were
     * first seen.
     */
    private final Set<String> mWatchedChannels = new LinkedHashSet<String>();
    /**
     * The subject is serialized because onNext comes from several io threads at once: the
     * heartbeat and the one-off checks. It emits nothing until the first check finishes.
     */
    private final Subject<List<BlackoutResponse>, List<BlackoutResponse>> mHeartbeat =
            BehaviorSubject.<List<BlackoutResponse>>create().toSerialized();
    private Subscription mHeartbeatSubscription;

    public static synchronized BlackoutManager getInstance() {
        if (sInstance == null) {
            sInstance = new BlackoutManager();
        }
        return sInstance;
    }

    private BlackoutManager() {
    }

    /**
     * Starts the heartbeat, unless it runs already. Its first beat is at once.
     */
    public synchronized void initBlackout() {
        // A heartbeat starts only when none exists or the last one has ended, for example after
        // its error handler ran.
        if (mHeartbeatSubscription != null && !mHeartbeatSubscription.isUnsubscribed()) {
            return;
        }
        // interval(0, 60, ...) fires at once and then every 60 seconds on io threads. Each beat
        // blocks its thread for the whole round of server calls.
        mHeartbeatSubscription = Observable.interval(0, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long beat) {
                        checkWatchedChannels();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        MobiLog.getLog().e(TAG, "Blackout heartbeat stopped: {}", throwable.toString());
                    }
                });
    }

    /**
     * Tells the subscriber, on the main thread, after every heartbeat; it gets the last beat at
     * once.
     */
    public void subscribeToHeartbeat(Subscriber<List<BlackoutResponse>> subscriber) {
        initBlackout();
        // The callbacks move to the main thread so subscribers can touch views. The subscription
        // is not kept here, so ending it is up to the caller, through its subscriber.
        mHeartbeat.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Watches the channel and says whether the server reported a blackout for it that is on now
     * or still to come.
     */
    public boolean channelHasPossibleBlackout(String channelId) {
        // Example: with end_time 500 and now 400 this gives true even when the blackout has not
        // started yet. An empty channel id, or a channel not yet checked, gives false.
        BlackoutResponse blackout = watch(channelId);
        long now = nowSeconds();
        return blackout != null && (blackout.is_blacked_out || blackout.end_time > now);
    }

    /**
     * Watches the channel and says whether it is blacked out now, by the last server answer. A
     * channel not yet checked is not blacked out; the check runs in the background and the
     * heartbeat subscribers hear of it.
     */
    public boolean isChannelBlackedOut(String channelId) {
        BlackoutResponse blackout = watch(channelId);
        // A channel asked about for the first time usually reads null here, because its check has
        // only just been scheduled.
        return blackout != null && isBlackedOut(blackout, nowSeconds());
    }

    /**
     * Tells the user the channel is blacked out in their area; the listener, if any, gets the
     * button.
     */
    public void showBlackedOutNotification(AbstractAlert.ButtonListener listener) {
        Alert.Builder builder = new Alert.Builder()
                .title(R.string.blackout_title)
                .message(R.string.blackout_message)
                .isCancelable(false)
                .positiveButtonText(R.string.blackout_ok);
        if (listener != null) {
            builder.buttonListener(listener);
        }
        builder.queue();
    }

    /**
     * Example: start 100 and end 200 give true for now from 100 to 199 and false at 200, because
     * the end is exclusive. A start of 0 means no window, and only the server's flag counts.
     */
    private static boolean isBlackedOut(BlackoutResponse blackout, long now) {
        return blackout.is_blacked_out
                || (blackout.start_time > 0 && blackout.start_time <= now && now < blackout.end_time);
    }

    /**
     * Uses server time, not device time, in whole seconds to match the response fields: 90,500 ms
     * gives 90.
     */
    private static long nowSeconds() {
        return ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L;
    }

    /**
     * Adds the channel to the watched ones, checking it in the background if it is new, and gives
     * its last known state.
     */
    private BlackoutResponse watch(final String channelId) {
        if (MobiUtil.isEmpty(channelId)) {
            return null;
        }
        boolean isNew;
        synchronized (this) {
            isNew = mWatchedChannels.add(channelId);
        }
        if (isNew) {
            // The one-off check runs on an io thread. Its answer reaches the map and the
            // subscribers later, not the value this call returns.
            Observable.just(channelId).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
                @Override
                public void call(String id) {
                    checkChannels(Collections.singletonList(id));
                }
            });
        }
        synchronized (this) {
            return mBlackouts.get(channelId);
        }
    }

    /**
     * Copies the set under the lock so the loop never sees it change. A channel added during the
     * round is covered by its own one-off check.
     */
    private void checkWatchedChannels() {
        List<String> channels;
        synchronized (this) {
            channels = new ArrayList<String>(mWatchedChannels);
        }
        checkChannels(channels);
    }

    /**
     * Asks the server about the channels, stores the answers and beats. A failed check keeps the
     * channel's last state.
     */
    private void checkChannels(List<String> channelIds) {
        CoreAPI coreAPI = AppManager.getRestConnector().getCoreServices(AppManager.getContext());
        String deviceType = AppManager.getDeviceTypeAsString();
        String zipcode = getZipcode();
        for (String channelId : channelIds) {
            try {
                // A known zip code selects the zip code request; with null, the server locates the
                // device by IP. toBlocking waits on this thread for the first answer.
                BlackoutResponse response = (zipcode != null
                        ? coreAPI.getBlackoutInfoByZipcode(REF_TYPE_CHANNEL, channelId, deviceType, zipcode)
                        : coreAPI.getBlackoutInfoByIp(REF_TYPE_CHANNEL, channelId, deviceType))
                        .toBlocking().first();
                if (response != null) {
                    synchronized (this) {
                        mBlackouts.put(channelId, response);
                    }
                }
            } catch (RuntimeException e) {
                // An empty answer or a failed call arrives here as a RuntimeException. The channel
                // keeps its old entry and the loop goes on to the next channel.
                MobiLog.getLog().w(TAG, "Blackout check of {} failed: {}", channelId, e.toString());
            }
        }
        List<BlackoutResponse> state;
        synchronized (this) {
            // The snapshot holds every stored answer, not only this round's. Even a one-off check
            // of one channel sends subscribers the full state.
            state = new ArrayList<BlackoutResponse>(mBlackouts.values());
        }
        mHeartbeat.onNext(state);
    }

    /**
     * The postal code of the device's last known location, or null when there is none or the app
     * may not read the location.
     */
    private static String getZipcode() {
        Context context = AppManager.getContext();
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager == null ? null
                    : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null || !Geocoder.isPresent()) {
                return null;
            }
            List<Address> addresses = new Geocoder(context, Locale.US)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return MobiUtil.hasFirstItem(addresses) ? addresses.get(0).getPostalCode() : null;
        } catch (SecurityException | IOException | IllegalArgumentException e) {
            // Missing location permission, a failed geocoder lookup or coordinates out of range
            // all give no zip code, so the check falls back to the IP lookup.
            return null;
        }
    }
}
