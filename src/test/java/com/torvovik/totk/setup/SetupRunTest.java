/*
 * Runs the whole first-run setup through NativeSetup against files served by
 * LocalDocumentsProvider, then reads the install back with InstallState. The @Before step writes a
 * fake dump to disk, picks it through Inputs and saves the choice; each test reloads Inputs from
 * the context. run() opens the inputs and runs the engine, recording each stage that reports a
 * detail. The byte builders assemble a minimal RomFS image holding a layout table and its data
 * file, so the companion art can be harvested after setup. The second test removes one input,
 * checks the failure, and checks that the shared details hide every picked URI and name.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.torvovik.totk.companion.WarriorsKtglArt;
import com.torvovik.totk.stubs.LocalDocumentsProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run setup: files picked through the provider, the engine's run, the install read back. */
@RunWith(RobolectricTestRunner.class)
public class SetupRunTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private File storage;

    @Before
    public void pickFiles() throws Exception {
        storage = folder.newFolder("storage");
        // Each ExeFS file holds its own name as content.
        for (String name : new String[]{"exefs/main", "exefs/sdk", "exefs/subsdk0", "exefs/main.npdm"}) {
            File file = new File(storage, "dump/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        // The user's RomFS image, dumped in two parts.
        byte[] image = romfs(layout(), layoutData());
        // The image is cut at byte 200 into .00 and .01; setup has to join them back together for
        // the RomFS to parse.
        Files.write(new File(storage, "dump/romfs.bin.00").toPath(), Arrays.copyOf(image, 200));
        Files.write(new File(storage, "dump/romfs.bin.01").toPath(), Arrays.copyOfRange(image, 200, image.length));
        LocalDocumentsProvider.install(storage);
        Inputs inputs = Inputs.load(context);
        inputs.route = "decrypted";
        inputs.save();
        // The parts are picked out of order; the folder pick gives the ExeFS files.
        List<Uri> parts = Arrays.asList(LocalDocumentsProvider.document("dump/romfs.bin.01"),
                LocalDocumentsProvider.document("dump/romfs.bin.00"));
        // Each part is kept and described in pick order, then Inputs.sort reorders the items; the
        // Uri list handed to set stays in pick order.
        List<Inputs.Item> romfs = new ArrayList<>();
        for (Uri part : parts) {
            Inputs.keep(resolver, part);
            romfs.add(Inputs.describe(resolver, part));
        }
        Inputs.sort(romfs);
        inputs.set(resolver, "romfs", romfs, parts);
        // The ExeFS folder is picked as a tree, and Inputs.children lists its files under the
        // exefs role.
        Uri exefs = LocalDocumentsProvider.tree("dump/exefs");
        Inputs.keep(resolver, exefs);
        inputs.set(resolver, "exefs", Inputs.children(resolver, exefs, "exefs"), Collections.singletonList(exefs));
    }

    private String run(Inputs inputs, List<String> closed) throws Exception {
        // try-with-resources closes the opened inputs after the run. skipCompanion is added to the
        // request, so the companion stage reports skipped instead of doing work.
        try (Inputs.Opened opened = inputs.open(context, true, null)) {
            opened.request.put("skipCompanion", true);
            return NativeSetup.run(opened.request.toString(), (stage, done, total, detail) -> {
                // Only progress calls with a non-empty detail are recorded, as stage:detail, which
                // gives one entry per stage reaching an end, in order.
                if (!detail.isEmpty()) closed.add(stage + ":" + detail);
            });
        }
    }

    @Test
    public void pickedFilesRunToAPlayableInstall() throws Exception {
        assertTrue(InstallState.libraryAvailable());
        List<String> closed = new ArrayList<>();
        JSONObject result = new JSONObject(run(Inputs.load(context), closed));

        assertTrue(result.toString(), result.getBoolean("ok"));
        // The exact sequence fixes both the stage order and each stage's outcome, including the
        // companion being skipped.
        assertEquals(Arrays.asList("code:done", "romfs:done", "index:done", "fonts:done", "shaders:done",
                "companion:skipped"), closed);
        InstallState state = InstallState.read(context);
        assertTrue(state.installed());
        assertTrue(state.playable());
        assertEquals(3, state.shaderVariants());
        // The parts were joined in name order, not in the order picked, and the companion's art
        // comes out of the image's layout table and its data file.
        File art = new File(context.getFilesDir(), "companion_art");
        // Harvesting reads the installed image's layout table and data file; the count of 7
        // depends on the records built by layout() and layoutData().
        assertTrue(WarriorsKtglArt.harvest(context, null, art));
        assertEquals(7, art.list().length);
    }

    /**
     * A RomFS image (level 3) holding asset/ScreenLayout.rdb and its data file: the header, one
     * hash bucket each, the root and asset directories, the two files, then their data.
     */
    private static byte[] romfs(byte[] rdb, byte[] bin) {
        // 0x100 bytes of tables come first, with rdb then bin after them; every field is
        // little-endian.
        ByteBuffer image = ByteBuffer.allocate(0x100 + rdb.length + bin.length).order(ByteOrder.LITTLE_ENDIAN);
        // The last header value, 0x100, matches the position where the final line writes the file
        // data.
        image.putLong(0x50).putLong(0x50).putLong(4).putLong(0x54).putLong(56).putLong(0x8c).putLong(4)
                .putLong(0x90).putLong(100).putLong(0x100).putInt(-1);
        image.putInt(0).putInt(-1).putInt(0x18).putInt(-1).putInt(-1).putInt(0);
        image.putInt(0).putInt(-1).putInt(-1).putInt(0).putInt(-1).putInt(5).put("asset\0\0\0".getBytes()).putInt(-1);
        // The first file entry covers offset 0 for rdb.length bytes, and the second starts at
        // rdb.length for bin.length bytes, the order in which both are written at 0x100.
        image.putInt(0x18).putInt(48).putLong(0).putLong(rdb.length).putInt(-1).putInt(16).put("ScreenLayout.rdb".getBytes());
        image.putInt(0x18).putInt(-1).putLong(rdb.length).putLong(bin.length).putInt(-1).putInt(20)
                .put("ScreenLayout.rdb.bin".getBytes());
        return image.position(0x100).put(rdb).put(bin).array();
    }

    /**
     * The layout table: a texture record and three sprite-sheet records (the ids the companion
     * asks for), each an IDRK header with its id, type and "offset@size" in the data file.
     */
    private static byte[] layout() {
        // A 32-byte header followed by four 64-byte records.
        ByteBuffer rdb = ByteBuffer.allocate(32 + 4 * 64).order(ByteOrder.LITTLE_ENDIAN);
        rdb.put("_DRK0000".getBytes()).putInt(32);
        int[] ids = {0, 239163783, -452243776, 21278918};
        for (int i = 0; i < ids.length; i++)
            rdb.position(32 + 64 * i).put("IDRK0000".getBytes()).putLong(64).position(32 + 64 * i + 36).putInt(ids[i])
                    .putInt(i == 0 ? 0xafbec60c : 0xf20de437).putInt(0).put((i == 0 ? "0@130" : "130@2a4").getBytes());
        return rdb.array();
    }

    /** The data file: a 4x4 RGBA texture (GT1G) and one sheet of the six sprites drawn from it. */
    private static byte[] layoutData() {
        ByteBuffer bin = ByteBuffer.allocate(0x130 + 0x2a4).order(ByteOrder.LITTLE_ENDIAN);
        bin.put("IDRK0000".getBytes()).putLong(0x130).putLong(256).putLong(256).position(48)
                .put("GT1G0600".getBytes()).putInt(0).putInt(24).putInt(1).putInt(0).putInt(4).putInt(0x220000);
        // Fills 64 bytes from offset 84 with 0xc0, which is 4x4 pixels at 4 bytes each, so every
        // pixel is a flat grey.
        for (int i = 48 + 36; i < 48 + 100; i++) bin.put(i, (byte) 0xc0);
        // The sheet chunk starts at 0x130 and declares 6 sprites at offset 48 into it.
        bin.position(0x130).put("IDRK0000".getBytes()).putLong(0x2a4).putLong(628).putLong(628).position(0x130 + 48).putInt(6);
        String[] sprites = {"CmnTexWallBoxPartsFiberB_00", "gra_fade", "IconSheikah_20CSlim", "main_parts_txt_sheikah",
                "main_frame_5", "main_bg_line"};
        // Sprite records sit 104 bytes apart from offset 52 in the sheet: the name comes first,
        // then 68 bytes in, eight floats.
        for (int i = 0; i < sprites.length; i++)
            bin.position(0x130 + 52 + 104 * i).put(sprites[i].getBytes()).position(0x130 + 52 + 104 * i + 68)
                    .putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(1).putFloat(1).putFloat(1);
        return bin.array();
    }

    @Test
    public void goneFileIsReportedAndSharedWithoutNames() throws Exception {
        assertTrue(new File(storage, "dump/exefs/sdk").delete());
        Inputs inputs = Inputs.load(context);
        // Only exefs is reported unreadable; the two RomFS parts are still intact.
        assertEquals(Collections.singletonList("exefs"), inputs.unreadableRoles(context, InstallState.read(context)));

        JSONObject result = new JSONObject(run(inputs, new ArrayList<>()));
        // The run stops at the code stage with missing_input and leaves no install behind.
        assertEquals("code", result.getString("stage"));
        assertEquals("missing_input", result.getString("code"));
        assertFalse(InstallState.read(context).installed());

        // Share details gathers its evidence as the menu does: every URI and name.
        List<String> evidence = new ArrayList<>();
        for (String role : inputs.roles())
            for (Inputs.Item item : inputs.get(role)) {
                evidence.add(item.uri.toString());
                evidence.add(item.name);
            }
        // Longest first, so that a short name found inside a longer URI is not scrubbed before the
        // URI that contains it.
        evidence.sort((a, b) -> Integer.compare(b.length(), a.length()));
        File gameDir = InstallState.gameDir(context);
        String text = SetupDetails.build("Result: " + SetupDetails.scrub(result.getString("message"), evidence)
                + "\n", gameDir, "code", evidence);
        assertTrue(text, text.contains("Log (code)"));
        for (String secret : evidence) assertFalse(secret + " in " + text, text.contains(secret));
        // Neither the app's game folder nor the picked storage path may appear in the text.
        assertFalse(text.contains(gameDir.getPath()));
        assertFalse(text.contains(storage.getPath()));
    }
}
