// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;

/** &lt;sp xmlns="urn:xmpp:suborg"&gt;SUBORG_ID&lt;/sp&gt; */
public class SuborgIdExtension extends StandardExtensionElement {

    private SuborgIdExtension(StandardExtensionElement element) { super(element); }
    public String getSuborgId() { return getText(); }

    public static class SuborgIdExtensionProvider extends ExtensionElementProvider<SuborgIdExtension> {
        @Override
        public SuborgIdExtension parse(XmlPullParser parser, int initialDepth) {
            return new SuborgIdExtension(StandardExtensionElement.parse(parser));
        }
    }
}
