package com.zalleria.utils;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML into the Gson models of the dal package. The document's root element stands for the
 * object itself; its child elements are fields by element name, its attributes fields named
 * "@name", and its text the field "$" (see the @SerializedName keys of the models). Repeated
 * elements of one name form a list, and a single element is accepted where a list is expected.
 */
public class XMLParserHelper {

    private static GsonXml gsonArrayXML;

    /**
     * The shared reader, in the mode where sibling elements of the same name make up a list.
     */
    public static synchronized GsonXml getGsonArrayXML() {
        if (gsonArrayXML == null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new XmlShapeAdapterFactory())
                    .create();
            gsonArrayXML = new GsonXml(gson);
        }
        return gsonArrayXML;
    }

    public static class GsonXml {
        private final Gson gson;

        GsonXml(Gson gson) {
            this.gson = gson;
        }

        /**
         * @throws JsonParseException when the XML is not well formed or does not fit the class
         */
        public <T> T fromXml(String xml, Class<T> classOfT) {
            JsonElement tree;
            try {
                tree = toJsonTree(xml);
            } catch (XmlPullParserException | IOException e) {
                throw new JsonParseException("Malformed XML for " + classOfT.getSimpleName(), e);
            }
            return gson.fromJson(tree, classOfT);
        }
    }

    /**
     * The root element's content; an empty root still gives an (empty) object.
     */
    static JsonElement toJsonTree(String xml) throws XmlPullParserException, IOException {
        if (xml == null) {
            throw new XmlPullParserException("No XML");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int event = parser.next();
        while (event != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No root element");
            }
            event = parser.next();
        }
        JsonElement root = readElement(parser);
        return root.isJsonNull() ? new JsonObject() : root;
    }

    /**
     * Reads from the element's start tag to its end tag. An element with neither attributes nor
     * child elements becomes its text (null when empty); any other becomes an object.
     */
    private static JsonElement readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        JsonObject object = new JsonObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.addProperty("@" + parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        Map<String, List<JsonElement>> children = new LinkedHashMap<String, List<JsonElement>>();
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                List<JsonElement> sameName = children.get(name);
                if (sameName == null) {
                    sameName = new ArrayList<JsonElement>();
                    children.put(name, sameName);
                }
                sameName.add(readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
            event = parser.next();
        }

        if (object.size() == 0 && children.isEmpty()) {
            return text.length() == 0 ? JsonNull.INSTANCE : new JsonPrimitive(text.toString());
        }
        for (Map.Entry<String, List<JsonElement>> child : children.entrySet()) {
            List<JsonElement> values = child.getValue();
            if (values.size() == 1) {
                object.add(child.getKey(), values.get(0));
            } else {
                JsonArray array = new JsonArray();
                for (JsonElement value : values) {
                    array.add(value);
                }
                object.add(child.getKey(), array);
            }
        }
        // whitespace between child elements is layout, not content
        String content = text.toString();
        if (content.trim().length() > 0) {
            object.addProperty("$", children.isEmpty() ? content : content.trim());
        }
        return object;
    }

    /**
     * Lets the same XML shape fit different field types: a single element where a list is
     * expected becomes a one-element list, plain text where an object is expected becomes its
     * "$" field, and an element with attributes read into a text or number field gives its text.
     */
    private static class XmlShapeAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            if (raw == Object.class || JsonElement.class.isAssignableFrom(raw) || raw.isArray()
                    || Map.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final boolean isList = Collection.class.isAssignableFrom(raw);
            final boolean isScalar = raw.isPrimitive() || raw == String.class || Number.class.isAssignableFrom(raw)
                    || raw == Boolean.class || raw == Character.class || raw.isEnum();

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element != null && !element.isJsonNull()) {
                        if (isList) {
                            if (!element.isJsonArray()) {
                                JsonArray single = new JsonArray();
                                single.add(element);
                                element = single;
                            }
                        } else if (isScalar) {
                            if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
                                element = element.getAsJsonArray().get(0);
                            }
                            if (element.isJsonObject()) {
                                JsonElement text = element.getAsJsonObject().get("$");
                                element = text != null ? text : JsonNull.INSTANCE;
                            }
                        } else if (element.isJsonPrimitive()) {
                            JsonObject wrapper = new JsonObject();
                            wrapper.add("$", element);
                            element = wrapper;
                        }
                    }
                    return delegate.fromJsonTree(element);
                }
            };
        }
    }
}
