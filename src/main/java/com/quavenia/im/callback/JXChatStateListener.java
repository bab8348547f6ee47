package com.quavenia.im.callback;

/**
 * Told what the other side of a session is doing: typing, recording or stopped.
 */
public interface JXChatStateListener {
    void onStop(String sessionId);

    void onTextChange(String content, String sessionId);

    void onRecording(String sessionId);
}
