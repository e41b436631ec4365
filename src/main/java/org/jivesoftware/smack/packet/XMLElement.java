/*
 * Models an arbitrary named XML element that callers fill with attributes, child extensions,
 * packets or a text body and then serialize with toXML. A non-null body takes the place of all
 * child content, and the synchronized add methods and toXML share one lock on the instance.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class XMLElement  implements PacketExtension {

	/**
	 * Text body; when non-null, toXML writes it escaped and skips the children.
	 */
	private String data;
	/* in this class, id value will not be set automatically.*/
	private HashMap<String, String> attrs = new HashMap<String, String>();
	private List<PacketExtension> subelements = new ArrayList<PacketExtension>();
	private List<Packet>          subpackets = new ArrayList<Packet>();
	
	private String elementName;
	
	public XMLElement(String elementName){
		this.elementName = elementName;
	}
	
	public XMLElement(String elementName, Map<String, String> attrs){
		this.elementName = elementName;
		this.attrs.putAll(attrs);
	}
	
	public void addAttr(String name, String value){
		attrs.put(name, value);
	}
	
	public String getElementName(){
		return elementName;
	}
	
	static public CharSequence ESCAPEFORSTREAM(String s){
		return StringUtils.escapeForXML(s);
	}
	public synchronized CharSequence toXML(){
		XmlStringBuilder buf = new XmlStringBuilder();
		buf.halfOpenElement(elementName);
		for (String attrname : attrs.keySet())
		{
			buf.optAttribute(attrname, attrs.get(attrname));
		}
		// Self-closes as <name .../> when there is no body and no child extension.
		if (data == null && subelements.size() == 0){
			buf.append("/>");
		}else{
			buf.rightAngelBracket();
			if (data == null){
				// Iterates copies rather than the live lists, which getSubElements hands out
				// without locking.
				List<PacketExtension> newElements = new ArrayList<PacketExtension>(subelements);
				for(PacketExtension e: newElements){
					buf.append(e.toXML().toString());
				}
				List<Packet> newPackets = new ArrayList<Packet>(subpackets);
				for(Packet p : newPackets){
					buf.append(p.toString());
				}
			}else{
				buf.append(ESCAPEFORSTREAM(data));
			}
			buf.closeElement(elementName);
		}
		
		return buf;
	}
	public synchronized void addElement(PacketExtension value){
		subelements.add(value);
	}
	
	public synchronized void addPacket(Packet pack){
		subpackets.add(pack);
	}
	
	public List<PacketExtension> getSubElements(){
		return subelements;
	}
	
	public void setBody(String cData){
		data = cData;
	}
	
    @Override
    public String getNamespace() {
        // Null unless an xmlns attribute came in through the constructor map or addAttr.
        return attrs.get("xmlns");
    }

}
