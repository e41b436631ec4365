/*
 * Gson wrapper whose user key holds the list. getUsers returns null when that key is absent.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersObj {
    @SerializedName("user")
    List<UserObj> users;

    public List<UserObj> getUsers() {
        return users;
    }

}
