/*
 * Hosts the native game and ties its Android-side helpers to the activity lifecycle: companion
 * presentation, save mirroring, game feedback, stick lights and an update prompt. onCreate builds
 * the helpers, onResume, onPause, onStop and the focus callbacks start and pause them, and
 * onDestroy closes them. The resumed and updateOpen flags gate both the lights and the focus flags
 * passed to native code, so an open update prompt suspends active game focus until its callback
 * clears updateOpen. Native code calls the public methods back to rumble, show text entry, report
 * errors, follow buffer transform hints and pick refresh rates.
 */
package com.torvovik.totk;

import android.os.Bundle;

import com.torvovik.totk.companion.CompanionContent;
import com.torvovik.totk.companion.CompanionNative;
import com.torvovik.totk.companion.PresentationController;
import com.torvovik.totk.setup.SaveMirror;
import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.setup.UpdatePrompt;

/** Native game activity that keeps itself on the main display. */
public final class TotkActivity extends android.app.NativeActivity {
  /**
   * Static, so it outlives a recreated activity in the same process; it is set before
   * Updates.check starts, so a later onCreate never starts a second check.
   */
  private static boolean updateChecked;

  private PresentationController companion;
  private BifrostBridge bifrost;
  private SaveMirror.Watcher saves;
  /**
   * Readers copy it into a local before the null check, so the check and the call use the same
   * instance even if onDestroy clears the field in between.
   */
  private volatile GameFeedback feedback;
  private android.view.AttachedSurfaceControl presentRoot;
  private android.view.AttachedSurfaceControl.OnBufferTransformHintChangedListener presentHintListener;
  /**
   * Epoch of the registered hint listener; 0 means no listener is registered.
   */
  private long presentEpoch;
  /**
   * resumed is true between onResume and onPause; updateOpen is true while the update prompt is
   * showing.
   */
  private boolean resumed, updateOpen;
  /**
   * Found update version still waiting to be shown; showUpdate clears it, so each found version is
   * prompted once.
   */
  private String updateVersion;
  /**
   * displayMoveRequested stops repeated GameLaunch.start calls while a move is pending;
   * settingsRequested holds a settings request until the game is on the main screen.
   */
  private boolean displayMoveRequested, settingsRequested;

  /**
   * Once on the main screen, the pending-move flag is reset and a held settings request is served;
   * off it, only the first call starts a move, and later calls do nothing until onMainScreen
   * reports true again.
   */
  private void ensureMainDisplay() {
    if (GameLaunch.onMainScreen(this)) {
      displayMoveRequested = false;
      if (settingsRequested) {
        settingsRequested = false;
        SetupActivity.openOnGame(this);
      }
    } else if (!displayMoveRequested) {
      displayMoveRequested = true;
      try {
        GameLaunch.start(this);
      } catch (RuntimeException e) {
        // Cleared on failure so the next resume, configuration change or new intent retries the
        // move.
        displayMoveRequested = false;
        android.util.Log.w("TotkGame", "Could not return the game task to the main display", e);
      }
    }
  }

  private static native int nativeFeedbackEnabled();
  private static native void nativeGameFocus(boolean activeUpdate, boolean liveInput);
  private static native void nativeGameInputFocus(boolean hasFocus);
  static native void nativeMotion(float ax, float ay, float az, float gx, float gy, float gz);
  static native void nativeMotionLive(boolean live, String serial);
  private static native void nativeTextInputDone(long request, byte[] value);
  private static native void nativePresentTransformHint(long epoch, int hint);

  public int feedbackHardware() {
    return GameFeedback.hardware(this);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (resumed) ensureMainDisplay();
    // Tells the companion which display this activity now sits on.
    if (companion != null && getDisplay() != null) companion.onDisplayChanged(getDisplay().getDisplayId());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A settings request may also start the game afresh; onResume then opens them.
    settingsRequested = getIntent().getBooleanExtra("com.torvovik.totk.OPEN_SETTINGS", false);
    if (CompanionContent.available(this)) {
      companion = new PresentationController(this, new CompanionNative());
    }
    saves = SaveMirror.Watcher.start(this);
    // Zero channels means no GameFeedback is created, so every feedback call below is skipped.
    int feedbackChannels = nativeFeedbackEnabled();
    if (feedbackChannels != 0 && !isFinishing()) {
      feedback = new GameFeedback(this, feedbackChannels);
    }
    android.content.SharedPreferences prefs = getSharedPreferences("warriors_companion", MODE_PRIVATE);
    // Both preferences default to on when never stored.
    BifrostBridge.syncScreenBrightness = prefs.getBoolean("stick_screen_sync", true);
    BifrostBridge.setEnabled(prefs.getBoolean("stick_lights", true));
    if (!isFinishing()) bifrost = BifrostBridge.create(this);
    // Check for updates once per process.
    if (!updateChecked) {
      updateChecked = true;
      // The callback arrives on the main thread with a version or null; a null leaves
      // updateVersion null, so showUpdate does nothing, and a version found while paused is shown
      // by the showUpdate call in onResume.
      Updates.check(this, version -> {
        updateVersion = version;
        showUpdate();
      });
    }
  }

