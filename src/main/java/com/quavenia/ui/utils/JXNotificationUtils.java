/*
 * Posts the SDK's notifications under three fixed ids, each new post replacing the earlier one
 * with the same id, and vibrates briefly. Every post goes through notify, which gets its manager
 * from manager so the high-importance channel exists on API 26+ before a channel-bound builder is
 * used. Message notices show a short label for each message type from getText, or the content of a
 * text message.
 */
package com.quavenia.ui.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.ui.R;

/**
 * The SDK's status-bar notifications (one channel on API 26+) and its vibration.
 */
public class JXNotificationUtils {

    /**
     * Fixed ids: a second message replaces the first message notice instead of stacking, and
     * cancelNotify takes one of these ids to remove it.
     */
    private static final int MESSAGE_NOTIFY_ID = 10800;
    private static final int PUSH_NOTIFY_ID = 10802;
    private static final int RECALL_NOTIFY_ID = 10803;
    private static final String CHANNEL_ID = "jx_message";
    private static final long VIBRATE_MS = 200;

    public static void showIncomingMessageNotify(Context context, JXMessage message) {
        notify(context, MESSAGE_NOTIFY_ID, getText(context, message));
    }

    public static void showMessagePushNotify(Context context, JXMessage message) {
        notify(context, PUSH_NOTIFY_ID, getText(context, message));
    }

    /** The agent of that workgroup invites the visitor back into the session. */
    public static void notifyRecallIncoming(Context context, String customServiceId) {
        notify(context, RECALL_NOTIFY_ID, context.getString(R.string.jx_notify_recall));
    }

    /**
     * Uses the application context, so it works without a screen's context; the id must match the
     * one that was posted.
     */
    public static void cancelNotify(int id) {
        manager(JXApplication.getInstance().getContext()).cancel(id);
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // API 26+ takes a VibrationEffect; older versions take the duration in milliseconds
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    private static String getText(Context context, JXMessage message) {
        switch (message.getType()) {
            case IMAGE:
                return context.getString(R.string.jx_image_message);
            case VIDEO:
                return context.getString(R.string.jx_video_message);
            case VOICE:
                return context.getString(R.string.jx_voice_message);
            case LOCATION:
                return context.getString(R.string.jx_location_message);
            case FILE:
                return context.getString(R.string.jx_file_message);
            case RICHTEXT:
                return context.getString(R.string.jx_rich_message);
            case REVOKE:
                return context.getString(R.string.jx_revoke_message);
            default:
                // Any other type shows its text only when the message is a TextMessage; other
                // classes give an empty line.
                return message instanceof TextMessage ? ((TextMessage) message).getContent() : "";
        }
    }

    private static NotificationManager manager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check skips creating the channel when it already exists; below API 26 there are no
        // channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.jx_notify_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        return manager;
    }

    /** Titled with the app's name; a tap opens the app. */
    @SuppressWarnings("deprecation")
    private static void notify(Context context, int id, String text) {
        NotificationManager manager = manager(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Without a launch activity the notice is posted with no tap action. The notification id
        // doubles as the request code, so each notice keeps its own PendingIntent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // setAutoCancel removes the notice once it is tapped.
        builder.setSmallIcon(R.drawable.jx_ic_chat_customer)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
