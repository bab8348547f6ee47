/*
 * Runs the media side of one WebRTC call on Android around a PeerConnectionClient, and reports
 * connection progress to a PeerStatusListener. The expected order is: construct, optionally call
 * initVideoRenderers, then initPeerConnectionFactory, then startCall, which creates the peer
 * connection, the local offer and the audio manager. Events from the client are posted to the main
 * looper. There the local SDP and local ICE candidates are gathered, and they are passed to the
 * listener once through onIceCompleted. setRemoteAnswer and addIceCandidate feed the remote side
 * in. close posts a teardown that releases the client, the renderers and the audio manager.
 */
package com.quavenia.im.kurento;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.lib.call.AppRTCAudioManager;
import com.quavenia.lib.call.AppRTCClient;
import com.quavenia.lib.call.PeerConnectionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * This class is the central hub for PeerConnectionClient lifecycle
 * management.
 */
public class CallHandler implements PeerConnectionClient.PeerConnectionEvents{

    /**
     * Local preview surface, drawn above the fullscreen one; its mirroring follows isFrontFacing,
     * and disconnect releases it and sets it to null.
     */
    private SurfaceViewRenderer pipRenderer;
    private SurfaceViewRenderer fullscreenRenderer;

    /**
     * Created in initPeerConnectionFactory and set to null by disconnect; callConnected and
     * callDisconnected return early once it is null, so events that arrive after teardown do not
     * reach the listener.
     */
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Passed to the signaling parameters and to setSwappedFeeds when the peer connection is built.
     */
    private boolean isInitiator = false;
    /**
     * Set by createCameraCapturer from the camera it opened, and toggled after each switchCamera
     * so the preview mirroring follows it.
     */
    private boolean isFrontFacing = true;
    /**
     * Written only in tasks posted to the main looper, from onConnected and onDisconnected.
     */
    private boolean iceConnected;
    private boolean videoEnabled = false;
    /**
     * Guard so the listener gets onIceCompleted at most once for the life of this handler; nothing
     * resets it.
     */
    private boolean iceCompleted = false;

    /**
     * callback from CallHandle.
     */
    interface PeerStatusListener {
        /**
         * Ice Connected
         */
        void onIceConnected();

        /**
         * Ice completed
         * @param description localSdp
         * @param iceCandidates local ice candidate list
         */
        void onIceCompleted(SessionDescription description, List<IceCandidate> iceCandidates);

        /**
         * on ice disconnect
         * @param description state description
         */
        void onIceDisconnected(String description);

        /**
         * on peerconnection close.
         */
        void onClosed();
    }

    /**
     * Every use checks it for null, so a handler without a listener still runs but reports
     * nothing.
     */
    private PeerStatusListener listener = null;

    /**
     * The peer connection keeps these two sinks for its whole life, while the real renderer behind
     * each can be swapped or cleared; with a null target, frames are dropped.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();

    /**
     * Stays false here; it feeds the connection parameters and decides whether networkIgnoreMask
     * is cleared.
     */
    private boolean loopback = false;

    private VideoFileRenderer videoFileRenderer;
    private Context context = null;
    private AppRTCAudioManager audioManager = null;

    /**
     * Camera2 capture is chosen on API 21 and above, Camera1 below.
     */
    private boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * One EGL context shared by both renderers, by any renderer passed to switchRemoteRenderer,
     * and by the PeerConnectionClient.
     */
    private EglBase eglBase = null;

    /**
     * Bound to the main looper; client callbacks and view changes are posted here so shared state
     * is touched from one thread.
     */
    private Handler mainHandler;

    /**
     * The same list instance is handed to the listener in onIceCompleted, so candidates added
     * later also show up in it.
     */
    private List<IceCandidate> localCandidates = new CopyOnWriteArrayList<>();
    /**
     * Filled in onLocalDescription and passed to the listener as the local SDP.
     */
    private SessionDescription localOffer = null;

    /**
     * Creating the EGL context here means renderers can be initialized before the factory exists.
     */
    CallHandler(Context context, PeerStatusListener listener) {
        this.context = context;
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
        eglBase = EglBase.create();
    }

