/*
 * Runs one lesson as a quiz. The activity reads the 1-based lesson position from the "pos" extra
 * and loads that lesson's string array into a LessonContainer. It keeps the lesson, the position
 * and the task index in static fields, which the nested fragment reads and changes. The fragment
 * shows each task with two to four options that are spoken aloud when tapped, and it takes the
 * answer by speech recognition, with a text field for correcting a misheard answer. Correct
 * answers are counted. After max tasks it may show an interstitial ad, then a result screen that
 * saves the score, can raise the level, and either opens the next lesson or restarts this one.
 */
package com.lanrinix.spanish300words.study;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.spanish300words.R;
import com.lanrinix.spanish300words.RewardActivity;
import com.lanrinix.spanish300words.Utils;
import com.lanrinix.spanish300words.container.LessonContainer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts the quiz fragment and builds the lesson from resources before the fragment is added,
 * because the fragment reads the static lessons field in onCreateView.
 */
public class TxtSrStudyActivity extends AppCompatActivity {

    /**
     * currentPos is the 1-based lesson number and index is the 0-based task within it. Both are
     * static so the fragment and later screens share them.
     */
    static int currentPos, index;
    public static LessonContainer lessons;
    /**
     * max is both the number of tasks per run and the top score. success is the pass mark, so with
     * these values a run passes at 6 of 8 correct.
     */
    static int max = 8, success = 6;
    static float speechRate = 1.0f;
    /**
     * Set in onCreate from resources and read by the fragment for text-to-speech and the
     * recognizer.
     */
    private static Locale localeSource;
    private static String speechInputLang;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FragmentManager fm = getSupportFragmentManager();

        speechInputLang = getString(R.string.speechInputLang);
        // The language resource becomes a Locale with an empty country, which the speech engine
        // uses to speak the answer options.
        localeSource = new Locale(getString(R.string.lang), "");

        // A new lesson always starts at its first task.
        index = 0;
        Bundle b = getIntent().getExtras();
        // The starting intent must carry extras, because getExtras returns null when there are
        // none. If extras exist but "pos" is absent, the lesson falls back to 1.
        currentPos = b.getInt("pos", 1);

        // The array resource is looked up by name, so position 3 needs an array named "Lesson_3".
        String currentPosKey="Lesson_" +currentPos;

