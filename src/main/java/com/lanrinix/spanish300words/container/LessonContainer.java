package com.lanrinix.spanish300words.container;

/**
 * The questions of one lesson run, parsed from the lesson's string array ("Lesson_<pos>"). Each
 * item is "task|options|right answer", the options joined by ';'. Only the first max items are
 * held.
 */
public class LessonContainer {
    private final String title;
    /**
     * The '|'-separated fields of each held item.
     */
    final String[][] items;

    public LessonContainer(String title, String[] items, int max) {
        this.title = title;
        this.items = new String[Math.min(max, items.length)][];
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = items[i].split("\\|");
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * The task text of question i, which may hold HTML.
     */
    public String getTask(int i) {
        return items[i][0];
    }

    /**
     * The options of question i, joined by ';'.
     */
    public String getAnswers(int i) {
        return items[i][1];
    }

    public String getRightAnswer(int i) {
        return items[i][2];
    }
}
