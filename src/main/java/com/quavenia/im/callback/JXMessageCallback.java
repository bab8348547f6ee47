package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * Told the result of each message the SDK sends.
 */
public interface JXMessageCallback {
    void onSuccess(JXMessage message);

    void onError(JXMessage message, int code, String error);

    void onTransfered(JXMessage message, long current, long all);
}
