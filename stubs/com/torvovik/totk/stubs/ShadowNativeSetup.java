package com.torvovik.totk.stubs;

import com.torvovik.totk.setup.GameBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native setup engine (libtotk_setup) behind NativeSetup's natives, doing its
 * jobs plainly on the JVM. Inputs come as paths or as descriptors, read through /proc/self/fd.
 * - inspect: per role of the route, whether the named files can be read and fit the role.
 * - run: for each requested stage (all, skipping those done, when none are named): code copies
 *   main, sdk and subsdk0 of the ExeFS to rewritten/; romfs joins the RomFS parts into
 *   extracted/.../romfs.bin, which has this build's fixed RomFS size (the parts, then a sparse
 *   tail); index writes game-data/.../runtime-tables.bin and, when romfs.bin is a RomFS image,
 *   runtime-index.bin beside it (each file's offset, size and path, from the image's own tables);
 *   fonts only checks the RomFS; shaders packs one seed module per code file into seed.vkpack;
 *   companion writes companion/index.json, or is skipped as asked. Each stage is recorded in install.json and logged to logs/stage.log. On the
 *   containers route, code and romfs first check the keys file for a header_key line (else
 *   bad_keys), then read the base and the update as PFS0 archives (the NSP layout; no NCA layer
 *   or decryption here), the update's entries over the base's, as the ExeFS and RomFS inputs.
 * - move: the game data to another folder, linked where both share a file system, else copied;
 *   the source stays. removeGameData deletes only the game data.
 * - cancel: the running run or move answers code "cancelled" at its next step.
 * - die (not the engine's: the process ending): a running run or move ends at its next step and
 *   never answers.
 */
@Implements(className = "com.torvovik.totk.setup.NativeSetup")
public class ShadowNativeSetup {
  private static final String PROGRESS = "com.torvovik.totk.setup.NativeSetup$Progress";
  private static final String VERSION = GameBuild.VERSION;
  private static final String[] STAGES = {"code", "romfs", "index", "fonts", "shaders", "companion"};
  private static final String[] PLAYABLE = {"code", "romfs", "index", "fonts", "shaders"};
  private static final List<String> CODE = Arrays.asList("main", "sdk", "subsdk0");
  /** Everything the engine writes under a game dir. */
  private static final String[] DATA = {"install.json", ".import", "rewritten", "game-data",
      "extracted", "shaders", "companion", "logs"};
  private static final String ROMFS = "extracted/" + VERSION + "/romfs/romfs.bin";
  /** Where the containers' files are unpacked during a run. */
  private static final String UNPACKED = "extracted/containers";
  private static final int CHUNK = 8 << 20;

  private static volatile boolean cancelled;
  /** Threads of a process that died, still inside a call: each ends at its next step, unanswered. */
  private static final Set<Thread> dead = ConcurrentHashMap.newKeySet();

  /** A failed step and the engine's code for it. */
  private static final class Failure extends Exception {
    final String code;

    Failure(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** The app's process dies (Launch's RESTART): a run or move in progress never answers. */
  public static void die() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().equals(ShadowNativeSetup.class.getName())) dead.add(thread.getKey());
      }
    }
    try {
      for (Thread thread : dead) thread.join(10000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    dead.clear();
  }

  @Implementation
  protected static void cancel() {
    cancelled = true;
  }

  @Implementation
  protected static String inspect(String request) throws JSONException {
    JSONObject req = new JSONObject(request);
    JSONObject inputs = req.optJSONObject("inputs");
    JSONArray items = new JSONArray();
    JSONArray need = new JSONArray();
    boolean ok = true;
    for (String role : roles(req.optString("route"))) {
      JSONArray files = inputs == null ? null : inputs.optJSONArray(role);
      if (files == null || files.length() == 0) {
        need.put(role);
        ok = false;
        continue;
      }
      String problem = problem(role, files);
      ok &= problem == null;
      items.put(new JSONObject().put("role", role).put("ok", problem == null)
          .put("problem", problem == null ? JSONObject.NULL : problem)
          .put("what", problem != null ? JSONObject.NULL
              : files.length() > 1 ? files.length() + " parts" : "Looks good"));
    }
    return new JSONObject().put("ok", ok).put("items", items).put("need", need).toString();
  }

  private static String problem(String role, JSONArray files) throws JSONException {
    long bytes = 0;
    List<String> names = new ArrayList<>();
    for (int i = 0; i < files.length(); i++) {
      File file = source(files.getJSONObject(i));
      if (!file.canRead()) return "Cannot be read";
      bytes += file.length();
      names.add(files.getJSONObject(i).optString("name"));
    }
    switch (role) {
      case "romfs":
        return bytes > GameBuild.ROMFS_SIZE ? "Larger than this game's RomFS" : null;
      case "exefs":
        return names.containsAll(CODE) ? null : "Needs main, sdk and subsdk0";
      case "base":
        return names.get(0).matches("(?i).*\\.(xci|nsp)") ? null : "Not an XCI or NSP";
      case "update":
        return names.get(0).matches("(?i).*\\.nsp") ? null : "Not an NSP";
      default:
        return names.get(0).endsWith(".keys") ? null : "Not a keys file";
    }
  }

  @Implementation
  protected static String run(String request, @ClassName(PROGRESS) Object progress) throws JSONException {
    JSONObject req = new JSONObject(request);
    File game = new File(req.getString("gameDir"));
    JSONObject record = readJson(new File(game, "install.json"));
    JSONObject stages = record.optJSONObject("stages") != null ? record.getJSONObject("stages") : new JSONObject();
    String route = req.optString("route").isEmpty() ? record.optString("route") : req.optString("route");
    JSONArray asked = req.optJSONArray("stages");
    String stage = "";
    try {
      for (String name : STAGES) {
        if (asked != null ? !asked.join(",").contains("\"" + name + "\"")
            : stages.optJSONObject(name) != null && stages.getJSONObject(name).optBoolean("done")) continue;
        stage = name;
        boolean skip = name.equals("companion") && req.optBoolean("skipCompanion");
        new File(game, "logs/" + name + ".log").delete();
        report(progress, name, 0, 0, "");
        try {
          if (cancelled) throw new Failure("cancelled", "cancelled before " + name);
          int variants = skip ? 0 : perform(name, req, game, progress);
          stages.put(name, new JSONObject().put("done", !skip).put("skipped", skip).put("variants", variants));
          write(game, route, stages);
        } catch (IOException e) {
          throw new Failure("io", e.toString());
        }
        report(progress, name, 0, 0, skip ? "skipped" : "done");
      }
      return new JSONObject().put("ok", true).put("stage", stage).toString();
    } catch (Failure failure) {
      report(progress, stage, 0, 0, "failed");
      stages.put(stage, new JSONObject().put("done", false).put("code", failure.code)
          .put("error", failure.getMessage()));
      try {
        log(game, stage, "failed: " + failure.code + ": " + failure.getMessage());
        write(game, route, stages);
      } catch (IOException ignored) {
        // the result still tells the failure
      }
      return result(stage, failure);
    } finally {
      delete(new File(game, UNPACKED));
      cancelled = false;
    }
  }

  /** The containers' files as the decrypted route's inputs, unpacked into dir. */
  private static JSONObject unpack(JSONObject inputs, File dir) throws IOException, JSONException, Failure {
    JSONArray keys = inputs.optJSONArray("keys");
    if (keys == null || keys.length() == 0) throw new Failure("missing_input", "no keys file");
    boolean header = false;
    for (String line : Files.readAllLines(source(keys.getJSONObject(0)).toPath(), StandardCharsets.UTF_8))
      header |= line.matches("\\s*header_key\\s*=\\s*\\p{XDigit}{64}\\s*");
    if (!header) throw new Failure("bad_keys", keys.getJSONObject(0).optString("name") + " has no header_key");
    Map<String, File> files = new TreeMap<>();
    for (String role : new String[]{"base", "update"}) {
      JSONArray picked = inputs.optJSONArray(role);
      if (picked == null || picked.length() == 0) throw new Failure("missing_input", "no " + role);
      pfs0(source(picked.getJSONObject(0)), role, dir, files);
    }
    JSONObject out = new JSONObject().put("exefs", new JSONArray()).put("romfs", new JSONArray());
    for (Map.Entry<String, File> file : files.entrySet()) {
      String name = file.getKey();
      JSONObject item = new JSONObject().put("name", name).put("path", file.getValue().getPath());
      if (CODE.contains(name)) out.getJSONArray("exefs").put(item);
      else if (name.startsWith("romfs")) out.getJSONArray("romfs").put(item);
    }
    return out;
  }

  /**
   * Writes a PFS0 archive's files to dir/role/ and names them in files. Layout: "PFS0", count,
   * string table size, reserved; 24-byte entries (data offset, size, name offset, reserved); the
   * names; the data.
   */
  private static void pfs0(File archive, String role, File dir, Map<String, File> files)
      throws IOException, Failure {
    try (FileChannel in = FileChannel.open(archive.toPath())) {
      ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
      in.read(head, 0);
      int count = head.getInt(4);
      int strings = head.getInt(8);
      if (head.getInt(0) != 0x30534650 || count < 0 || strings < 0 || 16L + 24L * count + strings > in.size())
        throw new Failure("hash_mismatch", role + " is not a PFS0 archive");
      ByteBuffer table = ByteBuffer.allocate(24 * count + strings).order(ByteOrder.LITTLE_ENDIAN);
      in.read(table, 16);
      long data = 16L + table.capacity();
      for (int i = 0; i < count; i++) {
        long offset = table.getLong(24 * i);
        long size = table.getLong(24 * i + 8);
        int at = 24 * count + table.getInt(24 * i + 16);
        if (at < 24 * count || at >= table.capacity())
          throw new Failure("hash_mismatch", role + " has a bad name table");
        int end = at;
        while (end < table.capacity() && table.get(end) != 0) end++;
        String name = new String(table.array(), at, end - at, StandardCharsets.UTF_8);
        File to = new File(dir, role + "/" + name);
        to.getParentFile().mkdirs();
        try (FileChannel out = FileChannel.open(to.toPath(), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
          for (long n = 0; n < size; ) {
            long moved = in.transferTo(data + offset + n, size - n, out);
            if (moved <= 0) throw new Failure("hash_mismatch", role + " is cut short in " + name);
            n += moved;
          }
        }
        files.put(name, to);
      }
    }
  }

  /** Does one stage; returns the shader variants it made. */
  private static int perform(String stage, JSONObject req, File game, Object progress)
      throws IOException, JSONException, Failure {
    JSONObject inputs = req.optJSONObject("inputs");
    if ((stage.equals("code") || stage.equals("romfs")) && "containers".equals(req.optString("route")))
      inputs = unpack(inputs, new File(game, UNPACKED));
    switch (stage) {
      case "code": {
        JSONArray files = inputs.optJSONArray("exefs");
        for (String module : CODE) {
          File from = null;
          for (int i = 0; files != null && i < files.length(); i++)
            if (module.equals(files.getJSONObject(i).optString("name"))) from = source(files.getJSONObject(i));
          if (from == null) throw new Failure("missing_input", "exefs has no " + module);
          log(game, stage, "reading " + module + " from " + from);
          File to = new File(game, "rewritten/" + VERSION + "/" + module + ".patched.bin");
          to.getParentFile().mkdirs();
          Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return 0;
      }
      case "romfs": {
        JSONArray files = inputs.optJSONArray("romfs");
        if (files == null || files.length() == 0) throw new Failure("missing_input", "no romfs parts");
        List<File> parts = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
          parts.add(source(files.getJSONObject(i)));
          total += parts.get(i).length();
          log(game, stage, "part " + (i + 1) + ": " + files.getJSONObject(i).optString("name"));
        }
        if (total > GameBuild.ROMFS_SIZE)
          throw new Failure("unsupported_version", "the parts hold " + total + " bytes, more than this version's RomFS");
        File to = new File(game, ROMFS);
        File partial = new File(to.getPath() + ".tmp");
        partial.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
          long done = 0;
          for (File part : parts) done = copy(part, out, done, stage, total, progress);
          out.setLength(GameBuild.ROMFS_SIZE);
        }
        Files.move(partial.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return 0;
      }
      case "index": {
        StringBuilder table = new StringBuilder();
        for (String name : new String[]{ROMFS, "rewritten/" + VERSION + "/main.patched.bin"}) {
          File file = need(game, name);
          table.append(name).append(' ').append(file.length()).append('\n');
        }
        save(new File(game, "game-data/" + VERSION + "/runtime-tables.bin"),
            table.toString().getBytes(StandardCharsets.UTF_8));
        runtimeIndex(game);
        return 0;
      }
      case "fonts":
        need(game, ROMFS);
        return 0;
      case "shaders": {
        // TOTKVKP1 pack: 32-byte header, 104-byte records, then 8 bytes of module data each.
        int count = CODE.size();
        long data = 32 + 104L * count;
        ByteBuffer pack = ByteBuffer.allocate((int) data + 8 * count).order(ByteOrder.LITTLE_ENDIAN);
        pack.put("TOTKVKP1".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(104)
            .putLong(count).putLong(pack.capacity());
        for (int i = 0; i < count; i++) {
          need(game, "rewritten/" + VERSION + "/" + CODE.get(i) + ".patched.bin");
          byte[] name = Arrays.copyOf((CODE.get(i) + ".spv").getBytes(StandardCharsets.US_ASCII), 84);
          pack.put(name).putInt(0).putLong(data + 8L * i).putLong(8);
        }
        for (int i = 0; i < count; i++) pack.putInt(0x07230203).putInt(0);
        save(new File(game, "shaders/" + VERSION + "/seed.vkpack"), pack.array());
        return count;
      }
      default:
        save(new File(game, "companion/index.json"), new JSONObject().put("version", VERSION)
            .toString().getBytes(StandardCharsets.UTF_8));
        return 0;
    }
  }

  /**
   * Writes runtime-index.bin beside romfs.bin: "TOTKRFS1", the file count, the names' offset, then
   * per file of the RomFS image its data offset in romfs.bin, size, name offset and length, then
   * the paths. The level-3 header (0x50 bytes) gives the directory and file tables' offsets and
   * sizes at 0x18/0x20 and 0x38/0x40 and the file data's offset at 0x48. A romfs.bin that is no
   * RomFS image gets no index.
   */
  private static void runtimeIndex(File game) throws IOException {
    File index = new File(new File(game, ROMFS).getParentFile(), "runtime-index.bin");
    Files.deleteIfExists(index.toPath());
    List<long[]> entries = new ArrayList<>();
    ByteArrayOutputStream names = new ByteArrayOutputStream();
    try (FileChannel in = FileChannel.open(new File(game, ROMFS).toPath())) {
      ByteBuffer head = table(in, 0, 0x50);
      if (head.getLong(0) != 0x50) return;
      walk(table(in, head.getLong(0x18), head.getLong(0x20)), table(in, head.getLong(0x38), head.getLong(0x40)),
          0, "", head.getLong(0x48), entries, names);
    }
    ByteBuffer out = ByteBuffer.allocate(24 + 24 * entries.size() + names.size()).order(ByteOrder.LITTLE_ENDIAN);
    out.put("TOTKRFS1".getBytes(StandardCharsets.US_ASCII)).putLong(entries.size()).putLong(24 + 24L * entries.size());
    for (long[] e : entries) out.putLong(e[0]).putLong(e[1]).putInt((int) e[2]).putInt((int) e[3]);
    save(index, out.put(names.toByteArray()).array());
  }

  /**
   * Lists the files of the directory entry at dir, then of its subdirectories. A directory entry
   * holds parent, sibling, first subdirectory, first file, hash link, name length, name; a file
   * entry parent, sibling, data offset (8 bytes), size (8), hash link, name length, name.
   */
  private static void walk(ByteBuffer dirs, ByteBuffer files, int dir, String path, long data,
                           List<long[]> entries, ByteArrayOutputStream names) {
    for (int file = dirs.getInt(dir + 12); file != -1; file = files.getInt(file + 4)) {
      byte[] name = (path + name(files, file + 28)).getBytes(StandardCharsets.UTF_8);
      entries.add(new long[]{data + files.getLong(file + 8), files.getLong(file + 16), names.size(), name.length});
      names.write(name, 0, name.length);
    }
    for (int sub = dirs.getInt(dir + 8); sub != -1; sub = dirs.getInt(sub + 4))
      walk(dirs, files, sub, path + name(dirs, sub + 20) + "/", data, entries, names);
  }

  /** The name whose length is at at, the name following it. */
  private static String name(ByteBuffer table, int at) {
    return new String(table.array(), at + 4, table.getInt(at), StandardCharsets.UTF_8);
  }

  private static ByteBuffer table(FileChannel in, long offset, long size) throws IOException {
    ByteBuffer table = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
    in.read(table, offset);
    return table;
  }

  @Implementation
  protected static String move(String request, @ClassName(PROGRESS) Object progress) throws JSONException {
    JSONObject req = new JSONObject(request);
    File from = new File(req.getString("from"));
    File to = new File(req.getString("to"));
    try {
      List<File> files = new ArrayList<>();
      for (String name : DATA) collect(new File(from, name), files);
      long total = 0;
      for (File file : files) total += file.length();
      to.mkdirs();
      if (!Files.getFileStore(from.toPath()).equals(Files.getFileStore(to.toPath()))
          && to.getUsableSpace() < total)
        throw new Failure("no_space", "needs " + total + " bytes, " + to.getUsableSpace() + " free");
      long done = 0;
      for (File file : files) {
        if (cancelled) throw new Failure("cancelled", "cancelled");
        File target = new File(to, from.toPath().relativize(file.toPath()).toString());
        target.getParentFile().mkdirs();
        Files.deleteIfExists(target.toPath());
        try {
          Files.createLink(target.toPath(), file.toPath());
          done += file.length();
        } catch (IOException | UnsupportedOperationException e) {
          try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            done = copy(file, out, done, "move", total, progress);
            out.setLength(file.length());
          }
        }
        if (target.length() != file.length()) throw new Failure("io", "verify failed: " + target);
        report(progress, "move", done, total, "");
      }
      report(progress, "move", total, total, "done");
      return new JSONObject().put("ok", true).put("stage", "move").put("to", to.getPath()).toString();
    } catch (Failure failure) {
      report(progress, "move", 0, 0, "failed");
      return result("move", failure);
    } catch (IOException e) {
      report(progress, "move", 0, 0, "failed");
      return result("move", new Failure("io", e.toString()));
    } finally {
      cancelled = false;
    }
  }

  @Implementation
  protected static String removeGameData(String dir) throws JSONException {
    List<String> left = new ArrayList<>();
    for (String name : DATA) {
      File top = new File(dir, name);
      delete(top);
      if (top.exists()) left.add(name);
    }
    return new JSONObject().put("ok", left.isEmpty())
        .put("message", left.isEmpty() ? "removed" : "not removed: " + String.join(", ", left)).toString();
  }

  private static void delete(File file) {
    File[] inner = file.listFiles();
    if (inner != null) for (File f : inner) delete(f);
    file.delete();
  }

  private static String[] roles(String route) {
    if (route.equals("decrypted")) return new String[]{"romfs", "exefs"};
    if (route.equals("containers")) return new String[]{"base", "update", "keys"};
    return new String[0];
  }

  /** A named input: its path, or its descriptor as this process sees it. */
  private static File source(JSONObject file) {
    return new File(file.has("path") ? file.optString("path") : "/proc/self/fd/" + file.optInt("fd", -1));
  }

  private static File need(File game, String name) throws Failure {
    File file = new File(game, name);
    if (!file.isFile()) throw new Failure("missing_input", name + " is not prepared");
    return file;
  }

  /** Copies from to out at done; chunks of zeros are left as holes, so sparse files stay small. */
  private static long copy(File from, RandomAccessFile out, long done, String stage, long total,
                           Object progress) throws IOException, Failure {
    byte[] chunk = new byte[CHUNK];
    byte[] zero = new byte[CHUNK];
    try (FileInputStream in = new FileInputStream(from)) {
      int n;
      while ((n = in.readNBytes(chunk, 0, CHUNK)) > 0) {
        if (cancelled) throw new Failure("cancelled", "cancelled");
        if (Arrays.mismatch(chunk, 0, n, zero, 0, n) >= 0) {
          out.seek(done);
          out.write(chunk, 0, n);
        }
        done += n;
        report(progress, stage, done, total, "");
      }
    }
    return done;
  }

  private static void collect(File file, List<File> into) {
    File[] inner = file.listFiles();
    if (inner == null) {
      if (file.isFile()) into.add(file);
      return;
    }
    for (File f : inner) collect(f, into);
  }

  private static void write(File game, String route, JSONObject stages) throws IOException, JSONException {
    boolean playable = true;
    for (String name : PLAYABLE)
      playable &= stages.optJSONObject(name) != null && stages.getJSONObject(name).optBoolean("done");
    JSONObject record = new JSONObject().put("format", 1).put("game", GameBuild.GAME)
        .put("version", VERSION).put("route", route).put("setup_version", 1)
        .put("playable", playable).put("stages", stages);
    save(new File(game, "install.json"), record.toString(2).getBytes(StandardCharsets.UTF_8));
  }

  private static void save(File file, byte[] bytes) throws IOException {
    file.getParentFile().mkdirs();
    File partial = new File(file.getPath() + ".tmp");
    Files.write(partial.toPath(), bytes);
    Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static void log(File game, String stage, String line) throws IOException {
    File log = new File(game, "logs/" + stage + ".log");
    log.getParentFile().mkdirs();
    Files.write(log.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
  }

  private static JSONObject readJson(File file) {
    try {
      return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      return new JSONObject();
    }
  }

  private static String result(String stage, Failure failure) {
    try {
      return new JSONObject().put("ok", false).put("stage", stage).put("code", failure.code)
          .put("message", failure.getMessage()).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls Progress.progress; the interface is package-private to the setup package. */
  private static void report(Object progress, String stage, long done, long total, String detail) {
    if (dead.contains(Thread.currentThread())) throw new ThreadDeath();
    try {
      java.lang.reflect.Method method = Class.forName(PROGRESS, false, progress.getClass().getClassLoader())
          .getDeclaredMethod("progress", String.class, long.class, long.class, String.class);
      method.setAccessible(true);
      method.invoke(progress, stage, done, total, detail);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
