/*
 * Renders the settings diagram for each option that has one and checks that something was drawn by
 * counting pixels with nonzero alpha. It then checks that the overlay diagram's top half changes
 * when the overlay corner moves.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.torvovik.totk.stubs.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagramTest {

    @Test
    public void everySettingDrawsThroughTheme() {
        Context context = RuntimeEnvironment.getApplication();
        Theme.init(context);
        // Fixes the theme scale to a 1280 by 720 screen before any Theme.u size is taken.
        Theme.fit(1280, 720);
        Settings settings = new Settings(null, "");
        Diagram diagram = new Diagram(context);
        for (Settings.Option option : Settings.OPTIONS) {
            // Options whose diagram height is zero have no diagram and are skipped.
            if (Diagram.height(option.key) == 0) continue;
            assertTrue(option.key, drawnPixels(draw(diagram.show(option.key, settings, false), option.key)) > 0);
        }
        // The overlay readout follows the chosen corner: moving it to the bottom changes the top half.
        settings.set("overlay", "full");
        settings.set("overlay_pos", "tl");
        // The top half drawn with the readout at top-left must differ from the top half drawn with
        // it at bottom-right.
        Bitmap topLeft = topHalf(draw(diagram.show("overlay", settings, false), "overlay"));
        settings.set("overlay_pos", "br");
        assertFalse(topLeft.sameAs(topHalf(draw(diagram.show("overlay", settings, false), "overlay"))));
    }

    private static Bitmap draw(View view, String key) {
        return Launch.draw(view, Theme.u(592), Theme.u(Diagram.height(key)));
    }

    private static Bitmap topHalf(Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
    }

    private static int drawnPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int drawn = 0;
        // Shifting an ARGB pixel right by 24 leaves its alpha byte, so only pixels that are not
        // fully transparent count.
        for (int pixel : pixels) if (pixel >>> 24 != 0) drawn++;
        return drawn;
    }
}
