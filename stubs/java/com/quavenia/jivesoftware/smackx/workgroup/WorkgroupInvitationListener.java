// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup;

public interface WorkgroupInvitationListener {
    void invitationReceived(WorkgroupInvitation invitation);
}
