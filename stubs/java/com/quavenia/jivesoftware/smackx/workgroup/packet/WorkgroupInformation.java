// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;

/** &lt;workgroup xmlns="http://jabber.org/protocol/workgroup" jid="WORKGROUP_JID" type="recall"/&gt;, type optional. */
public class WorkgroupInformation extends StandardExtensionElement {

    private WorkgroupInformation(StandardExtensionElement element) { super(element); }
    public String getWorkgroupJID() { return getAttributeValue("jid"); }
    public String getType() { return getAttributeValue("type"); }

    public static class Provider extends ExtensionElementProvider<WorkgroupInformation> {
        @Override
        public WorkgroupInformation parse(XmlPullParser parser, int initialDepth) {
            return new WorkgroupInformation(StandardExtensionElement.parse(parser));
        }
    }
}
