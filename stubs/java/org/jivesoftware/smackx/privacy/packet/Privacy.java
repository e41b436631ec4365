/*
 * Stand-in for Smack's org.jivesoftware.smackx.privacy.packet.Privacy (4.1.0-alpha snapshot,
 * 2014): a jabber:iq:privacy reply with its named lists (XEP-0016).
 */
package org.jivesoftware.smackx.privacy.packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;

public class Privacy extends IQ {
    public static final String NAMESPACE = "jabber:iq:privacy";

    private final Map<String, List<PrivacyItem>> itemLists = new HashMap<String, List<PrivacyItem>>();

    /** Reads the <list name='...'/> elements of the parsed <query/> element. */
    public Privacy(DefaultPacketExtension query) {
        super(query);
        for (PacketExtension child : query.getExtensions()) {
            if ("list".equals(child.getElementName()) && child instanceof DefaultPacketExtension) {
                DefaultPacketExtension list = (DefaultPacketExtension) child;
                List<PrivacyItem> items = new ArrayList<PrivacyItem>();
                for (PacketExtension item : list.getExtensions()) {
                    if ("item".equals(item.getElementName()) && item instanceof DefaultPacketExtension) {
                        items.add(new PrivacyItem(((DefaultPacketExtension) item).getAttr("value")));
                    }
                }
                itemLists.put(list.getAttr("name"), items);
            }
        }
    }

    /** The items of the list with this name, or null if the reply has no such list. */
    public List<PrivacyItem> getPrivacyList(String listName) {
        return itemLists.get(listName);
    }
}
