/*
 * Gson model for one group chat channel as listed by the server. Gson fills the private fields
 * from the annotated keys. The getters turn the raw values into what callers need: a full
 * conference address, a public flag and a joined flag. Equality and hashing use only the stored
 * local address, so two entries for the same room count as one in sets and maps.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

public class ChannelObj {

    public static final String TAG = "ChannelObj";

    public String getJid() {
        // Only the local part is stored; append the conference host to it.
        return jid + "@conference." + MyInfo.getXMPPHost();
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isPublic() {
        // The literal comes first, so a missing "@type" value gives false instead of throwing.
        return "public".equals(privacyLevel);
    }

    public boolean amMemberOf() {
        // True only when the "@joined" value is exactly 1; any other number counts as not joined.
        return membership == 1;
    }

    @SerializedName("@joined")
    private int membership;

    @SerializedName("muc")
    private String jid;

    @SerializedName("node")
    private String channelName;

    @SerializedName("@type")
    private String privacyLevel;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelObj that = (ChannelObj) o;

        // Compares the raw local part, not the host-qualified value from getJid().
        return jid.equals(that.jid);
    }

    @Override
    public int hashCode() {
        return jid != null ? jid.hashCode() : 0;
    }



    @Override
	public String toString() {
		return "ChannelObj {" +
				"jid='" + jid + '\'' +
				", channelName='" + channelName + '\'' +
				", privacyLevel='" + privacyLevel + '\'' +
				", membership=" + membership +
			"}";
	}
	
}
