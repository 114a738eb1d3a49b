package com.torvovik.totk.companion;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one item action at a time through DataSource.submit and outcome. tap and state run on the
 * main thread, step on the poller's thread.
 */
final class ItemActions {
    /** A game that has not answered in this time is given up on. */
    private static final long TIMEOUT_MS = 5000L;

    enum Phase { IDLE, SENDING, WAITING, DONE, REFUSED, FAILED }

    /** One action on the item that was on screen; the generation lets the game spot a moved item. */
    static final class Request {
        final String action, category, actor;
        final int slot, partition;
        final long pouchGeneration;

        Request(String action, String category, int slot, String actor, int partition,
                long pouchGeneration) {
            this.action = action;
            this.category = category;
            this.slot = slot;
            this.actor = actor;
            this.partition = partition;
            this.pouchGeneration = pouchGeneration;
        }

        boolean sameItem(String category, int slot, String actor) {
            return this.slot == slot && this.category.equals(category) && this.actor.equals(actor);
        }
    }

    /** What the view shows; request is null only while idle. */
    static final class State {
        final Phase phase;
        final Request request;
        final String reason;

        State(Phase phase, Request request, String reason) {
            this.phase = phase;
            this.request = request;
            this.reason = reason;
        }

        boolean busy() {
            return phase == Phase.SENDING || phase == Phase.WAITING;
        }
    }

    private final DataSource source;
    /** Wakes the poller so the action is sent without waiting for the next poll. */
    private final Runnable wake;
    private volatile State state = new State(Phase.IDLE, null, "");
    private int ticket;
    private long sentAt;

    ItemActions(DataSource source, Runnable wake) {
        this.source = source;
        this.wake = wake;
    }

    State state() {
        return state;
    }

    void tap(Request request) {
        synchronized (this) {
            if (state.busy()) return;
            state = new State(Phase.SENDING, request, "");
        }
        wake.run();
    }

    /** Sends a tapped action or checks its outcome; true when an action just ended. */
    synchronized boolean step() {
        State s = state;
        if (s.phase == Phase.SENDING) {
            int t = source.submit(s.request.action, s.request.category, s.request.slot,
                    s.request.actor, s.request.partition, s.request.pouchGeneration);
            if (t < 0) {
                // -3 is what a source without the game's transport answers.
                state = new State(Phase.REFUSED, s.request, t == -3 ? "unsupported" : "gameRefused");
                return true;
            }
            ticket = t;
            sentAt = SystemClock.uptimeMillis();
            state = new State(Phase.WAITING, s.request, "");
            return false;
        }
        if (s.phase != Phase.WAITING) return false;
        String text = source.outcome(ticket);
        if (text == null) {
            if (SystemClock.uptimeMillis() - sentAt < TIMEOUT_MS) return false;
            state = new State(Phase.FAILED, s.request, "timeout");
            return true;
        }
        try {
            // The outcome reads like the snapshot's actionState: ok, and a reason when not.
            JSONObject o = new JSONObject(text);
            state = o.optBoolean("ok") ? new State(Phase.DONE, s.request, "")
                    : new State(Phase.FAILED, s.request, o.optString("reason", ""));
        } catch (JSONException e) {
            state = new State(Phase.FAILED, s.request, "noAnswer");
        }
        return true;
    }
}
