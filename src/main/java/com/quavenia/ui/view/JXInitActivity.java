/*
 * Runs the login, the workgroup lookup and the service request in order on a background thread,
 * then returns to the UI thread through close to set the result and finish. No workgroup is
 * requested unless the login returned without throwing.
 */
package com.quavenia.ui.view;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.ui.utils.JXCommonUtils;

import java.util.List;

/**
 * Opens the customer-service session of the suborg in extra "EXTRA_SUBORG_ID_KEY": logs in if
 * needed and requests the suborg's first workgroup, then returns RESULT_OK. An SDK error is shown
 * and the screen closes.
 */
public class JXInitActivity extends JXBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        final String suborgId = getIntent().getStringExtra("EXTRA_SUBORG_ID_KEY");
        new Thread(() -> {
            try {
                JXImManager.Login.getInstance().login();
                List<JXWorkgroup> workgroups = JXMcsUserManager.getInstance().getCustomerServices(suborgId);
                // An empty list is turned into the no-agent code 1700, so it follows the same
                // error path as an SDK failure.
                if (workgroups.isEmpty()) {
                    throw new JXException(1700, "no customer service in this suborg.");
                }
                JXMcsUserManager.getInstance().requestCustomerServiceWithSkills(workgroups.get(0).getMcsId());
                close(null);
            } catch (JXException e) {
                // Only JXException is caught here; its message becomes the toast and no result is
                // set, so the caller sees RESULT_CANCELED.
                close(e.getMessage());
            }
        }, "JXInitActivity").start();
    }

    private void close(String error) {
        runOnUiThread(() -> {
            if (error == null) {
                setResult(RESULT_OK);
            } else {
                JXCommonUtils.showToast(this, error);
            }
            finish();
        });
    }
}
