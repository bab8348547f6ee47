// Stand-in for libwebrtc's camera capturer: which camera and format, no frames.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/** Captures from one camera of an enumerator and can switch to the next one. */
public class CameraVideoCapturer implements VideoCapturer {
    /** Camera events; the stand-in opens no camera, so it reports none. */
    public interface CameraEventsHandler {
    }

    private final CameraEnumerator enumerator;
    private String deviceName;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraVideoCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /** Moves to the enumerator's next camera; with a single camera nothing changes. */
    public void switchCamera() {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (!names.isEmpty()) {
            // Switches at once; libwebrtc's switchCamera takes a handler and completes
            // asynchronously.
            deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
        }
    }
}
