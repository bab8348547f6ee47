/*
 * Callback that is handed a barcode string when one is updated.
 */
package com.elnora.ydh.hybrid.interfaces;

public interface OnBarcodeUpdateListener {

    void onBarcodeUpdate(String barcode);
}
