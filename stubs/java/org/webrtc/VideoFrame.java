// Stand-in for libwebrtc's video frame: the stand-in engine carries no media.
package org.webrtc;

public class VideoFrame {
}
