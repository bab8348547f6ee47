package com.quavenia.im.chat.mcs.entity;

import java.util.Objects;

/**
 * A route of the server's IM route table: a workgroup JID node and, optionally, an agent.
 * Two routes are equal when both parts are.
 */
public class AlternativeRoute {

    private String workgroupJid;
    private String agentJid;

    public AlternativeRoute() {
    }

    public AlternativeRoute(String workgroupJid, String agentJid) {
        this.workgroupJid = workgroupJid;
        this.agentJid = agentJid;
    }

    public String getWorkgroupJid() {
        return workgroupJid;
    }

    public void setWorkgroupJid(String workgroupJid) {
        this.workgroupJid = workgroupJid;
    }

    public String getAgentJid() {
        return agentJid;
    }

    public void setAgentJid(String agentJid) {
        this.agentJid = agentJid;
    }

    /**
     * Both parts are compared null-safely, so a route with only a workgroup differs from one with
     * the same workgroup and an agent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AlternativeRoute && Objects.equals(workgroupJid, ((AlternativeRoute) o).workgroupJid)
                && Objects.equals(agentJid, ((AlternativeRoute) o).agentJid);
    }

    /**
     * This matches equals. Changing either part while the route sits in a hashed set or is a map
     * key loses it there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(workgroupJid, agentJid);
    }

    @Override
    public String toString() {
        return "AlternativeRoute{workgroup=" + workgroupJid + ", agent=" + agentJid + "}";
    }
}
