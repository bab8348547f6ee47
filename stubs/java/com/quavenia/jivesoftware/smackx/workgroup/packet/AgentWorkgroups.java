// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.UnparsedIQ;

public final class AgentWorkgroups {
    /** Parses to a plain IQ. */
    public static class Provider extends UnparsedIQ.Provider {
    }
}
