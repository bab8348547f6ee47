package com.quavenia.im.chat.common.http;

/**
 * An HTTP reply: its status code and body text (null when it has none).
 */
public class JXResponseEntity {

    private final int code;
    /**
     * Null when the reply gave no readable stream, such as an error status with no body.
     */
    private final String content;

    public JXResponseEntity(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
