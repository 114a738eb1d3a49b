package com.torvovik.totk.setup;

/**
 * Bridge to the native setup engine, libtotk_setup. Requests and results are JSON text. Loading
 * the library is left to fail loudly: InstallState.libraryAvailable reads that failure.
 */
final class NativeSetup {
    static {
        System.loadLibrary("totk_setup");
    }

    private NativeSetup() {}

    /** Called from the engine's threads; bytes done of total, detail "done", "skipped" or "failed" closes a stage. */
    interface Progress {
        void progress(String stage, long done, long total, String detail);
    }

    /** Prepares the game data from the opened inputs; blocks until done, failed or cancelled. */
    static native String run(String request, Progress progress);

    /** Copies the game data to another folder and verifies it; the source stays. */
    static native String move(String request, Progress progress);

    /** Checks the opened inputs per role without writing anything. */
    static native String inspect(String request);

    /** Deletes the game data under dir, and nothing else there. */
    static native String removeGameData(String dir);

    /** Returns at once; the running run or move then answers code "cancelled". */
    static native void cancel();
}
