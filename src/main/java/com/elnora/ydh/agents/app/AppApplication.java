package com.elnora.ydh.agents.app;

import android.app.Application;

/**
 * The app's Application: keeps its instance for code that has no Context at hand.
 */
public class AppApplication extends Application {

    private static AppApplication appApplication;

    public static AppApplication getAppApplication() {
        return appApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appApplication = this;
    }
}