    /**
     * init video renderer
     * @param pip local video
     * @param fullscreen remote video
     */
    public void initVideoRenderers(SurfaceViewRenderer pip, SurfaceViewRenderer fullscreen) {
        // Both are stored even when null; later code checks them before use, except the visibility
        // task in enableVideo and setSwappedFeeds.
        this.pipRenderer = pip;
        this.fullscreenRenderer = fullscreen;

        if (pip != null) {
            // Initialized with the shared EGL context and no renderer events listener.
            pipRenderer.init(eglBase.getEglBaseContext(), null);
            pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            // Puts the preview surface above the fullscreen surface so the two can overlap.
            pipRenderer.setZOrderMediaOverlay(true);
            pipRenderer.setEnableHardwareScaler(true /* enabled */);
        }

        if (fullscreenRenderer != null) {
            fullscreenRenderer.init(eglBase.getEglBaseContext(), null);
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            fullscreenRenderer.setEnableHardwareScaler(true /* enabled */);

        }

    }

    /**
     * Must run before startCall, because startPeerConnection reads peerConnectionParameters and
     * peerConnectionClient. Renderers set earlier get their visibility from videoEnabled.
     */
    void initPeerConnectionFactory(boolean isInitiator,
                                   boolean videoEnabled,
                                   String audiocodec,
                                   boolean chEnable,
                                   boolean nsEnable,
                                   boolean agcEnable) {
        this.isInitiator = isInitiator;
        this.videoEnabled = videoEnabled;

        // Audio is always requested, even for a video call.
        final boolean enableAudio = true;

        // The echo-cancellation, AGC and noise-suppression flags are passed inverted. For example,
        // chEnable of true puts false in that position. All arguments other than videoEnabled,
        // loopback, audiocodec, tracing and those three flags are constants.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(videoEnabled, loopback, false,
                320, 240,
                0, 320, null, false, false,
                6, audiocodec,
                false, tracing,
                false, false,
                 !chEnable, !agcEnable, !nsEnable, enableAudio, false, null
        );

        // This handler is passed as the event sink, so the PeerConnectionEvents methods below
        // receive the client's callbacks.
        peerConnectionClient = new PeerConnectionClient(context, eglBase,
                 peerConnectionParameters, this);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Only in loopback mode is the network ignore mask cleared, so no network interfaces are
        // skipped.
        if (loopback) {
            options.networkIgnoreMask = 0;
        }
        peerConnectionClient.createPeerConnectionFactory(options);

