// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

public interface ConnectionListener {
    void connected(XMPPConnection connection);

    /** After each login, also the one that restores a dropped connection. */
    void authenticated(XMPPConnection connection, boolean resumed);

    /** After disconnect(). */
    void connectionClosed();

    /** The connection was lost. */
    void connectionClosedOnError(Exception e);
}
