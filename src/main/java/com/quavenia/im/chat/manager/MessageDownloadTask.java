/*
 * Runs on whatever thread executes it. It fetches a media message's URL over HTTP into the
 * message's local file, unless that file already has content and overwrite is off. It then records
 * the outcome in this order: status, optional save through the helper, the status-changed event,
 * the optional new-message event, and last the callback's success or error 9999.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a media message's URL into its local path (set by prepareMediaMessage), then sets it
 * DELIVERED (FAILED when the download fails), saves it and tells messageStatusChanged.
 */
class MessageDownloadTask implements Runnable {

    private final ChatSessionHelper helper;
    private final JXMessage message;
    private final JXMessageCallback callback;
    private final boolean overwrite;
    private final boolean notifyNew;
    private final boolean save;

    /**
     * callback: told the result (may be null); overwrite: download even when the file is there;
     * notifyNew: send the new-message event after; save: store the message.
     */
    MessageDownloadTask(ChatSessionHelper helper, JXMessage message, JXMessageCallback callback,
            boolean overwrite, boolean notifyNew, boolean save) {
        this.helper = helper;
        this.message = message;
        this.callback = callback;
        this.overwrite = overwrite;
        this.notifyNew = notifyNew;
        this.save = save;
    }

    @Override
    public void run() {
        boolean done = false;
        try {
            File file = new File(message.getLocalPath());
            // File.length() is 0 for a missing file too, so a missing or empty file is downloaded,
            // and a file with content counts as a success with no network use.
            if (overwrite || file.length() == 0) {
                HttpURLConnection connection = (HttpURLConnection) new URL(message.getUrl()).openConnection();
                // Connect and read each give up after 30 seconds, which ends in the FAILED path.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // FileOutputStream truncates any existing file; both streams close before the
                // finally block disconnects.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // Reached only when nothing above threw; any exception, from opening the URL to
            // writing the file, leaves done false and the message FAILED.
            done = true;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "MessageDownloadTask", "run", "download failed, message " + message, e);
        }
        message.setStatus(done ? JXMessage.Status.DELIVERED : JXMessage.Status.FAILED);
        // The message is saved, when asked, before any event fires, so listeners get a message
        // whose status is already set.
        if (save) {
            helper.saveMessage(message);
        }
        JXEventNotifierManager.getInstance().messageStatusChanged(message);
        if (notifyNew) {
            JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
        }
        if (callback != null) {
            if (done) {
                callback.onSuccess(message);
            } else {
                callback.onError(message, 9999, "download failed.");
            }
        }
    }
}
