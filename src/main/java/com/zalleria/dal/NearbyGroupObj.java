/*
 * Represents one nearby group chat as Gson reads it from JSON, with the room JID, distance, name,
 * published value and timeout. Two instances are equal when their room JIDs are equal. A display
 * color is chosen from the JID so that the same group always gets the same color.
 */
package com.zalleria.dal;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.zalleria.R;

public class NearbyGroupObj {

    public static final String TAG = NearbyGroupObj.class.getSimpleName();
    @SerializedName("roomjid")
    private String jid;
    @SerializedName("distance")
    private float distance;
    @SerializedName("codename")
    private String groupName;
    @SerializedName("published")
    private float published;
    @SerializedName("timeout")
    private int timeout;
    private static int[] nearbyGroupColorArray;

    public NearbyGroupObj(String jid, String groupName) {
        this.jid = jid;
        this.groupName = groupName;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Adds the conference domain only when it is missing, for example "room1" becomes
     * "room1@conference." followed by the XMPP host.
     */
    public String getFullJid() {
        return jid.contains("@conference.") ? jid : jid + "@conference."
                + MyInfo.getXMPPHost();
    }

    public float getDistance() {
        return distance;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Clearing the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643, which
     * gives 3 modulo 5. A null JID gives index 0. The color array is loaded once from the first
     * context and cached in a static field.
     */
    public int getNearbyGroupColor(Context context) {
        int hashCode = 0;
        if (jid != null) {
            hashCode = jid.hashCode() & 0x7FFFFFFF;
        }
        if (nearbyGroupColorArray == null) {
            nearbyGroupColorArray = context.getResources().getIntArray(
                    R.array.nearby_group_chat_colors);
        }
        int colorArrayIdx = hashCode % (nearbyGroupColorArray.length);
        return nearbyGroupColorArray[colorArrayIdx];
    }

    public float getPublished() {
        return published;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        NearbyGroupObj that = (NearbyGroupObj) o;

        return jid.equals(that.jid);

    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    @Override
    public String toString() {
        return "NearbyGroupObj{" + "jid='" + jid + '\'' + ", distance="
                + distance + ", groupName='" + groupName + '\''
                + ", published=" + published + ", timeout=" + timeout + '}';
    }
}
