// Stand-in for libwebrtc's SurfaceView renderer: a SurfaceView keeping its render state.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A view that shows the frames of a video track; it must be initialised before use. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean hardwareScaler;
    private boolean mirror;
    private long frames;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the renderer to the shared context; a second init before release() throws. */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
        frames = 0;
    }

    public synchronized void release() {
        initialized = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        // Only stored; libwebrtc also requests a new layout here.
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Counts the frames drawn while initialised. */
    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (initialized) {
            frames++;
        }
    }
}
