/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.Packet as forked from the 4.1.0-alpha
 * snapshot of 2014. The fork keeps every attribute of the stanza element in one map (getAttr,
 * setAttr), so "id", "from", "type" and the app's own attributes ("appstatus", "team", "node", ...)
 * are all read and written there, and it gives packets sub packets (getSubPackets) for child
 * elements that become packets of their own (XPacket, VCard).
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class Packet {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();
    private final List<Packet> subPackets = new CopyOnWriteArrayList<Packet>();
    private XMPPError error;

    /** An attribute of the stanza element, or null. */
    public synchronized String getAttr(String name) {
        return attributes.get(name);
    }

    /** Sets (or, with a null value, removes) an attribute of the stanza element. */
    public synchronized void setAttr(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getPacketID() {
        return getAttr("id");
    }

    public String getFrom() {
        return getAttr("from");
    }

    /** Written to this packet's own attributes (an XPacket writes only those it holds itself). */
    public synchronized void setFrom(String from) {
        if (from == null) {
            attributes.remove("from");
        } else {
            attributes.put("from", from);
        }
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public List<PacketExtension> getExtensions() {
        return Collections.unmodifiableList(new ArrayList<PacketExtension>(extensions));
    }

    /** The first extension with this namespace, or null. */
    public PacketExtension getExtension(String namespace) {
        for (PacketExtension extension : extensions) {
            if (namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        if (extension != null) {
            extensions.add(extension);
        }
    }

    public List<Packet> getSubPackets() {
        return subPackets;
    }

    public void addSubPacket(Packet packet) {
        subPackets.add(packet);
    }

    public abstract CharSequence toXML();

    @Override
    public String toString() {
        return toXML().toString();
    }

    /** Writes {@code <element} and this packet's attributes. */
    protected synchronized XmlStringBuilder openStanza(String element) {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(element);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            buf.optAttribute(attribute.getKey(), attribute.getValue());
        }
        return buf;
    }

    /** Writes the extensions, then the error if any. */
    protected void appendExtensionsAndError(XmlStringBuilder buf) {
        for (PacketExtension extension : extensions) {
            buf.append(extension.toXML());
        }
        if (error != null) {
            buf.append(error.toXML());
        }
    }
}
