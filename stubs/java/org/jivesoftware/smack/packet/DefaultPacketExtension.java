/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.DefaultPacketExtension as forked from the
 * 4.1.0-alpha snapshot of 2014. The fork turns every child element the parser has no type for into
 * a tree of these: the element's attributes (getAttr, or getValue("attr_<name>")), its text
 * (getCData), its child elements (getExtensions; getValue(name) gives a child's text) and the
 * child elements that are packets of their own, such as a vCard (getSubPackets).
 */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DefaultPacketExtension implements PacketExtension {
    private static final String ATTRIBUTE_PREFIX = "attr_";

    private final String elementName;
    private final String namespace;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();
    private final List<Packet> subPackets = new CopyOnWriteArrayList<Packet>();
    private String cData;

    /**
     * @param namespace the element's own xmlns, or the one it inherits; written only when it is
     *                  also among the attributes
     */
    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public synchronized String getAttr(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttr(String name, String value) {
        attributes.put(name, value);
    }

    /** All attributes of the element, xmlns included, in document order. */
    public synchronized Map<String, String> getAttributes() {
        return new LinkedHashMap<String, String>(attributes);
    }

    /** The element's text, or null when it has none. */
    public synchronized String getCData() {
        return cData;
    }

    public synchronized void setCData(String cData) {
        this.cData = cData;
    }

    /**
     * "attr_<name>" gives the attribute <name>; any other name gives the text of the first child
     * element of that name. Null when there is no such attribute or child.
     */
    public String getValue(String name) {
        if (name.startsWith(ATTRIBUTE_PREFIX)) {
            return getAttr(name.substring(ATTRIBUTE_PREFIX.length()));
        }
        for (PacketExtension extension : extensions) {
            if (name.equals(extension.getElementName()) && extension instanceof DefaultPacketExtension) {
                return ((DefaultPacketExtension) extension).getCData();
            }
        }
        return null;
    }

    public List<PacketExtension> getExtensions() {
        return extensions;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public List<Packet> getSubPackets() {
        return subPackets;
    }

    public void addSubPacket(Packet packet) {
        subPackets.add(packet);
    }

    @Override
    public synchronized CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(elementName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            buf.optAttribute(attribute.getKey(), attribute.getValue());
        }
        if (cData == null && extensions.isEmpty() && subPackets.isEmpty()) {
            return buf.append("/>");
        }
        buf.rightAngelBracket();
        if (cData != null) {
            buf.append(StringUtils.escapeForXML(cData));
        }
        for (PacketExtension extension : extensions) {
            buf.append(extension.toXML());
        }
        for (Packet packet : subPackets) {
            buf.append(packet.toString());
        }
        return buf.closeElement(elementName);
    }
}
