package com.quavenia.im.chat.common.message;

/**
 * A rich-text (picture and text) message; its content is the rich text.
 */
public class RichTextMessage extends TextMessage {

    private boolean localFile;

    public RichTextMessage(String messageId) {
        // Its content is set through TextMessage, like the text kinds.
        super(Type.RICHTEXT, messageId);
    }

    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }
}
