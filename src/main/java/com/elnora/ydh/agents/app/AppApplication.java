package com.elnora.ydh.agents.app;

import android.app.Application;

import com.elnora.ydh.agents.R;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.ui.service.JXNotifyManager;
import com.quavenia.ui.utils.JxSpUtils;

/**
 * The app's Application: keeps its instance for code that has no Context at hand and starts the
 * SDK's parts.
 */
public class AppApplication extends Application {

    private static AppApplication appApplication;

    public static AppApplication getAppApplication() {
        return appApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppApplication() returns this instance from here on; it is null before
        // onCreate runs.
        appApplication = this;
        // Hands over the context; JXApplication keeps its application context for the SDK's other
        // parts.
        JXApplication.getInstance().init(this);
        JxSpUtils.getInstance().initSp(this);
        JXConfigManager.getInstance().setAppKey(getString(R.string.jx_app_key));
        JXNotifyManager.getInstance().setApplicationContext(this);
    }
}
