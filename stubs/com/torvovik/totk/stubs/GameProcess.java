package com.torvovik.totk.stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import com.torvovik.totk.setup.GameBuild;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the native game's process as the menu sees it, and for the game's answer to the
 * menu's close request, which the engine writes (no Java code does). While the game runs, the
 * package's own process is listed as running. Every 100 ms the game reads state/close-request:
 * while it is saving (state/save-busy exists) it answers "saving" in state/close-response;
 * otherwise it exits: its activity finishes and its process is gone. A save (Launch's SAVE_BUSY,
 * then SAVE_DONE) holds state/save-busy while the game writes its save file.
 */
public final class GameProcess {
  private GameProcess() {}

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
}
