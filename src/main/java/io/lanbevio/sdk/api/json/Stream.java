package io.lanbevio.sdk.api.json;

/**
 * A broadcast stream: its id, the URL it is watched at, and the local folder its files are written
 * to before they are uploaded.
 */
public class Stream {

    private String mUUID;
    private String mStreamUrl;
    private String mUploadDirectoryPath;

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    public String getUploadDirectoryPath() {
        return mUploadDirectoryPath;
    }

    public void setUploadDirectoryPath(String uploadDirectoryPath) {
        mUploadDirectoryPath = uploadDirectoryPath;
    }

    @Override
    public String toString() {
        return "Stream " + mUUID + " at " + mStreamUrl;
    }
}
