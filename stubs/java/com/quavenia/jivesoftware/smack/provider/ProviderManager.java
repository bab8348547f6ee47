// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.provider;

import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Providers by element name and namespace; the MUC user element's is built in. */
public final class ProviderManager {
    private static final Map<String, Object> PROVIDERS = new ConcurrentHashMap<>();

    static {
        addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUser.Provider());
    }

    /** provider: an ExtensionElementProvider. */
    public static void addExtensionProvider(String elementName, String namespace, Object provider) {
        // A provider Class, which Smack accepts and instantiates by introspection, throws
        // ClassCastException in this stub.
        PROVIDERS.put("ext " + elementName + " " + namespace, (ExtensionElementProvider<?>) provider);
    }

    /** provider: an IQProvider. */
    public static void addIQProvider(String elementName, String namespace, Object provider) {
        PROVIDERS.put("iq " + elementName + " " + namespace, (IQProvider<?>) provider);
    }

    public static ExtensionElementProvider<?> getExtensionProvider(String elementName, String namespace) {
        return (ExtensionElementProvider<?>) PROVIDERS.get("ext " + elementName + " " + namespace);
    }

    public static IQProvider<?> getIQProvider(String elementName, String namespace) {
        return (IQProvider<?>) PROVIDERS.get("iq " + elementName + " " + namespace);
    }
}
