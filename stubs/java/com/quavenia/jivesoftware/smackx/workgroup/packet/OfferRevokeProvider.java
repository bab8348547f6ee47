// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.UnparsedIQ;

/** Parses to a plain IQ. */
public class OfferRevokeProvider extends UnparsedIQ.Provider {
}
