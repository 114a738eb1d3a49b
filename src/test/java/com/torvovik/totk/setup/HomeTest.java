/*
 * Robolectric tests that start the launcher on a stub Launch device, press gamepad keys and read
 * the visible texts, then check what was written: settings.env and the "state/game-start" record
 * in the app's files folder, and the stored preferences. install() must run before device.start
 * for the tests that need Home; it places four small dump files where the stub documents provider
 * finds them, sets them as setup inputs and runs NativeSetup, leaving shaders and settings behind.
 * The About test skips it and starts at Welcome. The activity-context system property is set
 * before each test and cleared after it.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.torvovik.totk.TotkActivity;
import com.torvovik.totk.stubs.Launch;
import com.torvovik.totk.stubs.LocalDocumentsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home, Graphics, Controls and About as a user drives them with a gamepad from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HomeTest {
    /**
     * The application context; its files folder holds settings.env, the game-start record and the
     * shaders.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir();
    /**
     * One stub device per test; its own files folder is where the stub documents provider finds
     * "dump/..." documents and trees.
     */
    private final Launch device = new Launch();

    /**
     * Set before any activity is created, so the game's activity gets a context with a display;
     * cleared after each test so it does not carry over to other test classes in the same JVM.
     */
    @Before
    public void displays() {
        // The game's activity reads its display, as on a device.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void clear() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    /** Leaves the game installed as a finished setup does, with the menu shown at launch. */
    private void install() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // Each file holds only its own name; with skipCompanion set, setup accepts these as the
        // dump, as the ok result checked below requires.
        for (String name : new String[]{"romfs.bin", "exefs/main", "exefs/sdk", "exefs/subsdk0"}) {
            File file = new File(device.files, "dump/" + name);
            // Creates "dump/exefs" for the three exefs files; for romfs.bin the folder already
            // exists or is made the same way.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        Inputs inputs = Inputs.load(context);
        inputs.route = "decrypted";
        // The romfs input is one document, while exefs below is a tree whose children are listed
        // under "exefs".
        Uri romfs = LocalDocumentsProvider.document("dump/romfs.bin");
        Inputs.keep(resolver, romfs);
        inputs.set(resolver, "romfs", Collections.singletonList(Inputs.describe(resolver, romfs)),
                Collections.singletonList(romfs));
        Uri exefs = LocalDocumentsProvider.tree("dump/exefs");
        Inputs.keep(resolver, exefs);
        inputs.set(resolver, "exefs", Inputs.children(resolver, exefs, "exefs"), Collections.singletonList(exefs));
        // The opened inputs are closed by try-with-resources once setup has run; skipCompanion is
        // added to the request before it is turned into the JSON string, and progress callbacks
        // are ignored.
        try (Inputs.Opened opened = inputs.open(context, true, null)) {
            opened.request.put("skipCompanion", true);
            assertTrue(new JSONObject(NativeSetup.run(opened.request.toString(), (s, d, t, x) -> { }))
                    .getBoolean("ok"));
        }
        // Without this the next device.start would go straight to the game instead of Home.
        SettingsStore.skipMenu(context, false);
    }

    private void press(String... keys) {
        for (String key : keys) device.press(key);
    }

    /**
     * Reads all of settings.env as UTF-8, so the asserts can look for single KEY=value lines.
     */
    private String env() throws Exception {
        return new String(Files.readAllBytes(new File(files, SettingsStore.ENV).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Null when the preference was never stored.
     */
    private String pref(String key) {
        return SettingsStore.prefs(context).getString(key, null);
    }

    /**
     * X on Home turns on "open directly"; pressing A then starts the game, and a fresh Launch with
     * the option stored skips Home.
     */
    @Test
    public void startGameFromHomeThenOpenItDirectlyNextTime() throws Exception {
        install();
        device.start(null);
        assertTrue(device.texts().contains("Open the game directly next time"));
        press("BUTTON_X");
        assertTrue(SettingsStore.skipMenu(context));

        // Start writes settings.env afresh, then records the start and launches the game.
        assertTrue(new File(files, SettingsStore.ENV).delete());
        press("BUTTON_A");
        assertTrue(device.front() instanceof TotkActivity);
        // The record is split on spaces, and its second field must be this process's id, since the
        // game runs in the launcher's process here.
        String[] start = new String(Files.readAllBytes(new File(files, "state/game-start").toPath()),
                StandardCharsets.UTF_8).trim().split(" ");
        assertEquals(String.valueOf(android.os.Process.myPid()), start[1]);
        // settings.env exists again after being deleted, so Start wrote it itself.
        assertTrue(env().startsWith(Settings.HEADER));

        // The next launch skips the menu and starts the game at once.
        Launch again = new Launch();
        again.start(null);
        assertTrue(again.front() instanceof TotkActivity);
    }

    @Test
    public void unsavedSettingsOfferRetryAndStartAnyway() throws Exception {
        install();
        // settings.env cannot be replaced while a non-empty folder stands in its place.
        assertTrue(new File(files, "settings.env/keep").mkdirs());
        device.start(null);
        press("BUTTON_A");
        List<String> texts = device.texts();
        // The list of texts is the failure message, so a wrong screen shows what was on it.
        assertTrue(texts.toString(), texts.contains("Could not save your settings"));
        // A again retries the save; the folder still blocks it, so the same message stays and no
        // start is recorded.
        press("BUTTON_A");
        assertTrue(device.texts().contains("Could not save your settings"));
        assertFalse(new File(files, "state/game-start").exists());

        // The second choice starts the game even though the settings were not saved.
        press("DPAD_DOWN", "BUTTON_A");
        assertTrue(device.front() instanceof TotkActivity);
    }

    @Test
    public void homeDoesNotStartWithoutSeedOrWhileSetupHoldsTheFiles() throws Exception {
        install();
        device.start(null);
        // The test's own hold keeps the files busy, so Home cannot check the game and must not
        // record a start.
        try (GameLock.Hold hold = GameLock.hold(files)) {
            hold.requireFree();
            press("BUTTON_A");
            assertTrue(String.join("\n", device.texts()).contains("Could not check or close the game"));
        }
        assertFalse(new File(files, "state/game-start").exists());

        // The delete must succeed, so setup left a seed for this build's version; without it Home
        // offers to build shaders instead of starting.
        assertTrue(new File(files, "shaders/" + GameBuild.VERSION + "/seed.vkpack").delete());
        press("BUTTON_A");
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.contains("Build shaders"));
        assertTrue(String.join("\n", texts).contains("The game was not started: its shader seed is missing"));
        assertFalse(new File(files, "state/game-start").exists());
    }

    @Test
    public void graphicsAndControlsAreSavedAsTheyChange() throws Exception {
        install();
        device.start(null);
        // Graphics; up from the first row to the preset in use, right twice to Smooth.
        press("DPAD_DOWN", "BUTTON_A", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "BUTTON_A");
        // Choosing the Smooth preset stores frame generation on and writes it to settings.env as
        // locked, with a render size of 1152x648.
        assertEquals("on", pref("frame_gen"));
        assertTrue(env().contains("TOTK_FRAMEGEN=locked"));
        assertTrue(env().contains("TOTK_RENDER_RES=1152x648"));

        // A row steps its value: 30 fps with generation becomes 40 fps without it.
        press("DPAD_DOWN", "BUTTON_A");
        assertEquals("40", pref("frame_rate"));
        assertTrue(env().contains("TOTK_UNCAPPED_HZ=40"));
        // Latency is dimmed, fixed for 40 fps: neither A nor right steps it.
        String latency = pref("latency");
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A", "DPAD_RIGHT");
        assertEquals(latency, pref("latency"));

        // R1 opens Picture; Y resets that tab alone.
        press("BUTTON_R1", "BUTTON_A");
        // Any change on Picture turns the preset into Custom.
        assertTrue(device.texts().contains("Preset: Custom"));
        assertTrue(env().contains("TOTK_POST_SCALE=fsr"));
        // Y resets only Picture: post scaling goes back to off while the frame rate of 40 set on
        // the other tab stays.
        press("BUTTON_Y");
        assertTrue(env().contains("TOTK_POST_SCALE=off"));
        assertEquals("40", pref("frame_rate"));
        // L1 moves back one tab, where the Frame rate row shows again.
        press("BUTTON_L1");
        assertTrue(device.texts().contains("Frame rate"));

        // Back on Home, up to the top item and down to Controls & audio.
        press("BUTTON_B", "DPAD_UP", "DPAD_UP", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A", "BUTTON_A");
        // The Xbox layout is the default and writes no face-button line.
        assertEquals("xbox", pref("buttons"));
        assertFalse(env().contains("TOTK_FACE_BUTTONS=label"));
        // With the Nintendo layout, settings.env gets TOTK_FACE_BUTTONS=label.
        press("BUTTON_Y");
        assertEquals("nintendo", pref("buttons"));
        assertTrue(env().contains("TOTK_FACE_BUTTONS=label"));
    }

    /**
     * No install, so the launcher opens on Welcome rather than Home.
     */
    @Test
    public void aboutShowsTheBuildAndTheLicenceTexts() throws Exception {
        device.start(null);
        // Welcome: Begin setup, Saves, Game data, About.
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");
        // The About text must hold a line "Build" followed by a line of exactly 40 lowercase hex
        // digits.
        assertTrue(String.join("\n", device.texts()).matches("(?s).*\\bBuild\n[0-9a-f]{40}\n.*"));

        press("DPAD_DOWN", "BUTTON_A");
        List<String> texts = device.texts();
        // Each licence is listed by its file path.
        for (String file : new String[]{"licenses/Mesa_Turnip.txt", "licenses/hactool.txt", "fonts/Noto_Sans.txt"})
            assertTrue(texts.toString(), texts.contains(file));
        // Opening the focused licence shows its full text, checked by a phrase from it.
        press("BUTTON_A");
        assertTrue(String.join("\n", device.texts()).contains("Permission is hereby granted, free of charge"));
    }
}
