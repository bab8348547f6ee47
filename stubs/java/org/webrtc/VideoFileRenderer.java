// Stand-in for libwebrtc's video-to-file renderer: nothing creates one, so there is nothing to close.
package org.webrtc;

public class VideoFileRenderer {
    public void release() {
    }
}
