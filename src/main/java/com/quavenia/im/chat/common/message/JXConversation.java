/*
 * Holds the in-memory state of one suborg's conversation: the identity fields fixed at
 * construction, the current session's id, skills and status, the last message's preview, the
 * counters and the loaded message list. Only updateUnreadCount writes through to MessageStore;
 * every other setter changes this object alone. Equality and hashing use the suborg id alone, so
 * one object can stand for the conversation across its sessions in sets and maps.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.db.MessageStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation with one suborg (its id): its current session, status, messages and the
 * preview of its last message. Two conversations are equal when their ids are.
 */
public class JXConversation {

    public enum SessionStatus { Waiting, Actived, ROBOT_Service, Agent_Offline, Deactived }

    /**
     * Must be non-null, because equals and hashCode dereference it.
     */
    private final String suborgId;
    private final JXMessage.ChatType chatType;
    private String sessionId;
    private String skillsId;
    private String subject;
    private String pid;
    private String logoUrl;
    private String nickname;
    /**
     * A new conversation counts as Deactived until a status is set.
     */
    private SessionStatus sessionStatus = SessionStatus.Deactived;
    private String body;
    private JXMessage.Type messageType;
    private long date;
    private int unreadCount;
    private int messageCount;
    /**
     * When true, removeUnevaluatedMessage leaves the message list untouched.
     */
    private boolean evaluated;
    /**
     * Starts as an empty mutable list. setMessageList replaces it with the caller's list, which
     * removeUnevaluatedMessage then edits in place.
     */
    private List<JXMessage> messageList = new ArrayList<JXMessage>();

    public JXConversation(String suborgId, JXMessage.ChatType chatType, String subject, String pid,
            String logoUrl) {
        this.suborgId = suborgId;
        this.chatType = chatType;
        this.subject = subject;
        this.pid = pid;
        this.logoUrl = logoUrl;
    }

    /**
     * The conversation id is the suborg id, so getId and getSuborgId return the same value.
     */
    public String getId() {
        return suborgId;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public JXMessage.ChatType getChatType() {
        return chatType;
    }

    public String getSubject() {
        return subject;
    }

    public String getPid() {
        return pid;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSkillsId() {
        return skillsId;
    }

    public void setSkillsId(String skillsId) {
        this.skillsId = skillsId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    /** The preview text of the last message. */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The type of the last message (null when there is none). */
    public JXMessage.Type getMessageType() {
        return messageType;
    }

    public void setMessageType(JXMessage.Type messageType) {
        this.messageType = messageType;
    }

    /** The time of the last message. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Sets the unread count and writes it to every stored row of this suborg.
     */
    public void updateUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        // When getInstance returns null, no stored row is written and only the in-memory count
        // changes.
        MessageStore store = MessageStore.getInstance();
        if (store != null) {
            store.updateUnreadCount(suborgId, unreadCount);
        }
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    public List<JXMessage> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<JXMessage> messageList) {
        this.messageList = messageList;
    }

    /**
     * Drops the evaluation invitations the visitor left unanswered, before a new request.
     */
    public void removeUnevaluatedMessage() {
        if (evaluated) {
            return;
        }
        // Walks backwards so that removing index i does not shift the indexes still to visit. For
        // example, [TEXT, EVALUATION, EVALUATION] loses index 2 and then index 1, which leaves
        // [TEXT].
        for (int i = messageList.size() - 1; i >= 0; i--) {
            if (messageList.get(i).getType() == JXMessage.Type.EVALUATION) {
                messageList.remove(i);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares suborg ids only, so two objects for the same suborg are equal even when their
        // sessions or statuses differ.
        return o instanceof JXConversation && suborgId.equals(((JXConversation) o).suborgId);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, which keeps the two consistent.
        return suborgId.hashCode();
    }

    @Override
    public String toString() {
        return "JXConversation{suborg=" + suborgId + ", session=" + sessionId + ", skills=" + skillsId
                + ", status=" + sessionStatus + ", subject=" + subject + ", unread=" + unreadCount + "}";
    }
}
