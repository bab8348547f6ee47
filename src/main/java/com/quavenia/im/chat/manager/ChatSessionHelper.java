package com.quavenia.im.chat.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.FileStorageUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current user's conversations (one per suborg) and sessions in memory, kept in step with
 * its MessageStore.
 */
public class ChatSessionHelper {

    private static final ChatSessionHelper instance = new ChatSessionHelper();
    /**
     * Keyed by suborgId, holding one conversation per suborg.
     */
    private final Map<String, JXConversation> conversations = new ConcurrentHashMap<String, JXConversation>();
    /**
     * Maps a sessionId to its suborgId.
     */
    private final Map<String, String> suborgBySession = new ConcurrentHashMap<String, String>();
    private volatile String robotSessionId;

    public static ChatSessionHelper getInstance() {
        return instance;
    }

    private ChatSessionHelper() {
    }

    /**
     * The conversation of that suborg, created when absent; an empty suborgId stands for the current
     * suborg (null when there is none). A new one takes the name, pid and logo of the trader config
     * set for its suborg.
     */
    public static synchronized JXConversation getConversation(String suborgId, JXMessage.ChatType chatType) {
        // Covers both null and "".
        if (TextUtils.isEmpty(suborgId)) {
            suborgId = JXConfigManager.getInstance().getSuborgId();
        }
        if (TextUtils.isEmpty(suborgId)) {
            return null;
        }
        JXConversation conversation = instance.conversations.get(suborgId);
        if (conversation == null) {
            // The trader config is used only when it belongs to this suborg. Otherwise the values
            // come from a fresh JXTraderConfig.
            JXTraderConfig trader = JXImManager.Config.getInstance().getTraderConfig();
            if (trader == null || !suborgId.equals(trader.getSuborgId())) {
                trader = new JXTraderConfig();
            }
            conversation = new JXConversation(suborgId, chatType, trader.getName(), trader.getPid(),
                    trader.getLogoUrl());
            // Static and synchronized, so the check and the put happen as one step, and two
            // threads never make two conversations for one suborg.
            instance.conversations.put(suborgId, conversation);
        }
        return conversation;
    }

    /** The conversation of that suborg if there is one. */
    public JXConversation getConversationBySuborg(String suborgId) {
        return suborgId == null ? null : conversations.get(suborgId);
    }

    public void bindSessionId(String sessionId, String suborgId) {
        suborgBySession.put(sessionId, suborgId);
    }

