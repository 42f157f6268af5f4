/*
 * Builds the lesson list in code from R.array.lessons. An adapter disables each row at or past
 * Utils.getLevel, and the click handler checks the level again, so a locked lesson does not start.
 * A click turns the 0-based row into a 1-based lesson number, asks Utils.getActivityToStart for
 * that lesson's quiz screen and passes the number as the "pos" extra. The level is read only when
 * a row is drawn, which is why onResume redraws the rows.
 */
package com.lanrinix.spanish300words;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: lists the lessons and opens an unlocked one. Lessons past the level stay shut.
 */
public class MainActivity extends AppCompatActivity {
    private ListView lessonsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lessonsList = new ListView(this);
        lessonsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.lessons)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Row 0 is lesson 1, so with level 3 rows 0 to 2 are enabled and rows 3 onward are
                // greyed.
                view.setEnabled(position < Utils.getLevel(getContext()));
                return view;
            }
        });
        lessonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position + 1;
                // This check, not the greyed row, decides whether a lesson opens. With level 1, a
                // tap on row 2 gives pos 3, which is above 1, so nothing starts.
                if (pos <= Utils.getLevel(MainActivity.this)) {
                    Intent intent = Utils.getActivityToStart(MainActivity.this, pos, false);
                    intent.putExtra("pos", pos);
                    startActivity(intent);
                }
            }
        });
        setContentView(lessonsList);
    }

    /**
     * A lesson passed or skipped elsewhere may have raised the level.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // invalidateViews makes getView run again for the visible rows, so each row reads the
        // level afresh.
        lessonsList.invalidateViews();
    }
}
