/*
 * Runs as a JUnit test so the launcher can start without a device. NATIVE graphics mode lets the
 * decor view draw real pixels into the bitmap.
 */
package com.lanrinix.spanish300words;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher activity under Robolectric, prints what its
 * screen lists and writes a picture of the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        // The content frame's first child is the lesson ListView. Only rows it has laid out are
        // its children, so only those are printed.
        ViewGroup lessons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < lessons.getChildCount(); i++) {
            TextView lesson = (TextView) lessons.getChildAt(i);
            // Locked rows are the ones the launcher's adapter disabled, those at or past the
            // level.
            System.out.println("  " + lesson.getText() + (lesson.isEnabled() ? "" : "  (locked)"));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which setup has already measured and laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        // The target directory must exist, or the stream cannot be opened and the test fails.
        // Try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
