/*
 * Robolectric test of the launcher. It checks that the list holds the eight lessons and that
 * lesson 1 opens its quiz screen with "pos" 1. It also checks that a locked row is drawn disabled
 * and starts nothing, and that raising the level twice and resuming unlocks lesson 3.
 */
package com.lanrinix.spanish300words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrinix.spanish300words.study.TextPicStudyActivity;
import com.lanrinix.spanish300words.study.TextText2StudyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheLessonsAndOpensOnlyUnlockedOnes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // MainActivity sets its ListView as the whole content, so it is the first child of the
        // content frame.
        ListView lessons = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, lessons.getAdapter().getCount());
        assertEquals(activity.getResources().getStringArray(R.array.lessons)[0], lessons.getAdapter().getItem(0));

        shadowOf(lessons).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextText2StudyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("pos", 0));

        // At the starting level of 1, row 2 is lesson 3, so it is drawn disabled.
        assertFalse(lessons.getChildAt(2).isEnabled());
        shadowOf(lessons).performItemClick(2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Lessons passed elsewhere open on return to the list.
        Utils.updateLevel(activity);
        Utils.updateLevel(activity);
        // Pause and resume run onResume, which invalidates the rows. populateItems then lays them
        // out again, so getChildAt sees the new enabled state.
        controller.pause().resume();
        shadowOf(lessons).populateItems();
        assertTrue(lessons.getChildAt(2).isEnabled());
        shadowOf(lessons).performItemClick(2);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextPicStudyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("pos", 0));
    }
}
