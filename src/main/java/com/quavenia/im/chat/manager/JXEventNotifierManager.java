/*
 * Keeps one process-wide list of event listeners and hands each SDK event to all of them
 * synchronously, on the thread that fires it. JXImManager.Message adds and removes listeners
 * through the package-private methods. Each public send method wraps its argument in a new
 * JXEventNotifier with the matching Event and passes it to fire.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers the SDK's events, on the caller's thread, to the listeners registered through
 * JXImManager.Message.
 */
public class JXEventNotifierManager {

    private static final JXEventNotifierManager instance = new JXEventNotifierManager();
    /**
     * A copy-on-write list makes fire iterate over a snapshot, so a listener that registers or
     * removes a listener from inside onEvent does not disturb the loop in progress.
     */
    private final List<JXEventListner> listeners = new CopyOnWriteArrayList<JXEventListner>();

    public static JXEventNotifierManager getInstance() {
        return instance;
    }

    private JXEventNotifierManager() {
    }

    void addListener(JXEventListner listener) {
        // Null is ignored, and a listener already present (by equals) is not added again, so each
        // listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(JXEventListner listener) {
        listeners.remove(listener);
    }

    public void sendNewMessageEvent(JXMessage message) {
        fire(JXEventNotifier.Event.MESSAGE_NEW, message);
    }

    /** A revoke arrived; the data is the revoke message. */
    public void sendMessageRevoked(TextMessage revokeMessage) {
        fire(JXEventNotifier.Event.MESSAGE_REVOKE, revokeMessage);
    }

    /** A message was revoked; the data is that message. */
    public void sendMessageRevokeEvent(JXMessage revokedMessage) {
        fire(JXEventNotifier.Event.MESSAGE_REVOKE, revokedMessage);
    }

    public void messageStatusChanged(JXMessage message) {
        fire(JXEventNotifier.Event.MESSAGE_STATUS_CHANGED, message);
    }

    /**
     * Every listener gets the same notifier object, in registration order. An exception thrown by
     * one listener ends the loop and reaches the caller, and later listeners miss that event.
     */
    void fire(JXEventNotifier.Event event, Object data) {
        JXEventNotifier notifier = new JXEventNotifier(event, data);
        for (JXEventListner listener : listeners) {
            listener.onEvent(notifier);
        }
    }
}
