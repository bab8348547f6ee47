package com.quavenia.ui.listeners;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * Told of the result of each message the SDK sends.
 */
public interface JXDemoMessageListener {
    void onSuccess(JXMessage message);

    void onError(JXMessage message, int code, String error);

    /**
     * Reports transfer progress as current out of all.
     */
    void onTransfered(JXMessage message, long current, long all);
}
