// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.filter;

import com.quavenia.jivesoftware.smack.packet.Message;

/**
 * Not itself a StanzaFilter here, unlike the library's class.
 */
public class MessageTypeFilter {
    public static final StanzaFilter NORMAL = of(Message.Type.normal);
    public static final StanzaFilter CHAT = of(Message.Type.chat);
    public static final StanzaFilter GROUPCHAT = of(Message.Type.groupchat);

    private static StanzaFilter of(Message.Type type) {
        return stanza -> stanza instanceof Message && ((Message) stanza).getType() == type;
    }
}
