/*
 * Gives visitors a front end for calls: it resolves a chat session id to the agent's cache entry,
 * builds outgoing CallSessions, and forwards control calls to the JXKurentoManager singleton.
 * initKurento wires the connection and installs a listener that supplies the agent nickname for
 * incoming calls. ondestory ends any call and removes that listener. makeCall and makeVideoCall
 * validate in order (non-empty id, a cached agent jidnode, no active session) and throw
 * JXCallException on the first failure. They differ only in the media name and whether renderers
 * are passed.
 */
package com.quavenia.im.kurento;

import android.text.TextUtils;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.mcs.entity.McsCache;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.kurento.listener.JXIncommingCallListener;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import org.webrtc.SurfaceViewRenderer;

public class JXVisitorCallManager {

    private static JXVisitorCallManager instance;
    /**
     * Looks up the cache through the JID derived from the session id and returns the agent
     * nickname. It returns null when there is no cache entry or the nickname is empty, and the
     * manager passes that null on to listeners.
     */
    JXIncommingCallListener incommingCallListener = new JXIncommingCallListener() {
        @Override
        public String inComingCall(String sessionid) {
            McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionid));
            String agentNickName = null;
            if(cache != null){
                if(!TextUtils.isEmpty(cache.agentNickName)){
                    agentNickName = cache.agentNickName;
                }
            }
            JXLog.d("[JXVisitorCallManager.inComingCall] agent nickname = "+agentNickName);
            return agentNickName;
        }
    };

    /**
     * Checks once without the lock and again inside it, so racing first callers create only one
     * instance.
     */
    public static JXVisitorCallManager getInstance() {
        if (instance == null) {
            synchronized (JXVisitorCallManager.class) {
                if (instance == null) {
                    instance = new JXVisitorCallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run once the connection exists and before any call method, because it sets up the
     * manager's handler, IQ routing and main-thread Handler.
     */
    public void initKurento(XMPPConnection connection){
        JXLog.d("[JXVisitorCallManager.initKurento] init");
        JXKurentoManager.getInstance().initKurentoManager(connection, JXApplication.getInstance().getContext());
        JXKurentoManager.getInstance().addIncomingCallListener(incommingCallListener);
    }

    public void ondestory(){
        JXLog.d("[JXVisitorCallManager.ondestory] ondestory");
        JXKurentoManager.getInstance().ondestory();
        // Clearing the listener afterwards makes any later incoming call use the fixed caller
        // label.
        JXKurentoManager.getInstance().addIncomingCallListener(null);
    }

    /**
     * 拨打电话
     * @param sessionid 要呼叫的会话id
     * @throws JXCallException
     */
    public static void makeCall(String sessionid) throws JXCallException {
        // The class lock makes the busy check and startCall one step relative to other makeCall or
        // makeVideoCall calls, so two of them cannot both pass the check. Other paths that set the
        // session, such as an incoming call, do not take this lock.
        synchronized (JXVisitorCallManager.class) {
            JXLog.d("[JXVisitorCallManager.makeCall] sessionid = " + sessionid);
            if (TextUtils.isEmpty(sessionid)) {
                JXCallException exception = new JXCallException(0, "sessionId is empty.");
                JXLog.i(exception.toString());
                throw exception;
            }
            McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionid));
            String agentJidnode = null;
            if (cache != null) {
                if (!TextUtils.isEmpty(cache.agentJidnode)) {
                    agentJidnode = cache.agentJidnode;
                }
            }
            JXLog.d("[JXVisitorCallManager.makeCall] agent jidnode = "+agentJidnode);
            // Error code 0 covers both a missing id and a missing agent, and code 2 covers an
            // active session. For example, an id with no cache entry fails here with "jidnode is
            // empty."
            if (TextUtils.isEmpty(agentJidnode)) {
                JXCallException exception = new JXCallException(0, "jidnode is empty.");
                JXLog.i(exception.toString());
                throw exception;
            }
            // Also true while an incoming call is ringing, because processIncommingCall sets the
            // session before the call is accepted.
            if (JXKurentoManager.getInstance().mCallSession != null) {
                JXCallException exception = new JXCallException(2, "Client busy.");
                JXLog.i(exception.toString());
                throw exception;
            }
            // The session id becomes the room id, and the agent jidnode is expanded to a full
            // address for remoteParty.
            CallSession callSession = CallSession.makeOutgoingSession(sessionid, JIDUtil.assembleJIDFromJidNode(agentJidnode));
            callSession.mediaName = "audio";
            JXKurentoManager.getInstance().startCall(callSession);
        }
    }

    /**
     * Runs the same checks as makeCall. The renderers reach prepareCall through startVideoCall.
     */
    public static void makeVideoCall(String sessionid,SurfaceViewRenderer local,SurfaceViewRenderer remote) throws JXCallException {
        synchronized (JXVisitorCallManager.class) {
            JXLog.d("[JXVisitorCallManager.makeVideoCall] sessionid = " + sessionid);
            if (TextUtils.isEmpty(sessionid)) {
                JXCallException exception = new JXCallException(0, "sessionId is empty.");
                JXLog.i(exception.toString());
                throw exception;
            }
            McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionid));
            String agentJidnode = null;
            if (cache != null) {
                if (!TextUtils.isEmpty(cache.agentJidnode)) {
                    agentJidnode = cache.agentJidnode;
                }
            }
            JXLog.d("[JXVisitorCallManager.makeVideoCall] agent jidnode = "+agentJidnode);
            if (TextUtils.isEmpty(agentJidnode)) {
                JXCallException exception = new JXCallException(0, "jidnode is empty.");
                JXLog.i(exception.toString());
                throw exception;
            }
            if (JXKurentoManager.getInstance().mCallSession != null) {
                JXCallException exception = new JXCallException(2, "Client busy.");
                JXLog.i(exception.toString());
                throw exception;
            }
            CallSession callSession = CallSession.makeOutgoingSession(sessionid, JIDUtil.assembleJIDFromJidNode(agentJidnode));
            callSession.mediaName = "video";
            // startVideoCall can still return without starting if prepareCall refuses, and no
            // exception reaches the caller in that case.
            JXKurentoManager.getInstance().startVideoCall(callSession, local, remote);
        }
    }
    /**
     * 添加call信令状态监听器
     * @param listener
     */
    public void addCallListener(JXCallListener listener){
        JXKurentoManager.getInstance().addCallListener(listener);
    }

    public void removeCallListener(JXCallListener listener){
        JXKurentoManager.getInstance().removeCallListener(listener);
    }

    /**
     * 拨打电话过程中,主动挂掉电话
     */
    public void terminateCall(){
        // Ends outgoing, active or still-ringing calls alike, and listeners always receive state
        // 4.
        JXLog.d("[JXVisitorCallManager.terminateCall] terminateCall");
        JXKurentoManager.getInstance().terminateCall();
    }

    /**
     * 收到呼入电话后,拒绝接听
     */
    public void reject(){
        JXLog.d("[JXVisitorCallManager.reject] reject");
        // Returns at once, because the manager sends the rejection on a background thread.
        JXKurentoManager.getInstance().rejectManually();
    }

    /**
     * 收到呼入电话后,接通电话
     */
    public void accept(SurfaceViewRenderer local,SurfaceViewRenderer remote){
        JXLog.d("[JXVisitorCallManager.accept] accept");
        // Has an effect only after an incoming call has set the session.
        JXKurentoManager.getInstance().acceptCall(local,remote);
    }

    /**
     * Forwarded like the other controls below, each of which the manager posts to the main thread.
     */
    public void switchCarmer(){
        JXKurentoManager.getInstance().switchCamera();
    }

    public void setRemoteRender(SurfaceViewRenderer render){
        JXKurentoManager.getInstance().switchRemoteRenderer(render);
    }

    public void enableAudio(boolean enable){
        JXKurentoManager.getInstance().enableAudio(enable);
    }

    public void enableSpeaker(boolean enable){
        JXKurentoManager.getInstance().enableSpeaker(enable);
    }
}
