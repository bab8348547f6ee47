package com.quavenia.im.chat.manager;

/**
 * One event of the SDK and its data (the message concerned).
 */
public class JXEventNotifier {

    public enum Event { MESSAGE_NEW, MESSAGE_OFFLINE, MESSAGE_REVOKE, MESSAGE_PUSH, MESSAGE_STATUS_CHANGED }

    private final Event event;
    private final Object data;

    /**
     * Package-private: only the SDK creates events, and listeners receive them through fire.
     */
    JXEventNotifier(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
