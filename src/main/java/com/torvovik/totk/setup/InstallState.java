/*
 * Turns install.json from the install root into a read-only snapshot the setup UI queries. Each
 * stage's "done", "skipped", "code" and "error" come from the "stages" object, except the
 * companion stage, whose state ArtPolicy derives from files on disk and which is cached per
 * instance. installed(), playable() and neededBytes() combine those flags with file checks under
 * the extracted, rewritten, game-data and shaders folders for GameBuild.VERSION. Separate static
 * helpers ask GameLock whether the game may run, probe the native library and scan shader packs.
 */
package com.torvovik.totk.setup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

final class InstallState {
    /** The required stages. */
    static final String[] CORE = {"code", "romfs", "index", "fonts"};

    /** The stage that may be skipped. */
    static final String OPTIONAL = "companion";
    /** The companion stage and the shader stage. */
    static final String[] PAIR = {OPTIONAL, "shaders"};

    /**
     * installed() requires romfs.bin to be exactly this many bytes, and neededBytes() clamps a
     * partial romfs.bin to it.
     */
    static final long ROMFS_SIZE = 11719230892L;
    /**
     * Counted even after romfs is done, as working room for the remaining stages.
     */
    private static final long STAGING_BYTES = 1_000_000_000L;

    /**
     * Added once when any of code, index or fonts is unfinished.
     */
    private static final long CODE_BYTES = 300_000_000L;

    private static final long COMPANION_BYTES = 400_000_000L;

    private static final long SHADER_BYTES = 300_000_000L;

    /** Cached result of artState(). */
    private ArtPolicy.State art;

    /**
     * Never null: an empty object when install.json is missing or unparsable.
     */
    final JSONObject json;

    private InstallState(File dir, JSONObject json) {
        this.gameDir = dir;
        this.json = json;
    }