        int idCurArray = getResources().getIdentifier(currentPosKey, "array", getPackageName());
        // The title comes from the lessons array at currentPos-1, because positions are 1-based
        // and arrays are 0-based.
        lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos-1], getResources().getStringArray(idCurArray), max);
        setTitle(lessons.getTitle());

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // the first create avoids a second copy.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    /**
     * Holds the quiz screen, the speech engine and this run's score. It reads and writes the
     * activity's static lesson state.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Lets onActivityResult tell the recognizer's result apart from other results.
         */
        private static final int REQ_CODE_SPEECH_INPUT = 100;
        View rootView;
        TextToSpeech tts;
        /**
         * Counts the correct answers in the current run. lastStep compares it with success and
         * max.
         */
        int right = 0;
        /**
         * The option chosen by the user, numbered from 1, which checkAnswer uses as
         * answers[lastAnswer-1].
         */
        int lastAnswer = 0;
        boolean isAnswered = false;
        private ImageView btnSpeak;

        public PlaceholderFragment() {
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The engine starts asynchronously. Rate and language are applied only once onInit
            // reports success, and any failure shows a warning instead of failing silently.
            tts=new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            tts.setSpeechRate(speechRate);
                            int result = tts.setLanguage(localeSource);
                            // Either result means the lesson language cannot be spoken, so the
                            // warning names the language and points to the speech settings.
                            if (result == TextToSpeech.LANG_MISSING_DATA
                                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error", "This Language is not supported");
                                String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                                String msg = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text), getString(R.string.tts_path), getString(R.string.tts_path_lang));
                                showWarning(title, msg);
                            }

                        } else {
                            Log.e("error", "Tts initilization Failed!");
                            String title = getString(R.string.tts_init_failed_title);
                            String msg = String.format("%s %s\n\n%s", getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path));
                            showWarning(title, msg);
                        }

                    }

                });

            rootView = inflater.inflate(R.layout.fragment_study_text_sr, container, false);
            setUpTheory();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the engine created in onCreateView, so each created view owns exactly one
            // engine.
            if(tts != null){
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Starts a fresh run of the current lesson, both on first display and when a lesson is
         * retried. It resets the score and index, restores the quiz views that lastStep hid, and
         * then renders the first task.
         */
        public void setUpTheory () {
            right=0;
            index=0;
            TextView t;
            t = rootView.findViewById(R.id.question);
            t.setVisibility(View.VISIBLE);
            // This plain text is replaced at once by the HTML-parsed version in updateWords.
            t.setText(lessons.getTask(0));

            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);
            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptSpeechInput();
                }
            });

            // Skip belongs only to the result screen, so it stays hidden during a run.
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);

            t = rootView.findViewById(R.id.resText);
            t.setVisibility(View.GONE);
            t.setText("");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Replaced in updateWords by a listener that calls nextWord. This one only matters if
            // updateWords were not reached.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                updateWords();
                }
            });

            updateWords();
        }

        /**
         * Renders the task at index. The option string is split on ';', and the first two options
         * are always read, so each task needs at least two. For example, "a;b;c" shows three
         * options and hides the fourth.
         */
        public void updateWords () {
           ((TextView)rootView.findViewById(R.id.question)).setText(Html.fromHtml(lessons.getTask(index)));

            isAnswered = false;
            final String[] answers = lessons.getAnswers(index).split(";");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Next moves on without scoring the current task, so skipping a task counts as not
            // answered correctly.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView t = rootView.findViewById(R.id.answer1);
            t.setBackgroundResource(R.drawable.blue_round_background);
            t.setVisibility(View.VISIBLE);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an option only speaks it. Answers are given through the microphone.
                    tts.speak(answers[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            t.setText(answers[0]);

            t = rootView.findViewById(R.id.answer2);
            t.setBackgroundResource(R.drawable.blue_round_background);
            t.setVisibility(View.VISIBLE);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            t.setText(answers[1]);

            t = rootView.findViewById(R.id.answer3);
            // The third and fourth slots are reused between tasks, so they are hidden explicitly
            // when a task has fewer options.
            if (answers.length > 2) {
                t.setBackgroundResource(R.drawable.blue_round_background);
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tts.speak(answers[2], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                t.setText(answers[2]);
                t.setVisibility(View.VISIBLE);
            } else
                t.setVisibility(View.GONE);


            t = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                t.setBackgroundResource(R.drawable.blue_round_background);
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tts.speak(answers[3], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                t.setText(answers[3]);
                t.setVisibility(View.VISIBLE);
            } else
                t.setVisibility(View.GONE);

        }

        /**
         * Advances to the next task or ends the run. With max 8, indexes 0 to 7 are shown, and
         * leaving index 7 ends the run.
         */
        public void nextWord() {
            // Hides the correction field left over from a misheard answer on the previous task.
            hideEditAnswer(rootView);

            // Starts loading the interstitial while leaving the second task, so it has the rest of
            // the run to load.
            if(index == 1) loadAd();

            if (index < max-1) {
                index++;
                updateWords();
            } else {
                showAd();

                // When ads are on and the interstitial has loaded, the result screen waits until
                // the ad is closed. Otherwise it appears at once.
                if(Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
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

        /**
         * Builds the result screen. It decides whether skip is offered, saves the score, may raise
         * the level, and sets what next does.
         */
        private void lastStep(){
            ImageView skip = rootView.findViewById(R.id.skip);

            // Skip is offered only on a failed attempt at the user's current level. Older lessons
            // and the last one, which has none after it, cannot be skipped.
            if(Utils.getLevel(getContext()) == currentPos && right < success
                    && currentPos < getResources().getStringArray(R.array.lessons).length){
                skip.setVisibility(View.VISIBLE);
            }

            // The listeners are attached even while skip is hidden. They only matter when the
            // condition above made it visible.
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A skip costs one from the stored count, raises the level and opens the next
                    // lesson. With none left, only a message is shown.
                    if(Utils.isSkipAvailable(getContext())){
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                }
            });

            // A long press on skip opens the reward screen instead of spending a skip.
            skip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            final ImageView next = rootView.findViewById(R.id.next);
            final TextView resTxt = rootView.findViewById(R.id.resText);
            resTxt.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.question).setVisibility(View.GONE);

            // The last lesson is checked before the pass mark, so it always shows the completion
            // text and saves the score. For example, finishing the last lesson with 3 right still
            // saves 3.
            if(currentPos == getResources().getStringArray(R.array.lessons).length) {
                next.setImageResource(R.mipmap.refresh);
                resTxt.setText(R.string.complete);
                promoSetUp(btnSpeak, resTxt, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if(right < success) {
                next.setImageResource(R.mipmap.refresh);
                resTxt.setText(R.string.fail);
                promoSetUp(btnSpeak, resTxt, R.string.failExtra, R.string.prevApp);
            } else {
                // The level rises only when the passed lesson is the user's current level, so
                // replaying an earlier lesson does not raise it.
                if(Utils.getLevel(getContext()) == currentPos){
                    Utils.updateLevel(getContext());
                }

                Utils.setScore(getContext(), currentPos, right);
                if(right == max) {
                    resTxt.setText(R.string.passPerfect);
                    promoSetUp(btnSpeak, resTxt, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    resTxt.setText(R.string.pass);
                    promoSetUp(btnSpeak, resTxt, R.string.passExtra, R.string.otherApp);
                }
            }

            // After a pass on any lesson but the last, next opens the following lesson. In every
            // other case it rebuilds this lesson and starts the run again.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    index = 0;
                    if(right >= success && currentPos < getResources().getStringArray(R.array.lessons).length) {
                        // The static position is advanced here, and the new screen receives it
                        // through the "pos" extra.
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    } else {
                        String currentPosKey="Lesson_" +currentPos;
                        int idCurArray = getResources().getIdentifier(currentPosKey, "array", getActivity().getPackageName());
                        // Rebuilds the container exactly as the activity's onCreate does, so the
                        // retry starts from the lesson's own data.
                        lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(idCurArray), max);

                        setUpTheory ();
                    }
                }
            });
        }

        /**
         * Used by skip. Like the pass path, it moves the shared position forward and starts the
         * screen chosen for that lesson.
         */
        private void nextLesson(Context context){
            currentPos++;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }


        /**
         * Scores a chosen option. lastAnswer 2 compares answers[1] with the right answer, ignoring
         * case, and then colours the chosen view.
         */
        public void checkAnswer () {

            final String[] answers = lessons.getAnswers(index).split(";");

            if (answers[lastAnswer-1].equalsIgnoreCase(lessons.getRightAnswer(index)))
                right++;

            switch (lastAnswer) {
                case 1: {
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    break;
                }
                case 2: {
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    break;
                }
                case 3: {
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    break;
                }

                case 4: {
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * A correct choice turns green and counts toward today's progress. A wrong choice turns
         * red and the correct option turns green.
         */
        private void updateAnswersView (View view) {
            if(lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            }
            else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);

            }
        }

        /**
         * Matches the right answer exactly against the first three options and otherwise returns
         * 4. If neither of the first two matches, a third option must exist.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(index).split(";");

            if(lessons.getRightAnswer(index).equals(answers[0])) return 1;
            if(lessons.getRightAnswer(index).equals(answers[1])) return 2;
            if(lessons.getRightAnswer(index).equals(answers[2])) return 3;

            return 4;
        }

        /**
         * The position is always between 1 and 4, so one of the cases always returns and the null
         * return is not reached.
         */
        private View getRightAnswerView() {
            switch (getRightAnswerPosition()) {
                case 1: return rootView.findViewById(R.id.answer1);
                case 2: return rootView.findViewById(R.id.answer2);
                case 3: return rootView.findViewById(R.id.answer3);
                case 4: return rootView.findViewById(R.id.answer4);
            }

            return null;
        }


        /**
         * Opens the system recognizer in the lesson's input language. If no activity can handle
         * it, a short message is shown instead.
         */
        private void promptSpeechInput() {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Checks a spoken answer against the current task. A match counts and advances at once. A
         * mismatch puts the heard text into an editable field so the user can correct it and check
         * again.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    // A cancelled recognition or missing data leaves the task unanswered.
                    if (resultCode == Activity.RESULT_OK && null != data) {
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        final String rightAnswer = lessons.getRightAnswer(index);
                        // Only the first recognition hypothesis is used. It is passed through
                        // Utils before the comparison, which ignores case.
                        final String answer = Utils.getSpeechRecognitionResult(getContext(),
                                result.get(0));

                        if(rightAnswer.equalsIgnoreCase(answer)) {
                            Utils.updateTodayProgress(getContext());
                            Toast.makeText(getContext(), String.format("%s. %s", answer, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                            right++;
                            nextWord();
                        } else {
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(answer);

                            ImageView checkView = rootView.findViewById(R.id.check);
                            // The check listener keeps the right answer from the moment of this
                            // result, and a wrong entry only shows a message, so the user can keep
                            // editing.
                            checkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String current = editAnswer.getText().toString();
                                    if(rightAnswer.equalsIgnoreCase(current)) {
                                        Utils.updateTodayProgress(getContext());
                                        Toast.makeText(getContext(), String.format("%s. %s", current, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                                        right++;
                                        nextWord();
                                    } else
                                        Toast.makeText(getContext(), String.format("%s. %s", current, getString(R.string.your_answer_wrong)), Toast.LENGTH_LONG).show();
                                }
                            });

                            // nextWord hides this field again once the task is answered correctly
                            // or skipped.
                            showEditAnswer(rootView);
                            editAnswer.requestFocus();
                        }
                    }
                    break;
                }

            }
        }
    }
}
