// Stand-in for libwebrtc's video capturer: capture state only.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);
}
