// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;

import java.util.*;

/**
 * An element as received: name, namespace, attributes, text, children. Extensions without a
 * registered provider arrive as this type; the stand-in's typed elements extend it.
 */
public class StandardExtensionElement implements ExtensionElement {
    private final String name;
    private final String namespace;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<StandardExtensionElement> elements = new ArrayList<>();
    private String text;

    private StandardExtensionElement(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    protected StandardExtensionElement(StandardExtensionElement other) {
        this(other.name, other.namespace);
        attributes.putAll(other.attributes);
        elements.addAll(other.elements);
        text = other.text;
    }

    /** Reads the element the parser is on (START_TAG) up to its END_TAG. */
    public static StandardExtensionElement parse(XmlPullParser parser) {
        try {
            int depth = parser.getDepth();
            StandardExtensionElement e = new StandardExtensionElement(parser.getName(), parser.getNamespace());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                e.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                if (parser.getEventType() == XmlPullParser.START_TAG) e.elements.add(parse(parser));
                if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
            }
            e.text = e.elements.isEmpty() || text.toString().trim().length() > 0 ? text.toString() : null;
            return e;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static StandardExtensionElement from(String xml) {
        try {
            return parse(PacketParserUtils.newParser(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML element: " + xml, e);
        }
    }

    @Override
    public String getElementName() { return name; }
    @Override
    public String getNamespace() { return namespace; }
    public String getAttributeValue(String attribute) { return attributes.get(attribute); }

    /** The element's text, or null when it has only child elements. */
    public String getText() { return text; }
    public List<StandardExtensionElement> getElements() { return elements; }

    /** The first child with that name (and namespace, unless null). */
    public StandardExtensionElement getFirstElement(String element, String namespace) {
        for (StandardExtensionElement e : elements) {
            if (e.name.equals(element) && (namespace == null || namespace.equals(e.namespace))) return e;
        }
        return null;
    }

    public String getChildText(String element) {
        StandardExtensionElement e = getFirstElement(element, null);
        return e == null ? null : e.text;
    }

    @Override
    public String toXML() { return toXML(null); }

    private String toXML(String parentNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(name);
        if (namespace != null && !namespace.isEmpty() && !namespace.equals(parentNamespace)) xml.xmlnsAttribute(namespace);
        for (Map.Entry<String, String> a : attributes.entrySet()) xml.attribute(a.getKey(), a.getValue());
        if ((text == null || text.isEmpty()) && elements.isEmpty()) return xml.closeEmptyElement().toString();
        xml.rightAngleBracket().escape(text == null ? "" : text);
        for (StandardExtensionElement e : elements) xml.append(e.toXML(namespace));
        return xml.closeElement(name).toString();
    }

    @Override
    public String toString() { return toXML(); }

    /** Parses to a plain element. */
    public static class Provider extends ExtensionElementProvider<StandardExtensionElement> {
        @Override
        public StandardExtensionElement parse(XmlPullParser parser, int initialDepth) {
            return StandardExtensionElement.parse(parser);
        }
    }
}
