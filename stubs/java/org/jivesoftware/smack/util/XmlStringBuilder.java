/*
 * Stand-in for Smack's org.jivesoftware.smack.util.XmlStringBuilder (4.1.0-alpha snapshot of
 * August 2014, before rightAngelBracket was renamed): a StringBuilder for stanza XML with
 * single-quoted, escaped attributes.
 */
package org.jivesoftware.smack.util;

public class XmlStringBuilder implements CharSequence {
    private final StringBuilder sb = new StringBuilder();

    public XmlStringBuilder halfOpenElement(String name) {
        sb.append('<').append(name);
        return this;
    }

    /** Writes {@code name='value'} (escaped) unless the value is null. */
    public XmlStringBuilder optAttribute(String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value)).append('\'');
        }
        return this;
    }

    public XmlStringBuilder rightAngelBracket() {
        sb.append('>');
        return this;
    }

    public XmlStringBuilder closeElement(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    public XmlStringBuilder append(CharSequence csq) {
        sb.append(csq);
        return this;
    }

    @Override
    public int length() {
        return sb.length();
    }

    @Override
    public char charAt(int index) {
        return sb.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
