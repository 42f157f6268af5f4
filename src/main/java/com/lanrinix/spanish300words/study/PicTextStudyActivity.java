/*
 * Runs a picture-to-word quiz for one lesson: each round shows a lesson image and four text
 * choices, scores the taps, and at the end decides pass, fail or completion. The activity only
 * hosts the fragment, and the fragment holds all round state (word index, last choice, correct
 * count) in fields. Control flows setUpTheory to updateWords, then through answer and checkAnswer
 * for each tap, and nextWord either moves to the next word or, after the last one, reaches
 * lastStep (possibly after an interstitial closes). lastStep stores score and level through Utils
 * and binds the next button to either start the following lesson or rebuild and replay this one.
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

public class PicTextStudyActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

    }

    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Per-round quiz state; all of it lives in fields so the click listeners created below
         * read and update the same values.
         */
        View rootView;
        /**
         * 1-based lesson number from the launching intent; used both to pick resources and to
         * compare against the stored level.
         */
        int currentPos;
        public WordsContainer lessons;

        int wordIndex = 0;
        /**
         * 1-based index (1 to 4) of the choice tapped for the current word; checkAnswer uses it to
         * index the split answers array.
         */
        int lastAnswer = 0;
        /**
         * Correct answers in the current round; reset to 0 by setUpTheory so a retry starts fresh.
         */
        int right = 0;
        /**
         * Words per round, also handed to WordsContainer; with max 8 the word index runs 0 to 7.
         */
        int max = 8;
        /**
         * Pass threshold: with success 6 and max 8, six or more correct passes.
         */
        int success = 6;

        boolean isAnswered = false;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Defaults to lesson 1 when the extra is absent.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);

            rootView = inflater.inflate(R.layout.fragment_study_pic_text, container, false);

            // Lesson words come from an array resource looked up by name, and the title from the
            // lessons array at the 0-based index; for pos 3 that is "Lesson_3" and lessons[2].
            int resID = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                    getResources().getStringArray(resID), currentPos, max);

            setUpTheory();

            return rootView;
        }

        /**
         * Starts or restarts a round: clears the score, restores the question image that lastStep
         * hides, and hides the end-of-round skip, download and tip views.
         */
        public void setUpTheory() {
            right = 0;

            getActivity().setTitle(lessons.getTitle());

            ImageView questionView = rootView.findViewById(R.id.question);
            questionView.setImageResource(getResources().getIdentifier(lessons.getQuestion(0), "mipmap", getContext().getPackageName()));
            questionView.setVisibility(View.VISIBLE);

            TextView answer1View = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answer1View,
                    getResources().getString(R.string.common_title), getString(R.string.pic_txt_1), "pic_txt_1");

            ImageView skipView = rootView.findViewById(R.id.skip);
            skipView.setVisibility(View.GONE);

            ImageView downloadView = rootView.findViewById(R.id.download);
            downloadView.setVisibility(View.GONE);
            rootView.findViewById(R.id.tip).setVisibility(View.GONE);

            ImageView nextView = rootView.findViewById(R.id.next);
            nextView.setImageResource(R.mipmap.next);
            // This binding is short-lived, because the updateWords call at the end rebinds the
            // next button to nextWord.
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            updateWords();
        }

        /**
         * Shows the word at wordIndex and resets all four choices to the neutral background with
         * fresh listeners; clearing isAnswered lets the next tap be scored.
         */
        public void updateWords() {
            ImageView questionView = rootView.findViewById(R.id.question);
            questionView.setImageResource(getResources().getIdentifier(lessons.getQuestion(wordIndex), "mipmap", getContext().getPackageName()));

            isAnswered = false;

            // The answers entry is expected to hold at least four ";"-separated choices, since
            // indexes 0 to 3 are read below.
            String[] answers = lessons.getAnswers(wordIndex).split(";");

            ImageView nextView = rootView.findViewById(R.id.next);
            nextView.setImageResource(R.mipmap.next);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });


            TextView answer1View = rootView.findViewById(R.id.answer1);
            answer1View.setBackgroundResource(R.drawable.blue_round_background);
            answer1View.setVisibility(View.VISIBLE);
            answer1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            answer1View.setText(answers[0]);

            TextView answer2View = rootView.findViewById(R.id.answer2);
            answer2View.setBackgroundResource(R.drawable.blue_round_background);
            answer2View.setVisibility(View.VISIBLE);
            answer2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answer2View.setText(answers[1]);

            TextView answer3View = rootView.findViewById(R.id.answer3);
            answer3View.setBackgroundResource(R.drawable.blue_round_background);
            answer3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(3);
                }
            });
            answer3View.setText(answers[2]);
            answer3View.setVisibility(View.VISIBLE);

            TextView answer4View = rootView.findViewById(R.id.answer4);
            answer4View.setBackgroundResource(R.drawable.blue_round_background);
            answer4View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(4);
                }
            });
            answer4View.setText(answers[3]);
            answer4View.setVisibility(View.VISIBLE);
        }

        /**
         * The first tap on a choice is scored; any later tap before the view is refreshed just
         * advances to the next word, so a word can't be scored twice.
         */
        public void answer(int n) {
            if (isAnswered) {
                nextWord();
            } else {
                this.lastAnswer = n;
                isAnswered = true;
                checkAnswer();
            }
        }

        public void nextWord() {
            // Reached when leaving the second word (index 1), so the ad is requested while the
            // remaining words are shown.
            if (wordIndex == 1) {
                loadAd();
                ImageView nextView = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title), getString(R.string.common_3), "pic_txt_3");

            }
            // With max 8, indexes 0 to 6 advance; at index 7 the round ends.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // If an interstitial is ready, lastStep is deferred until it is closed; otherwise
                // the results screen is built right away.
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
         * Builds the results screen for the finished round and decides what the next button does.
         */
        private void lastStep() {
            ImageView skipView = rootView.findViewById(R.id.skip);
            // The skip button appears only on the player's current level after a failing round.
            if(Utils.getLevel(getContext()) == currentPos && right < success) {
                skipView.setVisibility(View.VISIBLE);
            }
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A skip spends one skip count, raises the level and jumps to the next lesson;
                    // with none left only a toast is shown.
                    if (Utils.isSkipAvailable(getContext())) {
                        Utils.updateLevel(getContext());
                        Utils.updateSkipsCount(getContext(), -1);
                        nextLesson(getContext());
                    } else {
                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A long press on skip opens RewardActivity instead.
            skipView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getContext(), RewardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
            });

            final ImageView nextView = rootView.findViewById(R.id.next);
            ImageView downloadView = rootView.findViewById(R.id.download);
            TextView tipView = rootView.findViewById(R.id.tip);
            tipView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.question).setVisibility(View.GONE);

            // The last lesson always counts as complete and saves its score whatever the result;
            // the fail and pass branches apply only to earlier lessons.
            if (currentPos == getResources().getStringArray(R.array.lessons).length) {
                nextView.setImageResource(R.mipmap.refresh);
                tipView.setText(R.string.complete);
                promoSetUp(downloadView, tipView, R.string.completeExtra, R.string.nextApp);

                Utils.setScore(getContext(), currentPos, right);
            } else if (right < success) {
                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title), getString(R.string.common_5), "pic_txt_5");
                nextView.setImageResource(R.mipmap.refresh);
                tipView.setText(R.string.fail);
                promoSetUp(downloadView, tipView, R.string.failExtra, R.string.prevApp);
            } else {
                // The level is raised only when passing the lesson that is the current level, so
                // replaying an older lesson doesn't move it.
                if (Utils.getLevel(getContext()) == currentPos) Utils.updateLevel(getContext());
                Utils.setScore(getContext(), currentPos, right);

                ShowcaseUtils.show(getActivity(), nextView,
                        getResources().getString(R.string.common_title), getString(R.string.common_4), "pic_txt_4");
                // A perfect round means all max words correct, e.g. 8 of 8.
                if (right == max) {
                    tipView.setText(R.string.passPerfect);
                    promoSetUp(downloadView, tipView, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    tipView.setText(R.string.pass);
                    promoSetUp(downloadView, tipView, R.string.passExtra, R.string.otherApp);
                }
            }

            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wordIndex = 0;
                    // Only a passing round on a lesson before the last opens the next lesson; a
                    // fail, or any result on the last lesson, replays this lesson.
                    if (right >= success && currentPos < getResources().getStringArray(R.array.lessons).length) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    } else {
                        // Retry the same lesson
                        int resID = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        // Rebuilds the container for the same lesson before setUpTheory resets the
                        // score and redraws the first word.
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(resID), currentPos, max);

                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Advances currentPos before starting the next lesson's activity so the intent carries the
         * new position under "pos".
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        public void checkAnswer() {
            // The comparison ignores case; a match counts one correct answer for the round.
            if (lessons.getAnswers(wordIndex).split(";")[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(wordIndex))) {
                right++;
            }

            // Starts as the fourth choice, so case 4 only needs to recolour it.
            View showcaseView = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    showcaseView = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    showcaseView = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    showcaseView = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), showcaseView,
                    getResources().getString(R.string.common_title), getString(R.string.common_2), "pic_txt_2");
        }

        private void updateAnswersView(View view) {
            // A correct tap turns that choice green and records daily progress; a wrong tap turns
            // it red and marks the correct choice green.
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the 1-based position of the right answer among the split choices, using exact
         * equals; when none of the first three match, it returns 4.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            if (lessons.getRightAnswer(wordIndex).equals(answers[0])) return 1;
            else if (lessons.getRightAnswer(wordIndex).equals(answers[1])) return 2;
            else if (lessons.getRightAnswer(wordIndex).equals(answers[2])) return 3;
            else return 4;
        }

        /**
         * Maps the right answer's position to its view; getRightAnswerPosition only yields 1 to 4.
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
