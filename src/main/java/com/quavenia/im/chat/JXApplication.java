package com.quavenia.im.chat;

import android.content.Context;

/**
 * Keeps the application context for the SDK's parts that have none at hand.
 */
public class JXApplication {

    private static final JXApplication instance = new JXApplication();
    private Context context;

    public static JXApplication getInstance() {
        return instance;
    }

    private JXApplication() {
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed, so a passed Activity is not
        // held.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        // Null until init has been called.
        return context;
    }
}
