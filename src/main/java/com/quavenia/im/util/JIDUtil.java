package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.jxmpp.util.XmppStringUtils;

/**
 * Parts of JIDs and of prefixed user names (appKey_username).
 */
public class JIDUtil {

    /** "p_x" gives "x": the part after the first "_" (the whole name when there is none). */
    public static String getUsernameFromPrefixName(String prefixName) {
        if (prefixName == null) {
            return null;
        }
        // Only the first underscore splits: "app_a_b" gives "a_b".
        int i = prefixName.indexOf('_');
        return i < 0 ? prefixName : prefixName.substring(i + 1);
    }

    /** The node of the JID (before "@"). */
    public static String getPrefixUsernameFromJid(String jid) {
        // jid must not be null. A JID without "@" is its own node.
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /**
     * "app_bob@host/r" gives "app_bob", then "bob".
     */
    public static String getUsernameFromJid(String jid) {
        return getUsernameFromPrefixName(getPrefixUsernameFromJid(jid));
    }

    /** The session id of a room JID (its node). */
    public static String getSessionId(String jid) {
        return getPrefixUsernameFromJid(jid);
    }

    /** The JID without its resource. */
    public static String getBareJidFromFullJid(String jid) {
        return XmppStringUtils.parseBareJid(jid);
    }

    public static String assembleJIDFromJidNode(String node) {
        // "bob" gives "bob@" followed by the configured XMPP domain.
        return node + "@" + JXConfigManager.xmppDomain;
    }
}
