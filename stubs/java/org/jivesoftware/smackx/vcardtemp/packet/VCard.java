/*
 * Stand-in for Smack's org.jivesoftware.smackx.vcardtemp.packet.VCard as forked from the
 * 4.1.0-alpha snapshot of 2014 (XEP-0054). Kept: the name (N), the photo (PHOTO), the simple
 * fields (any element holding only text, such as FN, JABBERID, PUBLICTOKEN, USERNAME, BDAY), and
 * other elements as read. The fork exposes the simple-field map, reads the profile photos from
 * <PROFILEPHOTO><FULL>token</FULL><THUMB>token</THUMB></PROFILEPHOTO> elements, and makes a child
 * in a namespace of its own, or a <temptoken>, a sub packet (an XPacket whose body is its text).
 * toString() gives the <vCard xmlns='vcard-temp'> element, toXML() the whole iq.
 */
package org.jivesoftware.smackx.vcardtemp.packet;

import android.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class VCard extends IQ {
    public static final String NAMESPACE = "vcard-temp";
    public static final String ELEMENT = "vCard";
    private static final String DEFAULT_MIME_TYPE = "image/jpeg";

    private String firstName;
    private String lastName;
    private String photoBinval;
    private String photoMimeType;
    private final Map<String, String> otherSimpleFields = new LinkedHashMap<String, String>();
    private final List<Pair<String, String>> profilePhotos = new ArrayList<Pair<String, String>>();
    private final List<DefaultPacketExtension> otherUnparsedFields = new ArrayList<DefaultPacketExtension>();

    public VCard() {
    }

    /** Reads a parsed <vCard xmlns='vcard-temp'/> element. */
    public VCard(DefaultPacketExtension vCard) {
        for (PacketExtension extension : vCard.getExtensions()) {
            DefaultPacketExtension field = (DefaultPacketExtension) extension;
            String name = field.getElementName();
            if ("N".equals(name)) {
                firstName = field.getValue("GIVEN");
                lastName = field.getValue("FAMILY");
            } else if ("PHOTO".equals(name)) {
                photoBinval = field.getValue("BINVAL");
                photoMimeType = field.getValue("TYPE");
            } else if ("PROFILEPHOTO".equals(name)) {
                profilePhotos.add(new Pair<String, String>(field.getValue("FULL"), field.getValue("THUMB")));
            } else if (field.getAttr("xmlns") != null || "temptoken".equals(name)) {
                XPacket subPacket = new XPacket(name, field.getAttributes());
                subPacket.setBody(field.getCData() != null ? field.getCData() : "");
                addSubPacket(subPacket);
            } else if (field.getExtensions().isEmpty() && field.getSubPackets().isEmpty()) {
                otherSimpleFields.put(name, field.getCData() != null ? field.getCData() : "");
            } else {
                otherUnparsedFields.add(field);
            }
        }
    }

    public String getField(String field) {
        return otherSimpleFields.get(field);
    }

    /** Sets a simple field; a null value removes it. */
    public void setField(String field, String value) {
        if (value == null) {
            otherSimpleFields.remove(field);
        } else {
            otherSimpleFields.put(field, value);
        }
    }

    /** The simple fields by element name, live: changes show in the vCard. */
    public Map<String, String> getOtherSimpleFields() {
        return otherSimpleFields;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        updateFN();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        updateFN();
    }

    public String getJabberId() {
        return otherSimpleFields.get("JABBERID");
    }

    public void setJabberId(String jabberId) {
        setField("JABBERID", jabberId);
    }

    /** Sets the photo as JPEG; null removes it. */
    public void setAvatar(byte[] bytes) {
        if (bytes == null) {
            removeAvatar();
        } else {
            photoBinval = StringUtils.encodeBase64(bytes);
            photoMimeType = DEFAULT_MIME_TYPE;
        }
    }

    /** The decoded photo, or null. */
    public byte[] getAvatar() {
        if (photoBinval == null) {
            return null;
        }
        return StringUtils.decodeBase64(photoBinval);
    }

    public void removeAvatar() {
        photoBinval = null;
        photoMimeType = null;
    }

    /** Hex SHA-1 of the photo (as in XEP-0153), or null without a photo. */
    public String getAvatarHash() {
        byte[] bytes = getAvatar();
        if (bytes == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** (full image token, thumbnail token) of each profile photo, in order. */
    public List<Pair<String, String>> getProfilePhotos() {
        return profilePhotos;
    }

    private void updateFN() {
        StringBuilder fn = new StringBuilder();
        if (firstName != null) {
            fn.append(firstName);
        }
        if (lastName != null) {
            if (fn.length() > 0) {
                fn.append(' ');
            }
            fn.append(lastName);
        }
        setField("FN", fn.toString());
    }

    @Override
    public CharSequence getChildElementXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(ELEMENT).optAttribute("xmlns", NAMESPACE).rightAngelBracket();
        if (firstName != null || lastName != null) {
            buf.append("<N>");
            appendElement(buf, "FAMILY", lastName);
            appendElement(buf, "GIVEN", firstName);
            buf.append("</N>");
        }
        for (Map.Entry<String, String> field : otherSimpleFields.entrySet()) {
            appendElement(buf, field.getKey(), field.getValue());
        }
        if (photoBinval != null) {
            buf.append("<PHOTO>");
            appendElement(buf, "BINVAL", photoBinval);
            appendElement(buf, "TYPE", photoMimeType);
            buf.append("</PHOTO>");
        }
        for (Pair<String, String> photo : profilePhotos) {
            buf.append("<PROFILEPHOTO>");
            appendElement(buf, "FULL", photo.first);
            appendElement(buf, "THUMB", photo.second);
            buf.append("</PROFILEPHOTO>");
        }
        for (DefaultPacketExtension field : otherUnparsedFields) {
            buf.append(field.toXML());
        }
        return buf.closeElement(ELEMENT);
    }

    private static void appendElement(XmlStringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).closeElement(name);
        }
    }

    /** The <vCard/> element alone. */
    @Override
    public String toString() {
        return getChildElementXML().toString();
    }
}
