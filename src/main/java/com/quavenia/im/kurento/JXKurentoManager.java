/*
 * Connects the XMPP connection to the call engine in CallManager and reports call state to
 * registered JXCallListeners. Incoming Kurento IQs of type set are dispatched by event, and
 * outgoing ones are sent and awaited through sendPacket. At most one CallSession is active, held
 * in mCallSession. Starting a call while it is set is ignored, and stop events, terminateCall,
 * rejectManually, ondestory and error 10 clear it. initKurentoManager must run before anything
 * that sends or posts work: it sets the connection, registers the request handler and IQ provider,
 * advertises the namespace, and creates the main-thread Handler used by startPendingCall and the
 * media controls.
 */
package com.quavenia.im.kurento;

import android.content.Context;
import android.os.Handler;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.kurento.listener.JXIncommingCallListener;
import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.im.kurento.provider.KurentoIQProvider;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.disco.ServiceDiscoveryManager;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * Kurento call功能与服务端交互对象
 *
 */
public class JXKurentoManager {
    /**
     * addCallListener keeps this list free of duplicates and nulls. Notifications walk it in
     * insertion order.
     */
    private List<JXCallListener> mCallListenerList = new ArrayList<>();
    /**
     * Only one listener is held, and addIncomingCallListener replaces it. When it is null,
     * incoming calls use a fixed caller label.
     */
    private JXIncommingCallListener incommingCallListener;

    /**
     * The single active session. It is public and read directly by JXVisitorCallManager to refuse
     * a new call with a busy error.
     */
    public CallSession mCallSession;
    private IQRequestHandler iqRequestHandler;
    private XMPPConnection mConnection;
    private Context mContext;

    private static JXKurentoManager instance;

    /**
     * Bound to the main looper of the context given to initKurentoManager. Methods that post to it
     * log and return when it was never created.
     */
    private Handler mUIHandler;

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls get the
     * same object.
     */
    public static synchronized JXKurentoManager getInstance() {
        if (instance == null) {
            instance = new JXKurentoManager();
        }
        return instance;
    }

    /**
     * 初始化
     * @param connection xmpp连接对象
     * @param context 上下文
     */
    public void initKurentoManager(final XMPPConnection connection, Context context) {
        this.mContext = context;
        mConnection = connection;

        // Matches set IQs with the Kurento element and namespace, and the IQ returned from
        // processKurentoIQ becomes the reply. The cast relies on the provider registered below
        // parsing these elements into KurentoIQ.
        iqRequestHandler = new AbstractIqRequestHandler(KurentoIQ.ELEMENT, KurentoIQ.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                return processKurentoIQ((KurentoIQ) iqRequest);
            }
        };
        mConnection.registerIQRequestHandler(iqRequestHandler);

        //注册ProviderManager
        ProviderManager.addIQProvider(KurentoIQ.ELEMENT,KurentoIQ.NAMESPACE,new KurentoIQProvider());

        //设置可用状态
        setServiceEnabled(mConnection, true);

        // Created last, so startPendingCall and the media controls find it null, and drop their
        // work, until init has run.
        mUIHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * 退出时结束当前通话
     */
    public void ondestory() {
        // Listeners hear state 4 only if a session was active. The engine call is ended either
        // way.
        if(mCallSession != null){
            notifyCallState(4);
        }
        CallManager.getInstance().endCall();
        mCallSession = null;
    }

    /**
     * 设置Kurento功能可用状态
     * @param connection xmpp连接
     * @param enable true可用，false不可用
     */
    public static synchronized void setServiceEnabled(XMPPConnection connection, boolean enable) {
        // Returns early when the feature flag already matches the request, so a repeated init does
        // not add the namespace twice.
        if (ServiceDiscoveryManager.getInstanceFor(connection).includesFeature(KurentoIQ.NAMESPACE) == enable) return;

        if (enable) {
            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
            sdm.addFeature(KurentoIQ.NAMESPACE);
        } else {
            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
            sdm.removeFeature(KurentoIQ.NAMESPACE);
        }
    }

