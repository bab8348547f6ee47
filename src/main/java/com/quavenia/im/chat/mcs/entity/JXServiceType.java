package com.quavenia.im.chat.mcs.entity;

import java.util.List;

/**
 * A service type the visitor chooses from, with the workgroups that serve it.
 */
public class JXServiceType {
    /**
     * id and desc are fixed at construction. workgroupList is null until setWorkgroupList is
     * called.
     */
    private final String id;
    private final String desc;
    private List<JXWorkgroup> workgroupList;

    public JXServiceType(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public List<JXWorkgroup> getWorkgroupList() {
        return workgroupList;
    }

    public void setWorkgroupList(List<JXWorkgroup> workgroupList) {
        this.workgroupList = workgroupList;
    }
}
