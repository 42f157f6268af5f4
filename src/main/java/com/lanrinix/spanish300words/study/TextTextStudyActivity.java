/*
 * Runs one lesson as a multiple-choice text quiz. The activity hosts a fragment that loads the
 * lesson's title and question strings by the position in the launching intent, then shows max
 * questions one at a time with two to four answer buttons. Tapping an answer scores it and colours
 * the buttons; a second tap or the next button moves on. After the last question the result screen
 * appears, after an interstitial ad closes if one is loaded, showing pass, fail or completion with
 * stars, and may raise the saved level and score. The fragment's fields i, right, lastAnswer,
 * isAnswered, currentPos and lessons carry the quiz state across these steps.
 */
package com.lanrinix.spanish300words.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.lanrinix.spanish300words.TheoryActivity;
import com.lanrinix.spanish300words.Utils;
import com.lanrinix.spanish300words.container.LessonContainer;

/**
 * Activity to test words.
 */
public class TextTextStudyActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second quiz in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * A {@link BaseStudyFragment} with multiple-choice text questions.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Current lesson's title and questions; replaced when the next button restarts the run or
         * moves to another lesson.
         */
        public LessonContainer lessons;

        /**
         * Zero-based index of the shown question, passed to every lessons getter; with max 8 it
         * runs 0 to 7 and is set back to 0 by the next button on the result screen.
         */
        int i = 0;

        View rootView;
        /**
         * Answer button last tapped, numbered 1 to 4, read by checkAnswer and updateAnswersView.
         */
        int lastAnswer = 0;
        /**
         * Correct answers in the current run; zeroed in setUpTheory.
         */
        int right = 0;
        /**
         * Questions per run, also passed to LessonContainer; success below is the pass mark, so
         * with these values at least 6 of 8 must be right.
         */
        int max = 8;
        int success = 6;
        int currentPos;
        /**
         * Makes the first tap on an answer score it and any later tap on an answer advance instead
         * of scoring again.
         */
        boolean isAnswered = false;


        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);

            // Lesson positions start at 1, with 1 used when the extra is absent.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            // The question array is found by name at runtime, e.g. position 3 reads the array
            // Lesson_3, while its title is entry 2 of the lessons array because positions are
            // 1-based.
            int resID = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                    getResources().getStringArray(resID), max);

            setUpTheory();


            return rootView;
        }

        /**
         * Resets the screen for a fresh run: zeros the score, hides the skip and download controls
         * a result screen may have shown, clears the star drawable and restores the question text
         * size, then shows question i, which callers set to 0 beforehand.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());

            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);

            TextView tvTheory = rootView.findViewById(R.id.question);
            tvTheory.setMovementMethod(ScrollingMovementMethod.getInstance());
            tvTheory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvTheory.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.study_text_text_question_size));

            View view = rootView.findViewById(R.id.answer1);
            // First-run hint on the answers, keyed txt_txt_1; later steps use keys txt_txt_2 to
            // txt_txt_5.
            ShowcaseUtils.show(getActivity(), view, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");

            ImageView btnNext = rootView.findViewById(R.id.next);
            btnNext.setImageResource(R.mipmap.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWords();
                }
            });

            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);
            updateWords();
        }

        /**
         * Redraws the screen for question i, resetting every shown button to blue and rebinding
         * its listener so the colours and clicks of the previous question are cleared.
         */
        public void updateWords() {
            TextView tvTheory = rootView.findViewById(R.id.question);
            isAnswered = false;
            tvTheory.setText(Html.fromHtml(lessons.getTask(i)));

            // Answers are one semicolon-separated string, e.g. "a;b;c" shows three buttons and
            // hides the fourth; the first two are always filled.
            String[] answers = lessons.getAnswers(i).split(";");

            ImageView theory = rootView.findViewById(R.id.help);
            theory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), TheoryActivity.class);
                    intent.putExtra("pos", currentPos);
                    intent.putExtra("showTips", true);
                    startActivity(intent);
                }
            });
            // The help button opening the theory for this lesson is hidden when the showTips
            // resource flag is false.
            if(!getResources().getBoolean(R.bool.showTips)){
                theory.setVisibility(View.GONE);
            }
            ImageView btnNext = rootView.findViewById(R.id.next);
            btnNext.setImageResource(R.mipmap.next);
            // Next goes straight to nextWord without scoring, so a question skipped this way
            // leaves right unchanged and counts as missed.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextWord();
                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(1);
                }
            });
            answer1.setText(answers[0]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(2);
                }
            });
            answer2.setText(answers[1]);

            TextView answer3 = rootView.findViewById(R.id.answer3);
            if (answers.length > 2) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(3);

                    }
                });
                answer3.setText(answers[2]);
                answer3.setVisibility(View.VISIBLE);
            } else {
                answer3.setVisibility(View.GONE);
            }

            TextView answer4 = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                answer4.setBackgroundResource(R.drawable.blue_round_background);
                answer4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(4);
                    }
                });
                answer4.setText(answers[3]);
                answer4.setVisibility(View.VISIBLE);
            } else {
                answer4.setVisibility(View.GONE);
            }


        }


        /**
         * The first tap records which button (1 to 4) was chosen and scores it; any further tap on
         * an answer acts like the next button.
         */
        public void answer(int an) {
            if (!isAnswered) {
                lastAnswer = an;
                isAnswered = true;
                checkAnswer();

            } else {
                nextWord();
            }
        }

        /**
         * Reached while i is 1, that is when leaving the second question, the ad starts loading so
         * it can be ready by the end of the run.
         */
        public void nextWord() {
            if (i == 1) {
                loadAd();
                ImageView btnNext = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), btnNext, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }
            // With max 8 the index advances up to 7; leaving question 7 ends the run.
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                showAd();
                // If ads are on and the interstitial is loaded, the result screen waits for the
                // ad's close callback; otherwise it appears at once.
                if (Utils.isAdsOn(getActivity().getBaseContext())
                        && interstitial.isLoaded()) {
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
         * Builds the result screen. Skip becomes visible only when this lesson equals the saved
         * level and the run failed; tapping it spends one skip to raise the level and open the
         * next lesson, or shows a toast when none is available, and a long press opens
         * RewardActivity.
         */
        private void lastStep() {
            ImageView skip = rootView.findViewById(R.id.skip);
            if (Utils.getLevel(getContext()) == currentPos && right < success) {
                skip.setVisibility(View.VISIBLE);
            }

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
            skip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView tvTheory = rootView.findViewById(R.id.question);
            // On the final lesson the completion text is shown whatever the score, and neither
            // level nor score is saved in this branch.
            if (currentPos == getResources().getStringArray(R.array.lessons).length) {
                next.setImageResource(R.mipmap.refresh);
                tvTheory.setText(R.string.complete);
                promoSetUp(download, tvTheory, R.string.completeExtra, R.string.nextApp);
            } else {
                if (right < success) {
                    ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                    next.setImageResource(R.mipmap.refresh);
                    tvTheory.setText(R.string.fail);
                    promoSetUp(download, tvTheory, R.string.failExtra, R.string.prevApp);
                } else {

                    // The level rises only when the passed lesson is the saved level itself, so
                    // replaying an earlier lesson leaves it unchanged.
                    if (Utils.getLevel(getContext()) == currentPos) {
                        Utils.updateLevel(getContext());
                    }
                    Utils.setScore(getContext(), currentPos, right);
                    ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");
                    // Full marks, e.g. 8 of 8, get the perfect text; 6 or 7 get the plain pass
                    // text.
                    if(right == max){
                        tvTheory.setText(R.string.passPerfect);
                        promoSetUp(download, tvTheory, R.string.passPerfectExtra, R.string.nextApp);
                    } else {
                        tvTheory.setText(R.string.pass);
                        promoSetUp(download, tvTheory, R.string.passExtra, R.string.otherApp);
                    }

                }
            }

            updateStars(tvTheory, right);

            // On a pass before the final lesson, currentPos moves up and the next lesson's
            // activity is started; in every case this fragment then reloads lesson currentPos and
            // restarts at question 0, so a fail or the final lesson repeats the same lesson.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    i = 0;

                    if (right >= success && currentPos < getResources().getStringArray(R.array.lessons).length) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                    int resID = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                    lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                            getResources().getStringArray(resID), max);
                    setUpTheory();
                }
            });

        }

        /**
         * Used by the skip button: advances the position and starts the activity chosen for it,
         * with FLAG_ACTIVITY_CLEAR_TOP added.
         */
        private void nextLesson(Context context) {
            currentPos++;

            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }


        /**
         * Stars depend on how many were missed: with max 8, a score of 8 gives three stars, 7 two,
         * 6 one, anything lower none; the parameter right shadows the field of that name.
         */
        private void updateStars(TextView tvTheory, int right) {
            if(right == max){
                tvTheory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));

            } else if(right == max - 1){
                tvTheory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if(right == max - 2){
                tvTheory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                tvTheory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }

        public void checkAnswer() {
            String[] answers = lessons.getAnswers(i).split(";");

            // lastAnswer is 1-based, so 1 is subtracted for the array index; this comparison
            // ignores case.
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i))) {
                right++;
            }
            View view = rootView.findViewById(R.id.answer4);// showcase target when the fourth answer was chosen
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    view = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    view = rootView.findViewById(R.id.answer2);

                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    view = rootView.findViewById(R.id.answer3);

                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }


            ShowcaseUtils.show(getActivity(), view , getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");
        }

        /**
         * Compares the chosen position with the right position found by exact match; a correct
         * pick counts toward today's progress and turns green, a wrong one turns red and the right
         * button turns green.
         */
        private void updateAnswersView(TextView tvAnswer) {

            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(tvAnswer.getContext());
                tvAnswer.setBackgroundResource(R.drawable.green_round_background);

            } else {
                TextView rightAnswer = getRightAnswerView();
                rightAnswer.setBackgroundResource(R.drawable.green_round_background);
                tvAnswer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the first position whose text equals the right answer exactly, and 4 when none
         * of the first three do; e.g. answers "gato;perro;casa" with right answer "casa" give 3.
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
         * getRightAnswerPosition returns only 1 to 4, so the default branch is not reached from
         * it.
         */
        private TextView getRightAnswerView() {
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
