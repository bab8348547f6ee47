package com.quavenia.im.kurento.listener;

/**
 * Names the caller of an incoming call in the given session (null when unknown).
 */
public interface JXIncommingCallListener {
    /**
     * Returning null means the caller is unknown.
     */
    String inComingCall(String sessionId);
}
