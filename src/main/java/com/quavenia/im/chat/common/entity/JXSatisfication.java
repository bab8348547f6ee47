package com.quavenia.im.chat.common.entity;

import java.util.List;

/**
 * A satisfaction survey: the hint shown to the visitor, the options to choose from and its type
 * (type 3 records the choice without showing it).
 */
public class JXSatisfication {
    private final String hint;
    private final List<Option> options;
    private final int satisficationType;

    public JXSatisfication(String hint, List<Option> options, int satisficationType) {
        this.hint = hint;
        // The list is stored as given, not copied, so later changes by the caller show here.
        this.options = options;
        this.satisficationType = satisficationType;
    }

    public String getHint() {
        return hint;
    }

    public List<Option> getOptions() {
        return options;
    }

    public int getSatisficationType() {
        return satisficationType;
    }

    /**
     * One choice: the text shown and the score it stands for.
     */
    public static class Option {
        private final String text;
        private final int value;

        public Option(String text, int value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }
    }
}
