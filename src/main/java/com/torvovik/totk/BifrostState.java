/*
 * Fetches the companion state words from native code, parses them into one shared CompanionState
 * and projects that onto BifrostLooks.State; it also fixes the game family the feed uses.
 */
package com.torvovik.totk;

import com.torvovik.totk.companion.CompanionNative;
import com.torvovik.totk.companion.CompanionState;

/**
 * Reads the companion state block and projects it onto the Bifrost fields.
 * Anything that cannot be read leaves the state cleared.
 */
final class BifrostState {
    static final int GAME = BifrostLooks.HWAOC;

    private static final CompanionNative SOURCE = new CompanionNative();
    /**
     * Static buffers reused by every read; in the bridge only the worker's poll task calls read.
     */
    private static final long[] WORDS = new long[8];
    private static final CompanionState STATE = new CompanionState();

    private BifrostState() {}

    static boolean read(BifrostLooks.State out) {
        if (!CompanionNative.isEnabled() || !SOURCE.state(WORDS) || !STATE.set(WORDS)) {
            out.clear();
            return false;
        }
        return BifrostLooks.fromState(STATE, out);
    }
}
