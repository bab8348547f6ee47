package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.ui.JXUiHelper;

/**
 * Hands out the SDK's shared parts: the login session, the REST paths, the conversation manager
 * and the current user's stores.
 */
public class JXEntityFactory {

    /**
     * Built when the class loads; the private constructor keeps this the only instance.
     */
    private static final JXEntityFactory instance = new JXEntityFactory();
    private final Session session = new Session();
    private final Uri uri = new Uri();
    private final ConversationManager conversationManager = new ConversationManager();
    private final ConversationDao conversationDao = new ConversationDao();
    /**
     * Each call looks up the visitor call manager's singleton again rather than keeping a
     * reference.
     */
    private final KurentoCall kurentoCall = new KurentoCall() {
        @Override
        public void init(XMPPConnection connection) {
            JXVisitorCallManager.getInstance().initKurento(connection);
        }

        @Override
        public void onDestroy() {
            JXVisitorCallManager.getInstance().ondestory();
        }
    };

    public static JXEntityFactory getInstance() {
        return instance;
    }

    private JXEntityFactory() {
    }

    public Session getSession() {
        return session;
    }

    public Uri getUri() {
        return uri;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    /** The call module set up with each connection: the visitor's call manager. */
    public KurentoCall getKurentoCall() {
        return kurentoCall;
    }

    /** The current user's store (null before initDbWithUsername). */
    public MessageStore getMessageDao() {
        // Not cached: each call asks MessageStore, so the result follows whichever store is
        // current at the time of the call.
        return MessageStore.getInstance();
    }

    /**
     * The voice and video call module, set up on a connection and destroyed on release.
     */
    public interface KurentoCall {
        void init(XMPPConnection connection);

        void onDestroy();
    }

    /**
     * The logged-in visitor: its user name, its XMPP node (appKey_username) and its REST token.
     */
    public static class Session {
        /**
         * Volatile so a set on one thread is seen by readers on others. The three fields are set
         * one by one, so a reader may see some new and some old values while they change.
         */
        private volatile String currentUsername;
        private volatile String currentXmppUsername;
        private volatile String token;

        public String getCurrentUsername() {
            return currentUsername;
        }

        public void setCurrentUsername(String currentUsername) {
            this.currentUsername = currentUsername;
        }

        public String getCurrentXmppUsername() {
            return currentXmppUsername;
        }

        public void setCurrentXmppUsername(String currentXmppUsername) {
            this.currentXmppUsername = currentXmppUsername;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * The REST paths, under /rest/{org}/{app}.
     */
    public static class Uri {

        /**
         * Read from the config on every call, so a changed org or app name applies to the next
         * path. For example, org "o1" and app "a1" give "/rest/o1/a1".
         */
        private static String base() {
            JXConfigManager config = JXConfigManager.getInstance();
            return "/rest/" + config.getOrgName() + "/" + config.getAppName();
        }

        /** The visitor account of the login. */
        public String getVisitorUri() {
            return base() + "/visitor";
        }

        public String getTokenUri() {
            return base() + "/token";
        }

        public String getWorkgroupsUri() {
            return base() + "/workgroups";
        }

        public String getExclusiveAgentUri(String skillsId) {
            // The user name is read from the session when the path is built, not when this Uri was
            // made.
            return base() + "/exclusiveAgent/" + getInstance().session.getCurrentUsername() + "/" + skillsId;
        }

        public String getChatLogsUri(String username, String appName) {
            // Uses the given app name instead of the configured one. For example, user "u1" and
            // app "a2" give "/rest/{org}/a2/chatLogs/u1".
            return "/rest/" + JXConfigManager.getInstance().getOrgName() + "/" + appName + "/chatLogs/" + username;
        }

        public String getImRoutesUri() {
            return base() + "/imroutes";
        }

        public String getCountOpenSatisfyUri() {
            return base() + "/satisfy/count";
        }
    }

    /**
     * Writes conversations and tells the conversation list.
     */
    public static class ConversationManager {

        /** Writes the conversation's row of its current session. */
        public void updateConversation(JXConversation conversation) {
            // The row is written first, then the UI is told, so a listener that reads the store
            // finds the change.
            MessageStore.updateConversation(conversation);
            JXUiHelper.getInstance().notifyConversationChanged();
        }
    }

    /**
     * Reads and changes stored conversation rows by session.
     */
    public static class ConversationDao {

        /** Sets the status of that session's row; returns the rows changed. */
        public int updateMcsSession(String suborgId, String sessionId, JXConversation.SessionStatus status) {
            MessageStore store = MessageStore.getInstance();
            // With no store, nothing is written and 0 is returned.
            return store == null ? 0 : store.updateSessionStatus(suborgId, sessionId, status);
        }

        public String getSkillsIdBySession(String sessionId) {
            MessageStore store = MessageStore.getInstance();
            // Null when there is no store.
            return store == null ? null : store.getSkillsIdBySession(sessionId);
        }
    }
}
