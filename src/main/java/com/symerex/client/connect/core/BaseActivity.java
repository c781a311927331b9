package com.symerex.client.connect.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringDef;
import android.support.v7.app.AppCompatActivity;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.new_sequencer.RXSequenceEvent;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.ActivityAlertUtil;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.util.rx.EmptySubscriber;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * An abstract activity class with code shared among activities.
 * */

public abstract class BaseActivity extends AppCompatActivity{

    public static final String TAG = BaseActivity.class.getSimpleName();

    private Subscriber<RXSequenceEvent> mStartUpSequenceSubscriber;
    private Subscriber<AbstractAlert> mAlertSubscriber;

    // the handler of the activity
    public Handler mHandler;

    /**
     * Interface for the special action when startup complete
     */
    public interface IStartupSequencerCallback{
        public void onCompleted();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RefreshAction {
    }

    /** Names of activities that can be checked with isConcreteActivity. */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // With source retention, this check applies only to the isConcreteActivity argument at
            // lint time and does nothing at runtime.
            BaseActivity.DETAILS_VOD_ACTIVITY,
            BaseActivity.PLAYBACK_ACTIVITY
    })

    public @interface ConcreteActivity {
    }

    protected static BaseActivity sCurrentActivity;

    public static final String DETAILS_VOD_ACTIVITY = "DetailsVodActivity";
    public static final String PLAYBACK_ACTIVITY = "PlaybackActivity";



    /**
     * Campaign URI of the app launch
     */
    public static String mCampaignUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so work posted here runs on the UI thread whichever thread
        // posts it.
        mHandler = new Handler(getMainLooper());

        sCurrentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Clear the static reference only if it still points to this activity
        if ((sCurrentActivity != null) && equals(sCurrentActivity)) {
            // An older activity destroyed after a newer one took over leaves the newer reference
            // in place.
            sCurrentActivity = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The most recent activity to be created, started, resumed or handed a result becomes the
        // current one.
        sCurrentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sCurrentActivity = this;
        // getScreenName returns null here unless a subclass overrides it.
        MobiLog.getLog().getEventContext().setScreenInfo(getScreenName(), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sCurrentActivity = this;
    }

    /**
     * May be null before any activity is created, or after the current one is destroyed.
     */
    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    public void unSubscribeToStartupSequence() {
        if (null != mStartUpSequenceSubscriber) {
            mStartUpSequenceSubscriber.unsubscribe();
            // Cleared so that calling this again, or before subscribing, does nothing.
            mStartUpSequenceSubscriber = null;
        }
    }


    /**
     * Each call replaces the stored subscriber, so unSubscribeToStartupSequence only detaches the
     * latest one.
     */
    public void subscribeToStartupSequence(final IStartupSequencerCallback callback) {
        mStartUpSequenceSubscriber = new Subscriber<RXSequenceEvent>() {
            @Override
            public void onCompleted() {
                getLog().v(TAG, "this is an activity subscribing to on complete()");
                callback.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                getLog().v(TAG, "this is an activity subscribing to on error()");
            }

            @Override
            public void onNext(RXSequenceEvent rxSequenceEvent) {
                getLog().v(TAG, "this is an activity subscribing to on next(): " + rxSequenceEvent.getEventType());
            }
        };

        Observable<RXSequenceEvent> mStartUpSequencerObservable = AppManager.getStartUpSequence();
        final boolean hasStartup = null != mStartUpSequencerObservable;
        // subscribe only when a startup sequence is available
        if (hasStartup) {
            // With no startup sequence the subscriber is never attached and the callback never
            // runs.
            mStartUpSequencerObservable.subscribe(mStartUpSequenceSubscriber);
        }
    }

    /** These below methods will be override by concrete activity only as and when needed, if any */

    /** @return list of sku Id's. */
    protected List<String> getSkuIds() {
        return null;
    }

    /** @return some object that would be provided for some context specific event. */
    protected Object getContentInfo() {
        return null;
    }

    public abstract void logScreenView();

    public abstract void logAppLaunchEvent();

    protected abstract void refreshUI(String action);


    /**
     * Subscribe for alerts published through ActivityAlertUtil and show
     * them on this activity from the UI thread. Must be used as a pair with unsubscribeFromAlerts.
     */
    public void subscribeForAlerts() {
        mAlertSubscriber = new EmptySubscriber<AbstractAlert>() {
            @Override
            public void onNext(AbstractAlert alert) {
                    //Error alerts are shown with the activity's error listener
                if(alert instanceof ErrorAlert){
                    ActivityAlertUtil.getInstance().showErrorAlertFromUIThread((ErrorAlert) alert, BaseActivity.this,
                            BaseActivity.this.getOnErrorListener());
                }else {
                    ActivityAlertUtil.getInstance().showAlertFromUIThread(alert, BaseActivity.this);
                }
            }
        };

        ActivityAlertUtil.getInstance().subscribe(mAlertSubscriber);
    }

    /**
     * Must be used as a pair with subscribeForAlerts
     */
    public void unsubscribeFromAlerts() {
        // This will detach us from the alert subscription
        if (mAlertSubscriber != null) {
            mAlertSubscriber.unsubscribe();
            mAlertSubscriber = null;
        }
    }

    /**
     * Get MobiLog instance.
     *
     * @return MobiLog instance
     */
    public MobiLog getLog() {
        return MobiLog.getLog();
    }

    /**
     * To get screen name of a given activity.
     * @return screen name. Default will be null in the base activity. Each concrete class Activity, in need,
     * should have its own one if something other than default requires.
     */
    public String getScreenName() {
        return null;
    }

    /** @return the error listener used when showing error alerts on this activity. */
    protected abstract ErrorAlert.DefaultErrorListener getOnErrorListener();

    /** Check whether the given name is a concrete activity.
     * @param contextName context name or concrete activity name
     * @return true if it is a concrete activity */
    public abstract boolean isConcreteActivity(@ConcreteActivity String contextName);

}
