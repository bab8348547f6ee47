package com.quavenia.im.callback;

/**
 * Follows the visitor's own request: its status, its queue position and its end.
 */
public interface JXUserSelfQueueListener {
    void onUserSelfStatus(String skillsId, int status, String extra);

    void onEnded(String skillsId, int code);

    void onUserSelfQueueUpdate(String skillsId, int position, String queueUpdate);
}
