// Stand-in for libwebrtc's peer connection factory: its options.
package org.webrtc;

public class PeerConnectionFactory {
    /** Bit 16 of the ignore mask keeps loopback addresses out of ICE gathering. */
    public static class Options {
        public int networkIgnoreMask;
    }
}
