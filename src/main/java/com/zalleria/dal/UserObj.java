/*
 * Gson fills this user record from the keys publictoken, distance and name. id has no annotation,
 * so it maps from an id key if one is present and otherwise stays -1.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;
import com.zalleria.utils.LocationUtils;

public class UserObj {
    public static final String TAG = "UserObj";

    private long id = -1;

    @SerializedName("publictoken")
    private String publicToken;

    @SerializedName("distance")
    private float distance;

    @SerializedName("name")
    private String name;

    public long getId() {
        return id;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public float getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    /**
     * Passes the stored distance to LocationUtils.metersToMiles, so distance is treated as meters.
     */
    public float getDistanceInMiles() {
        return LocationUtils.metersToMiles(distance);
    }

    @Override
    public String toString() {
        return "UserObj{" +
                "id=" + id +
                ", publicToken='" + publicToken + '\'' +
                ", distance=" + distance +
                ", name='" + name + '\'' +
                '}';
    }
}
