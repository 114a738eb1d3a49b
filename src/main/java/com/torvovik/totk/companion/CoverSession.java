package com.torvovik.totk.companion;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Decides when the cover activity runs on the panel. Each start gets a fresh token, so a cover that
 * finished or was refused can never be mistaken for the current one.
 */
final class CoverSession {
    /** Starts and finishes the cover; start returns false when the system refuses it. */
    interface Host {
        boolean start(int displayId, long token);
        void finish(long token);
    }

    /** Shared by every session so a cover left from an earlier controller never matches. */
    private static final AtomicLong TOKENS = new AtomicLong();
    private final boolean requested;
    private final Host host;
    /** Token of the cover that is starting or running; 0 when there is none. */
    private long live;
    private int display = -1;
    private boolean ownerReady;
    /** Set after a refusal, so the same panel is not tried again until a dismiss. */
    private boolean refused;
    private boolean started, restart, closed;

    CoverSession(boolean requested, Host host) {
        this.requested = requested;
        this.host = host;
    }

    /** Called with a count of 0 and id -1 when no panel is present. */
    void refresh(int panelCount, int displayId, boolean ownerReady) {
        if (!requested || closed) return;
        this.ownerReady = ownerReady;
        // A lost panel or a different display ends the running cover and its refusal.
        if (panelCount == 0 || displayId != display) {
            finishLive();
            refused = false;
            display = panelCount == 0 ? -1 : displayId;
        }
        maybeStart();
    }

    void ownerResumed(boolean ready) {
        ownerReady = ready;
        maybeStart();
    }

    /** The presentation went away: the cover goes too, and a later panel may be tried again. */
    void dismiss() {
        finishLive();
        refused = false;
        display = -1;
    }

    void close() {
        dismiss();
        closed = true;
    }

    /** Whether the last start followed an earlier cover of this session. */
    boolean isRestart() {
        return restart;
    }

    /** The cover finished by itself; a later ready refresh starts a new one. */
    void hostFinished(long token) {
        if (token != 0 && token == live) live = 0;
    }

    /** The started cover refused itself; that attempt is not retried. */
    void startRefused(long token) {
        if (token == 0 || token != live) return;
        live = 0;
        refused = true;
    }

    private void maybeStart() {
        if (!requested || closed || live != 0 || refused || display < 0 || !ownerReady) return;
        long token = TOKENS.incrementAndGet();
        // Set before the host runs, since it reads isRestart while starting.
        restart = started;
        started = true;
        live = token;
        if (!host.start(display, token) && live == token) {
            live = 0;
            refused = true;
        }
    }

    private void finishLive() {
        long token = live;
        live = 0;
        if (token != 0) host.finish(token);
    }
}
