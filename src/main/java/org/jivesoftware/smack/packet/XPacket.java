/*
 * A Packet whose attributes live in its own concurrent map, seeded with a random UUID under "id",
 * and which serializes as a named element holding either its raw body or its child extensions.
 * setAttr writes to both this map and the superclass store, while getAttr reads this map first and
 * falls back to the superclass.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class XPacket extends Packet {
	private String data;
	/* in this class, id value will be set automatically.*/
	private ConcurrentHashMap<String, String> attrs = new ConcurrentHashMap<String, String>();
	private List<PacketExtension> subelements = new ArrayList<PacketExtension>();
	
	private String elementName;
	
	public XPacket(String elementName){
		attrs.put("id", UUID.randomUUID().toString());
		this.elementName = elementName;
	}
	
	public XPacket(String elementName, Map<String, String> attrs){
		this.elementName = elementName;
		// The id goes in before putAll, so an "id" in the given map replaces the generated one.
		this.attrs.put("id", UUID.randomUUID().toString());
		this.attrs.putAll(attrs);
	}
	@Override
	public synchronized void setAttr(String name, String value){
		addAttr(name, value);
		super.setAttr(name, value);
	}
	public synchronized void addAttr(String name, String value){
		// Skips null names and values, which ConcurrentHashMap would reject with a
		// NullPointerException.
		if(name !=null && value != null)
		attrs.put(name, value);
	}
	
	@Override
	public synchronized String getAttr(String name){
		String val = attrs.get(name);
		if (val == null){
			val = super.getAttr(name);
		}
		return val;
	}
	
	public String getElementName(){
		return elementName;
	}
	public CharSequence toXML(){
		XmlStringBuilder buf = new XmlStringBuilder();
		buf.halfOpenElement(elementName);
		List<String> keys = new ArrayList<String>();
		keys.addAll(attrs.keySet());
		for (String attrname : keys)
		{
			buf.optAttribute(attrname, attrs.get(attrname));
		}
		if (data == null && subelements.size() == 0){
			buf.append("/>");
		}else{
			buf.rightAngelBracket();
			// Unlike XMLElement, the body is appended without escaping, so it must already be
			// valid XML text.
			if (data != null)
				buf.append(data);
			else{
				List<PacketExtension> newElements = new ArrayList<PacketExtension>();
				// toXML itself is unsynchronized, so the child list is copied under the lock
				// before serializing.
				synchronized (this) {
					newElements.addAll(subelements);
				}
				for(PacketExtension e: newElements){
					buf.append(e.toXML().toString());
				}
			}
			buf.closeElement(elementName);
		}
		
		return buf;
	}
	public synchronized void addElement(PacketExtension value){
		subelements.add(value);
	}
	
	public synchronized List<PacketExtension> getSubElements(){
		return subelements;
	}
	
	public synchronized void setBody(String cData){
		data = cData;
	}
	
	public synchronized String getBody(){
		return data;
	}
	
}
