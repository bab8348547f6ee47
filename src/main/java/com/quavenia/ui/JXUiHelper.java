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
}
