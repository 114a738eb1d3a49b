package com.torvovik.totk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the menu while it asks the game to close. The request itself goes through files; the
 * binding keeps the game's process running, not cached or frozen, so the game can see it and exit.
 */
public final class GameControlService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return new Binder();
  }
}
