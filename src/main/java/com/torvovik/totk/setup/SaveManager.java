package com.torvovik.totk.setup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The live saves in private storage, the ten newest backups of them and the swap that replaces
 * them. A save set is one flat folder of files (GameBuild.SAVE_SLOT_DIR is empty); every copy
 * that leaves the live folder carries a list of its files, so a damaged copy is never used.
 */
final class SaveManager {

    /** The list of files inside a backup, an export and the save folder. */
    static final String MANIFEST = "manifest.json";
    static final int KEEP = 10;
    /** Import limits; the texts in Strings.saveError name them. */
    static final long MAX_BYTES = 128L << 20;
    static final int MAX_FILES = 500;
    /** Far larger than any save file of the title. */
    static final long MAX_FILE = 32L << 20;

    static final class Slot {
        final int index;
        final long time;
        final File caption;

        Slot(int index, long time, File caption) {
            this.index = index;
            this.time = time;
            this.caption = caption;
        }
    }

    static final class Backup {
        final File dir;
        final long created;
        final String reason;
        /** Negative when the backup's record cannot be read. */
        final int slots;

        Backup(File dir, long created, String reason, int slots) {
            this.dir = dir;
            this.created = created;
            this.reason = reason;
            this.slots = slots;
        }

        File saves() { return new File(dir, "saves"); }
    }

    /** The files an import took from its source. */
    static final class Selection {
        final List<String> files;

        Selection(List<String> files) { this.files = files; }
    }

    /** A refusal; the code is one Strings.saveError knows, the message an optional detail. */
    static final class Invalid extends IOException {
        final String code;

        Invalid(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private SaveManager() {}

    static File existingRoot(File filesDir) { return new File(filesDir, "saves"); }

    static File backupsDir(File filesDir) { return new File(filesDir, "save-backups"); }

    /** A fresh, empty folder; unique, so a late delete of an earlier one cannot hit it. */
    static File staging(File filesDir, String purpose) {
        File dir = new File(new File(filesDir, "staging"), purpose + "-" + System.nanoTime());
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    /** The slots of a save set; a missing folder has none. */
    static List<Slot> slots(File root) {
        List<Slot> out = new ArrayList<>();
        if (root == null) return out;
        String[] names = GameBuild.SAVE_SLOT_NAMES.split(",");
        for (int i = 0; i < names.length; i++) {
            File file = new File(root, names[i].trim());
            if (!file.isFile()) continue;
            File caption = GameBuild.SAVE_PICTURE.isEmpty() ? null : new File(root, GameBuild.SAVE_PICTURE);
            out.add(new Slot(i, file.lastModified(), caption != null && caption.isFile() ? caption : null));
        }
        return out;
    }

    static long newest(List<Slot> slots) {
        long newest = 0;
        for (Slot slot : slots) newest = Math.max(newest, slot.time);
        return newest;
    }

    static String exportName(long nowMillis) {
        return GameBuild.GAME + "-saves-"
                + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date(nowMillis)) + ".zip";
    }

    /** {offset, length} of the JPEG inside a caption file, from its start to its last end marker. */
    static int[] captionJpeg(byte[] data) {
        for (int start = 0; start + 2 < data.length; start++) {
            if ((data[start] & 0xff) != 0xff || (data[start + 1] & 0xff) != 0xd8
                    || (data[start + 2] & 0xff) != 0xff) continue;
            for (int end = data.length - 2; end > start; end--)
                if ((data[end] & 0xff) == 0xff && (data[end + 1] & 0xff) == 0xd9)
                    return new int[] {start, end + 2 - start};
            return null;
        }
        return null;
    }

    /** Newest first. */
    static List<Backup> backups(File dir) {
        List<Backup> out = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return out;
        for (File child : children) {
            // Dot names are backups still being written.
            if (!child.isDirectory() || child.getName().startsWith(".")) continue;
            JSONObject record = readJson(new File(child, "backup.json"));
            out.add(record == null ? new Backup(child, child.lastModified(), "", -1)
                    : new Backup(child, record.optLong("created"), record.optString("reason"),
                    record.optInt("slots", -1)));
        }
        out.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created)
                : b.dir.getName().compareTo(a.dir.getName()));
        return out;
    }

