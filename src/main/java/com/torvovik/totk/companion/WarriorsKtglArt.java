/*
 * Extracts a fixed set of interface images from a ScreenLayout resource database and writes them
 * as PNG files, plus a source.txt marker once every image has been saved. harvest finds the data
 * either as loose asset files or inside a packed romfs.bin described by runtime-index.bin, then
 * parses the .rdb into an RdbTable of entry ids, types and storage locations. For each image it
 * looks up a sprite-sheet entry, the nearest texture entry stored before it, the named sprite's UV
 * box and the texture's format and size. It then reads only the byte window it needs, inflating
 * chunked zlib data when the entry is flagged as compressed. The window is deswizzled if tiled,
 * decoded from RGBA, BC1 or BC3 into ARGB pixels, recoloured by mode, and written through a temp
 * file and rename.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class WarriorsKtglArt {
    /**
     * Written into source.txt, and only after every extraction in harvest has succeeded, so a
     * complete output set can be recognised by this tag.
     */
    public static final String SRC_TAG = "KTGL_PAD_V2";
    private static final String TAG = "WarriorsKtglArt";
    /**
     * Post-processing modes for applyMode: RAW keeps decoded pixels, BACKDROP darkens to an opaque
     * tint, LUMA_ALPHA turns brightness into alpha over white.
     */
    private static final int MODE_RAW = 0;
    private static final int MODE_BACKDROP = 1;
    private static final int MODE_LUMA_ALPHA = 2;
    /**
     * Upper bounds that cap table sizes, loop counts and read windows so that malformed headers
     * cannot drive huge allocations or endless loops.
     */
    private static final int MAX_RDB = 8192;
    private static final int MAX_IDX = 16384;
    private static final int MAX_CHUNKS = 32768;
    private static final int MAX_SPRITES = 2048;
    private static final int MAX_WIN = 2 << 20; // 2048 * 1024

    /**
     * Entry type values compared against RdbTable.types: the first selects sprite-sheet entries
     * that hold named UV rectangles, the second selects texture entries that hold pixel data.
     */
    private static final int TYPE_KSS = 0xf20de437;
    private static final int TYPE_GT1G = 0xafbec60c;

    private WarriorsKtglArt() {}

    /**
     * Returns true only if the output directory exists or can be created, a source is found, and
     * every required image plus the marker file is written; on partial failure, images already
     * written stay in place.
     */
    public static boolean harvest(Context ctx, File[] externalDirs, File out) {
        if (out == null || (!out.isDirectory() && !out.mkdirs())) return false;
        Source src = findSource(ctx, externalDirs);
        if (src == null) return false;
        RdbTable t = loadRdbTable(src);
        if (t == null || t.count <= 0) return false;
        // The backdrop has a fallback: if the first sprite is missing or fails to decode, a second
        // sprite is tried in RAW mode into the same file.
        boolean ok = extractToFile(src, t, 239163783, "CmnTexWallBoxPartsFiberB_00", MODE_BACKDROP,
                new File(out, "backdrop.png"));
        if (!ok) ok = extractToFile(src, t, 2115942688, "main_parts_gra", MODE_RAW,
                new File(out, "backdrop.png"));
        // The non-short-circuit &= means each remaining extraction still runs after an earlier one
        // fails, but any single failure makes the whole result false.
        ok &= extractToFile(src, t, -452243776, "gra_fade", MODE_RAW,
                new File(out, "filter.png"));
        ok &= extractToFile(src, t, 21278918, "IconSheikah_20CSlim", MODE_LUMA_ALPHA,
                new File(out, "glyph.png"));
        ok &= extractToFile(src, t, 239163783, "main_parts_txt_sheikah", MODE_RAW,
                new File(out, "border_frieze.png"));
        ok &= extractToFile(src, t, 239163783, "main_frame_5", MODE_RAW,
                new File(out, "border_edge.png"));
        ok &= extractToFile(src, t, 239163783, "main_bg_line", MODE_RAW,
                new File(out, "border_side.png"));
        // The marker is written last, so its presence implies all PNGs above were saved in this
        // run.
        if (ok) ok = writeText(new File(out, "source.txt"), SRC_TAG);
        return ok;
    }

    /**
     * Steps must run in this order: readGt1gSubheader fills fmt, w, h and dataOff in the
     * SpriteRef, and decodeSprite depends on all of them. Any missing entry, sprite or read
     * returns false without writing.
     */
    private static boolean extractToFile(Source src, RdbTable t, int fid, String sprite, int mode, File out) {
        int kss = findEntry(t, TYPE_KSS, fid);
        if (kss < 0) return false;
        int gt1g = findPrecedingGt1g(t, kss);
        if (gt1g < 0) return false;
        SpriteRef s = findSpriteInKss(src, t, kss, sprite);
        if (s == null) return false;
        if (!readGt1gSubheader(src, t, gt1g, s)) return false;
        Bitmap bmp = decodeSprite(src, t, gt1g, s, mode);
        if (bmp == null) return false;
        boolean ok = savePng(out, bmp);
        bmp.recycle();
        return ok;
    }

    /**
     * Tries every base directory combined with every sub-path and returns the first directory that
     * tryOpenDir accepts, so earlier bases take priority.
     */
    private static Source findSource(Context ctx, File[] externalDirs) {
        File[] bases = buildBases(ctx, externalDirs);
        // The empty string stands for the base directory itself.
        String[] sub = {"", "romfs", "extracted/hwaoc130/romfs", "hwaoc130/romfs"};
        for (File base : bases) {
            if (base == null) continue;
            for (String s : sub) {
                File d = s.isEmpty() ? base : new File(base, s);
                Source src = tryOpenDir(d);
                if (src != null) return src;
            }
        }
        return null;
    }

    private static File[] buildBases(Context ctx, File[] externalDirs) {
        String env = System.getenv("TOTK_DATA_DIR");
        int n = externalDirs == null ? 0 : externalDirs.length;
        File[] out = new File[3 + n];
        // Search order is the TOTK_DATA_DIR environment variable, the app's external files dir,
        // its internal files dir, then each caller-supplied dir; unavailable ones are left null
        // and skipped by findSource.
        out[0] = env == null || env.isEmpty() ? null : new File(env);
        out[1] = ctx == null ? null : ctx.getExternalFilesDir(null);
        out[2] = ctx == null ? null : ctx.getFilesDir();
        for (int i = 0; i < n; i++) out[3 + i] = externalDirs[i];
        return out;
    }

    /**
     * A packed layout (runtime-index.bin plus romfs.bin) is preferred; otherwise loose files are
     * used, where the .rdb and the first .bin are required and bin1 to bin3 are optional.
     */
    private static Source tryOpenDir(File d) {
        if (!d.isDirectory()) return null;
        File index = new File(d, "runtime-index.bin");
        File bin = new File(d, "romfs.bin");
        if (index.isFile() && bin.isFile()) return parseRuntimeIndex(index, bin);
        File rdb = new File(d, "asset/ScreenLayout.rdb");
        File bin0 = new File(d, "asset/ScreenLayout.rdb.bin");
        if (!rdb.isFile() || !bin0.isFile()) return null;
        Source s = new Source();
        s.rdbFile = rdb;
        s.rdbSize = rdb.length();
        // Index 0 maps to the unsuffixed .bin file and indices 1 to 3 to the numbered ones,
        // matching the bin index parsed from each entry's location string.
        for (int i = 0; i < 4; i++) {
            File b = new File(d, i == 0 ? "asset/ScreenLayout.rdb.bin" : "asset/ScreenLayout.rdb.bin" + i);
            if (b.isFile()) {
                s.binFiles[i] = b;
                s.binSizes[i] = b.length();
            }
        }
        return s;
    }

    /**
     * The index file is a 24-byte header (magic, 64-bit entry count, 64-bit names offset) followed
     * by 24-byte entries of 64-bit data offset, 64-bit size, 32-bit name offset and 32-bit name
     * length, with names stored after the entry table.
     */
    private static Source parseRuntimeIndex(File index, File bin) {
        byte[] head = readSmallFile(index, 4 << 20);
        if (head == null || head.length < 24 || !matchAscii(head, 0, "TOTKRFS1")) return null;
        long count = le64(head, 8);
        long namesOff = le64(head, 16);
        // The names area must start at or after the end of the entry table; for 10 entries that
        // means namesOff of at least 24 + 240 = 264.
        if (count <= 0 || count > MAX_IDX || namesOff < 24 + count * 24 || namesOff > head.length) return null;
        Source s = new Source();
        s.romfsBin = bin;
        for (int i = 0; i < (int) count; i++) {
            int o = i * 24;
            int nOff = le32(head, o + 40);
            int nLen = le32(head, o + 44);
            if (nLen <= 0 || nOff + namesOff + nLen > head.length) continue;
            int start = (int) namesOff + nOff;
            int len = nLen;
            // Names may carry a trailing NUL, which is dropped so the path compares equal to the
            // literal asset names.
            if (head[start + len - 1] == 0) len--;
            String path = new String(head, start, len, StandardCharsets.UTF_8);
            assignRfsEntry(s, path, le64(head, o + 24), le64(head, o + 32));
        }
        // Only the .rdb and the first .bin are mandatory; paths not recognised by assignRfsEntry
        // are ignored.
        if (s.rdbSize <= 0 || s.binSizes[0] <= 0) return null;
        return s;
    }

    /**
     * Records where each needed asset lies inside romfs.bin; offsets here are absolute file
     * positions that readIdrkWindow later adds to entry offsets.
     */
    private static void assignRfsEntry(Source s, String p, long off, long size) {
        if ("asset/ScreenLayout.rdb".equals(p)) {
            s.rdbOff = off;
            s.rdbSize = size;
        } else if ("asset/ScreenLayout.rdb.bin".equals(p)) {
            s.binOffs[0] = off;
            s.binSizes[0] = size;
        } else if ("asset/ScreenLayout.rdb.bin1".equals(p)) {
            s.binOffs[1] = off;
            s.binSizes[1] = size;
        } else if ("asset/ScreenLayout.rdb.bin2".equals(p)) {
            s.binOffs[2] = off;
            s.binSizes[2] = size;
        } else if ("asset/ScreenLayout.rdb.bin3".equals(p)) {
            s.binOffs[3] = off;
            s.binSizes[3] = size;
        }
    }

    /**
     * Describes where the data lives. When romfsBin is set, everything is read from that one file
     * using rdbOff and binOffs; otherwise rdbFile and binFiles are read from offset 0 and the
     * offset fields stay zero.
     */
    private static final class Source {
        File rdbFile;
        long rdbSize;
        long rdbOff;
        File romfsBin;
        final long[] binOffs = new long[4];
        final long[] binSizes = new long[4];
        final File[] binFiles = new File[4];
    }

    /**
     * Parallel arrays indexed by entry number, valid for indices below count: entry id, entry
     * type, stored blob size, bin file index and offset of the blob inside that bin.
     */
    private static final class RdbTable {
        int count;
        final int[] fids = new int[MAX_RDB];
        final int[] types = new int[MAX_RDB];
        final int[] cszs = new int[MAX_RDB];
        final byte[] bins = new byte[MAX_RDB];
        final long[] offs = new long[MAX_RDB];
    }

    private static RdbTable loadRdbTable(Source src) {
        // The .rdb must be larger than its 32-byte header and at most 4 MiB, since it is read
        // whole into memory.
        if (src.rdbSize <= 32 || src.rdbSize > 4 << 20) return null;
        byte[] rdb = new byte[(int) src.rdbSize];
        try {
            File f = src.romfsBin != null ? src.romfsBin : src.rdbFile;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(src.romfsBin == null ? 0 : src.rdbOff);
                if (!readFully(raf, rdb, rdb.length)) return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "rdb read failed", e);
            return null;
        }
        // Entries are only parsed after the file magic matches.
        if (!matchAscii(rdb, 0, "_DRK0000")) return null;
        return parseRdbEntries(rdb);
    }

    private static RdbTable parseRdbEntries(byte[] rdb) {
        RdbTable t = new RdbTable();
        // The 32-bit value at offset 8 gives the first entry's position; parsing stops at MAX_RDB
        // entries, at an offset below the 32-byte header, at a bad magic, or at a size that runs
        // past the end of the buffer.
        for (int off = le32(rdb, 8), parsed = 0; parsed < MAX_RDB && off >= 32; parsed++) {
            if (off + 48 > rdb.length || !matchAscii(rdb, off, "IDRK0000")) break;
            long blobSzL = le64(rdb, off + 8);
            if (blobSzL < 48 || off + blobSzL > rdb.length) break;
            int blobSz = (int) blobSzL;
            if (blobSz > 48) {
                // Only entries carrying a valid location string are kept, so t.count can be
                // smaller than the number of entries walked; id and type come from fixed header
                // fields at +36 and +40.
                if (parseLocTail(rdb, off + 48, off + blobSz, t, t.count)) {
                    t.fids[t.count] = le32(rdb, off + 36);
                    t.types[t.count] = le32(rdb, off + 40);
                    t.count++;
                }
            }
            // The next entry starts at the 4-byte boundary after this one; for example an entry at
            // 100 with size 61 ends at 161 and the next begins at 164.
            off = ((off + blobSz) + 3) & ~3;
        }
        return t;
    }

    /**
     * Extracts the location string that follows a 48-byte entry header: the NUL-delimited run
     * around the last '@' in the range.
     */
    private static boolean parseLocTail(byte[] rdb, int start, int end, RdbTable t, int idx) {
        int at = -1;
        for (int i = start; i < end; i++) if (rdb[i] == '@') at = i;
        // Fails if there is no '@' or it sits at the very first byte, leaving no room for the
        // offset digits before it.
        if (at <= start) return false;
        int begin = at;
        while (begin - 1 >= start && rdb[begin - 1] != 0) begin--;
        int stop = at + 1;
        while (stop < end && rdb[stop] != 0) stop++;
        String loc = new String(rdb, begin, stop - begin, StandardCharsets.US_ASCII);
        // Locations containing '&' are rejected, so those entries never enter the table.
        if (loc.indexOf('&') >= 0) return false;
        return storeLocFields(loc, t, idx);
    }

    /**
     * Parses "offset@size" or "offset@size#bin", with offset and size in hex and bin in decimal;
     * for example "1a00@2c0#1" gives offset 6656, size 704 and bin 1, while a location with no '#'
     * uses bin 0.
     */
    private static boolean storeLocFields(String loc, RdbTable t, int idx) {
        int at = loc.indexOf('@');
        int hash = loc.indexOf('#');
        try {
            long off = Long.parseLong(loc.substring(0, at), 16);
            int asz = Integer.parseInt(hash < 0 ? loc.substring(at + 1) : loc.substring(at + 1, hash), 16);
            int bin = hash < 0 ? 0 : Integer.parseInt(loc.substring(hash + 1));
            // A size below 48 could not hold the IDRK header, and bin must index one of the four
            // bin slots in Source.
            if (bin < 0 || bin >= 4 || asz < 48) return false;
            t.offs[idx] = off;
            t.cszs[idx] = asz;
            t.bins[idx] = (byte) bin;
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static int findEntry(RdbTable t, int type, int fid) {
        for (int i = 0; i < t.count; i++) if (t.types[i] == type && t.fids[i] == fid) return i;
        return -1;
    }

    /**
     * Picks the texture entry in the same bin with the largest offset still below the sprite
     * sheet's offset, i.e. the closest one stored just before it; returns -1 if none exists.
     */
    private static int findPrecedingGt1g(RdbTable t, int kss) {
        int bin = t.bins[kss];
        long off = t.offs[kss];
        int best = -1;
        long bestOff = -1;
        for (int i = 0; i < t.count; i++) {
            if (t.types[i] == TYPE_GT1G && t.bins[i] == bin && t.offs[i] < off && t.offs[i] > bestOff) {
                bestOff = t.offs[i];
                best = i;
            }
        }
        return best;
    }

    /**
     * A sprite's UV bounding box and texture index from the sheet, plus the texture's format code,
     * power-of-two size and pixel-data offset filled in by readGt1gSubheader.
     */
    private static final class SpriteRef {
        int texIdx;
        float u0, u1, v0, v1;
        int fmt;
        int w, h, dataOff;
    }

    private static SpriteRef findSpriteInKss(Source src, RdbTable t, int kss, String name) {
        byte[] kssbuf = readIdrkWindow(src, t, kss, 0, 256 * 1024, true);
        if (kssbuf == null || kssbuf.length < 4) return null;
        // The sheet begins with a 32-bit record count, clamped to MAX_SPRITES, followed by
        // 104-byte records that each start with a NUL-terminated name field of up to 64 bytes.
        int n = Math.min(le32(kssbuf, 0), MAX_SPRITES);
        for (int i = 0; i < n; i++) {
            // The check below needs 100 bytes, enough to cover the name, texture index and four UV
            // pairs, even when the last record is cut short.
            int off = 4 + i * 104;
            if (off + 100 > kssbuf.length) break;
            if (matchCstr(kssbuf, off, 64, name)) return parseSpriteRef(kssbuf, off);
        }
        return null;
    }

    /**
     * Reads the texture index at +64 and four (u, v) float pairs from +68, then keeps their
     * bounding box. Starting at min 1 and max 0 means any corner in [0,1] widens the box; corners
     * (0.25,0.5), (0.75,0.5), (0.25,1), (0.75,1) give u 0.25 to 0.75 and v 0.5 to 1.
     */
    private static SpriteRef parseSpriteRef(byte[] k, int off) {
        SpriteRef s = new SpriteRef();
        s.texIdx = le32(k, off + 64);
        float u0 = 1, u1 = 0, v0 = 1, v1 = 0;
        for (int i = 0; i < 4; i++) {
            float u = Float.intBitsToFloat(le32(k, off + 68 + i * 8));
            float v = Float.intBitsToFloat(le32(k, off + 72 + i * 8));
            if (u < u0) u0 = u;
            if (u > u1) u1 = u;
            if (v < v0) v0 = v;
            if (v > v1) v1 = v;
        }
        s.u0 = u0;
        s.v0 = v0;
        s.u1 = u1;
        s.v1 = v1;
        return s;
    }

    private static boolean readGt1gSubheader(Source src, RdbTable t, int gt1g, SpriteRef s) {
        byte[] hdr = readIdrkWindow(src, t, gt1g, 0, 256, false);
        if (hdr == null || hdr.length < 24 || !matchAscii(hdr, 0, "GT1G0600")) return false;
        // The texture header holds, at +12, the offset of a table of 32-bit sub-header offsets
        // relative to that table, and at +16 the number of textures.
        int texOff = le32(hdr, 12);
        int texCount = le32(hdr, 16);
        if (s.texIdx < 0 || s.texIdx >= texCount) return false;
        int needTableEnd = texOff + texCount * 4;
        // The offset table must end within the first 4096 bytes; if it goes beyond the 256 bytes
        // read so far, the header is read again at the needed length.
        if (needTableEnd > 4096) return false;
        if (needTableEnd > hdr.length) {
            hdr = readIdrkWindow(src, t, gt1g, 0, needTableEnd, false);
            if (hdr == null) return false;
        }
        int subOff = texOff + le32(hdr, texOff + s.texIdx * 4);
        byte[] sub = readIdrkWindow(src, t, gt1g, subOff, subOff + 20, false);
        if (sub == null || sub.length < 20) return false;
        // Sub-header byte 1 is the format code and byte 2 packs log2 width in its low nibble and
        // log2 height in its high nibble.
        s.fmt = sub[1] & 0xff;
        int log2 = sub[2] & 0xff;
        // When byte 7 is nonzero the header length is 8 plus the 32-bit value at +8; a result
        // outside 8 to 64 falls back to 20 bytes.
        int hdrSz = (sub[7] & 0xff) == 0 ? 8 : (8 + le32(sub, 8));
        if (hdrSz < 8 || hdrSz > 64) hdrSz = 0x14;
        // For byte 2 = 0xA9 this yields width 1 << 9 = 512 and height 1 << 10 = 1024.
        s.w = 1 << (log2 & 0xf);
        s.h = 1 << ((log2 >> 4) & 0xf);
        s.dataOff = subOff + hdrSz;
        // A shift of up to 15 can give 32768, so the 4096 limit is the check that actually rejects
        // oversized textures.
        return s.w > 0 && s.h > 0 && s.w <= 4096 && s.h <= 4096;
    }

    /**
     * Returns bytes [start, end) of entry idx's payload after decompression, reading from the
     * entry's bin file or from romfs.bin at the bin's base offset plus the entry offset.
     */
    private static byte[] readIdrkWindow(Source src, RdbTable t, int idx, int start, int end, boolean plainClamp) {
        if (start < 0 || end <= start || end - start > MAX_WIN) return null;
        int bi = t.bins[idx] & 0xff;
        File bin = src.romfsBin != null ? src.romfsBin : src.binFiles[bi];
        if (bin == null || !bin.isFile()) return null;
        long base = src.romfsBin == null ? 0 : src.binOffs[bi];
        long off = base + t.offs[idx];
        int cSz = t.cszs[idx];
        try (RandomAccessFile raf = new RandomAccessFile(bin, "r")) {
            return readIdrkFromRaf(raf, off, cSz, start, end, plainClamp);
        } catch (IOException e) {
            Log.w(TAG, "idrk window read failed", e);
            return null;
        }
    }

    /**
     * The 48-byte entry header gives total blob size at +8, stored payload length at +16,
     * decompressed length at +24 and flags at +44; the blob must fit the size recorded in the
     * table.
     */
    private static byte[] readIdrkFromRaf(RandomAccessFile f, long off, int cSz, int start, int end, boolean plainClamp) throws IOException {
        byte[] hd = new byte[48];
        f.seek(off);
        if (!readFully(f, hd, 48) || !matchAscii(hd, 0, "IDRK0000")) return null;
        long total = le64(hd, 8);
        long compressed = le64(hd, 16);
        long decomp = le64(hd, 24);
        int flags = le32(hd, 44);
        if (total < 48 || total > cSz || compressed > total) return null;
        // With plainClamp the requested end is cut to the decompressed length, so a generous
        // request such as 256 KiB for a small sprite sheet still succeeds.
        if (plainClamp) end = (int) Math.min(end, decomp);
        if (end <= start || end - start > MAX_WIN) return null;
        // The payload occupies the last `compressed` bytes of the blob, directly after the header
        // area.
        long src = off + (total - compressed);
        // With flag bit 0x00100000 clear the payload is stored as-is, so the window is read
        // directly and must lie inside it.
        if ((flags & 0x00100000) == 0) {
            if (end > compressed) return null;
            byte[] out = new byte[end - start];
            f.seek(src + start);
            if (!readFully(f, out, out.length)) return null;
            return out;
        }
        return decompressWindow(f, src, (int) compressed, start, end);
    }

    /** Inflates only the decompressed byte range [winStart,winEnd). */
    private static byte[] decompressWindow(RandomAccessFile f, long src, int compressed, int winStart, int winEnd) throws IOException {
        byte[] result = new byte[winEnd - winStart];
        byte[] in = new byte[64 << 10];
        byte[] out = new byte[32 << 10];
        byte[] n4 = new byte[4];
        Inflater inf = new Inflater();
        int produced = 0;
        try {
            f.seek(src);
            int consumed = 0;
            // The payload is a series of chunks, each with a 4-byte length header; reading stops
            // once the window end has been produced, the payload is exhausted, or MAX_CHUNKS is
            // reached.
            for (int chunks = 0; chunks < MAX_CHUNKS && consumed + 4 <= compressed && produced < winEnd; chunks++) {
                if (!readFully(f, n4, 4)) return null;
                int hdr = le32(n4, 0);
                // The low 31 bits give the chunk's stored length, which must fit the 64 KiB input
                // buffer and the remaining payload.
                int chunkSz = hdr & 0x7fffffff;
                if (chunkSz <= 0 || chunkSz > in.length || consumed + 4 + chunkSz > compressed) return null;
                if (!readFully(f, in, chunkSz)) return null;
                consumed += 4 + chunkSz;
                // A set high bit, or data not starting with a zlib header, marks a chunk stored
                // verbatim: its bytes count directly toward decompressed output.
                if ((hdr & 0x80000000) != 0 || !isZlibHdr(in, chunkSz)) {
                    copyOverlap(in, chunkSz, produced, winStart, winEnd, result);
                    produced += chunkSz;
                    continue;
                }
                produced = inflateChunk(inf, in, chunkSz, out, produced, winStart, winEnd, result);
                if (produced < 0) return null;
            }
        } finally {
            inf.end();
        }
        // Returns null if the chunks end before reaching the window end, so callers never see a
        // partly filled result.
        if (produced < winEnd) return null;
        return result;
    }

    private static int inflateChunk(Inflater inf, byte[] in, int chunkSz, byte[] out, int produced, int start, int end, byte[] result) {
        // Each chunk is an independent zlib stream, so the shared Inflater is reset before use.
        inf.reset();
        inf.setInput(in, 0, chunkSz);
        // At most 64 inflate calls of up to 32 KiB each, i.e. up to 2 MiB per chunk, matching
        // MAX_WIN.
        for (int tries = 0; tries < 64 && !inf.finished(); tries++) {
            try {
                int n = inf.inflate(out, 0, out.length);
                if (n <= 0) {
                    // A call producing nothing while needing input or a dictionary means the chunk
                    // yields no more output, so the count reached so far is returned.
                    if (inf.needsInput() || inf.needsDictionary()) return produced;
                    continue;
                }
                copyOverlap(out, n, produced, start, end, result);
                produced += n;
                // Stops as soon as the window end is reached, skipping the rest of the chunk; -1
                // signals corrupt deflate data.
                if (produced >= end) return produced;
            } catch (DataFormatException e) {
                return -1;
            }
        }
        return produced;
    }

    /**
     * Copies the part of a buffer holding output positions [srcPos, srcPos+len) that overlaps the
     * window [start, end). With srcPos 1000, len 500 and window [1200, 2000), src bytes 200 to 499
     * land in dst 0 to 299.
     */
    private static void copyOverlap(byte[] src, int len, int srcPos, int start, int end, byte[] dst) {
        int a = Math.max(srcPos, start);
        int b = Math.min(srcPos + len, end);
        if (b <= a) return;
        System.arraycopy(src, a - srcPos, dst, a - start, b - a);
    }

    private static boolean isZlibHdr(byte[] b, int len) {
        if (len < 2 || len > b.length) return false;
        int cmf = b[0] & 0xff;
        int flg = b[1] & 0xff;
        // Standard zlib header check: compression method 8 (deflate) and the two bytes read as a
        // 16-bit value divisible by 31, e.g. 0x78 0x9C = 30876 = 31 × 996.
        return (cmf & 15) == 8 && ((cmf << 8) | flg) % 31 == 0;
    }

    private static Bitmap decodeSprite(Source src, RdbTable t, int gt1g, SpriteRef s, int mode) {
        // RGBA formats are addressed per pixel; BC formats are addressed in 4×4 blocks of 8 (BC1)
        // or 16 (BC3) bytes.
        int blk = isRgbaFmt(s.fmt) ? 1 : 4;
        int bpe = bytesPerElement(s.fmt);
        if (bpe <= 0) return null;
        // UVs are converted to pixel edges and clamped; with width 512, u 0.25 to 0.75 gives
        // columns 128 to 384.
        int x0 = clamp(Math.round(s.u0 * s.w), 0, s.w);
        int x1 = clamp(Math.round(s.u1 * s.w), 0, s.w);
        int y0 = clamp(Math.round(s.v0 * s.h), 0, s.h);
        int y1 = clamp(Math.round(s.v1 * s.h), 0, s.h);
        if (x1 <= x0 || y1 <= y0) return null;
        int bw = (s.w + blk - 1) / blk;
        int bh = (s.h + blk - 1) / blk;
        int rowBytes = bw * bpe;
        // Formats 0x60 and 0x62 are tiled, so the whole texture is read because rows are
        // scattered; linear formats read only the block rows covering y0 to y1.
        boolean swz = s.fmt == 0x60 || s.fmt == 0x62;
        // Example linear BC1, width 256: 64 blocks of 8 bytes give 512-byte rows; y0 10 and y1 30
        // read block rows 2 to 7, i.e. bytes dataOff+1024 to dataOff+4096.
        int blocksY0 = swz ? 0 : (y0 / blk);
        int blocksY1 = swz ? bh : ((y1 + blk - 1) / blk);
        byte[] blocks = readIdrkWindow(src, t, gt1g, s.dataOff + blocksY0 * rowBytes,
                s.dataOff + blocksY1 * rowBytes, false);
        if (blocks == null) return null;
        byte[] lin = swz ? deswizzle(blocks, bw, bh, bpe) : blocks;
        if (lin == null) return null;
        // originY is the first pixel row present in the buffer, so the decoders subtract it when
        // indexing rows.
        return decodeCrop(lin, s.fmt, s.w, x0, y0, x1, y1, blocksY0 * blk, mode);
    }

    private static Bitmap decodeCrop(byte[] lin, int fmt, int w, int x0, int y0, int x1, int y1, int originY, int mode) {
        int cw = x1 - x0;
        int ch = y1 - y0;
        int[] px = new int[cw * ch];
        if (isRgbaFmt(fmt)) decodeRgba(lin, w, x0, y0, x1, y1, originY, px);
        else if (fmt == 0x59 || fmt == 0x60) decodeBc1(lin, w, x0, y0, x1, y1, originY, px);
        else if (fmt == 0x5b || fmt == 0x62) decodeBc3(lin, w, x0, y0, x1, y1, originY, px);
        else return null;
        applyMode(px, mode);
        return Bitmap.createBitmap(px, cw, ch, Bitmap.Config.ARGB_8888);
    }

    private static int bytesPerElement(int fmt) {
        if (isRgbaFmt(fmt)) return 4;
        if (fmt == 0x59 || fmt == 0x60) return 8;
        if (fmt == 0x5b || fmt == 0x62) return 16;
        return 0;
    }

    private static boolean isRgbaFmt(int f) {
        return f == 0x00 || f == 0x01 || f == 0x03 || f == 0x04 || f == 0x09;
    }

    private static void decodeRgba(byte[] lin, int w, int x0, int y0, int x1, int y1, int originY, int[] px) {
        int cw = x1 - x0;
        for (int y = y0; y < y1; y++) {
            // Stored byte order is R, G, B, A and is repacked into Android's ARGB int; pixels past
            // the buffer end stay 0, i.e. transparent black.
            int row = (y - originY) * w * 4;
            int o = (y - y0) * cw;
            for (int x = x0; x < x1; x++) {
                int p = row + x * 4;
                if (p + 4 > lin.length) continue;
                px[o + x - x0] = ((lin[p + 3] & 0xff) << 24) | ((lin[p] & 0xff) << 16) |
                        ((lin[p + 1] & 0xff) << 8) | (lin[p + 2] & 0xff);
            }
        }
    }

    private static void decodeBc1(byte[] lin, int w, int x0, int y0, int x1, int y1, int originY, int[] px) {
        int bw = (w + 3) / 4;
        // Block rows are counted from originY while block columns span the full width; blitBlock
        // receives absolute pixel coordinates so it can clip to the crop.
        for (int by = (y0 - originY) / 4; by < (y1 - originY + 3) / 4; by++)
            for (int bx = x0 / 4; bx < (x1 + 3) / 4; bx++) {
                int bo = (by * bw + bx) * 8;
                if (bo + 8 > lin.length) continue;
                int[] p = new int[4];
                bc1Colors(lin, bo, p, true);
                // BC1 blocks keep the 3-colour-plus-transparent mode, and their 2-bit indices sit
                // in the block's second 32-bit word.
                blitBlock(bx * 4, originY + by * 4, x0, y0, x1, y1, le32(lin, bo + 4), p, null, px, 0);
            }
    }

    private static void decodeBc3(byte[] lin, int w, int x0, int y0, int x1, int y1, int originY, int[] px) {
        int bw = (w + 3) / 4;
        for (int by = (y0 - originY) / 4; by < (y1 - originY + 3) / 4; by++)
            for (int bx = x0 / 4; bx < (x1 + 3) / 4; bx++) {
                // A BC3 block is 8 alpha bytes (two endpoints and 48 bits of 3-bit indices)
                // followed by an 8-byte colour block that always uses four-colour mode.
                int bo = (by * bw + bx) * 16;
                if (bo + 16 > lin.length) continue;
                int[] a = new int[8];
                bc3Alphas(lin[bo] & 0xff, lin[bo + 1] & 0xff, a);
                int[] p = new int[4];
                bc1Colors(lin, bo + 8, p, false);
                blitBlock(bx * 4, originY + by * 4, x0, y0, x1, y1, le32(lin, bo + 12), p, a, px, le48(lin, bo + 2));
            }
    }

    private static void blitBlock(int bx, int by, int x0, int y0, int x1, int y1, int ci, int[] pal, int[] alpha, int[] px, long ai) {
        int cw = x1 - x0;
        // Texel t runs row-major through the 4×4 block: column t & 3, row t >> 2; texels outside
        // the crop are skipped.
        for (int t = 0; t < 16; t++) {
            int x = bx + (t & 3);
            int y = by + (t >> 2);
            if (x < x0 || x >= x1 || y < y0 || y >= y1) continue;
            int c = pal[(ci >>> (t * 2)) & 3];
            // Alpha replaces the palette colour's alpha using a 3-bit index per texel from the
            // 48-bit field.
            if (alpha != null) c = (c & 0x00ffffff) | (alpha[(int) ((ai >>> (t * 3)) & 7)] << 24);
            px[(y - y0) * cw + (x - x0)] = c;
        }
    }

    /**
     * Expands two RGB565 endpoints to 8 bits per channel by repeating high bits, then builds a
     * 4-entry palette. Red 0xF800 gives r = 0xF8 | 7 = 255, g = 0, b = 0.
     */
    private static void bc1Colors(byte[] b, int off, int[] p, boolean c3) {
        int c0 = le16(b, off), c1 = le16(b, off + 2);
        int r0 = ((c0 >> 8) & 0xf8) | (c0 >> 13);
        int g0 = ((c0 >> 3) & 0xfc) | ((c0 >> 9) & 3);
        int b0 = ((c0 << 3) | ((c0 >> 2) & 7)) & 0xff;
        int r1 = ((c1 >> 8) & 0xf8) | (c1 >> 13);
        int g1 = ((c1 >> 3) & 0xfc) | ((c1 >> 9) & 3);
        int b1 = ((c1 << 3) | ((c1 >> 2) & 7)) & 0xff;
        p[0] = 0xff000000 | (r0 << 16) | (g0 << 8) | b0;
        p[1] = 0xff000000 | (r1 << 16) | (g1 << 8) | b1;
        // Three-colour mode applies only when c0 <= c1 and c3 is set: entry 2 is the midpoint and
        // entry 3 is fully transparent.
        if (c0 <= c1 && c3) {
            p[2] = 0xff000000 | (((r0 + r1) / 2) << 16) | (((g0 + g1) / 2) << 8) | ((b0 + b1) / 2);
            p[3] = 0;
        } else {
            p[2] = 0xff000000 | (((2 * r0 + r1) / 3) << 16) | (((2 * g0 + g1) / 3) << 8) | ((2 * b0 + b1) / 3);
            p[3] = 0xff000000 | (((r0 + 2 * r1) / 3) << 16) | (((g0 + 2 * g1) / 3) << 8) | ((b0 + 2 * b1) / 3);
        }
    }

    /**
     * Builds BC3's 8-entry alpha palette from the two endpoint bytes.
     */
    private static void bc3Alphas(int a0, int a1, int[] a) {
        a[0] = a0;
        a[1] = a1;
        // With a0 > a1 six values are interpolated, e.g. a0 255, a1 0 gives a[2] = 6·255/7 = 218;
        // otherwise four are interpolated and entries 6 and 7 are fixed at 0 and 255.
        if (a0 > a1) {
            for (int i = 1; i <= 6; i++) a[i + 1] = ((7 - i) * a0 + i * a1) / 7;
        } else {
            for (int i = 1; i <= 4; i++) a[i + 1] = ((5 - i) * a0 + i * a1) / 5;
            a[6] = 0;
            a[7] = 255;
        }
    }

    /** Undoes block-linear tiling: 64-byte-wide, 8-row GOBs of 512 bytes, stacked bhAlign GOBs high. */
    private static byte[] deswizzle(byte[] src, int bw, int bh, int bpe) {
        // Block height starts at 16 GOBs and halves while half of it would still cover the rows;
        // 20 block rows need 3 GOBs, giving 4.
        int bhAlign = 16;
        for (int i = 0; i < 5 && bhAlign > 1; i++, bhAlign /= 2) {
            int gobsNeeded = (bh + 7) / 8;
            if (gobsNeeded > bhAlign / 2) break;
        }
        int srcPitch = bw * bpe;
        int gobsX = (srcPitch + 63) / 64;
        int size = srcPitch * bh;
        if (size > MAX_WIN) return null;
        byte[] lin = new byte[size];
        for (int y = 0; y < bh; y++) {
            int rowsPerBlock = bhAlign * 8;
            // Offset of this row's tile row (each tile row spans every GOB column) plus the GOB
            // within the tile.
            int blockRow = y / rowsPerBlock * 512 * bhAlign * gobsX + y % rowsPerBlock / 8 * 512;
            // Within a GOB, each pair of rows forms a 64-byte group and odd rows add 16 bytes.
            int gobRow = y % 8 / 2 * 64 + y % 2 * 16;
            int dst = y * srcPitch;
            for (int x = 0; x < srcPitch; x += bpe) {
                // Elements are 4, 8 or 16 bytes, so each lies inside one 16-byte span and can be
                // copied whole.
                int off = x / 64 * 512 * bhAlign + blockRow + x % 64 / 32 * 256 + gobRow + x % 32 / 16 * 32 + x % 16;
                // Source bytes past the buffer are left as zero instead of failing the decode.
                if (off + bpe <= src.length) System.arraycopy(src, off, lin, dst + x, bpe);
            }
        }
        return lin;
    }

    private static void applyMode(int[] px, int mode) {
        if (mode == MODE_RAW) return;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Scales each channel to a dark ceiling of 42, 50 and 52 and forces full opacity; red
            // 128 becomes 128·42/255 = 21.
            if (mode == MODE_BACKDROP) {
                r = r * 42 / 255;
                g = g * 50 / 255;
                b = b * 52 / 255;
                px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            } else if (mode == MODE_LUMA_ALPHA) {
                int lum = Math.max(r, Math.max(g, b));
                px[i] = lum << 24 | 0x00ffffff;
            }
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static boolean matchAscii(byte[] b, int off, String s) {
        if (off + s.length() > b.length) return false;
        for (int i = 0; i < s.length(); i++) if ((b[off + i] & 0xff) != s.charAt(i)) return false;
        return true;
    }

    private static boolean matchCstr(byte[] b, int off, int max, String s) {
        // The name must be shorter than the field so its NUL terminator fits, and the byte after
        // the name must be that terminator, which prevents prefix matches.
        if (s.length() >= max || off + max > b.length) return false;
        for (int i = 0; i < s.length(); i++) if ((b[off + i] & 0xff) != s.charAt(i)) return false;
        return b[off + s.length()] == 0;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * Reads 6 little-endian bytes as an unsigned value, used for BC3's 16 three-bit alpha indices.
     */
    private static long le48(byte[] b, int off) {
        return ((long) le32(b, off) & 0xffffffffL) | (((long) le16(b, off + 4)) << 32);
    }

    private static long le64(byte[] b, int off) {
        return ((long) le32(b, off) & 0xffffffffL) | (((long) le32(b, off + 4) & 0xffffffffL) << 32);
    }

    /**
     * Reads until n bytes arrive, end of file or 4096 attempts; a short read returns false.
     */
    private static boolean readFully(RandomAccessFile f, byte[] out, int n) throws IOException {
        int off = 0;
        for (int guard = 0; guard < 4096 && off < n; guard++) {
            int r = f.read(out, off, n - off);
            if (r <= 0) break;
            off += r;
        }
        return off == n;
    }

    /**
     * Reads a whole file of 1 byte to maxLen bytes into memory; empty, oversized, short or failing
     * reads return null.
     */
    private static byte[] readSmallFile(File f, int maxLen) {
        long len = f.length();
        if (len <= 0 || len > maxLen) return null;
        byte[] out = new byte[(int) len];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            for (int guard = 0; guard < 4096 && off < out.length; guard++) {
                int r = in.read(out, off, out.length - off);
                if (r <= 0) break;
                off += r;
            }
            return off == out.length ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes to a .tmp sibling and renames it, so the target name only appears once the content is
     * fully written; the temp file is deleted on any failure.
     */
    private static boolean writeText(File f, String s) {
        File t = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(t)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            deleteQuiet(t);
            return false;
        }
        if (t.renameTo(f)) return true;
        deleteQuiet(t);
        return false;
    }

    private static boolean savePng(File f, Bitmap b) {
        File t = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(t)) {
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                deleteQuiet(t);
                return false;
            }
            out.flush();
        } catch (IOException e) {
            deleteQuiet(t);
            return false;
        }
        if (t.renameTo(f)) return true;
        deleteQuiet(t);
        return false;
    }

    private static void deleteQuiet(File f) {
        // Delete failures are only logged, since callers already report the operation as failed.
        if (f.exists() && !f.delete()) Log.w(TAG, "delete failed: " + f.getName());
    }
}
