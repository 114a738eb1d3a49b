package com.torvovik.totk.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the game data lives: the app's private storage (the default and the fastest), the app
 * folder on a removable volume, or a folder the user picked with All files access. The choice
 * is kept in its own prefs file. An install from before the private default stays in the app
 * folder on primary storage (the old location) until it is moved or the move is declined.
 */
final class StorageLocation {

    /** A place the game data can go, with its free space when it was listed. */
    static final class Volume {
        final String name;
        final File dir;
        final long free;
        final StoragePaths.Kind kind;
        /** FAT32 holds no file of 4 GiB or more, so romfs is written in parts there. */
        final boolean fat;
        /** On the device's own storage rather than a card. */
        final boolean internal;

        Volume(String name, File dir, long free, StoragePaths.Kind kind, boolean fat, boolean internal) {
            this.name = name;
            this.dir = dir;
            this.free = free;
            this.kind = kind;
            this.fat = fat;
            this.internal = internal;
        }

        boolean same(File other) {
            return other != null && dir.getAbsolutePath().equals(other.getAbsolutePath());
        }
    }

    private static final String PREFS = "storage";
    private static final String DIR = "dir", NAME = "name", MOVE_FROM = "moveFrom", MOVE_TO = "moveTo",
            DECLINED = "migrationDeclined";
    /** Just under FAT32's 4 GiB file limit, on a 1 MiB boundary. */
    private static final long FAT_PART_BYTES = (4L << 30) - (1L << 20);

    private StorageLocation() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The current install root: the chosen place, else the old location while it holds data, else private storage. */
    static File gameDir(Context ctx) {
        String dir = prefs(ctx).getString(DIR, null);
        if (dir != null) return new File(dir);
        File old = oldLocation(ctx);
        return old != null ? old : ctx.getFilesDir();
    }

    /** The old location when nothing was chosen since and it still holds game data, else null. */
    private static File oldLocation(Context ctx) {
        if (prefs(ctx).getString(DIR, null) != null) return null;
        File old = ctx.getExternalFilesDir(null);
        return old != null && holdsGameData(old) ? old : null;
    }

    /** The TOTK_DATA_DIR value, so the game reads its data from wherever it was put. */
    static String envValue(Context ctx) {
        return gameDir(ctx).getAbsolutePath();
    }

    /** Whether the current place can be read now: a card is in, a picked folder still has access. */
    static boolean available(Context ctx) {
        File dir = gameDir(ctx);
        if (kind(ctx, dir) == StoragePaths.Kind.FOLDER && !FileAccess.granted()) return false;
        return dir.isDirectory();
    }

    static boolean accessLost(Context ctx) {
        return kind(ctx) == StoragePaths.Kind.FOLDER && !FileAccess.granted();
    }

    /** The current place's name, also while it is unavailable. */
    static String label(Context ctx) {
        String name = prefs(ctx).getString(NAME, null);
        if (name != null) return name;
        return oldLocation(ctx) != null ? Strings.INTERNAL_OLD : Strings.INTERNAL_STORAGE;
    }

    /** The current place among volumes(), or null (the old location, or one that is gone). */
    static Volume current(Context ctx) {
        File dir = gameDir(ctx);
        for (Volume volume : volumes(ctx)) if (volume.same(dir)) return volume;
        return null;
    }

