/*
 * Tracks one session room the visitor has joined: the room and skills id come from the
 * constructor, and the agent fields are public and settable while the room's entry stays the same.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * A session room the visitor is in, and the agent serving it. Equal by room JID only.
 */
public class McsCache {

    public String roomJID;
    public String agentNickName;
    public String agentJidnode;
    private final String skillsId;

    public McsCache(String roomJID, String skillsId) {
        this.roomJID = roomJID;
        this.skillsId = skillsId;
    }

    public void setAgentNickName(String agentNickName) {
        this.agentNickName = agentNickName;
    }

    public void setAgentJidnode(String agentJidnode) {
        this.agentJidnode = agentJidnode;
    }

    @Override
    public boolean equals(Object o) {
        // Only the room JID counts, so a lookup finds a room's entry whichever agent it holds; an
        // entry whose roomJID is null equals no object.
        return o instanceof McsCache && roomJID != null && roomJID.equals(((McsCache) o).roomJID);
    }

    @Override
    public int hashCode() {
        // Matches equals: the hash comes from roomJID alone, and is 0 when roomJID is null.
        return roomJID == null ? 0 : roomJID.hashCode();
    }

    @Override
    public String toString() {
        return "McsCache{room=" + roomJID + ", skills=" + skillsId + ", agent=" + agentNickName + "}";
    }
}