    /**
     * Asks GameLock whether the game may run, logging any decision other than FREE
     * together with the app's own running processes.
     */
    static GameLock.Result gameState(Context context) {
        // Routes GameLock's logger to logGameDecision on every call, before check runs.
        GameLock.logger = InstallState::logGameDecision;
        ActivityManager activities =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        StringBuilder observed = new StringBuilder();
        boolean defaultProcess = false;
        // A null ActivityManager or process list is treated as no running processes, leaving
        // defaultProcess false.
        java.util.List<ActivityManager.RunningAppProcessInfo> processes =
                activities == null ? null : activities.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly after the package, the default process, is
                // matched; processes with a ":name" suffix are ignored.
                if (packageName.equals(process.processName)) {
                    defaultProcess = true;
                    observed.append(" pid=").append(process.pid)
                            .append(" process=").append(process.processName)
                            .append(" importance=").append(process.importance);
                }
            }
        }
        GameLock.Result result = GameLock.check(context.getFilesDir(), defaultProcess);
        if (result.state != GameLock.State.FREE) {
            logGameDecision("game decision=" + result.state
                    + " checkerPid=" + android.os.Process.myPid()
                    + (defaultProcess ? observed : " defaultProcess=absent") + " " + result.reason);
        }
        return result;
    }

    static boolean libraryAvailable() {
        // Initializing NativeSetup fails when its native side cannot be linked.
        String owner = NativeSetup.class.getName();
        // A failed static initializer throws a LinkageError here, and later attempts throw
        // NoClassDefFoundError, also a LinkageError, so repeated calls keep returning false.
        try {
            Class.forName(owner, true, NativeSetup.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError error) {
            return false;
        }
    }

    /**
     * Always logs at WARN, appending whether INFO and WARN are loggable for the tag.
     */
    static void logGameDecision(String message) {
        message = message
                + " logInfoEnabled=" + Log.isLoggable("TotkSetup", Log.INFO)
                + " logWarnEnabled=" + Log.isLoggable("TotkSetup", Log.WARN);
        Log.w("TotkSetup", message);
    }

    /** Whether a TOTKVKP1 pack lists at least one entry named *.spv. */
    private static boolean packHasModule(File file) {
        // Layout read here: 32-byte header with the magic in bytes 0–7 and a little-endian entry
        // count in bytes 16–23, then 104-byte entries whose NUL-terminated name sits in the first
        // 84 bytes.
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file), 65536))) {
            byte[] head = new byte[32];
            in.readFully(head);
            if (!new String(head, 0, 8, java.nio.charset.StandardCharsets.US_ASCII).equals("TOTKVKP1")) return false;
            long count = java.nio.ByteBuffer.wrap(head, 16, 8)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
            byte[] entry = new byte[104];
            // The count is capped at 16,777,216 entries; a file shorter than its count ends in
            // EOFException and returns false.
            for (long i = 0; i < count && i < (1 << 24); i++) {
                in.readFully(entry);
                int n = 0;
                while (n < 84 && entry[n] != 0) n++;
                // Needs at least one character before ".spv": "a.spv" gives n = 5 and matches,
                // ".spv" alone gives n = 4 and does not.
                if (n > 4 && entry[n - 4] == '.' && entry[n - 3] == 's'
                        && entry[n - 2] == 'p' && entry[n - 1] == 'v') return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    // -- queries the UI needs ------------------------------------------

    static InstallState read(Context ctx) {
        // Any read or parse failure leaves the empty object, so every stage reads as not done and
        // installed() is false.
        File dir = gameDir(ctx);
        JSONObject j = new JSONObject();
        try {
            j = new JSONObject(new String(
                    Files.readAllBytes(new File(dir, "install.json").toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        return new InstallState(dir, j);
    }

    /** The install root, as chosen by StorageLocation. */
    static File gameDir(Context ctx) { return StorageLocation.gameDir(ctx); }

    private final File gameDir;

    /**
     * Recursive byte total; listFiles is null for plain files and unreadable or missing paths,
     * giving the file length or 0.
     */
    private static long size(File f) {
        File[] ch = f.listFiles();
        if (ch == null) return f.isFile() ? f.length() : 0;
        long s = 0;
        for (File c : ch) s += size(c);
        return s;
    }

    /**
     * A missing "stages" object or stage yields an empty object, so the opt* reads return false, 0
     * or "".
     */
    private JSONObject stage(String name) {
        JSONObject s = json.optJSONObject("stages");
        JSONObject st = s == null ? null : s.optJSONObject(name);
        return st == null ? new JSONObject() : st;
    }

    /**
     * Considers only the core stages.
     */
    boolean anyDone() {
        for (String s : CORE) if (done(s)) return true;
        return false;
    }

    boolean artOutdated() {
        return artState() == ArtPolicy.State.OUTDATED;
    }

    /**
     * Computed once per instance; reflecting later changes on disk needs a fresh read(). Any
     * non-empty error code counts as a failure.
     */
    ArtPolicy.State artState() {
        if (art == null) {
            File artDir = new File(gameDir, OPTIONAL);
            art = ArtPolicy.state(skipped(OPTIONAL), !errorCode(OPTIONAL).isEmpty(),
                    new File(artDir, "index.json").isFile(), CompanionArt.current(artDir));
        }
        return art;
    }

    /**
     * The companion's recorded "done" flag is ignored in favour of the art found on disk.
     */
    boolean done(String s) {
        if (OPTIONAL.equals(s)) {
            return artState() == ArtPolicy.State.DONE;
        }
        return stage(s).optBoolean("done");
    }

    String errorCode(String s) {
        return stage(s).optString("code", "");
    }

    String errorText(String s) {
        return stage(s).optString("error", "");
    }

    boolean skipped(String s) { return stage(s).optBoolean("skipped"); }

    /** Estimated bytes the remaining stages still need. */
    long neededBytes() {
        // Example: romfs unfinished with a 4,000,000,000-byte romfs.bin gives 11,719,230,892 +
        // 1,000,000,000 − 4,000,000,000 = 8,719,230,892; a missing file has length 0.
        long need;
        if (!done("romfs"))
            need = (ROMFS_SIZE + STAGING_BYTES) -
                    Math.max(0, Math.min(ROMFS_SIZE, new File(gameDir, "extracted/" + GameBuild.VERSION + "/romfs/romfs.bin").length()));
        else
            need = STAGING_BYTES;
        if (!done("code") || !done("index") || !done("fonts")) need += CODE_BYTES;
        // ArtPolicy.used is true only for "map", so with COMPANION "warriors" this never adds
        // bytes.
        if (ArtPolicy.used(GameBuild.COMPANION) && !done(OPTIONAL)) need += COMPANION_BYTES;
        if (!done("shaders")) need += SHADER_BYTES;
        // bytes already staged in .import count against the need
        File staged = new File(gameDir, ".import");
        // Bytes already under .import are subtracted, and the result never goes below 0.
        return Math.max(0, need - size(staged));
    }

    boolean playable() {
        // Also needs the "playable" flag written to install.json.
        return installed() && done("shaders") && json.optBoolean("playable");
    }

    /** True when install.json matches this build, every core stage is done and the key files exist. */
    boolean installed() {
        // The file must be format 1 and name this build's game and version.
        if (json.optInt("format") != 1 || !GameBuild.GAME.equals(json.optString("game")) || !GameBuild.VERSION.equals(json.optString("version"))) return false;
        for (String s : CORE) if (!done(s)) return false;
        if (new File(gameDir, "extracted/" + GameBuild.VERSION + "/romfs/romfs.bin").length() != ROMFS_SIZE) return false;
        for (String m : new String[]{"main", "sdk", "subsdk0"})
            if (!new File(gameDir, "rewritten/" + GameBuild.VERSION + "/" + m + ".patched.bin").isFile()) return false;
        return new File(gameDir, "game-data/" + GameBuild.VERSION + "/runtime-tables.bin").isFile();
    }

    /** The route recorded in install.json, or "". */
    String route() {
        return json.optString("route", "");
    }

    /**
     * Usable when seed.vkpack lists a .spv entry or the folder holds at least one loose .spv file.
     */
    boolean seedUsable() {
        File dir = new File(gameDir, "shaders/" + GameBuild.VERSION);
        if (packHasModule(new File(dir, "seed.vkpack"))) return true;
        String[] listing = dir.list();
        if (listing == null) return false;
        for (String name : listing) if (name.endsWith(".spv") && new File(dir, name).isFile()) return true;
        return false;
    }

    /** The setup version the last run recorded, or 0 when absent. */
    int setupVersion() { return json.optInt("setup_version"); }

    int shaderVariants() {
        int n = ShaderSeed.variants(new File(gameDir, "shaders/" + GameBuild.VERSION));
        // Falls back to the recorded count when the folder count is zero or less.
        return n > 0 ? n : stage("shaders").optInt("variants");
    }

    boolean shadersMissing() { return installed() && !done("shaders"); }

    // -- storage sizing --------------------------------------------------

    /** Total bytes of the storage the game dir lives on, or 0 when it cannot be read. */
    long totalBytes() {
        try {
            // Created first so StatFs has an existing path; an unusable path throws
            // IllegalArgumentException and returns 0.
            gameDir.mkdirs();
            return new StatFs(gameDir.getPath()).getTotalBytes();
        } catch (IllegalArgumentException e) { return 0; }
    }

    /** Free bytes on the storage the game dir lives on, or 0 when it cannot be read. */
    long freeBytes() {
        try {
            gameDir.mkdirs();
            return new StatFs(gameDir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) { return 0; }
    }
}
