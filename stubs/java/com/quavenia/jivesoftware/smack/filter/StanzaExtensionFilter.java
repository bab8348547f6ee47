// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.filter;

import com.quavenia.jivesoftware.smack.packet.Stanza;

public class StanzaExtensionFilter implements StanzaFilter {
    private final String elementName;
    private final String namespace;

    public StanzaExtensionFilter(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public boolean accept(Stanza stanza) { return stanza.getExtension(elementName, namespace) != null; }
}
