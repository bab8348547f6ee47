/*
 * Thin wrapper that writes debug messages to Android's log.
 */
package com.elnora.ydh.hybrid.utils;

import android.util.Log;

public class YDHLog {

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
