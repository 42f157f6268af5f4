/*
 * Runs an audio listening quiz for one lesson: the activity builds an AudioPuzzleContainer from
 * the lesson's string-array resource, and its fragment speaks each question with TextToSpeech and
 * offers two to four shuffled choices. Progress lives in static fields shared by both classes
 * (lessons, currentPos, wordIndex, subIndex), so the fragment reads what onCreate set and rewrites
 * it when a lesson is restarted or advanced. Each word has one or more sub-questions: updateWords
 * draws a step, answer and checkAnswer grade it, and nextSubWord and nextWord advance. After the
 * last word, lastStep scores the run, may raise the saved level and offers retry, next lesson or
 * skip. Interstitial ads from the base fragment are requested at word 1 and shown at word 5 and at
 * the end.
 */
package com.lanrinix.spanish300words.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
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
import com.lanrinix.spanish300words.container.AudioPuzzleContainer;

import java.util.Locale;

/**
 * Hosts the study fragment; the lesson comes from the "pos" intent extra.
 */
public class AudioPuzzleStudyActivity extends AppCompatActivity {

    /**
     * Current lesson data, replaced each time a lesson is started or restarted; it is static so
     * the nested fragment and its click handlers read the same instance.
     */
    public static AudioPuzzleContainer lessons;
    /**
     * 1-based lesson number: resource Lesson_N and element N-1 of the lessons array both derive
     * from it.
     */
    static int currentPos;
    /**
     * Which word of the run is being asked, from 0 up to max - 1.
     */
    static int wordIndex = 0;
    /**
     * Which sub-question of the current word is being asked.
     */
    static int subIndex = 0;
    /**
     * Number of words per run; it is passed to AudioPuzzleContainer and used as the end bound in
     * nextSubWord and nextWord.
     */
    static int max = 8;
    /**
     * Applied to TextToSpeech once it initialises; 1 is normal speed.
     */
    static float speechRate = 1f;
    static int success = 6;

    /**
     * Speech locale built from the app's lang string with no country part; the fragment's
     * TextToSpeech uses it.
     */
    private static Locale localeSource;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        localeSource = new Locale(getString(R.string.lang), "");

