package com.torvovik.totk.setup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the second-screen art the companion stage left under the game dir belongs to this build.
 */
final class CompanionArt {
    private CompanionArt() {}

    /** True when artDir/index.json names this build's version; art made for another version is outdated. */
    static boolean current(File artDir) {
        try {
            JSONObject index = new JSONObject(new String(
                    Files.readAllBytes(new File(artDir, "index.json").toPath()), StandardCharsets.UTF_8));
            return GameBuild.VERSION.equals(index.optString("version"));
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
