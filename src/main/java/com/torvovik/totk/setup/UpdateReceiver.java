package com.torvovik.totk.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.torvovik.totk.UpdateRules;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Receives the package installer's status for an app update. The outcome goes to a file, since
 * this runs in the game's process and the menu reads it from its own.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    private static final String RESULT = "update-result.txt";

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            // Android's own screen where the user confirms the installation.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String result = status == PackageInstaller.STATUS_SUCCESS ? "The update was installed."
                : "The update was not installed (status " + status + ")"
                        + (message == null ? "." : ": " + message);
        try {
            Files.write(new File(context.getFilesDir(), RESULT).toPath(),
                    result.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("TotkSetup", "Could not store the update result", e);
        }
    }

    /** The stored outcome, removed once read, or "" when there is none. */
    static String takeResult(Context context) {
        String result = UpdateRules.read(context.getFilesDir(), RESULT);
        if (!result.isEmpty()) new File(context.getFilesDir(), RESULT).delete();
        return result;
    }

    /** Removes downloads left by an earlier run. A stored outcome stays for the menu to show. */
    static void clean(Context context) {
        File[] left = UpdateInstaller.folder(context).listFiles();
        if (left != null) for (File file : left) file.delete();
    }
}
