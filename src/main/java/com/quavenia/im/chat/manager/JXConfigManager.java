package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.JXSettingActivity;

import org.json.JSONObject;

/**
 * The SDK's configuration: the app key (org#app), the server address, the current suborg and
 * what the server's configuration reply says (filled by the login).
 */
public class JXConfigManager {

    /**
     * Null until a login's server configuration is loaded. The login uses it as the XMPP service
     * name and as the base of the conference domain's default.
     */
    public static String xmppDomain;
    public static String conferenceDomain;

    private static final JXConfigManager instance = new JXConfigManager();
    private static final String SUBORG_KEY = "mcs_suborg_id";

    private String appKey;
    private String suborgId;
    private String channelNo;
    private final ConfigInfo configInfo = new ConfigInfo();
    private boolean robotUnsatisfiedReasonEnabled;
    /**
     * True before any configuration is loaded; a reply without the key keeps it true.
     */
    private boolean localStorageEnabled = true;
    private String joinQueueTags;
    private String joinQueueInfo;
    private String joinQueueExtras;
    private Server.McsICE mcsICE;

    public static JXConfigManager getInstance() {
        return instance;
    }

    private JXConfigManager() {
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The part of the app key before "#". */
    public String getOrgName() {
        // The app key must be set before this is called. "org#app" gives "org"; a key without '#'
        // is returned whole.
        int i = appKey.indexOf('#');
        return i < 0 ? appKey : appKey.substring(0, i);
    }

    /** The part of the app key after "#". */
    public String getAppName() {
        // Splits at the first '#', so "a#b#c" gives "b#c"; a key without '#' gives "".
        int i = appKey.indexOf('#');
        return i < 0 ? "" : appKey.substring(i + 1);
    }

    /**
     * The server of the "jx_setting" preferences (protocol, host, port) where they are set, else
     * the SDK's default http://localhost:80.
     */
    public Server getServerConfig() {
        SharedPreferences sp = JXApplication.getInstance().getContext()
                .getSharedPreferences(JXSettingActivity.CONFIG_NAME, Context.MODE_PRIVATE);
        String protocol = sp.getString("protocol", "");
        String host = sp.getString("host", "");
        // A port that is unset, blank or not a number stays 80, because parseInt("") throws.
        int port = 80;
        try {
            port = Integer.parseInt(sp.getString("port", "").trim());
        } catch (NumberFormatException e) {
            // not set: the default port
        }
        return new Server(TextUtils.isEmpty(protocol) ? "http" : protocol,
                TextUtils.isEmpty(host) ? "localhost" : host, port);
    }

    /** protocol://host[:port] followed by the uri; no port when it is 0. */
    public String getRequestUrl(String uri) {
        Server server = getServerConfig();
        return server.protocol + "://" + server.ip + (server.port != 0 ? ":" + server.port : "") + uri;
    }

    /**
     * Takes the server configuration of the login's reply: xmppDomain, conferenceDomain (default
     * "conference." + xmppDomain), channelNo, imSupplierType, commonQuestionMode, IMUseWebRtcCall,
     * robotUnsatisfiedReasonEnabled, localStorageEnabled (default true), joinQueueTags,
     * joinQueueInfo, joinQueueExtras and ice {turn, stun, username, password}.
     */
    public void loadServerConfig(JSONObject config) {
        xmppDomain = config.optString("xmppDomain", null);
        conferenceDomain = config.optString("conferenceDomain", "conference." + xmppDomain);
        channelNo = config.optString("channelNo", null);
        // Every load overwrites every field, so a key missing from a later reply resets it to its
        // default (0, false or null) rather than keeping the earlier value.
        configInfo.imSupplierType = config.optInt("imSupplierType");
        configInfo.commonQuestionMode = config.optInt("commonQuestionMode");
        configInfo.IMUseWebRtcCall = config.optBoolean("IMUseWebRtcCall");
        robotUnsatisfiedReasonEnabled = config.optBoolean("robotUnsatisfiedReasonEnabled");
        localStorageEnabled = config.optBoolean("localStorageEnabled", true);
        joinQueueTags = config.optString("joinQueueTags", null);
        joinQueueInfo = config.optString("joinQueueInfo", null);
        joinQueueExtras = config.optString("joinQueueExtras", null);
        JSONObject ice = config.optJSONObject("ice");
        // Replaced on each load; null when the reply has no "ice" object.
        mcsICE = ice == null ? null : new Server.McsICE();
        if (ice != null) {
            mcsICE.turn = ice.optString("turn", null);
            mcsICE.stun = ice.optString("stun", null);
            mcsICE.username = ice.optString("username", null);
            mcsICE.password = ice.optString("password", null);
        }
    }

    public String getSuborgId() {
        // The in-memory suborg wins. setSuborgId(null) falls back to the stored one. setSuborgId
        // does not persist, and saveSuborgId does not change the in-memory value.
        return suborgId != null ? suborgId
                : JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey(SUBORG_KEY), null);
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }

    /** Keeps the suborg for the next start. */
    public void saveSuborgId(String suborgId) {
        JxSpUtils.getInstance().putString(JXCommonUtils.getSpKey(SUBORG_KEY), suborgId);
    }

    public String getChannelNo() {
        return channelNo;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public boolean isRobotUnsatisfiedReasonEnabled() {
        return robotUnsatisfiedReasonEnabled;
    }

    public boolean isLocalStorageEnabled() {
        return localStorageEnabled;
    }

    public String getJoinQueueTags() {
        return joinQueueTags;
    }

    public String getJoinQueueInfo() {
        return joinQueueInfo;
    }

    public String getJoinQueueExtras() {
        return joinQueueExtras;
    }

    public Server.McsICE getMcsICE() {
        return mcsICE;
    }

    /**
     * The server's feature settings.
     */
    public static class ConfigInfo {
        private int imSupplierType;
        private int commonQuestionMode;
        private boolean IMUseWebRtcCall;

        public int getImSupplierType() {
            return imSupplierType;
        }

        public int getCommonQuestionMode() {
            return commonQuestionMode;
        }

        public boolean isIMUseWebRtcCall() {
            return IMUseWebRtcCall;
        }
    }
}
