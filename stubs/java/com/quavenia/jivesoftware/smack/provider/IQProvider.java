// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.provider;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.IQ;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class IQProvider<I extends IQ> {

    /** Called on the IQ child's START_TAG (at initialDepth); returns on its END_TAG. The caller sets id, to, from, type. */
    public abstract I parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException;
}