    private IQ processKurentoIQ(KurentoIQ iq) {
        String event = iq.getEvent();
        JXLog.d("[KurentoManager.processKurentoIQ] get event = " + event);

        // Events not listed below get a bad_request error reply. Every handled branch, including
        // ones that ignore the event, ends with an empty result IQ.
        switch(event) {
            case KurentoIQ.EVENT_INCOMING_CALL:
                //呼入电话
                //如果已经接入
                if (mCallSession != null) {
                    //拒绝该请求
                    JXLog.d("[KurentoManager.processKurentoIQ] incomming call room = " + iq.getRoom() + " , but current call with room = "+mCallSession.mRoomId+" , reject it.");
                    // A throwaway session built from the new IQ sends the stop. The rejection
                    // therefore goes to the new caller's room and sender, while mCallSession stays
                    // untouched.
                    CallSession.takeIncomingSession(iq).reject();
                    return IQ.createResultIQ(iq);
                }
                String sessionid = iq.getRoom();
                if(incommingCallListener != null){
                    // The listener maps the room id to a display name. A null return is passed on
                    // as is, not replaced by the default label.
                    String agentNickName = incommingCallListener.inComingCall(sessionid);
                    JXLog.d("[KurentoManager.processKurentoIQ] in comming call ,sessionid = "+sessionid+ " , agent nickname = "+agentNickName);
                    processIncommingCall(iq, agentNickName);
                }else{
                    processIncommingCall(iq, "客服");
                }
                break;
            case KurentoIQ.EVENT_START_COMMUNICATION:
                //对端sdp返回
                if(CallManager.getInstance().getCallSession() == mCallSession && isFromRemoteParty(iq)) {
                    CallManager.getInstance().setRemoteAnswer(iq.getSdp());
                    notifyCallState(3);
                }
                break;
            case KurentoIQ.EVENT_ICE_CANDIDATE:
                //ice信息返回
                if(CallManager.getInstance().getCallSession() == mCallSession && isFromRemoteParty(iq)) {
                    // The argument order here is mid, m-line index, then the candidate string,
                    // unlike the order CallSession.makeIce passes to the outgoing IQ.
                    IceCandidate ic = new IceCandidate(iq.getSdpMid(), iq.getSdpMLineIndex(),iq.getCandidate());
                    CallManager.getInstance().setIceCandidate(ic);
                }
                break;
            case KurentoIQ.EVENT_STOP_COMMNUNICATION:
                //通话结束
                if(mCallSession != null && mCallSession.mRoomId.equals(iq.getRoom()) && isFromRemoteParty(iq)) {
                    if(KurentoIQ.REASON_REJECTED.equals(iq.getReason())){
                        notifyCallState(1);
                    }else if(KurentoIQ.REASON_BYE.equals(iq.getReason())){
                        notifyCallState(2);
                    }else{
                        notifyCallState(4);
                    }
                    CallManager.getInstance().endCall();
                    mCallSession = null;
                }else{
                    JXLog.d("[KurentoManager.processKurentoIQ] get stop from room = " + iq.getRoom());
                }
                break;
            default:
                return IQ.createErrorResponse(iq, XMPPError.from(XMPPError.Condition.bad_request,"event not found"));
        }
        return IQ.createResultIQ(iq);
    }

    /**
     * Both sides are reduced to bare JIDs and compared ignoring case. For example, a sender of
     * agent@host/phone matches a remoteParty of Agent@host. A missing session, party or sender
     * counts as a mismatch.
     */
    private boolean isFromRemoteParty(KurentoIQ iq) {
        // Read once into a local, so all checks below see the same session even if another thread
        // clears the field.
        CallSession session = mCallSession;
        if (session == null || session.remoteParty == null || iq.getFrom() == null) {
            return false;
        }
        String sender = JIDUtil.getBareJidFromFullJid(iq.getFrom());
        String expected = JIDUtil.getBareJidFromFullJid(session.remoteParty);
        if (sender == null || expected == null || !sender.equalsIgnoreCase(expected)) {
            JXLog.d("[KurentoManager.processKurentoIQ] ignore event from = " + iq.getFrom());
            return false;
        }
        return true;
    }

    /**
     * Ignores the request while a session is active. Otherwise it claims mCallSession before
     * preparing media, so a concurrent start sees it as busy, then posts startPendingCall to the
     * main thread.
     */
    public void startCall(CallSession callSession){
        JXLog.d("[KurentoManager.startCall] make call to: " + callSession.remoteParty);
        if(mCallSession != null){
            JXLog.d("[KurentoManager.startCall] sesion is exist , with:"+mCallSession.remoteParty);
            return;
        }
        mCallSession = callSession;

        // Clears engine state left from an earlier call before prepareCall sets up the new one.
        CallManager.getInstance().endCall();
        // A call refused by prepareCall (a missing permission) releases the session again.
        if (!CallManager.getInstance().prepareCall(mContext,mCallSession,null,null)) {
            mCallSession = null;
            return;
        }

        startPendingCall();
    }

    /**
     * Same order as startCall, but the local and remote renderers are handed to prepareCall
     * instead of nulls.
     */
    public void startVideoCall(CallSession callSession,SurfaceViewRenderer localRender,SurfaceViewRenderer remoteRender){
        JXLog.d("[KurentoManager.startVideoCall] make call to: " + callSession.remoteParty);
        if(mCallSession != null){
            JXLog.d("[KurentoManager.startVideoCall] sesion is exist , with:"+mCallSession.remoteParty);
            return;
        }
        mCallSession = callSession;

        CallManager.getInstance().endCall();
        if (!CallManager.getInstance().prepareCall(mContext,mCallSession,localRender,remoteRender)) {
            mCallSession = null;
            return;
        }

        startPendingCall();
    }

