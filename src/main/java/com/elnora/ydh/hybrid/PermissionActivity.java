package com.elnora.ydh.hybrid;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elnora.ydh.agents.data.event.PermissionEvent;
import com.elnora.ydh.hybrid.utils.PermissionCheckListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions. Each permission the user grants is posted on EventBus as a
 * {@link PermissionEvent}; the listener waiting on the request code is told the outcome.
 */
public class PermissionActivity extends FragmentActivity {

    /**
     * Waiting listeners by request code; a second request with the same code replaces the first
     * listener.
     */
    private final SparseArray<PermissionCheckListener> mListeners = new SparseArray<>();

    /**
     * Reports at once if all permissions are held, otherwise asks for the missing ones.
     */
    public void checkPermissions(int requestCode, PermissionCheckListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Also reached when no permissions are given: the listener then succeeds with an empty
        // list.
        if (missing.isEmpty()) {
            listener.onSucceed(requestCode, Arrays.asList(permissions));
            return;
        }
        mListeners.put(requestCode, listener);
        // Only the missing permissions are requested, so the result lists just those.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A results array shorter than the permissions counts the missing entries as denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
                // Posted per granted permission, even when others in the same request are denied
                // or no listener waits on the code.
                EventBus.getDefault().post(new PermissionEvent(permissions[i]));
            } else {
                denied.add(permissions[i]);
            }
        }
        PermissionCheckListener listener = mListeners.get(requestCode);
        // Removed before the callback, so each listener hears one outcome and a later result for
        // the code finds none.
        mListeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        // An interrupted request reports no permissions at all: that is no grant either.
        if (!granted.isEmpty() && denied.isEmpty()) {
            listener.onSucceed(requestCode, granted);
        } else {
            // The denied list is empty when the request was interrupted.
            listener.onFailed(requestCode, denied);
        }
    }
}
