package com.elnora.ydh.hybrid.utils;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Told the outcome of a permission request: all granted, or which ones were denied.
 */
public interface PermissionCheckListener {

    /**
     * Also called at once when every permission was already held; the list then holds all that
     * were asked for.
     */
    void onSucceed(int requestCode, @NonNull List<String> grantedPermissions);

    void onFailed(int requestCode, @NonNull List<String> deniedPermissions);
}
