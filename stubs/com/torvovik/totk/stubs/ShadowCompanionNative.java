package com.torvovik.totk.stubs;

import android.os.SystemClock;

import com.torvovik.totk.setup.GameBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game engine's companion side (libtotk's CompanionNative natives). It answers
 * as a running game does: enabled; state words and telemetry that follow the game (the words
 * tests set, READY and in game at first; the menu open while the game's activity is paused, as
 * NativeActivity tells the engine; saving while state/save-busy exists; the last save's age from
 * the save file's time and the saves seen since the start; 60 frames a second while it runs);
 * and capture frames drawn here (a round minimap, an objective bar, a left HUD of two blocks),
 * the frames only while Java has capture on. It records what Java sends: the page, the stream
 * mode of each slot, capture on/off, the overlay mode, cover log lines and aborts.
 */
@Implements(className = "com.torvovik.totk.companion.CompanionNative")
public class ShadowCompanionNative {
  /** The cover switch the engine reports; off, as by default. */
  public static boolean cover;
  public static int page;
  /** The game's state words but the page; tests change them as the game moves on. */
  public static final long[] state = new long[8];
  /** Stream mode by slot (minimap, objective, HUD); -1 until Java sets one. */
  public static final int[] streamModes = new int[3];
  public static boolean capture;
  public static int overlayMode;
  public static int aborts;
  public static final List<String> coverLog = new ArrayList<>();
  private static int candidate;
  private static int frame;
  /** Whether NativeActivity told the engine the game paused; it runs from the start till then. */
  private static volatile boolean paused;
  /** Milliseconds the game ran before its last resume, and when that was. */
  private static long ran, resumedAt;
  /** The save file's time when last read (-1 before that), and the saves written since. */
  private static long savedAt;
  private static int saves;

  /** Back to a fresh engine; tests call it, since Robolectric resets only its own shadows. */
  public static void reset() {
    cover = false;
    page = -1;
    System.arraycopy(new long[] {5, 1, 0, 1, 12, 20, 0, 16}, 0, state, 0, 8);
    Arrays.fill(streamModes, -1);
    capture = false;
    overlayMode = 1;
    aborts = 0;
    coverLog.clear();
    candidate = 0;
    frame = 0;
    paused = false;
    ran = 0;
    resumedAt = SystemClock.uptimeMillis();
    savedAt = -1;
    saves = 0;
  }

  /** NativeActivity's onResume and onPause reach the engine here. */
  static synchronized void resumed(boolean on) {
    long now = SystemClock.uptimeMillis();
    if (!paused) ran += now - resumedAt;
    resumedAt = now;
    paused = !on;
  }

  static {
    reset();
  }

  @Implementation
  protected static boolean nativeEnabled() {
    return true;
  }

  @Implementation
  protected static void nativePage(int p) {
    page = p;
  }

  /**
   * At first [status READY, in game, menu closed, tablet owned, life 12, max life 20, page, age 16 ms];
   * the menu counts as open while the game is paused.
   */
  @Implementation
  protected static boolean nativeState(long[] out) {
    if (out == null || out.length < 8) return false;
    System.arraycopy(state, 0, out, 0, 8);
    if (paused) out[2] = 1;
    out[6] = page;
    return true;
  }

  @Implementation
  protected static boolean nativeCoverEnabled() {
    return cover;
  }

  @Implementation
  protected static String nativeCoverSetting() {
    return cover ? "on" : "off";
  }

  @Implementation
  protected static void nativeCoverLog(String message) {
    coverLog.add(message);
  }

  /**
   * Status, in game and paused as the state words say; no movie; saving while state/save-busy
   * exists, else safe to write; the saves made and the last one's age in seconds (-1 without a
   * save file); the frames run, 60 fps while running; no pins.
   */
  @Implementation
  protected static synchronized String warriorsDetailNative(int[] iv, float[] fv) {
    Arrays.fill(iv, 0);
    Arrays.fill(fv, 0f);
    long[] words = new long[8];
    nativeState(words);
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    boolean saving = new File(files, "state/save-busy").exists();
    long time = new File(files, "saves/" + GameBuild.SAVE_SLOT_FILE).lastModified();
    if (savedAt >= 0 && time > savedAt) saves++;
    savedAt = time;
    iv[0] = (int) words[0];
    iv[1] = (int) words[1];
    iv[2] = saving ? 0 : 1;
    iv[4] = (int) words[2];
    iv[5] = saving ? 1 : 0;
    iv[6] = 1;
    iv[12] = (int) ((ran + (paused ? 0 : SystemClock.uptimeMillis() - resumedAt)) * 60 / 1000);
    iv[13] = saves;
    iv[14] = time == 0 ? -1 : (int) ((System.currentTimeMillis() - time) / 1000);
    iv[19] = -1;
    fv[4] = paused ? 0f : 60f;
    fv[5] = paused ? 0f : 1000f / 60;
    return "";
  }

  @Implementation
  protected static void warriorsMinimapEnableNative(boolean on) {
    capture = on;
  }

  @Implementation
  protected static int warriorsMinimapCycleNative() {
    candidate = (candidate + 1) % 3;
    return candidate;
  }

  /** A 256 px disc, opaque inside and clear outside, so it is premultiplied as it stands. */
  @Implementation
  protected static int warriorsMinimapNative(byte[] rgba, int[] meta) {
    if (!capture) return 0;
    int size = 256;
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        int dx = x - size / 2, dy = y - size / 2;
        boolean in = dx * dx + dy * dy < size * size / 4;
        pixel(rgba, (y * size + x) * 4, in ? 0x2e : 0, in ? 0x6b : 0, in ? 0x5a : 0, in ? 255 : 0);
      }
    }
    meta[0] = size;
    meta[1] = size;
    meta[2] = ++frame;
    meta[3] = 3;
    meta[4] = candidate;
    return 1;
  }

  /** A 576x96 opaque bar with a light band in the middle. */
  @Implementation
  protected static int warriorsObjectiveNative(byte[] rgba, int[] meta) {
    if (!capture) return 0;
    int w = 576, h = 96;
    for (int y = 0; y < h; y++) {
      int v = y > 40 && y < 56 ? 0xe8 : 0x20;
      for (int x = 0; x < w; x++) pixel(rgba, (y * w + x) * 4, v, v, v, 255);
    }
    return frame(meta, w, h);
  }

  /** Two opaque blocks 88 px apart on a clear 320x480 field: two HUD clusters. */
  @Implementation
  protected static int warriorsLeftHudNative(byte[] rgba, int[] meta) {
    if (!capture) return 0;
    int w = 320, h = 480;
    for (int y = 0; y < h; y++) {
      boolean row = (y >= 16 && y < 112) || (y >= 200 && y < 320);
      for (int x = 0; x < w; x++) {
        boolean in = row && x >= 16 && x < 288;
        pixel(rgba, (y * w + x) * 4, in ? 0xd8 : 0, in ? 0xc0 : 0, in ? 0x8a : 0, in ? 255 : 0);
      }
    }
    return frame(meta, w, h);
  }

  @Implementation
  protected static void warriorsStreamModeNative(int mode, int slot) {
    if (slot >= 0 && slot < streamModes.length) streamModes[slot] = mode;
  }

  /** -1 asks for the current mode; anything else sets it. */
  @Implementation
  protected static int overlaySetModeNative(int requested) {
    if (requested >= 0) overlayMode = requested;
    return overlayMode;
  }

  @Implementation
  protected static void warriorsAbortNative() {
    aborts++;
  }

  private static int frame(int[] meta, int w, int h) {
    meta[0] = w;
    meta[1] = h;
    meta[2] = ++frame;
    meta[3] = 1;
    return 1;
  }

  private static void pixel(byte[] rgba, int at, int r, int g, int b, int a) {
    rgba[at] = (byte) r;
    rgba[at + 1] = (byte) g;
    rgba[at + 2] = (byte) b;
    rgba[at + 3] = (byte) a;
  }
}
