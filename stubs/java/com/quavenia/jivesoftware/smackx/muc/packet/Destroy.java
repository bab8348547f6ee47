// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;

public class Destroy extends StandardExtensionElement {

    Destroy(StandardExtensionElement element) { super(element); }
    public String getReason() { return getChildText("reason"); }
}
