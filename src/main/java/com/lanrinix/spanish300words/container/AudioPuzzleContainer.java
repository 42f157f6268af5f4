package com.lanrinix.spanish300words.container;

/**
 * An audio puzzle lesson. Each item is a phrase to speak followed by one or more sub-questions:
 * "phrase|answers|right answer|answers|right answer...". The answers of a sub-question are joined
 * by ';': the first is added to the shown text once the sub-question is answered, the rest are the
 * options, and the right answer is one of them.
 */
public class AudioPuzzleContainer extends LessonContainer {

    public AudioPuzzleContainer(String title, String[] items, int max) {
        super(title, items, max);
    }

    public String getQuestionToPlay(int word) {
        return getTask(word);
    }

    public String getAnswers(int word, int sub) {
        return items[word][1 + 2 * sub];
    }

    public String getRightAnswer(int word, int sub) {
        return items[word][2 + 2 * sub];
    }

    /**
     * The number of sub-questions of one word.
     */
    public int getAnswersCount(int word) {
        return (items[word].length - 1) / 2;
    }

    /**
     * The number of sub-questions of the whole run.
     */
    public int getAnswersCount() {
        int count = 0;
        for (int word = 0; word < items.length; word++) {
            count += getAnswersCount(word);
        }
        return count;
    }
}
