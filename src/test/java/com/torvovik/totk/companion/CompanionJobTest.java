package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torvovik.totk.stubs.Launch;
import com.torvovik.totk.stubs.ShadowCompanionNative;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The second screen from the game's start: the companion's tabs, and the cover on request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CompanionJobTest {
    private Launch device;
    private int panel;

    @Before
    public void setUp() {
        ShadowCompanionNative.reset();
        System.setProperty("robolectric.createActivityContexts", "true");
        device = new Launch();
        panel = Launch.panel();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void companionTabsActWhileTheGameRuns() throws Exception {
        Activity game = device.start("com.torvovik.totk.TotkActivity");
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertEquals(panel, shown.getDisplay().getDisplayId());
        // PAD: the game's captures stream to the panel, and its own corner HUD gives way.
        assertEquals(0, ShadowCompanionNative.page);
        assertTrue(ShadowCompanionNative.capture);
        assertEquals(0, ShadowCompanionNative.overlayMode);

        device.tap(1180, 50);
        // STATUS, HUD Column row: the HUD column moves to the top screen.
        device.tap(900, 140 + 81 * 9 + 40);
        assertEquals(1, ShadowCompanionNative.page);
        assertEquals(1, ShadowCompanionNative.streamModes[2]);
        device.tap(1084, 50);
        assertEquals(0, ShadowCompanionNative.page);

        // A window over the game that leaves it visible pauses it: the page dims and capture stops
        // until it resumes.
        double lit = brightness(shown);
        new Instrumentation().callActivityOnPause(game);
        device.settle();
        assertFalse(ShadowCompanionNative.capture);
        assertTrue(brightness(shown) < lit / 2);
        new Instrumentation().callActivityOnResume(game);
        device.settle();
        assertTrue(ShadowCompanionNative.capture);
        assertEquals(lit, brightness(shown), lit / 10);

        // The game ends: the panel is left, capture stops and the game's overlay comes back.
        device.front().finish();
        device.settle();
        assertFalse(shown.isShowing());
        assertEquals(-1, ShadowCompanionNative.page);
        assertFalse(ShadowCompanionNative.capture);
        assertEquals(1, ShadowCompanionNative.overlayMode);
    }

    @Test
    public void coverAskedForByTheGameCoversThePanelUntilItEnds() throws Exception {
        ShadowCompanionNative.cover = true;
        device.start("com.torvovik.totk.TotkActivity");
        String start = ShadowCompanionNative.coverLog.stream()
                .filter(line -> line.startsWith("cover start ")).findFirst().orElse("");
        assertTrue(ShadowCompanionNative.coverLog.toString(), start.startsWith("cover start display=" + panel + " "));
        long token = Long.parseLong(start.substring(start.indexOf("token=") + 6));
        assertTrue(CoverActivity.isTopResumed(token));

        device.front().finish();
        device.settle();
        assertFalse(CoverActivity.isTopResumed(token));
    }

    /**
     * The panel's mean green level, sampled every 8 px. The page animates only as it is drawn, so it
     * is drawn, given a second, and drawn again.
     */
    private static double brightness(Presentation shown) {
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        long sum = 0, n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 8)
            for (int x = 0; x < bitmap.getWidth(); x += 8, n++) sum += bitmap.getPixel(x, y) >> 8 & 0xff;
        return (double) sum / n;
    }
}
