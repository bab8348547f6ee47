package com.quavenia.im.kurento;

/**
 * A call that cannot be made: code 0 when the session or its agent is unknown, 2 when a call is
 * already running.
 */
public class JXCallException extends Exception {
    private final int code;

    /**
     * getErrorCode returns the code, and toString shows it with the message.
     */
    public JXCallException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return "JXCallException{code=" + code + ", message=" + getMessage() + "}";
    }
}
