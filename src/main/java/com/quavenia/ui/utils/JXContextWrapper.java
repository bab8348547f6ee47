package com.quavenia.ui.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources follow the SDK's language rather than the device's.
 */
public class JXContextWrapper extends ContextWrapper {

    private JXContextWrapper(Context base) {
        super(base);
    }

    /** The context in that locale; a null locale leaves it unchanged. */
    public static Context wrap(Context context, Locale locale) {
        if (locale == null) {
            return context;
        }
        // Works on a copy, so the base context's configuration is left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The wrapper's resources resolve strings and layouts in the new locale.
        return new JXContextWrapper(context.createConfigurationContext(configuration));
    }
}
