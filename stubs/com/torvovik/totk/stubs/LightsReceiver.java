package com.torvovik.totk.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the controller-lights app's API receiver: records every command it gets and
 * answers the ordered ones (the displays) as accepted. Register it with {@link #filter()}.
 */
public final class LightsReceiver extends BroadcastReceiver {
  public final List<Intent> received = new CopyOnWriteArrayList<>();

  public static IntentFilter filter() {
    var filter = new IntentFilter();
    for (var action : new String[] {"DISPLAY", "PULSE", "CLEAR"}) {
      filter.addAction("com.moonbench.bifrost.api.ACTION_" + action);
    }
    return filter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    received.add(intent);
    // 0: accepted.
    if (isOrderedBroadcast()) setResultCode(0);
  }
}
