/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.XMPPError (4.1.0-alpha snapshot, 2014): the
 * <error/> of a stanza, with its condition as a string.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class XMPPError {
    private static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    /** Defined conditions, compared by their toString() with getCondition(). */
    public enum Condition {
        conflict
    }

    private final String type;
    private final String condition;
    private final String message;

    /**
     * @param type the error type ("cancel", "modify", ...), may be null
     * @param condition the defined condition's element name, e.g. "item-not-found"
     * @param message the error's text, may be null
     */
    public XMPPError(String type, String condition, String message) {
        this.type = type;
        this.condition = condition;
        this.message = message;
    }

    public String getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }

    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("error").optAttribute("type", type).rightAngelBracket();
        if (condition != null) {
            buf.halfOpenElement(condition).optAttribute("xmlns", NAMESPACE).append("/>");
        }
        if (message != null) {
            buf.halfOpenElement("text").optAttribute("xmlns", NAMESPACE).rightAngelBracket();
            buf.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(message)).closeElement("text");
        }
        return buf.closeElement("error");
    }

    @Override
    public String toString() {
        return condition + (message != null ? " " + message : "");
    }
}
