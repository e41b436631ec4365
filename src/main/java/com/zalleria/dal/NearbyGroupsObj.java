package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper whose "muc" JSON array becomes the list of nearby groups.
 */
public class NearbyGroupsObj {

    @SerializedName("muc")
    List<NearbyGroupObj> groups;

    public List<NearbyGroupObj> getGroups() {
        return groups;
    }

}
