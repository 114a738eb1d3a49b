package com.torvovik.totk.setup;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.function.Consumer;

/**
 * Whether the game is running, and the lock that keeps it from starting while setup changes its
 * files. The game counts as running when start recorded its launch and the game's process is
 * there. Setup jobs in the menu's process take holds, and start refuses while one is held.
 * The files live in filesDir/state/, beside the game's save-busy marker: game-start (the start
 * record), close-request and close-response. The game answers a close request by writing
 * close-response as "<id>\n<answer>", the answer being "saving" or "error:<text>", or by exiting.
 */
final class GameLock {

    enum State { FREE, GAME, ERROR }

    static final class Result {
        final State state;
        /** Why the state is not FREE, for the log and the menu; never null. */
        final String reason;

        Result(State state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        boolean free() {
            return state == State.FREE;
        }
    }

    /** A setup job's claim on the game files; the game cannot start until it is closed. */
    static final class Hold implements Closeable {
        final Result result;
        /** Only a free hold counts against start. */
        private boolean counted;

        private Hold(Result result) {
            this.result = result;
            counted = result.free();
        }

        void requireFree() throws IOException {
            if (!result.free()) throw new IOException(result.reason);
        }

        @Override
        public void close() {
            synchronized (GameLock.class) {
                if (counted) holds--;
                counted = false;
            }
        }
    }

    /** Where check sends its own messages; InstallState points it at the warn log. */
    static volatile Consumer<String> logger;

    private static final String STATE = "state";
    private static final String START = "game-start";
    private static final String CLOSE_REQUEST = "close-request";
    private static final String CLOSE_RESPONSE = "close-response";
    /** A launch counts as the game running for this long before its process shows up. */
    private static final long START_GRACE_MS = 15000L;

    /** Free holds open in this process, which is where the menu and the setup service run. */
    private static int holds;

    private GameLock() {}

    /**
     * Never blocks and never throws: a problem is reported as ERROR with its reason. Once the
     * game's process is gone, the start record is stale and is removed.
     */
    static Result check(File filesDir, boolean defaultProcessRunning) {
        try {
            File record = new File(new File(filesDir, STATE), START);
            String started = read(record);
            if (started == null) return new Result(State.FREE, "");
            String[] parts = started.trim().split(" ");
            long at = Long.parseLong(parts[0]);
            String reason = "game started at " + at + " by pid " + parts[1];
            if (defaultProcessRunning) return new Result(State.GAME, reason);
            long age = System.currentTimeMillis() - at;
            if (age >= 0 && age < START_GRACE_MS) return new Result(State.GAME, reason + ", starting");
            if (!record.delete() && record.exists())
                return new Result(State.ERROR, "the stale start record could not be removed: " + record);
            log("game lock: " + reason + " has ended; start record removed");
            return new Result(State.FREE, "");
        } catch (IOException | RuntimeException e) {
            return new Result(State.ERROR, "game lock: " + e);
        }
    }

    /**
     * Never blocks. Another hold in this process or a recorded game start comes back as a
     * result that is not free; such a hold does not keep the game from starting.
     */
    static Hold hold(File filesDir) throws IOException {
        synchronized (GameLock.class) {
            if (holds > 0) return new Hold(new Result(State.ERROR, "setup is already changing the game files"));
            String started = read(new File(new File(filesDir, STATE), START));
            Hold hold = new Hold(started == null ? new Result(State.FREE, "")
                    : new Result(State.GAME, "the game was started (" + started.trim() + ")"));
            if (hold.counted) holds++;
            return hold;
        }
    }

    /** Records the start so check reports GAME, then runs launch; a launch that throws is undone. */
    static void start(File filesDir, long nowMillis, int pid, Runnable launch) throws IOException {
        File dir = new File(filesDir, STATE);
        synchronized (GameLock.class) {
            if (holds > 0) throw new IOException("setup is changing the game files");
            write(dir, START, nowMillis + " " + pid);
        }
        try {
            launch.run();
        } catch (RuntimeException e) {
            new File(dir, START).delete();
            throw e;
        }
    }

    static void requestClose(File filesDir, String closeId) throws IOException {
        write(new File(filesDir, STATE), CLOSE_REQUEST, closeId);
    }

    /** The game's answer to this request: "saving", "error:…", or "" while there is none. */
    static String closeResponse(File filesDir, String closeId) throws IOException {
        String response = read(new File(new File(filesDir, STATE), CLOSE_RESPONSE));
        if (response == null) return "";
        int cut = response.indexOf('\n');
        // An answer to an earlier request is not an answer to this one.
        return cut >= 0 && response.substring(0, cut).equals(closeId) ? response.substring(cut + 1).trim() : "";
    }

    /** Removes this request and its answer, leaving those of any other request. */
    static void clearClose(File filesDir, String closeId) throws IOException {
        File dir = new File(filesDir, STATE);
        File request = new File(dir, CLOSE_REQUEST);
        if (closeId.equals(read(request))) Files.deleteIfExists(request.toPath());
        File response = new File(dir, CLOSE_RESPONSE);
        String answer = read(response);
        if (answer != null && answer.startsWith(closeId + "\n")) Files.deleteIfExists(response.toPath());
    }

    /** The file's text, or null when it does not exist. */
    private static String read(File file) throws IOException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    private static void write(File dir, String name, String text) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // The game reads these files from its own process, so it never sees half of one.
        Settings.writeAtomic(dir, name, text);
    }

    private static void log(String message) {
        Consumer<String> sink = logger;
        if (sink != null) sink.accept(message);
    }
}
