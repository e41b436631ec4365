/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.Message as forked from the 4.1.0-alpha
 * snapshot of 2014: the type is the stanza's "type" attribute, and the fork adds the app's own
 * type "systemchat" (other unknown types, such as "publicchat", read as normal).
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error, systemchat;

        /** Unknown or missing types are {@link #normal}, as in Smack. */
        public static Type fromString(String name) {
            if (name != null) {
                try {
                    return Type.valueOf(name);
                } catch (IllegalArgumentException e) {
                    // falls through to normal
                }
            }
            return normal;
        }
    }

    private String subject;
    private String body;

    public Type getType() {
        return Type.fromString(getAttr("type"));
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = openStanza("message").rightAngelBracket();
        if (subject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(subject)).closeElement("subject");
        }
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).closeElement("body");
        }
        appendExtensionsAndError(buf);
        return buf.closeElement("message");
    }
}
