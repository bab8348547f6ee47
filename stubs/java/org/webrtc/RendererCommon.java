// Stand-in for libwebrtc's renderer helpers: the scaling modes and the events type.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Events of a renderer; the stand-in draws no frames, so it reports none. */
    public interface RendererEvents {
    }
}
