/*
 * Stand-in for Smack's org.jivesoftware.smackx.privacy.packet.PrivacyItem (4.1.0-alpha snapshot,
 * 2014): one <item/> of a privacy list (XEP-0016).
 */
package org.jivesoftware.smackx.privacy.packet;

public class PrivacyItem {
    private final String value;

    PrivacyItem(String value) {
        this.value = value;
    }

    /** The item's "value" attribute, e.g. the blocked JID. */
    public String getValue() {
        return value;
    }
}
