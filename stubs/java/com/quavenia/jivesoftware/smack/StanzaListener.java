// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.packet.Stanza;

public interface StanzaListener {
    void processPacket(Stanza packet) throws SmackException.NotConnectedException;
}
