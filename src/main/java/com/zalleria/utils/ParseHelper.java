/*
 * Pulls values and repeated elements out of Smack packet bodies with plain string searches, then
 * passes single-element XML strings to the shared parser from XMLParserHelper to build data
 * objects. Several packet readers take an XPacket body, cut out each child of a wrapper element
 * with bundledXMLElementsOfSameNameToList, and HTML-encode chosen free-text elements with
 * escapeXMLElement before parsing. Stack traces from failed parses are printed, and the readers
 * return partial lists, default objects or null in place of the exception. Every method is static
 * and no state is kept.
 */
package com.zalleria.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.zalleria.dal.BodyObj;
import com.zalleria.dal.ChannelObj;
import com.zalleria.dal.MembersListObj;
import com.zalleria.dal.NearbyGroupObj;
import com.zalleria.dal.NearbyGroupsObj;
import com.zalleria.dal.SubscriptionObj;
import com.zalleria.dal.TeamInfoObj;
import com.zalleria.dal.TeamObj;
import com.zalleria.dal.UserObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;

public class ParseHelper {
    /**
     * Result of getJoinNearbyGroupStatus.
     */
    public enum Status {
        OK,
        ERROR
    }

    /**
     * Returns the text between the first tag starting with "<"+elementName and the first closing
     * tag for that name, or null if any search fails. The start search also matches longer names
     * sharing the prefix, and the closing tag is searched from the string start. Example: for
     * "<a><b>x</b></a>" and "b", the start is 3, '>' is at 5 and "</b>" is at 7, so the result is
     * substring(6, 7) = "x".
     */
    public static String parseElementValueFromXML(String xml, String elementName) {
        String result = null;
        final int elementStart = xml.indexOf("<" + elementName);
        if (elementStart != -1) {
            final int elementValueStart = xml.indexOf(">", elementStart);
            if (elementValueStart != -1) {
                final int elementEnd = xml.indexOf("</" + elementName + ">");
                if (elementEnd != -1)
                    result = xml.substring(elementValueStart + 1, elementEnd);
            }
        }
        return result;
    }

    /**
     * Finds only single-quoted values; a double-quoted one gives null. Example: for "<x id='42'/>"
     * and "id", the match is at 3, the value starts at 3 + 2 + 2 = 7 (the name plus =' ), and the
     * next quote is at 9, so the result is "42".
     */
    public static String parseAttributeValueFromXML(String xml, String attributeName) {
        String result = null;
        final int attributeStart = xml.indexOf(attributeName + "='");
        if (attributeStart != -1) {
            final int attributeEnd = xml.indexOf("'", attributeStart + attributeName.length() + 2);
            if (attributeEnd != -1)
                result = xml.substring(attributeStart + attributeName.length() + 2, attributeEnd);
        }
        return result;
    }

