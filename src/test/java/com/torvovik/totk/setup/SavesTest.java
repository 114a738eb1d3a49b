/*
 * Exercises save handling end to end in the app's files directory under Robolectric: SaveManager's
 * staging, replacement with backups, rotation and checked restore; SaveMirror's zip staging and
 * its refusals; and two-way sync with a picked folder served by LocalDocumentsProvider. Within
 * each test, every call builds on the files the previous call left behind, so the steps cannot be
 * reordered. The helpers build zips in memory and hand them over as file URIs. They also write a
 * folder copy with its manifest as another device would, and assert that a call throws
 * SaveManager.Invalid with a given code.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.torvovik.totk.stubs.LocalDocumentsProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir();

    @Test
    public void backupsKeepTheTenNewestAndARestoreBacksUpFirst() throws Exception {
        // Each pass stages a save whose content names its pass, then replaces the live saves at
        // time 1000*(i+1); only the first pass finds no live saves, so only it gets no backup
        // back.
        for (int i = 0; i < 12; i++) {
            File staged = SaveManager.staging(files, "import");
            Files.write(new File(staged, "svdt").toPath(), ("set" + i).getBytes(StandardCharsets.UTF_8));
            SaveManager.Backup previous = SaveManager.replace(files, staged, "import", 1000L * (i + 1));
            assertEquals(i == 0, previous == null);
            SaveManager.delete(staged);
        }
        // Eleven imports replaced saves; only the ten newest backups (of set1 to set10) are kept.
        List<SaveManager.Backup> backups = SaveManager.backups(SaveManager.backupsDir(files));
        // Backups list newest first: index 0 is the backup made by the twelfth import at 12000,
        // and index 9 is the oldest one kept.
        assertEquals(10, backups.size());
        assertEquals(12000L, backups.get(0).created);
        SaveManager.Backup oldest = backups.get(9);
        assertEquals("set1", read(new File(oldest.saves(), "svdt")));

        // Restoring at 13000 first backs up the live set11 under reason restore, which puts that
        // backup at the head of the list, and then makes set1 live.
        SaveManager.Backup current = SaveManager.restore(files, oldest, 13000L);
        assertEquals("restore", current.reason);
        assertEquals("set11", read(new File(current.saves(), "svdt")));
        assertEquals("set1", read(new File(SaveManager.existingRoot(files), "svdt")));
        assertEquals(current.dir, SaveManager.backups(SaveManager.backupsDir(files)).get(0).dir);

        // A backup that no longer matches its list of files is refused and changes nothing.
        Files.write(new File(backups.get(1).saves(), "svdt").toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        // The edit hit index 1 of the earlier list, the backup of set10, so its stored file list
        // no longer matches and restore must throw before touching the live saves.
        refused("corrupt", () -> SaveManager.restore(files, backups.get(1), 14000L));
        assertEquals("set1", read(new File(SaveManager.existingRoot(files), "svdt")));
    }

    @Test
    public void anImportIsRefusedForTraversalLinksOrNoSaves() throws Exception {
        // "../svdt" would climb out of the staging folder; zip(true, ...) marks the entry "link"
        // as a symbolic link; the third zip holds no save at all.
        refused("traversal", () -> stage(zip(false, "saves/svdt", "../svdt")));
        refused("symlink", () -> stage(zip(true, "svdt", "link")));
        refused("no_saves", () -> stage(zip(false, "readme.txt")));
        // A save tool's dump: the svdt folder is taken, named by date, the newest when several.
        File staged = SaveManager.staging(files, "import");
        // Each entry holds its own path, so the text read from the staged svdt shows which dated
        // folder was copied; the selection counts the two files under the later date.
        SaveManager.Selection taken = SaveMirror.stageZip(context,
                uri(zip(false, "Game/2023-01-01/svdt", "Game/2024-05-01/svdt", "Game/2024-05-01/extra")), staged);
        assertEquals(2, taken.files.size());
        assertEquals("Game/2024-05-01/svdt", read(new File(staged, "svdt")));
    }

    @Test
    public void theSaveFolderPushesPullsAndStopsAtAConflict() throws Exception {
        // The provider is rooted at storage, so the tree named Saves is this folder, and the test
        // can read what the mirror wrote straight from disk.
        File storage = new File(context.getCacheDir(), "storage");
        File folder = new File(storage, "Saves");
        folder.mkdirs();
        LocalDocumentsProvider.install(storage);
        File live = SaveManager.existingRoot(files);
        live.mkdirs();
        write(new File(live, "svdt"), "A");
        SaveMirror.setFolder(context, LocalDocumentsProvider.tree("Saves"));
        // With only local saves and an empty folder, the first sync copies A out.
        assertEquals("pushed", SaveMirror.sync(context, true).action);
        assertEquals("A", read(new File(folder, "svdt")));

        // Another device's newer copy comes in after a backup of this device's saves.
        otherDevice(folder, "B");
        assertEquals("pulled", SaveMirror.sync(context, true).action);
        assertEquals("B", read(new File(live, "svdt")));
        assertTrue(SaveMirror.takePulled(context));
        // The pull backed up this device's own saves before overwriting them, so that backup is
        // now the newest one and has reason mirror.
        SaveManager.Backup mirror = SaveManager.backups(SaveManager.backupsDir(files)).get(0);
        assertEquals("mirror", mirror.reason);
        assertEquals("A", read(new File(mirror.saves(), "svdt")));

        // Not while the game runs: its start is on record until its process is found gone.
        otherDevice(folder, "C");
        // A game start recorded a minute in the past is on file here, so the newer folder copy C
        // is held back as pending and B stays live.
        GameLock.start(files, System.currentTimeMillis() - 60_000, 1, () -> { });
        assertEquals("pull_pending", SaveMirror.sync(context, true).action);
        assertEquals("B", read(new File(live, "svdt")));
        GameLock.check(files, false);
        // After GameLock.check, the same sync now pulls the held copy.
        assertEquals("pulled", SaveMirror.sync(context, true).action);

        // Both sides changed since: nothing moves until the user chooses.
        write(new File(live, "svdt"), "D");
        otherDevice(folder, "E");
        assertEquals("conflict", SaveMirror.sync(context, true).action);
        assertEquals("conflict", SaveMirror.status(context).state);
        assertEquals("E", read(new File(folder, "svdt")));
        // Resolving with true pushes this device's D. The folder's E is not lost: it becomes the
        // newest backup.
        assertEquals("pushed", SaveMirror.resolve(context, true).action);
        assertEquals("D", read(new File(folder, "svdt")));
        assertEquals("E", read(new File(SaveManager.backups(SaveManager.backupsDir(files)).get(0).saves(), "svdt")));

        // The game's watcher copies each new save.
        SaveMirror.Watcher watcher = SaveMirror.Watcher.start(Robolectric.buildActivity(Activity.class).get());
        write(new File(live, "svdt"), "F, saved in the game");
        // The folder is read only after flush and after close, which is given a limit of 10_000.
        watcher.flush();
        watcher.close(10_000);
        assertEquals("F, saved in the game", read(new File(folder, "svdt")));
    }

    /** Writes a copy as this app on another device would: the save, then its list of files. */
    private void otherDevice(File folder, String save) throws Exception {
        // The separate copy exists so that SaveManager.list can build a manifest of the same bytes
        // put in the folder; the manifest is written after the save and carries another device
        // name.
        File other = new File(context.getCacheDir(), "other");
        other.mkdirs();
        write(new File(other, "svdt"), save);
        write(new File(folder, "svdt"), save);
        write(new File(folder, SaveManager.MANIFEST), SaveManager.list(other).put("device", "Other").toString());
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void stage(byte[] zip) throws IOException {
        SaveMirror.stageZip(context, uri(zip), SaveManager.staging(files, "import"));
    }

    private Uri uri(byte[] zip) throws IOException {
        File file = File.createTempFile("import", ".zip", context.getCacheDir());
        Files.write(file.toPath(), zip);
        return Uri.fromFile(file);
    }

    /** Each entry holds its own name; with link, the last entry is marked a Unix symbolic link. */
    static byte[] zip(boolean link, String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] out = bytes.toByteArray();
        if (link) {
            // Keeps the offset of the last central directory header (signature PK 1 2), then sets
            // that header's creator system byte to Unix and the high half of its external
            // attributes to a symbolic-link file mode.
            int last = -1;
            for (int i = 0; i + 4 <= out.length; i++)
                if (out[i] == 'P' && out[i + 1] == 'K' && out[i + 2] == 1 && out[i + 3] == 2) last = i;
            out[last + 5] = 3;
            out[last + 40] = (byte) 0xff;
            out[last + 41] = (byte) 0xa1;
        }
        return out;
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws SaveManager.Invalid with exactly this code; a normal return
     * fails the test, and any other exception escapes it.
     */
    static void refused(String code, Call call) throws Exception {
        try {
            call.run();
            fail("not refused: " + code);
        } catch (SaveManager.Invalid invalid) {
            assertEquals(code, invalid.code);
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
