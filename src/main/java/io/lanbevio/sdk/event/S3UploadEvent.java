package io.lanbevio.sdk.event;

/**
 * A file of the broadcast is up on S3: where it went, and how fast it went up.
 */
public class S3UploadEvent {

    private final String mDestinationUrl;
    private final int mUploadByteRate;

    public S3UploadEvent(String destinationUrl, int uploadByteRate) {
        mDestinationUrl = destinationUrl;
        mUploadByteRate = uploadByteRate;
    }

    public String getDestinationUrl() {
        return mDestinationUrl;
    }

    /**
     * Bytes per second the upload achieved.
     */
    public int getUploadByteRate() {
        return mUploadByteRate;
    }
}
