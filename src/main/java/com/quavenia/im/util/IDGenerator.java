package com.quavenia.im.util;

import java.util.UUID;

/**
 * Ids of the messages the SDK creates.
 */
public class IDGenerator {

    public static String createMessageId() {
        // A 36-character UUID less its four hyphens gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
