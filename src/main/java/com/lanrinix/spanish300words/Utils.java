package com.lanrinix.spanish300words;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lanrinix.spanish300words.study.AudioPuzzleStudyActivity;
import com.lanrinix.spanish300words.study.PicSrStudyActivity;
import com.lanrinix.spanish300words.study.PicTextStudyActivity;
import com.lanrinix.spanish300words.study.TextPicStudyActivity;
import com.lanrinix.spanish300words.study.TextText2StudyActivity;
import com.lanrinix.spanish300words.study.TextTextStudyActivity;
import com.lanrinix.spanish300words.study.TtsPicStudyActivity;
import com.lanrinix.spanish300words.study.TxtSrStudyActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * The learner's progress (level, scores, skips and today's right answers), kept in
 * SharedPreferences, and helpers shared by the study screens.
 */
public class Utils {
    /**
     * The quiz screen of each lesson, in the order of R.array.lessons.
     */
    private static final Class<?>[] LESSON_SCREENS = {
            TextText2StudyActivity.class, PicTextStudyActivity.class, TextPicStudyActivity.class,
            TtsPicStudyActivity.class, PicSrStudyActivity.class, TextTextStudyActivity.class,
            AudioPuzzleStudyActivity.class, TxtSrStudyActivity.class};
    private static final Random random = new Random();

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void noInternetToast(Context context) {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
    }

    /**
     * Nothing in the app turns ads off.
     */
    public static boolean isAdsOn(Context context) {
        return true;
    }

    /**
     * Puts the items from index from on in random order; those before it keep their place.
     */
    public static String[] shuffle(String[] items, int from) {
        for (int i = items.length - 1; i > from; i--) {
            int j = from + random.nextInt(i - from + 1);
            String item = items[i];
            items[i] = items[j];
            items[j] = item;
        }
        return items;
    }

    /**
     * The highest unlocked lesson, 1 at first.
     */
    public static int getLevel(Context context) {
        return getPreferences(context).getInt("level", 1);
    }

    public static void updateLevel(Context context) {
        getPreferences(context).edit().putInt("level", getLevel(context) + 1).apply();
    }

    public static int getSkipsCount(Context context) {
        return getPreferences(context).getInt("skips", 0);
    }

    public static boolean isSkipAvailable(Context context) {
        return getSkipsCount(context) > 0;
    }

    public static void updateSkipsCount(Context context, int delta) {
        getPreferences(context).edit().putInt("skips", getSkipsCount(context) + delta).apply();
    }

    public static void setScore(Context context, int pos, int score) {
        getPreferences(context).edit().putInt("score_" + pos, score).apply();
    }

    /**
     * Right answers given today; the count starts from 0 again on a new day.
     */
    public static int getTodayProgress(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return today().equals(preferences.getString("day", "")) ? preferences.getInt("today", 0) : 0;
    }

    /**
     * Counts one more right answer today. Reaching the daily goal earns one skip.
     */
    public static void updateTodayProgress(Context context) {
        int progress = getTodayProgress(context) + 1;
        getPreferences(context).edit().putString("day", today()).putInt("today", progress).apply();
        if (progress == context.getResources().getInteger(R.integer.daily_goal)) {
            updateSkipsCount(context, 1);
        }
    }

    private static String today() {
        return String.format(Locale.US, "%tF", new Date());
    }

    /**
     * The quiz screen of lesson pos (1-based); past the last lesson, the lesson list. The caller
     * adds "pos". No caller sets flag, and it changes nothing.
     */
    public static Intent getActivityToStart(Context context, int pos, boolean flag) {
        return new Intent(context, pos <= LESSON_SCREENS.length ? LESSON_SCREENS[pos - 1] : MainActivity.class);
    }

    /**
     * The recognizer's text made comparable to a lesson's answer: trimmed, without the
     * punctuation around it (as in "¿Hola?").
     */
    public static String getSpeechRecognitionResult(Context context, String text) {
        return text.replaceAll("^[\\p{P}\\s]+|[\\p{P}\\s]+$", "");
    }
}
