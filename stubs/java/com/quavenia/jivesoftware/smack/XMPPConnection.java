// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Stanza;

public interface XMPPConnection {

    /** The full JID after login, else null. */
    String getUser();

    boolean isConnected();

    boolean isAuthenticated();

    void sendStanza(Stanza stanza) throws SmackException.NotConnectedException;

    PacketCollector createPacketCollector(StanzaFilter filter);

    /** Sends the IQ; the collector takes the result or error reply with its id. */
    PacketCollector createPacketCollectorAndSend(IQ request) throws SmackException.NotConnectedException;

    /** Runs on the connection's executor thread. */
    void addAsyncStanzaListener(StanzaListener listener, StanzaFilter filter);

    /** Runs on the delivering thread. */
    void addSyncStanzaListener(StanzaListener listener, StanzaFilter filter);

    /** Returns the handler replaced for the same element, namespace and type. */
    IQRequestHandler registerIQRequestHandler(IQRequestHandler handler);

    void addConnectionListener(ConnectionListener listener);
}
