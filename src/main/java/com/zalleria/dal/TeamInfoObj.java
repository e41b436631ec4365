/*
 * Gson fills these team details from JSON. The key node goes into jid, while name, color and
 * description map to fields of the same name. toString prints all four values quoted.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

public class TeamInfoObj {
    @SerializedName("node")
    public String jid;
    @SerializedName("name")
    public String name;
    @SerializedName("color")
    public String color;
    @SerializedName("description")
    public String description;

    @Override
    public String toString() {
        return "TeamInfoObj {" +
                "jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", color='" + color + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
