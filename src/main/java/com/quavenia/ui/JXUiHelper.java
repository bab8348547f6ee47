package com.quavenia.ui;

/**
 * Holds the SDK UI's settings and state. The title settings are -1 while unset.
 */
public class JXUiHelper {

    private static volatile JXUiHelper instance;
    /** Title bar background colour (a colour value). */
    private int mTitleBgColorId = -1;
    /** Title text colour (a colour value). */
    private int mTitleTextColorResId = -1;
    /** Drawable resource id of the title bar's left icon. */
    private int mTitleLeftImgResId = -1;
    private boolean notifyEndMsg;
    private volatile boolean conversationPage;
    private volatile OnConversationListener conversationListener;

    public static JXUiHelper getInstance() {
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

    public void setConversationListListener(OnConversationListener listener) {
        conversationListener = listener;
    }

    /** Tells the conversation list that a conversation changed. */
    public void notifyConversationChanged() {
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
