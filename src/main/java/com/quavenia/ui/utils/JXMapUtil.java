package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Finds an installed navigation app and opens it on a place.
 */
public class JXMapUtil {

    /** The navigation apps looked for, in order of preference (listed in the manifest's queries). */
    private static final String[] MAP_PACKAGES = {"com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"};

    /**
     * Whether a navigation app is installed (Android 11+ sees only the packages the manifest queries).
     */
    public static boolean is30HasMap(Context context) {
        return installedMap(context) != null;
    }

    /**
     * Opens the installed navigation app on the place, by a geo intent.
     */
    public static void openMapNavi(Context context, String lat, String lng, String label) {
        // lat "1.5", lng "2.5" and label "A B" give geo:1.5,2.5?q=1.5,2.5(A%20B).
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(label) + ")"));
        // With no map app found this is null, and any app handling geo may open the intent.
        intent.setPackage(installedMap(context));
        if (!(context instanceof Activity)) {
            // A non-Activity context can only start an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String installedMap(Context context) {
        PackageManager pm = context.getPackageManager();
        // The first installed package, in MAP_PACKAGES order, wins.
        for (String pkg : MAP_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed, try the next
            }
        }
        return null;
    }
}
