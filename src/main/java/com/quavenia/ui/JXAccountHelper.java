package com.quavenia.ui;

import android.content.Context;
import android.text.TextUtils;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.ui.view.JXSettingActivity;

/**
 * The visitor's account as the settings give it.
 */
public class JXAccountHelper {

    /** The customer cid of the settings, or null when none is set. */
    public static String getCustomerConfigCid() {
        String cid = JXApplication.getInstance().getContext()
                .getSharedPreferences(JXSettingActivity.CONFIG_NAME, Context.MODE_PRIVATE)
                .getString("cid", null);
        // An empty stored cid counts as unset, so callers need only a null check.
        return TextUtils.isEmpty(cid) ? null : cid;
    }
}
