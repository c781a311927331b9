/*
 * Any thread can read the value through a volatile field. set is synchronized, so the stored value
 * and the order of emissions always agree. The distinct filter uses equals, so setting "a" twice
 * emits it once.
 */
package com.symerex.client.connect.core.util.rx;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A value holder whose changes can be observed. Subscribers get the current value first, then
 * every later value that differs from the one before it.
 */
public class ObservableValue<T> {

    private final BehaviorSubject<T> mSubject;
    private volatile T mValue;

    public ObservableValue(T initialValue) {
        mValue = initialValue;
        mSubject = BehaviorSubject.create(initialValue);
    }

    public T get() {
        return mValue;
    }

    public synchronized void set(T value) {
        mValue = value;
        mSubject.onNext(value);
    }

    public Observable<T> getObservable() {
        return mSubject.distinctUntilChanged();
    }
}
