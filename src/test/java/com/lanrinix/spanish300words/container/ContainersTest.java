/*
 * Plain JUnit tests of how the containers split their items, run without the Android runtime.
 */
package com.lanrinix.spanish300words.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ContainersTest {

    @Test
    public void holdsTheFirstMaxItemsSplitIntoQuestionOptionsAndRightAnswer() {
        String[] items = new String[10];
        for (int i = 0; i < items.length; i++) {
            items[i] = "q" + i + "|a;b;c|b";
        }
        // max 8 of 10 items keeps indices 0 to 7. The pos argument 2 has no effect on what is
        // held.
        WordsContainer words = new WordsContainer("Title", items, 2, 8);
        assertEquals("q7", words.getQuestion(7));
        assertEquals("a;b;c", words.getAnswers(7));
        assertEquals("b", words.getRightAnswer(7));
        // Item 8 was dropped, so reading it goes past the held array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> words.getQuestion(8));
    }

    @Test
    public void audioPuzzleItemsHoldOnePairPerSubQuestion() {
        AudioPuzzleContainer puzzle = new AudioPuzzleContainer("Title", new String[]{
                "Tengo un perro|Tengo;I have;I want;I am;I go|I have|un perro;a dog;a cat;a house;a friend|a dog",
                "Bebo|Bebo;I drink;I eat;I see;I buy|I drink"}, 8);
        assertEquals("Tengo un perro", puzzle.getQuestionToPlay(0));
        assertEquals("un perro;a dog;a cat;a house;a friend", puzzle.getAnswers(0, 1));
        assertEquals("a dog", puzzle.getRightAnswer(0, 1));
        // The first item splits into five fields, the phrase and two answer/right-answer pairs, so
        // (5 - 1) / 2 = 2. The second splits into three, giving 1, and the run totals 3.
        assertEquals(2, puzzle.getAnswersCount(0));
        assertEquals(1, puzzle.getAnswersCount(1));
        assertEquals(3, puzzle.getAnswersCount());
    }
}
