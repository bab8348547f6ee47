// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jxmpp.util;

public class XmppStringUtils {

    public static String parseBareJid(String jid) {
        // A null JID gives null in this stub, unlike jxmpp, which throws a NullPointerException.
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** The part after the first "/", or "" when there is none. */
    public static String parseResource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }
}
