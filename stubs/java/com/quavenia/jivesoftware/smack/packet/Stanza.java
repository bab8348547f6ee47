// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Stanza {
    private static final String ID_PREFIX = Long.toString(System.nanoTime() & 0xffffffL, 36) + "-";
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String id = ID_PREFIX + ID_COUNTER.incrementAndGet();
    private String to;
    private String from;
    private XMPPError error;
    private final List<ExtensionElement> extensions = new CopyOnWriteArrayList<>();

    public String getStanzaId() { return id; }
    public void setStanzaId(String id) { this.id = id; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public XMPPError getError() { return error; }
    public void setError(XMPPError error) { this.error = error; }

    /** The first extension with that element name and namespace, or null. */
    public <PE extends ExtensionElement> PE getExtension(String elementName, String namespace) {
        // A null namespace throws here once an extension has the same element name; the library
        // returns null instead.
        return find(extensions, elementName, namespace);
    }

    @SuppressWarnings("unchecked")
    static <PE extends ExtensionElement> PE find(List<ExtensionElement> list, String elementName, String namespace) {
        for (ExtensionElement e : list) {
            if (elementName.equals(e.getElementName()) && namespace.equals(e.getNamespace())) return (PE) e;
        }
        return null;
    }

    /**
     * A null extension is added to the list here, unlike the library, which ignores it.
     */
    public void addExtension(ExtensionElement extension) { extensions.add(extension); }

    public abstract String toXML();

    /** Writes the start tag with id, to, from and the given type, then writes content(). */
    String toXML(String element, String type, CharSequence content) {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(element).attribute("id", id).attribute("to", to)
                .attribute("from", from).attribute("type", type).rightAngleBracket().append(content);
        if (error != null) xml.append(error.toXML());
        for (ExtensionElement e : extensions) xml.append(e.toXML());
        return xml.closeElement(element).toString();
    }

    @Override
    public String toString() { return toXML(); }
}
