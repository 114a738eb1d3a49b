package com.torvovik.totk.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the game engine's loader: NativeActivity.onCreate loads the native game through a
 * BaseDexClassLoader, which the JVM does not have. Here onCreate runs only Activity's part, so
 * the game activity's Java side runs under Robolectric, and the game's process stand-in starts.
 * The resume and pause NativeActivity passes to the engine reach its companion side's stand-in.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    GameProcess.start(realActivity);
  }

  @Implementation
  protected void onResumeNative(long handle) {
    ShadowCompanionNative.resumed(true);
  }

  @Implementation
  protected void onPauseNative(long handle) {
    ShadowCompanionNative.resumed(false);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
