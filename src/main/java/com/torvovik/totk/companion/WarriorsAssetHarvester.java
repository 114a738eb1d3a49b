/*
 * Keeps six decoration bitmaps loaded from files in an app-private folder, plus three live frames
 * that callers set and read directly. harvestFromGameDirsAsync runs WarriorsKtglArt.harvest on a
 * daemon thread and then calls loadCached. loadCached decodes the files only when source.txt
 * matches WarriorsKtglArt.SRC_TAG, and it wipes the files and bitmaps if the tag is off or any
 * file fails to decode. clearCache sets the shared suppressed flag and a new harvest request
 * clears it, so a scan already running after a wipe skips the reload. Fields are volatile because
 * the scan thread writes them while other threads read them.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Companion bitmaps harvested from KTGL HUD assets in the game folders and cached on disk. */
public final class WarriorsAssetHarvester {
    private static final String TAG = "WarriorsArt";
    private static final String DIR_NAME = "companion_art";
    private static final String SRC_FILE = "source.txt";

    private static final String[] ART_FILES = {"backdrop.png", "filter.png", "glyph.png",
            "border_frieze.png", "border_edge.png", "border_side.png"};
    private static final String[] LEGACY_FILES = {"emblem.png", "purah_tex.png"};

    private volatile Bitmap backdrop;
    private volatile Bitmap filter;
    private volatile Bitmap glyph;
    private volatile Bitmap borderFrieze;
    private volatile Bitmap borderEdge;
    private volatile Bitmap borderSide;
    private volatile Bitmap minimap;
    private volatile Bitmap objective;
    private volatile Bitmap leftHud;
    private volatile String source = "NONE";
    private volatile boolean scanning;
    private volatile boolean suppressed;

