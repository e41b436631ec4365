package io.lanbevio.sdk.api.json;

/**
 * A stream published as HLS on S3: the temporary AWS credentials its files are uploaded with, and
 * where they go (bucket, region, and the key prefix every file of the stream is put under).
 */
public class HlsStream extends Stream {

    private String mAwsKey;
    private String mAwsSecret;
    private String mToken;
    private String mBucket;
    private String mRegion;
    private String mPrefix;

    public String getAwsKey() {
        return mAwsKey;
    }

    public void setAwsKey(String awsKey) {
        mAwsKey = awsKey;
    }

    public String getAwsSecret() {
        return mAwsSecret;
    }

    public void setAwsSecret(String awsSecret) {
        mAwsSecret = awsSecret;
    }

    /**
     * The session token that goes with the temporary key and secret.
     */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getBucket() {
        return mBucket;
    }

    public void setBucket(String bucket) {
        mBucket = bucket;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    /**
     * The key prefix of the stream's files, without a trailing slash: a file "name" goes to
     * prefix + "/" + name.
     */
    public String getAwsS3Prefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }
}
