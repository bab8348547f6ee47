// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.provider;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class ExtensionElementProvider<E extends ExtensionElement> {

    /** Called on the element's START_TAG (at initialDepth); returns on its END_TAG. */
    public abstract E parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException;
}
