/*
 * Plain holder of a common question's id, question text and answer, set and read through its
 * accessors; each field stays null until its setter runs.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A common question with its answer, as listed to the visitor.
 */
public class JXCommonQuestion {
    private String id;
    private String question;
    private String answer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
