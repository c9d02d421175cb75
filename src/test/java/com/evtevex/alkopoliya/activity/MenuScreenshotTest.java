/*
 * Launches the main menu under Robolectric with native graphics on a fixed landscape screen. It
 * draws the whole window into a bitmap and writes that bitmap out as a PNG. It then checks that
 * the drawing is not one flat colour by comparing a corner pixel, and a point a quarter across and
 * 150 px down, with the centre.
 */
package com.evtevex.alkopoliya.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evtevex.alkopoliya.TestPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the program as its launcher does and saves what the menu shows to target/menu.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class MenuScreenshotTest {
    @Test
    public void launcherShowsTheMenu() throws Exception {
        TestPrefs.reload(RuntimeEnvironment.getApplication());
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Runs the pending main-looper tasks so layout has finished before the decor view's size
        // is used for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "menu.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Passes if either sampled point differs from the centre; a blank or failed draw would
        // give the same colour at all three points.
        assertTrue(bitmap.getPixel(10, 10) != bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2)
                || bitmap.getPixel(root.getWidth() / 4, 150) != bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2));
    }
}
