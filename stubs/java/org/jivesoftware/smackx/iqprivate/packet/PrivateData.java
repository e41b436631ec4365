/*
 * Stand-in for Smack's org.jivesoftware.smackx.iqprivate.packet.PrivateData and its default
 * implementation (4.1.0-alpha snapshot, 2014): one element kept in private XML storage
 * (XEP-0049), held as its child elements' names and texts.
 */
package org.jivesoftware.smackx.iqprivate.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

public class PrivateData {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /** Keeps the element's name, namespace and each child element's text. */
    public PrivateData(DefaultPacketExtension element) {
        elementName = element.getElementName();
        namespace = element.getNamespace();
        for (PacketExtension child : element.getExtensions()) {
            if (child instanceof DefaultPacketExtension) {
                String value = ((DefaultPacketExtension) child).getCData();
                values.put(child.getElementName(), value != null ? value : "");
            }
        }
    }

    /**
     * {@code <name xmlns='ns'><child>text</child>...</name>}; the texts are written as they are,
     * unescaped, as Smack's default private data did.
     */
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(elementName).append(" xmlns='").append(namespace).append("'>");
        for (Map.Entry<String, String> value : values.entrySet()) {
            buf.append('<').append(value.getKey()).append('>').append(value.getValue())
                    .append("</").append(value.getKey()).append('>');
        }
        buf.append("</").append(elementName).append('>');
        return buf;
    }
}
