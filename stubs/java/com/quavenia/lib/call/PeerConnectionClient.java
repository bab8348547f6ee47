// Stand-in for the call library's peer connection client: SDP and host candidates, no media.
package com.quavenia.lib.call;

import android.content.Context;
import android.util.Base64;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One peer connection. All clients queue their work on one executor thread and report events from it. */
public class PeerConnectionClient {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnectionClient");
        thread.setDaemon(true);
        return thread;
    });
    /** The loopback bit of {@link PeerConnectionFactory.Options#networkIgnoreMask}. */
    private static final int LOOPBACK_ADAPTER = 1 << 4;
    private static final String LOOPBACK = "127.0.0.1";

    /** The settings of a call; only those the stand-in acts on are kept. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoMaxBitrate;
        private final int videoWidth;
        private final int videoHeight;
        private final int videoFps;
        private final boolean audioCallEnabled;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean enableRtcEventLog,
                int videoWidth, int videoHeight, int videoMaxBitrate, int videoFps, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean tracing, boolean aecDump,
                boolean saveInputAudioToFile, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean audioCallEnabled, boolean useOpenSLES,
                Object dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoFps = videoFps;
            this.audioCallEnabled = audioCallEnabled;
        }
    }

    /** Events of the connection, reported on the executor thread. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onIceConnected();
        void onIceDisconnected();
        void onConnected();
        void onDisconnected();
        void onPeerConnectionClosed();
        void onPeerConnectionStatsReady(StatsReport[] reports);
        void onPeerConnectionError(String description);
    }

    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    private final SecureRandom random = new SecureRandom();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final StringBuilder dtmfSent = new StringBuilder();
    private PeerConnectionFactory.Options options;
    private AppRTCClient.SignalingParameters signalingParameters;
    private VideoCapturer videoCapturer;
    private SessionDescription localDescription;
    private boolean connected;
    private boolean closed;
    private boolean audioEnabled;
    private boolean videoEnabled = true;
    private Integer videoMaxBitrate;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters parameters,
                                PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        audioEnabled = parameters.audioCallEnabled;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // Only the options are kept here and no libwebrtc factory is created; of them only the
        // loopback bit of the ignore mask is read later, when host addresses are listed.
        executor.execute(() -> this.options = options);
    }

    /** The capturer, when video is on, starts at the parameters' format. */
    public void createPeerConnection(VideoSink localRender, VideoSink remoteSink, VideoCapturer videoCapturer,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(() -> {
            this.signalingParameters = signalingParameters;
            if (parameters.videoCallEnabled && videoCapturer != null) {
                this.videoCapturer = videoCapturer;
                videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
            }
        });
    }

    /** Reports the offer, then a host candidate for each address of the machine, 127.0.0.1 last. */
    public void createOffer() {
        executor.execute(() -> {
            if (signalingParameters == null || closed) {
                return;
            }
            String ufrag = token(4);
            localDescription = new SessionDescription(SessionDescription.Type.OFFER, offer(ufrag));
            events.onLocalDescription(localDescription);
            // Unlike libwebrtc, which gathers candidates asynchronously and also asks the ICE
            // servers for reflexive and relay candidates, this stub reports only host candidates
            // built from the local interfaces, right after the offer, and never uses the signaling
            // ICE servers.
            List<String> addresses = localAddresses();
            for (int i = 0; i < addresses.size(); i++) {
                events.onIceCandidate(new IceCandidate("audio", 0, "candidate:" + (i + 1) + " 1 udp "
                        + ((126 << 24) | ((65535 - i) << 8) | 255) + " " + addresses.get(i) + " "
                        + (49152 + random.nextInt(16384)) + " typ host generation 0 ufrag " + ufrag));
            }
        });
    }

    /** The remote answer to the offer makes the connection. */
    public void setRemoteDescription(SessionDescription sdp) {
        // Unlike libwebrtc, where the ICE and connection events follow successful connectivity
        // checks, this stub reports them as soon as a description with text arrives after an
        // offer, without checking its type or content.
        executor.execute(() -> {
            if (closed || localDescription == null || sdp.description == null) {
                events.onPeerConnectionError("Cannot set the remote description");
                return;
            }
            connected = true;
            events.onIceConnected();
            events.onConnected();
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        // Remote candidates are only collected here; no connectivity check uses them.
        executor.execute(() -> remoteCandidates.add(candidate));
    }

    public void setAudioEnabled(boolean enable) {
        // Only the flag changes; with no media tracks, nothing is muted or unmuted.
        executor.execute(() -> audioEnabled = enable);
    }

    public void setVideoEnabled(boolean enable) {
        executor.execute(() -> videoEnabled = enable);
    }

    public void switchCamera() {
        executor.execute(() -> {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera();
            }
        });
    }

    /** Tones are sent only while connected. */
    public void sendDTMF(String tones) {
        executor.execute(() -> {
            if (connected) {
                dtmfSent.append(tones);
            }
        });
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        executor.execute(() -> {
            if (videoCapturer != null) {
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /** Caps the video sender's bitrate (kbps); null removes the cap. */
    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
        // Only the value is kept; no sender's encoding parameters change.
        executor.execute(() -> videoMaxBitrate = maxBitrateKbps);
    }

    public void close() {
        executor.execute(() -> {
            if (closed) {
                return;
            }
            closed = true;
            connected = false;
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
            events.onPeerConnectionClosed();
        });
    }

    /** An audio section and, for a video call, a video section, bundled on one ICE transport. */
    private String offer(String ufrag) {
        boolean video = parameters.videoCallEnabled;
        String transport = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + token(18) + "\r\n";
        String sdp = "v=0\r\no=- " + random.nextInt(Integer.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE audio" + (video ? " video" : "") + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n" + transport + "a=mid:audio\r\na=sendrecv\r\na=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n";
        if (video) {
            sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" + transport + "a=mid:video\r\na="
                    + (videoCapturer != null ? "sendrecv" : "recvonly") + "\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n";
        }
        return sdp;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The addresses of the machine's running interfaces; loopback ones unless the options ignore them. */
    private List<String> localAddresses() {
        boolean loopback = options == null || (options.networkIgnoreMask & LOOPBACK_ADAPTER) == 0;
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    String host = address.getHostAddress().replaceFirst("%.*", "");
                    if (nif.isUp() && !address.isLinkLocalAddress() && !host.equals(LOOPBACK)
                            && (loopback || !address.isLoopbackAddress())) {
                        addresses.add(host);
                    }
                }
            }
        } catch (SocketException e) {
            events.onPeerConnectionError("Cannot list network interfaces: " + e.getMessage());
        }
        if (loopback) {
            addresses.add(LOOPBACK);
        }
        return addresses;
    }
}
