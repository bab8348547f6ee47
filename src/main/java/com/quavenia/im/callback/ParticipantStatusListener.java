package com.quavenia.im.callback;

import com.quavenia.jivesoftware.smack.packet.Presence;

/**
 * Events about the other occupants of a session room; participant is the occupant's room JID
 * (room@conference.domain/nick).
 */
public interface ParticipantStatusListener {
    void joined(String participant, Presence presence);

    void kicked(String participant, String actor, String reason);

    void left(String participant);

    void banned(String jid, String actor, String reason);

    void nicknameChanged(String participant, String newNickname);
}
