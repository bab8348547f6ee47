// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

/** The muc#user x element: item, status codes, destroy, invite. */
public class MUCUser extends StandardExtensionElement {

    private MUCUser(StandardExtensionElement element) { super(element); }

    public static MUCUser from(Stanza stanza) {
        return stanza.getExtension("x", "http://jabber.org/protocol/muc#user");
    }

    public MUCItem getItem() {
        StandardExtensionElement item = getFirstElement("item", null);
        return item == null ? null : new MUCItem(item);
    }

    public Destroy getDestroy() {
        StandardExtensionElement destroy = getFirstElement("destroy", null);
        return destroy == null ? null : new Destroy(destroy);
    }

    /** e.g. 110 own presence, 301 banned, 303 new nick, 307 kicked. */
    public Set<Integer> getStatus() {
        Set<Integer> codes = new HashSet<>();
        for (StandardExtensionElement e : getElements()) {
            if (e.getElementName().equals("status")) codes.add(Integer.valueOf(e.getAttributeValue("code")));
        }
        return codes;
    }

    public static class Provider extends ExtensionElementProvider<MUCUser> {
        @Override
        public MUCUser parse(XmlPullParser parser, int initialDepth) {
            return new MUCUser(StandardExtensionElement.parse(parser));
        }
    }
}
