/*
 * Stand-in for com.google.android.exoplayer2.Timeline of ExoPlayer 2, which is not served: the one
 * window a media source plays, with whether it is live (dynamic), seekable, and its duration.
 */
package com.google.android.exoplayer2;

public final class Timeline {

    private final boolean mDynamic;
    private final boolean mSeekable;
    private final long mDurationMs;

    /**
     * @param durationMs the window's duration, C.TIME_UNSET when not known
     */
    public Timeline(boolean dynamic, boolean seekable, long durationMs) {
        mDynamic = dynamic;
        mSeekable = seekable;
        mDurationMs = durationMs;
    }

    public boolean isDynamic() {
        return mDynamic;
    }

    public boolean isSeekable() {
        return mSeekable;
    }

    public long getDurationMs() {
        return mDurationMs;
    }
}
