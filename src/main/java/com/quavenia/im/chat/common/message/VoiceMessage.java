package com.quavenia.im.chat.common.message;

/**
 * A voice message; its recording is at getUrl() and, once downloaded, getLocalPath().
 */
public class VoiceMessage extends JXMessage {

    public VoiceMessage(String messageId) {
        // Always of type VOICE.
        super(Type.VOICE, messageId);
    }
}
