/*
 * Runs a listening quiz in which a word from the lesson is spoken aloud and the user picks the
 * matching picture from four buttons. onCreate builds the lesson's WordsContainer from the string
 * array named "Lesson_<pos>" and adds the fragment. The fragment starts text-to-speech and calls
 * setUpTheory to reset the round. Each tap goes through answer and checkAnswer, nextWord advances
 * the shared index, and after the last question lastStep scores the round and rewires the next
 * button. The activity and its static nested fragment share state through static fields (index,
 * lesson number, word container), so only one round can be in progress at a time.
 */
package com.lanrinix.spanish300words.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.spanish300words.R;
import com.lanrinix.spanish300words.RewardActivity;
import com.lanrinix.spanish300words.ShowcaseUtils;
import com.lanrinix.spanish300words.Utils;
import com.lanrinix.spanish300words.container.WordsContainer;

import java.util.Locale;

public class TtsPicStudyActivity extends AppCompatActivity {
    /**
     * Zero-based index of the current question, shared with the fragment and reset in both
     * onCreate and setUpTheory.
     */
    static int i = 0;
    /**
     * Questions per round. It is passed to WordsContainer and bounds the index to 0..max-1, and
     * right == max means a perfect score.
     */
    static int max = 8;
    /**
     * Pass threshold: with max 8, six or seven correct answers pass and five or fewer fail.
     */
    static int success = 6;
    static float speechRate = 1;
    /**
     * One-based lesson number; it is compared with Utils.getLevel and used as currentPos - 1 to
     * index the lessons array.
     */
    static int currentPos;
    /**
     * Public static so the static fragment can read it; the fragment replaces it when a lesson is
     * restarted.
     */
    public static WordsContainer lessons;
    private static Locale localeSource;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Set before the fragment is added because the fragment's TTS onInit reads it; the country
        // part is left empty.
        localeSource = new Locale(this.getString(R.string.lang), "");

