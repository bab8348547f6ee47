// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;

public final class QueueDetails {
    /** Parses to a plain element. */
    public static class Provider extends StandardExtensionElement.Provider {
    }
}
