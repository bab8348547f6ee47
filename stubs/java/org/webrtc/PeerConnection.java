// Stand-in for libwebrtc's peer connection types: the ICE server entry.
package org.webrtc;

public class PeerConnection {
    /** A STUN or TURN server with its credentials. */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri;
        }
    }
}
