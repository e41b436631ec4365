/*
 * Stand-in for com.google.android.exoplayer2.C of ExoPlayer 2, which is not served: its constants.
 */
package com.google.android.exoplayer2;

public final class C {

    /** An unset time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** An unset index. */
    public static final int INDEX_UNSET = -1;

    private C() {
    }
}
