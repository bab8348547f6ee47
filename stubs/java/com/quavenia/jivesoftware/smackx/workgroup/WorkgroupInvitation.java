// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup;

public class WorkgroupInvitation {
    private final String room;
    private final String workgroup;
    private final String suborgId;
    private final String type;

    public WorkgroupInvitation(String room, String workgroup, String suborgId, String type) {
        this.room = room;
        this.workgroup = workgroup;
        this.suborgId = suborgId;
        this.type = type;
    }

    /** The room JID. */
    public String getGroupChatName() { return room; }

    /** The workgroup JID. */
    public String getWorkgroupName() { return workgroup; }
    public String getSuborgId() { return suborgId; }

    /** e.g. "recall"; null for a plain invitation. */
    public String getType() { return type; }
}
