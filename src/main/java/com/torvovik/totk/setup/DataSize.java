package com.torvovik.totk.setup;

import android.os.SystemClock;

import java.io.File;

/**
 * The size of the installed game data, measured once in the background and kept until something
 * changes it. Only the game-data folders count: private storage also holds settings and saves.
 */
final class DataSize {

    /** After this long without a result, get reports the size as unknown instead of measuring. */
    static final long TIMEOUT_MS = 4000L;

    // All guarded by DataSize.class.
    private static File dir;
    /** -1 until the walk for dir is done. */
    private static long size = -1;
    /** Uptime when the running walk started; 0 when none runs. */
    private static long startedAt;
    /** Bumped by invalidate, so a walk that is still running is discarded. */
    private static int generation;
    private static Runnable listener;

    private DataSize() {}

    /**
     * The size of gameDir's data; otherwise starts a walk, returns -1 and calls onKnown from the
     * walk once it is done. A walk that outlasts TIMEOUT_MS reads as -2, unknown.
     */
    static synchronized long get(File gameDir, Runnable onKnown) {
        if (gameDir.equals(dir) && size >= 0) return size;
        listener = onKnown;
        if (gameDir.equals(dir) && startedAt != 0)
            return SystemClock.uptimeMillis() - startedAt < TIMEOUT_MS ? -1 : -2;
        dir = gameDir;
        size = -1;
        startedAt = SystemClock.uptimeMillis();
        int walk = ++generation;
        Thread thread = new Thread(() -> measured(walk, measure(gameDir)), "totk-size");
        thread.setDaemon(true);
        thread.start();
        return -1;
    }

    /** The last measured size without starting a walk; -1 when there is none. */
    static synchronized long peek() {
        return size;
    }

    static synchronized void invalidate() {
        generation++;
        dir = null;
        size = -1;
        startedAt = 0;
        listener = null;
    }

    private static void measured(int walk, long bytes) {
        Runnable known;
        synchronized (DataSize.class) {
            if (walk != generation) return;
            size = bytes;
            startedAt = 0;
            known = listener;
            listener = null;
        }
        if (known != null) known.run();
    }

    private static long measure(File gameDir) {
        long total = 0;
        for (String name : StoragePaths.GAME_DATA) total += walk(new File(gameDir, name));
        return total;
    }

    private static long walk(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children) total += walk(child);
        return total;
    }
}
