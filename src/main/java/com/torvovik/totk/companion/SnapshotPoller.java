package com.torvovik.totk.companion;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Reads the shown page's snapshot off the main thread and hands each new one to the listener on the
 * main thread. A failed read hands on the last good snapshot marked stale.
 */
final class SnapshotPoller {
    interface Listener {
        void changed(Snapshot snapshot, boolean stale);
        int page();
    }

    private static final long POLL_MS = 250L;
    final ItemActions actions;
    private final DataSource source;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    private volatile Handler worker;
    private volatile int page;
    private volatile boolean full;
    /** Bumped by start and stop, so a delivery queued by an old run is dropped. */
    private volatile int run;
    private Snapshot good;
    private long seq = Long.MIN_VALUE;
    private boolean stale;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            boolean force = full;
            full = false;
            if (actions.step()) force = true;
            Snapshot next;
            try {
                next = Snapshot.parse(source.read(page));
            } catch (Exception e) {
                next = null;
            }
            // An unchanged sequence is skipped unless a full read was asked for or the read failed.
            boolean nowStale = next == null;
            if (next != null) good = next;
            if (force || nowStale != stale || (next != null && next.seq != seq)) {
                stale = nowStale;
                if (next != null) seq = next.seq;
                deliver(good != null ? good : Snapshot.waiting(), nowStale);
            }
            Handler w = worker;
            if (w != null) w.postDelayed(this, POLL_MS);
        }
    };

    SnapshotPoller(DataSource source, Listener listener) {
        this.source = source;
        this.listener = listener;
        actions = new ItemActions(source, this::now);
    }

    void start() {
        if (thread != null) return;
        page = listener.page();
        full = true;
        run++;
        thread = new HandlerThread("companion-snapshot");
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(poll);
    }

    void stop() {
        run++;
        Handler w = worker;
        worker = null;
        if (w != null) w.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        thread = null;
    }

    /** Reads the page again now and hands the result on even if nothing changed. */
    void requestFull() {
        page = listener.page();
        full = true;
        now();
    }

    /** Enqueues a game action, such as a pad button press, and reads again right after it. */
    void action(int code, int operand) {
        Handler w = worker;
        if (w == null) return;
        w.post(() -> {
            source.send(code, operand);
            full = true;
        });
        now();
    }

    private void now() {
        Handler w = worker;
        if (w == null) return;
        w.removeCallbacks(poll);
        w.post(poll);
    }

    private void deliver(Snapshot snapshot, boolean stale) {
        int current = run;
        main.post(() -> {
            if (current == run) listener.changed(snapshot, stale);
        });
    }
}
