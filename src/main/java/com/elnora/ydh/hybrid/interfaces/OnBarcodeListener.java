package com.elnora.ydh.hybrid.interfaces;

/**
 * Implemented by a screen that hosts the barcode scanner and receives its barcodes.
 */
public interface OnBarcodeListener {

    void hideCamera();

    void showCamera(int requestCode);

    void onBarcodeUpdate(String barcode);

    void setOnBarcodeUpdateListener(OnBarcodeUpdateListener listener);
}
