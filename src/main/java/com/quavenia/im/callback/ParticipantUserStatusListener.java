package com.quavenia.im.callback;

/** Events about the visitor's own occupant in a session room; jid is the room JID. */
public interface ParticipantUserStatusListener {
    void kicked(String jid, String actor, String reason);

    void banned(String jid, String actor, String reason);
}
