// Stand-in for the call library's signalling client: its connection parameters.
package com.quavenia.lib.call;

import org.webrtc.PeerConnection;

import java.util.List;

/** The SDK signals over XMPP itself and only uses the parameters. */
public interface AppRTCClient {
    /** The ICE servers and the role a peer connection is set up with. */
    class SignalingParameters {
        final List<PeerConnection.IceServer> iceServers;
        final boolean initiator;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator) {
            this.iceServers = iceServers;
            this.initiator = initiator;
        }
    }
}
