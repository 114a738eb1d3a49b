/*
 * Walks the launcher's first-run setup screens with controller presses, then checks what each
 * screen shows and what setup leaves on disk. Helpers build inputs under the device's files
 * folder: a decrypted dump, or PFS0 archives laid out like NSPs, plus key files. Paths queued in
 * picks answer the file pickers. The runs cover a full setup from a dump, cards that refuse
 * incomplete picks, and a failed setup whose shared report hides names and paths before Change
 * files finishes it. They also cover an interrupted job that resumes.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;

import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.stubs.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** First-run setup from the launcher, and the screens of a failed or interrupted setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class FirstRunTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh device per test; file() writes below its files folder, and pick paths are relative
     * to the same folder.
     */
    private final Launch device = new Launch();

    private void press(String... keys) {
        for (String key : keys) device.press(key);
    }

    private String screen() {
        // Joins every visible text with newlines, so contains can match a phrase inside any one
        // line.
        return String.join("\n", device.texts());
    }

    private void file(String path, byte[] bytes) throws Exception {
        File file = new File(device.files, path);
        // Creates missing folders so nested paths such as dump/exefs/main can be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A decrypted dump: dump/romfs.bin and the ExeFS folder dump/exefs. */
    private void dump() throws Exception {
        // Each file holds its own name as content; the three files under exefs are what the dump
        // card later shows as 3 parts.
        for (String name : new String[]{"romfs.bin", "exefs/main", "exefs/sdk", "exefs/subsdk0"})
            file("dump/" + name, name.getBytes(StandardCharsets.UTF_8));
    }

    /** A PFS0 archive (an NSP's layout) of name, content pairs. */
    private static byte[] pfs0(String... files) {
        // Names and contents alternate, so the entry count is half the arguments.
        int count = files.length / 2;
        // Each entry takes 24 bytes: data offset and size as longs, name offset as an int, then a
        // zero int.
        ByteBuffer table = ByteBuffer.allocate(24 * count).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] body = files[2 * i + 1].getBytes(StandardCharsets.UTF_8);
            // Both offsets are the current sizes of the data and name blocks, taken before this
            // entry's bytes are appended, so they are relative to the start of each block.
            table.putLong(data.size()).putLong(body.length).putInt(names.size()).putInt(0);
            names.writeBytes((files[2 * i] + "\0").getBytes(StandardCharsets.UTF_8));
            data.writeBytes(body);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 16-byte header holds the magic, the entry count and the name block size, and its
        // last 4 bytes stay zero. For pfs0("romfs.bin", "base romfs") that gives count 1 and 10
        // name bytes, then a 24-byte entry, the names and 10 data bytes: 60 bytes in all.
        out.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .put("PFS0".getBytes(StandardCharsets.US_ASCII)).putInt(count).putInt(names.size()).array());
        out.writeBytes(table.array());
        out.writeBytes(names.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void firstRunSetupPreparesTheGame() throws Exception {
        dump();
        device.picks.add("dump/romfs.bin");
        device.picks.add("dump/exefs");
        device.start(null);
        assertTrue(screen().contains("Prepare your game"));
        press("BUTTON_A");
        assertTrue(screen().contains("Where should the game go?"));
        // Internal storage, then the dump route, then a pick for each card; both screens name this build.
        press("BUTTON_A");
        assertTrue(screen().contains("Both routes need version " + GameBuild.VERSION_LABEL + "."));
        press("BUTTON_A");
        assertTrue(screen().contains("Both must be version " + GameBuild.VERSION_LABEL + "."));
        // A picks for the romfs card; after moving down, A picks for the ExeFS card.
        press("BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        assertTrue(screen().contains("✓ 3 parts"));
        assertTrue(screen().contains("Everything needed is here. Press + or Install."));
        // + starts the install, which first shows the update-check screen.
        press("BUTTON_START");
        assertTrue(screen().contains("Check for updates when the game starts"));
        // After A on that screen and + again, setup runs to its last step, update checks are left
        // off, and settings.env is written.
        press("BUTTON_A", "BUTTON_START");
        assertTrue(screen().contains("Setup complete · step 6 of 6"));
        assertTrue(InstallState.read(context).playable());
        assertFalse(UpdateRules.enabled(context.getFilesDir()));
        assertTrue(new File(context.getFilesDir(), "settings.env").isFile());
    }

    @Test
    public void filesWaitForEveryRoleAndAGoodPick() throws Exception {
        dump();
        // An empty folder and a folder holding only main and sdk are the bad ExeFS picks tried in
        // turn.
        new File(device.files, "empty").mkdirs();
        file("partial/main", new byte[1]);
        file("partial/sdk", new byte[1]);
        device.picks.add("dump/romfs.bin");
        device.picks.add("empty");
        device.picks.add("partial");
        device.start(null);
        // Welcome, storage, route and the romfs pick, then the ExeFS card gets the empty folder,
        // which leaves ExeFS still needed.
        press("BUTTON_A", "BUTTON_A", "BUTTON_A", "BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        assertTrue(screen().contains("Still needed: ExeFS"));
        // + with a role still missing stays on Choose your files.
        press("BUTTON_START");
        assertTrue(screen().contains("Choose your files"));
        // The partial folder is refused too, and the card names the three files an ExeFS folder
        // needs.
        press("BUTTON_A");
        assertTrue(screen().contains("Needs main, sdk and subsdk0"));
        assertTrue(screen().contains("Choose a different file where a red mark is shown."));
        press("BUTTON_START");
        assertTrue(screen().contains("Choose your files"));
    }

    @Test
    public void failedSetupSharesScrubbedDetailsThenChangeFilesFinishes() throws Exception {
        file("game/base.nsp", pfs0("romfs.bin", "base romfs"));
        file("game/update.nsp", pfs0("main", "main", "sdk", "sdk", "subsdk0", "subsdk0"));
        // The first key file holds a one-byte header key and the second holds 32 bytes; the first
        // is picked, and setup stops at the Game code stage with bad_keys.
        file("game/prod.keys", "header_key = 00\n".getBytes(StandardCharsets.UTF_8));
        file("game/dumped.keys", ("header_key = " + "0f".repeat(32) + "\n").getBytes(StandardCharsets.UTF_8));
        for (String pick : new String[]{"game/base.nsp", "game/update.nsp", "game/prod.keys", "game/dumped.keys"})
            device.picks.add(pick);
        // Without All files access the picked files are read through the provider.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        device.start(null);
        // Welcome, internal storage, then down to the other route, whose screen names the update
        // version.
        press("BUTTON_A", "BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        assertTrue(screen().contains("Update " + GameBuild.VERSION_LABEL));
        // Picks base.nsp, update.nsp and prod.keys into the three cards in turn.
        press("BUTTON_A", "DPAD_DOWN", "BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        press("BUTTON_START", "BUTTON_START");
        assertTrue(screen().contains("Setup stopped"));
        assertTrue(screen().contains("Game code · Failed"));
        assertTrue(screen().contains(Strings.error("bad_keys")));
        assertTrue(screen().contains("Resume"));

        // Down to Share details, which sends a chooser wrapping an ACTION_SEND intent.
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A");
        Intent chooser = device.outside.get(device.outside.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared report names the failed stage and error, and must leave out file names,
        // content URIs and both storage paths.
        assertTrue(text, text.contains("Failed stage: code") && text.contains("bad_keys"));
        for (String secret : new String[]{"base.nsp", "prod.keys", "content://", device.files.getPath(),
                context.getFilesDir().getPath()})
            assertFalse(secret + " in " + text, text.contains(secret));

        // Focus stays on Share details: up to Change files, then the keys card above Continue.
        press("DPAD_UP", "DPAD_UP", "BUTTON_A");
        assertTrue(screen().contains("Choose your files"));
        // On the keys card, a new pick takes dumped.keys, and setup then runs to completion.
        press("DPAD_UP", "BUTTON_A");
        press("BUTTON_START", "BUTTON_START");
        assertTrue(screen().contains("Setup complete · step 6 of 6"));
        assertTrue(InstallState.read(context).playable());
    }

    @Test
    public void interruptedSetupResumes() throws Exception {
        dump();
        device.picks.add("dump/romfs.bin");
        device.picks.add("dump/exefs");
        device.start(null);
        press("BUTTON_A", "BUTTON_A", "BUTTON_A", "BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        // Back through route, storage and Welcome, which quits.
        press("BUTTON_B", "BUTTON_B", "BUTTON_B", "BUTTON_B");
        // The app was closed while a run was going: the job record begin wrote stays.
        Inputs.prefs(context).edit().putBoolean("jobActive", true).commit();
        device.start(null);
        // The leftover job flag makes launch open the interrupted screen instead of Welcome; A
        // resumes the run to the end, and the flag is cleared.
        assertTrue(screen().contains("Setup was interrupted"));
        press("BUTTON_A");
        assertTrue(screen().contains("Setup complete · step 6 of 6"));
        assertTrue(InstallState.read(context).playable());
        assertFalse(SetupService.jobActive(context));
    }
}
