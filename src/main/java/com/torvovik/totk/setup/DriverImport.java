package com.torvovik.totk.setup;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Installs a custom Vulkan driver: a Turnip zip in the AdrenoTools format (its meta.json
 * libraryName, else its single .so) or a raw 64-bit ARM .so. Only the library is written, to a
 * temp file beside the target and then renamed, the way LsfgImport installs its dll.
 */
final class DriverImport {

    static final long MAX = 128L << 20;
    static final int MAX_ENTRIES = 256;

    /** zip: a zip with no usable driver; otherwise the file is not a Vulkan driver. */
    static final class Invalid extends IOException {
        final boolean zip;

        Invalid(boolean zip, String reason) {
            super(reason);
            this.zip = zip;
        }
    }

    private DriverImport() {}

    /** Returns the name to show for the installed driver. */
    static String install(InputStream in, File target, File scratchZip, String displayName) throws IOException {
        try (InputStream src = new BufferedInputStream(in)) {
            src.mark(4);
            byte[] magic = src.readNBytes(4);
            src.reset();
            if (magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
                try {
                    try (OutputStream out = new FileOutputStream(scratchZip)) {
                        src.transferTo(out);
                    }
                    try (ZipFile zip = new ZipFile(scratchZip)) {
                        ZipEntry library = library(zip);
                        try (InputStream lib = zip.getInputStream(library)) {
                            write(lib, target, true);
                        }
                    } catch (ZipException e) {
                        throw new Invalid(true, e.getMessage());
                    }
                } finally {
                    scratchZip.delete();
                }
            } else {
                write(src, target, false);
            }
        }
        return displayName == null || displayName.isEmpty() ? target.getName() : displayName;
    }

    /** The entry meta.json names, else the only .so. */
    private static ZipEntry library(ZipFile zip) throws IOException {
        List<ZipEntry> libraries = new ArrayList<>();
        int count = 0;
        for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
            ZipEntry entry = all.nextElement();
            if (++count > MAX_ENTRIES) throw new Invalid(true, "more than " + MAX_ENTRIES + " entries");
            if (!entry.isDirectory() && entry.getName().endsWith(".so")) libraries.add(entry);
        }
        ZipEntry meta = zip.getEntry("meta.json");
        if (meta != null) {
            try (InputStream in = zip.getInputStream(meta)) {
                String name = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .optString("libraryName");
                ZipEntry named = name.isEmpty() ? null : zip.getEntry(name);
                if (named != null && !named.isDirectory()) return named;
            } catch (JSONException ignored) {
                // Unreadable metadata: the single .so may still do.
            }
        }
        if (libraries.size() != 1) throw new Invalid(true, libraries.size() + " libraries");
        return libraries.get(0);
    }

    /** Copies to target.tmp while checking size and ELF header, then renames into place. */
    private static void write(InputStream in, File target, boolean zip) throws IOException {
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File tmp = new File(target.getPath() + ".tmp");
        try {
            long n = 0;
            byte[] head = null;
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int r; (r = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                    if ((n += r) > MAX) throw new Invalid(zip, "larger than 128 MiB");
                    if (head == null) head = Arrays.copyOf(buf, r);
                    out.write(buf, 0, r);
                }
            }
            if (!arm64Library(head)) throw new Invalid(zip, "not a 64-bit ARM ELF library");
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
    }

    /** ELF magic, 64-bit, little endian, a shared object (ET_DYN) for AArch64 (183). */
    private static boolean arm64Library(byte[] h) {
        return h != null && h.length >= 20 && h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                && h[4] == 2 && h[5] == 1 && h[16] == 3 && h[17] == 0 && h[18] == (byte) 183 && h[19] == 0;
    }
}
