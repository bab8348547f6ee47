/*
 * A workgroup's id and display name are fixed at construction, while the service type id and the
 * JID can be set afterwards.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * A customer-service workgroup: its id, display name, XMPP JID and, when grouped, its service type.
 */
public class JXWorkgroup {
    private final String mcsId;
    private final String displayName;
    /**
     * Null when the two-argument constructor is used, that is, for a workgroup not grouped under a
     * service type.
     */
    private String serviceTypeId;
    private String workgroupJID;

    public JXWorkgroup(String mcsId, String displayName) {
        this.mcsId = mcsId;
        this.displayName = displayName;
    }

    public JXWorkgroup(String mcsId, String displayName, String serviceTypeId) {
        // Delegates so that the id and the name are assigned in one place only.
        this(mcsId, displayName);
        this.serviceTypeId = serviceTypeId;
    }

    public void setWorkgroupJID(String workgroupJID) {
        this.workgroupJID = workgroupJID;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public String getMcsId() {
        return mcsId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
