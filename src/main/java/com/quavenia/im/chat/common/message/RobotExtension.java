package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The robot: in a join error, a robot can serve; in a presence, its action (e.g. "joinQueue":
 * the robot hands the visitor to the queue). &lt;robot xmlns="jx:mcs:robot"&gt;ACTION&lt;/robot&gt;
 */
public class RobotExtension extends JXTextExtension {

    public RobotExtension(String action) {
        // The action is the element's text. For example, "joinQueue".
        super("robot", "jx:mcs:robot", action);
    }

    public String getAction() {
        return text;
    }

    public static class Provider extends ExtensionElementProvider<RobotExtension> {
        @Override
        public RobotExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText gives "" for an empty element, so the action is never null.
            return new RobotExtension(parser.nextText());
        }
    }
}
