package io.lanbevio.sdk.event;

import java.io.File;

/**
 * The thumbnail (a JPEG of an early frame) of the broadcast has been written.
 */
public class ThumbnailWrittenEvent {

    private final File mThumbnailFile;

    public ThumbnailWrittenEvent(File thumbnailFile) {
        mThumbnailFile = thumbnailFile;
    }

    public File getThumbnailFile() {
        return mThumbnailFile;
    }
}
