/*
 * Shows the back camera's preview and runs a ZXing reader over each preview frame. startCamera and
 * surfaceCreated can happen in either order; mCamera and mSurfaceReady record which has happened,
 * and whichever comes second calls startPreview. The decoding itself only runs while the camera's
 * preview callback is set: a decode clears it and restartPreview sets it again. stopCamera clears
 * the callback, stops the preview and releases the camera, leaving mCamera null so startCamera can
 * open it again.
 */
package com.elnora.ydh.agents.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that decodes barcodes from its frames. A decoded result goes to the
 * {@link ResultHandler} once; decoding resumes with {@link #restartPreview()}.
 */
public class ZXingScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ZXingScannerView";

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final boolean mAutoFocus;
    /**
     * One reader serves every frame; it is reset after each attempt so no state carries over to
     * the next frame.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ResultHandler mResultHandler;
    /**
     * Null while no camera is open, which is why startCamera returns early when it is set: calling
     * startCamera twice opens the camera once.
     */
    private Camera mCamera;
    /**
     * Read when the camera opens and used to size every frame, since the preview size is never
     * changed here.
     */
    private Camera.Size mPreviewSize;
    /**
     * True from surfaceCreated until surfaceDestroyed; startCamera only starts the preview while
     * it holds.
     */
    private boolean mSurfaceReady;

    /**
     * @param autoFocus focus continuously when the camera supports it
     */
    public ZXingScannerView(Context context, boolean autoFocus) {
        super(context);
        mAutoFocus = autoFocus;
        getHolder().addCallback(this);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * Opens the back camera and decodes its frames; the preview shows once the surface exists.
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        if (mCamera == null) {
            Log.w(TAG, "startCamera: no back camera");
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only when asked for and listed by the camera; otherwise
        // the camera's own focus mode stays.
        if (mAutoFocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        mPreviewSize = parameters.getPreviewSize();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Only the shown image is turned; the frames passed to onPreviewFrame keep the camera's
        // orientation, which is why that method turns them itself in portrait.
        mCamera.setDisplayOrientation(portrait ? 90 : 0);
        mCamera.setPreviewCallback(this);
        // Without a surface yet, the preview waits for surfaceCreated to start it.
        if (mSurfaceReady) {
            startPreview();
        }
    }

    public void stopCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared first so no frame reaches onPreviewFrame while the camera is
        // being released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Decodes frames again after a result was handed on.
     */
    public void restartPreview() {
        // Only the callback was cleared after a result, so the preview is still running and
        // setting the callback again is enough.
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
    }

    private void startPreview() {
        try {
            // An IOException here is only logged; the camera stays open but no preview runs.
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 starts with the luminance plane, which is all the decoder needs.
        int width = mPreviewSize.width;
        int height = mPreviewSize.height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The display is turned by 90°, so the frame is turned the same way before decoding.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) lands at row x, column height-1-y of an image height pixels
                    // wide: a clockwise turn. With width 4 and height 2, pixel (1, 0) goes to
                    // index 1*2+2-0-1 = 3, row 1, column 1.
                    rotated[x * height + height - y - 1] = data[y * width + x];
                }
            }
            data = rotated;
            // Width and height swap after the turn: a 640x480 frame becomes 480 wide and 640 tall.
            width = height;
            height = mPreviewSize.width;
        }
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // A frame with no readable code, or one the luminance source rejects, is dropped; the
            // next frame tries again.
            return;
        } finally {
            mReader.reset();
        }
        // The callback is cleared before the handler runs, so a handler that calls restartPreview
        // at once is not undone afterwards.
        camera.setPreviewCallback(null);
        if (mResultHandler != null) {
            mResultHandler.handleResult(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open with its callback set, so a later surfaceCreated starts the
        // preview again.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
