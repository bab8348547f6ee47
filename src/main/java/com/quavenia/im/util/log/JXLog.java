/*
 * Wraps android.util.Log with two forms of each level: a plain message under one fixed tag, or a
 * module message whose tag is the module's name and whose text comes from line. String.valueOf
 * turns a null message into the text "null", so Log never receives null.
 */
package com.quavenia.im.util.log;

import android.util.Log;

/**
 * The SDK's log. Plain messages go under the tag "JXLog"; module messages go under the module's
 * name, as one line "[tag.method] msg".
 */
public class JXLog {

    private static final String TAG = "JXLog";

    /**
     * The constant names are the logcat tags of module messages, so renaming one changes the tag
     * seen in the log.
     */
    public enum Module { mcs, config, message }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(Module module, String tag, String method, String msg) {
        Log.d(String.valueOf(module), line(tag, method, msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(Module module, String tag, String method, String msg) {
        Log.i(String.valueOf(module), line(tag, method, msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(Module module, String tag, String method, String msg) {
        Log.w(String.valueOf(module), line(tag, method, msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void e(Module module, String tag, String method, String msg) {
        Log.e(String.valueOf(module), line(tag, method, msg));
    }

    public static void e(Module module, String tag, String method, String msg, Throwable tr) {
        Log.e(String.valueOf(module), line(tag, method, msg), tr);
    }

    /**
     * Example: tag Chat, method send and msg ok give "[Chat.send] ok"; any null part shows as
     * "null".
     */
    private static String line(String tag, String method, String msg) {
        return "[" + tag + "." + method + "] " + msg;
    }
}
