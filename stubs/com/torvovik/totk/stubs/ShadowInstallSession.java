package com.torvovik.totk.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for Android's package installer taking a committed session, answering the session's
 * status receiver as the installer does (Robolectric's own session sends it no status at all):
 * first STATUS_PENDING_USER_ACTION with the intent of its confirmation screen, then, once the
 * user confirms there ({@link #confirm}), STATUS_SUCCESS.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
  private static final List<IntentSender> waiting = new ArrayList<>();

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    waiting.add(statusReceiver);
    send(statusReceiver, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
  }

  /** The user taps Install on the confirmation screen: the waiting sessions are installed. */
  public static void confirm() {
    for (IntentSender receiver : waiting) {
      send(receiver, new Intent()
          .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
          .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED"));
    }
    waiting.clear();
  }

  @Resetter
  public static void reset() {
    waiting.clear();
  }

  private static void send(IntentSender receiver, Intent status) {
    try {
      receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
