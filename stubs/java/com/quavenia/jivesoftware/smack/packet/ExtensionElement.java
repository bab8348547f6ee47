// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

public interface ExtensionElement {
    String getElementName();

    String getNamespace();

    CharSequence toXML();
}
