package io.lanbevio.sdk.event;

import io.lanbevio.sdk.api.json.Stream;

/**
 * The first playlist of a broadcast is up, so it can be watched.
 */
public class BroadcastIsLiveEvent {

    private final Stream mStream;

    public BroadcastIsLiveEvent(Stream stream) {
        mStream = stream;
    }

    public Stream getStream() {
        return mStream;
    }
}
