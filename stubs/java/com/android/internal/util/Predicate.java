/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 1.3.0
 * uses and Android 15 (the Robolectric runtime here) no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
