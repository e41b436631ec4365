/*
 * Holds an item key together with a set of temporary AWS credentials (access key, secret key and
 * session token), all set once in the constructor and then only read through getters.
 */
package com.zalleria.utils;

public class S3TokenInfo {
    private String itemKey;
    private String awsAccessKey;
    private String awsSecretKey;
    private String sessionToken;

    public S3TokenInfo(String itemKey, String awsAccessKey, String awsSecretKey, String sessionToken) {
        this.itemKey = itemKey;
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
        this.sessionToken = sessionToken;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * True only when all four strings are non-null and non-empty; a single missing field, such as
     * an empty session token, makes the whole object invalid.
     */
    public boolean isValidTokenInfo() {
        return (itemKey != null && itemKey.length() > 0) &&
                (awsAccessKey != null && awsAccessKey.length() > 0) &&
                (awsSecretKey != null && awsSecretKey.length() > 0) &&
                (sessionToken != null && sessionToken.length() > 0);
    }

    @Override
    public String toString() {
        return "S3TokenInfo{" +
                "itemKey='" + itemKey + '\'' +
                ", awsAccessKey='" + awsAccessKey + '\'' +
                ", awsSecretKey='" + awsSecretKey + '\'' +
                ", sessionToken='" + sessionToken + '\'' +
                '}';
    }
}
