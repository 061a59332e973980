/*
 * Launches the activity after AppHarness.serverUp and gives its window a fixed 480 by 800 pixel
 * layout. It prints the action bar title, the titles of the laid-out track items, and the player's
 * title and times. It then draws the window into a bitmap and saves it as target/screen.png.
 * NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.torvara.songs.zahrahits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=StartApp`. Starts the stand-in server, launches the app with
 * Robolectric doing Android's part, prints what the screen shows and saves a picture of it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        AppHarness.serverUp();
        Audio593322 activity = AppHarness.launch().activity;

        View window = activity.getWindow().getDecorView();
        // Exact measure specs force the window to this size whatever its layout asks for.
        // Measuring and laying out must come before reading the list, since RecyclerView creates
        // its item views while laying out, and before drawing.
        window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, WIDTH, HEIGHT);

        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only item views laid out within the 800 pixels are children, so a longer list prints
        // only its first entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("  track " + (i + 1) + ": " + title.getText());
        }
        System.out.println("Player: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        AppHarness.serverDown();
    }

    private static CharSequence text(Audio593322 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