    /** The suborg a session was bound to, else the one of its stored row. */
    public static String getSuborgIdBySession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        String suborgId = instance.suborgBySession.get(sessionId);
        MessageStore store = MessageStore.getInstance();
        // A binding in memory wins. The store is asked only when the session is unbound and a
        // store exists.
        return suborgId != null || store == null ? suborgId : store.getSuborgIdBySession(sessionId);
    }

    /** Forgets the session bindings and the robot session. */
    public void resetSessions() {
        suborgBySession.clear();
        robotSessionId = null;
    }

    /** A user switch or restart: nothing of the previous user stays in memory. */
    void reset() {
        // Clears conversations before sessions.
        conversations.clear();
        resetSessions();
    }

    public void setRobotSessionId(String robotSessionId) {
        this.robotSessionId = robotSessionId;
    }

    public String getRobotSessionId() {
        return robotSessionId;
    }

    public boolean isMessageSaved(String messageId) {
        MessageStore store = MessageStore.getInstance();
        return store != null && store.hasMessage(messageId);
    }

    /**
     * Adds the message to its suborg's conversation (once) and stores it; a message newer than the
     * conversation's last one becomes its preview. A message with no suborg is only stored.
     */
    public void saveMessage(JXMessage message) {
        // A message with no suborg gets no conversation and is only stored.
        JXConversation conversation = TextUtils.isEmpty(message.getSuborgId()) ? null
                : getConversation(message.getSuborgId(), message.getChatType());
        if (conversation != null) {
            message.setConversationId(conversation.getId());
            List<JXMessage> messages = conversation.getMessageList();
            // contains uses message-id equality, so the same id is added once.
            if (!messages.contains(message)) {
                messages.add(message);
            }
            // Revoke and chat-state messages never become the preview. >= lets a message with the
            // same time replace it: with a conversation date of 1000, a message at 1000 becomes
            // the preview.
            if (message.getType() != JXMessage.Type.REVOKE && message.getType() != JXMessage.Type.CHATSTATE
                    && message.getDate() >= conversation.getDate()) {
                // A non-text message leaves the preview body null; its type still shows.
                conversation.setBody(message instanceof TextMessage ? ((TextMessage) message).getContent() : null);
                conversation.setMessageType(message.getType());
                conversation.setDate(message.getDate());
                // The conversation row is written before the message.
                MessageStore.updateConversation(conversation);
            }
        }
        // Always stored, whether or not a conversation took it.
        MessageStore.updateMessage(message);
    }

    /**
     * Stores the message's REVOKE status; when it was its conversation's last message, the
     * preview tells of the revoke.
     */
    public void onMessageRevoked(JXMessage message) {
        // Stored first, even when no conversation is in memory.
        MessageStore.updateMessage(message);
        JXConversation conversation = getConversationBySuborg(message.getSuborgId());
        if (conversation == null) {
            return;
        }
        List<JXMessage> messages = conversation.getMessageList();
        // Only the last message in the list changes the preview.
        if (!messages.isEmpty() && messages.get(messages.size() - 1).equals(message)) {
            conversation.setBody("你撤回了一条消息");
            MessageStore.updateConversation(conversation);
        }
    }

    /**
     * Sets where a media message is kept: the user's folder of its type, named after its id with
     * the extension of its URL.
     */
    public void prepareMediaMessage(JXMessage message) {
        FileStorageUtil storage = FileStorageUtil.getInstance();
        File folder;
        switch (message.getType()) {
            case IMAGE:
                folder = storage.getImageFilePath();
                break;
            case VIDEO:
                folder = storage.getVideoFilePath();
                break;
            case VOICE:
                folder = storage.getVoiceFilePath();
                break;
            default:
                folder = storage.getOtherFilePath();
                break;
        }
        // With no folder, the local path is left as it was.
        if (folder == null) {
            return;
        }
        String name = message.getUrl() == null ? null : Uri.parse(message.getUrl()).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        message.setLocalPath(new File(folder, message.getMessageId() + (dot < 0 ? "" : name.substring(dot))).getPath());
    }

    /**
     * Saves the robot's end message into the conversation of the room that sent it (one more
     * unread) and ends that conversation; true when the message was new.
     */
    public static boolean handleRobotChatEnd(JXMessage endMessage, Message xmppMessage) {
        // The session comes from the sender's JID.
        String sessionId = JIDUtil.getSessionId(xmppMessage.getFrom());
        String suborgId = getSuborgIdBySession(sessionId);
        // When no suborg is found, getConversation falls back to the current suborg.
        JXConversation conversation = getConversation(suborgId, endMessage.getChatType());
        if (conversation == null) {
            return false;
        }
        endMessage.setSuborgId(suborgId);
        endMessage.setSessionId(sessionId);
        // New only if the message is in neither the in-memory list nor the store.
        boolean isNew = !conversation.getMessageList().contains(endMessage)
                && !instance.isMessageSaved(endMessage.getMessageId());
        if (isNew) {
            // Counted before saving, so the saved conversation row carries the new unread count.
            conversation.setUnreadCount(conversation.getUnreadCount() + 1);
            instance.saveMessage(endMessage);
        }
        // The conversation is ended and written whether or not the message was new.
        conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
        MessageStore.updateConversation(conversation);
        return isNew;
    }

    /** Reads every stored conversation (newest row of a suborg first) and its messages into memory. */
    void loadAllConversations() {
        MessageStore store = MessageStore.getInstance();
        if (store == null) {
            return;
        }
        for (JXConversation row : store.loadConversations()) {
            // Rows come newest first, so the first row of a suborg is kept. A conversation already
            // in memory is kept as it is.
            if (!conversations.containsKey(row.getId())) {
                row.getMessageList().addAll(store.loadMessages(row.getSuborgId()));
                conversations.put(row.getId(), row);
            }
        }
    }

    /**
     * Every stored conversation row, the newest first; the newest row of a suborg is its
     * conversation in memory.
     */
    List<JXConversation> getAllConversations() {
        MessageStore store = MessageStore.getInstance();
        if (store == null) {
            // Without a store, only the in-memory conversations are returned, in map order.
            return new ArrayList<JXConversation>(conversations.values());
        }
        List<JXConversation> all = new ArrayList<JXConversation>();
        Set<String> seen = new HashSet<String>();
        for (JXConversation row : store.loadConversations()) {
            JXConversation live = conversations.get(row.getId());
            // seen.add is true only the first time, so only a suborg's newest row is swapped for
            // its live conversation; older rows stay as stored.
            all.add(seen.add(row.getId()) && live != null ? live : row);
        }
        return all;
    }
}
