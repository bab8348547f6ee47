// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/** An IQ holding its child element as received (or none). IQs without a provider arrive as this. */
public class UnparsedIQ extends IQ {
    private final StandardExtensionElement child;

    public UnparsedIQ(StandardExtensionElement child) {
        super(child == null ? null : child.getElementName(), child == null ? null : child.getNamespace());
        this.child = child;
    }

    public StandardExtensionElement getChild() { return child; }
    @Override
    public CharSequence getChildElementXML() { return child == null ? "" : child.toXML(); }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }

    /** Parses to a plain IQ. */
    public static class Provider extends IQProvider<IQ> {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) {
            return new UnparsedIQ(StandardExtensionElement.parse(parser));
        }
    }
}
