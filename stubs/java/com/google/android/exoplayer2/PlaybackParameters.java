/*
 * Stand-in for com.google.android.exoplayer2.PlaybackParameters of ExoPlayer 2, which is not served:
 * playback speed and pitch.
 */
package com.google.android.exoplayer2;

/**
 * An immutable speed-and-pitch pair, where DEFAULT is speed 1 and pitch 1; equality and hashing
 * use both values.
 */
public final class PlaybackParameters {

    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackParameters)) {
            return false;
        }
        PlaybackParameters other = (PlaybackParameters) o;
        return speed == other.speed && pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(speed) + Float.floatToIntBits(pitch);
    }
}