        // Video views are hidden with GONE for an audio-only call.
        if (pipRenderer != null) {
            pipRenderer.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isConnected() {
        return iceConnected;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * enable video
     * @param enable boolean, true -- enable
     */
    public void enableVideo(final boolean enable) {
        // The flag changes only when a client exists, but the renderer visibility below is updated
        // either way.
        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(enable);
            videoEnabled = enable;
        }
        // Visibility is changed in a posted task so the views are touched on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pipRenderer.setVisibility(enable ? View.VISIBLE : View.GONE);
                fullscreenRenderer.setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * switch camera
     */
    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
            // The mirror flag flips 500 ms later, whether or not the switch succeeded. For
            // example, from the front camera, isFrontFacing goes true to false and the preview
            // stops mirroring.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFrontFacing = !isFrontFacing;
                    if (pipRenderer != null) {
                        pipRenderer.setMirror(isFrontFacing);
                    }
                }
            }, SWITCH_CAMERA_TIMEOUT);
        }
    }

    /**
     * send dtmf info
     * @param dtmf
     */
    public void sendDTMF(String dtmf) {
        if(peerConnectionClient != null) {
            peerConnectionClient.sendDTMF(dtmf);
        }
    }

    /**
     * change video capture resolution.
     * @param width width
     * @param height height
     * @param framerate fps
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (peerConnectionClient != null) {
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * enable or disable audio
     * @param enabled
     */
    public void enableAudio(boolean enabled) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setAudioEnabled(enabled);
        }

        // The microphone is muted through the audio manager as well as by disabling the audio
        // track, once startCall has created the manager.
        if (audioManager != null) {
            audioManager.setMicrophoneMute(!enabled);
        }
    }

    /**
     * put the call audio to speaker.
     * @param toSpeaker
     */
    public void enableSpeaker(boolean toSpeaker) {
        if (audioManager != null) {
            // While a wired headset is selected, speaker requests are ignored.
            if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                return;
            }

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(toSpeaker);
            }
        }

    }

    /**
     * close the connection to Kms.
     */
    void close() {
        // Teardown is posted, so it runs after main-thread tasks already queued, such as pending
        // event handling.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Calls after the first do nothing, because startPeerConnection returns once audioManager
     * exists.
     */
    void startCall() {
        startPeerConnection();
    }

    /**
     * set remote sdp and ice candidate.
     * @param sdp remote sdp
     * @param remoteCandidates ice candidate list if any
     */
    void setRemoteAnswer(String sdp, List<IceCandidate> remoteCandidates) {
        // The description is always applied as an ANSWER. This needs initPeerConnectionFactory to
        // have run and close not yet to have cleared the client.
        peerConnectionClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        // With a null list, only the remote description is set; candidates can still come later
        // through addIceCandidate.
        if (remoteCandidates == null) {
            return;
        }
        for (IceCandidate candidate: remoteCandidates) {
            peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }

    /**
     * add into ice candidate.
     * @param candidate ice candidat
     */
    void addIceCandidate(IceCandidate candidate) {
        // A null candidate is ignored rather than passed to the client.
        if (candidate == null) {
            return;
        }
        peerConnectionClient.addRemoteIceCandidate(candidate);
    }

    /**
     * start the peer connection.
     */
    private void startPeerConnection() {
        JXLog.d("[Callhandler.startPeerConnection] START ");
        // audioManager doubles as the started flag: it is non-null only between a start and
        // disconnect.
        if (audioManager != null) {
            return;
        }

        // The peer connection and offer are created before audio routing is set up.
        initPeerConnection();

        audioManager = AppRTCAudioManager.create(context);
        // Video calls default to the loudspeaker and audio-only calls to the earpiece.
        if(videoEnabled) {
            audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } else {
            audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        }

        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                JXLog.d("onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + audioDevice);
            }
        });
    }

    /**
     * init peerconnection
     */
    private void initPeerConnection() {
        VideoCapturer videoCapturer = null;
        // A capturer is made only for video calls; it stays null if no camera can be opened.
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
            setSwappedFeeds(isInitiator);
        }

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // ICE servers are added only when the config has both URLs and the username and password.
        // Otherwise the list stays empty and only host candidates are possible. Both servers share
        // the same credentials.
        if (JXConfigManager.getInstance().getMcsICE() != null) {
            Server.McsICE mcsICE = JXConfigManager.getInstance().getMcsICE();
            if (!StringUtil.isNullOrEmpty(mcsICE.turn) &&
                    !StringUtil.isNullOrEmpty(mcsICE.stun) &&
                    !StringUtil.isNullOrEmpty(mcsICE.username) &&
                    !StringUtil.isNullOrEmpty(mcsICE.password)) {
                PeerConnection.IceServer stun = new PeerConnection.IceServer(
                        mcsICE.stun, mcsICE.username, mcsICE.password);
                PeerConnection.IceServer turn = new PeerConnection.IceServer(
                        mcsICE.turn, mcsICE.username, mcsICE.password);
                iceServers.add(stun);
                iceServers.add(turn);
            }
        }

        JXLog.d("[Callhandler.initPeerConnection] ICE SERVER =  " + iceServers);

        AppRTCClient.SignalingParameters parameters = new AppRTCClient.SignalingParameters(iceServers, isInitiator);
        peerConnectionClient.createPeerConnection(localProxyVideoSink,
                remoteProxyRenderer, videoCapturer, parameters);

        // An offer is created whether or not this side is the initiator, so the remote side's
        // reply always arrives through setRemoteAnswer as an answer.
        peerConnectionClient.createOffer();
    }

    /**
     * close peerconnection.
     */
    private void disconnect() {
        // Sink targets are cleared before the renderers are released, so frames still in flight
        // are dropped instead of reaching released surfaces.
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (videoFileRenderer != null) {
            videoFileRenderer.release();
            videoFileRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        // Stopping the audio manager and setting it to null lets a later startPeerConnection pass
        // its started check.
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
    }

    /**
     * Tries front-facing cameras first, then any other camera, and returns the first capturer that
     * can be created; null if none.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);
                if (videoCapture != null) {
                    isFrontFacing = true;
                    return videoCapture;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);
                if (videoCapture != null) {
                    isFrontFacing = false;
                    return videoCapture;
                }
            }
        }

        return null;
    }

    /**
     * The enumerator follows useCamera2; a null result leaves the call without local video.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        if (videoCapturer == null) {
            return null;
        }

        return videoCapturer;
    }

    /**
     * connected to peer
     */
    private void callConnected() {

        // No listener event is sent once disconnect has dropped the client.
        if (peerConnectionClient == null) {
            return;
        }

        // The sinks are routed to the renderers again once the connection is up.
        if (peerConnectionParameters.videoCallEnabled) {
            setSwappedFeeds(false /* isSwappedFeeds */);
        }
        if (listener != null) {
            listener.onIceConnected();
        }
    }

    /**
     * callback when session is closed.
     */
    private void callClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * ice disconnected.
     * @param error error description
     */
    private void callDisconnected(String error) {
        if (peerConnectionClient == null) {
            return;
        }
        if (listener != null) {
            listener.onIceDisconnected(error);
        }
    }

    /**
     * ice completed.
     */
    private void iceCompleted() {
        // Fires at most once; later triggers from onIceCandidate are ignored.
        if (listener != null && !iceCompleted) {
            listener.onIceCompleted(localOffer, localCandidates);
            iceCompleted = true;
        }
    }

    // Routes local video to the PiP renderer and remote video to the fullscreen renderer.
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        localProxyVideoSink.setTarget(pipRenderer);
        remoteProxyRenderer.setTarget(fullscreenRenderer);
        fullscreenRenderer.setMirror(false);
        pipRenderer.setMirror(true);
    }

    /**
     * Sits between the peer connection and a changeable renderer. onFrame and setTarget are
     * synchronized, so a frame never goes to a target that is being replaced.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Delay in milliseconds before the mirroring is updated after a camera switch.
     */
    private static final int SWITCH_CAMERA_TIMEOUT = 500;

    /**
     * Passed to the connection parameters as the tracing flag.
     */
    private static final boolean tracing = false;
    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Callbacks that touch state are routed to the UI thread.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The SDP is stored on the main thread, and a max video bitrate is applied only for video
        // calls with a positive limit.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Store local sdp.
                localOffer = sdp;

                if (peerConnectionParameters.videoCallEnabled && peerConnectionParameters.videoMaxBitrate > 0) {
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        JXLog.d("[CallHandler.onIceCandidate] ice = " + candidate);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A loopback candidate after at least two candidates is taken as the end of gathering.
                localCandidates.add(candidate);
                // For example, a first candidate holding that address gives a size of 1, so
                // nothing happens; a third one gives a size of 3 and triggers completion. If no
                // candidate holds it, onIceCompleted is never called.
                if (localCandidates.size() >= 2 && candidate.toString().contains("127.0.0.1")) {
                    iceCompleted();
                }
            }
        });
    }

    /**
     * Removed candidates are not taken out of localCandidates.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    /**
     * Only logged; connection state is tracked through onConnected and onDisconnected.
     */
    @Override
    public void onIceConnected() {
        JXLog.d("[CallHandler.oniceConnected]");
    }

    @Override
    public void onIceDisconnected() {
        JXLog.d("[CallHandler.onIceDisconnected]");
    }

    @Override
    public void onConnected() {
        JXLog.d("[CallHandler.onConnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set before callConnected so isConnected already reports true when the listener
                // runs.
                iceConnected = true;
                callConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        JXLog.d("[CallHandler.onDisconnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                iceConnected = false;
                // The listener receives the fixed text "failed" for a lost connection.
                callDisconnected("failed");
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        JXLog.d("[CallHandler.onPeerConnectionClosed]");
        // Only forwards to the listener; resources are freed by close, not here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callClosed();
            }
        });
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        JXLog.d("[CallHandler.onPeerConnectionStatsReady] reports = "+ reports);
    }

    @Override
    public void onPeerConnectionError(final String description) {
        JXLog.d("[CallHandler.onPeerConnectionError] description = " + description);
        // The listener hears of an error as of a lost connection, with the error's description.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the same path as a lost connection, so it is skipped once the client has
                // been dropped.
                callDisconnected(description);
            }
        });
    }

    /**
     * switch remote renderer.
     * @param renderer
     */
    public void switchRemoteRenderer(SurfaceViewRenderer renderer) {
        // A null renderer skips initialization, and the target below is cleared, so remote frames
        // are dropped.
        if (renderer != null) {
            try {
                renderer.init(eglBase.getEglBaseContext(), null);
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                renderer.setEnableHardwareScaler(true /* enabled */);
            } catch (Exception e) {
                // A renderer that is already initialized is only logged and still becomes the
                // target, but its scaling settings are left as they were.
                if(e.getMessage().contains("Already initialized")) {
                    JXLog.d("[CallHandle.switchRemoteRenderer] renderer already initialized");
                } else {
                    JXLog.e("[CallHandle.switchRemoteRenderer] switch exception", e);
                }

            }
        }

        // Replacing the target does not release the previous remote renderer.
        remoteProxyRenderer.setTarget(renderer);
    }

}
