package com.torvovik.totk;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

/** Starts the game, or brings its running task back, on the main display. */
public final class GameLaunch {
  private GameLaunch() {
  }

  public static boolean onMainScreen(Activity activity) {
    var display = activity.getDisplay();
    return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY;
  }

  /** Throws when the launch fails, so callers can retry. */
  public static void start(Context context) {
    launch(context, intent(context));
  }

  /** Brings the running game forward and has it open the menu's settings over itself. */
  public static void startSettings(Context context) {
    launch(context, intent(context).putExtra("com.torvovik.totk.OPEN_SETTINGS", true));
  }

  private static Intent intent(Context context) {
    // The game is singleTask: a running instance gets the intent through onNewIntent.
    return new Intent().setClassName(context, "com.torvovik.totk.TotkActivity")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }

  private static void launch(Context context, Intent intent) {
    context.startActivity(intent, ActivityOptions.makeBasic()
        .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
  }
}
