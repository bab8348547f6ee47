package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.ChatSessionHelper;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.util.Arrays;
import java.util.List;

/**
 * Creates and saves messages.
 */
public class JXMessageUtil {

    /** TYPE attributes of the messages that end a session: agent, visitor, automatic. */
    private static final List<String> END_TYPES = Arrays.asList("K", "E", "ACFA", "ACFV");

    /**
     * A new message of that type: a TextMessage for the text kinds, a VoiceMessage, a
     * RichTextMessage, or a plain media message for the other types.
     */
    public static JXMessage createMessage(JXMessage.Type type, String id) {
        // A null type throws NullPointerException here.
        switch (type) {
            case TEXT:
            case REVOKE:
            case CHATSTATE:
            case EVALUATION:
            case NOTIFICATION:
                return new TextMessage(type, id);
            case VOICE:
                return new VoiceMessage(id);
            case RICHTEXT:
                return new RichTextMessage(id);
            default:
                // IMAGE, VIDEO, FILE, LOCATION and VCARD all land here.
                return new MediaMessage(type, id);
        }
    }

    public static void saveMessage(JXMessage message) {
        ChatSessionHelper.getInstance().saveMessage(message);
    }

    /**
     * The parsed message when the robot sent it to end the session, else null.
     */
    public static JXMessage isRobotChatEndMessage(Message xmppMessage) {
        JXMessage message = MessageJsonUtil.parseFromXmpp(xmppMessage);
        // Both the robot flag and an end TYPE are needed. A missing TYPE reads as "", which
        // matches no end type. For example, robot true with type "K" is returned, while robot
        // false with "K" gives null.
        return message != null && message.fromRobot()
                && END_TYPES.contains(message.getStringAttribute(JXMessageAttribute.TYPE.value(), ""))
                ? message : null;
    }

    /** An image, video, file, location or vCard message. */
    static final class MediaMessage extends JXMessage {
        MediaMessage(Type type, String id) {
            super(type, id);
        }
    }
}
