/*
 * Decodes the native state array into typed fields, rejecting arrays that are short, older than
 * MAX_AGE_MS or carry an out-of-range status. key packs the decoded fields into one long, so two
 * observations can be compared by a single value.
 */
package com.torvovik.totk.companion;

/** Latest native game observation decoded from a state array. */
public final class CompanionState {
    public static final int NONE = 0, STATUS = 0, IN_GAME = 1, MENU_OPEN = 2;
    public static final int TABLET_OWNED = 3, LIFE = 4, MAX_LIFE = 5, PAGE = 6;
    public static final int AGE_MS = 7, FIELDS = 8;
    public static final int UNSUPPORTED = 2, STARTING = 1, TITLE = 3, LOADING = 4, READY = 5;
    public static final long MAX_AGE_MS = 2000;
    public int status = NONE; public boolean inGame, menuOpen;
    public boolean tabletOwned = true;
    public int life = -1, maxLife = -1, page = -1;
    public void clear() {
        status = NONE; inGame = menuOpen = false; tabletOwned = true;
        life = maxLife = page = -1;
    }
    public boolean set(long[] input) {
        // Clearing first means rejected input leaves defaults rather than stale values.
        clear();
        if (input == null || input.length < FIELDS || input[AGE_MS] < 0
                || input[AGE_MS] > MAX_AGE_MS
                || input[STATUS] <= 0 || input[STATUS] > READY) return false;
        status = (int) input[STATUS];
        // inGame needs status READY (5) and a flag of exactly 1; other values count as false.
        inGame = status == READY && input[IN_GAME] == 1;
        menuOpen = inGame && input[MENU_OPEN] == 1;
        // Only an in-game state can report the tablet as not owned.
        tabletOwned = !inGame || input[TABLET_OWNED] != 0;
        if (inGame) { life = (int) input[LIFE]; maxLife = (int) input[MAX_LIFE]; }
        page = (int) input[PAGE];
        return true;
    }
    public long key() {
        // Bits 0-2 hold status, bits 3-5 the flags, and life, maxLife and page sit at bits 8, 24
        // and 40. For example, status 5, in game, tablet owned, life 12, maxLife 20 and page 2
        // give 0x20014000C2D.
        return (long) status | (inGame ? 1L << 3 : 0) | (menuOpen ? 1L << 4 : 0)
                | (tabletOwned ? 1L << 5 : 0)
                | (long) (life & 0xffff) << 8 | (long) (maxLife & 0xffff) << 24
                | (long) (page & 0xff) << 40;
    }
}
