/*
 * Runs a lesson quiz screen: the activity hosts one fragment that loads the lesson's word list
 * from string-array resources, shows one question with two to four text answers, and walks through
 * a fixed number of questions. Each tap grades the answer, colours the buttons and counts correct
 * answers in shared fragment state. After the last question it optionally shows an interstitial
 * ad, then lastStep shows pass, fail or complete, records level and score, and wires the next
 * button to either open the next lesson or restart the current one. The call order is setUpTheory,
 * then updateWords, answer and checkAnswer for each question, then nextWord, with lastStep at the
 * end of a run.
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
import com.lanrinix.spanish300words.container.WordsContainer;

/**
 * Host activity for the text-answer quiz; all quiz logic lives in the nested fragment.
 */
public class TextText2StudyActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Adding the fragment only on a fresh start keeps a recreated activity from stacking a
        // second copy on top of the one the fragment manager restores.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Quiz fragment: shows a question with up to four text answers.
     */
    public static class PlaceholderFragment  extends BaseStudyFragment {
        /**
         * Questions, answers and title for the lesson at currentPos; rebuilt whenever the lesson
         * is restarted or changed.
         */
        public WordsContainer lessons;
        View rootView;
        /**
         * Zero-based index of the current question, from 0 to max - 1.
         */
        int wordIndex = 0;
        /**
         * One-based index (1 to 4) of the answer button tapped for the current question.
         */
        int lastAnswer = 0;
        /**
         * One-based lesson number, read from the "pos" extra and used both as the resource suffix
         * and as an index + 1 into the lessons array.
         */
        int currentPos;
        /**
         * Correct answers in the current run; reset in setUpTheory.
         */
        int right = 0;
        /**
         * Questions per run.
         */
        int max = 8;
        /**
         * Pass threshold: a run passes when right is at least this value, so with max 8 a score of
         * 6, 7 or 8 passes.
         */
        int success = 6;
        /**
         * Set once an answer is graded so a second tap on an answer moves on instead of grading
         * again.
         */
        boolean isAnswered = false;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);

            // A missing "pos" extra falls back to lesson 1.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);

            // Looks up the array resource named "Lesson_" plus the lesson number, so lesson 3
            // reads the array Lesson_3.
            int res = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());

            // The title comes from the lessons array at currentPos - 1 because lesson numbers
            // start at 1.
            lessons = new WordsContainer(
                    getResources().getStringArray(R.array.lessons)[currentPos - 1],
                    getResources().getStringArray(res), currentPos, max);

            setUpTheory();
            return rootView;
        }

        /**
         * Resets the screen for a new run: it clears the score, hides the skip and download
         * controls that lastStep may have shown, and removes the star drawable left under the
         * question.
         */
        public void setUpTheory() {
            right = 0;

            getActivity().setTitle(lessons.getTitle());

            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);

            TextView questionTextView = rootView.findViewById(R.id.question);
            questionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

            // Clears the star image that updateStars attached after the previous run.
            questionTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));

            View answer1 = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");

            ImageView nextBtn = rootView.findViewById(R.id.next);
            nextBtn.setImageResource(R.mipmap.next);
            // updateWords replaces this listener right away with one that calls nextWord.
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            updateWords();
        }


        /**
         * Update words on the screen
         */
        public void updateWords() {
            TextView questionTextView = rootView.findViewById(R.id.question);
            isAnswered = false;
            // The question text is rendered as HTML, so markup in the lesson data is shown
            // formatted.
            questionTextView.setText(Html.fromHtml(lessons.getQuestion(wordIndex)));
            // Answers for a question are one semicolon-separated string; the first two buttons
            // always take answers[0] and answers[1], so each entry needs at least two parts.
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            ImageView helpView = rootView.findViewById(R.id.help);
            helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), TheoryActivity.class);
                    intent.putExtra("pos", currentPos);
                    intent.putExtra("showTips", true);
                    startActivity(intent);
                }
            });

            // The help button stays visible only when the showTips boolean resource is true.
            if (!getResources().getBoolean(R.bool.showTips)) {
                helpView.setVisibility(View.GONE);
            }

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            // Each button's background is reset to blue because checkAnswer colours them green or
            // red for the previous question.
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            answer1.setText(answers[0]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answer2.setText(answers[1]);

            TextView answer3 = rootView.findViewById(R.id.answer3);

            // The third and fourth buttons appear only when the answer string has that many parts;
            // for example "uno;dos" hides both.
            if (answers.length > 2) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
                    public void onClick(View v) {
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
         * The first tap on any answer grades it; any later tap on the same question acts like the
         * next button.
         */
        public void answer(int answerIndex) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = answerIndex;
                isAnswered = true;
                checkAnswer();
            }
        }

        public void nextWord() {
            // On the move from the second to the third question, it starts loading the ad and
            // shows the next-button hint.
            if (wordIndex == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }

            // With max 8, questions 0 to 6 advance to the next one; the tap on question 7 ends the
            // run.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // If ads are on and the interstitial is loaded, the results screen waits until the
                // ad is closed; otherwise it is shown at once.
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
         * Builds the results screen, and rewires the next button so it starts the next lesson
         * after a pass or restarts this lesson after a fail.
         */
        private void lastStep() {
            final ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only on the player's current level and only after a failed
            // run; for example, level 4, lesson 4 and 5 correct shows it.
            if (Utils.getLevel(getContext()) == currentPos && right < success) {
                skip.setVisibility(View.VISIBLE);
            }
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A skip uses one stored skip, raises the level and opens the next lesson;
                    // with no skips left it shows a toast instead.
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A long press on skip opens the reward screen instead.
            skip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            ImageView nextBtn = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView questionTextView = rootView.findViewById(R.id.question);
            // The last lesson takes this branch whatever the score, so the level-up and
            // score-saving steps in the pass branch do not run for it.
            if (currentPos == getResources().getStringArray(R.array.lessons).length) {
                nextBtn.setImageResource(R.mipmap.refresh);
                questionTextView.setText(R.string.complete);
                promoSetUp(download, questionTextView, R.string.completeExtra, R.string.nextApp);
            } else if (right < success) {
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                nextBtn.setImageResource(R.mipmap.refresh);
                questionTextView.setText(R.string.fail);
                promoSetUp(download, questionTextView, R.string.failExtra, R.string.prevApp);
            } else {
                // The level goes up only when the run passes on the player's current level, so
                // replaying an earlier lesson leaves the level unchanged.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");
                // Only a full score of 8 out of 8 gets the perfect message; scores of 6 or 7 get
                // the normal pass message.
                if (right == max) {
                    questionTextView.setText(R.string.passPerfect);
                    promoSetUp(download, questionTextView, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    questionTextView.setText(R.string.pass);
                    promoSetUp(download, questionTextView, R.string.passExtra, R.string.otherApp);
                }
            }
            updateStars(questionTextView, right);

            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // wordIndex must go back to 0 before the lessons are rebuilt, or the next run
                    // would start from the last question.
                    wordIndex = 0;
                    // After a pass on any lesson but the last, currentPos moves on and the next
                    // lesson's activity is started; this fragment is also reloaded with that
                    // lesson below.
                    if (right >= success) {
                        if (currentPos < getResources().getStringArray(R.array.lessons).length) {
                            currentPos++;
                            Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    }
                    // After a fail, currentPos is unchanged, so this reloads the same lesson for a
                    // retry.
                    int res = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                    lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(res), currentPos, max);
                    setUpTheory();
                }
            });
        }

        /**
         * Moves to the following lesson; CLEAR_TOP lets an existing copy of the target activity in
         * the task come to the front instead of stacking a new one.
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Maps the score to stars with max 8 and success 6: 8 gives three, 7 gives two, 6 gives
         * one and anything else gives none.
         */
        private void updateStars(TextView questionTextView, int right) {
            if (right == max) {
                questionTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right == max - 1) {
                questionTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == success) {
                questionTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                questionTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }

        public void checkAnswer() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            // Scoring compares answer text ignoring case, while getRightAnswerPosition compares
            // with exact case.
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(wordIndex))) {
                right++;
            }

            // Defaults to the fourth button, so case 4 still has a target for the hint below
            // without setting v.
            View v = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    v = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    v = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    v = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), v, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");
        }

        /**
         * A correct pick turns green and adds to today's progress; a wrong pick turns red, and the
         * right answer's button turns green.
         */
        private void updateAnswersView(TextView answer) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(answer.getContext());
                answer.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the one-based slot whose text equals the right answer exactly, falling back to 4
         * when none of the first three match.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            if (lessons.getRightAnswer(wordIndex).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(wordIndex).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(wordIndex).equals(answers[2])) {
                return 3;
            } else {
                return 4;
            }
        }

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
            }
            // Reached only if the position is outside 1 to 4, which getRightAnswerPosition never
            // returns.
            return null;
        }
    }
}
