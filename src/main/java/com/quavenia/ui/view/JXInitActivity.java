package com.quavenia.ui.view;

/**
 * Opens the customer-service chat of the suborg in extra "EXTRA_SUBORG_ID_KEY".
 */
public class JXInitActivity extends JXBaseActivity {
}
