package com.elnora.ydh.agents.app;

import android.Manifest;

/**
 * Runtime permissions the app's screens check.
 */
public class PermissionManager {

    /**
     * The same string as Manifest.permission.CAMERA, so it can be passed to checkPermissions
     * directly.
     */
    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
}
