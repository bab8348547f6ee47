/*
 * Groups the SDK's entry points as nested singletons, each reached through getInstance. Message
 * and McsUser forward listener registration to JXEventNotifierManager and JXMcsUserManager.
 * Conversation forwards to ChatSessionHelper, and Config holds the trader configuration and flags.
 * Login ties these together: it gets the account and token through TokenManager and records the
 * names in the Session. It then opens the user's database and file directory, authenticates an
 * XMPP connection, hands it to JXMcsUserManager and keeps it as the current connection until
 * logout or close.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.FileStorageUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.jivesoftware.smack.ConnectionListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * The SDK's public facades: messages, the visitor, conversations, configuration and the login.
 */
public class JXImManager {

    /**
     * Message events and the callback of sent messages.
     */
    public static class Message {
        private static final Message instance = new Message();
        /**
         * Volatile, so a callback set on one thread is seen by MessageSender on whichever thread
         * sends.
         */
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

        public void addUserSelfQueueListeners(JXUserSelfQueueListener listener) {
            JXMcsUserManager.getInstance().addUserSelfQueueListener(listener);
        }

        public void removeUserSelfQueueListeners(JXUserSelfQueueListener listener) {
            JXMcsUserManager.getInstance().removeUserSelfQueueListener(listener);
        }

        /**
         * Opens this user's database and forgets the conversations and sessions kept in memory.
         */
        public void initDbWithUsername(String username) {
            // The store is opened before ChatSessionHelper is reset; login calls this only after
            // the server has confirmed the username.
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

        /**
         * Returns JXConfigManager's server config; login loads the account reply's config object
         * into JXConfigManager before it reads the ip for the XMPP host.
         */
        public Server getServerAddress() {
            return JXConfigManager.getInstance().getServerConfig();
        }
    }

    /**
     * The visitor's login. The account (see TokenManager; with a cid its name is MD5.hex(cid),
     * without one the stored account or the one the server names), the token and the server
     * configuration come from the SDK's server; then the user's storage is opened and the XMPP
     * connection (the SDK server's host, the reply's xmppPort) is made and handed to
     * JXMcsUserManager.
     */
    public static class Login {
        private static final Login instance = new Login();
        /**
         * Volatile, because isLoggedIn and getConnection are not synchronized yet must see what
         * login, logout or the close listener stored last.
         */
        private volatile XMPPTCPConnection connection;

        public static Login getInstance() {
            return instance;
        }

