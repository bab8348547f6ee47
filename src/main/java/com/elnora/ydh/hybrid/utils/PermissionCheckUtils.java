/*
 * Asks a PermissionActivity for the camera permission under request code 1001, which the
 * listener's result carries.
 */
package com.elnora.ydh.hybrid.utils;

import android.Manifest;

import com.elnora.ydh.hybrid.PermissionActivity;

public class PermissionCheckUtils {

    public static final int REQUEST_CODE_CAMERA = 1001;

    public static void checkCameraPermissions(PermissionActivity activity, PermissionCheckListener listener) {
        activity.checkPermissions(REQUEST_CODE_CAMERA, listener, Manifest.permission.CAMERA);
    }
}
