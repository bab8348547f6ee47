// Stand-in for libwebrtc's video sink: a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
