/*
 * Base for the SDK's text-only XMPP extensions. Subclasses fix the element name and namespace and
 * expose the text through their own getter, and toXML serializes the element with Smack's
 * XmlStringBuilder.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * An XMPP extension holding only a text: &lt;name xmlns="namespace"&gt;text&lt;/name&gt;
 * (empty element without text).
 */
public class JXTextExtension implements ExtensionElement {

    private final String elementName;
    private final String namespace;
    /**
     * Protected so that subclasses can return it under their own getter names.
     */
    protected final String text;

    public JXTextExtension(String elementName, String namespace, String text) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.text = text;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(elementName).xmlnsAttribute(namespace);
        // Null text and empty text both give a self-closed element with only the xmlns attribute.
        // Any other text is XML-escaped, so "a<b" is written as a&lt;b.
        return (text == null || text.isEmpty() ? xml.closeEmptyElement()
                : xml.rightAngleBracket().escape(text).closeElement(elementName)).toString();
    }
}
