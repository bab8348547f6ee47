package com.quavenia.im.chat.mcs.entity;

import java.util.List;

/**
 * A suborg's workgroups and the service types that group them.
 */
public class JXCustomerServiceEntity {

    /**
     * Neither list is copied or defaulted; each is whatever its setter got, and null until set.
     */
    private List<JXWorkgroup> workgroupList;
    private List<JXServiceType> serverTypes;

    public List<JXWorkgroup> getWorkgroupList() {
        return workgroupList;
    }

    public void setWorkgroupList(List<JXWorkgroup> workgroupList) {
        this.workgroupList = workgroupList;
    }

    /** The service types (null when the suborg has none). */
    public List<JXServiceType> getServerTypes() {
        return serverTypes;
    }

    public void setServerTypes(List<JXServiceType> serverTypes) {
        this.serverTypes = serverTypes;
    }
}
