// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) { super(message); }

    /** No reply within the reply timeout. */
    public static class NoResponseException extends SmackException {
        public NoResponseException(String message) { super(message); }
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() { super("Not connected"); }
    }

    /** No server at the configured address. */
    public static class ConnectionException extends SmackException {
        public ConnectionException(String message) { super(message); }
    }
}
