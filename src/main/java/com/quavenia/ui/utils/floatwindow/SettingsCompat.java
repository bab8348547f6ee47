package com.quavenia.ui.utils.floatwindow;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay (floating window) permission, which exists from API 23 on.
 */
public class SettingsCompat {

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 this permission does not exist, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
