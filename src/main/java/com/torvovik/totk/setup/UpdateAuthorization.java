package com.torvovik.totk.setup;

import com.torvovik.totk.Updates;

import java.security.SecureRandom;

/**
 * One-time tokens that let the game's update prompt start the update at once, where any other
 * launch of the exported menu only offers it. Kept in memory: UpdateEntryActivity runs in the
 * menu's process.
 */
final class UpdateAuthorization {
    private static String outstanding;

    private UpdateAuthorization() {
    }

    /** A new token replaces any earlier one. */
    static synchronized String issue() {
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        outstanding = Updates.hex(token);
        return outstanding;
    }

    /** True only for the outstanding token, which is then used up. */
    static synchronized boolean consume(String auth) {
        if (auth == null || !auth.equals(outstanding)) return false;
        outstanding = null;
        return true;
    }
}
