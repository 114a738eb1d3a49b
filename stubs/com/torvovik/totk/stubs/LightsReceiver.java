package com.torvovik.totk.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the controller-lights app's API receiver: records every command it gets and
 * answers the ordered ones (the displays) as accepted. {@link #install} puts the app on the device.
 */
public final class LightsReceiver extends BroadcastReceiver {
  public final List<Intent> received = new CopyOnWriteArrayList<>();

  /** The lights app installed on the device, with this receiver registered for its commands. */
  public static LightsReceiver install(Context app) {
    var lightsApp = new PackageInfo();
    lightsApp.packageName = "com.moonbench.bifrost";
    shadowOf(app.getPackageManager()).installPackage(lightsApp);
    var filter = new IntentFilter();
    for (var action : new String[] {"DISPLAY", "PULSE", "CLEAR"}) {
      filter.addAction("com.moonbench.bifrost.api.ACTION_" + action);
    }
    var lights = new LightsReceiver();
    app.registerReceiver(lights, filter);
    return lights;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    received.add(intent);
    // 0: accepted.
    if (isOrderedBroadcast()) setResultCode(0);
  }
}
