/*
 * Wraps a chat state as a text-only XMPP extension and parses it back; the provider reads the
 * element's text into a new extension, which getState returns unchanged.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A chat state (composing, recording, gone): &lt;sp xmlns="urn:xmpp:prepare"&gt;STATE&lt;/sp&gt;.
 */
public class JXChatStateExtension extends JXTextExtension {

    public JXChatStateExtension(String state) {
        super("sp", "urn:xmpp:prepare", state);
    }

    public String getState() {
        return text;
    }

    public static class Provider extends ExtensionElementProvider<JXChatStateExtension> {
        @Override
        public JXChatStateExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText reads the text up to the closing tag, so an element with no text gives an
            // empty state, which toXML writes back as an empty element.
            return new JXChatStateExtension(parser.nextText());
        }
    }
}
