/*
 * Carries the offline-reception notice as a text-only extension in the jx:mcs:offlineReception
 * namespace. The provider builds one from the element's text, and getMessage returns that text
 * unchanged.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * In a join error: no agent is online, the visitor may leave a message.
 * &lt;offlineReception xmlns="jx:mcs:offlineReception"&gt;TEXT&lt;/offlineReception&gt;
 */
public class OfflineReceptionExtension extends JXTextExtension {

    public OfflineReceptionExtension(String message) {
        super("offlineReception", "jx:mcs:offlineReception", message);
    }

    public String getMessage() {
        return text;
    }

    public static class Provider extends ExtensionElementProvider<OfflineReceptionExtension> {
        @Override
        public OfflineReceptionExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText consumes the text and the end tag. An element with no text yields an empty
            // message, which toXML writes back as an empty element.
            return new OfflineReceptionExtension(parser.nextText());
        }
    }
}
