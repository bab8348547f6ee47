/*
 * Builds a KurentoIQ from the kurento child element. The event comes from an attribute, then each
 * nested element's text goes to the setter of the same name, and unknown elements are read and
 * dropped. Parsing stops at the end tag at the starting depth.
 */
package com.quavenia.im.kurento.provider;

import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses the "kurento" child that KurentoIQ writes: the event attribute and the optional sdp,
 * room, reason, candidate, sdpMLineIndex and sdpMid elements.
 */
public class KurentoIQProvider extends IQProvider<KurentoIQ> {

    @Override
    public KurentoIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        KurentoIQ iq = new KurentoIQ();
        iq.setEvent(parser.getAttributeValue(null, "event"));
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
            // Only start tags matter here; text and the end tags of nested elements are stepped
            // over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // nextText leaves the parser on the child's end tag, so the loop's next call moves
            // past it; a child that holds elements instead of text makes nextText throw.
            String text = parser.nextText();
            switch (name) {
                case "sdp":
                    iq.setSdp(text);
                    break;
                case "room":
                    iq.setRoom(text);
                    break;
                case "reason":
                    iq.setReason(text);
                    break;
                case "candidate":
                    iq.setCandidate(text);
                    break;
                case "sdpMLineIndex":
                    // The index is trimmed and then parsed; non-numeric text throws
                    // NumberFormatException out of parse.
                    iq.setSdpMLineIndex(Integer.valueOf(text.trim()));
                    break;
                case "sdpMid":
                    iq.setSdpMid(text);
                    break;
                default:
                    break;
            }
        }
        return iq;
    }
}
