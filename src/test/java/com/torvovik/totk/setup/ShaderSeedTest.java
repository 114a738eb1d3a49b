package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks ShaderSeed's reading of a shader pack index and its count of modules found beside the
 * pack. pack() builds a valid pack in memory. rejects() damages one field of a three-record pack
 * and expects packedModules to return null. The count test places loose files next to a written
 * pack, then damages the pack.
 */
public class ShaderSeedTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A pack as ShaderSeed reads it: header, one record per name, 8 data bytes per record. */
    private static ByteBuffer pack(String... names) {
        // Data begins after a 32-byte header and 104 bytes per record; with three names that is
        // 344, and the 8 data bytes per record end the file at 368.
        int records = 32 + 104 * names.length;
        ByteBuffer b = ByteBuffer.allocate(records + 8 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        // After the magic come the value 1 at byte 8, the record size 104 at 12, the record count
        // at 16 and the total file length at 24.
        b.put("TOTKVKP1".getBytes(StandardCharsets.US_ASCII)).putInt(8, 1).putInt(12, 104)
                .putLong(16, names.length).putLong(24, b.capacity());
        for (int i = 0; i < names.length; i++) {
            int at = 32 + 104 * i;
            b.position(at);
            b.put(names[i].getBytes(StandardCharsets.US_ASCII));
            // Each record stores its data offset at +88 and the size 8 at +96.
            b.putLong(at + 88, records + 8L * i).putLong(at + 96, 8);
        }
        return b;
    }

    private File write(ByteBuffer pack) throws IOException {
        File dir = folder.newFolder();
        Files.write(new File(dir, ShaderSeed.PACK).toPath(), pack.array());
        return dir;
    }

    private void rejects(String why, Consumer<ByteBuffer> damage) throws IOException {
        ByteBuffer b = pack("a.spv", "b.vk", "c.spv");
        damage.accept(b);
        assertNull(why, ShaderSeed.packedModules(new File(write(b), ShaderSeed.PACK)));
    }

    @Test
    public void packIndexIsCheckedRecordByRecord() throws IOException {
        File dir = write(pack("a.spv", "b.vk", "c.spv", "d.vv"));
        // b.vk and d.vv do not make the pack fail, but only the .spv names are reported.
        assertEquals(new HashSet<>(Arrays.asList("a.spv", "c.spv")),
                ShaderSeed.packedModules(new File(dir, ShaderSeed.PACK)));
        // An empty pack gives an empty set, while a missing file gives null.
        assertTrue(ShaderSeed.packedModules(new File(write(pack()), ShaderSeed.PACK)).isEmpty());
        assertNull(ShaderSeed.packedModules(new File(dir, "missing.vkpack")));
        rejects("magic", b -> b.put(0, (byte) 'X'));
        rejects("file length", b -> b.putLong(24, b.capacity() + 1));
        rejects("record size", b -> b.putInt(12, 100));
        rejects("too many records", b -> b.putLong(16, 4));
        // Turning c.spv into a.spv breaks the rule that names must come in ascending order.
        rejects("order", b -> b.put(32 + 104 * 2, (byte) 'a'));
        // Writing into the name field after "a.spv" shows that the field must stay zero after the
        // name ends.
        rejects("bytes after the name", b -> b.put(32 + 10, (byte) 'x'));
        rejects("name characters", b -> b.put(32, (byte) '/'));
        rejects("other extension", b -> b.put(32 + 3, (byte) 'x'));
        rejects("reserved int", b -> b.putInt(32 + 84, 1));
        // 32 + 312 + 4 = 348 is not a multiple of 8; 240 falls inside the record table, which ends
        // at 344; a size of 25 from 344 runs past 368.
        rejects("unaligned offset", b -> b.putLong(32 + 88, 32 + 104 * 3 + 4));
        rejects("offset inside the records", b -> b.putLong(32 + 88, 32 + 104 * 2));
        rejects("size past the end", b -> b.putLong(32 + 96, 25));
    }

    @Test
    public void looseModulesCountOnceBesideThePack() throws IOException {
        File dir = write(pack("a.spv", "b.spv"));
        // b.spv is already packed, d.vk has another extension, .spv has no name, e f.spv contains
        // a space, and g.spv is a directory, so only c.spv counts as loose.
        for (String name : new String[] {"b.spv", "c.spv", "d.vk", ".spv", "e f.spv"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        assertTrue(new File(dir, "g.spv").mkdir());
        ShaderSeed.Count count = ShaderSeed.count(dir);
        assertEquals(2, count.packed);
        assertEquals(1, count.loose);
        assertTrue(count.pack);
        // A damaged pack counts as none, and every loose module then counts.
        Files.write(new File(dir, ShaderSeed.PACK).toPath(), new byte[40]);
        count = ShaderSeed.scan(dir);
        assertFalse(count.pack);
        assertEquals(2, count.variants);
    }
}
