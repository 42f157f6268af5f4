package com.lanrinix.spanish300words;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the skips left and today's right answers against the daily goal that earns a skip.
 */
public class RewardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        ((TextView) findViewById(R.id.reward)).setText(getString(R.string.reward_text,
                Utils.getSkipsCount(this), Utils.getTodayProgress(this),
                getResources().getInteger(R.integer.daily_goal)));
    }
}
