/*
 * Base type for chat messages. The id and Type are fixed at construction, while the routing
 * (conversation, suborg, session, from and to), the delivery status, the media locations and the
 * free-form attributes stay mutable. The robot flag has package access, so the JSON parser in this
 * package can set it directly. Equality and hashing use the message id alone.
 */
package com.quavenia.im.chat.common.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat message. Two messages are equal when their message ids are.
 */
public abstract class JXMessage {

    public enum ChatType { CUSTOMER_SERVICE }

    public enum Direction { SEND, RECEIVE }

    public enum Status { DELIVERED, REVOKE, DOWNLOADING, FAILED }

    public enum Type {
        TEXT, IMAGE, VIDEO, VOICE, FILE, LOCATION, RICHTEXT, VCARD, NOTIFICATION, EVALUATION,
        REVOKE, CHATSTATE
    }

    private final String messageId;
    private final Type type;
    /**
     * Defaults to CUSTOMER_SERVICE, which is the enum's only value.
     */
    private ChatType chatType = ChatType.CUSTOMER_SERVICE;
    private Direction direction;
    private Status status;
    private long date;
    private String conversationId;
    private String suborgId;
    private String sessionId;
    private String from;
    private String to;
    private String url;
    private String localPath;
    private int displayed;
    private int barCycle;
    private boolean read;
    /**
     * Package access lets code in this package set it without a setter; it stays false unless set.
     */
    boolean robot;
    /**
     * Values keep whatever type was put in; getStringAttribute converts them to text only when
     * they are read.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    protected JXMessage(Type type, String messageId) {
        this.type = type;
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direction getDirect() {
        return direction;
    }

    public void setDirect(Direction direction) {
        this.direction = direction;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The media's remote address. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Where the media is (or will be) kept on this device. */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setDisplayed(int displayed) {
        this.displayed = displayed;
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Nothing in this class clears the flag once it is set.
     */
    public void setAsRead() {
        read = true;
    }

    /** Whether the robot sent it (the body's "robot" flag). */
    public boolean fromRobot() {
        return robot;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        // Falls back to the default only for a missing key or a null value. Any other value goes
        // through String.valueOf, so an Integer 3 gives "3".
        return value == null ? defaultValue : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        // A null id never matches, so a message without an id is not equal even to itself.
        return o instanceof JXMessage && messageId != null
                && messageId.equals(((JXMessage) o).messageId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; equal messages share an id and so share a hash.
        return messageId == null ? 0 : messageId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + messageId + ", type=" + type + ", suborg="
                + suborgId + ", session=" + sessionId + ", status=" + status + ", date=" + date + "}";
    }
}