    /**
     * The places to offer, best first: private storage, the app folder on each removable volume
     * that is in, and the picked folder in use.
     */
    static List<Volume> volumes(Context ctx) {
        List<Volume> out = new ArrayList<>();
        File own = ctx.getFilesDir();
        out.add(new Volume(Strings.INTERNAL_STORAGE, own, free(own), StoragePaths.Kind.PRIVATE, false, true));
        File[] dirs = ctx.getExternalFilesDirs(null);
        StorageManager storage = ctx.getSystemService(StorageManager.class);
        // The first is primary storage, the old location: private storage is faster on the same chip.
        // A volume that is not in is null.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            StorageVolume volume = storage == null ? null : storage.getStorageVolume(dirs[i]);
            String name = volume == null ? Strings.SD_CARD : volume.getDescription(ctx);
            out.add(new Volume(name, dirs[i], free(dirs[i]), StoragePaths.Kind.APP, fat(dirs[i]), false));
        }
        File dir = gameDir(ctx);
        if (kind(ctx, dir) == StoragePaths.Kind.FOLDER && available(ctx))
            out.add(folderVolume(ctx, dir, label(ctx)));
        return out;
    }

    static StoragePaths.Kind kind(Context ctx) {
        return kind(ctx, gameDir(ctx));
    }

    static StoragePaths.Kind kind(Context ctx, File dir) {
        return StoragePaths.kind(dir, ctx.getFilesDir(), ctx.getPackageName());
    }

    /** Persists the new place before returning, since settings.env is rewritten from it next. */
    static void choose(Context ctx, Volume volume) {
        prefs(ctx).edit().putString(DIR, volume.dir.getAbsolutePath()).putString(NAME, volume.name).commit();
    }

    /** The persisted place, for restore. */
    static String[] saved(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        return new String[] {prefs.getString(DIR, null), prefs.getString(NAME, null)};
    }

    static void restore(Context ctx, String[] saved) {
        SharedPreferences.Editor edit = prefs(ctx).edit();
        if (saved[0] == null) edit.remove(DIR); else edit.putString(DIR, saved[0]);
        if (saved[1] == null) edit.remove(NAME); else edit.putString(NAME, saved[1]);
        edit.commit();
    }

    /** A move target checked again when the move starts, or null when it can no longer be used. */
    static Volume target(Context ctx, File dir, String name) {
        for (Volume volume : volumes(ctx)) if (volume.same(dir)) return volume;
        if (kind(ctx, dir) != StoragePaths.Kind.FOLDER || folderProblem(ctx, dir) != null) return null;
        return folderVolume(ctx, dir, name);
    }

    /** The romfs part size for the engine: parts on FAT32, 0 for one whole file. */
    static long partBytes(Context ctx, File dir) {
        return fat(dir) ? FAT_PART_BYTES : 0;
    }

    /** Both ends of a move are kept, so an interrupted move can be cleaned up later. */
    static void recordMove(Context ctx, File from, File to) {
        prefs(ctx).edit().putString(MOVE_FROM, from.getAbsolutePath())
                .putString(MOVE_TO, to.getAbsolutePath()).commit();
    }

    /** Every folder that may hold game data: private storage, the old location and the last move's ends. */
    static Iterable<File> knownFolders(Context ctx) {
        Set<File> out = new LinkedHashSet<>();
        out.add(ctx.getFilesDir().getAbsoluteFile());
        File old = ctx.getExternalFilesDir(null);
        if (old != null) out.add(old.getAbsoluteFile());
        SharedPreferences prefs = prefs(ctx);
        for (String key : new String[] {MOVE_FROM, MOVE_TO}) {
            String path = prefs.getString(key, null);
            if (path != null) out.add(new File(path));
        }
        return out;
    }

    static boolean holdsGameData(File dir) {
        for (String name : StoragePaths.GAME_DATA) if (new File(dir, name).exists()) return true;
        return false;
    }

    /** The picked folder itself, with links resolved so the folder rules compare real paths. */
    static File folderTarget(File picked) {
        try {
            return picked.getCanonicalFile();
        } catch (IOException e) {
            return picked.getAbsoluteFile();
        }
    }

    /** Null when the folder can hold the game data, else the problem's code for Strings.folderProblem. */
    static String folderProblem(Context ctx, File target) {
        if (!FileAccess.granted()) return "access";
        List<File> roots = new ArrayList<>();
        StorageManager storage = ctx.getSystemService(StorageManager.class);
        if (storage != null) {
            for (StorageVolume volume : storage.getStorageVolumes())
                if (volume.getDirectory() != null) roots.add(folderTarget(volume.getDirectory()));
        }
        roots.add(folderTarget(Environment.getExternalStorageDirectory()));
        return StoragePaths.problem(target, roots, folderTarget(ctx.getFilesDir()), ctx.getPackageName());
    }

    /** The picked folder as a place to choose, or null when it cannot hold the game data. */
    static Volume folder(Context ctx, File target) {
        return folderProblem(ctx, target) == null ? folderVolume(ctx, target, target.getName()) : null;
    }

    private static Volume folderVolume(Context ctx, File dir, String name) {
        // The folder may not exist yet; its parent's volume is the one that matters.
        File existing = dir.isDirectory() ? dir : dir.getParentFile();
        boolean internal = StoragePaths.within(dir, folderTarget(Environment.getExternalStorageDirectory()));
        return new Volume(name, dir, existing == null ? 0 : free(existing), StoragePaths.Kind.FOLDER,
                fat(dir), internal);
    }

    /** Migration is offered while an installed game is in the old location and the user has not declined. */
    static boolean migrationPending(Context ctx, boolean installed) {
        return installed && oldLocation(ctx) != null && !prefs(ctx).getBoolean(DECLINED, false);
    }

    static void declineMigration(Context ctx) {
        prefs(ctx).edit().putBoolean(DECLINED, true).commit();
    }

    /** Whether the recorded move is the one from the old location to private storage. */
    static boolean migrating(Context ctx) {
        File old = ctx.getExternalFilesDir(null);
        SharedPreferences prefs = prefs(ctx);
        return old != null && old.getAbsolutePath().equals(prefs.getString(MOVE_FROM, null))
                && ctx.getFilesDir().getAbsolutePath().equals(prefs.getString(MOVE_TO, null));
    }

    private static long free(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Whether dir is on a FAT32 card. Cards are named by their volume id under /storage, and the
     * kernel's mount table gives the file system under that id.
     */
    private static boolean fat(File dir) {
        String[] parts = dir.getAbsolutePath().split("/");
        if (parts.length < 3 || !parts[1].equals("storage") || parts[2].equals("emulated")
                || parts[2].equals("self")) return false;
        try (BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"))) {
            for (String line; (line = mounts.readLine()) != null; ) {
                String[] fields = line.split(" ");
                if (fields.length > 2 && fields[1].endsWith("/" + parts[2]) && fields[2].equals("vfat"))
                    return true;
            }
        } catch (IOException ignored) {}
        return false;
    }
}
