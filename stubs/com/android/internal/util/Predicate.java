/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 0.9.0 uses and
 * newer Android runtimes (android-all 15) no longer hold.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
