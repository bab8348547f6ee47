/*
 * Builds a stanza from a TextMessage and sends it on the Login connection. The stanza id is the
 * message id, the stanza is addressed to the room, and the body is a JSON object of the
 * lower-cased type and the content. Each send tells Message's callback: onError with 1009,
 * followed by a rethrow, when not connected, and onSuccess otherwise.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXTextExtension;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the visitor's messages into a session room, the body in the message JSON form (see
 * MessageJsonUtil), and tells the result to JXImManager.Message's callback.
 */
class MessageSender {

    private static final MessageSender instance = new MessageSender();

    static MessageSender getInstance() {
        return instance;
    }

    /** A groupchat message revoking the message whose id is the content; its "to" is the suborg. */
    void sendRevoke(TextMessage message, MultiUserChat muc) throws SmackException.NotConnectedException {
        // The content names the revoked message's id and is carried in the revoke extension. The
        // message's "to" holds the suborg, which is sent as an "sp" element in the urn:xmpp:suborg
        // namespace.
        Message stanza = toStanza(message, muc);
        stanza.setType(Message.Type.groupchat);
        stanza.addExtension(new RevokeExtension(message.getContent()));
        stanza.addExtension(new JXTextExtension("sp", "urn:xmpp:suborg", message.getTo()));
        send(message, stanza);
    }

    /** A normal message to the room: the state, and the text typed so far as content. */
    void sendChatState(MultiUserChat muc, TextMessage message, String state) {
        Message stanza = toStanza(message, muc);
        stanza.addExtension(new JXChatStateExtension(state));
        // A chat-state message sent while not connected only logs after the callback hears of it,
        // while sendRevoke passes the exception on to its caller.
        try {
            send(message, stanza);
        } catch (SmackException.NotConnectedException e) {
            JXLog.e(JXLog.Module.message, "MessageSender", "sendChatState", "not connected, state " + state);
        }
    }

    private static Message toStanza(TextMessage message, MultiUserChat muc) {
        Map<String, Object> body = new HashMap<String, Object>();
        // For example, a type constant TEXT becomes "text". Locale.ROOT keeps the lower-casing the
        // same whatever the device's language is.
        body.put("type", message.getType().name().toLowerCase(Locale.ROOT));
        body.put("content", message.getContent());
        Message stanza = new Message();
        stanza.setStanzaId(message.getMessageId());
        stanza.setTo(muc.getRoom());
        stanza.setBody(new JSONObject(body).toString());
        return stanza;
    }

    private static void send(TextMessage message, Message stanza) throws SmackException.NotConnectedException {
        // The callback is read once, so the same object gets the error or the success even if
        // another thread replaces it during the send.
        JXMessageCallback callback = JXImManager.Message.getInstance().getMessageCallback();
        XMPPConnection connection = JXImManager.Login.getInstance().getConnection();
        try {
            // A null connection, meaning nobody is logged in, takes the same path as a dropped
            // connection, so callers handle a single exception type.
            if (connection == null) {
                throw new SmackException.NotConnectedException();
            }
            connection.sendStanza(stanza);
        } catch (SmackException.NotConnectedException e) {
            if (callback != null) {
                callback.onError(message, 1009, "not connected.");
            }
            throw e;
        }
        // onSuccess means the stanza was handed to the connection without error, not that the room
        // received it.
        if (callback != null) {
            callback.onSuccess(message);
        }
    }
}