        i = 0;
        Bundle extras = getIntent().getExtras();
        // Defaults to lesson 1 when the intent's extras have no "pos" int.
        currentPos = extras.getInt("pos", 1);
        // Looks the word array up by name, so lesson 3 resolves the array resource "Lesson_3".
        int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        // The title comes from the lessons array at currentPos - 1 because positions are
        // one-based: pos 3 reads index 2.
        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(resId), currentPos, max);
        setTitle(lessons.getTitle());
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second quiz on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    public static class PlaceholderFragment extends BaseStudyFragment {
        TextToSpeech tts;
        View rootView;
        /**
         * right counts correct answers this round, lastAnswer is the tapped button (1 to 4), and
         * isAnswered stops a question from being scored twice.
         */
        int right = 0;
        int lastAnswer = 0;
        boolean isAnswered = false;
        private ImageView question;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Engine startup is asynchronous, so updateWords may call speak before the engine is
            // ready; onInit therefore speaks the current question again once initialised.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int res = tts.setLanguage(localeSource);
                        // An unsupported or missing language only shows a warning; the question is
                        // still spoken afterwards.
                        if (res == TextToSpeech.LANG_MISSING_DATA
                                || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String msg = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text), getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, msg);
                        }
                        tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String msg = String.format("%s %s\n\n%s",
                                getString(R.string.tts),
                                getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(title, msg);
                    }
                }
            });
            // Inflated before setUpTheory runs, because setUpTheory and every later helper look
            // their views up through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_tts_pic, container, false);

            setUpTheory();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Stopping and then shutting down releases the engine with the view; a recreated view
            // builds a new one in onCreateView.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Restarts a round: it zeroes the score and index, hides skip, and turns the question
         * image into a replay button for the current word.
         */
        public void setUpTheory() {
            right = 0;
            i = 0;
            ImageView skipBtn = rootView.findViewById(R.id.skip);
            skipBtn.setVisibility(View.GONE);
            question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            question.setImageResource(R.mipmap.play);
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            TextView resText = rootView.findViewById(R.id.resText);
            resText.setText("");
            ImageView nextBtn = rootView.findViewById(R.id.next);
            nextBtn.setImageResource(R.mipmap.next);
            ShowcaseUtils.show(getActivity(), question, getResources().getString(R.string.common_title), getString(R.string.tts_pic_1), "tts_pic_1");
            // This next-button listener is replaced almost at once, because updateWords below
            // binds the button to nextWord.
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            updateWords();
        }

        /**
         * Prepares one answer button. The blue background clears the green or red marking from the
         * previous question, and pos (1 to 4) is what answer receives on tap.
         */
        private void setUpAnswer(String image, int answerViewId, final int pos) {
            ImageView answerBtn = rootView.findViewById(answerViewId);
            answerBtn.setBackgroundResource(R.drawable.blue_round_background);
            answerBtn.setVisibility(View.VISIBLE);

            answerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(pos);
                }
            });
            // Resolves the picture by resource name; getIdentifier returns 0 when no mipmap has
            // that name.
            int id = getResources().getIdentifier(image, "mipmap", getContext().getPackageName());
            answerBtn.setImageResource(id);
        }

        public void updateWords() {
            isAnswered = false;
            // The answers for question i form one semicolon-separated list of image names, for
            // example "a;b;c;d" gives a to button 1 and d to button 4. At least four entries are
            // needed.
            String[] answers = lessons.getAnswers(i).split(";");

            ImageView nextBtn = rootView.findViewById(R.id.next);
            nextBtn.setImageResource(R.mipmap.next);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            setUpAnswer(answers[0], R.id.answer1, 1);
            setUpAnswer(answers[1], R.id.answer2, 2);
            setUpAnswer(answers[2], R.id.answer3, 3);
            setUpAnswer(answers[3], R.id.answer4, 4);

            // QUEUE_FLUSH cuts off any word still being spoken so that only the new question is
            // heard.
            tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
        }

        public void answer(int pos) {
            // The first tap scores the question; any later tap on an answer button acts like
            // pressing next.
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = pos;
                isAnswered = true;
                checkAnswer();
            }
        }


        public void nextWord() {

            // Runs when leaving the second question, loading the inherited interstitial well
            // before the round ends.
            if (i == 1) {
                loadAd();
            }

            if (i == 2) {
                ImageView nextBtn = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_3), "tts_pic_3");
            }
            // With max 8, the index steps from 0 to 7; leaving question index 7 ends the round.
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                showAd();
                // When ads are on and the interstitial is loaded, lastStep waits for the ad to
                // close. Otherwise it runs at once so the result still appears.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the interstitial ad is closed.
                            Log.d("DBG", "Ad Closed.");
                            lastStep();
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        private void lastStep() {
            ImageView skipBtn = rootView.findViewById(R.id.skip);
            // Skip is offered only when this lesson is the user's current level and the round
            // failed.
            if (Utils.getLevel(getContext()) == currentPos && right < success) {
                skipBtn.setVisibility(View.VISIBLE);
            }
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A skip spends one skip credit, raises the level and opens the next lesson;
                    // without credits a toast is shown.
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A long press on skip opens the reward screen instead of using a skip.
            skipBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent upIntent = new Intent(getContext(), RewardActivity.class);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    return true;
                }
            });
            ImageView nextBtn = rootView.findViewById(R.id.next);
            TextView resText = rootView.findViewById(R.id.resText);
            // On the final lesson the score is saved whether or not the round passed, and next
            // shows the refresh icon.
            if(currentPos == getResources().getStringArray(R.array.lessons).length){
                nextBtn.setImageResource(R.mipmap.refresh);
                resText.setText(R.string.complete);
                promoSetUp(question, resText, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (right < success) {
                nextBtn.setImageResource(R.mipmap.refresh);
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_5), "tts_pic_5");
                resText.setText(R.string.fail);
                promoSetUp(question, resText, R.string.failExtra, R.string.prevApp);
            } else {
                // The level rises only when the lesson just passed is the current level, so
                // replaying an earlier lesson does not move it.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);

                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_4), "tts_pic_4");
                // Only 8 of 8 counts as perfect; 6 or 7 take the ordinary pass message.
                if (right == max) {
                    resText.setText(R.string.passPerfect);
                    promoSetUp(question, resText, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    resText.setText(R.string.pass);
                    promoSetUp(question, resText, R.string.passExtra, R.string.otherApp);
                }
            }
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    i = 0;
                    // A pass on any lesson but the last moves on. A failure, or any result on the
                    // last lesson, rebuilds the same lesson's words and restarts the round in
                    // place.
                    if (right >= success && currentPos < getResources().getStringArray(R.array.lessons).length) {
                        nextLesson(v.getContext());
                    } else {
                        // Restart the current lesson with its own words
                        int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(resId), currentPos, max);
                        setUpTheory();
                    }
                }
            });


        }

        private void nextLesson(Context context) {
            // Increments the shared lesson number before building the intent, so the chosen
            // activity and the "pos" extra both get the next lesson.
            currentPos++;
            Intent upIntent = Utils.getActivityToStart(context, currentPos, false);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            upIntent.putExtra("pos", currentPos);
            startActivity(upIntent);
        }


        public void checkAnswer() {
            String[] answers = lessons.getAnswers(i).split(";");
            // lastAnswer is one-based, so button 2 is checked against answers[1]. The comparison
            // ignores case.
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i))) {
                right++;
            }
            // Starts at answer4 so the showcase below has an anchor; each case then points it at
            // the tapped button and recolours.
            View btn = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    btn = rootView.findViewById(R.id.answer1);
                    updateAnswersView(btn);
                    break;
                case 2:
                    btn = rootView.findViewById(R.id.answer2);
                    updateAnswersView(btn);
                    break;
                case 3:
                    btn = rootView.findViewById(R.id.answer3);
                    updateAnswersView(btn);
                    break;
                case 4:
                    btn = rootView.findViewById(R.id.answer4);
                    updateAnswersView(btn);
                    break;
            }
            ShowcaseUtils.show(getActivity(), btn, getResources().getString(R.string.common_title), getString(R.string.common_2), "tts_pic_2");
        }

        private void updateAnswersView(View v) {
            // A correct pick turns green and adds to today's progress. A wrong pick turns red
            // while the correct button turns green.
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(v.getContext());
                v.setBackgroundResource(R.drawable.green_round_background);
            } else {
                View rightAnswerView = getRightAnswerView();
                rightAnswerView.setBackgroundResource(R.drawable.green_round_background);
                v.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the first of positions 1 to 3 whose name exactly equals the right answer, and 4
         * when none of those three match.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(i).split(";");
            if (lessons.getRightAnswer(i).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(i).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(i).equals(answers[2])) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * The default branch returns null, but getRightAnswerPosition only yields 1 to 4, so one
         * of the four cases is taken.
         */
        private View getRightAnswerView() {
            switch (getRightAnswerPosition()) {
                case 1:
                    return rootView.findViewById(R.id.answer1);
                case 2:
                    return rootView.findViewById(R.id.answer2);
                case 3:
                    return rootView.findViewById(R.id.answer3);
                case 4:
                    return rootView.findViewById(R.id.answer4);
                default:
                    return null;
            }
        }
    }
}
