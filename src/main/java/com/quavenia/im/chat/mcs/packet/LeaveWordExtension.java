/*
 * Carries a text left for the agents in a leaveword element and reads it back from an incoming
 * stanza, where the provider builds the extension from that element's text.
 */
package com.quavenia.im.chat.mcs.packet;

import com.quavenia.im.chat.common.message.JXTextExtension;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A message left for the agents: &lt;leaveword xmlns="jx:mcs:leaveword"&gt;TEXT&lt;/leaveword&gt;.
 */
public class LeaveWordExtension extends JXTextExtension {

    public LeaveWordExtension(String text) {
        super("leaveword", "jx:mcs:leaveword", text);
    }

    public static class LeaveWordProvider extends ExtensionElementProvider<LeaveWordExtension> {
        @Override
        public LeaveWordExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText reads the element's text and leaves the parser on its end tag, so the
            // element is consumed whole; an element with no text gives an empty string.
            return new LeaveWordExtension(parser.nextText());
        }
    }
}
