/*
 * Exercises the launcher's Game data screens on a finished install, moving focus by view tags and
 * reading the screen texts back. Before each test, installed feeds a decrypted dump through the
 * documents provider into Inputs, runs NativeSetup synchronously and asserts it succeeded, so
 * every test starts with imported data in the files folder. The tests move that data to an
 * inserted SD card and to a picked folder, and check the space guard. They also rebuild shaders
 * and delete the data, and import and remove a Vulkan driver, mods and a frame-generation DLL.
 * Helpers build the ELF, DLL and zip files the pickers hand over.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;

import com.torvovik.totk.stubs.Launch;
import com.torvovik.totk.stubs.LocalDocumentsProvider;
import com.torvovik.totk.stubs.ShadowCard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Game data from the launcher: storage moves, delete, shaders, driver, mods and the frame-generation DLL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = ShadowCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Launch device;

    /** A finished setup as the engine leaves it, with the menu opening instead of the game. */
    @Before
    public void installed() throws Exception {
        device = new Launch();
        for (String name : new String[]{"dump/romfs.bin", "dump/exefs/main", "dump/exefs/sdk", "dump/exefs/subsdk0"})
            write(name, name);
        ContentResolver resolver = app.getContentResolver();
        // The romfs comes in as a single document and the ExeFS as a tree.
        Uri romfs = LocalDocumentsProvider.document("dump/romfs.bin");
        Uri exefs = LocalDocumentsProvider.tree("dump/exefs");
        Inputs inputs = Inputs.load(app);
        inputs.route = "decrypted";
        inputs.set(resolver, "romfs", Collections.singletonList(Inputs.describe(resolver, romfs)),
                Collections.singletonList(romfs));
        // For the tree, the described entries are its children, while the tree URI is kept as the
        // source.
        inputs.set(resolver, "exefs", Inputs.children(resolver, exefs, "exefs"), Collections.singletonList(exefs));
        try (Inputs.Opened opened = inputs.open(app, true, null)) {
            opened.request.put("skipCompanion", true);
            // The try block closes Opened after the run; skipCompanion goes into its request
            // first, and the run's JSON result must report ok.
            assertTrue(new JSONObject(NativeSetup.run(opened.request.toString(), (s, d, t, x) -> {})).getBoolean("ok"));
        }
        // Makes launch open the menu instead of going straight into the game.
        SettingsStore.skipMenu(app, false);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(device.files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves the focus down (or else up) to the row or card tagged tag and selects it. */
    private void select(String tag) throws Exception {
        // Searches downward first, then upward. Each phase presses at most 12 times and stops once
        // the tag has focus, so a target found going down skips the upward phase.
        for (String key : new String[]{"DPAD_DOWN", "DPAD_UP"}) {
            for (int i = 0; i < 12 && !tag.equals(focused()); i++) device.press(key);
        }
        // On a miss, the message lists every visible text, joined by bars.
        assertEquals(String.join("|", device.texts()), tag, focused());
        device.press("BUTTON_A");
    }

    private Object focused() {
        View view = device.front().getWindow().getDecorView().findFocus();
        // Null when nothing in the front window has focus; no tag equals it, so select keeps
        // pressing.
        return view == null ? null : view.getTag();
    }

    private boolean shows(String text) {
        for (String line : device.texts()) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void storageMovesToTheCardThenToAPickedFolder() throws Exception {
        File card = new File(app.getDataDir().getParentFile(), "card");
        ShadowCard.insert(card);
        // 4 << 20 available blocks is four times the 1 << 20 that the next test shows as 4.3 GB
        // free, so about 17.2 GB, above the 12.2 GB the data needs.
        ShadowStatFs.registerStats(card, 8 << 20, 4 << 20, 4 << 20);
        // With the card inserted, the second external files directory is the app's folder on it.
        File onCard = app.getExternalFilesDirs(null)[1];
        // A driver is imported before the move so the test can check that it follows the data.
        Files.write(new File(device.files, "libvulkan.so").toPath(), elf());
        device.picks.add("libvulkan.so");
        device.start(null);
        select("home:data");
        assertTrue(shows("11.7 GB \u00b7 verified"));
        select("data:driver");
        select("data:storage");
        select("volume:" + onCard.getPath());
        assertTrue(shows("Game data moved to SD card."));
        // The custom driver goes along and is used from the new place; the old copy goes.
        assertTrue(shows("Custom driver \u00b7 libvulkan.so"));
        assertFalse(new File(app.getFilesDir(), "driver.so").exists());
        assertEquals(onCard, StorageLocation.gameDir(app));
        // settings.env points the game at the new data folder; the trailing newline pins the whole
        // value.
        assertTrue(env().contains("TOTK_DATA_DIR=" + onCard.getPath() + "\n"));
        assertTrue(InstallState.read(app).installed());
        // The install record moves with the data and is gone from its old place.
        assertFalse(new File(app.getFilesDir(), "install.json").exists());

        File folder = new File(device.files, "Games/totk");
        assertTrue(folder.mkdirs());
        device.picks.add("Games/totk");
        select("data:storage");
        select("volume:folder");
        assertTrue(shows("Game data moved to totk."));
        // Compared as canonical files, so differences in path spelling do not matter.
        assertEquals(folder.getCanonicalFile(), StorageLocation.gameDir(app));
        assertTrue(InstallState.read(app).installed());
        assertFalse(new File(onCard, "install.json").exists());
    }

    @Test
    public void aMoveNeedsRoomForTheData() throws Exception {
        File card = new File(app.getDataDir().getParentFile(), "card");
        ShadowCard.insert(card);
        // 1 << 20 available blocks reads as 4.3 GB free, under the 12.2 GB needed, so the storage
        // list already marks the card.
        ShadowStatFs.registerStats(card, 2 << 20, 1 << 20, 1 << 20);
        device.start(null);
        select("home:data");
        select("data:storage");
        assertTrue(shows("Not enough space"));
        // Choosing the card anyway shows both figures and leaves the data and its install record
        // in the files folder.
        select("volume:" + app.getExternalFilesDirs(null)[1].getPath());
        assertTrue(shows("Not enough space \u00b7 4.3 GB free \u00b7 needs 12.2 GB"));
        assertEquals(app.getFilesDir(), StorageLocation.gameDir(app));
        assertTrue(new File(app.getFilesDir(), "install.json").exists());
    }

    @Test
    public void shadersRebuildAndDataIsDeletedOnlyAfterConfirming() throws Exception {
        File seed = new File(app.getFilesDir(), "shaders/" + GameBuild.VERSION + "/seed.vkpack");
        // Backdating the seed pack to time zero lets a later modified time show that the rebuild
        // wrote it.
        assertTrue(seed.setLastModified(0));
        device.start(null);
        select("home:data");
        select("data:shaders");
        assertTrue(shows("Shaders ready \u00b7 3 shaders"));
        assertTrue(seed.lastModified() > 0);

        select("data:delete");
        assertTrue(shows("Delete imported data?"));
        // A on the confirm dialog as it opens keeps the data; only selecting the delete tag
        // removes it.
        device.press("BUTTON_A");
        assertTrue(InstallState.read(app).installed());
        select("data:delete");
        select("delete");
        assertTrue(shows("Imported data deleted."));
        assertFalse(InstallState.read(app).installed());
        // Every name in StoragePaths.GAME_DATA must be gone from the files folder.
        for (String name : StoragePaths.GAME_DATA) assertFalse(name, new File(app.getFilesDir(), name).exists());
    }

    @Test
    public void driverFromAZipOrASoUntilReset() throws Exception {
        byte[] library = elf();
        // meta.json names the library inside the zip, and the installed driver must equal those 64
        // bytes, not the 8-byte other.so.
        zip("drivers/turnip.zip", "meta.json", "{\"libraryName\":\"vulkan.ad07xx.so\"}", "vulkan.ad07xx.so", library,
                "other.so", new byte[8]);
        // The same 64-byte ELF head as a bare .so, so both imports show 64 B.
        Files.write(new File(device.files, "drivers/libvulkan.so").toPath(), library);
        write("drivers/notes.txt", "not a driver");
        File installed = new File(app.getFilesDir(), "driver.so");
        device.picks.add("drivers/turnip.zip");
        device.picks.add("drivers/libvulkan.so");
        device.picks.add("drivers/notes.txt");
        device.start(null);
        select("home:data");
        select("data:driver");
        assertTrue(shows("Custom driver \u00b7 turnip.zip \u00b7 64 B"));
        assertArrayEquals(library, Files.readAllBytes(installed.toPath()));
        select("data:driver");
        assertTrue(shows("Custom driver \u00b7 libvulkan.so \u00b7 64 B"));
        select("data:driver");
        // A rejected file shows an error but keeps the previous driver; reset then clears both the
        // error and driver.so.
        assertTrue(shows("That file is not a Vulkan driver"));
        assertTrue(shows("Custom driver \u00b7 libvulkan.so"));
        select("data:driver-reset");
        assertTrue(shows("Bundled"));
        assertFalse(shows("That file is not a Vulkan driver"));
        assertFalse(installed.exists());
    }

    @Test
    public void modsFromAFolderOrAZipUntilRemoved() throws Exception {
        // Without All files access the picked folder is walked through the provider.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Only files below romfs count: tunic.pack (5 bytes) and icon.bntx (4 bytes) make 2 files
        // and 9 B, and readme.txt is left out.
        write("Mods/Tunic/romfs/Actor/tunic.pack", "tunic");
        write("Mods/Tunic/romfs/UI/icon.bntx", "icon");
        write("Mods/Tunic/readme.txt", "not game files");
        // The zip's one romfs file is 8 bytes, shown as 1 files · 8 B.
        zip("Mods/lantern.zip", "Lantern/romfs/Model/lantern.bfres", "lantern!");
        device.picks.add("Mods/Tunic");
        device.picks.add("Mods/lantern.zip");
        device.start(null);
        select("home:data");
        select("data:mods");
        select("mods:tree");
        assertTrue(shows("2 files \u00b7 9 B \u00b7 imported"));
        assertTrue(device.texts().contains("Tunic"));
        select("data:mods");
        select("mods:zip");
        assertTrue(shows("1 files \u00b7 8 B \u00b7 imported"));
        assertTrue(device.texts().contains("lantern.zip"));
        select("data:mods");
        select("mods:remove");
        assertTrue(shows("Imported mods removed"));
        // After removal, no import record is left to read.
        assertNull(ModImport.read(app.getFilesDir()));
    }

    @Test
    public void frameGenerationDllImportedAndRemoved() throws Exception {
        byte[] dll = new byte[128];
        System.arraycopy(new byte[]{'M', 'Z'}, 0, dll, 0, 2);
        // Starts with MZ, byte 60 holds 64, and PE is written at offset 64; the 128-byte file
        // shows as 128 B.
        dll[60] = 64;
        System.arraycopy(new byte[]{'P', 'E'}, 0, dll, 64, 2);
        Files.write(new File(device.files, "Lossless.dll").toPath(), dll);
        write("notes.txt", "not a DLL");
        device.picks.add("Lossless.dll");
        device.picks.add("notes.txt");
        device.start(null);
        select("home:data");
        select("data:lsfg");
        assertTrue(shows("Imported \u00b7 128 B"));
        File target = LsfgImport.target(app.getFilesDir());
        assertArrayEquals(dll, Files.readAllBytes(target.toPath()));
        select("data:lsfg");
        // The second pick, a text file, is refused; reset then clears the error and deletes the
        // imported file.
        assertTrue(shows("That file is not a Windows DLL"));
        select("data:lsfg-reset");
        assertTrue(shows("Not imported"));
        assertFalse(shows("That file is not a Windows DLL"));
        assertFalse(target.exists());
    }

    private String env() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "settings.env").toPath()), StandardCharsets.UTF_8);
    }

    /** The start of a 64-bit ARM shared library. */
    private static byte[] elf() {
        // A 64-byte head, so a driver made from it is listed as 64 B.
        byte[] head = new byte[64];
        System.arraycopy(new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1}, 0, head, 0, 7);
        head[16] = 3;
        head[18] = (byte) 183;
        return head;
    }

    /** A zip under the provider's folder from name, content pairs (String or byte[]). */
    private void zip(String path, Object... entries) throws Exception {
        File file = new File(device.files, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // A byte array is written as raw bytes; any other content is cast to String and
                // written as UTF-8 text.
                out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
