package com.torvovik.totk.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Validating install of the LSFG dll: the stream is copied to a temp file, checked
 * to be a PE image of sane size, and only then renamed into place.
 */
final class LsfgImport {

    /**
     * 64 MiB = 67,108,864 bytes.
     */
    static final long MAX = 64L << 20;
    static final String NAME = "Lossless.dll";
    // Folder under the game dir that holds the dll.
    static final String FOLDER = "lsfg";

    static final class Invalid extends IOException {
        Invalid(String reason) { super(reason); }
    }

    /** Where the dll is installed under the game dir. */
    static File target(File gameDir) {
        return new File(new File(gameDir, FOLDER), NAME);
    }

    /**
     * Validate {@code in} and, only if it passes, publish it at {@code dest}. Returns the
     * byte count. On failure the temp file is removed, so no partial dll is left behind.
     */
    static long install(InputStream in, File dest) throws IOException {
        File dir = dest.getParentFile();
        File tmp = new File(dest.getPath() + ".tmp");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);

        byte[] head = new byte[0];
        int pe = -1;
        long n = 0;
        try (InputStream src = new java.io.BufferedInputStream(in);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            // readNBytes fills the buffer except at end of stream, so the first chunk holds up to
            // 65,536 bytes. It returns 0 at the end.
            for (int r; (r = src.readNBytes(buf, 0, buf.length)) > 0; ) {
                n += r;
                if (n > MAX) throw new Invalid("larger than 64 MB");
                // True only for the first chunk, the only one the header checks see.
                if (n == r) {
                    head = Arrays.copyOf(buf, r);
                    // The first 64 bytes must be present because e_lfanew is read from bytes 60 to
                    // 63.
                    if (r < 64 || buf[0] != 'M' || buf[1] != 'Z') throw new Invalid("no MZ header");
                    // e_lfanew: offset of the PE signature
                    pe = (buf[60] & 0xff) | (buf[61] & 0xff) << 8
                            | (buf[62] & 0xff) << 16 | (buf[63] & 0xff) << 24;
                }
                out.write(buf, 0, r);
            }
        } catch (Throwable e) {
            // The partial temp file is removed before rethrowing, on size, header or I/O failure
            // alike.
            tmp.delete();
            throw e;
        }
        // Empty input never enters the loop, so it is rejected here.
        if (n == 0) { tmp.delete(); throw new Invalid("empty file"); }
        // The PE signature must lie after the 64-byte DOS header and within the first chunk. A
        // negative offset is rejected as well.
        if (pe < 64 || pe > head.length - 4
                || head[pe] != 'P' || head[pe + 1] != 'E' || head[pe + 2] != 0 || head[pe + 3] != 0) {
            tmp.delete();
            throw new Invalid("no PE signature");
        }
        // Renamed only after every check passes, so dest never holds unvalidated bytes.
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            throw new IOException("rename failed");
        }
        return n;
    }
}
