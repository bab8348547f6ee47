/*
 * Hosts the single scanning fragment and acts as its OnBarcodeListener: every barcode the fragment
 * reports is passed straight on to whatever OnBarcodeUpdateListener was registered through
 * setOnBarcodeUpdateListener. The fragment is added once with its class name as tag and found
 * again by that same tag after recreation. The registered listener is dropped in onDestroy.
 */
package com.elnora.ydh.agents.ui.activity.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.elnora.ydh.agents.R;
import com.elnora.ydh.agents.base.BaseSimpleActivity;
import com.elnora.ydh.hybrid.interfaces.OnBarcodeListener;
import com.elnora.ydh.hybrid.interfaces.OnBarcodeUpdateListener;

/**
 * 扫描界面，只支持扫码
 */
public class BarcodeScannerActivity extends BaseSimpleActivity implements OnBarcodeListener {

    private BarcodeScannerFragment mBarcodeScannerFragment;

    /**
     * Starts with no extras, so the fragment gets an empty tip and keeps the tip text from its
     * layout.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BarcodeScannerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_barcode_scanner;
    }

    public String getBarcode() {
        if (mBarcodeScannerFragment != null) {
            return mBarcodeScannerFragment.getBarcode();
        }
        return null;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null bundle means a first launch, so a new fragment is added; after recreation the
        // framework has already restored the fragment, and adding another would put a second
        // scanner in the container.
        if (savedInstanceState == null) {
            mBarcodeScannerFragment = BarcodeScannerFragment.newInstance("");
            fragmentManager.beginTransaction()
                    .add(R.id.container, mBarcodeScannerFragment, BarcodeScannerFragment.class.getName())
                    .commit();
        } else {
            // The tag must match the one used in add above, or the lookup returns null.
            mBarcodeScannerFragment = (BarcodeScannerFragment) fragmentManager.findFragmentByTag(BarcodeScannerFragment.class.getName());
            fragmentManager.beginTransaction()
                    .show(mBarcodeScannerFragment)
                    .commit();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the destroyed activity no longer forwards barcodes to the receiver.
        mOnBarcodeUpdateListener = null;
    }

    @Override
    public void hideCamera() {
        //不处理
    }

    @Override
    public void showCamera(int requestCode) {
        //不处理
    }

    private OnBarcodeUpdateListener mOnBarcodeUpdateListener;

    @Override
    public void onBarcodeUpdate(String barcode) {
        // With no listener registered, the barcode is discarded.
        if (mOnBarcodeUpdateListener != null) { // 同步的
            mOnBarcodeUpdateListener.onBarcodeUpdate(barcode);
        }
    }

    @Override
    public void setOnBarcodeUpdateListener(OnBarcodeUpdateListener listener) {
        mOnBarcodeUpdateListener = listener;
    }


}
