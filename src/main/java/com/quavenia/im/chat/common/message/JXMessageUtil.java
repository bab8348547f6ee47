package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.ChatSessionHelper;

/**
 * Creates and saves messages.
 */
public class JXMessageUtil {

    /**
     * A new message of that type: a TextMessage for the text kinds, a VoiceMessage, a
     * RichTextMessage, or a plain media message for the other types.
     */
    public static JXMessage createMessage(JXMessage.Type type, String id) {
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
                return new MediaMessage(type, id);
        }
    }

    public static void saveMessage(JXMessage message) {
        ChatSessionHelper.getInstance().saveMessage(message);
    }

    /** An image, video, file, location or vCard message. */
    static final class MediaMessage extends JXMessage {
        MediaMessage(Type type, String id) {
            super(type, id);
        }
    }
}