  @Override
  protected void onDestroy() {
    // Epoch 0 removes the transform hint listener before the window goes away.
    updatePresentPrerotate(0);
    if (companion != null) {
      companion.close();
      companion = null;
    }
    if (saves != null) {
      saves.close(1500);
      saves = null;
    }
    if (feedback != null) {
      feedback.close();
      feedback = null;
    }
    if (bifrost != null) {
      bifrost.close();
      bifrost = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // OR-ed in so a pending settings request survives a later intent that lacks the extra.
    settingsRequested |= intent.getBooleanExtra("com.torvovik.totk.OPEN_SETTINGS", false);
    ensureMainDisplay();
  }

  @Override
  protected void onPause() {
    resumed = false;
    var active = feedback;
    if (active != null) active.pause();
    if (bifrost != null) bifrost.pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    ensureMainDisplay();
    var active = feedback;
    if (active != null) active.resume();
    // An open update prompt keeps the lights paused; they restart when it closes.
    if (bifrost != null && !updateOpen) bifrost.start();
    showUpdate();
  }

  @Override
  protected void onStop() {
    if (saves != null) saves.flush();
    if (bifrost != null) bifrost.pause();
    super.onStop();
  }

  @Override
  public void onTopResumedActivityChanged(boolean topResumedActivity) {
    super.onTopResumedActivityChanged(topResumedActivity);
    nativeGameInputFocus(topResumedActivity);
    if (companion != null) companion.ownerTopResumed(topResumedActivity);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The game counts as focused only when secondScreen reports a single screen. Feedback and
    // lights are toggled only in that case.
    int screens = PresentationController.secondScreen(this, getDisplay());
    boolean oneScreen = screens == android.view.Display.DEFAULT_DISPLAY;
    // activeUpdate is false while the update prompt is open; liveInput is true with a single
    // screen or while the prompt is open.
    nativeGameFocus(hasFocus && !updateOpen, oneScreen || updateOpen);
    var active = feedback;
    if (oneScreen && active != null) {
      if (hasFocus && resumed) active.resume();
      else active.pause();
    }
    if (oneScreen && bifrost != null) {
      if (hasFocus && resumed && !updateOpen) bifrost.start();
      else bifrost.pause();
    }
  }

  public void rumble(int lowFrequency, int highFrequency) {
    var active = feedback;
    if (active != null) active.rumble(lowFrequency, highFrequency);
  }

  private void showUpdate() {
    // Returns with updateVersion still set when not resumed or the prompt is already open, so a
    // later onResume shows it.
    if (!resumed || updateVersion == null || updateOpen || isFinishing()) return;
    var version = updateVersion;
    updateVersion = null;
    updateOpen = true;
    // Same flags onWindowFocusChanged sends while updateOpen is true: no active update, live input
    // kept.
    nativeGameFocus(false, true);
    if (bifrost != null) bifrost.pause();
    UpdatePrompt.show(this, version, openMenu -> {
      updateOpen = false;
      // Lights restart only if still resumed; otherwise onResume starts them.
      if (bifrost != null && resumed) bifrost.start();
      if (openMenu) {
        try {
          startActivity(new android.content.Intent()
              .setClassName(this, "com.torvovik.totk.setup.UpdateEntryActivity")
              .setAction(android.content.Intent.ACTION_VIEW));
        } catch (RuntimeException e) {
          android.util.Log.w("TotkGame", "Could not open the update menu", e);
        }
      }
      // Re-apply the current window focus once the prompt is gone.
      boolean secondaryDisplay = PresentationController.secondScreen(this, getDisplay()) != android.view.Display.DEFAULT_DISPLAY;
      // Matches onWindowFocusChanged with updateOpen false: live input only when secondScreen
      // reports the default display.
      nativeGameFocus(hasWindowFocus(), !secondaryDisplay);
    });
  }

  /** Opens the setup menu to report a game error. */
  public void showGameError(String cause) {
    try {
      startActivity(new android.content.Intent()
          .setClassName(this, "com.torvovik.totk.setup.SetupActivity")
          .putExtra(SetupActivity.EXTRA_GAME_ERROR, cause));
    } catch (RuntimeException e) {
      android.util.Log.w("TotkGame", "could not open the menu for a game error", e);
    }
  }

  /** Shows a text entry and returns its UTF-8 result, or null, to native code. */
  public void showTextInput(long request, String title, String value, int maximumBytes,
      int starter, boolean reusableName, boolean originalLocation, int minimumBytes) {
    // A null result, such as a cancelled entry, reaches native code as a null byte array; the
    // request id is passed back unchanged so native code can match the answer.
    TextEntry.show(this, title, value, new TextRules(maximumBytes, starter, originalLocation,
        minimumBytes), reusableName, text ->
        nativeTextInputDone(request, text == null ? null : text.getBytes(
            java.nio.charset.StandardCharsets.UTF_8)));
  }

  /**
   * Registers for buffer transform hints of the window's root surface for the given epoch and
   * reports them to native code; epoch 0 unregisters. A hint of -1 means none is available.
   */
  public void updatePresentPrerotate(long epoch) {
    // Repeating the current epoch is a no-op; any other call first removes the old listener, so at
    // most one listener is registered.
    if (epoch != 0 && presentRoot != null && presentEpoch == epoch) return;
    if (presentRoot != null && presentHintListener != null) {
      presentRoot.removeOnBufferTransformHintChangedListener(presentHintListener);
    }
    presentRoot = null;
    presentHintListener = null;
    presentEpoch = 0;
    if (epoch == 0) return;
    var decor = getWindow().getDecorView();
    // getRootSurfaceControl is only asked for while the decor view is attached; otherwise -1 is
    // reported and nothing is stored, so a later call with the same epoch tries again.
    var root = (decor.isAttachedToWindow() ? decor.getRootSurfaceControl() : null);
    if (root == null) {
      android.util.Log.w("TotkPresent", "Pre-rotation deferred: no attached root");
      nativePresentTransformHint(epoch, -1);
      return;
    }
    presentRoot = root;
    presentEpoch = epoch;
    // The listener reports only while its root and epoch are still current, so one left over from
    // an earlier registration stays silent.
    presentHintListener = hint -> {
      if (presentRoot == root && presentEpoch == epoch) nativePresentTransformHint(epoch, hint);
    };
    try {
      root.addOnBufferTransformHintChangedListener(presentHintListener);
      // The current hint is sent at once; the listener covers later changes.
      nativePresentTransformHint(epoch, root.getBufferTransformHint());
    } catch (RuntimeException e) {
      android.util.Log.w("TotkPresent", "Pre-rotation hint unavailable; retaining identity", e);
      // On failure registration is undone and -1 is reported, leaving the same state as having no
      // root.
      root.removeOnBufferTransformHintChangedListener(presentHintListener);
      presentRoot = null;
      presentHintListener = null;
      presentEpoch = 0;
      nativePresentTransformHint(epoch, -1);
    }
  }

  /**
   * Returns a refresh rate of the window's display matching the requested one, or the highest
   * one for -1; 0 when none fits, leaving the current policy in place.
   */
  public float selectFrameRateHint(int fps) {
    // Example: with modes of 60 and 120 Hz, fps 60 returns 60, fps -1 returns 120, and fps 0 or -5
    // returns 0 after the warning.
    var display = getWindow().getDecorView().getDisplay();
    float selected = 0;
    var empty = fps <= 0 && fps != -1;
    if (!empty && display != null) {
      for (var mode : display.getSupportedModes()) {
        float rate = mode.getRefreshRate();
        // Skips NaN, infinite and non-positive rates reported by a mode.
        if (!Float.isFinite(rate) || rate <= 0) continue;
        if (fps == -1) selected = Math.max(selected, rate);
        else if (Math.abs((double) rate - fps) <= .01) return fps;
      }
    }
    // Only the fps -1 path can reach here with a rate; an exact request either returned inside the
    // loop or falls through to 0.
    if (selected > 0) return selected;
    android.util.Log.w("TotkPerf", "TOTK_FRAME_RATE_HINT_HZ=" + (fps == -1 ? "max" : fps)
        + " refused: " + (display == null
            ? "window has no display" : "not advertised by window display " + display.getDisplayId())
        + "; retaining existing policy");
    return 0;
  }
}
