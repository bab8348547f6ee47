// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.StandardExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * &lt;queue-status xmlns="http://jabber.org/protocol/workgroup"&gt;&lt;position&gt;3&lt;/position&gt;
 * &lt;time&gt;60&lt;/time&gt;&lt;text&gt;NOTICE&lt;/text&gt;&lt;/queue-status&gt;, each child optional.
 */
public class QueueUpdate extends StandardExtensionElement {

    private QueueUpdate(StandardExtensionElement element) { super(element); }

    /** -1 when absent. */
    public int getPosition() { return number("position"); }

    /** Seconds, -1 when absent. */
    public int getRemaingTime() { return number("time"); }
    public String getQueueText() { return getChildText("text"); }

    private int number(String element) {
        String text = getChildText(element);
        return text == null ? -1 : Integer.parseInt(text.trim());
    }

    public static class Provider extends ExtensionElementProvider<QueueUpdate> {
        @Override
        public QueueUpdate parse(XmlPullParser parser, int initialDepth) {
            return new QueueUpdate(StandardExtensionElement.parse(parser));
        }
    }
}
