package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;

import java.util.Collection;

/**
 * The SDK's public facades: messages, the visitor, conversations and configuration.
 */
public class JXImManager {

    /**
     * Message events and the callback of sent messages.
     */
    public static class Message {
        private static final Message instance = new Message();
        private volatile JXMessageCallback messageCallback;

        public static Message getInstance() {
            return instance;
        }

        public void registerEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().addListener(listener);
        }

        public void removeEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().removeListener(listener);
        }

        public void setMessageCallback(JXMessageCallback messageCallback) {
            this.messageCallback = messageCallback;
        }

        /** The callback told the result of each sent message (may be null). */
        public JXMessageCallback getMessageCallback() {
            return messageCallback;
        }
    }

    /**
     * The visitor: its storage and the agent serving it.
     */
    public static class McsUser {
        private static final McsUser instance = new McsUser();
        private volatile String agentNickName;
        private volatile String agentJidNode;

        public static McsUser getInstance() {
            return instance;
        }

        public void setAgentNickName(String agentNickName) {
            this.agentNickName = agentNickName;
        }

        public void setAgentJidNode(String agentJidNode) {
            this.agentJidNode = agentJidNode;
        }

        /**
         * Opens this user's database and forgets the conversations and sessions kept in memory.
         */
        public void initDbWithUsername(String username) {
            MessageStore.open(JXApplication.getInstance().getContext(), username);
            ChatSessionHelper.getInstance().reset();
        }
    }

    /**
     * The stored and current conversations.
     */
    public static class Conversation {
        private static final Conversation instance = new Conversation();

        public static Conversation getInstance() {
            return instance;
        }

        /** Reads the stored conversations and their messages into memory. */
        public void loadAllConversations() {
            ChatSessionHelper.getInstance().loadAllConversations();
        }

        /** Every stored conversation row, the newest first. */
        public Collection<JXConversation> getAllConversations() {
            return ChatSessionHelper.getInstance().getAllConversations();
        }

        public JXConversation getConversation(String suborgId, JXMessage.ChatType chatType) {
            return ChatSessionHelper.getConversation(suborgId, chatType);
        }
    }

    /**
     * The host app's settings for the SDK.
     */
    public static class Config {
        private static final Config instance = new Config();
        private volatile JXTraderConfig traderConfig;
        private boolean zhuiYiBot;
        private boolean hkbn;

        public static Config getInstance() {
            return instance;
        }

        /** The trader whose chat opens next; a new conversation of its suborg takes its name and logo. */
        public void setTraderConfig(JXTraderConfig traderConfig) {
            this.traderConfig = traderConfig;
        }

        public JXTraderConfig getTraderConfig() {
            return traderConfig;
        }

        public boolean useZhuiYiBot() {
            return zhuiYiBot;
        }

        public boolean isHKBN() {
            return hkbn;
        }

        public Server getServerAddress() {
            return JXConfigManager.getInstance().getServerConfig();
        }
    }
}
