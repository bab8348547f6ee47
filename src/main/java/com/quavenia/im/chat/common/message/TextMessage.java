package com.quavenia.im.chat.common.message;

/**
 * A message with text content (also the revoke, chat-state, evaluation and notification kinds).
 */
public class TextMessage extends JXMessage {

    /**
     * Null until set. The REST and XMPP parser fills it from "content".
     */
    private String content;

    public TextMessage(Type type, String messageId) {
        super(type, messageId);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
