/*
 * Carries the id of a revoked message as a text-only extension. It shares the element name sp with
 * the chat-state extension, so only the namespace tells the two apart.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The revoke of a message: &lt;sp xmlns="urn:xmpp:revoke"&gt;MESSAGE_ID&lt;/sp&gt;.
 */
public class RevokeExtension extends JXTextExtension {

    public RevokeExtension(String messageId) {
        super("sp", "urn:xmpp:revoke", messageId);
    }

    public String getMessageId() {
        return text;
    }

    public static class RevokeExtensionProvider extends ExtensionElementProvider<RevokeExtension> {
        @Override
        public RevokeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // The element's whole text becomes the message id, unchanged.
            return new RevokeExtension(parser.nextText());
        }
    }
}
