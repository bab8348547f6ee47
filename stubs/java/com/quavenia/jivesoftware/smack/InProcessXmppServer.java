// Stand-in for the SDK's XMPP server: the in-process server side of the stand-in XMPP library.
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.util.*;
import java.util.concurrent.*;

/**
 * The XMPP server of runs and tests, in-process (no socket). start(host, port, domain) registers it
 * for host:port ("localhost", "127.0.0.1" and "::1" are one host); an XMPPTCPConnection with that
 * host, port and service name reaches it on connect().
 * <ul>
 * <li>Login: any password is taken.</li>
 * <li>sent(): every stanza the connections sent, in order, as Sent (its toXML(), the sender's full
 * JID, the parsed tree). next(name, namespace, ms) takes the next not yet taken one whose top
 * element (iq, message, presence) or a direct child has that name (and namespace unless null).</li>
 * <li>IQ answers: onIq(element, namespace, responder) (null, null: any IQ) is called on the sending
 * thread for each get/set with that child; the XML it returns is delivered at once, so blocking
 * calls get it. result/error build the XML (condition as in XML, e.g. "service-unavailable";
 * extensions inside the error element).</li>
 * <li>push(xml): parsed the client's way and delivered to the connection its "to" names (full, then
 * bare JID), else to the last connected one. Sync listeners, collectors and sync IQ handlers run on
 * the pushing thread; awaitIdle(ms) waits for the connections' async executors.</li>
 * <li>MUC: a presence to room/nick carrying x (http://jabber.org/protocol/muc) gets the room's
 * presence for that nick back at once (muc#user item affiliation none, role participant, status
 * 110).</li>
 * <li>drop(conn): connectionClosedOnError to its listeners; restore(conn): connect and login again
 * (connected, authenticated(conn, false)), as a reconnection. stop(): cuts all, no events.</li>
 * </ul>
 */
public final class InProcessXmppServer {
    private static final Map<String, InProcessXmppServer> SERVERS = new ConcurrentHashMap<>();

    private final String address;
    private final String domain;
    private final Map<String, Responder> responders = new ConcurrentHashMap<>();
    private final List<AbstractXMPPConnection> connections = new CopyOnWriteArrayList<>();
    private final List<Sent> sent = new ArrayList<>();

    /** Returns the reply XML to an IQ request, or null to leave it unanswered. */
    public interface Responder {
        String respond(Sent iq);
    }

    public static final class Sent {
        public final String xml;
        /** The sender's full JID (null before login). */
        public final String from;
        public final StandardExtensionElement stanza;
        boolean taken;

        Sent(AbstractXMPPConnection connection, String xml) {
            this.xml = xml;
            this.from = connection.getUser();
            this.stanza = StandardExtensionElement.from(xml);
        }

        public boolean matches(String name, String namespace) {
            return (namespace == null && stanza.getElementName().equals(name)) || stanza.getFirstElement(name, namespace) != null;
        }

        @Override
        public String toString() { return xml; }
    }

    private InProcessXmppServer(String address, String domain) {
        this.address = address;
        this.domain = domain;
    }

    public static InProcessXmppServer start(String host, int port, String domain) {
        InProcessXmppServer server = new InProcessXmppServer(address(host, port), domain);
        InProcessXmppServer old = SERVERS.put(server.address, server);
        if (old != null) old.stop();
        return server;
    }

    public void stop() {
        SERVERS.remove(address, this);
        for (AbstractXMPPConnection c : connections) c.closed(null);
    }

    static InProcessXmppServer lookup(String host, int port) { return SERVERS.get(address(host, port)); }

    private static String address(String host, int port) {
        String h = String.valueOf(host).toLowerCase();
        return (h.equals("127.0.0.1") || h.equals("::1") ? "localhost" : h) + ":" + port;
    }

    public String getDomain() { return domain; }

    public void onIq(String element, String namespace, Responder responder) {
        responders.put(element + " " + namespace, responder);
    }

