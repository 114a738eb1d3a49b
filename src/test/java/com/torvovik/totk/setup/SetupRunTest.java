package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.torvovik.totk.stubs.LocalDocumentsProvider;

import java.io.File;
import java.io.FileInputStream;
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
        for (String name : new String[]{"romfs.bin.00", "romfs.bin.01", "exefs/main", "exefs/sdk",
                "exefs/subsdk0", "exefs/main.npdm"}) {
            File file = new File(storage, "dump/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        LocalDocumentsProvider.install(storage);
        Inputs inputs = Inputs.load(context);
        inputs.route = "decrypted";
        inputs.save();
        // The parts are picked out of order; the folder pick gives the ExeFS files.
        List<Uri> parts = Arrays.asList(LocalDocumentsProvider.document("dump/romfs.bin.01"),
                LocalDocumentsProvider.document("dump/romfs.bin.00"));
        List<Inputs.Item> romfs = new ArrayList<>();
        for (Uri part : parts) {
            Inputs.keep(resolver, part);
            romfs.add(Inputs.describe(resolver, part));
        }
        Inputs.sort(romfs);
        inputs.set(resolver, "romfs", romfs, parts);
        Uri exefs = LocalDocumentsProvider.tree("dump/exefs");
        Inputs.keep(resolver, exefs);
        inputs.set(resolver, "exefs", Inputs.children(resolver, exefs, "exefs"), Collections.singletonList(exefs));
    }

    private String run(Inputs inputs, List<String> closed) throws Exception {
        try (Inputs.Opened opened = inputs.open(context, true, null)) {
            opened.request.put("skipCompanion", true);
            return NativeSetup.run(opened.request.toString(), (stage, done, total, detail) -> {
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
        assertEquals(Arrays.asList("code:done", "romfs:done", "index:done", "fonts:done", "shaders:done",
                "companion:skipped"), closed);
        InstallState state = InstallState.read(context);
        assertTrue(state.installed());
        assertTrue(state.playable());
        assertEquals(3, state.shaderVariants());
        // The parts were joined in name order, not in the order picked.
        byte[] head = new byte[24];
        try (FileInputStream in = new FileInputStream(new File(InstallState.gameDir(context),
                "extracted/" + GameBuild.VERSION + "/romfs/romfs.bin"))) {
            in.read(head);
        }
        assertEquals("romfs.bin.00romfs.bin.01", new String(head, StandardCharsets.US_ASCII));
    }

    @Test
    public void goneFileIsReportedAndSharedWithoutNames() throws Exception {
        assertTrue(new File(storage, "dump/exefs/sdk").delete());
        Inputs inputs = Inputs.load(context);
        assertEquals(Collections.singletonList("exefs"), inputs.unreadableRoles(context, InstallState.read(context)));

        JSONObject result = new JSONObject(run(inputs, new ArrayList<>()));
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
        evidence.sort((a, b) -> Integer.compare(b.length(), a.length()));
        File gameDir = InstallState.gameDir(context);
        String text = SetupDetails.build("Result: " + SetupDetails.scrub(result.getString("message"), evidence)
                + "\n", gameDir, "code", evidence);
        assertTrue(text, text.contains("Log (code)"));
        for (String secret : evidence) assertFalse(secret + " in " + text, text.contains(secret));
        assertFalse(text.contains(gameDir.getPath()));
        assertFalse(text.contains(storage.getPath()));
    }
}