        // getExtras() is used directly, so the intent must carry extras; a missing "pos" key falls
        // back to lesson 1.
        Bundle b = getIntent().getExtras();
        currentPos = b.getInt("pos", 1);
        String[] lessonsName = getResources().getStringArray(R.array.lessons);
        // Looks up the array resource named Lesson_<pos>, e.g. pos 3 gives Lesson_3; the names
        // array is 0-based, hence currentPos - 1 below.
        int currentLesson = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());

        lessons = new AudioPuzzleContainer(lessonsName[currentPos - 1], getResources().getStringArray(currentLesson), max);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * A placeholder fragment containing a study view.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        View rootView;
        /**
         * Choices for the current step after shuffling; the buttons show indexes 1 to 4, and index
         * 0 is never shown as a choice.
         */
        String[] answers;
        /**
         * Number of the button (1 to 4) tapped for the current step.
         */
        int lastAnswer = 0;
        /**
         * Count of correct first taps in this run, compared with the pass threshold in lastStep.
         */
        int right = 0;
        /**
         * Set by the first tap on a step, so that a further tap advances instead of grading again.
         */
        boolean isAnswered = false;
        TextToSpeech tts;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Initialisation is asynchronous, so onInit speaks the first question (wordIndex 0);
            // updateWords only speaks when wordIndex is greater than 0.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);
                        // Missing data or an unsupported language shows a warning dialog, and no
                        // question is spoken.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");

                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String text = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, text);
                        } else {
                            rootView.findViewById(R.id.play).setVisibility(View.VISIBLE);

                            tts.speak(lessons.getQuestionToPlay(wordIndex), TextToSpeech.QUEUE_FLUSH, null);
                        }
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String text = String.format("%s %s\n\n%s",
                                getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path));
                        showWarning(title, text);
                    }
                }
            });
            rootView = inflater.inflate(R.layout.fragment_study_audio_puzzle, container, false);
            // The indexes are static, so they are reset here to start each new view at the first
            // word and sub-question.
            wordIndex = 0;
            subIndex = 0;

            setUpTheory();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Stops speech and releases the engine along with the view, because each onCreateView
            // makes a new engine.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Prepares a fresh run of the current lessons: it resets the score, rebinds play and next,
         * clears the question area and draws the first step. It is called on create and again by
         * lastStep's next button to retry or load another lesson.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(AudioPuzzleStudyActivity.lessons.getTitle());
            final ImageView playButton = rootView.findViewById(R.id.play);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(lessons.getQuestionToPlay(wordIndex), TextToSpeech.QUEUE_FLUSH, null);
                }
            });

            ImageView skipButton = rootView.findViewById(R.id.skip);
            skipButton.setVisibility(View.GONE);

            View buttonView = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), buttonView, getResources().getString(R.string.common_title), getString(R.string.au_pzl_1), "au_pzl_1");

            TextView question = rootView.findViewById(R.id.question);
            question.setMovementMethod(ScrollingMovementMethod.getInstance());
            // Removes the star drawable that lastStep puts under the question.
            question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // Restores the puzzle text size, because promoSetUp shrinks it to the hint size.
            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_puzzle_question_size));
            question.setText("");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // This binding does not last: updateWords, called below, rebinds next to nextWord.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            ImageView promo = rootView.findViewById(R.id.download);
            // Hides the promo button that lastStep may have shown.
            promo.setVisibility(View.GONE);
            updateWords();
        }

        /**
         * Draws the step at (wordIndex, subIndex): it clears the text at a word's first
         * sub-question, speaks that word, and fills up to four choice buttons from the
         * ';'-separated answers string.
         */
        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);
            isAnswered = false;

            // The question text is kept between sub-questions of one word, so updateAnswersView
            // can append each revealed part to it.
            if (subIndex == 0) question.setText("");
            // Word 0 is not spoken here; onInit speaks it once the engine has initialised.
            if (wordIndex > 0 && subIndex == 0) {
                tts.speak(lessons.getQuestionToPlay(wordIndex), TextToSpeech.QUEUE_FLUSH, null);
            }
            // Buttons use indexes 1 to 4, so the string needs at least three parts: three parts
            // give two buttons, four parts give three, and five or more give four.
            answers = Utils.shuffle(lessons.getAnswers(wordIndex, subIndex).split(";"), 1);

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // While a step is open, next skips the rest of the word through nextWord without
            // grading it.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView textAnswer1 = rootView.findViewById(R.id.answer1);
            textAnswer1.setBackgroundResource(R.drawable.blue_round_background);
            textAnswer1.setVisibility(View.VISIBLE);
            textAnswer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            textAnswer1.setText(answers[1]);

            TextView textAnswer2 = rootView.findViewById(R.id.answer2);
            textAnswer2.setBackgroundResource(R.drawable.blue_round_background);
            textAnswer2.setVisibility(View.VISIBLE);
            textAnswer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            textAnswer2.setText(answers[2]);

            TextView textAnswer3 = rootView.findViewById(R.id.answer3);
            if (answers.length > 3) {
                textAnswer3.setBackgroundResource(R.drawable.blue_round_background);
                textAnswer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(3);
                    }
                });
                textAnswer3.setText(answers[3]);
                textAnswer3.setVisibility(View.VISIBLE);
            } else {
                textAnswer3.setVisibility(View.GONE);
            }

            TextView textAnswer4 = rootView.findViewById(R.id.answer4);
            if (answers.length > 4) {
                textAnswer4.setBackgroundResource(R.drawable.blue_round_background);
                textAnswer4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(4);
                    }
                });
                textAnswer4.setText(answers[4]);
                textAnswer4.setVisibility(View.VISIBLE);
            } else {
                textAnswer4.setVisibility(View.GONE);
            }
        }

        /**
         * The first tap on a step grades it; any later tap on a choice moves on to the next step.
         */
        public void answer(int i) {
            if (isAnswered) {
                nextSubWord();
            } else {
                lastAnswer = i;
                isAnswered = true;
                checkAnswer();
            }
        }

        /**
         * Moves to the next sub-question, or to the next word once its last sub-question is done.
         * Example: with getAnswersCount(2) = 3, subIndex goes 0, 1, 2 and then wordIndex becomes 3
         * with subIndex 0.
         */
        public void nextSubWord() {
            if (wordIndex < max && subIndex >= lessons.getAnswersCount(wordIndex) - 1) {
                subIndex = 0;
                wordIndex++;
            } else {
                subIndex++;
            }

            // Reaching word 1 requests an interstitial, so that one can be loaded by word 5 or by
            // the end.
            if (wordIndex == 1) {
                loadAd();
                final ImageView nextButton = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_3), "au_pzl_3");
            }

            // Runs on each step while wordIndex is 5; showAd itself checks that an ad is loaded.
            if (wordIndex == 5) showAd();

            // After the last word, nextWord finds wordIndex >= max - 1 and goes to the result
            // screen.
            if (wordIndex >= max) {
                nextWord();
            } else {
                updateWords();
            }
        }

        /**
         * Advances to the next word with subIndex reset, or ends the run when the current word is
         * the last one (wordIndex >= max - 1, which is 7 with max 8).
         */
        public void nextWord() {
            subIndex = 0;
            if (wordIndex == 1) loadAd();

            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // When an ad is on screen, the result appears only after the ad is closed;
                // otherwise lastStep runs at once.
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
                    lastStep();
                }
            }
        }

        /**
         * Shows the result of the run. The pass threshold is the lesson's total answer count minus
         * 3, e.g. 20 answers need 17 right. The method then sets the skip button, message, promo,
         * score and stars, and binds next to retry, restart or advance.
         */
        private void lastStep() {
            int answersCount = lessons.getAnswersCount();
            final int successAnswersCount = answersCount - 3;
            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip is offered only on a failed attempt at the lesson matching the user's current
            // level, and not on the last lesson, which has none after it.
            if (Utils.getLevel(getContext()) == currentPos && this.right < successAnswersCount
                    && currentPos < getResources().getStringArray(R.array.lessons).length) {
                skip.setVisibility(View.VISIBLE);
            }
            // Using a skip takes one from the stored count, raises the level and opens the next
            // lesson; with no skips left, only a toast is shown.
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);

                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A long press opens the rewards screen, clearing activities above it if it is already
            // in the stack.
            skip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            ImageView play = rootView.findViewById(R.id.play);
            play.setVisibility(View.GONE);
            final ImageView nextButton = rootView.findViewById(R.id.next);
            final ImageView promo = rootView.findViewById(R.id.download);
            final TextView question = rootView.findViewById(R.id.question);
            final int titleSize = getResources().getStringArray(R.array.lessons).length;
            // The final lesson always gets the completion message, whatever the score, and this
            // branch sets no score and updates no level.
            if (currentPos == titleSize) {
                nextButton.setImageResource(R.mipmap.refresh);
                question.setText(R.string.complete);
                // When the promo app string is non-empty, promoSetUp replaces this message with
                // the extra text.
                promoSetUp(promo, question, R.string.completeExtra, R.string.nextApp);
            } else if (this.right < successAnswersCount) {
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_5), "au_pzl_5");
                nextButton.setImageResource(R.mipmap.refresh);
                question.setText(R.string.fail);
                promoSetUp(promo, question, R.string.failExtra, R.string.prevApp);
            } else {
                // The level advances only when this lesson is the user's current level, so
                // replaying an earlier lesson leaves the level unchanged.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_4), "au_pzl_4");

                // The score matches the stars: 8 for all right, 7 above the threshold, 6 exactly
                // at it. Example with 20 answers: 20 right gives 8, 18 gives 7, 17 gives 6.
                if (this.right == answersCount) {
                    Utils.setScore(getContext(), currentPos, 8);
                } else if (this.right > successAnswersCount) {
                    Utils.setScore(getContext(), currentPos, 7);
                } else if (this.right == successAnswersCount) {
                    Utils.setScore(getContext(), currentPos, 6);
                } else {
                    Utils.setScore(getContext(), currentPos, 5);
                }

                if (this.right == answersCount) {
                    question.setText(R.string.passPerfect);
                    promoSetUp(promo, question, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    question.setText(R.string.pass);
                    promoSetUp(promo, question, R.string.passExtra, R.string.otherApp);
                }
            }
            // Stars are drawn below the text for every outcome, including the last lesson.
            updateStars(question, right, answersCount, successAnswersCount);
            // Resets the static indexes, then either advances currentPos and launches the next
            // lesson's activity or keeps the lesson for a retry. In both cases this fragment
            // reloads lessons for currentPos and restarts: passing lesson 3 of 10 loads Lesson_4,
            // and failing reloads Lesson_3.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wordIndex = 0;
                    subIndex = 0;

                    /*If pass next lesson*/
                    if (right >= successAnswersCount && currentPos < titleSize) {
                        currentPos = currentPos + 1;

                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                    String[] lessonsName = getResources().getStringArray(R.array.lessons);
                    int currentLesson = getResources().getIdentifier("Lesson_" + (currentPos), "array", getActivity().getPackageName());
                    lessons = new AudioPuzzleContainer(lessonsName[currentPos - 1], getResources().getStringArray(currentLesson), max);
                    setUpTheory();
                }
            });
        }

        /**
         * Advances the shared lesson number and starts the Intent that Utils.getActivityToStart
         * returns for it, with CLEAR_TOP and the new "pos" extra.
         */
        private void nextLesson(Context c) {
            currentPos = currentPos + 1;

            Intent intent = Utils.getActivityToStart(c, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);

            startActivity(intent);
        }

        /**
         * Uses the same thresholds as the score in lastStep: 3 stars for all right, 2 above the
         * pass threshold, 1 at it and 0 below it.
         */
        private void updateStars(TextView tv, int right, int answersCount, int successAnswersCount) {
            if (right == answersCount) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right > successAnswersCount) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == successAnswersCount) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }

        /**
         * Grades the tapped choice against the container's right answer, ignoring case, then
         * colours the buttons and anchors the au_pzl_2 tip on the tapped button.
         */
        public void checkAnswer() {
            String rightAnswer = lessons.getRightAnswer(wordIndex, subIndex);
            if (answers[this.lastAnswer].equalsIgnoreCase(rightAnswer)) this.right++;

            // The default is answer4, so case 4 only needs to colour that button.
            View buttonView = rootView.findViewById(R.id.answer4);
            switch (this.lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    buttonView = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    buttonView = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    buttonView = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), buttonView, getResources().getString(R.string.common_title), getString(R.string.common_2), "au_pzl_2");
        }

        private void updateAnswersView(TextView v) {
            // A correct tap counts toward today's progress and turns green; a wrong tap turns red
            // and the right choice is marked green.
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(v.getContext());
                v.setBackgroundResource(R.drawable.green_round_background);
            } else {
                TextView rightTv = getRightAnswerView();
                rightTv.setBackgroundResource(R.drawable.green_round_background);
                v.setBackgroundResource(R.drawable.red_round_background);
            }

            TextView question = rootView.findViewById(R.id.question);
            // Appends part 0 of the unshuffled answers string to the question, so successive
            // sub-questions build up the full text until updateWords clears it at the next word.
            // Earlier text is joined as plain characters and parsed as HTML again together with
            // the new part.
            question.setText(Html.fromHtml(question.getText() + " " + lessons.getAnswers(wordIndex, subIndex).split(";")[0]));
        }

        /**
         * Finds the button that holds the right answer by exact match on positions 1 to 3, and
         * returns 4 otherwise.
         */
        private int getRightAnswerPosition() {
            String rightAnswer = lessons.getRightAnswer(wordIndex, subIndex);
            // With only three parts, reading answers[3] throws when the right answer is not at 1
            // or 2; the exception is thrown again with the lesson, position and raw answers in its
            // message.
            try {
                if (rightAnswer.equals(answers[1])) return 1;
                if (rightAnswer.equals(answers[2])) return 2;
                if (rightAnswer.equals(answers[3])) return 3;
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new ArrayIndexOutOfBoundsException(String.format("Lesson %s. Pos(%s,%s) - %s. Right : %s",
                        currentPos, wordIndex, subIndex, lessons.getAnswers(wordIndex, subIndex), rightAnswer));
            }
            return 4;
        }

        private TextView getRightAnswerView() {
            // getRightAnswerPosition only returns 1 to 4, so the null return below is not reached.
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
    }
}