        /** Logs the visitor in, unless it is; blocks. */
        public synchronized void login() throws JXException {
            if (isLoggedIn()) {
                return;
            }
            // A connection that is present but not authenticated is disconnected and its caches
            // cleared before a new one is built.
            logout();
            JXConfigManager config = JXConfigManager.getInstance();
            JxSpUtils sp = JxSpUtils.getInstance();
            String cid = JXAccountHelper.getCustomerConfigCid();
            // A cid gives the MD5 hex of the cid. Without one, a stored account is read back from
            // the Base64 value written below and stripped by JIDUtil. Otherwise the name stays
            // null, and TokenManager then sends no username, so the server creates a visitor.
            String username = cid != null ? MD5.hex(cid) : null;
            if (cid == null && sp.getBoolean(JXCommonUtils.getSpKey("hasAccount"), false)) {
                username = JIDUtil.getUsernameFromPrefixName(
                        Base64.decodeToString(sp.getString(JXCommonUtils.getSpKey("mcs_username"), "")));
            }
            // Any HTTP or server-code failure throws here, before any Session field or preference
            // is written; getAccount also keeps the password that refreshToken sends.
            JSONObject account = TokenManager.getInstance().getAccount(username);
            int xmppPort;
            try {
                // The server's username replaces the local one, since a request without a name
                // gets a name chosen by the server.
                username = account.getString("username");
                JSONObject server = account.getJSONObject("config");
                config.loadServerConfig(server);
                // A reply config with no xmppPort falls back to 5222.
                xmppPort = server.optInt("xmppPort", 5222);
            } catch (JSONException e) {
                // Thrown when the reply lacks username or config, so no Session names are set for
                // a half-read account.
                throw new JXException("unusable account reply: " + e.getMessage());
            }
            // For example, app key "k1" and username "u9" give "k1_u9". This same string is stored
            // Base64-encoded below and decoded again on the next login without a cid.
            String xmppUsername = config.getAppKey() + "_" + username;
            JXEntityFactory.Session session = JXEntityFactory.getInstance().getSession();
            session.setCurrentUsername(username);
            session.setCurrentXmppUsername(xmppUsername);
            // Must follow getAccount, because it posts the username and password getAccount kept.
            // If it fails, login stops after the Session names are set but before any preference
            // is written.
            TokenManager.getInstance().refreshToken();
            // A cid login writes only the short-token keys and leaves hasAccount unchanged. A
            // login without a cid sets hasAccount and mcs_username, so the next such login asks
            // for the same account.
            if (cid != null) {
                sp.putBoolean(JXCommonUtils.getSpKey("hasShortToken"), true);
                sp.putString(JXCommonUtils.getSpKey("mcs_cid"), cid);
                sp.putString(JXCommonUtils.getSpKey("mcs_short_token"), Base64.encode(xmppUsername));
            } else {
                sp.putBoolean(JXCommonUtils.getSpKey("hasAccount"), true);
                sp.putString(JXCommonUtils.getSpKey("mcs_username"), Base64.encode(xmppUsername));
            }
            // The database and file directory for this username exist before the connection is
            // built and before JXMcsUserManager is given it.
            McsUser.getInstance().initDbWithUsername(username);
            FileStorageUtil.getInstance().initDirectory(JXApplication.getInstance().getContext(), config.getAppKey(), username);
            // The host is the server config's ip, the service name is the fixed
            // JXConfigManager.xmppDomain and the resource is "mobile"; the password is null when
            // the reply has none.
            final XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setServiceName(JXConfigManager.xmppDomain).setHost(config.getServerConfig().ip).setPort(xmppPort)
                    .setUsernameAndPassword(xmppUsername, account.optString("password", null))
                    .setResource("mobile").build());
            // A failure in connect or login disconnects the half-open connection and reports 1009;
            // the connection field stays null, because logout already cleared it.
            try {
                conn.connect();
                conn.login();
            } catch (Exception e) {
                conn.disconnect();
                throw new JXException(1009, "xmpp login failed: " + e.getMessage());
            }
            final JXMcsUserManager mcs = JXMcsUserManager.getInstance();
            // onConnectionAuthed is called directly for this first authentication, because the
            // listener added next is registered only after login and hears only later
            // authentications, such as resumed ones.
            mcs.initConnection(conn);
            mcs.onConnectionAuthed(conn);
            conn.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(XMPPConnection c) {
                }

                @Override
                public void authenticated(XMPPConnection c, boolean resumed) {
                    mcs.onConnectionAuthed(c);
                }

                @Override
                public void connectionClosed() {
                    // Only the current connection clears state. A closed connection that a later
                    // login replaced, or that logout already cleared, changes neither the field
                    // nor the caches.
                    if (connection == conn) {
                        connection = null;
                        mcs.clearAllMcsCache();
                    }
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                }
            });
            // Stored last, so isLoggedIn turns true only once the connection is authenticated and
            // JXMcsUserManager holds it.
            connection = conn;
        }

        public boolean isLoggedIn() {
            XMPPTCPConnection conn = connection;
            return conn != null && conn.isAuthenticated();
        }

        /** Leaves the sessions and closes the connection. */
        public synchronized void logout() {
            // The field is cleared before disconnecting, so the close listener sees connection !=
            // conn and does not clear the caches a second time.
            XMPPTCPConnection conn = connection;
            connection = null;
            if (conn != null) {
                JXMcsUserManager.getInstance().clearAllMcsCache();
                conn.disconnect();
            }
        }

        /** The connection of the logged-in visitor, or null. */
        XMPPConnection getConnection() {
            // Package-private; MessageSender sends every stanza through this connection and treats
            // null as not connected.
            return connection;
        }
    }
}
