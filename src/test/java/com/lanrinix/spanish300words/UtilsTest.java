/*
 * Robolectric tests of Utils: the daily count and the one skip it earns, the partial shuffle, the
 * lesson-to-screen map, and the text of the reward screen.
 */
package com.lanrinix.spanish300words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.lanrinix.spanish300words.study.AudioPuzzleStudyActivity;
import com.lanrinix.spanish300words.study.PicSrStudyActivity;
import com.lanrinix.spanish300words.study.PicTextStudyActivity;
import com.lanrinix.spanish300words.study.TextPicStudyActivity;
import com.lanrinix.spanish300words.study.TextText2StudyActivity;
import com.lanrinix.spanish300words.study.TextTextStudyActivity;
import com.lanrinix.spanish300words.study.TtsPicStudyActivity;
import com.lanrinix.spanish300words.study.TxtSrStudyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void todaysProgressRestartsOnANewDayAndTheGoalEarnsOneSkip() {
        int goal = context.getResources().getInteger(R.integer.daily_goal);
        // goal - 1 right answers stay below the goal, so no skip is earned yet.
        for (int i = 1; i < goal; i++) {
            Utils.updateTodayProgress(context);
        }
        assertEquals(0, Utils.getSkipsCount(context));
        // The goal-th answer matches the goal and earns the skip. The next, goal + 1, passes the
        // goal without matching it, so skips stay at 1. For example, with goal 5, answers 5 and 6
        // leave one skip.
        Utils.updateTodayProgress(context);
        Utils.updateTodayProgress(context);
        assertEquals(goal + 1, Utils.getTodayProgress(context));
        assertEquals(1, Utils.getSkipsCount(context));

        // A stored day that is not today makes the stored count stale, so getTodayProgress reports
        // 0. The next update then writes today's date and starts the count again at 1.
        Utils.getPreferences(context).edit().putString("day", "2000-01-01").commit();
        assertEquals(0, Utils.getTodayProgress(context));
        Utils.updateTodayProgress(context);
        assertEquals(1, Utils.getTodayProgress(context));
    }

    @Test
    public void shuffleKeepsTheItemsBeforeFromAndMixesTheRest() {
        Set<String> orders = new HashSet<>();
        // Fifty runs. Index 0 must stay put, and the sorted tail must be the same four letters, so
        // nothing is lost or duplicated. More than one distinct order shows the tail is mixed.
        for (int i = 0; i < 50; i++) {
            String[] items = Utils.shuffle(new String[]{"shown", "a", "b", "c", "d"}, 1);
            assertEquals("shown", items[0]);
            orders.add(String.join(";", items));
            Arrays.sort(items, 1, items.length);
            assertEquals(Arrays.asList("shown", "a", "b", "c", "d"), Arrays.asList(items));
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void eachLessonOpensItsScreenAndPastTheLastTheList() {
        Class<?>[] screens = {TextText2StudyActivity.class, PicTextStudyActivity.class, TextPicStudyActivity.class,
                TtsPicStudyActivity.class, PicSrStudyActivity.class, TextTextStudyActivity.class,
                AudioPuzzleStudyActivity.class, TxtSrStudyActivity.class, MainActivity.class};
        // pos 9 is one past the eight lessons, so it maps to MainActivity.
        for (int pos = 1; pos <= screens.length; pos++) {
            assertEquals(screens[pos - 1].getName(), Utils.getActivityToStart(context, pos, false).getComponent().getClassName());
        }
    }

    @Test
    public void rewardScreenShowsSkipsAndTodaysProgress() {
        Utils.updateSkipsCount(context, 2);
        // Two skips and one right answer today must appear as 2, 1 and the goal in reward_text.
        Utils.updateTodayProgress(context);
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        assertEquals(context.getString(R.string.reward_text, 2, 1, context.getResources().getInteger(R.integer.daily_goal)),
                ((TextView) activity.findViewById(R.id.reward)).getText().toString());
    }
}
