// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** One per connection, one MultiUserChat per room JID; room presences reach it synchronously. */
public class MultiUserChatManager {
    private static final Map<XMPPConnection, MultiUserChatManager> INSTANCES = new WeakHashMap<>();

    private final XMPPConnection connection;
    /**
     * Chats are held strongly and never removed; Smack holds them through weak references.
     */
    private final Map<String, MultiUserChat> chats = new ConcurrentHashMap<>();

    private MultiUserChatManager(XMPPConnection connection) {
        this.connection = connection;
        connection.addSyncStanzaListener(p -> {
            MultiUserChat muc = p.getFrom() == null ? null : chats.get(XmppStringUtils.parseBareJid(p.getFrom()));
            if (muc != null) muc.processPresence((Presence) p);
        }, new StanzaTypeFilter(Presence.class));
    }

    public static synchronized MultiUserChatManager getInstanceFor(XMPPConnection connection) {
        MultiUserChatManager manager = INSTANCES.get(connection);
        if (manager == null) INSTANCES.put(connection, manager = new MultiUserChatManager(connection));
        return manager;
    }

    public MultiUserChat getMultiUserChat(String room) {
        return chats.computeIfAbsent(room, r -> new MultiUserChat(connection, r));
    }
}
