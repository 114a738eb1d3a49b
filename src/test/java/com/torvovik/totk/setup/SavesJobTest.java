/*
 * Robolectric tests that drive the launcher's Saves screen with gamepad keys on a stub Launch
 * device and check the live save folder, the exported zip, the backups and a chosen save folder.
 * Each test starts with one live save "svdt" reading "mine", timed at 1_000_000 ms, and later
 * writes use larger times, so which copy is newer is fixed by the test. Files the stub picker
 * returns are queued in device.picks before the row that opens it is chosen. choose() finds its
 * way from the focused row's tag, see() checks visible text, and staged() counts what is left in
 * "staging".
 */
package com.torvovik.totk.setup;

import static com.torvovik.totk.setup.SavesTest.read;
import static com.torvovik.totk.setup.SavesTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvovik.totk.TotkActivity;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.stubs.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/** The saves jobs as a user runs them from the launcher: export, import, backups, the save folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavesJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The save folder the game uses, under the app's files folder.
     */
    private final File live = SaveManager.existingRoot(context.getFilesDir());
    private Launch device;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.createActivityContexts", "true");
        device = new Launch();
        // The fixed time lets later writes with larger times count as newer changes.
        write(new File(live, "svdt"), "mine", 1_000_000L);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void exportImportAndBackups() throws Exception {
        openSaves();
        // Export: the picker creates the document the zip goes to.
        device.picks.add("export.zip");
        choose("export");
        see(Strings.exported("export.zip"));
        try (ZipFile zip = new ZipFile(new File(device.files, "export.zip"))) {
            assertEquals("mine", new String(zip.getInputStream(zip.getEntry("svdt")).readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(zip.getEntry(SaveManager.MANIFEST) != null);
        }

        // Import a zip: the preview changes nothing; replacing backs up the saves before.
        Files.write(new File(device.files, "other.zip").toPath(), zip(false, "svdt"));
        device.picks.add("other.zip");
        choose("import");
        press("BUTTON_A");
        see(Strings.importFound(1));
        assertEquals("mine", read(new File(live, "svdt")));
        // Up then A chooses to replace the saves; the true in the message is expected once the
        // saves before were backed up.
        press("DPAD_UP", "BUTTON_A");
        see(Strings.imported(1, true));
        assertEquals("svdt", read(new File(live, "svdt")));

        // Import a folder and keep the saves: nothing changes and nothing stays staged.
        write(new File(device.files, "dump/2024-05-01/svdt"), "dumped", 2_000_000L);
        device.picks.add("dump");
        choose("import");
        press("DPAD_DOWN", "BUTTON_A");
        see(Strings.importFound(1));
        press("BUTTON_B");
        assertEquals("svdt", read(new File(live, "svdt")));
        // Cancelling with B must also remove what the preview staged.
        assertEquals(0, staged());

        // Restore the backup of the first saves; the restore's own backup is listed first. Delete the other.
        choose("backups");
        press("BUTTON_A", "BUTTON_A");
        see(Strings.restored(true));
        assertEquals("mine", read(new File(live, "svdt")));
        // Backup rows are labelled with their reason and slot count; the restore's backup must
        // come before the import's.
        int restore = device.texts().indexOf(Strings.reason("restore") + " \u00b7 1 slot");
        assertTrue(restore >= 0 && restore < device.texts().indexOf(Strings.reason("import") + " \u00b7 1 slot"));
        press("BUTTON_X", "DPAD_DOWN", "BUTTON_A");
        see("Backup deleted");
        List<SaveManager.Backup> left = SaveManager.backups(SaveManager.backupsDir(context.getFilesDir()));
        assertEquals(1, left.size());
        assertEquals("restore", left.get(0).reason);
    }

    @Test
    public void theSaveFolder() throws Exception {
        // The chosen save folder lies under the stub device's files, where the picker finds
        // "Saves".
        File folder = new File(device.files, "Saves");
        folder.mkdirs();
        openSaves();
        // Choose the folder: the saves are copied there at once.
        device.picks.add("Saves");
        choose("folder");
        see("Saves copied to the folder");
        assertEquals("mine", read(new File(folder, "svdt")));

        // Sync now brings in another device's newer copy.
        otherDevice(folder, "theirs", 2_000_000L);
        choose("sync");
        see("Saves updated from the folder");
        assertEquals("theirs", read(new File(live, "svdt")));

        // Both changed: the user keeps the folder's copy once, this device's the next time.
        write(new File(live, "svdt"), "mine 2", 3_000_000L);
        otherDevice(folder, "theirs 2", 4_000_000L);
        choose("sync");
        see("Your saves changed in two places");
        press("BUTTON_A");
        see("Saves updated from the folder");
        assertEquals("theirs 2", read(new File(live, "svdt")));
        write(new File(live, "svdt"), "mine 3", 6_000_000L);
        otherDevice(folder, "theirs 3", 5_000_000L);
        choose("sync");
        see("Your saves changed in two places");
        press("BUTTON_A");
        see("Saves copied to the folder");
        assertEquals("mine 3", read(new File(folder, "svdt")));

        // The game's watcher copies its saves to the folder; no update check from the game here.
        UpdateRules.enabled(context.getFilesDir(), false);
        ActivityController<TotkActivity> game = Robolectric.buildActivity(TotkActivity.class).create().start();
        // The save changes while the game's activity runs, so its watcher has something to copy.
        write(new File(live, "svdt"), "saved in the game", 7_000_000L);
        game.stop().destroy();
        // The copy happens in the background, so this polls up to 100 times every 100 ms, about
        // ten seconds, before asserting.
        for (int i = 0; i < 100 && !read(new File(folder, "svdt")).equals("saved in the game"); i++) Thread.sleep(100);
        assertEquals("saved in the game", read(new File(folder, "svdt")));

        // Turn off: the folder keeps its files.
        choose("folder");
        // The second choice turns the folder off; the setting goes off but the folder's files
        // stay.
        press("DPAD_DOWN", "BUTTON_A");
        see("Save folder turned off · its files are left as they are");
        assertFalse(SaveMirror.enabled(context));
        assertEquals("saved in the game", read(new File(folder, "svdt")));
    }

    @Test
    public void aRefusedImportIsShownAndLeavesNothing() throws Exception {
        openSaves();
        // One normal entry and one that climbs out of the target with "../"; the whole zip is
        // refused.
        Files.write(new File(device.files, "bad.zip").toPath(), zip(false, "saves/svdt", "../svdt"));
        device.picks.add("bad.zip");
        choose("import");
        press("BUTTON_A");
        // The error names its cause and the offending entry, and no preview follows.
        see(Strings.saveError("traversal", "../svdt"));
        assertFalse(device.texts().contains(Strings.importFound(1)));
        assertEquals("mine", read(new File(live, "svdt")));
        assertEquals(0, staged());
    }

    private void openSaves() throws Exception {
        device.start(null);
        // With no game installed the launcher opens on Welcome, where Saves is one row down.
        press("DPAD_DOWN", "BUTTON_A");
    }

    private void press(String... keys) {
        for (String key : keys) device.press(key);
    }

    /** Steps up or down the saves list to the row, then selects it. */
    private void choose(String row) {
        List<String> rows = Arrays.asList("export", "import", "folder", "sync", "backups");
        Object at = device.front().getCurrentFocus().getTag();
        // The focused view's tag is "saves:" plus a row name; focus on "import" and row "backups"
        // give 4 - 1 = 3 presses down, and a negative count presses up.
        int steps = rows.indexOf(row) - rows.indexOf(String.valueOf(at).substring("saves:".length()));
        for (int i = 0; i < Math.abs(steps); i++) press(steps > 0 ? "DPAD_DOWN" : "DPAD_UP");
        press("BUTTON_A");
    }

    private void see(String text) {
        // The failure message lists every visible text, so a wrong screen shows what was on it.
        assertTrue(text + " not in " + device.texts(), device.texts().contains(text));
    }

    /** A copy this app wrote on another device: the save, then its list of files. */
    private void otherDevice(File folder, String save, long time) throws Exception {
        File other = new File(context.getCacheDir(), "other");
        write(new File(other, "svdt"), save, time);
        write(new File(folder, "svdt"), save, time);
        write(new File(folder, SaveManager.MANIFEST), SaveManager.list(other).put("device", "Other").toString(), time);
    }

    private int staged() {
        // list() returns null when "staging" does not exist, which counts as nothing staged.
        String[] left = new File(context.getFilesDir(), "staging").list();
        return left == null ? 0 : left.length;
    }

    private static void write(File file, String text, long time) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The time is set after writing, since the write itself would replace it with the current
        // time.
        file.setLastModified(time);
    }
}
