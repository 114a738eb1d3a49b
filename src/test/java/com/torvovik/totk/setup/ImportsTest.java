/*
 * Tests ModImport and DriverImport with zips built by SavesTest.zip, whose entries hold their own
 * names as content. A mod zip is imported through a Session, which is committed only after addZip
 * succeeds. A zip with two romfs folders is refused with the code "several", and the mod imported
 * before stays active with its summary. A driver zip without a library it can pick is refused and
 * leaves neither the target nor the scratch file. When meta.json names a library, that entry is
 * installed byte for byte, even though the zip holds another ".so".
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ImportsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aModZipWithSeveralRomfsFoldersIsRefusedAndKeepsTheImportBefore() throws Exception {
        // Imports are kept under "files"; "game" is a separate folder handed to ModImport.active.
        File files = temp.newFolder("files");
        File game = temp.newFolder("game");
        // The summary checked below counts 1 file (the romfs entry, not the readme), 1 patch
        // (main.ips) and the module subsdk9.
        importMods(files, "one.zip", SavesTest.zip(false, "Mod/romfs/a.bin", "Mod/exefs/main.ips",
                "Mod/exefs/subsdk9", "Mod/readme.txt"));
        try {
            importMods(files, "two.zip", SavesTest.zip(false, "A/romfs/a.bin", "B/romfs/b.bin"));
            fail("several mods imported");
        } catch (ModImport.Invalid invalid) {
            assertEquals("several", invalid.code);
        }
        ModImport.Active active = ModImport.active(game, files, null);
        assertEquals("private", active.from);
        assertEquals("one.zip", active.summary.source);
        assertEquals(1, active.summary.files);
        assertEquals(1, active.summary.patches);
        assertEquals(Arrays.asList("subsdk9"), active.summary.modules);
        // The imported romfs is found under the active folder.
        assertTrue(new File(active.folder, "romfs/a.bin").isFile());
    }

    @Test
    public void aDriverZipWithoutAUsableLibraryIsRefused() throws Exception {
        File target = new File(temp.newFolder("game"), "driver.so");
        File scratch = new File(temp.getRoot(), "driver-import.zip.tmp");
        // Two libraries and no meta.json naming one of them.
        try {
            DriverImport.install(new ByteArrayInputStream(SavesTest.zip(false, "a.so", "b.so")), target, scratch, "two.zip");
            fail("a driver was taken");
        } catch (DriverImport.Invalid invalid) {
            assertTrue(invalid.zip);
        }
        // A refused driver leaves neither the installed library nor the scratch zip.
        assertFalse(target.exists());
        assertFalse(scratch.exists());
        // The library meta.json names is taken, though the zip holds another.
        byte[] elf = new byte[64];
        // A 64-byte ELF header: the magic bytes, 64-bit class, little-endian data, type 3 (shared
        // object) and machine 183 (AArch64).
        elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[16] = 3; elf[18] = (byte) 183;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"libraryName\":\"vulkan.turnip.so\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("vulkan.turnip.so"));
            out.write(elf);
            // An empty entry that meta.json does not name, so the named library has to win.
            out.putNextEntry(new ZipEntry("other.so"));
        }
        // install returns the source name it was given once the library is in place.
        assertEquals("turnip.zip", DriverImport.install(new ByteArrayInputStream(zip.toByteArray()), target, scratch, "turnip.zip"));
        assertArrayEquals(elf, Files.readAllBytes(target.toPath()));
    }

    /**
     * If addZip throws, commit is skipped and the session still closes, which must leave the
     * earlier import active.
     */
    private static void importMods(File files, String name, byte[] zip) throws Exception {
        try (ModImport.Session session = new ModImport.Session(files, name)) {
            ModImport.addZip(session, new ByteArrayInputStream(zip));
            session.commit();
        }
    }
}
