package io.lanbevio.sdk.event;

/**
 * The muxer has written the last segment and the final playlist of a recording.
 */
public class MuxerFinishedEvent {
}
