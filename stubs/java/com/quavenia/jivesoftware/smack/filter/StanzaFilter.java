// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.filter;

import com.quavenia.jivesoftware.smack.packet.Stanza;

public interface StanzaFilter {
    boolean accept(Stanza stanza);
}
