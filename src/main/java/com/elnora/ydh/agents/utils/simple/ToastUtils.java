/*
 * Shows long toasts through the application instance, so callers need no Context.
 */
package com.elnora.ydh.agents.utils.simple;

import android.widget.Toast;

import com.elnora.ydh.agents.app.AppApplication;

public class ToastUtils {

    public static void showLongToast(String msg) {
        Toast.makeText(AppApplication.getAppApplication(), msg, Toast.LENGTH_LONG).show();
    }
}
