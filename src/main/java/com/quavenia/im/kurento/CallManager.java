package com.quavenia.im.kurento;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quavenia.im.util.log.JXLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Process-wide holder for at most one active call, meaning one CallSession with its CallHandler.
 * The lazy getInstance is not synchronized, so it relies on being first called from a single
 * thread.
 */
public class CallManager {

    private static CallManager _instance = null;

    public static CallManager getInstance() {
        if (_instance == null) {
            _instance = new CallManager();
        }
        return _instance;
    }

    private CallManager() {
    }

    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.INTERNET"
    };

    /**
     * This executor sends the local sdp and ice candidates to the session.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private boolean checkPermission(Context context) {
        for (String permission : MANDATORY_PERMISSIONS) {
            // All four permissions must be granted; a single missing one rejects the call before
            // any state changes.
            if (context.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private CallSession callSession = null;
    private CallHandler callHandler = null;

    CallSession getCallSession() {
        return callSession;
    }

    boolean prepareCall(Context context, final CallSession session, SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
        //check permission first
        if (!checkPermission(context)) {
            return false;
        }
        // Only one session may be prepared at a time; a second prepareCall is refused until
        // endCall clears callSession. The session that prepareForIncommingCall stored is taken.
        if (this.callSession != null && (this.callSession != session || callHandler != null)) {
            return false;
        }
        this.callSession = session;

        callHandler = new CallHandler(context, new CallHandler.PeerStatusListener() {

            @Override
            public void onIceCompleted(final SessionDescription localSdp, final List<IceCandidate> iceCandidates) {
                JXLog.d("[CallManager.prepareCall]on ice completed..." + "local sdp =" + localSdp.description
                        + ", ice = " + iceCandidates);
                //send invitation here
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This short pause delays the send by 50 ms. An interrupt only skips
                            // the wait, and the message is still sent.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        String sdpInfo = localSdp.description;
                        // The initiator sends an invite and the callee sends an accept, both
                        // carrying the local sdp; the gathered candidates always follow
                        // afterwards.
                        if (session.isInitiator()) {
                            session.sendInvite(sdpInfo);
                        } else {
                            session.sendAccept(sdpInfo);
                        }

                        session.sendIce(iceCandidates);
                    }
                });
            }

            @Override
            public void onIceConnected() {
                JXLog.d("[CallManager.prepareCall] ice Connected");
            }

            @Override
            public void onIceDisconnected(String description) {
                JXLog.d("[CallManager.prepareCall] ice disconnected, status = " + description);
                // A lost or failed connection ends the call and tells the peer.
                JXKurentoManager.getInstance().terminateCall();
            }

            @Override
            public void onClosed() {
                JXLog.d("[CallManager.prepareCall] onClosed");
            }
        });

        // Renderers are set up only when both views are given; with just one, video has no views
        // attached.
        if (pipRenderer != null && fullscreenRenderer != null) {
            callHandler.initVideoRenderers(pipRenderer, fullscreenRenderer);
        }

        // Only a media name of exactly "video" enables video, and a null mediaName throws here.
        // The stored AEC, NS and AGC flags are passed as enable switches, which CallHandler turns
        // into disable flags.
        boolean videoEnabled = session.mediaName.equals("video");
        callHandler.initPeerConnectionFactory(session.isInitiator(), videoEnabled, audiocodec, AecEnable, NsEnable, AgcEnable);
        return true;
    }

    /**
     * Prepare incomming evvent
     * @param session call session
     */
    void prepareForIncommingCall(CallSession session) {
        // This sets the session without creating a handler. startCall then returns false until
        // prepareCall has also run for this same session.
        this.callSession = session;
    }

    /**
     * start the call when accept the call
     * @param session callsession
     * @return true -- success
     */
    boolean startCall(CallSession session) {
        // Identity comparison means the call starts only for the exact session object that was
        // prepared.
        if (callSession == session &&
                callHandler != null) {
            callHandler.startCall();
            return true;
        }

        return false;
    }

    /**
     * end the call.
     */
    void endCall() {
        // The session is cleared before the asynchronous close, so a new prepareCall is accepted
        // immediately while the old handler is still being torn down on the main thread.
        callSession = null;

        if (callHandler != null) {
            callHandler.close();
            callHandler = null;
        }
    }

    /**
     * Set remote SDP info when receive answer
     * @param sdpInfo
     */
    void setRemoteAnswer(String sdpInfo) {
        if (callHandler != null) {
            callHandler.setRemoteAnswer(sdpInfo, null);
        }
    }

    /**
     * set remote ice
     * @param ice remote ice candidate
     */
    void setIceCandidate(IceCandidate ice) {
        if (callHandler != null) {
            callHandler.addIceCandidate(ice);
        }
    }

    /**
     * switch the call to speaker
     * @param on
     */
    void enableSpeaker(boolean on) {
        if (callHandler != null) {
            callHandler.enableSpeaker(on);
        }
    }

    /**
     * enable or disable audio
     * @param enabled
     */
    void enableAudio(boolean enabled) {
        if (callHandler != null) {
            callHandler.enableAudio(enabled);
        }
    }

    /**
     * switch camera
     */
    void switchCamera() {
        if (callHandler != null) {
            callHandler.switchCamera();
        }
    }

    /**
     * send dtmf
     * @param dtmf
     */
    void sendDTMF(String dtmf) {
        if (callHandler != null) {
            callHandler.sendDTMF(dtmf);
        }
    }

    /**
     * switch remote renderer.
     * @param renderer remote surfaceViewRenderer
     */
    void switchRemoteRenderer(SurfaceViewRenderer renderer) {
        if (callHandler != null) {
            callHandler.switchRemoteRenderer(renderer);
        }
    }

    private String audiocodec = null;
    private boolean AecEnable = false;
    private boolean NsEnable = false;
    private boolean AgcEnable = false;

    public void setAudiocodec(String audiocodec) {
        this.audiocodec = audiocodec;
    }

    public void setAecEnable(boolean aecEnable) {
        this.AecEnable = aecEnable;
    }

    public void setNsEnable(boolean nsEnable) {
        this.NsEnable = nsEnable;
    }

    public void setAgcEnable(boolean agcEnable) {
        this.AgcEnable = agcEnable;
    }
}
