package com.quavenia.ui.view;

import android.app.Activity;

/**
 * Base of the SDK's screens. Each screen sets its own content view and window features.
 */
public class JXBaseActivity extends Activity {
}
