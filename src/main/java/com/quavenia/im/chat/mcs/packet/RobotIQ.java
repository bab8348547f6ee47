/*
 * Models the robot reply as an IQ with three attribute fields. The provider fills them from the
 * child element's attributes, and getIQChildElementBuilder writes the same three back. The fields
 * are public and unset until filled, so a parsed reply holds null for any attribute the stanza
 * lacks.
 */
package com.quavenia.im.chat.mcs.packet;

import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The reply to a join when the robot takes the visitor:
 * &lt;robot xmlns="jx:mcs:robot" robotId=".." sessionId=".." robotNickname=".."/&gt;.
 */
public class RobotIQ extends IQ {

    public String robotId;
    public String sessionId;
    public String robotNickname;

    public RobotIQ() {
        super("robot", "jx:mcs:robot");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("robotId", robotId).attribute("sessionId", sessionId).attribute("robotNickname", robotNickname);
        // With no child content the element closes itself, as in <robot .../>.
        xml.setEmptyElement();
        return xml;
    }

    public static class RobotIQProvider extends IQProvider<RobotIQ> {
        @Override
        public RobotIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            RobotIQ iq = new RobotIQ();
            iq.robotId = parser.getAttributeValue(null, "robotId");
            iq.sessionId = parser.getAttributeValue(null, "sessionId");
            iq.robotNickname = parser.getAttributeValue(null, "robotNickname");
            // Advances until the end tag at the depth where the element began, so nested content
            // is stepped over and the parser is left on this element's closing tag.
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
                // skips the element's content
            }
            return iq;
        }
    }
}
