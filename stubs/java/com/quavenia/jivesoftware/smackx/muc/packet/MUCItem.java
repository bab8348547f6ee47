// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;

public class MUCItem extends StandardExtensionElement {

    MUCItem(StandardExtensionElement element) { super(element); }
    public String getNick() { return getAttributeValue("nick"); }

    /** The nick of who kicked or banned, or null. */
    public String getActor() {
        StandardExtensionElement actor = getFirstElement("actor", null);
        return actor == null ? null : actor.getAttributeValue("nick");
    }

    public String getReason() { return getChildText("reason"); }
}
