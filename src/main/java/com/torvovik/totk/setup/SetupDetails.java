package com.torvovik.totk.setup;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "Share details" text of a failed setup: the caller's report and the end of the engine's
 * log for the failed stage, with the names, URIs and paths of the user's files taken out.
 */
final class SetupDetails {
    /** The engine keeps one log per stage here, rewritten when the stage runs again. */
    static final String LOGS = "logs";
    /** Only the end of a log is shared; the failure is written last. */
    private static final int TAIL = 8192;
    private static final String HIDDEN = "<removed>";

    private SetupDetails() {}

    /** The file type alone: anything longer or other than letters and digits may be part of the name. */
    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1);
        return extension.matches("[A-Za-z0-9]{1,8}") ? extension.toLowerCase(Locale.ROOT) : "none";
    }

    /** Replaces each evidence string in turn, so the caller puts the longest first. */
    static String scrub(String text, List<String> evidence) {
        for (String secret : evidence)
            if (secret != null && !secret.isEmpty()) text = text.replace(secret, HIDDEN);
        return text;
    }

    static String build(String report, File gameDir, String stage, List<String> evidence) {
        StringBuilder text = new StringBuilder(report);
        File log = new File(gameDir, LOGS + "/" + stage + ".log");
        if (stage.isEmpty() || !log.isFile()) {
            text.append("Log: none kept for this stage\n");
        } else {
            try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
                long start = Math.max(0, in.length() - TAIL);
                byte[] tail = new byte[(int) (in.length() - start)];
                in.seek(start);
                in.readFully(tail);
                text.append("Log (").append(stage).append(start > 0 ? ", end" : "").append("):\n")
                        .append(new String(tail, StandardCharsets.UTF_8)).append('\n');
            } catch (IOException e) {
                text.append("Log: unreadable (").append(e.getClass().getSimpleName()).append(")\n");
            }
        }
        // The game dir may be a folder the user picked, so its path goes too, in length order.
        List<String> secrets = new ArrayList<>(evidence);
        secrets.add(gameDir.getPath());
        secrets.sort((a, b) -> Integer.compare(b.length(), a.length()));
        return scrub(text.toString(), secrets);
    }
}
