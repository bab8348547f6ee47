package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

/**
 * Receives the SDK's message events (registered through JXImManager.Message).
 */
public interface JXEventListner {
    void onEvent(JXEventNotifier eventNotifier);
}