    public List<Sent> sent() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }

    /** Null when none comes within timeoutMs. */
    public Sent next(String name, String namespace, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sent) {
            while (true) {
                for (Sent s : sent) {
                    if (!s.taken && s.matches(name, namespace)) {
                        s.taken = true;
                        return s;
                    }
                }
                if (System.currentTimeMillis() >= end) return null;
                sent.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /** A result to the IQ with childXml (may be null) inside. */
    public static String result(Sent iq, String childXml) {
        return replyXml(iq, "result", childXml == null ? "" : childXml);
    }

    /** An error reply to the IQ; extensionsXml (may be null) goes inside the error element. */
    public static String error(Sent iq, String condition, String extensionsXml) {
        return replyXml(iq, "error", "<error type=\"cancel\"><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                + (extensionsXml == null ? "" : extensionsXml) + "</error>");
    }

    private static String replyXml(Sent iq, String type, String content) {
        String to = iq.stanza.getAttributeValue("to");
        return "<iq type=\"" + type + "\" id=\"" + iq.stanza.getAttributeValue("id") + "\" to=\"" + iq.from + "\""
                + (to == null ? "" : " from=\"" + to + "\"") + ">" + content + "</iq>";
    }

    public void push(String xml) {
        Stanza stanza = parse(xml);
        String to = stanza.getTo();
        AbstractXMPPConnection target = null;
        for (AbstractXMPPConnection c : connections) if (to != null && to.equals(c.getUser())) target = c;
        if (target == null && to != null) target = connection(XmppStringUtils.parseBareJid(to));
        if (target == null) target = lastConnection();
        if (target == null) throw new IllegalStateException("No connection");
        target.processStanza(stanza);
    }

    /** The logged-in connection of that bare JID, or null. */
    public AbstractXMPPConnection connection(String bareJid) {
        for (AbstractXMPPConnection c : connections) {
            if (bareJid.equals(XmppStringUtils.parseBareJid(c.getUser()))) return c;
        }
        return null;
    }

    public AbstractXMPPConnection lastConnection() {
        return connections.isEmpty() ? null : connections.get(connections.size() - 1);
    }

    public void drop(AbstractXMPPConnection connection) {
        connection.closed(new Exception("Connection dropped by the server"));
    }

    public void restore(AbstractXMPPConnection connection) {
        try {
            connection.connect();
            connection.login();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean awaitIdle(long timeoutMs) throws InterruptedException {
        for (AbstractXMPPConnection c : connections) if (!c.awaitIdle(timeoutMs)) return false;
        return true;
    }

    /** On connect and login: now the last connection. */
    void connected(AbstractXMPPConnection connection) {
        connections.remove(connection);
        connections.add(connection);
    }

    void closed(AbstractXMPPConnection connection) { connections.remove(connection); }

    void received(AbstractXMPPConnection connection, Stanza stanza) {
        Sent s = new Sent(connection, stanza.toXML());
        synchronized (sent) {
            sent.add(s);
            sent.notifyAll();
        }
        String type = s.stanza.getAttributeValue("type");
        if (s.matches("iq", null) && ("get".equals(type) || "set".equals(type))) {
            StandardExtensionElement child = s.stanza.getElements().isEmpty() ? null : s.stanza.getElements().get(0);
            Responder r = child == null ? null : responders.get(child.getElementName() + " " + child.getNamespace());
            if (r == null) r = responders.get("null null");
            String reply = r == null ? null : r.respond(s);
            if (reply != null) connection.processStanza(parse(reply));
        } else if (type == null && s.matches("x", "http://jabber.org/protocol/muc") && stanza.getTo().contains("/")) {
            connection.processStanza(parse("<presence from=\"" + stanza.getTo() + "\" to=\"" + connection.getUser()
                    + "\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><item affiliation=\"none\" role=\"participant\" jid=\""
                    + connection.getUser() + "\"/><status code=\"110\"/></x></presence>"));
        }
    }

    private static Stanza parse(String xml) {
        try {
            return PacketParserUtils.parseStanza(xml);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse stanza: " + xml, e);
        }
    }
}
