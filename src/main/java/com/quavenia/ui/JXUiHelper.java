package com.quavenia.ui;

import java.util.Locale;

/**
 * Holds the SDK UI's settings and state. The title settings are -1 while unset.
 */
public class JXUiHelper {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile JXUiHelper instance;
    /** Title bar background colour (a colour value). */
    private int mTitleBgColorId = -1;
    /** Title text colour (a colour value). */
    private int mTitleTextColorResId = -1;
    /** Drawable resource id of the title bar's left icon. */
    private int mTitleLeftImgResId = -1;
    private boolean notifyEndMsg;
    private volatile boolean conversationPage;
    /**
     * Holds one listener at a time: setting another replaces it, and null removes it.
     */
    private volatile OnConversationListener conversationListener;
    private boolean msgBoxEnable;
    private boolean leaveListMode;
    private volatile int messageBoxUnreadCount;
    /** The visitor's place in the queue, -1 when not queued. */
    private volatile int currentPosition = -1;
    /**
     * This is null until setQuqueMsg is called.
     */
    private volatile String ququeMsg;

    public static JXUiHelper getInstance() {
        // The unlocked check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads from both creating one.
        if (instance == null) {
            synchronized (JXUiHelper.class) {
                if (instance == null) {
                    instance = new JXUiHelper();
                }
            }
        }
        return instance;
    }

    private JXUiHelper() {
    }

    /**
     * -1 means unset; setStatusBarcolor then keeps the theme's colour.
     */
    public int getmTitleBgColorId() {
        return mTitleBgColorId;
    }

    public int getmTitleTextColorResId() {
        return mTitleTextColorResId;
    }

    public int getmTitleLeftImgResId() {
        return mTitleLeftImgResId;
    }

    /** Whether session-end and evaluation messages are notified like any other. */
    public boolean isNotifyEndMsg() {
        return notifyEndMsg;
    }

    /** Whether the conversation list is on screen. */
    public boolean isConversationPage() {
        return conversationPage;
    }

    public void setConversationPage(boolean conversationPage) {
        this.conversationPage = conversationPage;
    }

    /** The SDK's language; null follows the device (none is configured in this app). */
    public Locale getLanguge() {
        return null;
    }

    /** Whether a chat screen of the SDK is showing, and its suborg; this app has none. */
    public boolean isChatPage() {
        return false;
    }

    public String getSuborgId() {
        return null;
    }

    /** Whether the message box (pushed messages) is shown, in its list mode. */
    public boolean msgBoxEnable() {
        return msgBoxEnable;
    }

    public void setMsgBoxEnable(boolean msgBoxEnable) {
        this.msgBoxEnable = msgBoxEnable;
    }

    public boolean isLeaveListMode() {
        return leaveListMode;
    }

    public void setLeaveListMode(boolean leaveListMode) {
        this.leaveListMode = leaveListMode;
    }

    public int getMessageBoxUnreadCount() {
        return messageBoxUnreadCount;
    }

    public void setMessageBoxUnreadCount(int messageBoxUnreadCount) {
        this.messageBoxUnreadCount = messageBoxUnreadCount;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /** The queue text of the last queue update. */
    public String getQuqueMsg() {
        return ququeMsg;
    }

    public void setQuqueMsg(String ququeMsg) {
        this.ququeMsg = ququeMsg;
    }

    public void setConversationListListener(OnConversationListener listener) {
        conversationListener = listener;
    }

    /** Tells the conversation list that a conversation changed. */
    public void notifyConversationChanged() {
        // Read once into a local, so a listener cleared between the check and the call cannot
        // cause a call on null.
        OnConversationListener listener = conversationListener;
        if (listener != null) {
            listener.onConversationChanged();
        }
    }

    /**
     * Told when a stored conversation changes.
     */
    public interface OnConversationListener {
        void onConversationChanged();
    }
}
