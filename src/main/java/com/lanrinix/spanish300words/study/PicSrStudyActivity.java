/*
 * Runs a picture-and-speech quiz for one lesson. The activity reads a 1-based lesson position from
 * the "pos" extra and builds a WordsContainer from the matching string arrays. It then hosts a
 * fragment that shows one picture per word, with four answer labels the user can tap to hear
 * spoken. The user names the picture by voice; the recognized text is checked, or it is placed in
 * an editable field for correction. Activity and fragment share state through static fields
 * (lessons, currentPos, i). The fragment's flow runs setUpTheory, updateWords, speech result,
 * nextWord, and finally lastStep, which grades the round, saves progress and offers a retry or the
 * next lesson.
 */
package com.lanrinix.spanish300words.study;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Locale;

/**
 * Host activity; its static fields are read and reassigned directly by the nested fragment, so
 * they hold the state of whichever lesson was opened last.
 */
public class PicSrStudyActivity extends AppCompatActivity {
    /**
     * Contains all the words list
     */
    public static WordsContainer lessons;
    /**
     * current lesson position
     */
    static int currentPos;
    /**
     * Rate passed to TextToSpeech.setSpeechRate on each engine init; 1f is the engine's normal
     * speed.
     */
    static float speechRate = 1f;
    /**
     * Language tag sent as RecognizerIntent.EXTRA_LANGUAGE, read from a string resource in
     * onCreate.
     */
    private static String speechInputLang;
    /**
     * Locale for the text-to-speech voice, built from a language string resource with an empty
     * country part.
     */
    private static Locale localeSource;
    /**
     * i is the word number in the words list
     */
    static int i = 0;
    /**
     * Passing threshold: a round passes when right reaches at least this many correct answers,
     * e.g. 6 of 8.
     */
    static int success = 6;
    /**
     * Number of words per round; it is passed to WordsContainer and bounds i, which runs from 0 to
     * max - 1.
     */
    static int max = 8;
    /**
     * Obtained in onCreate but not read anywhere else in this class.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //get a lang code for a speech input intent
        speechInputLang = getString(R.string.speechInputLang);
        // An empty country lets TextToSpeech pick any regional variant of the language.
        localeSource = new Locale(getString(R.string.lang), "");

        // reset current progress
        i = 0;

        // The caller must supply extras; "pos" defaults to 1 when the key is absent, which selects
        // the first lesson.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        currentPos = bundle.getInt("pos", 1);

        // The word array is found by name, so lesson 3 reads the array resource named Lesson_3.
        int resourceId = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        // The lessons array is 0-based, so position 3 takes its title from element 2.
        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                getResources().getStringArray(resourceId), currentPos, max);

        setTitle(lessons.getTitle());

        // Only add the fragment on first creation; after a configuration change the fragment
        // manager restores the existing one, and adding again would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Quiz screen for one round. It keeps the per-round score in right and reads the shared word
     * index i and the container lessons from the activity.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Request code for speech input
         */
        private static final int REQ_CODE_SPEECH_INPUT = 100;
        /**
         * Inflated in onCreateView; every helper looks up its views through it, so none may run
         * before onCreateView.
         */
        View rootView;
        /**
         * Count of words answered correctly in this round; it is reset in setUpTheory and compared
         * with success and max in lastStep.
         */
        int right = 0;
        /**
         * 1-based answer slot compared in updateAnswersView with getRightAnswerPosition.
         */
        int lastAnswer = 0;
        boolean isAnswered = false;
        TextToSpeech tts;
        private ImageView btnSpeak;


        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A new engine is built each time the view is created and shut down in onDestroyView.
            // Initialization is asynchronous, so onInit sets the rate and language later, and a
            // warning dialog is shown if the language or the engine is unavailable.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                //is invoked as soon as initialization is finished, and returns a status code
                @Override
                public void onInit(int status) {
                    //check when initialization is complete
                    if (status == TextToSpeech.SUCCESS) {

                        //set speech rate
                        tts.setSpeechRate(speechRate);

                        //set choosen language
                        int result = tts.setLanguage(localeSource);

                        //check if not working
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String titleLangNotSupported = String.format("%s %s",
                                    getString(R.string.lang),
                                    getString(R.string.tts_lang_not_supported_title));
                            String messageLangNotSupported = String.format("%s\n\n%s %s",
                                    getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path),
                                    getString(R.string.tts_path_lang));
                            showWarning(titleLangNotSupported, messageLangNotSupported);
                        }

                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String titleTtsInitFailed = getString(R.string.tts_init_failed_title);
                        String messageTtsInitFailed = String.format("%s %s\n\n%s",
                                getString(R.string.tts),
                                getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(titleTtsInitFailed, messageTtsInitFailed);
                    }
                }
            });

            // Inflate before setUpTheory, which looks up every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_pic_sr, container, false);

            setUpTheory();

            return rootView;
        }

        /**
         * Pairs with the engine created in onCreateView; stopping and shutting it down here
         * releases it before a new one is built on the next view creation.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // clean things up if Activity is destroyed
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Starts or restarts a round: zeroes the score and word index, shows the picture and
         * microphone, hides the skip button and result text, then loads the first word. The retry
         * button in lastStep calls it again after rebuilding lessons.
         */
        public void setUpTheory() {
            right = 0;
            i = 0;

            //add an image question
            ImageView question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            // Pictures are mipmap resources looked up by the name that getQuestion returns for the
            // word.
            question.setImageResource(getResources().getIdentifier(
                    lessons.getQuestion(0), "mipmap", getContext().getPackageName()));

            //setup a microphone image
            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);

            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show input dialog
                    promptSpeechInput();
                }
            });


            //set up showcase for a first answer
            TextView answer1 = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answer1,
                    getResources().getString(R.string.common_title),
                    getString(R.string.pic_sr_1),
                    "pic_sr_1");

            //hide the SKIP button
            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);

            //hide the SUCCESS text
            TextView resultView = rootView.findViewById(R.id.resText);
            resultView.setVisibility(View.GONE);
            resultView.setText("");

            //setup NEXT button
            ImageView nextView = rootView.findViewById(R.id.next);
            nextView.setImageResource(R.mipmap.next);
            // This listener lasts only until updateWords below replaces it with one that calls
            // nextWord.
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            // Fills in the picture and answers for i = 0 and rewires NEXT to advance through
            // nextWord.
            updateWords();
        }

        /**
         * Shows word i: sets its picture and splits its answer string on ";" into the four labels.
         * For example "gato;perro;casa;mesa" gives one label per entry, so each answer string
         * needs at least four entries or the indexing below throws.
         */
        public void updateWords() {
            //change an image in a question
            ImageView question = rootView.findViewById(R.id.question);
            question.setImageResource(getResources().getIdentifier(
                    PicSrStudyActivity.lessons.getQuestion(i), "mipmap", getContext().getPackageName()));

            // Reset for each new word.
            isAnswered = false;

            //this variable keeps an array of words
            final String[] answers = lessons.getAnswers(i).split(";");

            //set up NEXT button
            ImageView nextView = rootView.findViewById(R.id.next);
            nextView.setImageResource(R.mipmap.next);
            // Pressing NEXT moves on without adding to right, so a skipped word counts as wrong.
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            //display first answer
            final TextView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a label only speaks it; QUEUE_FLUSH cuts off any phrase still
                    // playing so taps don't queue up.
                    tts.speak(answers[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer1.setText(answers[0]);

            //display second answer
            final TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tts.speak(answers[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer2.setText(answers[1]);

            //display third answer
            final TextView answer3 = rootView.findViewById(R.id.answer3);
            answer3.setBackgroundResource(R.drawable.blue_round_background);
            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tts.speak(answers[2], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer3.setText(answers[2]);
            answer3.setVisibility(View.VISIBLE);

            //display fourth answer
            final TextView answer4 = rootView.findViewById(R.id.answer4);
            answer4.setBackgroundResource(R.drawable.blue_round_background);
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tts.speak(answers[3], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer4.setText(answers[3]);
            answer4.setVisibility(View.VISIBLE);
        }

        /**
         * Advances to the next word, or ends the round after the last one. With max = 8, i goes 0
         * to 7; a call made while i is 7 takes the else branch. Called by NEXT and after each
         * correct answer.
         */
        public void nextWord() {
            // Hides the correction field left over from a wrong recognition of the previous word.
            hideEditAnswer(rootView);

            // Tutorial hints and the ad preload are tied to word indexes; the ad is loaded early
            // so it can be ready by the end of the round.
            if (i == 1) {
                loadAd();

                //set up showcase for the correct answer
                TextView answer1 = rootView.findViewById(R.id.answer1);
                ShowcaseUtils.show(getActivity(), answer1,
                        getResources().getString(R.string.common_title),
                        getString(R.string.pic_sr_2),
                        "pic_sr_2");
            }

            if (i == 2) {
                //set up showcase for the next button
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_3),
                        "pic_sr_3");
            }

            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                // When ads are on and an interstitial is loaded, lastStep waits for the ad to
                // close; otherwise it runs at once.
                showAd();

                // Set an AdListener.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Log.d("DBG", "Ad Closed.");
                            lastStep();
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");

                    // Code to be executed when an ad request fails.
                    lastStep();
                }
            }
        }

        /**
         * Builds the end-of-round screen. It grades right against success and max, saves the score
         * or level as needed, and turns NEXT into either retry or next lesson.
         */
        private void lastStep() {
            //Activate the SKIP button if available
            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip is offered only on a failed round of the highest lesson unlocked so far (level
            // equals this position).
            if (Utils.getLevel(getContext()) == currentPos && right < success) {
                skip.setVisibility(View.VISIBLE);
            }
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A skip unlocks the next level and uses up one skip before opening the next
                    // lesson; with none left only a message appears.
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });

            skip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press opens RewardActivity, clearing activities above it if it is
                    // already in the stack.
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            //NEXT button becomes the next lesson / retry button
            ImageView nextView = rootView.findViewById(R.id.next);

            //show SUCCESS text
            TextView resultView = rootView.findViewById(R.id.resText);
            resultView.setVisibility(View.VISIBLE);

            //hide a question image
            ImageView question = rootView.findViewById(R.id.question);
            question.setVisibility(View.GONE);

            // The last lesson always shows the completion text whatever the score, saves the score
            // and never unlocks a further level.
            if (currentPos == getResources().getStringArray(R.array.lessons).length) {
                nextView.setImageResource(R.mipmap.refresh);
                resultView.setText(R.string.complete);
                promoSetUp(btnSpeak, resultView, R.string.completeExtra, R.string.nextApp);

                //save progress (a current score)
                Utils.setScore(getContext(), currentPos, right);
            } else if (right < success) {
                nextView.setImageResource(R.mipmap.refresh);

                //showcase not passing archiement
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_5),
                        "pic_sr_5");
                resultView.setText(R.string.fail);
                promoSetUp(btnSpeak, resultView, R.string.failExtra, R.string.prevApp);
            } else {
                // Only passing the highest unlocked lesson raises the level, so replaying an
                // earlier lesson cannot unlock two levels.
                if (Utils.getLevel(getContext()) == currentPos) {
                    //save progress (unlocking the next lesson)
                    Utils.updateLevel(getContext());
                }
                //save progress (a current score)
                Utils.setScore(getContext(), currentPos, right);

                //show showcase for passing archiement
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_4),
                        "pic_sr_4");

                // A perfect round is right equal to max, e.g. 8 of 8; any score from success to
                // max - 1 gets the plain pass text.
                if (right == max) {
                    resultView.setText(R.string.passPerfect);
                    promoSetUp(btnSpeak, resultView, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    resultView.setText(R.string.pass);
                    promoSetUp(btnSpeak, resultView, R.string.passExtra, R.string.otherApp);
                }
            }
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The word index is reset before either branch, so the next round starts from
                    // the first word.
                    i = 0;
                    // Retry when the round failed or this is the last lesson: rebuild lessons for
                    // the same position and restart. Otherwise move to position + 1 in whichever
                    // activity Utils picks for it.
                    if (!(right >= success && currentPos < getResources().getStringArray(R.array.lessons).length)) {
                        //reset lessons
                        int resourceId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(resourceId), currentPos, max);
                        setUpTheory();
                    } else {
                        currentPos++;
                        Intent myIntent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myIntent.putExtra("pos", currentPos);
                        startActivity(myIntent);
                    }
                }
            });
        }

        /**
         * Same transition as the pass branch of NEXT, used by the skip button. It increments the
         * shared position, then starts the chosen activity with the new "pos".
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent myIntent = Utils.getActivityToStart(context, currentPos, false);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("pos", currentPos);
            startActivity(myIntent);
        }


        /**
         * Colours an answer view: green if lastAnswer matches the correct slot, with a daily
         * progress update. Otherwise it is red and the correct slot's view turns green.
         */
        private void updateAnswersView(View answer) {
            //if answer is right
            if (lastAnswer == getRightAnswerPosition()) {
                //save progress (for an instanlt reward)
                Utils.updateTodayProgress(answer.getContext());

                answer.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Finds the 1-based slot of the correct word by exact string match against the first three
         * answers. Any other case returns 4, including a correct word that is not in the list.
         */
        private int getRightAnswerPosition() {
            final String[] answers = lessons.getAnswers(i).split(";");

            if (lessons.getRightAnswer(i).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(i).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(i).equals(answers[2])) {
                return 3;
            } else return 4;
        }

        /**
         * Maps the slot from getRightAnswerPosition to its answer view.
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
            }

            return null;
        }

        /**
         * Showing speech input dialog
         */
        private void promptSpeechInput() {
            // Asks the system recognizer for free-form speech in the lesson language; the reply
            // arrives in onActivityResult under REQ_CODE_SPEECH_INPUT. If no app handles the
            // intent, a short message is shown instead.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Receiving speech input
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Handles the recognizer's reply. A case-insensitive match of the top result with the
            // current word counts it right and advances. A miss puts the text into an editable
            // field that a check button can re-test.
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    // A cancelled recognition or a missing data intent leaves the word as it is.
                    if (resultCode == Activity.RESULT_OK && null != data) {

                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        // Captured before any edit so the check button compares against the word
                        // that was current when speech was recognized.
                        final String rightAnswer = lessons.getRightAnswer(i);
                        // Only the first hypothesis is used, after
                        // Utils.getSpeechRecognitionResult reworks it; the other alternatives are
                        // ignored.
                        final String speechText = Utils.getSpeechRecognitionResult(getContext(), result.get(0));
                        if (rightAnswer.equalsIgnoreCase(speechText)) {
                            //save progress (for an instanlt reward)
                            Utils.updateTodayProgress(getContext());
                            Toast.makeText(getContext(), String.format("%s. %s", speechText, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                            // Increment before nextWord so that, on the last word, lastStep grades
                            // with this answer included.
                            right++;
                            nextWord();
                        } else {
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(speechText);
                            //show checkmark button for editing a speech input result
                            ImageView checkView = rootView.findViewById(R.id.check);
                            // Each wrong result replaces the listener, so only the latest
                            // recognized word is checked.
                            checkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String editAnswerText = editAnswer.getText().toString();
                                    if (rightAnswer.equalsIgnoreCase(editAnswerText)) {
                                        //save progress (for an instanlt reward)
                                        Utils.updateTodayProgress(getContext());
                                        Toast.makeText(getContext(), String.format("%s. %s",
                                                editAnswerText, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                                        right++;
                                        nextWord();
                                    } else {
                                        // A wrong edit only shows a message; the field stays open
                                        // for another try, and NEXT moves on without a point.
                                        Toast.makeText(getContext(), String.format("%s. %s",
                                                editAnswerText, getString(R.string.your_answer_wrong)), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // The field stays visible until nextWord hides it.
                            showEditAnswer(rootView);
                            EditText editText = rootView.findViewById(R.id.editAnswer);
                            editText.requestFocus();
                        }
                    }
                    break;
                }
            }
        }
    }
}
