/*
 * Renders Main's first screen to an image. It waits until rows arrive, lets the pool finish its
 * work, then draws the window's decor view into an ARGB_8888 bitmap and writes it out as a PNG.
 * NATIVE graphics mode makes Robolectric draw real pixels.
 */
package com.quavilia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quavilia.view.activity.Main;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, left out of the test run: mvn test -Dtest=Launch starts the stand-in sites and Main as
 * Android would, lets its tasks finish and saves the window to target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {
    @Test
    public void start() throws Exception {
        Main main = startMain();
        waitUntil(() -> rows(listOf(main)).size() > 1);
        // Idling here lets layout bind the new rows and submit their cover loads before
        // waitForTasks checks the pool.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitForTasks();
        // Runs the runOnUiThread posts that put the downloaded covers into their views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
