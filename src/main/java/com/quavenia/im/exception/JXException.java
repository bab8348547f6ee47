package com.quavenia.im.exception;

/**
 * An SDK call failed. Codes: 1002 timeout, 1005 server internal error, 1009 not connected,
 * 1613 call signalling timeout, 1700 no agent online, 1811 not waiting, 1812 no agent but a robot,
 * 1832 offline reception (the message is its text), 1840 queue full, 9999 other; a REST reply's
 * own code is passed through.
 */
public class JXException extends Exception {

    private final int errorCode;

    /**
     * Gives code 9999 with a generic message.
     */
    public JXException() {
        this("request failed.");
    }

    /**
     * Any failure without its own code gets 9999.
     */
    public JXException(String message) {
        this(9999, message);
    }

    /**
     * errorCode is fixed here and never changes.
     */
    public JXException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
