/*
 * Parses a session message's timestamp element into a JXTextExtension named "ts" in the
 * urn:xmpp:session namespace, keeping the millis as text.
 */
package com.quavenia.im.chat.mcs;

import com.quavenia.im.chat.common.message.JXTextExtension;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's time of a session message: &lt;ts xmlns="urn:xmpp:session"&gt;MILLIS&lt;/ts&gt;.
 */
public class SessionTimestampProvider extends ExtensionElementProvider<JXTextExtension> {

    @Override
    public JXTextExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // nextText reads the element's text and leaves the parser on its end tag; the value is not
        // checked as a number.
        return new JXTextExtension("ts", "urn:xmpp:session", parser.nextText());
    }
}
