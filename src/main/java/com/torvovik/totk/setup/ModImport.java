package com.torvovik.totk.setup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Imports one romfs mod (a folder or a zip) into filesDir/mods/<version>, replacing the previous
 * import, and tells which mods folder the game will use. An import is built aside and swapped in
 * with renames that recover() finishes or rolls back after an interruption.
 */
final class ModImport {

    static final int MAX_FILES = 200_000;
    static final long MAX_BYTES = 16L << 30;

    static final class Summary {
        final int files;
        final long bytes;
        /** IPS patches of the main program, applied at start. */
        final int patches;
        /** Code modules (subsdk files), which are not loaded. */
        final Collection<String> modules;
        final String source;

        Summary(int files, long bytes, int patches, Collection<String> modules, String source) {
            this.files = files;
            this.bytes = bytes;
            this.patches = patches;
            this.modules = modules;
            this.source = source;
        }
    }

    /** The mods folder the game will use. */
    static final class Active {
        boolean off;
        /** "", "romfs_not_folder" or "unreadable". */
        String problem = "";
        /** env, game, private or shared. */
        String from = "";
        File folder;
        boolean importUnused;
        Summary summary;
        /** manifest (listed by manifest.tsv), romfs, or "". */
        String layout = "";

        boolean any() {
            return !off && problem.isEmpty() && summary != null && (summary.files > 0 || summary.patches > 0);
        }
    }

    /** A refusal with a code Strings.modsError knows; the message is its detail. */
    static final class Invalid extends IOException {
        final String code;

