// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.util.stringencoder;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static String encode(String string) {
        return android.util.Base64.encodeToString(string.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    public static String decodeToString(String string) {
        return new String(android.util.Base64.decode(string, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