    /**
     * Returns the companion_art folder under the app files directory and creates it if needed. It
     * returns null for a null context or a folder that can't be made, and every caller skips disk
     * work on null.
     */
    private static File artDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), DIR_NAME);
        return (dir.exists() || dir.mkdirs()) ? dir : null;
    }

    /**
     * Deletes the six art files, the legacy names and source.txt. Absent files are skipped and
     * failed deletes are only logged, so a partial cache can always be purged without an
     * exception.
     */
    private static void purgeFiles(File dir) {
        for (String name : ART_FILES) {
            deleteQuiet(new File(dir, name));
        }
        for (String name : LEGACY_FILES) {
            deleteQuiet(new File(dir, name));
        }
        deleteQuiet(new File(dir, SRC_FILE));
    }

    private static void deleteQuiet(File f) {
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "delete failed: " + f.getName());
        }
    }

    /**
     * Resets only the six harvested bitmaps and the source tag, while the live minimap, objective
     * and left HUD frames stay as they were.
     */
    private void clearBitmaps() {
        backdrop = null;
        filter = null;
        glyph = null;
        borderFrieze = null;
        borderEdge = null;
        borderSide = null;
        source = "NONE";
    }

    /**
     * A missing, non-regular or zero-length file gives null without calling the decoder. Otherwise
     * the decoder's result is returned, which is null when the bytes are not an image.
     */
    private static Bitmap decodeFileSimple(File f) {
        if (!f.isFile() || f.length() <= 0) {
            return null;
        }
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /**
     * All six must have decoded. Both the harvest shortcut and the purge in loadCached depend on
     * this all-or-nothing test.
     */
    private boolean hasAllArt() {
        return backdrop != null
                && filter != null
                && glyph != null
                && borderFrieze != null
                && borderEdge != null
                && borderSide != null;
    }

    public void setSuppressed(boolean on) {
        suppressed = on;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /** Wipe cached UI art and stop letting background scans refill it. */
    public void clearCache(Context context) {
        // Set before the purge so that a scan whose harvest finishes afterwards sees it and does
        // not call loadCached.
        suppressed = true;
        File dir = artDir(context);
        if (dir != null) {
            purgeFiles(dir);
        }
        clearBitmaps();
    }

    /**
     * Harvests the companion art from the given game folders on a daemon thread; onReady is
     * posted to the main thread once the full art set is loaded.
     */
    public void harvestFromGameDirsAsync(Context context, File[] dirs, int gameKind, Runnable onReady) {
        // Any new harvest request lifts the suppression left by clearCache, even when the call
        // then returns early.
        suppressed = false;
        if (scanning || context == null) {
            return;
        }
        // A complete set already loaded under the expected tag makes a rescan pointless.
        if (hasAllArt() && WarriorsKtglArt.SRC_TAG.equals(source)) {
            return;
        }
        scanning = true;
        // The thread keeps the application context rather than the caller's context, which may be
        // shorter-lived.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                File dir = artDir(app);
                // suppressed is read after harvest returns, so a clearCache call made during the
                // scan still blocks the reload.
                if (dir != null && WarriorsKtglArt.harvest(app, dirs, dir) && !suppressed) {
                    loadCached(app);
                    // onReady runs only when loadCached ended with all six bitmaps. A partial load
                    // purges itself and posts nothing.
                    if (hasAllArt() && onReady != null) {
                        main.post(onReady);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "harvest scan failed", e);
            } finally {
                // Reset in finally so that a runtime exception from the scan does not block every
                // later harvest call.
                scanning = false;
            }
        }, "warriors-art-harvest");
        thread.setDaemon(true);
        thread.start();
    }

    public void loadCached(Context context) {
        File dir = artDir(context);
        if (dir == null) {
            return;
        }
        String cached = readSmallText(new File(dir, SRC_FILE));
        // A missing, oversized or unreadable source.txt reads as "", so it fails this match just
        // like a different tag does, and the whole cache is dropped.
        if (!WarriorsKtglArt.SRC_TAG.equals(cached)) {
            purgeFiles(dir);
            clearBitmaps();
            return;
        }
        backdrop = decodeFileSimple(new File(dir, "backdrop.png"));
        filter = decodeFileSimple(new File(dir, "filter.png"));
        glyph = decodeFileSimple(new File(dir, "glyph.png"));
        borderFrieze = decodeFileSimple(new File(dir, "border_frieze.png"));
        borderEdge = decodeFileSimple(new File(dir, "border_edge.png"));
        borderSide = decodeFileSimple(new File(dir, "border_side.png"));
        // If even one file fails to decode, the source goes back to NONE and every file and bitmap
        // is wiped, so a half set is never kept.
        source = hasAllArt() ? WarriorsKtglArt.SRC_TAG : "NONE";
        if (!hasAllArt()) {
            purgeFiles(dir);
            clearBitmaps();
        }
    }

    /** Live minimap frame. */
    public void setMinimap(Bitmap bitmap) {
        minimap = bitmap;
    }

    public Bitmap minimap() {
        return minimap;
    }

    /** Live objective banner frame. */
    public void setObjective(Bitmap bitmap) {
        objective = bitmap;
    }

    public Bitmap objective() {
        return objective;
    }

    /** Live left HUD cluster frame. */
    public void setLeftHud(Bitmap bitmap) {
        leftHud = bitmap;
    }

    public Bitmap leftHud() {
        return leftHud;
    }

    /**
     * Accepts only files of 1 to 64 bytes and returns "" otherwise or on an I/O error. Trimming
     * lets a trailing newline still match SRC_TAG.
     */
    private static String readSmallText(File f) {
        if (!f.isFile() || f.length() <= 0 || f.length() > 64) {
            return "";
        }
        byte[] buf = new byte[64];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public Bitmap backdrop() {
        return backdrop;
    }

    public Bitmap filter() {
        return filter;
    }

    public Bitmap glyph() {
        return glyph;
    }

    public Bitmap borderFrieze() {
        return borderFrieze;
    }

    public Bitmap borderEdge() {
        return borderEdge;
    }

    public Bitmap borderSide() {
        return borderSide;
    }

    public String source() {
        return source;
    }
}
