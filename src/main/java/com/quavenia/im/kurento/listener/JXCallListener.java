package com.quavenia.im.kurento.listener;

/**
 * Told of the call's signalling: state 1 rejected, 2 bye, 3 connected, 4 ended here; an incoming
 * call with the caller's name; error 10 when the invitation timed out.
 */
public interface JXCallListener {
    void onStateChanged(int state);

    void onIncomingCall(String caller);

    /**
     * 10 is currently the only error code named.
     */
    void onError(int code);
}
