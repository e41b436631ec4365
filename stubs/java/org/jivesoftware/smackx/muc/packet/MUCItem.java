/*
 * Stand-in for Smack's org.jivesoftware.smackx.muc.packet.MUCItem (4.1.0-alpha snapshot, 2014):
 * an <item/> of a muc#user or muc#admin element (XEP-0045).
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class MUCItem {
    private final String affiliation;
    private final String jid;

    MUCItem(DefaultPacketExtension item) {
        affiliation = item.getAttr("affiliation");
        jid = item.getAttr("jid");
    }

    /** "owner", "admin", "member", "outcast", "none" or null. */
    public String getAffiliation() {
        return affiliation;
    }

    public String getJid() {
        return jid;
    }
}