    /** Deletes recursively without following links; true when nothing is left. */
    static boolean delete(File file) {
        if (file == null) return true;
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
        return Files.notExists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /** The import replaces the live saves after backing them up; null when there were none. */
    static Backup replace(File filesDir, File staged, String reason, long now) throws IOException {
        return swap(filesDir, staged, reason, now);
    }

    static Backup restore(File filesDir, Backup backup, long now) throws IOException {
        JSONObject record = readJson(new File(backup.dir, "backup.json"));
        if (record == null) throw new Invalid("corrupt", null);
        check(backup.saves(), record);
        return swap(filesDir, backup.saves(), "restore", now);
    }

    private static Backup swap(File filesDir, File from, String reason, long now) throws IOException {
        if (slots(from).isEmpty()) throw new Invalid("no_saves", null);
        try (GameLock.Hold hold = GameLock.hold(filesDir)) {
            if (hold.result.state == GameLock.State.GAME) throw new Invalid("game_running", hold.result.reason);
            hold.requireFree();
            File live = existingRoot(filesDir);
            File next = new File(filesDir, "saves.new");
            File old = new File(filesDir, "saves.old");
            delete(next);
            delete(old);
            copy(from, next);
            Backup backup = backup(filesDir, live, reason, now);
            if (live.exists() && !live.renameTo(old)) throw new IOException("cannot move the saves aside");
            if (!next.renameTo(live)) {
                old.renameTo(live);
                throw new IOException("cannot put the new saves in place");
            }
            delete(old);
            return backup;
        }
    }

    /** Copies a save set into a new backup and keeps only the ten newest; null when it is empty. */
    static Backup backup(File filesDir, File root, String reason, long now) throws IOException {
        if (files(root).isEmpty()) return null;
        File dir = backupsDir(filesDir);
        File tmp = new File(dir, ".tmp-" + System.nanoTime());
        File done;
        long created = now;
        while ((done = new File(dir, created + "-" + reason)).exists()) created++;
        try {
            copy(root, new File(tmp, "saves"));
            JSONObject record = list(new File(tmp, "saves"));
            record.put("created", created).put("reason", reason)
                    .put("slots", slots(new File(tmp, "saves")).size());
            Files.write(new File(tmp, "backup.json").toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(done)) throw new IOException("cannot store the backup");
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            delete(tmp);
        }
        List<Backup> all = backups(dir);
        for (int i = KEEP; i < all.size(); i++) delete(all.get(i).dir);
        return new Backup(done, created, reason, slots(new File(done, "saves")).size());
    }

    /** The files of a save set, by name, without its list of files. */
    static List<File> files(File root) {
        List<File> out = new ArrayList<>();
        File[] children = root == null ? null : root.listFiles();
        if (children == null) return out;
        for (File child : children)
            if (child.isFile() && !child.getName().equals(MANIFEST)) out.add(child);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The list of files of a save set: name, size, time and SHA-256 of each. */
    static JSONObject list(File root) throws IOException {
        try {
            JSONArray files = new JSONArray();
            for (File file : files(root)) {
                try (InputStream in = new FileInputStream(file)) {
                    files.put(new JSONObject().put("name", file.getName()).put("size", file.length())
                            .put("time", file.lastModified()).put("sha256", sha256(in)));
                }
            }
            return new JSONObject().put("files", files);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Refuses a save set that does not match its list of files. */
    static void check(File root, JSONObject list) throws IOException {
        JSONObject actual = list(root);
        if (!print(actual).equals(print(list))) throw new Invalid("corrupt", null);
    }

    /** Identifies a save set by its files' names, sizes and contents; times are left out. */
    static String print(JSONObject list) {
        JSONArray files = list.optJSONArray("files");
        String[] lines = new String[files == null ? 0 : files.length()];
        for (int i = 0; i < lines.length; i++) {
            JSONObject file = files.optJSONObject(i);
            lines[i] = file == null ? "" : file.optString("name") + "\t" + file.optLong("size")
                    + "\t" + file.optString("sha256");
        }
        Arrays.sort(lines);
        return String.join("\n", lines);
    }

    static String sha256(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static JSONObject readJson(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Copies the files of a save set, keeping their times, which are the slots' times. */
    private static void copy(File from, File to) throws IOException {
        if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot create " + to);
        for (File file : files(from))
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }
}
