/*
 * Gson fills this holder from JSON: the key subscription sets subscriptionStatus and the key push
 * sets pushStatus, which stays false when the key is absent.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

public class SubscriptionObj {

    public static final String TAG = "SubscriptionObj";
    @SerializedName("subscription")
    private String subscriptionStatus;
    @SerializedName("push")
    private boolean pushStatus;
    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    @Override
    public String toString() {
        return "SubscriptionObj{" +
                "subscription=" + subscriptionStatus +
                ",push=" + pushStatus +"}";
    }
}
