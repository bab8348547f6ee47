package com.quavenia.ui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.quavenia.ui.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the emoji codes of a text as images.
 */
public class JXSmileUtils {

    /** Emoji code to its image. */
    private static final Map<String, Integer> EMOTICONS = new LinkedHashMap<>();

    static {
        // Insertion order is the order in which the codes are spanned.
        EMOTICONS.put("[):]", R.drawable.jx_ic_chat_customer);
    }

    /**
     * The text with each emoji code covered by its image span; the characters stay unchanged.
     */
    public static Spannable getSmiledText(Context context, String text) {
        // Null text gives an empty spannable.
        String source = text == null ? "" : text;
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(source);
        for (Map.Entry<String, Integer> emoticon : EMOTICONS.entrySet()) {
            String code = emoticon.getKey();
            // The search resumes after each match, so matches of one code never overlap:
            // "[):][):]" gets spans at 0 and 4.
            for (int start = source.indexOf(code); start >= 0; start = source.indexOf(code, start + code.length())) {
                // Each match needs a fresh span, since setting the same span object again would
                // move it rather than add one.
                spannable.setSpan(new ImageSpan(context, emoticon.getValue()), start, start + code.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
