/*
 * A no-op Subscriber base: next values, completion and errors are all dropped unless a subclass
 * overrides them. By default an error therefore vanishes without a trace.
 */
package com.symerex.client.connect.core.util.rx;

import rx.Subscriber;

/**
 * A subscriber that ignores every notification; subclasses override only what they need.
 */
public class EmptySubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
