package com.quavenia.im.chat.mcs.entity;

/**
 * The visitor's own agent and the workgroup it serves in (JID nodes).
 */
public class ExclusiveAgent {

    /**
     * Both nodes are fixed at construction. JIDUtil.assembleJIDFromJidNode turns a node into a
     * JID.
     */
    private final String agentJidNode;
    private final String workgroupJidNode;

    public ExclusiveAgent(String agentJidNode, String workgroupJidNode) {
        this.agentJidNode = agentJidNode;
        this.workgroupJidNode = workgroupJidNode;
    }

    public String getAgentJidNode() {
        return agentJidNode;
    }

    public String getWorkgroupJidNode() {
        return workgroupJidNode;
    }
}
