package com.lanrinix.spanish300words.container;

/**
 * A lesson of words, in the item format of {@link LessonContainer}: the question is a word, or the
 * mipmap name of a picture, and the options are words or mipmap names.
 */
public class WordsContainer extends LessonContainer {

    /**
     * pos is the lesson's 1-based position; the items already belong to that lesson.
     */
    public WordsContainer(String title, String[] items, int pos, int max) {
        super(title, items, max);
    }

    public String getQuestion(int i) {
        return getTask(i);
    }
}
