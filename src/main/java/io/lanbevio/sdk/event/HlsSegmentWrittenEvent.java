package io.lanbevio.sdk.event;

import java.io.File;

/**
 * An HLS segment (.ts) of the broadcast has been written completely.
 */
public class HlsSegmentWrittenEvent {

    private final File mSegment;

    public HlsSegmentWrittenEvent(File segment) {
        mSegment = segment;
    }

    public File getSegment() {
        return mSegment;
    }
}
