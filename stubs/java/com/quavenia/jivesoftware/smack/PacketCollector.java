// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Stanza;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketCollector {
    private final AbstractXMPPConnection connection;
    private final StanzaFilter filter;
    /**
     * Unbounded here; the library's collector queue has a fixed capacity and drops its oldest
     * stanza when full.
     */
    private final LinkedBlockingQueue<Stanza> queue = new LinkedBlockingQueue<>();

    PacketCollector(AbstractXMPPConnection connection, StanzaFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /** The next stanza within the reply timeout, then stops collecting; an error stanza throws. */
    @SuppressWarnings("unchecked")
    public <P extends Stanza> P nextResultOrThrow() throws SmackException.NoResponseException, XMPPException.XMPPErrorException {
        long timeout = connection.getPacketReplyTimeout();
        Stanza result = null;
        try {
            result = queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            cancel();
        }
        if (result == null) throw new SmackException.NoResponseException("No response within " + timeout + " ms");
        if (result.getError() != null) throw new XMPPException.XMPPErrorException(result.getError());
        return (P) result;
    }

    public void cancel() { connection.collectors.remove(this); }
    void processPacket(Stanza stanza) { if (filter.accept(stanza)) queue.add(stanza); }
}
