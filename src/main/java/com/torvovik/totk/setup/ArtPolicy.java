package com.torvovik.totk.setup;

/**
 * What the companion-art stage decides before and after it runs.
 */
final class ArtPolicy {
    /** Preference key recording that the art offer was declined. */
    static final String DECLINED = "artDeclined";

    /** Preference key asking to start the game once the art has been built. */
    static final String START_AFTER_BUILD = "startAfterArt";

    private ArtPolicy() {}

    /** Whether the art should still be offered before play. */
    static boolean offerBeforePlay(boolean used, State state, boolean declined) {
        // Art is offered only when the route uses it and it was not declined. OUTDATED is left out
        // here because updateAutomatically decides that case.
        return used && !declined
                && state != State.DONE && state != State.OUTDATED;
    }

    /** Setup is skipped only when neither flag is set. */
    static boolean skipSetup(boolean secondDisplay, boolean stagesRequested) {
        // Both flags false means setup is skipped; either one set keeps it.
        return !secondDisplay && !stagesRequested;
    }

    /** Presence of the art wins over a recorded failure, which wins over a skip. */
    static State state(boolean skipped, boolean failed, boolean present,
                       boolean current) {
        // Art on disk yields DONE or OUTDATED even when the failed or skipped flags are also set.
        if (present) {
            return current
                    ? State.DONE
                    : State.OUTDATED;
        }
        if (failed) return State.FAILED;
        return skipped ? State.SKIPPED : State.ABSENT;
    }

    /** Outdated art is refreshed without asking when it is wanted. */
    static boolean updateAutomatically(boolean wantsArt, State state) {
        return wantsArt && state == State.OUTDATED;
    }

    /**
     * Only the exact route "map" uses art. A null route gives false because equals is called on
     * the literal.
     */
    static boolean used(String route) {
        return "map".equals(route);
    }

    enum State {
        DONE,
        SKIPPED,
        FAILED,
        ABSENT,
        OUTDATED
    }
}
