/*
 * Runs one quiz round for a numbered lesson: each question shows a prompt and four picture
 * answers, and the user taps the one that matches. onCreateView reads the lesson number from the
 * launching Intent and builds a WordsContainer from the string arrays. setUpTheory then calls
 * updateWords, which draws the current question. Each tap goes through answer and checkAnswer,
 * which score and colour the choice. nextWord steps the shared index i until max questions are
 * done, then hands over to lastStep, which saves progress and offers a retry, the next lesson or a
 * skip.
 */
package com.lanrinix.spanish300words.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class TextPicStudyActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The fragment manager restores its fragments itself when the activity is recreated, so
        // the fragment is added only on a first start; adding it again would stack a second quiz
        // over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * All state lives in the fields below and is changed by the click listeners, so every method
     * reads and writes the same i, right and lastAnswer. interstitial, loadAd, showAd and
     * promoSetUp are inherited from BaseStudyFragment.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {
        /**
         * Index of the current question, 0 to max - 1; it is reset only by the result-screen next
         * button.
         */
        int i = 0;
        /**
         * Answer slot the user tapped, 1-based (1 to 4), which matches the positions in the
         * ";"-split answers.
         */
        int lastAnswer = 0;
        int right = 0;
        /**
         * Questions per round; success is the pass mark, so at least 6 of 8 right passes a round.
         */
        int max = 8;
        int success = 6;
        /**
         * 1-based lesson number, used both for the "Lesson_N" array name and as index + 1 into
         * R.array.lessons.
         */
        int currentPos;
        boolean isAnswered = false;
        View rootView;
        public WordsContainer lessons;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                Bundle savedInstanceState) {
            // Defaults to lesson 1 when the "pos" extra is absent; getExtras() must not be null
            // for this to run.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            rootView = inflater.inflate(R.layout.fragment_study_text_pic, container, false);
            // The lesson's words come from an array found by name at runtime, e.g. pos 3 looks up
            // "Lesson_3" in this package's array resources.
            int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity()
                    .getPackageName());
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[
                    currentPos - 1], getResources().getStringArray(id), currentPos, max);
            setUpTheory();
            return rootView;
        }

        /**
         * Starts or restarts a round: it clears the score and hides the result-screen views that
         * lastStep made visible. Callers must reset i first, because this method does not.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());
            TextView question = rootView.findViewById(R.id.question);
            question.setText(lessons.getQuestion(0));
            question.setVisibility(View.VISIBLE);
            ImageView answerView1 = this.rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answerView1,
                    getResources().getString(R.string.common_title),
                    getString(R.string.txt_pic_1),
                    "txt_pic_1");

            ImageView skipView = this.rootView.findViewById(R.id.skip);
            skipView.setVisibility(View.GONE);
            TextView tip = this.rootView.findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            tip.setText("");
            ImageView download = this.rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            ImageView nextView = this.rootView.findViewById(R.id.next);
            nextView.setImageResource(R.mipmap.next);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    updateWords();
                }
            });
            updateWords();
        }

        /**
         * Redraws the question at index i and re-arms all four answers. Each entry of
         * getAnswers(i), split on ";", must name a mipmap resource, and at least four entries are
         * needed. Backgrounds go back to blue so the green/red marks from the previous question
         * are cleared.
         */
        public void updateWords() {
            ((TextView) this.rootView.findViewById(R.id.question)).setText(lessons.getQuestion(i));
            isAnswered = false;
            String[] answers = lessons.getAnswers(i).split(";");

            ImageView next = this.rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Rebinding here means next always advances, replacing the listener setUpTheory or
            // lastStep installed.
            next.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    nextWord();
                }
            });

            ImageView answerView1 = this.rootView.findViewById(R.id.answer1);
            answerView1.setBackgroundResource(R.drawable.blue_round_background);
            answerView1.setVisibility(View.VISIBLE);
            answerView1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    answer(1);
                }
            });
            answerView1.setImageResource(getResources().getIdentifier(answers[0], "mipmap",
                    getContext().getPackageName()));

            ImageView answerView2 = this.rootView.findViewById(R.id.answer2);
            answerView2.setBackgroundResource(R.drawable.blue_round_background);
            answerView2.setVisibility(View.VISIBLE);
            answerView2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    answer(2);
                }
            });
            answerView2.setImageResource(getResources().getIdentifier(answers[1], "mipmap",
                    getContext().getPackageName()));

            ImageView answerView3 = this.rootView.findViewById(R.id.answer3);
            answerView3.setBackgroundResource(R.drawable.blue_round_background);
            answerView3.setVisibility(View.VISIBLE);
            answerView3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    answer(3);
                }
            });
            answerView3.setImageResource(getResources().getIdentifier(answers[2], "mipmap",
                    getContext().getPackageName()));

            ImageView answerView4 = this.rootView.findViewById(R.id.answer4);
            answerView4.setBackgroundResource(R.drawable.blue_round_background);
            answerView4.setVisibility(View.VISIBLE);
            answerView4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    answer(4);
                }
            });
            answerView4.setImageResource(getResources().getIdentifier(answers[3], "mipmap",
                    getContext().getPackageName()));
        }

        /**
         * The parameter is the tapped slot and hides the field i. A first tap records and scores
         * the answer; any later tap on the same question acts like next, so a question can be
         * scored only once.
         */
        public void answer(final int i) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = i;
                isAnswered = true;
                checkAnswer();
            }
        }

        /**
         * When i is 1 (the second question), an interstitial is preloaded and a hint for next is
         * shown. Example with max 8: taps move i from 0 up to 7; at i = 7 the round ends.
         */
        public void nextWord() {
            if (i == 1) {
                loadAd();
                ImageView nextView = this.rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_3),
                        "txt_pic_3");
            }
            if (i < max - 1) {
                i += 1;
                updateWords();
            } else {
                // If ads are on and one is loaded, the result screen waits until the ad is closed.
                // Otherwise it is shown at once, so lastStep runs exactly once per round either
                // way.
                showAd();
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override public void onAdClosed() {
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
         * Shows the result screen. Exactly one branch of the three-way choice runs. If this was
         * the last lesson, it is marked complete. Otherwise a failure stores no score, and a pass
         * saves the score and unlocks the next level.
         */
        private void lastStep() {
            ImageView skipView = this.rootView.findViewById(R.id.skip);
            // Skip appears only on the user's current (highest) level after a failed round; it is
            // not hidden here, only by setUpTheory.
            if (Utils.getLevel(getContext()) == currentPos && right < success) {
                skipView.setVisibility(View.VISIBLE);
            }
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    // A skip spends one skip credit, unlocks the next level and jumps to the next
                    // lesson; with no credits left a toast is shown instead.
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A long press leads to RewardActivity, presumably where skip credits are earned.
            skipView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(final View view) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });
            ImageView nextView = this.rootView.findViewById(R.id.next);
            ImageView downloadView = this.rootView.findViewById(R.id.download);
            TextView tipView = this.rootView.findViewById(R.id.tip);
            tipView.setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.question).setVisibility(View.GONE);
            // The last lesson is recognised when currentPos equals the number of entries in
            // R.array.lessons; its score is saved whatever right is.
            if (currentPos == getResources().getStringArray(R.array.lessons).length) {
                nextView.setImageResource(R.mipmap.refresh);
                tipView.setText(R.string.complete);
                promoSetUp(downloadView, tipView, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (right < success) {
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_5),
                        "txt_pic_5");
                nextView.setImageResource(R.mipmap.refresh);
                tipView.setText(R.string.fail);
                promoSetUp(downloadView, tipView, R.string.failExtra, R.string.prevApp);
            } else {
                // The level advances only when this lesson is the user's current level, so
                // replaying an earlier lesson does not unlock anything new.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_4),
                        "txt_pic_4");
                // right == max means every question was answered correctly, e.g. 8 of 8.
                if (right == max) {
                    tipView.setText(R.string.passPerfect);
                    promoSetUp(downloadView, tipView, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    tipView.setText(R.string.pass);
                    promoSetUp(downloadView, tipView, R.string.passExtra, R.string.otherApp);
                }
            }
            // Example with a 10-entry lessons array: right = 7 on lesson 3 opens lesson 4 in a new
            // activity. right = 5, or any score on lesson 10, reloads the same lesson's words and
            // replays it here.
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    // i must be zeroed before setUpTheory, which draws question i.
                    i = 0;
                    if (right >= success && currentPos < getResources().getStringArray(
                            R.array.lessons).length) {
                        currentPos += 1;
                        Intent intent = Utils.getActivityToStart(view.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    } else {
                        int id = getResources().getIdentifier(
                                "Lesson_" + currentPos, "array", getActivity()
                                        .getPackageName());
                        // A new WordsContainer is built on replay, the same way as in
                        // onCreateView.
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[
                                currentPos - 1], getResources().getStringArray(id), currentPos, max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Used by the skip button; the new activity receives the incremented number in the "pos"
         * extra, just as a normal pass does.
         */
        private void nextLesson(final Context context) {
            currentPos += 1;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Scoring compares the chosen entry with getRightAnswer(i) ignoring case. Colouring
         * instead goes through getRightAnswerPosition, which uses exact equals. Example: answers
         * "cat;dog;sun;car", right "dog", tap 2 gives right + 1 and a green answer2. Tapping 3
         * instead turns answer2 green and answer3 red.
         */
        public void checkAnswer() {
            String[] answers = lessons.getAnswers(i).split(";");
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i))) {
                right += 1;
            }
            // Starts as answer4 so the hint below has a target when slot 4 was tapped, the one
            // case that does not reassign it.
            View rightView = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    rightView = rootView.findViewById(R.id.answer1);
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    break;
                case 2:
                    rightView = rootView.findViewById(R.id.answer2);
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    break;
                case 3:
                    rightView = rootView.findViewById(R.id.answer3);
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), rightView,
                    getResources().getString(R.string.common_title),
                    getString(R.string.common_2),
                    "txt_pic_2");
        }

        /**
         * Counts today's progress only on a correct choice; on a wrong one, both the correct slot
         * and the chosen slot are marked.
         */
        private void updateAnswersView(final View view) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Checks the first three entries in order; if none equals the right answer, position 4 is
         * returned without checking it.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(i).split(";");
            if (lessons.getRightAnswer(i).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(i).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(i).equals(answers[2])) {
                return 3;
            }
            return 4;
        }

        /**
         * Maps the 1-based position to its ImageView; since getRightAnswerPosition returns only 1
         * to 4, the final return is not reached.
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
    }
}
