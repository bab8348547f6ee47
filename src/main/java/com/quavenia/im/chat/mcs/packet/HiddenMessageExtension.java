package com.quavenia.im.chat.mcs.packet;

import com.quavenia.im.chat.common.message.JXTextExtension;

/**
 * Marks the message the visitor sends on joining a room, which no chat shows:
 * &lt;hidden xmlns="jx:mcs:hidden"/&gt;.
 */
public class HiddenMessageExtension extends JXTextExtension {

    /**
     * Takes no arguments: every instance is the same marker and carries no text.
     */
    public HiddenMessageExtension() {
        super("hidden", "jx:mcs:hidden", null);
    }
}