    /**
     * Stores the incoming session as the active one, marks it as video, and tells listeners. Media
     * is not prepared until acceptCall. The caller argument is the label passed to onIncomingCall.
     */
    public void processIncommingCall(KurentoIQ iq,String caller) {
        CallSession callSession = CallSession.takeIncomingSession(iq);
        callSession.mediaName = "video";
        mCallSession = callSession;
        CallManager.getInstance().endCall();
        notifyIncommingCall(caller);
    }

    /**
     * Does nothing without a session. The prepareCall result is not checked here, and
     * startPendingCall is posted either way.
     */
    public void acceptCall(SurfaceViewRenderer localRender,SurfaceViewRenderer remoteRender) {
        if (mCallSession != null) {
            CallManager.getInstance().prepareCall(mContext, mCallSession,localRender,remoteRender);

            startPendingCall();
        }
    }

    public void rejectManually() {
        if(mCallSession != null) {
            // Runs off the calling thread because reject blocks until the server replies.
            // The session is taken first, so a stop that clears mCallSession meanwhile does not
            // stop the rejection.
            final CallSession session = mCallSession;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.reject();
                    CallManager.getInstance().endCall();
                    // Cleared on the worker thread once reject has returned or failed.
                    mCallSession = null;
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread. If the session is gone by then, nothing happens, and if an invite
     * or accept already went out, the engine is not started again.
     */
    public void startPendingCall() {
        if (mUIHandler == null) {
            JXLog.e("startPendingCall mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mCallSession == null) {
                    return;
                }

                if (!mCallSession.requestSent) {
                    CallManager.getInstance().startCall(mCallSession);
                }
            }
        });
    }

    public void terminateCall(){
        // A ringing incoming call has no session in CallManager yet; it is stopped all the same.
        final CallSession session = mCallSession != null ? mCallSession : CallManager.getInstance().getCallSession();
        if(session != null){
            // The hangup waits for the server, so it runs on a new thread while the local teardown
            // below happens at once. As a result, listeners get state 4 before the stop is
            // acknowledged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.hangup();
                }
            }).start();
            CallManager.getInstance().endCall();
            mCallSession = null;
        }
        // Sent even when no session existed.
        notifyCallState(4);
    }

    /**
     * The network methods
     */
    public void sendPacket(IQ packet) throws JXException {
        try {
            // Blocks the calling thread until the server's result or error arrives, or Smack's
            // reply timeout passes.
            mConnection.createPacketCollectorAndSend(packet).nextResultOrThrow();
        } catch (SmackException.NoResponseException e) {
            JXLog.e("[KurentoManager.sendPacket] send packet timeout iq = "+packet, e);
            // Each Smack failure is rethrown as a JXException: a timeout with code 1613, no
            // connection with code 1009, and an error reply with the server's message.
            throw new JXException(1613,"send packet timeout");
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            throw new JXException("send packet error: " + e.getMessage());
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw new JXException(1009, "not connected server.");
        }
    }

    /**
     * 添加call信令状态监听器
     * @param listener
     */
    public void addCallListener(JXCallListener listener){
        if(listener != null && !mCallListenerList.contains(listener)){
            mCallListenerList.add(listener);
        }
    }

    public void removeCallListener(JXCallListener listener){
        if(listener != null){
            mCallListenerList.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread. For remote events this is the thread Smack uses for
     * the IQ handler; for terminateCall and ondestory it is whoever called them.
     */
    public void notifyCallState(int state){
        for(JXCallListener l:mCallListenerList){
            l.onStateChanged(state);
        }
    }

    public void notifyIncommingCall(String caller){
        for(JXCallListener l:mCallListenerList){
            l.onIncomingCall(caller);
        }
    }

    public void notifyError(int error){
        // Error 10 also ends the engine call and drops the session before listeners are told.
        // Other codes leave the session as it is.
        if(error == 10){
            CallManager.getInstance().endCall();
            mCallSession = null;
        }
        for(JXCallListener l:mCallListenerList){
            l.onError(error);
        }
    }

    public void switchCamera(){
        if(mUIHandler == null){
            JXLog.e("switchCamera mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().switchCamera();
            }
        });
    }

    /**
     * Replaces any earlier listener. Passing null makes incoming calls fall back to the fixed
     * caller label.
     */
    public void addIncomingCallListener(JXIncommingCallListener listener){
        this.incommingCallListener = listener;
    }

    public Server.McsICE getMcsIceCoifg(){
        return JXConfigManager.getInstance().getMcsICE();
    }

    /**
     * Posted to the main thread like the other media controls. It is dropped with a log when init
     * has not run.
     */
    public void switchRemoteRenderer(final SurfaceViewRenderer switchViewRenderer){
        if(mUIHandler == null){
            JXLog.e("switchRemoteRenderer mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().switchRemoteRenderer(switchViewRenderer);
            }
        });
    }

    public void enableSpeaker(final boolean enable){
        if(mUIHandler == null){
            JXLog.e("enableSpeaker mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().enableSpeaker(enable);
            }
        });
    }

    public void enableAudio(final boolean enable){
        if(mUIHandler == null){
            JXLog.e("enableAudio mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().enableAudio(enable);
            }
        });
    }
}
