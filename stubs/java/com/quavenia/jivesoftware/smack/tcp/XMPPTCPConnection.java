// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.tcp;

import com.quavenia.jivesoftware.smack.AbstractXMPPConnection;

/** connect() reaches the InProcessXmppServer started for the configured host and port. */
public class XMPPTCPConnection extends AbstractXMPPConnection {

    public XMPPTCPConnection(XMPPTCPConnectionConfiguration config) { super(config); }
}