        Invalid(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private ModImport() {}

    private static File dir(File filesDir) { return new File(filesDir, "mods"); }

    private static File imported(File filesDir) { return new File(dir(filesDir), GameBuild.VERSION); }

    /** Inside the import, so one rename swaps both. */
    private static File record(File filesDir) { return new File(imported(filesDir), "import.json"); }

    /** The import's summary, or null without one. */
    static Summary read(File filesDir) {
        JSONObject json = SaveManager.readJson(record(filesDir));
        if (json == null) return null;
        List<String> modules = new ArrayList<>();
        JSONArray list = json.optJSONArray("modules");
        for (int i = 0; list != null && i < list.length(); i++) modules.add(list.optString(i));
        return new Summary(json.optInt("files"), json.optLong("bytes"), json.optInt("patches"),
                modules, json.optString("source"));
    }

    /** In the game's order: TOTK_ROMFS_MODS in totk.env, the game folder, the import, the shared folder. */
    static Active active(File gameDir, File filesDir, File externalFilesDir) {
        Active active = new Active();
        Summary imported = read(filesDir);
        String env = env(new File(gameDir, "totk.env"), "TOTK_ROMFS_MODS");
        File game = new File(new File(gameDir, "mods"), GameBuild.VERSION);
        File shared = externalFilesDir == null ? null
                : new File(new File(externalFilesDir, "mods"), GameBuild.VERSION);
        if (env != null) {
            active.from = "env";
            if (env.isEmpty() || env.equals("0") || env.equalsIgnoreCase("off")) active.off = true;
            else active.folder = new File(env);
        } else if (game.exists() && !game.equals(imported(filesDir))) {
            // With the game data in private storage, the game folder's mods are the import itself.
            active.from = "game";
            active.folder = game;
        } else if (imported != null && imported(filesDir).isDirectory()) {
            active.from = "private";
            active.folder = imported(filesDir);
        } else if (shared != null && shared.exists()) {
            active.from = "shared";
            active.folder = shared;
        }
        active.importUnused = imported != null && !active.from.equals("private");
        if (active.folder == null) return active;
        File romfs = new File(active.folder, "romfs");
        if (romfs.exists() && !romfs.isDirectory()) active.problem = "romfs_not_folder";
        else if (active.folder.list() == null) active.problem = "unreadable";
        if (!active.problem.isEmpty()) return active;
        active.layout = new File(active.folder, "manifest.tsv").isFile() ? "manifest"
                : romfs.isDirectory() ? "romfs" : "";
        active.summary = active.from.equals("private") ? imported : summarize(active.folder, "");
        return active;
    }

    /** The last value totk.env gives the key, or null when it gives none. */
    private static String env(File file, String key) {
        String value = null;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith(key + "=")) value = line.substring(key.length() + 1).trim();
            }
        } catch (IOException ignored) {
            // No totk.env.
        }
        return value;
    }

    /** Counts a mods folder: files under romfs, .ips patches and subsdk modules under exefs. */
    private static Summary summarize(File root, String source) {
        long[] count = new long[2];
        count(new File(root, "romfs"), count, 0);
        int patches = 0;
        List<String> modules = new ArrayList<>();
        File[] exefs = new File(root, "exefs").listFiles();
        for (File file : exefs == null ? new File[0] : exefs) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".ips")) patches++;
            else if (name.startsWith("subsdk")) modules.add(file.getName());
        }
        return new Summary((int) count[0], count[1], patches, modules, source);
    }

    private static void count(File dir, long[] count, int depth) {
        File[] children = depth > 40 ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) count(child, count, depth + 1);
            else {
                count[0]++;
                count[1] += child.length();
            }
        }
    }

    /**
     * Finishes a swap whose new import is complete (.new appears only when whole), and drops
     * anything from an import that never got that far.
     */
    static void recover(File filesDir) {
        File dir = dir(filesDir);
        File next = new File(dir, ".new");
        File old = new File(dir, ".old");
        File current = imported(filesDir);
        SaveManager.delete(new File(dir, ".staging"));
        SaveManager.delete(new File(dir, ".built"));
        if (next.isDirectory()) {
            if (current.exists() && !old.exists()) current.renameTo(old);
            else SaveManager.delete(current);
            next.renameTo(current);
        }
        SaveManager.delete(old);
    }

    /** Removes only the import; false when some of it stayed. */
    static boolean remove(File filesDir) {
        recover(filesDir);
        return SaveManager.delete(imported(filesDir));
    }

    /** Walks a folder the way the menu walks a document tree: paths joined with "/". */
    static void addTree(Session session, File dir) throws IOException {
        walk(session, dir, "", 0);
    }

    private static void walk(Session session, File dir, String path, int depth) throws IOException {
        if (depth > 40) throw new Invalid("bad_path", path);
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("the folder cannot be listed: " + path);
        for (File child : children) {
            String name = path.isEmpty() ? child.getName() : path + "/" + child.getName();
            if (child.isDirectory()) walk(session, child, name, depth + 1);
            else try (InputStream in = Files.newInputStream(child.toPath())) {
                session.add(name, in);
            }
        }
    }

    static void addZip(Session session, InputStream zip) throws IOException {
        boolean any = false;
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                any = true;
                if (!entry.isDirectory()) session.add(entry.getName(), in);
            }
        } catch (ZipException | IllegalArgumentException e) {
            throw new Invalid("bad_zip", e.getMessage());
        }
        if (!any) throw new Invalid("bad_zip", null);
    }

    /**
     * One import: files are written under .staging as they come, and commit() picks the one
     * folder holding romfs and swaps it in. Closing without a commit drops it.
     */
    static final class Session implements AutoCloseable {
        private final File filesDir;
        private final String source;
        private final File staging;
        private final Set<String> paths = new HashSet<>();
        private long bytes;

        Session(File filesDir, String sourceName) throws IOException {
            this.filesDir = filesDir;
            this.source = sourceName == null ? "" : sourceName;
            recover(filesDir);
            staging = new File(dir(filesDir), ".staging");
            if (!staging.mkdirs()) throw new IOException("cannot create " + staging);
        }

        void add(String relPath, InputStream in) throws IOException {
            String[] parts = relPath.split("/", -1);
            for (String part : parts)
                if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0
                        || part.indexOf('\0') >= 0) throw new Invalid("bad_path", relPath);
            if (!paths.add(relPath)) throw new Invalid("duplicate", relPath);
            if (paths.size() > MAX_FILES) throw new Invalid("too_many", String.format(Locale.US, "%,d files", MAX_FILES));
            // Only what lies under a romfs or exefs folder can be used; the rest is not kept.
            boolean used = false;
            for (String part : parts) used |= part.equalsIgnoreCase("romfs") || part.equalsIgnoreCase("exefs");
            if (!used) return;
            File to = new File(staging, relPath);
            File parent = to.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + relPath);
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                for (int r; (r = in.read(buf)) > 0; ) {
                    if ((bytes += r) > MAX_BYTES) throw new Invalid("too_big", (MAX_BYTES >> 30) + " GB");
                    out.write(buf, 0, r);
                }
            } catch (Invalid e) {
                throw e;
            } catch (IOException e) {
                if (staging.getUsableSpace() < 1 << 20) throw new Invalid("no_space", null);
                throw e;
            }
        }

        Summary commit() throws IOException {
            // The mod's folder is the one that holds romfs; a second one means several mods.
            Set<String> roots = new HashSet<>();
            Set<String> exefsRoots = new HashSet<>();
            collect(staging, "", roots, exefsRoots, 0);
            if (roots.size() > 1) throw new Invalid("several", String.join(", ", roots));
            if (roots.isEmpty()) {
                for (String root : exefsRoots)
                    if (!summarize(folder(root), source).modules.isEmpty()) throw new Invalid("only_modules", null);
                throw new Invalid("no_romfs", null);
            }
            File root = folder(roots.iterator().next());
            File dir = dir(filesDir);
            File built = new File(dir, ".built");
            SaveManager.delete(built);
            if (!built.mkdirs()) throw new IOException("cannot create " + built);
            rename(child(root, "romfs"), new File(built, "romfs"));
            File exefs = child(root, "exefs");
            File[] code = exefs == null ? null : exefs.listFiles();
            for (File file : code == null ? new File[0] : code) {
                if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".ips")) continue;
                new File(built, "exefs").mkdirs();
                rename(file, new File(new File(built, "exefs"), file.getName()));
            }
            Summary summary = summarize(built, source);
            List<String> modules = new ArrayList<>(summarize(root, source).modules);
            summary = new Summary(summary.files, summary.bytes, summary.patches, modules, source);
            if (summary.files == 0 && summary.patches == 0) {
                SaveManager.delete(built);
                throw new Invalid(modules.isEmpty() ? "no_romfs" : "only_modules", null);
            }
            try {
                JSONObject json = new JSONObject().put("files", summary.files).put("bytes", summary.bytes)
                        .put("patches", summary.patches).put("modules", new JSONArray(modules))
                        .put("source", source);
                Files.write(new File(built, "import.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // From here on the import is whole: recover() completes the swap if it is cut short.
            rename(built, new File(dir, ".new"));
            recover(filesDir);
            return summary;
        }

        private File folder(String root) { return root.isEmpty() ? staging : new File(staging, root); }

        /** Drops what a commit did not take. */
        @Override
        public void close() {
            SaveManager.delete(staging);
            SaveManager.delete(new File(dir(filesDir), ".built"));
        }
    }

    /** Adds the folder above each romfs and each exefs, by path, stopping at the first. */
    private static void collect(File dir, String path, Set<String> roots, Set<String> exefsRoots, int depth) {
        File[] children = dir.listFiles();
        if (children == null || depth > 40) return;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (name.equals("romfs")) roots.add(path);
            else if (name.equals("exefs")) exefsRoots.add(path);
            else collect(child, path.isEmpty() ? child.getName() : path + "/" + child.getName(), roots, exefsRoots, depth + 1);
        }
    }

    /** The child of any case with that name, as mods spell romfs in different ways. */
    private static File child(File dir, String name) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children)
            if (child.isDirectory() && child.getName().equalsIgnoreCase(name)) return child;
        return null;
    }

    private static void rename(File from, File to) throws IOException {
        if (!from.renameTo(to)) throw new IOException("cannot move " + from + " to " + to);
    }
}
