/*
 * Stand-in for Smack's org.jivesoftware.smackx.iqprivate.PrivateDataManager as forked from the
 * 4.1.0-alpha snapshot of 2014: only its reply type, which the fork made public.
 */
package org.jivesoftware.smackx.iqprivate;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;

public class PrivateDataManager {
    public static final String NAMESPACE = "jabber:iq:private";

    /** A jabber:iq:private reply: <query xmlns='jabber:iq:private'> with the stored element. */
    public static class PrivateDataResult extends IQ {
        private final PrivateData privateData;

        public PrivateDataResult(DefaultPacketExtension query) {
            super(query);
            PrivateData data = null;
            for (PacketExtension child : query.getExtensions()) {
                if (child instanceof DefaultPacketExtension) {
                    data = new PrivateData((DefaultPacketExtension) child);
                    break;
                }
            }
            privateData = data;
        }

        /** The stored element, or null when the reply holds none. */
        public PrivateData getPrivateData() {
            return privateData;
        }
    }
}
