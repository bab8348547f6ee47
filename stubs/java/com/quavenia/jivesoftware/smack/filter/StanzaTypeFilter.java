// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.filter;

import com.quavenia.jivesoftware.smack.packet.Stanza;

public class StanzaTypeFilter implements StanzaFilter {
    private final Class<? extends Stanza> type;

    public StanzaTypeFilter(Class<? extends Stanza> type) { this.type = type; }
    @Override
    public boolean accept(Stanza stanza) { return type.isInstance(stanza); }
}
