package com.torvovik.totk.setup;

import java.io.File;
import java.util.List;

/** Path rules for the game-data location that need no Context. */
final class StoragePaths {

    /** The app's private storage, the app folder on a shared volume, or a folder the user picked. */
    enum Kind { PRIVATE, APP, FOLDER }

    /** What an install puts in the game dir; the rest of the dir (settings, saves) is not game data. */
    static final String[] GAME_DATA = {"install.json", ".import", "rewritten", "game-data",
            "extracted", "shaders", "companion"};

    private StoragePaths() {}

    /** Whether path is root or lies under it. */
    static boolean within(File path, File root) {
        String p = path.getAbsolutePath(), r = root.getAbsolutePath();
        return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
    }

    /**
     * The kind of a game dir. The app folder is recognised by its shape, .../Android/data/<package>/files,
     * so a card that is out still reads as APP rather than as a picked folder.
     */
    static Kind kind(File dir, File privateDir, String packageName) {
        if (within(dir, privateDir)) return Kind.PRIVATE;
        if ((dir.getAbsolutePath() + "/").contains("/Android/data/" + packageName + "/files/"))
            return Kind.APP;
        return Kind.FOLDER;
    }

    /**
     * Why a picked folder cannot hold the game data, or null when it can: the whole volume would
     * mix the data with everything else, the app's own storage is offered as a volume already,
     * Android/ is off limits to All files access, and anything off the volumes is not reachable
     * as a plain path.
     */
    static String problem(File target, List<File> roots, File privateDir, String packageName) {
        for (File root : roots) if (target.getAbsolutePath().equals(root.getAbsolutePath())) return "volume_root";
        if (kind(target, privateDir, packageName) != Kind.FOLDER) return "private";
        for (File root : roots) if (within(target, new File(root, "Android"))) return "android_folder";
        for (File root : roots) if (within(target, root)) return null;
        return "other";
    }
}
