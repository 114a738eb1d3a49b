package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

/** No UI: opens the menu on the main display to start the update the game's prompt accepted. */
public final class UpdateEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(this, SetupActivity.class)
                            .putExtra(SetupActivity.EXTRA_UPDATE, true)
                            .putExtra(SetupActivity.EXTRA_UPDATE_AUTH, UpdateAuthorization.issue())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not open the menu for the update", e);
        }
        finish();
    }
}
