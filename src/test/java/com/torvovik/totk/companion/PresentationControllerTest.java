/*
 * Drives one PresentationController from a bare activity against displays added through
 * Robolectric's display shadow. It checks which screen gets the companion presentation, what taps
 * on STATUS rows send to the native stub and to BifrostBridge, and how cover activities are
 * launched and retired. ShadowCompanionNative is reset before each test and records the page,
 * overlay mode, stream modes and cover flag the controller sets. Each test adds its displays
 * before or after start(); the controller picks up displays added later once the main looper is
 * idled.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.torvovik.totk.BifrostBridge;
import com.torvovik.totk.stubs.ShadowCompanionNative;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PresentationControllerTest {
    private ActivityController<Activity> owner;
    private PresentationController controller;

    @Before
    public void setUp() {
        ShadowCompanionNative.reset();
        // Activities then have their own display, as PresentationController reads it.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void tearDown() {
        // Closes the controller so its presentation does not carry into the next test.
        if (controller != null) controller.close();
        System.clearProperty("robolectric.createActivityContexts");
        // The flag is static, and the row-1 tap in statusRowsReachTheGameAndTheLights clears it,
        // so it is set back here.
        BifrostBridge.enabled = true;
    }

    /** Gives the main display the product info of a built-in panel. */
    private static void mainPanel(String pnp) {
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        DisplayInfo info = global.getDisplayInfo(Display.DEFAULT_DISPLAY);
        // A built-in connection with the make "PNL" makes the main display the reference that
        // later panels are compared with.
        info.deviceProductInfo = new DeviceProductInfo("main", pnp, "1", 2024,
                DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        // changeDisplay is called by reflection on the DisplayManagerGlobal shadow, so the new
        // product info is applied to the main display.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ClassParameter.from(DisplayInfo.class, info));
    }

    /**
     * Adds a 1240x1080 presentation display with its product info. It has to appear whole, as a
     * real one does: a Display keeps the type and flags it was first seen with.
     */
    private static int display(int type, int sink, String pnp) {
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        // Copies the main display's info so that every field not set below has a real value.
        DisplayInfo info = new DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY));
        info.type = type;
        info.flags = Display.FLAG_PRESENTATION;
        info.logicalWidth = info.appWidth = 1240;
        info.logicalHeight = info.appHeight = 1080;
        info.deviceProductInfo = new DeviceProductInfo("panel", pnp, "1", 2024, sink);
        // addDisplay is called with the full DisplayInfo, so the type, flags and product info are
        // all present from the start.
        int id = ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "addDisplay",
                ClassParameter.from(DisplayInfo.class, info));
        // Runs the queued display-added callbacks before the id is returned.
        idle(0);
        return id;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        owner = Robolectric.buildActivity(Activity.class).create();
        // The controller is built after create but before start, so the start, resume, visibility
        // and focus steps that follow all happen with it in place.
        controller = new PresentationController(owner.get(), new CompanionNative());
        owner.start().resume().visible().windowFocusChanged(true);
        // Lets the controller's posted display and show work run.
        idle(100);
    }

    private int screenClass() {
        // From the tests, this returns 2 when only an external screen is attached and 1 once a
        // built-in panel is present.
        return PresentationController.secondScreen(owner.get(), owner.get().getDisplay());
    }

    private static void tap(Presentation shown, float x, float y) {
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point make one tap.
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Middle of a STATUS row on the 1240x1080 plane. */
    private static float row(int row) {
        // Rows start at y 140 and are 81 px apart, and 40 reaches mid-row; for example row(9) =
        // 140 + 729 + 40 = 909.
        return 140 + 81 * row + 40;
    }

    @Test
    public void companionShowsOnBuiltInPanelOnly() {
        mainPanel("PNL");
        // A directly connected external screen of another make does not receive the companion.
        display(Display.TYPE_EXTERNAL, DeviceProductInfo.CONNECTION_TO_SINK_DIRECT, "EXT");
        start();
        assertEquals(2, screenClass());
        assertFalse(controller.showing());
        assertNull(ShadowDialog.getLatestDialog());

        // A panel that does not report its connection is built in when it is the main panel's make.
        int panel = display(Display.TYPE_INTERNAL, DeviceProductInfo.CONNECTION_TO_SINK_UNKNOWN, "PNL");
        idle(100);
        // The unknown connection counts as built in only because its make matches the main panel's
        // "PNL".
        assertEquals(1, screenClass());
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(panel, shown.getDisplay().getDisplayId());
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WarriorsCompanionView);
    }

    @Test
    public void statusRowsReachTheGameAndTheLights() {
        display(Display.TYPE_INTERNAL, DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN, "PNL");
        start();
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        // The corner HUD is on by default, so the game's own overlay is switched off.
        assertEquals(0, ShadowCompanionNative.overlayMode);
        // The tab at the top right switches to page 1, STATUS.
        tap(shown, 1180, 50);
        assertEquals(1, ShadowCompanionNative.page);

        // Row 0 turns the corner HUD off, so the game's overlay returns as mode 1.
        tap(shown, 900, row(0));
        assertEquals(1, ShadowCompanionNative.overlayMode);
        tap(shown, 900, row(1));
        assertFalse(BifrostBridge.enabled);
        // Objective: second screen, then top screen, then hidden.
        tap(shown, 900, row(8));
        tap(shown, 900, row(8));
        idle(100);
        // Only the objective's entry changed, to 2 after the two taps; the other two entries stay
        // 0.
        assertArrayEquals(new int[] {0, 2, 0}, ShadowCompanionNative.streamModes);
    }

    @Test
    public void coverStartsOnceEndsWithThePanelAndRefusesAStaleToken() {
        // The stub reports that the game asks for a cover.
        ShadowCompanionNative.cover = true;
        int panel = display(Display.TYPE_INTERNAL, DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN, "PNL");
        start();
        // The owner being top-resumed starts a cover on the panel display.
        controller.ownerTopResumed(true);
        idle(100);
        ShadowActivity shadow = shadowOf(owner.get());
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        assertEquals(CoverActivity.class.getName(), first.intent.getComponent().getClassName());
        assertEquals(panel, ActivityOptions.fromBundle(first.options).getLaunchDisplayId());
        // With the first cover still pending, a second top-resumed call launches nothing.
        controller.ownerTopResumed(true);
        idle(100);
        assertNull(shadow.getNextStartedActivityForResult());

        // The first cover closes by itself; the next ready refresh starts another with a new token.
        ActivityController<CoverActivity> cover = Robolectric.buildActivity(
                CoverActivity.class, first.intent, first.options).setup();
        assertFalse(cover.get().isFinishing());
        cover.get().finish();
        cover.pause().stop().destroy();
        // After the first cover is destroyed, the next top-resumed call launches a new cover.
        controller.ownerTopResumed(true);
        idle(100);
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        // Each cover carries a new token, so the first token is now stale.
        assertNotEquals(first.intent.getLongExtra(CoverActivity.EXTRA_TOKEN, 0),
                second.intent.getLongExtra(CoverActivity.EXTRA_TOKEN, 0));

        // The first cover's token is stale now: launched again, it refuses to cover the panel.
        assertTrue(Robolectric.buildActivity(CoverActivity.class, first.intent, first.options)
                .create().get().isFinishing());
        CoverActivity live = Robolectric.buildActivity(
                CoverActivity.class, second.intent, second.options).setup().get();
        assertFalse(live.isFinishing());

        // Removing the panel finishes the live cover and hides the companion.
        ShadowDisplayManager.removeDisplay(panel);
        idle(100);
        assertTrue(live.isFinishing());
        assertFalse(controller.showing());
    }
}
