// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.filter;

import com.quavenia.jivesoftware.smack.packet.Stanza;

public class AndFilter implements StanzaFilter {
    private final StanzaFilter[] filters;

    public AndFilter(StanzaFilter... filters) { this.filters = filters; }

    @Override
    public boolean accept(Stanza stanza) {
        for (StanzaFilter f : filters) if (!f.accept(stanza)) return false;
        return true;
    }
}
