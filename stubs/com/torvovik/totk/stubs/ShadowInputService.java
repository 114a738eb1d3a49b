package com.torvovik.totk.stubs;

import android.hardware.input.InputManagerGlobal;
import android.hardware.input.InputSensorInfo;
import android.os.CombinedVibration;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.vibrator.StepSegment;
import android.view.InputDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system input service's answers about a controller's own hardware, which
 * Robolectric leaves unanswered: a controller built with a vibrator has two rumble motors (ids 0
 * and 1) whose strength, 0..1, is kept in {@link #motors} while they run; no controller reports
 * motion sensors of its own, so motion comes from this device's sensors.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowInputService extends ShadowInputManagerGlobal {
  /** Running motor id to its strength; a cancel stops them all. */
  public static final Map<Integer, Float> motors = new ConcurrentHashMap<>();

  @Implementation
  protected int[] getVibratorIds(int deviceId) {
    InputDevice device = InputDevice.getDevice(deviceId);
    boolean rumble = device != null && ReflectionHelpers.<Boolean>getField(device, "mHasVibrator");
    return rumble ? new int[] {0, 1} : new int[0];
  }

  @Implementation
  protected void vibrate(int deviceId, CombinedVibration vibration, IBinder token) {
    motors.clear();
    if (vibration instanceof CombinedVibration.Mono) {
      float strength = strength(((CombinedVibration.Mono) vibration).getEffect());
      for (int id : getVibratorIds(deviceId)) motors.put(id, strength);
    } else if (vibration instanceof CombinedVibration.Stereo) {
      var effects = ((CombinedVibration.Stereo) vibration).getEffects();
      for (int i = 0; i < effects.size(); i++) motors.put(effects.keyAt(i), strength(effects.valueAt(i)));
    }
  }

  @Implementation
  protected void cancelVibrate(int deviceId, IBinder token) {
    motors.clear();
  }

  @Implementation
  protected boolean isVibrating(int deviceId) {
    return !motors.isEmpty();
  }

  @Implementation
  protected InputSensorInfo[] getSensorList(int deviceId) {
    return new InputSensorInfo[0];
  }

  /** The first step's amplitude; the game's rumble is one repeating step. */
  private static float strength(VibrationEffect effect) {
    var segments = ((VibrationEffect.Composed) effect).getSegments();
    return segments.isEmpty() ? 0 : ((StepSegment) segments.get(0)).getAmplitude();
  }

  @Resetter
  public static void reset() {
    ShadowInputManagerGlobal.reset();
    motors.clear();
  }
}
