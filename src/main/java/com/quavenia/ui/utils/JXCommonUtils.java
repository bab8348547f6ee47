package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.ui.JXUiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small helpers shared by the SDK's screens.
 */
public class JXCommonUtils {

    /**
     * Gives the status bar the configured title colour; without one the theme's colour stays.
     */
    public static void setStatusBarcolor(Activity activity) {
        int color = JXUiHelper.getInstance().getmTitleBgColorId();
        if (color != -1) {
            Window window = activity.getWindow();
            // setStatusBarColor only takes effect with this flag set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Lets the screen draw under a translucent status bar.
     */
    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * The JXUI_SP key of that name for the current app key, so each app key keeps its own entries.
     */
    public static String getSpKey(String name) {
        // App key "k1" and name "token" give "k1_token".
        return JXConfigManager.getInstance().getAppKey() + "_" + name;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A time as the conversation list shows it: 刚刚 within a minute, N分钟前 within an hour, HH:mm
     * today, 昨天 yesterday, MM-dd this year, yyyy-MM-dd before.
     */
    public static String readableTimeDifferenceFull(Context context, long time) {
        long diff = System.currentTimeMillis() - time;
        // A future time gives a negative diff, so it also shows 刚刚.
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            // Counts whole minutes, rounded down: 125000 ms gives 2分钟前.
            return diff / (60 * 1000L) + "分钟前";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        if (sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return format("HH:mm", time);
        }
        // Moving now back a day can cross a year end: 1 January becomes 31 December of the year
        // before, so the year is compared again.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        return format(sameYear ? "MM-dd" : "yyyy-MM-dd", time);
    }

    private static String format(String pattern, long time) {
        // Builds a new formatter per call, because SimpleDateFormat instances are not safe to
        // share across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }
}