    /**
     * Splits the users wrapper into single user documents and encodes the first name element's
     * text so markup characters in names reach the parser as text. An element that fails to parse
     * is skipped, so the list can be shorter than the input. A packet without an XPacket body
     * yields an empty list.
     */
    public static List<UserObj> getUsers(Packet packet) {
    	List<UserObj> users = new LinkedList<UserObj>();
    	List<String> userStrings = bundledXMLElementsOfSameNameToList(packet, "users", "user");
    	for (String userString : userStrings) {
    		userString = escapeXMLElement(userString, "name");
    		try {
				UserObj userObj = XMLParserHelper.getGsonArrayXML().fromXml(userString, UserObj.class);
				users.add(userObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	return users;
    }
    
    /**
     * Same split, escape and parse steps as getUsers, over muc elements inside mucs, with codename
     * encoded.
     */
    public static List<NearbyGroupObj> getGroups(Packet packet) {
    	List<NearbyGroupObj> mucs = new LinkedList<NearbyGroupObj>();
    	List<String> nearbyGroupStrings = bundledXMLElementsOfSameNameToList(packet, "mucs", "muc");
    	for (String nearbyGroupString : nearbyGroupStrings) {
    		nearbyGroupString = escapeXMLElement(nearbyGroupString, "codename");
    		try {
    			NearbyGroupObj nearbyGroupObj = XMLParserHelper.getGsonArrayXML().fromXml(nearbyGroupString, NearbyGroupObj.class);
    			mucs.add(nearbyGroupObj);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	
    	// For an XPacket, the list built above is replaced by whatever getGroups returns after the
    	// whole body is parsed as a NearbyGroupsObj. The per-element list survives only if that
    	// parse or call throws.
    	try {
    		if (packet instanceof XPacket) {
    			String body = ((XPacket) packet).getBody();
    			NearbyGroupsObj mucsD = XMLParserHelper.getGsonArrayXML().fromXml(body, NearbyGroupsObj.class);
    			mucs = mucsD.getGroups();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

		
		return mucs;
    }
    
    /**
     * Same steps over network elements inside networks. Name and description are both encoded, but
     * only their first occurrence in each element.
     */
    public static List<TeamInfoObj> getTeamsInfo(Packet packet) {
    	List<TeamInfoObj> teamsInfo = new LinkedList<TeamInfoObj>();
    	List<String> teamStrings = bundledXMLElementsOfSameNameToList(packet, "networks", "network");
    	for (String teamString : teamStrings) {
    		teamString = escapeXMLElement(teamString, "name");
    		teamString = escapeXMLElement(teamString, "description");
    		try {
				TeamInfoObj teamInfoObj = XMLParserHelper.getGsonArrayXML().fromXml(teamString, TeamInfoObj.class);
				teamsInfo.add(teamInfoObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	return teamsInfo;
    }
    
    /**
     * For a non-XPacket or a null body, the freshly built TeamObj is returned untouched. Without a
     * closed network element, teamJID is set to null while channels are still read.
     */
    public static TeamObj getTeam(Packet packet) {
        TeamObj team = new TeamObj();
        if (packet instanceof XPacket && ((XPacket) packet).getBody() != null) {
            XPacket xPacket = (XPacket) packet;
            String body = xPacket.getBody();
            String teamJID = null;
            int teamJIDStartIndex = body.indexOf("<network>");
            if (teamJIDStartIndex != -1) {
                // Skip past the tag so only the text is kept, e.g. "<network>t1</network>" yields
                // "t1".
                teamJIDStartIndex += "<network>".length();
                int teamJIDEndIndex = body.indexOf("</network>", teamJIDStartIndex);
                if (teamJIDEndIndex != -1) {
                    teamJID = body.substring(teamJIDStartIndex, teamJIDEndIndex);
                }
            }
            List<String> channelStrings = bundledXMLElementsOfSameNameToList(body, "channels", "channel");
            List<ChannelObj> channelObjs = new ArrayList<ChannelObj>(channelStrings.size());
            for (String channelString : channelStrings) {
                channelString = escapeXMLElement(channelString, "node");
                try {
                    ChannelObj channelObj = XMLParserHelper.getGsonArrayXML().fromXml(channelString, ChannelObj.class);
                    channelObjs.add(channelObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            team.teamJID = teamJID;
            team.channelsList = channelObjs;
        }
        return team;
    }
    
    /**
     * Returns the members field as the parse left it. The empty list comes back only when parsing
     * or reading that field throws.
     */
    public static List<BodyObj> getTeamMembers(String xmlString) {
    	MembersListObj teamMembersListObj;
        List<BodyObj> teamMembers = new LinkedList<BodyObj>();
		try {
			teamMembersListObj = XMLParserHelper.getGsonArrayXML().fromXml(xmlString, MembersListObj.class);
		
			 teamMembers = teamMembersListObj.members;
		} catch (Exception e) {
			e.printStackTrace();
		}

    	
    	
        return teamMembers;
    }
 
    
    /**
     * Parses the slice from the first "<channel>" through the end of the following "</channel>",
     * tags included. Missing tags, a null body, a non-XPacket or a failed parse all return a new,
     * empty ChannelObj.
     */
    public static ChannelObj getChannel(Packet packet) {
        ChannelObj channel = new ChannelObj();
        if (packet instanceof XPacket && ((XPacket) packet).getBody() != null) {
            XPacket xPacket = (XPacket) packet;
            String body = xPacket.getBody();
            int channelStartIndex = body.indexOf("<channel>");
            if (channelStartIndex != -1) {
                int channelEndIndex = body.indexOf("</channel>", channelStartIndex);
                if (channelEndIndex != -1) {
                    channelEndIndex += "</channel>".length();
                    body = body.substring(channelStartIndex, channelEndIndex);
                    body = escapeXMLElement(body, "node");

                    try {
                        channel = XMLParserHelper.getGsonArrayXML().fromXml(body, ChannelObj.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return channel;
    }
 

    /**
     * Returns null, not an empty object, for a non-XPacket or a failed parse.
     */
    public static SubscriptionObj getSubscription(Packet packet) {
        SubscriptionObj obj = null;
        if (packet instanceof XPacket) {
            XPacket xPacket = (XPacket) packet;
            String body = xPacket.getBody();
            // One root element lets a body made of several sibling elements parse as a single
            // document.
            body = "<obj>" + body + "</obj>";
            try {
                obj = XMLParserHelper.getGsonArrayXML().fromXml(body, SubscriptionObj.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

	/**
	 * ERROR when the packet carries an error or when reading it throws, as a null packet does.
	 * Otherwise OK.
	 */
	public static Status getJoinNearbyGroupStatus(Packet packet) {
		Status result;
		try {
			if (packet.getError() != null) {
				result = Status.ERROR;
			} else {
				result = Status.OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Status.ERROR;
		}
		
		return result;
	}
	
	/**
	 * This is a substring test, so any status text ending in 1 matches. A null body throws inside
	 * the try and gives false.
	 */
	public static boolean isGroupNearby(Packet packet) {
		boolean result = false;
		
		try {
			if (packet instanceof XPacket) {
				XPacket xPacket = (XPacket) packet;
				String xmlString = xPacket.getBody();
				result = xmlString.contains("1</status>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
    /**
     * Escape CharacterData value of xml element with specified name
     *
     * @param xml         original xml
     * @param elementName name of xml element which CharacterData to escape
     * @return xml with escaped element
     */
    public static String escapeXMLElement(String xml, String elementName) {
        return escapeXMLElement(xml, elementName, null);
    }

    /**
     * Escape CharacterData value of xml element with specified name and xmlns
     *
     * @param xml         original xml
     * @param elementName name of xml element which CharacterData to escape
     * @param xmlNS       xmlns of element
     * @return xml with escaped element
     */
    public static String escapeXMLElement(String xml, String elementName, String xmlNS) {
        // The start tag must match exactly, either <name xmlns='ns'> or a bare <name>. A tag with
        // other attributes or quoting is left as is.
        String elementStartTag;
        if (xmlNS != null)
            elementStartTag = "<" + elementName + " xmlns='" + xmlNS + "'>";
        else
            elementStartTag = "<" + elementName + ">";
        int elementStartTagIndex = xml.indexOf(elementStartTag);
        if (elementStartTagIndex != -1) {
            elementStartTagIndex += elementStartTag.length();
            // Only the first matching element is processed. TextUtils.htmlEncode replaces
            // characters such as &, <, > and quotes, so "<name>A&B</name>" becomes
            // "<name>A&amp;B</name>". Child markup inside is encoded as text too.
            int elementEnd = xml.indexOf("</" + elementName + ">", elementStartTagIndex);
            if (elementEnd != -1) {
                xml = xml.substring(0, elementStartTagIndex)
                        + TextUtils.htmlEncode(xml.substring(elementStartTagIndex, elementEnd))
                        + xml.substring(elementEnd);
            }
        }

        return xml;
    }

    /**
     * Extract xml element from xml
     *
     * @param xml         original xml
     * @param elementName name of xml element to extract
     * @return pair of: (1) xml string without extracted element (2) extracted element
     */
    public static Pair<String, String> extractXMLElement(String xml, String elementName) {
        return extractXMLElement(xml, elementName, null);
    }

    /**
     * Extract xml element from xml
     *
     * @param xml         original xml
     * @param elementName name of xml element to extract
     * @param elementNS   element namespace to extract
     * @return pair of: (1) xml string without extracted element (2) extracted element
     */
    public static Pair<String, String> extractXMLElement(String xml, String elementName, String elementNS) {
        String elementStartTag;
        if (elementNS != null)
            elementStartTag = "<" + elementName + " xmlns='" + elementNS + "'>";
        else
            elementStartTag = "<" + elementName + ">";
        int elementStartTagIndex = xml.indexOf(elementStartTag);
        if (elementStartTagIndex != -1) {
            String elementEndTag = "</" + elementName + ">";
            // The end tag is searched after the start tag, so the first closing tag wins. Example:
            // extracting "b" from "<a><b>1</b><c/></a>" finds the start at 3 and "</b>" at 7, so
            // elementEnd becomes 11 and the pair is ("<a><c/></a>", "<b>1</b>").
            int elementEnd = xml.indexOf(elementEndTag, elementStartTagIndex + elementStartTag.length());
            if (elementEnd != -1) {
                elementEnd += elementEndTag.length();
                return new Pair<String, String>(xml.substring(0, elementStartTagIndex) + xml.substring(elementEnd),
                        xml.substring(elementStartTagIndex, elementEnd));
            }
        }

        // If either tag is missing, the input comes back whole with null as the extracted part.
        return new Pair<String, String>(xml, null);
    }

    /**
     * Convert XML with bundled elements of same name to List
     *
     * @return list of strings, each of which is a valid XML document representing bundledElement
     */
    public static List<String> bundledXMLElementsOfSameNameToList(Packet packet, String bundledElementName, String elementName) {
        // This empty, mutable list is what comes back for a non-XPacket or a null body.
        List<String> result = new ArrayList<String>();
        if (packet instanceof XPacket) {
            String bundledElementsXML = ((XPacket) packet).getBody();
            if (bundledElementsXML != null) {
                result = bundledXMLElementsOfSameNameToList(bundledElementsXML, bundledElementName, elementName);
            }
        }

        return result;
    }

    /**
     * Convert XML with bundled elements of same name to List
     *
     * @return list of strings, each of which is a valid XML document representing bundledElement
     */
    public static List<String> bundledXMLElementsOfSameNameToList(String xmlString, String bundledElementName, String elementName) {
        // The first opening wrapper tag, which must have no attributes, is paired with the last
        // closing one, so the slice spans everything between them.
        int bundledElementsStartIndex = xmlString.indexOf("<" + bundledElementName + ">");
        int bundledElementsEndIndex = xmlString.lastIndexOf("</" + bundledElementName + ">");

        if (bundledElementsStartIndex == -1 || bundledElementsEndIndex == -1) {
            // Collections.emptyList is immutable, so callers must not add to the result on this
            // path.
            return Collections.emptyList();
        } else {
            String bundledElementsStr = xmlString.substring(bundledElementsStartIndex + "<".length() + bundledElementName.length() + ">".length(), bundledElementsEndIndex);
            // The lookbehind splits right after each closing tag and keeps the tag on its piece,
            // e.g. "<user>a</user><user>b</user>" gives ["<user>a</user>", "<user>b</user>"]. An
            // empty wrapper gives one empty string, so the list then holds a single empty entry.
            String[] bundledElementsStrArr = bundledElementsStr.split("(?<=</" + elementName + ">)");
            //first element should have valid opening tag
            final List<String> bundledElementsList = new ArrayList<String>(bundledElementsStrArr.length);
            bundledElementsList.add(bundledElementsStrArr[0]);
            for (int i = 0; i < bundledElementsStrArr.length - 1; i++) {
                String nextElementStr = bundledElementsStrArr[i + 1];
                //if next element got divided, recollect it
                if (!nextElementStr.startsWith("<" + elementName)) {
                    int lastElementIndex = bundledElementsList.size() - 1;
                    String newStr = bundledElementsList.get(lastElementIndex) + nextElementStr;
                    bundledElementsList.set(lastElementIndex, newStr);
                } else {
                    bundledElementsList.add(nextElementStr);
                }
            }
            return bundledElementsList;
        }
    }
    
    /**
     * Copies four packet attributes into an S3TokenInfo in constructor order: token, access key
     * id, secret access key and security token. No value is checked here.
     */
    public static S3TokenInfo getS3TokenInfo(Packet packet) {
    	String itemKey = packet.getAttr("token");
		String awsAccessKey = packet.getAttr("access_key_id");
		String awsSecretKey = packet.getAttr("secret_access_key");
		String awsSessionToken = packet.getAttr("security_token");

		return new S3TokenInfo(itemKey, awsAccessKey, awsSecretKey, awsSessionToken);
    }
}
