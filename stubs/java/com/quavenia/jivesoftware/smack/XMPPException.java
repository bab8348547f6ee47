// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

import com.quavenia.jivesoftware.smack.packet.XMPPError;

public abstract class XMPPException extends Exception {

    protected XMPPException(String message) { super(message); }

    /** An error reply. */
    public static class XMPPErrorException extends XMPPException {
        private final XMPPError error;

        public XMPPErrorException(XMPPError error) {
            super("XMPPError: " + error);
            this.error = error;
        }

        public XMPPError getXMPPError() { return error; }
    }
}
