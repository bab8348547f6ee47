// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.util;

/** Builds XML text; attribute values and element texts are escaped. */
public class XmlStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public XmlStringBuilder halfOpenElement(String name) { return append("<" + name); }

    /** A null value writes nothing. */
    public XmlStringBuilder attribute(String name, String value) {
        // A null value is skipped, as Smack's optAttribute does; Smack's attribute() expects a
        // non-null value.
        return value == null ? this : append(" " + name + "=\"").escape(value).append("\"");
    }

    public XmlStringBuilder xmlnsAttribute(String namespace) { return attribute("xmlns", namespace); }
    public XmlStringBuilder rightAngleBracket() { return append(">"); }
    public XmlStringBuilder closeEmptyElement() { return append("/>"); }
    public XmlStringBuilder closeElement(String name) { return append("</" + name + ">"); }

    /** An empty text gives an empty element. */
    public XmlStringBuilder element(String name, String content) {
        return halfOpenElement(name).rightAngleBracket().escape(content).closeElement(name);
    }

    /** Writes nothing for a null text. */
    public XmlStringBuilder optElement(String name, String content) {
        return content == null ? this : element(name, content);
    }

    public XmlStringBuilder escape(String text) {
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return this;
    }

    public XmlStringBuilder append(CharSequence xml) {
        sb.append(xml);
        return this;
    }

    @Override
    public String toString() { return sb.toString(); }
}
