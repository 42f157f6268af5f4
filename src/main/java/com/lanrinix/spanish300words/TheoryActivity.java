/*
 * Shows the theory of the lesson in the "pos" extra, which defaults to lesson 1. The title is
 * R.array.lessons at pos - 1, and the text is looked up by name.
 */
package com.lanrinix.spanish300words;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The theory of lesson "pos": its title and its string "Theory_<pos>".
 */
public class TheoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theory);
        int pos = getIntent().getIntExtra("pos", 1);
        setTitle(getResources().getStringArray(R.array.lessons)[pos - 1]);
        // With pos 6 this looks up the string resource named Theory_6.
        int theory = getResources().getIdentifier("Theory_" + pos, "string", getPackageName());
        ((TextView) findViewById(R.id.theory)).setText(getText(theory));
    }
}
