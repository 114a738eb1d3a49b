/*
 * Counts the .spv seed modules in a shader cache directory. packedModules validates the index of
 * the seed.vkpack pack and returns the names of the .spv modules it holds, or null if the pack
 * fails any check. scan then counts loose .spv files that the pack does not already contain. count
 * memoizes the last result under a key built from the path, the pack's size and time, and the
 * directory's time, and it is synchronized to guard that shared cache.
 */
package com.torvovik.totk.setup;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Counts the shader seed modules in a cache directory, both those inside the installed pack and
 * the loose files beside it.
 */
final class ShaderSeed {
    static final String PACK = "seed.vkpack";

    /**
     * Layout as read here: a 32-byte header, then 104-byte records. Each record holds a name in
     * bytes 0–83, an int at 84 that must be zero, an offset at 88 and a size at 96.
     */
    private static final int HEADER = 32;
    private static final int RECORD = 104;
    private static final int NAME = 84;

    static final class Count {
        final int packed;
        final int loose;
        final int variants;
        final boolean pack;

        Count(int packed, int loose, boolean pack) {
            this.packed = packed;
            this.loose = loose;
            this.variants = packed + loose;
            this.pack = pack;
        }
    }

    private static String cachedKey;
    private static Count cached;

    private ShaderSeed() {
    }

    static int variants(File cache) {
        return count(cache).variants;
    }

    static synchronized Count count(File cache) {
        File pack = new File(cache, PACK);
        // Loose files only affect the key through the directory's modification time.
        String key = cache.getPath() + "|" + pack.length() + "|" + pack.lastModified() + "|"
                + cache.lastModified();
        if (key.equals(cachedKey)) return cached;
        Count count = scan(cache);
        cachedKey = key;
        cached = count;
        return count;
    }

    /**
     * Whether the name is a seed SPIR-V module.
     */
    static boolean module(String name) {
        return seedName(name, ".spv");
    }

    /**
     * The .spv module names recorded inside an installed pack, or null when the pack is absent or
     * does not read as a valid pack.
     *
     * Records must have valid, zero-padded, strictly ascending names and aligned offsets inside
     * the file.
     */
    static java.util.Set<String> packedModules(File pack) {
        long fileSize = pack.length();
        if (!pack.isFile() || fileSize < HEADER) return null;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(pack), 1 << 16))) {
            byte[] headerBytes = new byte[HEADER];
            in.readFully(headerBytes);
            ByteBuffer b = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
            // The header must hold the expected magic in its first 8 bytes, 1 at offset 8, the
            // record size at offset 12, and the exact file length at offset 24.
            if (!new String(headerBytes, 0, 8, StandardCharsets.US_ASCII).equals("TOTKVKP1")
                    || b.getInt(8) != 1 || b.getInt(12) != RECORD || b.getLong(24) != fileSize) {
                return null;
            }
            long recordCount = b.getLong(16);
            long recordBytes = fileSize - HEADER;
            // Limits the count to what fits after the header. For a 344-byte file, 312 record
            // bytes allow at most 3 records. The limit also keeps dataStart from overflowing.
            if (recordCount < 0 || recordCount > recordBytes / RECORD) return null;
            long dataStart = HEADER + recordCount * RECORD;

            java.util.Set<String> modules = new java.util.HashSet<>();
            byte[] recordBytesBuf = new byte[RECORD];
            ByteBuffer r = ByteBuffer.wrap(recordBytesBuf).order(ByteOrder.LITTLE_ENDIAN);
            String previous = null;
            for (long i = 0; i < recordCount; i++) {
                in.readFully(recordBytesBuf);
                int length = 0;
                while (length < NAME && recordBytesBuf[length] != 0) length++;
                if (length == 0 || length > NAME - 1) return null;
                for (int k = length + 1; k < NAME; k++)
                    if (recordBytesBuf[k] != 0) return null;
                String name = new String(recordBytesBuf, 0, length, StandardCharsets.ISO_8859_1);
                boolean seed = module(name) || seedName(name, ".vk") || seedName(name, ".vv");
                // Names must be strictly ascending, which also rejects duplicates.
                boolean ordered = previous == null || previous.compareTo(name) < 0;
                if (!seed || !ordered) return null;
                long offset = r.getLong(88);
                long size = r.getLong(96);
                // The data offset must be 8-aligned and lie between the end of the records and the
                // end of the file, and the size must fit in the bytes that remain.
                if (r.getInt(NAME) != 0
                        || (offset & 7L) != 0 || offset < dataStart || offset > fileSize
                        || size < 0 || size > fileSize - offset) {
                    return null;
                }
                // .vk and .vv records are validated but not collected; only .spv names go into the
                // set.
                if (name.endsWith(".spv")) modules.add(name);
                previous = name;
            }
            return modules;
        } catch (IOException e) {
            return null;
        }
    }

    static Count scan(File cache) {
        java.util.Set<String> inPack = packedModules(new File(cache, PACK));
        int packed = inPack == null ? 0 : inPack.size();

        int loose = 0;
        String[] names = cache.list();
        if (names != null) {
            for (String name : names) {
                if (!module(name)) continue;
                // A module that is both packed and loose is counted only once, as packed.
                if (inPack != null && inPack.contains(name)) continue;
                if (new File(cache, name).isFile()) loose++;
            }
        }
        return new Count(packed, loose, inPack != null);
    }

    /**
     * The name must be longer than the extension and at most 83 characters, and may use only
     * letters, digits, '_', '-' and '.'. For example, ".spv" on its own is rejected.
     */
    private static boolean seedName(String name, String extension) {
        int length = name.length();
        if (length <= extension.length() || length > NAME - 1 || !name.endsWith(extension)) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }
}
