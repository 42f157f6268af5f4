package com.lanrinix.spanish300words;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

/**
 * One-time tips: each tip id is shown once, in a dialog just below its target view.
 */
public class ShowcaseUtils {

    public static void show(final Activity activity, final View target, final String title, final String text, String id) {
        SharedPreferences shown = activity.getSharedPreferences("showcase", Context.MODE_PRIVATE);
        if (shown.getBoolean(id, false)) {
            return;
        }
        shown.edit().putBoolean(id, true).apply();
        // Posted so that the target has been laid out and its place on the screen is known.
        target.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.TOP);
                window.getAttributes().y = location[1] + target.getHeight();
                dialog.show();
            }
        });
    }
}
