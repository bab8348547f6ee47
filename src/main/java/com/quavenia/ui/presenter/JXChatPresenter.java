package com.quavenia.ui.presenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Actions of the chat screen on its messages.
 */
public class JXChatPresenter {

    private final Context context;

    public JXChatPresenter(Context context) {
        this.context = context;
    }

    /**
     * Puts the text on the clipboard.
     */
    public void copyTextMessage(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current clip. "text" is only the clip's label; the pasted content is the
        // text itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
