package com.quavenia.im.callback;

/**
 * Told when the agent of a session goes offline.
 */
public interface JXMcsStatusListener {
    void onMcsOffline(String skillsId);
}
