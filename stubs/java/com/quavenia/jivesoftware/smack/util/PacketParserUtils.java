// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.util;

import android.util.Xml;

import com.quavenia.jivesoftware.smack.packet.*;
import com.quavenia.jivesoftware.smack.provider.*;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Message, Presence or IQ from XML. Extensions and IQ children go through the providers in
 * ProviderManager; without one they become a StandardExtensionElement or an UnparsedIQ.
 */
public class PacketParserUtils {

    /** A namespace-aware parser on the first START_TAG of the text. */
    public static XmlPullParser newParser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    public static Stanza parseStanza(String xml) throws Exception {
        XmlPullParser parser = newParser(xml);
        String name = parser.getName();
        String type = parser.getAttributeValue(null, "type");
        String id = parser.getAttributeValue(null, "id");
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        Stanza stanza;
        if (name.equals("iq")) {
            stanza = parseIQ(parser, IQ.Type.valueOf(type == null ? "get" : type));
        } else if (name.equals("message")) {
            Message message = new Message();
            for (Message.Type t : Message.Type.values()) if (t.name().equals(type)) message.setType(t);
            stanza = message;
        } else {
            stanza = new Presence(Presence.Type.valueOf(type == null ? "available" : type));
        }
        stanza.setStanzaId(id);
        stanza.setTo(to);
        stanza.setFrom(from);
        int depth = parser.getDepth();
        while (!(stanza instanceof IQ) && nextChild(parser, depth)) {
            String child = parser.getName();
            if (child.equals("error")) {
                stanza.setError(parseError(parser));
            } else if (child.equals("body") && stanza instanceof Message) {
                ((Message) stanza).setBody(parser.nextText());
            } else if (child.equals("status") && stanza instanceof Presence) {
                ((Presence) stanza).setStatus(parser.nextText());
            } else {
                // Message subject and thread, and presence show and priority, end up here as
                // extensions; Smack sets them as fields of the stanza.
                stanza.addExtension(parseExtension(parser));
            }
        }
        return stanza;
    }

    private static IQ parseIQ(XmlPullParser parser, IQ.Type type) throws Exception {
        int depth = parser.getDepth();
        IQ iq = null;
        XMPPError error = null;
        while (nextChild(parser, depth)) {
            IQProvider<?> provider = ProviderManager.getIQProvider(parser.getName(), parser.getNamespace());
            if (parser.getName().equals("error")) {
                error = parseError(parser);
            } else if (iq != null) {
                StandardExtensionElement.parse(parser);
            } else if (provider != null && type != IQ.Type.error) {
                int childDepth = parser.getDepth();
                iq = provider.parse(parser, childDepth);
                toEndTag(parser, childDepth);
            } else {
                iq = new UnparsedIQ(StandardExtensionElement.parse(parser));
            }
        }
        // An IQ with no child becomes an UnparsedIQ; Smack gives an ErrorIQ for type error and an
        // EmptyResultIQ for type result.
        if (iq == null) iq = new UnparsedIQ(null);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    private static XMPPError parseError(XmlPullParser parser) throws Exception {
        String type = parser.getAttributeValue(null, "type");
        int depth = parser.getDepth();
        XMPPError.Condition condition = XMPPError.Condition.undefined_condition;
        String text = null;
        List<ExtensionElement> extensions = new ArrayList<>();
        while (nextChild(parser, depth)) {
            if (!XMPPError.NAMESPACE.equals(parser.getNamespace())) {
                extensions.add(parseExtension(parser));
            } else if (parser.getName().equals("text")) {
                text = parser.nextText();
            } else {
                for (XMPPError.Condition c : XMPPError.Condition.values()) if (c.toString().equals(parser.getName())) condition = c;
                StandardExtensionElement.parse(parser);
            }
        }
        return new XMPPError(condition, text, type, extensions);
    }

    private static ExtensionElement parseExtension(XmlPullParser parser) throws Exception {
        ExtensionElementProvider<?> provider = ProviderManager.getExtensionProvider(parser.getName(), parser.getNamespace());
        if (provider == null) return StandardExtensionElement.parse(parser);
        int depth = parser.getDepth();
        ExtensionElement extension = provider.parse(parser, depth);
        // Skips whatever the provider left unread; Smack does not skip, so its providers must stop
        // on the element's END_TAG.
        toEndTag(parser, depth);
        return extension;
    }

    /** Skips what a provider left of its element. */
    private static void toEndTag(XmlPullParser parser, int depth) throws Exception {
        while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth) parser.next();
    }

    /** Moves to the next child START_TAG; false at the END_TAG of depth. */
    private static boolean nextChild(XmlPullParser parser, int depth) throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) return true;
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) return false;
        }
    }
}
