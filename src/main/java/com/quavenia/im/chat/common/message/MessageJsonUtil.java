package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * Reads the JSON form of a message body, used by the REST chat logs and by XMPP message bodies:
 * {"type":"text", "content":"..", "url":"..", "robot":true, "attributes":{"type":"K", ..}}.
 */
public class MessageJsonUtil {

    /**
     * The message that the body describes, or null when the body is not that JSON.
     */
    public static JXMessage getMessageFromRest(String id, String body) {
        if (body == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            // The type is matched without regard to case, using the ROOT locale so that "image"
            // maps the same in any locale. A missing "type" throws JSONException, and an unknown
            // one throws IllegalArgumentException; both end in null.
            JXMessage.Type type = JXMessage.Type.valueOf(json.getString("type").toUpperCase(Locale.ROOT));
            JXMessage message = JXMessageUtil.createMessage(type, id);
            if (message instanceof TextMessage) {
                ((TextMessage) message).setContent(json.optString("content", null));
            }
            message.setUrl(json.optString("url", null));
            // A missing "robot" reads as false.
            message.robot = json.optBoolean("robot");
            JSONObject attributes = json.optJSONObject("attributes");
            if (attributes != null) {
                for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values are kept as JSON values; a nested object stays a JSONObject.
                    message.getAttributes().put(key, attributes.get(key));
                }
            }
            return message;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The received message that the XMPP message's body describes (its id the stanza's), or null.
     */
    public static JXMessage parseFromXmpp(Message xmppMessage) {
        // The stanza id becomes the message id.
        JXMessage message = getMessageFromRest(xmppMessage.getStanzaId(), xmppMessage.getBody());
        if (message != null) {
            message.setFrom(xmppMessage.getFrom());
            message.setTo(xmppMessage.getTo());
            message.setDirect(JXMessage.Direction.RECEIVE);
            // The date is the time of reception, not the time the message was sent.
            message.setDate(System.currentTimeMillis());
        }
        return message;
    }
}
