package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

/** The game's "update available" dialog; the menu does the update. */
public final class UpdatePrompt {
    private UpdatePrompt() {
    }

    /** Calls closed exactly once on the main thread: true for Update now, false otherwise. */
    public static void show(Activity activity, String version, Consumer<Boolean> closed) {
        boolean[] update = {false};
        new AlertDialog.Builder(activity)
                .setTitle(Strings.updateAvailable(version))
                .setMessage(Strings.UPDATE_GAME_BODY + "\n\n" + Strings.UPDATE_NOW + ": "
                        + Strings.UPDATE_CLOSE_HINT + "\n" + Strings.UPDATE_NEXT_TIME + ": "
                        + Strings.UPDATE_NEXT_HINT)
                .setPositiveButton(Strings.UPDATE_NOW, (dialog, which) -> update[0] = true)
                .setNegativeButton(Strings.UPDATE_NEXT_TIME, null)
                // Buttons, Back and outside touches all dismiss, so the answer comes from here once.
                .setOnDismissListener(dialog -> closed.accept(update[0]))
                .show();
    }
}
