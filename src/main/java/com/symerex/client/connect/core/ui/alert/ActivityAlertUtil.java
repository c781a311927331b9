/*
 * A lazily created singleton keeps a list of alert subscribers and a FIFO of alerts that nobody
 * was there to receive. subscribe drains the FIFO into the new subscriber. queue hands an alert to
 * the newest subscriber that is still subscribed, or adds it to the FIFO. A subscriber's own
 * unsubscription removes it from the list.
 */
package com.symerex.client.connect.core.ui.alert;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Delivers queued alerts to the activity on screen. Activities subscribe while resumed; an alert
 * queued while none is subscribed waits and goes to the next one that subscribes. With several
 * subscribers, the latest gets the alert.
 */
public class ActivityAlertUtil {

    private static ActivityAlertUtil sInstance;

    private final List<Subscriber<? super AbstractAlert>> mSubscribers = new ArrayList<>();
    private final Queue<AbstractAlert> mPending = new LinkedList<>();

    public static synchronized ActivityAlertUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityAlertUtil();
        }
        return sInstance;
    }

    private ActivityAlertUtil() {
    }

    public void subscribe(final Subscriber<? super AbstractAlert> subscriber) {
        List<AbstractAlert> toDeliver = new ArrayList<>();
        synchronized (this) {
            mSubscribers.add(subscriber);
            // Pending alerts are copied and cleared under the lock but delivered after it, so
            // onNext never runs while this object is locked.
            toDeliver.addAll(mPending);
            mPending.clear();
        }
        // Removal is tied to the subscriber's own unsubscription, so a subscriber leaves the list
        // when it unsubscribes.
        subscriber.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                synchronized (ActivityAlertUtil.this) {
                    mSubscribers.remove(subscriber);
                }
            }
        }));
        for (AbstractAlert alert : toDeliver) {
            subscriber.onNext(alert);
        }
    }

    public void queue(AbstractAlert alert) {
        Subscriber<? super AbstractAlert> target = null;
        synchronized (this) {
            // Searched from the end so the most recently added live subscriber wins; unsubscribed
            // entries are skipped.
            for (int i = mSubscribers.size() - 1; i >= 0 && target == null; i--) {
                if (!mSubscribers.get(i).isUnsubscribed()) {
                    target = mSubscribers.get(i);
                }
            }
            if (target == null) {
                mPending.offer(alert);
            }
        }
        if (target != null) {
            target.onNext(alert);
        }
    }

    public void showAlertFromUIThread(AbstractAlert alert, Activity activity) {
        alert.show(activity);
    }

    public void showErrorAlertFromUIThread(ErrorAlert alert, Activity activity,
                                           ErrorAlert.DefaultErrorListener activityListener) {
        // The activity's listener is attached before show is called.
        alert.setActivityErrorListener(activityListener);
        alert.show(activity);
    }
}
