/*
 * Reads system bar heights from the framework's dimension resources and hides the soft keyboard
 * for a view's window.
 */
package com.elnora.ydh.agents.utils.simple;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtils {

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimen(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getSystemDimen(activity, "navigation_bar_height");
    }

    /**
     * A size in pixels from the framework's dimens, 0 if the device has none of that name.
     */
    private static int getSystemDimen(Activity activity, String name) {
        Resources res = activity.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier yields 0 when no such resource exists, so 0 comes back instead of a failed
        // lookup.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The flag 0 hides the keyboard whether or not it was shown by the user's own request.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
