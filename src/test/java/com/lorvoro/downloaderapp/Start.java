/*
 * Builds MainActivity through setup and visible, so its window is laid out with a real size, draws
 * that window into a bitmap, and saves it as a PNG.
 */
package com.lorvoro.downloaderapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: launches MainActivity as the host does and draws its window to target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        View window = Robolectric.buildActivity(MainActivity.class).setup().visible().get().getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha, and in NATIVE graphics mode the draw call paints
        // real pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path is taken from the working directory, so the target folder must already
        // exist or the stream fails to open.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
