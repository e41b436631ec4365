/*
 * Stand-in for Smack's org.jivesoftware.smackx.iqlast.packet.LastActivity (4.1.0-alpha snapshot,
 * 2014): a jabber:iq:last reply (XEP-0012).
 */
package org.jivesoftware.smackx.iqlast.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;

public class LastActivity extends IQ {
    public static final String NAMESPACE = "jabber:iq:last";

    /** Seconds since the entity was last active; -1 when the reply gave none. */
    public long lastActivity = -1;

    /** Reads the "seconds" attribute of the parsed <query/> element. */
    public LastActivity(DefaultPacketExtension query) {
        super(query);
        String seconds = query.getAttr("seconds");
        if (seconds != null) {
            lastActivity = Long.parseLong(seconds.trim());
        }
    }
}
