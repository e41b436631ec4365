/*
 * Part of the stand-in for the app's own chat server (an XMPP server that can't be had here): a
 * small XML element tree, and the incremental parser that reads an XMPP stream into it one stanza
 * at a time. Namespaces are kept as plain "xmlns" attributes; prefixed names keep their prefix.
 */
package standins.chat;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {

    public final String name;
    private final Map<String, String> attrs = new LinkedHashMap<String, String>();
    /** Child elements and text, in document order (XmlElement or String). */
    private final List<Object> nodes = new ArrayList<Object>();

    public XmlElement(String name) {
        this.name = name;
    }

    public XmlElement(String name, String xmlns) {
        this(name);
        attr("xmlns", xmlns);
    }

    public String attr(String name) {
        return attrs.get(name);
    }

    /** Sets an attribute; a null value removes it. Returns this element. */
    public XmlElement attr(String name, String value) {
        if (value == null) {
            attrs.remove(name);
        } else {
            attrs.put(name, value);
        }
        return this;
    }

    public Map<String, String> attrs() {
        return attrs;
    }

    public String ns() {
        return attrs.get("xmlns");
    }

    /** Adds a child and returns it. */
    public XmlElement add(XmlElement child) {
        nodes.add(child);
        return child;
    }

    /** Adds a new child element, with text when text is not null, and returns the child. */
    public XmlElement add(String childName, String text) {
        XmlElement child = new XmlElement(childName);
        if (text != null) {
            child.text(text);
        }
        return add(child);
    }

    /** Replaces all content with the given text. Returns this element. */
    public XmlElement text(String text) {
        nodes.clear();
        if (text != null) {
            nodes.add(text);
        }
        return this;
    }

    /** The concatenated direct text of this element ("" if none). */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Object node : nodes) {
            if (node instanceof String) {
                sb.append((String) node);
            }
        }
        return sb.toString();
    }

    public List<XmlElement> children() {
        List<XmlElement> result = new ArrayList<XmlElement>();
        for (Object node : nodes) {
            if (node instanceof XmlElement) {
                result.add((XmlElement) node);
            }
        }
        return result;
    }

    public List<XmlElement> children(String childName) {
        List<XmlElement> result = new ArrayList<XmlElement>();
        for (XmlElement child : children()) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    public XmlElement child(String childName) {
        for (XmlElement child : children()) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The first child with this name whose xmlns attribute is ns. */
    public XmlElement child(String childName, String ns) {
        for (XmlElement child : children()) {
            if (child.name.equals(childName) && ns.equals(child.ns())) {
                return child;
            }
        }
        return null;
    }

    /** The text of the named child, trimmed, or null when there is no such child. */
    public String childText(String childName) {
        XmlElement child = child(childName);
        return child == null ? null : child.text().trim();
    }

    /** The first child element carrying an xmlns attribute (an IQ's payload). */
    public XmlElement payload() {
        for (XmlElement child : children()) {
            if (child.ns() != null && !"error".equals(child.name)) {
                return child;
            }
        }
        List<XmlElement> all = children();
        return all.isEmpty() ? null : all.get(0);
    }

    public boolean remove(XmlElement child) {
        return nodes.remove(child);
    }

    public XmlElement copy() {
        XmlElement copy = new XmlElement(name);
        copy.attrs.putAll(attrs);
        for (Object node : nodes) {
            copy.nodes.add(node instanceof XmlElement ? ((XmlElement) node).copy() : node);
        }
        return copy;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /** The serialized content between this element's tags. */
    public String innerXml() {
        StringBuilder sb = new StringBuilder();
        for (Object node : nodes) {
            if (node instanceof XmlElement) {
                ((XmlElement) node).write(sb);
            } else {
                sb.append(escape((String) node));
            }
        }
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
        }
        if (nodes.isEmpty()) {
            sb.append("/>");
        } else {
            sb.append('>').append(innerXml()).append("</").append(name).append('>');
        }
    }

    @Override
    public String toString() {
        return toXml();
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Parses one complete element from a string. */
    public static XmlElement parse(String xml) throws IOException {
        Parser parser = new Parser(new StringReader(xml), false);
        return parser.next();
    }

    /**
     * Reads an XML stream. With stream framing on, the outermost start tag (and any later start tag
     * named stream:stream, as sent when a stream restarts after authentication) is handed out as a
     * header element without content, each complete child of it as a stanza, and the end of the
     * stream as null. Without framing, the first complete element is handed out.
     */
    public static class Parser {
        private final Reader in;
        private final boolean framed;
        private final List<XmlElement> open = new ArrayList<XmlElement>();
        private int pushback = -1;
        private boolean header;

        public Parser(Reader in, boolean framed) {
            this.in = in;
            this.framed = framed;
        }

        /** True when the element last handed out was a stream header. */
        public boolean wasHeader() {
            return header;
        }

        /** The next header or stanza, or null at the end of the stream. */
        public XmlElement next() throws IOException {
            header = false;
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    return null;
                }
                if (c != '<') {
                    if (c == '&') {
                        text.append(entity());
                    } else {
                        text.append((char) c);
                    }
                    continue;
                }
                flushText(text);
                c = read();
                if (c == '?') {
                    skipUntil("?>");
                } else if (c == '!') {
                    markup(text);
                } else if (c == '/') {
                    String endName = readUntil('>').trim();
                    if (open.isEmpty()) {
                        return null;
                    }
                    XmlElement done = open.remove(open.size() - 1);
                    if (!done.name.equals(endName)) {
                        throw new IOException("mismatched end tag " + endName + " for " + done.name);
                    }
                    if (framed && open.isEmpty()) {
                        return null; // </stream:stream>
                    }
                    if (open.size() == (framed ? 1 : 0)) {
                        return done;
                    }
                } else {
                    pushback = c;
                    XmlElement element = new XmlElement(readName());
                    boolean selfClosing = readAttributes(element);
                    if (framed && (open.isEmpty() || "stream:stream".equals(element.name))) {
                        open.clear();
                        open.add(element);
                        header = true;
                        return element;
                    }
                    if (!open.isEmpty()) {
                        open.get(open.size() - 1).nodes.add(element);
                    }
                    if (selfClosing) {
                        if (open.size() == (framed ? 1 : 0)) {
                            return element;
                        }
                    } else {
                        open.add(element);
                    }
                }
            }
        }

        private void flushText(StringBuilder text) {
            // Text outside stanzas (whitespace keep-alives) is dropped.
            if (text.length() > 0 && open.size() > (framed ? 1 : 0)) {
                open.get(open.size() - 1).nodes.add(text.toString());
            }
            text.setLength(0);
        }

        private void markup(StringBuilder text) throws IOException {
            int c = read();
            if (c == '-') {
                read();
                skipUntil("-->");
            } else if (c == '[') {
                readUntil('['); // CDATA[
                String data = readUntilSequence("]]>");
                text.append(data);
                flushText(text);
            } else {
                readUntil('>'); // DOCTYPE and the like
            }
        }

        private String readName() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream in tag");
                }
                if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                    pushback = c;
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }

        /** Reads attributes up to the end of the start tag; returns true for a self-closing tag. */
        private boolean readAttributes(XmlElement element) throws IOException {
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream in tag");
                }
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c == '>') {
                    return false;
                }
                if (c == '/') {
                    readUntil('>');
                    return true;
                }
                pushback = c;
                String attrName = readName();
                int eq = read();
                while (Character.isWhitespace(eq)) {
                    eq = read();
                }
                if (eq != '=') {
                    throw new IOException("attribute without value: " + attrName);
                }
                int quote = read();
                while (Character.isWhitespace(quote)) {
                    quote = read();
                }
                StringBuilder value = new StringBuilder();
                while (true) {
                    int v = read();
                    if (v == -1) {
                        throw new IOException("end of stream in attribute");
                    }
                    if (v == quote) {
                        break;
                    }
                    if (v == '&') {
                        value.append(entity());
                    } else {
                        value.append((char) v);
                    }
                }
                element.attrs.put(attrName, value.toString());
            }
        }

        private String entity() throws IOException {
            String ref = readUntil(';');
            switch (ref) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "apos": return "'";
                case "quot": return "\"";
                default:
                    if (ref.startsWith("#x") || ref.startsWith("#X")) {
                        return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                    }
                    if (ref.startsWith("#")) {
                        return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
                    }
                    return "&" + ref + ";";
            }
        }

        private String readUntil(char end) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream");
                }
                if (c == end) {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }

        private String readUntilSequence(String end) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream");
                }
                sb.append((char) c);
                if (sb.length() >= end.length() && sb.lastIndexOf(end) == sb.length() - end.length()) {
                    sb.setLength(sb.length() - end.length());
                    return sb.toString();
                }
            }
        }

        private void skipUntil(String end) throws IOException {
            readUntilSequence(end);
        }

        private int read() throws IOException {
            if (pushback != -1) {
                int c = pushback;
                pushback = -1;
                return c;
            }
            return in.read();
        }
    }
}
