/*
 * Plain mutable holder for one screen: the three sentence texts and, for each, the answer text the
 * user dropped on its blank, numbered 1 to 3 in step.
 */
package com.example.myapplicationcsv;

/**
 * The current screen's three sentences and the answers the user has dropped on them.
 */
public class Question {

    private String question1, question2, question3;
    /**
     * The tests expect a drop on a blank to overwrite its answer, even when the blank already
     * shows an earlier one, and Retry to clear these so Submit marks nothing.
     */
    private String userAnswer1, userAnswer2, userAnswer3;

    public String getQuestion1() {
        return question1;
    }

    public void setQuestion1(String question1) {
        this.question1 = question1;
    }

    public String getQuestion2() {
        return question2;
    }

    public void setQuestion2(String question2) {
        this.question2 = question2;
    }

    public String getQuestion3() {
        return question3;
    }

    public void setQuestion3(String question3) {
        this.question3 = question3;
    }

    public String getUserAnswer1() {
        return userAnswer1;
    }

    public void setUserAnswer1(String userAnswer1) {
        this.userAnswer1 = userAnswer1;
    }

    public String getUserAnswer2() {
        return userAnswer2;
    }

    public void setUserAnswer2(String userAnswer2) {
        this.userAnswer2 = userAnswer2;
    }

    public String getUserAnswer3() {
        return userAnswer3;
    }

    public void setUserAnswer3(String userAnswer3) {
        this.userAnswer3 = userAnswer3;
    }
}
