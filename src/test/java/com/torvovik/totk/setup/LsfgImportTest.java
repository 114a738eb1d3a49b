/*
 * Tests that LsfgImport.install replaces the installed dll only with a stream that passes its
 * checks. image() builds test dlls: "MZ" at the start, a little-endian offset in bytes 60 to 63,
 * and "PE" followed by two zero bytes at that offset when it fits. After one good image is
 * installed, each bad stream must throw Invalid and leave that dll byte for byte, with no ".tmp"
 * file beside it.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LsfgImportTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** An MZ image of the given size whose e_lfanew points at "PE\0\0" when it fits. */
    private static byte[] image(int size, int pe) {
        byte[] dll = new byte[size];
        dll[0] = 'M';
        dll[1] = 'Z';
        // Writes pe little-endian at bytes 60 to 63: 128 gives 0x80 then three zeros, and -1 gives
        // four 0xFF bytes.
        for (int i = 0; i < 4; i++) dll[60 + i] = (byte) (pe >>> (8 * i));
        // For -1 or Integer.MAX_VALUE the signature does not fit, so only the offset is written;
        // the array's zeros finish "PE\0\0".
        if (pe >= 0 && pe <= size - 4) {
            dll[pe] = 'P';
            dll[pe + 1] = 'E';
        }
        return dll;
    }

    @Test
    public void onlyAPeImageReplacesTheInstalledDll() throws Exception {
        File dest = LsfgImport.target(folder.getRoot());
        byte[] dll = image(70000, 128);
        // install returns the number of bytes written, 70000 here.
        assertEquals(70000, LsfgImport.install(new ByteArrayInputStream(dll), dest));
        assertArrayEquals(dll, Files.readAllBytes(dest.toPath()));

        byte[] noMz = image(200, 128);
        noMz[1] = 'X';
        byte[] shortPe = image(200, 128);
        // Byte 130 is the first zero after "PE", so the signature becomes "PE\1\0".
        shortPe[130] = 1;
        // A valid 200-byte image followed by MAX zero bytes, so the stream is 200 bytes over the
        // limit without a buffer that large in memory.
        InputStream tooLarge = new SequenceInputStream(new ByteArrayInputStream(image(200, 128)),
                new InputStream() {
                    long left = LsfgImport.MAX;
                    @Override public int read() { return left-- > 0 ? 0 : -1; }
                    @Override public int read(byte[] b, int off, int len) {
                        // Reads at most what is left; once left reaches 0, n is 0 and end of
                        // stream is returned.
                        int n = (int) Math.min(len, Math.max(left, -1));
                        left -= Math.max(n, 0);
                        return n == 0 ? -1 : n;
                    }
                });
        // Refused in turn: empty, 63 bytes (too short for bytes 60 to 63), no "MZ", a broken
        // signature, an offset of 32 inside the first 64 bytes, an offset of 65600 though it fits
        // in 70000 bytes, a negative offset, an offset past the end, and the stream over MAX.
        InputStream[] rejected = {new ByteArrayInputStream(new byte[0]),
                new ByteArrayInputStream(new byte[63]), new ByteArrayInputStream(noMz),
                new ByteArrayInputStream(shortPe), new ByteArrayInputStream(image(200, 32)),
                new ByteArrayInputStream(image(70000, 65600)),
                new ByteArrayInputStream(image(200, -1)),
                new ByteArrayInputStream(image(200, Integer.MAX_VALUE)), tooLarge};
        for (InputStream in : rejected) {
            assertThrows(LsfgImport.Invalid.class, () -> LsfgImport.install(in, dest));
            // The installed dll stays and no partial file is left.
            assertArrayEquals(dll, Files.readAllBytes(dest.toPath()));
            assertFalse(new File(dest.getPath() + ".tmp").exists());
        }
    }
}
