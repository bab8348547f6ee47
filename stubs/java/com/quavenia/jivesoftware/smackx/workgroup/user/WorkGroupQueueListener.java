// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.user;

public interface WorkGroupQueueListener {
    void joinedQueue(String workgroupJID);

    void departedQueue(String workgroupJID);

    /** queueUpdate: the notice text of the queue status, or null. */
    void queuePositionUpdated(String workgroupJID, int position, String queueUpdate);

    /** waitTime: seconds. */
    void queueWaitTimeUpdated(String workgroupJID, int waitTime);
}
