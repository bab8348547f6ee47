/*
 * Shows a camera scanner and a manual entry box, toggled by two icons, and hands each scanned or
 * typed barcode to the host activity's OnBarcodeListener. Two flags govern the camera:
 * isOpenCamera becomes true once permission is known and the scanner view exists, and isStopCamera
 * records whether the preview is stopped. startCamera runs only while the fragment is resumed,
 * visible, user-visible and in scanner mode, and it is retried from onResume, from permission
 * callbacks and on switching to scanner mode. After each decode, InnerHandler restarts the preview
 * 1500 ms later on the main thread.
 */
package com.elnora.ydh.agents.ui.activity.scanner;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.hugo.android.scanner.BeepManager;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.elnora.ydh.agents.R;
import com.elnora.ydh.agents.app.AppApplication;
import com.elnora.ydh.agents.app.PermissionManager;
import com.elnora.ydh.agents.base.BaseSimpleFragment;
import com.elnora.ydh.agents.data.event.PermissionEvent;
import com.elnora.ydh.agents.ui.view.ZXingScannerView;
import com.elnora.ydh.agents.utils.simple.AndroidUtils;
import com.elnora.ydh.agents.utils.simple.StringUtils;
import com.elnora.ydh.agents.utils.simple.ToastUtils;
import com.elnora.ydh.hybrid.PermissionActivity;
import com.elnora.ydh.hybrid.interfaces.OnBarcodeListener;
import com.elnora.ydh.hybrid.utils.PermissionCheckListener;
import com.elnora.ydh.hybrid.utils.PermissionCheckUtils;
import com.elnora.ydh.hybrid.utils.YDHLog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class BarcodeScannerFragment extends BaseSimpleFragment implements View.OnClickListener, ZXingScannerView.ResultHandler {

    private static final String TAG = "BarcodeScannerFragment";
    /**
     * Argument key written by newInstance and read in onAttach.
     */
    private static final String KEY = "tip";
    private static final String KEY2 = "granted";
    /**
     * Read from the arguments in onAttach and applied to the tip view in initListener when not
     * empty.
     */
    private String mTip;
    private EditText etBarcode;
    private Button btnOK;
    private BeepManager beepManager;
    /**
     * Set only when the host context implements OnBarcodeListener; while null, results are
     * dropped.
     */
    private OnBarcodeListener mOnBarcodeListener;
    private View editContainer;
    private ZXingScannerView mScannerView;
    private View scannerContainer;
    private ImageView ivWrite;
    private ImageView ivCamera;
    /**
     * Starts true (stopped) so the first startCamera passes its guard; stopCamera and startCamera
     * each flip it only when they act, so repeated calls are no-ops.
     */
    private boolean isStopCamera = true;
    private TextView mScanTipView;

    /**
     * Static and weakly referencing the fragment, so a delayed message still queued does not keep
     * the fragment reachable; bound to the main looper so restarting the preview runs on the UI
     * thread.
     */
    public static class InnerHandler extends Handler {

        public static final int MSG_RESTART_CAMERA = 1;

        public InnerHandler(BarcodeScannerFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        private final WeakReference<BarcodeScannerFragment> weakReference;

        @Override
        public void handleMessage(@NonNull Message msg) {
            BarcodeScannerFragment fragment = weakReference.get();
            // The fragment may already be collected; the message is then ignored.
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RESTART_CAMERA: {
                    Log.d(TAG, "handleMessage: ");
                    fragment.restartPreviewAfterDelay();
                    break;
                }
            }
        }
    }

    /**
     * Created in initListener; handleResult checks for null in case a result arrives before that.
     */
    private InnerHandler innerHandler;


    /**
     * The tip goes into the arguments, which the framework restores when it recreates the
     * fragment.
     */
    public static BarcodeScannerFragment newInstance(String tip) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY, tip);
        BarcodeScannerFragment fragment = new BarcodeScannerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int initLayout() {
        return R.layout.fragment_barcode_scanner;
    }

    public String getBarcode() {
        return null;
    }

    public String getBarcodeScanner() {
        // Trimmed text of the entry box, or null before the views are bound.
        return etBarcode == null ? null : etBarcode.getText().toString().trim();
    }

    /**
     * Before the tip view is bound the call changes nothing, not even mTip.
     */
    public void setScanTip(String tip) {
        if (mScanTipView != null) {
            mTip = tip;
            mScanTipView.setText(tip);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBarcodeListener) {
            mOnBarcodeListener = (OnBarcodeListener) context;
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTip = bundle.getString(KEY, null);
        }
    }

    /**
     * Stops the camera, removes the old scanner view and adds a fresh one, then sets isOpenCamera
     * so startCamera can proceed; the start still depends on the visibility checks.
     */
    public void resetSurface() {
        stopCamera();
        if (mScannerView != null) {
            ((FrameLayout) findViewById(R.id.viewFinderContainer)).removeView(mScannerView);
        }
        addScannerView();
        isOpenCamera = true;
        startCamera();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionEvent(PermissionEvent event) {
        // Only the camera permission is handled; events for other permissions are ignored.
        if (event.getData().equals(Manifest.permission.CAMERA)) {
            isOpenCamera = true;
            // isAdded guards against an event arriving while the fragment is detached; a view that
            // already exists is reused.
            if (mScannerView == null && isAdded()) {
                addScannerView();
            }
            startCamera();
        }
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    /**
     * False until the camera permission is granted and a scanner view is added; both startCamera
     * and stopCamera return at once while it is false.
     */
    private boolean isOpenCamera;

    @Override
    protected void initListener() {
        editContainer = findViewById(R.id.editContainer);
        etBarcode = (EditText) findViewById(R.id.etBarcode);
        mScanTipView = (TextView) findViewById(R.id.scanTip);
        if (!TextUtils.isEmpty(mTip)) {
            mScanTipView.setText(mTip);
        }
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivCamera.setOnClickListener(this);
        scannerContainer = findViewById(R.id.barcodeScannerContainer);
        ivWrite = (ImageView) findViewById(R.id.ivWrite);
        ivWrite.setOnClickListener(this);
        // Plays the beep and vibration for each decoded barcode.
        beepManager = new BeepManager(getActivity());
        innerHandler = new InnerHandler(this);
        // Without permission it is asked for once; a grant adds the view through the permission
        // event, a denial leaves manual entry only.
        if (EasyPermissions.hasPermissions(getContext(), PermissionManager.PERMISSION_CAMERA)) {
            addScannerView();
            isOpenCamera = true;
            startCamera();
        } else {
            PermissionCheckUtils.checkCameraPermissions((PermissionActivity) getActivity(), null);
        }
    }

    /**
     * Each call adds a new view to the container, so callers check mScannerView for null before
     * calling, except resetSurface, which stops and removes the old view first.
     */
    private void addScannerView() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.viewFinderContainer);
        // Example for the height below: a 2400 px screen with an 80 px status bar and a 120 px
        // navigation bar gives (2400 - 80 - 120) * 1.0 = 2200 px.
        mScannerView = new ZXingScannerView(getActivity(), true);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // 预览高度为屏幕高度减去状态栏和导航栏
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width
                , (int) ((height - AndroidUtils.getStatusBarHeight(getActivity()) - AndroidUtils.getNavigationBarHeight(getActivity())) * LIMIT));
        params.gravity = Gravity.TOP;
        frameLayout.addView(mScannerView, params);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged: hidden=" + hidden);
        // Hiding clears the entry box and releases the camera; showing checks the permission
        // again, and a denial leaves only manual entry.
        if (hidden) {
            requestFocus();
            stopCamera();
        } else {
            PermissionCheckUtils.checkCameraPermissions((PermissionActivity) getActivity(),
                    new PermissionCheckListener() {
                        @Override
                        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                            // The view is added only if none exists yet, since addScannerView
                            // always adds a new one.
                            isOpenCamera = true;
                            if (mScannerView == null) {
                                addScannerView();
                            }
                            startCamera();
                        }

                        @Override
                        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

                        }
                    });
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onHiddenChanged: onResume");
        // Posted: on the first resume the view is not attached to the window yet, so isVisible()
        // is still false and startCamera would do nothing.
        getView().post(this::startCamera);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onHiddenChanged: onPause");
        // The preview is released whenever the fragment is paused, so onResume has to start it
        // again.
        stopCamera();
    }

    /**
     * Returns early if the camera was never opened or is already stopped.
     */
    public void stopCamera() {
        Log.d(TAG, "stopCamera: isOpenCamera=" + isOpenCamera + ",isStopCamera=" + isStopCamera);
        if (!isOpenCamera) {
            return;
        }
        if (isStopCamera) {
            return;
        }
        isStopCamera = true;
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    /**
     * Returns early if the camera is not ready or already running, so repeated calls from
     * onResume, permission callbacks and mode switches start it at most once.
     */
    public void startCamera() {
        Log.d(TAG, "startCamera: isOpenCamera=" + isOpenCamera + ",isStopCamera=" + isStopCamera);
        if (!isOpenCamera) {
            return;
        }
        if (!isStopCamera) {
            return;
        }

        boolean userVisibleHint = getUserVisibleHint();
        boolean isVisible = isVisible();
        boolean isResumed = isResumed();
        boolean isScannerVisible = false;
        if (scannerContainer != null && scannerContainer.getVisibility() == View.VISIBLE) {
            isScannerVisible = true;
        }
        Log.d(TAG, "startCamera: userVisibleHint=" + userVisibleHint + ",visible=" + isVisible + ",resumed=" + isResumed + ",isVisible="+isScannerVisible);
        // For example, in manual entry mode scannerContainer is GONE, so the camera stays off
        // until ivCamera switches back to scanner mode.
        if (!userVisibleHint || !isResumed || !isVisible || !isScannerVisible) {
            return;
        }
        // Marked running before the view starts, so a second call made meanwhile returns at the
        // guard above.
        isStopCamera = false;
        if (mScannerView != null) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnOK: {
                // Trimmed, so "  123 " is sent as "123", and whitespace alone shows the hint toast
                // instead.
                String barcode = etBarcode.getText().toString().trim();
                if (StringUtils.hasText(barcode)) {
                    if (mOnBarcodeListener != null) { // 同步的
                        mOnBarcodeListener.onBarcodeUpdate(barcode);
                    }
                    // The keyboard is hidden only after a barcode was sent.
                    AndroidUtils.hideInputMethod(AppApplication.getAppApplication().getApplicationContext(), etBarcode);
                } else {
                    ToastUtils.showLongToast(getString(R.string.tips_barcode));
                }
                break;
            }
            case R.id.ivCamera: {
                // Switches to scanner mode.
                inVisibleWrite();
                break;
            }
            case R.id.ivWrite: {
                // Switches to manual entry mode.
                inVisibleCamera();
                break;
            }
        }
    }

    /**
     * The scanner container is made visible before startCamera, because startCamera refuses to
     * start while that container is not visible.
     */
    private void inVisibleWrite() {
        if (editContainer.getVisibility() != View.GONE) {
            editContainer.setVisibility(View.GONE);
        }
        if (scannerContainer.getVisibility() != View.VISIBLE) {
            scannerContainer.setVisibility(View.VISIBLE);
        }
        startCamera();
    }

    private void inVisibleCamera() {
        // Any old text is cleared so the user starts with an empty field.
        etBarcode.setText("");
        if (editContainer.getVisibility() != View.VISIBLE) {
            editContainer.setVisibility(View.VISIBLE);
        }
        if (scannerContainer.getVisibility() != View.GONE) {
            scannerContainer.setVisibility(View.GONE);
        }
        etBarcode.setFocusable(true);
        etBarcode.setFocusableInTouchMode(true);
        etBarcode.requestFocus();
    }

    /**
     * Share of the usable screen height given to the preview; 1.0 uses all of it.
     */
    public static final double LIMIT = 1.0;

    @Override
    public void handleResult(Result result) {
        boolean userVisibleHint = getUserVisibleHint();
        boolean isResumed = isResumed();
        boolean isVisible = isVisible();
        boolean isScannerVisible = false;
        if (scannerContainer != null && scannerContainer.getVisibility() == View.VISIBLE) {
            isScannerVisible = true;
        }
        Log.d(TAG, "handleResult: ");
        if (innerHandler != null) {
            // The restart is queued before the visibility check, so the preview resumes after 1500
            // ms even when the result is not delivered.
            innerHandler.sendEmptyMessageDelayed(InnerHandler.MSG_RESTART_CAMERA, 1500L);
        }
        // The same four conditions as in startCamera; a decode that arrives while the fragment is
        // hidden, paused or in manual mode is dropped.
        if (userVisibleHint && isResumed && isVisible && isScannerVisible) {
            // ResultParser turns the raw zxing result into a parsed result whose text is sent on.
            String barcode = ResultParser.parseResult(result).toString();
            YDHLog.Logd(TAG, "handleDecode: barcode:" + barcode);
            onBarcodeUpdate(barcode);
        }
    }

    /**
     * Beeps, clears the entry box, then calls the host synchronously with the barcode.
     */
    public void onBarcodeUpdate(String barcode) {
        if (beepManager != null) {
            beepManager.playBeepSoundAndVibrate();
        }
        requestFocus();
        if (mOnBarcodeListener != null) { // 同步的
            mOnBarcodeListener.onBarcodeUpdate(barcode);
        }
    }

    /**
     * Clears the text at once but takes focus only after 500 ms.
     */
    public void requestFocus() {
        etBarcode.setText("");
        etBarcode.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟请求焦点
                etBarcode.setFocusable(true);
                etBarcode.setFocusableInTouchMode(true);
                etBarcode.requestFocus();
            }
        }, 500);
    }

    /**
     * 重新开始预览
     */
    public void restartPreviewAfterDelay() {
        // Called from InnerHandler after the delay set in handleResult; does nothing if no scanner
        // view exists.
        if (mScannerView != null) {
            mScannerView.restartPreview();
        }
    }
}
