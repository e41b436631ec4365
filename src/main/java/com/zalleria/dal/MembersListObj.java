/*
 * Gson target whose "member" JSON array fills a list of BodyObj, starting as an empty LinkedList.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class MembersListObj {

    @SerializedName("member")
    public List<BodyObj> members;

    public MembersListObj() {
        members = new LinkedList<>();
    }
}
