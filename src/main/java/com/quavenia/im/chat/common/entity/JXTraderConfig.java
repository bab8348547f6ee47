package com.quavenia.im.chat.common.entity;

/**
 * The trader (suborg) a chat is opened for: its name, pid and logo become the conversation's.
 */
public class JXTraderConfig {
    /**
     * A plain holder; every field is null until set and nothing here checks them.
     */
    private String name;
    private String pid;
    private String logoUrl;
    private String suborgId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }
}
