package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torvovik.totk.stubs.Launch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Closing the running game from the menu's banner, through the game's close handshake. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloseGameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Launch device;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.createActivityContexts", "true");
        device = new Launch();
        install(device.files);
        SettingsStore.skipMenu(app, false);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void closeWaitsOutSavingThenRunsTheWaitingAction() throws Exception {
        device.start(null);
        device.press("BUTTON_START");
        backdateStart();
        // Back in the menu with the game running: Saves, where Import is held by the game.
        device.start(null);
        for (String key : new String[]{"DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A"}) device.press(key);
        assertTrue(device.texts().toString(), device.texts().contains(
                "AoC Native's game is still running in the background. Importing saves needs it closed."));
        File busy = new File(app.getFilesDir(), "state/save-busy");
        Files.createFile(busy.toPath());
        device.press("DPAD_RIGHT");
        device.press("BUTTON_A");
        assertTrue(device.texts().contains("Waiting for the game to finish saving…"));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Still saving 30 s on: the close gives up and the game keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        device.settle();
        assertTrue(device.texts().contains("The game is still saving after 30 seconds. It was not closed. "
                + "Let it finish saving, then try again."));
        assertEquals(GameLock.State.GAME, InstallState.gameState(app).state);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Saved: picking Import again and closing ends the game, then Import goes on.
        Files.delete(busy.toPath());
        device.press("DPAD_LEFT");
        device.press("BUTTON_A");
        device.press("DPAD_RIGHT");
        device.press("BUTTON_A");
        assertTrue(device.texts().toString(), device.texts().contains("A zip file"));
        assertTrue(InstallState.gameState(app).free());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Moves the game's start record a minute back, past the time its process gets to show up. */
    static void backdateStart() throws Exception {
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state/game-start");
        String[] start = Files.readString(record.toPath()).trim().split(" ");
        Files.writeString(record.toPath(), (Long.parseLong(start[0]) - 60_000) + " " + start[1]);
    }

    /** A playable install made by the setup engine's stand-in from a small dump under storage. */
    static void install(File storage) throws Exception {
        JSONObject inputs = new JSONObject();
        for (String name : new String[]{"romfs/romfs.bin", "exefs/main", "exefs/sdk", "exefs/subsdk0"}) {
            File file = new File(storage, "dump/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            inputs.append(file.getParentFile().getName(),
                    new JSONObject().put("path", file.getPath()).put("name", file.getName()));
        }
        Application app = RuntimeEnvironment.getApplication();
        JSONObject request = new JSONObject().put("route", "decrypted").put("skipCompanion", true)
                .put("gameDir", InstallState.gameDir(app).getPath()).put("inputs", inputs);
        NativeSetup.run(request.toString(), (stage, done, total, detail) -> {});
    }
}
