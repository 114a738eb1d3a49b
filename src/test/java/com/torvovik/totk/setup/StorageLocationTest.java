/*
 * Checks, under Robolectric, how StorageLocation finds, keeps and reports the place of the game's
 * files, and which picked folders it refuses. The first test starts from an install under the
 * external files dir, declines its move, switches to a card path and then puts back the earlier
 * saved setting. At each step it compares the TOTK_DATA_DIR line of the Settings env text with
 * gameDir. The second test walks folderProblem's reasons in order, switching the all-files access
 * app-op between checks.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String dataDirLine() {
        // Builds the env text from an empty settings map with the location's env value, and
        // returns its TOTK_DATA_DIR line, or null when the text has none.
        String env = new Settings(Collections.emptyMap(), "").env("en", StorageLocation.envValue(app));
        for (String line : env.split("\n")) if (line.startsWith("TOTK_DATA_DIR=")) return line;
        return null;
    }

    @Test
    public void chosenPlaceIsKeptAndFeedsTheDataDir() {
        // An install in the old location stays there, and its move is offered until declined.
        File old = app.getExternalFilesDir(null);
        // The extracted folder makes the external files dir count as an existing install, so
        // gameDir keeps it and a move is pending until declined.
        assertTrue(new File(old, "extracted").mkdirs());
        assertEquals(old, StorageLocation.gameDir(app));
        assertEquals("TOTK_DATA_DIR=" + old.getAbsolutePath(), dataDirLine());
        assertTrue(StorageLocation.migrationPending(app, true));
        StorageLocation.declineMigration(app);
        assertFalse(StorageLocation.migrationPending(app, true));

        File card = new File(app.getCacheDir(), "card/Android/data/" + app.getPackageName() + "/files");
        // The setting is taken before choose so that restore at the end can bring back the old
        // place.
        String[] before = StorageLocation.saved(app);
        StorageLocation.choose(app, new StorageLocation.Volume("SD card", card, 0,
                StoragePaths.Kind.APP, true, false));
        assertEquals(card, StorageLocation.gameDir(app));
        assertEquals(StoragePaths.Kind.APP, StorageLocation.kind(app));
        assertEquals("TOTK_DATA_DIR=" + card.getAbsolutePath(), dataDirLine());
        // The card is out: the place is kept, named, and unavailable.
        assertEquals("SD card", StorageLocation.label(app));
        // The card folder is never created, so available is false while label and gameDir still
        // report the chosen place.
        assertFalse(StorageLocation.available(app));
        StorageLocation.restore(app, before);
        assertEquals(old, StorageLocation.gameDir(app));
    }

    @Test
    public void pickedFolderRules() {
        File root = StorageLocation.folderTarget(Environment.getExternalStorageDirectory());
        File games = new File(root, "Games/AoC");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // With the op ignored, the Games folder is refused for access alone; the same folder
        // passes once the op is allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals("access", StorageLocation.folderProblem(app, games));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Each following folder is refused for its place: the volume root, the app's own data
        // folders, and a folder under Android.
        assertEquals("volume_root", StorageLocation.folderProblem(app, root));
        assertEquals("private", StorageLocation.folderProblem(app,
                new File(root, "Android/data/" + app.getPackageName() + "/files/game")));
        assertEquals("private", StorageLocation.folderProblem(app, StorageLocation.folderTarget(app.getFilesDir())));
        assertEquals("android_folder", StorageLocation.folderProblem(app, new File(root, "Android/media/game")));
        assertNull(StorageLocation.folderProblem(app, games));
        // An accepted folder comes back with the FOLDER kind, unlike the APP kind of a chosen
        // volume.
        assertEquals(StoragePaths.Kind.FOLDER, StorageLocation.folder(app, games).kind);
    }
}
