package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to a callback; the activity hands its
 * {@code onRequestPermissionsResult} on to this object.
 */
public class JXPermissionUtil {

    /**
     * This is -1 until a request is made; results carrying any other code are ignored.
     */
    private int requestCode = -1;
    private OnPermissionCallback callback;

    public JXPermissionUtil() {
    }

    /**
     * Calls onGranted at once when all are held, else asks for the missing ones.
     */
    public void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionCallback callback) {
        // One pending request per object: a new call replaces the previous code and callback.
        this.requestCode = requestCode;
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        } else {
            // Below API 23 a missing permission can't be asked for, so it counts as denied.
            callback.onDenied();
        }
    }

    /**
     * onGranted when every asked permission was granted, onDenied otherwise (also when cancelled).
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        // An empty result array, as for a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public interface OnPermissionCallback {
        void onGranted();

        void onDenied();
    }
}
