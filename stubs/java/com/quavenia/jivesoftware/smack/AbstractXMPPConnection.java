// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection to the InProcessXmppServer registered for the configured host and port. Stanzas go
 * out as their toXML(). What the server side delivers is dispatched as Smack does: an IQ get/set
 * only to the IQ request handler for its child (none: a service-unavailable error reply); any
 * other stanza to the async listeners (one executor thread per connection), then the packet
 * collectors, then the sync listeners (on the delivering thread).
 */
public abstract class AbstractXMPPConnection implements XMPPConnection {
    private static final Logger LOG = Logger.getLogger("Smack");

    private final ConnectionConfiguration config;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final Map<StanzaListener, StanzaFilter> syncListeners = new ConcurrentHashMap<>();
    private final Map<StanzaListener, StanzaFilter> asyncListeners = new ConcurrentHashMap<>();
    final List<PacketCollector> collectors = new CopyOnWriteArrayList<>();
    private final Map<String, IQRequestHandler> iqRequestHandlers = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Smack async dispatch");
        t.setDaemon(true);
        return t;
    });
    private final Object idleLock = new Object();
    private int pendingAsync;
    private volatile InProcessXmppServer server;
    private volatile String user;
    private volatile boolean authenticated;
    private volatile long packetReplyTimeout = 5000;

    protected AbstractXMPPConnection(ConnectionConfiguration config) { this.config = config; }

    /** No server at host:port, or one of another domain: ConnectionException. */
    public AbstractXMPPConnection connect() throws SmackException, IOException, XMPPException {
        if (server != null) return this;
        // Looks up an in-process server registry instead of opening a socket as Smack does, so
        // only a server started in the same process for this host and port can be reached.
        InProcessXmppServer found = InProcessXmppServer.lookup(config.host, config.port);
        if (found == null || !found.getDomain().equals(config.serviceName)) {
            throw new SmackException.ConnectionException("No XMPP server for " + config.serviceName + " at " + config.host + ":" + config.port);
        }
        server = found;
        found.connected(this);
        for (ConnectionListener l : connectionListeners) l.connected(this);
        return this;
    }

    /** Logs in as username@serviceName/resource, sends the initial presence, fires authenticated. */
    public void login() throws XMPPException, SmackException, IOException {
        InProcessXmppServer s = server;
        if (s == null) throw new SmackException.NotConnectedException();
        // The password is never checked in this stub, unlike Smack, which authenticates over SASL
        // and throws when the credentials are refused.
        user = config.username + "@" + config.serviceName + "/" + config.resource;
        authenticated = true;
        s.connected(this);
        sendStanza(new Presence(Presence.Type.available));
        for (ConnectionListener l : connectionListeners) l.authenticated(this, false);
    }

    /** Sends an unavailable presence, closes, fires connectionClosed. */
    public void disconnect() {
        try {
            sendStanza(new Presence(Presence.Type.unavailable));
        } catch (SmackException.NotConnectedException e) {
            return;
        }
        closed(null);
        for (ConnectionListener l : connectionListeners) l.connectionClosed();
    }

    /** Closed by the server side: connectionClosedOnError(e), no event when e is null. */
    void closed(Exception e) {
        InProcessXmppServer s = server;
        server = null;
        authenticated = false;
        if (s != null) s.closed(this);
        if (s != null && e != null) for (ConnectionListener l : connectionListeners) l.connectionClosedOnError(e);
    }

    @Override
    public String getUser() { return user; }
    @Override
    public boolean isConnected() { return server != null; }
    @Override
    public boolean isAuthenticated() { return authenticated; }

    @Override
    public void sendStanza(Stanza stanza) throws SmackException.NotConnectedException {
        InProcessXmppServer s = server;
        if (s == null) throw new SmackException.NotConnectedException();
        s.received(this, stanza);
    }

    @Override
    public PacketCollector createPacketCollector(StanzaFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    @Override
    public PacketCollector createPacketCollectorAndSend(IQ request) throws SmackException.NotConnectedException {
        String id = request.getStanzaId();
        PacketCollector collector = createPacketCollector(
                s -> s instanceof IQ && !((IQ) s).isRequestIQ() && id.equals(s.getStanzaId()));
        try {
            sendStanza(request);
        } catch (SmackException.NotConnectedException e) {
            collector.cancel();
            throw e;
        }
        return collector;
    }

    @Override
    public void addAsyncStanzaListener(StanzaListener listener, StanzaFilter filter) {
        asyncListeners.put(listener, filter);
    }

    @Override
    public void addSyncStanzaListener(StanzaListener listener, StanzaFilter filter) {
        syncListeners.put(listener, filter);
    }

    @Override
    public IQRequestHandler registerIQRequestHandler(IQRequestHandler handler) {
        return iqRequestHandlers.put(handler.getElement() + " " + handler.getNamespace() + " " + handler.getType(), handler);
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public long getPacketReplyTimeout() { return packetReplyTimeout; }
    public void setPacketReplyTimeout(long timeout) { packetReplyTimeout = timeout; }

    void processStanza(Stanza stanza) {
        if (stanza instanceof IQ && ((IQ) stanza).isRequestIQ()) {
            IQ request = (IQ) stanza;
            IQRequestHandler handler = iqRequestHandlers.get(request.getChildElementName() + " "
                    + request.getChildElementNamespace() + " " + request.getType());
            if (handler == null) {
                reply(request, IQ.createErrorResponse(request, new XMPPError(XMPPError.Condition.service_unavailable)));
            } else if (handler.getMode() == IQRequestHandler.Mode.sync) {
                reply(request, handler.handleIQRequest(request));
            } else {
                runAsync(() -> reply(request, handler.handleIQRequest(request)));
            }
            return;
        }
        for (Map.Entry<StanzaListener, StanzaFilter> e : asyncListeners.entrySet()) {
            if (e.getValue().accept(stanza)) runAsync(() -> invoke(e.getKey(), stanza));
        }
        for (PacketCollector c : collectors) c.processPacket(stanza);
        for (Map.Entry<StanzaListener, StanzaFilter> e : syncListeners.entrySet()) {
            if (e.getValue().accept(stanza)) invoke(e.getKey(), stanza);
        }
    }

    private void reply(IQ request, IQ response) {
        if (response == null) return;
        response.setTo(request.getFrom());
        response.setStanzaId(request.getStanzaId());
        try {
            sendStanza(response);
        } catch (SmackException.NotConnectedException e) {
            LOG.log(Level.WARNING, "Reply not sent", e);
        }
    }

    private static void invoke(StanzaListener listener, Stanza stanza) {
        try {
            listener.processPacket(stanza);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception in stanza listener", e);
        }
    }

    private void runAsync(Runnable task) {
        synchronized (idleLock) { pendingAsync++; }
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Exception in async stanza handling", e);
            } finally {
                synchronized (idleLock) {
                    pendingAsync--;
                    idleLock.notifyAll();
                }
            }
        });
    }

    /** Waits until no async task is queued or running; false on timeout. */
    boolean awaitIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (idleLock) {
            while (pendingAsync > 0 && System.currentTimeMillis() < end) idleLock.wait(Math.max(1, end - System.currentTimeMillis()));
            return pendingAsync == 0;
        }
    }
}
