/*
 * Drives each of the eight quiz screens end to end under Robolectric. open stores a level and
 * builds the intent exactly as the lesson list does. The helpers read the lesson's own string
 * array to find right and wrong option slots, tap buttons and feed fake speech results. The main
 * looper is drained after each action so posted work runs. Assertions check the level, the stored
 * "score_<pos>", today's progress, skips and the intents started.
 */
package com.lanrinix.spanish300words.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinix.spanish300words.R;
import com.lanrinix.spanish300words.RewardActivity;
import com.lanrinix.spanish300words.TheoryActivity;
import com.lanrinix.spanish300words.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Each quiz screen opened as the lesson list opens it, answered through its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest {
    private static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file Utils uses. A test can set the level directly here and read
     * scores, which Utils has no getter for.
     */
    private final SharedPreferences progress = context.getSharedPreferences("progress", Context.MODE_PRIVATE);

    private Activity open(int level, int pos) throws Exception {
        // commit writes before the screen is built, so the screen reads this level when it starts.
        progress.edit().putInt("level", level).commit();
        Intent intent = Utils.getActivityToStart(context, pos, false).putExtra("pos", pos);
        // The class comes from the intent's component, so each screen is built from the intent the
        // list would send, "pos" extra included.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Lets posted work, such as the tip dialogs ShowcaseUtils posts, run before the test looks
        // at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Item q of lesson pos: question, options, right answer (and more pairs in the audio puzzle).
     */
    private String[] item(int pos, int q) {
        // Reads the lesson's raw array, so the expected answers come from the same data the screen
        // shows.
        int id = context.getResources().getIdentifier("Lesson_" + pos, "array", context.getPackageName());
        return context.getResources().getStringArray(id)[q].split("\\|");
    }

    private static int rightSlot(String[] item) {
        // Returns the 1-based slot of the right answer among the ';'-separated options; for
        // "a;b;c" with right answer "b" it gives 2. It returns 0 if the right answer is not among
        // the options.
        return Arrays.asList(item[1].split(";")).indexOf(item[2]) + 1;
    }

    private static int wrongSlot(String[] item) {
        // Gives slot 1 or 2, never the right one: right 1 gives 2, right 2 gives 1, right 3 gives
        // 2, right 4 gives 1.
        return rightSlot(item) % 2 + 1;
    }

    /**
     * Answers the 8 questions of a choice screen, the first `wrong` of them wrongly, each
     * followed by Next.
     */
    private void answerAll(Activity activity, int pos, int wrong) {
        // Each run is taken as eight questions, so q covers indices 0 to 7 of the lesson array.
        for (int q = 0; q < 8; q++) {
            String[] item = item(pos, q);
            click(activity, ANSWERS[(q < wrong ? wrongSlot(item) : rightSlot(item)) - 1]);
            click(activity, R.id.next);
        }
    }

    /**
     * Taps the microphone and hands the screen what the recognizer heard.
     */
    private static void say(Activity activity, String heard) {
        click(activity, R.id.btnSpeak);
        // The screen must have asked for speech through startActivityForResult. The recorded
        // request is used to route the reply back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(heard))));
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int background(Activity activity, int id) {
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private int score(int pos) {
        return progress.getInt("score_" + pos, -1);
    }

    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        // Drains the queue of started intents and keeps the last one, or null if none started. The
        // next call therefore sees only starts made after this one.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /**
     * Holds a finger on skip past the long-press time with a skip in hand, then lifts it: only
     * the rewards screen opens, and no skip is spent.
     */
    private void longPressSkipOpensOnlyTheRewards(Activity activity) {
        // Grants a skip so the long press is tested with one in hand. The last line takes it back,
        // leaving the caller's count unchanged.
        Utils.updateSkipsCount(context, 1);
        int level = Utils.getLevel(context);
        View skip = activity.findViewById(R.id.skip);
        long down = SystemClock.uptimeMillis();
        // The touch is dispatched by hand. The finger goes down, twice the long-press timeout of
        // looper time passes so the long-press callback fires, then the finger lifts.
        skip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(2L * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        skip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(RewardActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
        // The level is unchanged and the skip remains, so the release did not also act as a plain
        // tap on skip.
        assertEquals(level, Utils.getLevel(context));
        assertTrue(Utils.isSkipAvailable(context));
        Utils.updateSkipsCount(context, -1);
    }

    private static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void textText2PassOnTheFrontierRaisesTheLevelAndItsButtonsLeadOn() throws Exception {
        // At level 1, lesson 1 is the frontier. Eight right answers give the perfect-pass text,
        // level 2 and score 8, and skip is hidden after a pass.
        Activity activity = open(1, 1);
        answerAll(activity, 1, 0);
        assertEquals(context.getString(R.string.passPerfectExtra), text(activity, R.id.question));
        assertEquals(2, Utils.getLevel(context));
        assertEquals(8, score(1));
        assertEquals(View.GONE, visibility(activity, R.id.skip));

        click(activity, R.id.download);
        // With a network, the download button opens the store entry for R.string.nextApp; only the
        // start of the URI is checked.
        assertTrue(lastStarted(activity).getDataString().startsWith("market://details?id=" + context.getString(R.string.nextApp) + "&"));
        // Clearing the active network makes Utils.isOnline false, so the button shows the
        // no-internet toast and starts nothing.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity, R.id.download);
        assertEquals(context.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(activity));

        click(activity, R.id.next);
        Intent next = lastStarted(activity);
        assertEquals(PicTextStudyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("pos", 0));
    }

    @Test
    public void firstTapGradesAndTheNextTapMovesOn() throws Exception {
        Activity activity = open(1, 1);
        String[] item = item(1, 0);
        // A wrong first tap colours that button wrong and the right one right, and does not count
        // toward today's progress.
        click(activity, ANSWERS[wrongSlot(item) - 1]);
        assertEquals(context.getColor(R.color.wrong), background(activity, ANSWERS[wrongSlot(item) - 1]));
        assertEquals(context.getColor(R.color.right), background(activity, ANSWERS[rightSlot(item) - 1]));
        assertEquals(0, Utils.getTodayProgress(context));

        // A second tap on an already graded question moves on to question 1 without counting
        // anything.
        click(activity, ANSWERS[rightSlot(item) - 1]);
        item = item(1, 1);
        assertEquals(item[0], text(activity, R.id.question));
        assertEquals(0, Utils.getTodayProgress(context));
        click(activity, ANSWERS[rightSlot(item) - 1]);
        assertEquals(context.getColor(R.color.right), background(activity, ANSWERS[rightSlot(item) - 1]));
        assertEquals(1, Utils.getTodayProgress(context));
    }

    @Test
    public void picTextPassOnAnEarlierLessonKeepsTheLevel() throws Exception {
        // At level 5, lesson 2 still passes with two wrong and six right and stores score 6. The
        // level stays 5 because lesson 2 is not the frontier.
        Activity activity = open(5, 2);
        answerAll(activity, 2, 2);
        assertEquals(context.getString(R.string.passExtra), text(activity, R.id.tip));
        assertEquals(View.GONE, visibility(activity, R.id.question));
        assertEquals(5, Utils.getLevel(context));
        assertEquals(6, score(2));
    }

    @Test
    public void textPicFailOffersSkipAndNextRetriesTheSameLesson() throws Exception {
        Activity activity = open(3, 3);
        // At level 3, lesson 3 fails with three wrong of eight: no score is written and skip is
        // offered.
        answerAll(activity, 3, 3);
        assertEquals(context.getString(R.string.failExtra), text(activity, R.id.tip));
        assertEquals(3, Utils.getLevel(context));
        assertEquals(-1, score(3));
        assertEquals(View.VISIBLE, visibility(activity, R.id.skip));

        // With no skips in hand, a plain tap on skip shows only the no-skips toast.
        click(activity, R.id.skip);
        assertEquals(context.getString(R.string.no_skips), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Utils.getLevel(context));
        longPressSkipOpensOnlyTheRewards(activity);

        // Next after a fail restarts the same lesson at its first question, with lesson 3's title
        // and skip hidden again.
        click(activity, R.id.next);
        assertEquals(item(3, 0)[0], text(activity, R.id.question));
        assertEquals(context.getResources().getStringArray(R.array.lessons)[2], activity.getTitle().toString());
        assertEquals(View.GONE, visibility(activity, R.id.skip));
    }

    @Test
    public void ttsPicSpeaksEachWordAndThePictureRepeatsIt() throws Exception {
        Activity activity = open(4, 4);
        // Clears what was spoken at start-up, so the following check sees only what the tap on the
        // question speaks.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        click(activity, R.id.question);
        assertEquals(item(4, 0)[0], lastSpoken());
        for (int q = 0; q < 8; q++) {
            String[] item = item(4, q);
            assertEquals(item[0], lastSpoken());
            click(activity, ANSWERS[rightSlot(item) - 1]);
            click(activity, R.id.next);
        }
        assertEquals(context.getString(R.string.passPerfectExtra), text(activity, R.id.resText));
        assertEquals(5, Utils.getLevel(context));
        assertEquals(8, score(4));
    }

    @Test
    public void ttsWarnsWhenTheLanguageIsMissingOrTheEngineFails() throws Exception {
        open(4, 4);
        // Calls the screen's init listener by hand. Success is followed here by the dialog for an
        // unsupported "es", and an error raises the init-failed dialog.
        TextToSpeech.OnInitListener init = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        init.onInit(TextToSpeech.SUCCESS);
        assertEquals("es " + context.getString(R.string.tts_lang_not_supported_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        init.onInit(TextToSpeech.ERROR);
        assertEquals(context.getString(R.string.tts_init_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void picSrCountsSpokenAnswersAndACheckedEdit() throws Exception {
        Activity activity = open(5, 5);
        // Tapping option 2 speaks that option, the second ';'-field of question 0.
        click(activity, R.id.answer2);
        assertEquals(item(5, 0)[1].split(";")[1], lastSpoken());

        // The recognized text, with punctuation around it and upper-cased, still counts as right
        // for question 0.
        say(activity, "¡" + item(5, 0)[2].toUpperCase() + "!");
        // A wrong spoken answer on question 1 replaces the option buttons with a typed-answer box.
        say(activity, "azul");
        assertEquals(View.VISIBLE, visibility(activity, R.id.editAnswer));
        assertEquals(View.GONE, visibility(activity, R.id.answer1));
        // Checking wrong typed text shows it with the wrong-answer toast. Typing the right answer
        // then hides the box and brings back the options.
        click(activity, R.id.check);
        assertEquals("azul. " + context.getString(R.string.your_answer_wrong), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editAnswer)).setText(item(5, 1)[2]);
        click(activity, R.id.check);
        assertEquals(View.GONE, visibility(activity, R.id.editAnswer));
        assertEquals(View.VISIBLE, visibility(activity, R.id.answer1));
        for (int q = 2; q < 8; q++) {
            say(activity, item(5, q)[2]);
        }
        assertEquals(context.getString(R.string.passPerfectExtra), text(activity, R.id.resText));
        assertEquals(6, Utils.getLevel(context));
        assertEquals(8, score(5));
        // Eight right answers counted today, including question 1, which was first spoken wrong
        // and then typed right.
        assertEquals(8, Utils.getTodayProgress(context));
    }

    @Test
    public void picSrFailOffersSkipAndNextRetriesTheSameLesson() throws Exception {
        Activity activity = open(5, 5);
        // Eight taps on Next with no answer leave every question unanswered, which fails the run.
        for (int q = 0; q < 8; q++) {
            click(activity, R.id.next);
        }
        assertEquals(context.getString(R.string.failExtra), text(activity, R.id.resText));
        assertEquals(View.VISIBLE, visibility(activity, R.id.skip));
        longPressSkipOpensOnlyTheRewards(activity);

        click(activity, R.id.next);
        // After Next the lesson restarts: question 0's first option shows again and the result
        // text is hidden.
        assertEquals(item(5, 0)[1].split(";")[0], text(activity, R.id.answer1));
        assertEquals(View.GONE, visibility(activity, R.id.resText));
    }

    @Test
    public void choiceScreensFailOnTheFrontierOfferSkip() throws Exception {
        // Lessons 1, 2 and 4, each opened at its own level and failed with all eight wrong, must
        // offer skip.
        for (int pos : new int[]{1, 2, 4}) {
            Activity activity = open(pos, pos);
            answerAll(activity, pos, 8);
            assertEquals(View.VISIBLE, visibility(activity, R.id.skip));
            longPressSkipOpensOnlyTheRewards(activity);
        }
    }

    @Test
    public void textTextSkipSpendsASkipRaisesTheLevelAndOpensTheNextLesson() throws Exception {
        // The skip granted here is the one a plain tap spends. The long-press helper adds and
        // removes its own skip.
        Utils.updateSkipsCount(context, 1);
        Activity activity = open(6, 6);
        answerAll(activity, 6, 8);
        assertEquals(context.getString(R.string.failExtra), text(activity, R.id.question));
        longPressSkipOpensOnlyTheRewards(activity);
        // Spending the skip raises the level from 6 to 7, empties the count and opens lesson 7's
        // screen with "pos" 7.
        click(activity, R.id.skip);
        assertEquals(7, Utils.getLevel(context));
        assertFalse(Utils.isSkipAvailable(context));
        Intent next = lastStarted(activity);
        assertEquals(AudioPuzzleStudyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("pos", 0));
    }

    @Test
    public void helpOpensTheLessonsTheory() throws Exception {
        Activity activity = open(6, 6);
        // Help starts the theory screen with this lesson's "pos". Building TheoryActivity from
        // that intent shows lesson 6's title and text.
        click(activity, R.id.help);
        Intent intent = lastStarted(activity);
        assertEquals(6, intent.getIntExtra("pos", 0));
        Activity theory = Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
        assertEquals(context.getResources().getStringArray(R.array.lessons)[5], theory.getTitle().toString());
        assertTrue(text(theory, R.id.theory).startsWith("Articles"));
    }

    /**
     * Answers every sub-question of the audio puzzle, the first `wrong` of them wrongly, tapping
     * the graded button again to go on.
     */
    private void solvePuzzle(Activity activity, int wrong) {
        // Counts sub-questions over the whole run, so the first `wrong` of them are answered
        // wrongly, across word boundaries.
        int answered = 0;
        for (int w = 0; w < 8; w++) {
            String[] item = item(7, w);
            if (w > 0) {
                assertEquals(item[0], lastSpoken());
            }
            // Pairs sit at fields 1 and 2, 3 and 4, and so on, so sub-question s exists while
            // field 2 + 2s exists.
            for (int s = 0; 2 + 2 * s < item.length; s++, answered++) {
                boolean right = answered >= wrong;
                int slot = 0;
                // Picks the first button whose text equals the right answer. When a wrong answer
                // is wanted, it picks the first button whose text differs.
                while (text(activity, ANSWERS[slot]).equals(item[2 + 2 * s]) != right) {
                    slot++;
                }
                click(activity, ANSWERS[slot]);
                // After the last sub-question of a word is answered, the shown text must be the
                // whole phrase.
                if (4 + 2 * s >= item.length) {
                    assertEquals(item[0], text(activity, R.id.question).trim());
                }
                click(activity, ANSWERS[slot]);
            }
        }
    }

    @Test
    public void audioPuzzleBuildsThePhraseAndPassesAtAllButThree() throws Exception {
        Activity activity = open(7, 7);
        click(activity, R.id.play);
        assertEquals(item(7, 0)[0], lastSpoken());
        // Four wrong sub-questions fail the run, no score is stored and skip is offered.
        solvePuzzle(activity, 4);
        assertEquals(context.getString(R.string.failExtra), text(activity, R.id.question));
        assertEquals(View.VISIBLE, visibility(activity, R.id.skip));
        assertEquals(-1, score(7));
        longPressSkipOpensOnlyTheRewards(activity);

        click(activity, R.id.next);
        // After Next restarts the lesson, three wrong still pass, giving level 8 and score 6.
        solvePuzzle(activity, 3);
        assertEquals(context.getString(R.string.passExtra), text(activity, R.id.question));
        assertEquals(8, Utils.getLevel(context));
        assertEquals(6, score(7));
    }

    @Test
    public void txtSrLastLessonCompletesSavesTheScoreAndRetries() throws Exception {
        Activity activity = open(8, 8);
        // Lesson 8 is the last. Eight right spoken answers complete it with score 8, and the level
        // stays 8.
        for (int q = 0; q < 8; q++) {
            say(activity, item(8, q)[2]);
        }
        assertEquals(context.getString(R.string.completeExtra), text(activity, R.id.resText));
        assertEquals(8, score(8));
        assertEquals(8, Utils.getLevel(context));

        click(activity, R.id.next);
        assertEquals(item(8, 0)[0], text(activity, R.id.question));
        assertEquals(View.GONE, visibility(activity, R.id.resText));

        // Even passing over all eight questions ends with the complete text, and no skip is
        // offered on the last lesson.
        for (int q = 0; q < 8; q++) {
            click(activity, R.id.next);
        }
        assertEquals(context.getString(R.string.completeExtra), text(activity, R.id.resText));
        assertEquals(View.GONE, visibility(activity, R.id.skip));
    }

    @Test
    public void eachTipShowsOnce() throws Exception {
        // Opening lesson 1 shows one tip. Opening it again adds no dialog, because the "showcase"
        // preferences mark that tip id as shown.
        open(1, 1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.txt_pic_1), shadowOf(tip).getMessage().toString());
        open(1, 1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
