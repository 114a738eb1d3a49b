package com.torvovik.totk.stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import com.torvovik.totk.TotkActivity;
import com.torvovik.totk.companion.CompanionState;
import com.torvovik.totk.setup.GameBuild;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the native game's process as the menu sees it, and for the game's answer to the
 * menu's close request, which the engine writes (no Java code does). While the game runs, the
 * package's own process is listed as running. Every 100 ms the game reads state/close-request:
 * while it is saving (state/save-busy exists) it answers "saving" in state/close-response;
 * otherwise it exits: its activity finishes and its process is gone. A save (Launch's SAVE_BUSY,
 * then SAVE_DONE) holds state/save-busy while the game writes its save file.
 *
 * <p>Once the game's window is attached, an engine thread makes the game's calls into Java listed
 * in {@link #script} (Launch's -Dlaunch.game), in order, ';'-separated: text|request|title|value|
 * max|min (showTextInput, then waits for its answer), error|cause (showGameError), rumble|low|high,
 * fps|n (selectFrameRateHint; its answer is recorded as "frameRateHint n rate"), prerotate|epoch
 * (updatePresentPrerotate), state|word|value (a companion state word by its CompanionState name,
 * e.g. life, menu_open, which the lights follow) and sleep|ms (on the device's clock).
 */
public final class GameProcess {
  private GameProcess() {}

  /** The game's calls into Java; the first game to start plays them once. None by default. */
  public static String script = "";
  /** While the engine makes its calls, not waiting for an answer: the device is not yet settled. */
  public static volatile boolean busy;

  /** The game begins a save. */
  public static void saveBusy(Context app) {
    try {
      new File(app.getFilesDir(), "state").mkdirs();
      Files.write(new File(app.getFilesDir(), "state/save-busy").toPath(), new byte[0]);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The game has written its save file to the first slot, and its save is over. */
  public static void saveDone(Context app) {
    File slot = new File(app.getFilesDir(), "saves/" + GameBuild.SAVE_SLOT_NAMES.split(",")[0]);
    try {
      slot.getParentFile().mkdirs();
      Files.write(slot.toPath(), ("saved " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
      Files.deleteIfExists(new File(app.getFilesDir(), "state/save-busy").toPath());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The engine's loop, started when NativeActivity loads the game into its activity. */
  static void start(Activity game) {
    ActivityManager manager = game.getSystemService(ActivityManager.class);
    shadowOf(manager).setProcesses(Collections.singletonList(
        new ActivityManager.RunningAppProcessInfo(game.getPackageName(), Process.myPid(), null)));
    File state = new File(game.getFilesDir(), "state");
    Handler main = new Handler(Looper.getMainLooper());
    main.post(new Runnable() {
      @Override
      public void run() {
        View window = game.getWindow().peekDecorView();
        if (!script.isEmpty() && window != null && window.isAttachedToWindow()) {
          String calls = script;
          script = "";
          busy = true;
          Thread engine = new Thread(() -> play((TotkActivity) game, calls), "engine");
          engine.setDaemon(true);
          engine.start();
        }
        File request = new File(state, "close-request");
        try {
          if (request.isFile() && new File(state, "save-busy").exists()) {
            String id = new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(state, "close-response").toPath(),
                (id + "\nsaving").getBytes(StandardCharsets.UTF_8));
          } else if (request.isFile()) {
            game.finish();
          }
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
        if (game.isFinishing()) shadowOf(manager).setProcesses(Collections.emptyList());
        else main.postDelayed(this, 100);
      }
    });
  }

  private static void play(TotkActivity game, String script) {
    try {
      for (String call : script.split(";")) {
        String[] part = call.trim().split("\\|", -1);
        switch (part[0]) {
          case "text":
            game.showTextInput(Long.parseLong(part[1]), part[2], part[3], Integer.parseInt(part[4]), 0, false, false,
                Integer.parseInt(part[5]));
            // The game waits for its answer before it goes on.
            busy = false;
            while (ShadowTotkActivity.calls.stream().noneMatch(c -> c.startsWith("textInputDone " + part[1] + " "))) {
              Thread.sleep(50);
            }
            busy = true;
            break;
          case "error": game.showGameError(part[1]); break;
          case "rumble": game.rumble(Integer.parseInt(part[1]), Integer.parseInt(part[2])); break;
          case "fps":
            ShadowTotkActivity.calls.add("frameRateHint " + part[1] + " " + game.selectFrameRateHint(Integer.parseInt(part[1])));
            break;
          case "prerotate": game.updatePresentPrerotate(Long.parseLong(part[1])); break;
          case "state":
            int word = CompanionState.class.getField(part[1].toUpperCase(Locale.ROOT)).getInt(null);
            ShadowCompanionNative.state[word] = Long.parseLong(part[2]);
            break;
          case "sleep":
            long end = SystemClock.uptimeMillis() + Long.parseLong(part[1]);
            while (SystemClock.uptimeMillis() < end) Thread.sleep(10);
            break;
          default: throw new IllegalArgumentException("Unknown game call " + call);
        }
      }
    } catch (InterruptedException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    } finally {
      busy = false;
    }
  }
}
