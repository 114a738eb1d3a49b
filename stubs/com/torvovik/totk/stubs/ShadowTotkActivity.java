package com.torvovik.totk.stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.torvovik.totk.UpdateRules;

/**
 * Stand-in for the native game behind TotkActivity's natives: the feedback channels come from
 * settings.env as the game reads them, and everything Java sends is recorded in {@link #calls},
 * one line per call. Named by class name, so it compiles before TotkActivity does; it is the
 * activity's shadow too, so it extends the loader stand-in.
 */
@Implements(className = "com.torvovik.totk.TotkActivity")
public class ShadowTotkActivity extends ShadowNativeActivity {
  public static final List<String> calls = new CopyOnWriteArrayList<>();

  /** Rumble 1 when TOTK_RUMBLE=1, motion 2 when TOTK_GYRO=1, the bits GameFeedback uses. */
  @Implementation
  protected static int nativeFeedbackEnabled() {
    var env = "\n" + UpdateRules.read(RuntimeEnvironment.getApplication().getFilesDir(), "settings.env") + "\n";
    return (env.contains("\nTOTK_RUMBLE=1\n") ? 1 : 0) | (env.contains("\nTOTK_GYRO=1\n") ? 2 : 0);
  }

  @Implementation
  protected static void nativeGameFocus(boolean activeUpdate, boolean liveInput) {
    calls.add("gameFocus " + activeUpdate + " " + liveInput);
  }

  @Implementation
  protected static void nativeGameInputFocus(boolean hasFocus) {
    calls.add("gameInputFocus " + hasFocus);
  }

  @Implementation
  protected static void nativeMotion(float ax, float ay, float az, float gx, float gy, float gz) {
    calls.add("motion " + ax + " " + ay + " " + az + " " + gx + " " + gy + " " + gz);
  }

  @Implementation
  protected static void nativeMotionLive(boolean live, String serial) {
    calls.add("motionLive " + live + " " + serial);
  }

  @Implementation
  protected static void nativeTextInputDone(long request, byte[] value) {
    calls.add("textInputDone " + request + " "
        + (value == null ? "null" : new String(value, StandardCharsets.UTF_8)));
  }

  @Implementation
  protected static void nativePresentTransformHint(long epoch, int hint) {
    calls.add("presentTransformHint " + epoch + " " + hint);
  }

  @Resetter
  public static void reset() {
    calls.clear();
  }
}
