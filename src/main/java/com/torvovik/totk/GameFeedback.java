package com.torvovik.totk;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

/**
 * The game's rumble and motion: on the controller when it has motors or a gyroscope of its own,
 * otherwise on this device. The controller is chosen again at each resume.
 */
final class GameFeedback implements SensorEventListener {
  /** Channel bits from nativeFeedbackEnabled, and hardware bits for feedbackHardware. */
  static final int RUMBLE = 1, MOTION = 2;

  private final Activity activity;
  private final int channels;
  private final float[] acceleration = new float[3];
  /** Guarded by this: rumble arrives from the game's threads. */
  private boolean live;
  private VibratorManager pad;
  private Vibrator device;
  private SensorManager sensors;
  private String serial;

  GameFeedback(Activity activity, int channels) {
    this.activity = activity;
    this.channels = channels;
  }

  static int hardware(Context context) {
    var controller = controller();
    var mask = 0;
    if ((controller != null && controller.getVibratorManager().getVibratorIds().length > 0)
        || context.getSystemService(VibratorManager.class).getDefaultVibrator().hasVibrator()) {
      mask |= RUMBLE;
    }
    if ((controller != null && gyroscope(controller.getSensorManager()) != null)
        || gyroscope(context.getSystemService(SensorManager.class)) != null) {
      mask |= MOTION;
    }
    return mask;
  }

  synchronized void resume() {
    if (live) return;
    live = true;
    var controller = controller();
    if ((channels & RUMBLE) != 0) {
      pad = controller != null && controller.getVibratorManager().getVibratorIds().length > 0
          ? controller.getVibratorManager() : null;
      device = pad == null ? activity.getSystemService(VibratorManager.class).getDefaultVibrator() : null;
    }
    if ((channels & MOTION) != 0) {
      var own = controller == null ? null : controller.getSensorManager();
      var fromController = own != null && gyroscope(own) != null;
      sensors = fromController ? own : activity.getSystemService(SensorManager.class);
      var gyroscope = gyroscope(sensors);
      if (gyroscope == null) {
        sensors = null;
        return;
      }
      serial = fromController ? controller.getDescriptor() : "device";
      var accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accelerometer != null) {
        sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
      }
      sensors.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
      TotkActivity.nativeMotionLive(true, serial);
    }
  }

  synchronized void pause() {
    if (!live) return;
    live = false;
    rumble(0, 0, true);
    pad = null;
    device = null;
    if (sensors != null) {
      sensors.unregisterListener(this);
      sensors = null;
      TotkActivity.nativeMotionLive(false, serial);
    }
  }

  void close() {
    pause();
  }

  /** Strengths run 0..65535 per motor; both 0 stops. Ignored while paused. */
  synchronized void rumble(int lowFrequency, int highFrequency) {
    if (live) rumble(lowFrequency, highFrequency, lowFrequency <= 0 && highFrequency <= 0);
  }

  private void rumble(int low, int high, boolean stop) {
    if (pad != null) {
      if (stop) {
        pad.cancel();
        return;
      }
      var ids = pad.getVibratorIds();
      // Two motors take the low and high parts apart; a single one takes the stronger.
      pad.vibrate(ids.length > 1
          ? CombinedVibration.startParallel().addVibrator(ids[0], effect(low))
              .addVibrator(ids[1], effect(high)).combine()
          : CombinedVibration.createParallel(effect(Math.max(low, high))));
    } else if (device != null) {
      if (stop) device.cancel();
      else device.vibrate(effect(Math.max(low, high)));
    }
  }

  /** Repeats until the next call, since the game gives no duration. */
  private static VibrationEffect effect(int strength) {
    var amplitude = strength <= 0 ? 0 : Math.max(1, Math.min(255, (int) (strength * 255L / 65535)));
    return VibrationEffect.createWaveform(new long[] {1000}, new int[] {amplitude}, 0);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      System.arraycopy(event.values, 0, acceleration, 0, 3);
    } else {
      // Android's units: m/s² and rad/s, each gyroscope sample with the latest acceleration.
      TotkActivity.nativeMotion(acceleration[0], acceleration[1], acceleration[2],
          event.values[0], event.values[1], event.values[2]);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  private static Sensor gyroscope(SensorManager manager) {
    return manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
  }

  /** The first external gamepad, or null. */
  private static InputDevice controller() {
    for (var id : InputDevice.getDeviceIds()) {
      var device = InputDevice.getDevice(id);
      if (device != null && device.isExternal()
          && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
        return device;
      }
    }
    return null;
  }
}
