/*
 * Connects the companion game state to an external LED app through broadcasts. start() creates a
 * background HandlerThread on first use and posts a poll task that reschedules itself. Each poll
 * reads the game state, runs it through BifrostLooks.Feed under the feed's lock and broadcasts the
 * commands it returns. Touches from the presentation controller and broadcast results are handled
 * on the same thread. A generation counter, bumped by start, stop and close, lets every queued
 * task check that it still belongs to the current run. A single static current bridge is how
 * setEnabled and touched reach the live instance.
 */
package com.torvovik.totk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import com.torvovik.totk.companion.PresentationController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Drives Bifrost's external LED API from the companion state. A background
 * thread polls the game state, asks {@link BifrostLooks.Feed} what to send and
 * broadcasts the resulting commands to Bifrost's receiver.
 *
 * <p>Does nothing unless Bifrost is installed and the bridge is enabled. The
 * first unexpected error turns the bridge off for the rest of the session.
 */
public final class BifrostBridge {
    private static final String TAG = "TotkBifrost";

    /** The user's switch; on by default. */
    public static volatile boolean enabled = true;

    /**
     * Screen brightness as a percentage, or -1 before it was read. Written by
     * {@link #readScreenBrightness(Context)}.
     */
    public static volatile int lastScreenPct = -1;

    /** Scale the LED intensity with the screen brightness setting. */
    public static volatile boolean syncScreenBrightness = true;

    private final Context context;
    /**
     * Created by the first successful start() and released only by close(); pause() and stop()
     * keep it so a later start reuses the same thread.
     */
    private HandlerThread thread;
    private volatile Handler worker;

    private final BifrostLooks.Feed feed;
    private final BifrostLooks.State state = new BifrostLooks.State();
    /** Bumped on every start and stop so a stale worker task does nothing. */
    private volatile int generation;
    /**
     * running means a poll loop was posted for the current generation; foreground records a start
     * not yet followed by pause or close, and setEnabled uses it to decide whether to restart.
     */
    private volatile boolean running;
    private volatile boolean foreground;
    private volatile boolean closed;
    /**
     * Set by fail() and never cleared; every poll and touch task checks it, so after the first
     * error they send nothing more for the rest of the session.
     */
    private volatile boolean dead;
    /** The reason we last logged about being muted; log on the transition only. */
    private String said = "";

    /**
     * The instance setEnabled and touched act on; start() sets it and close() clears it only if it
     * still points at the closing bridge.
     */
    private static volatile BifrostBridge current;

    /**
     * Null when TOTK_BIFROST is "0"; "2" starts the feed with Bifrost's public
     * effects.
     */
    static BifrostBridge create(Activity activity) {
        // An unset variable is neither "0" nor "2", so it gives a bridge that starts with the
        // non-classic effects.
        String experiment = Os.getenv("TOTK_BIFROST");
        if ("0".equals(experiment))
            return null;
        // The hook is installed before any start(); touched() ignores calls while no bridge is
        // current and running.
        PresentationController.touchListener = BifrostBridge::touched;
        // The handler thread is created later, in start().
        return new BifrostBridge(activity.getApplicationContext(), "2".equals(experiment));
    }

    private BifrostBridge(Context context, boolean classic) {
        this.context = context;
        // The feed is built for the game family fixed in BifrostState.GAME; classic chooses the
        // effect set the first display uses.
        this.feed = new BifrostLooks.Feed(BifrostState.GAME, classic);
    }

    /**
     * Read the system screen brightness setting and normalise it to 0..1. Uses
     * ContentResolver/Settings.System via reflection. Also records the value in
     * {@link #lastScreenPct}. Returns -1 when it cannot be read, which leaves the
     * intensity unscaled.
     */
    public static float readScreenBrightness(Context context) {
        try {
            // Every call goes through reflection, so a missing method or a changed signature ends
            // in the catch and yields -1 instead of throwing.
            Object resolver = context.getClass().getMethod("getContentResolver").invoke(context);
            if (resolver == null)
                return -1f;
            Class<?> settings = Class.forName("android.provider.Settings$System");
            Method getInt = settings.getMethod("getInt", Class.forName("android.content.ContentResolver"), String.class,
                    int.class);
            Object raw = getInt.invoke(null, resolver, "screen_brightness", -1);
            int value = raw instanceof Integer ? (Integer) raw : -1;
            if (value < 0)
                return -1f;

            // The scale is chosen from the raw value: up to 255 it is read as 0..255, up to 1023
            // as 0..1023, and above that as 0..4095, clamped to 1. For example 128 gives 128/255,
            // about 0.50, and lastScreenPct 50; 512 gives 512/1023, also about 0.50.
            float maximum = 255f;
            if (value > 255) {
                maximum = 1023f;
                if (value > 1023)
                    maximum = 4095f;
            }
            float fraction = Math.max(0f, Math.min(1f, value / maximum));
            lastScreenPct = Math.round(fraction * 100f);
            return fraction;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1f;
        }
    }

    /**
     * Broadcasts each command to Bifrost's receiver. Commands that want a result
     * go out ordered, and the answer is handed to the feed on the worker thread.
     */
    private void send(List<BifrostLooks.Command> commands) {
        for (BifrostLooks.Command command : commands) {
            Intent intent = new Intent(command.action)
                    .setClassName(BifrostLooks.PACKAGE, BifrostLooks.RECEIVER);
            // Each extra goes through the putExtra overload for its boxed type, so the receiver
            // sees a real int, long, float or boolean; any other value, such as the effect names,
            // is sent in its String form.
            for (Map.Entry<String, Object> extra : command.extras.entrySet()) {
                Object value = extra.getValue();
                if (value instanceof Integer)
                    intent.putExtra(extra.getKey(), (int) (Integer) value);
                else if (value instanceof Long)
                    intent.putExtra(extra.getKey(), (long) (Long) value);
                else if (value instanceof Float)
                    intent.putExtra(extra.getKey(), (float) (Float) value);
                else if (value instanceof Boolean)
                    intent.putExtra(extra.getKey(), (boolean) (Boolean) value);
                else
                    intent.putExtra(extra.getKey(), String.valueOf(value));
            }

            // worker is read once because close() may null it from another thread. Without a
            // worker, a command that wants a result goes out as a plain broadcast and its answer
            // is lost.
            Handler handler = worker;
            if (command.wantsResult && handler != null) {
                // The ordered broadcast starts with RESULT_UNHANDLED, so when no receiver sets a
                // code the feed still gets a non-accepted result and mutes itself; the result
                // receiver runs on the worker handler.
                context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // The lock is needed because close() can call stopped() from another
                            // thread while results arrive here.
                            synchronized (feed) {
                                feed.result(SystemClock.elapsedRealtime(), getResultCode());
                            }
                        } catch (Throwable t) {
                            // A result that cannot be handled is dropped.
                        }
                    }
                }, handler, BifrostLooks.RESULT_UNHANDLED, null, null);
            } else {
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Turning it off stops the current bridge's output; turning it on starts it
     * again if the game is in the foreground.
     */
    public static void setEnabled(boolean enabled) {
        // Disabling stops even a backgrounded bridge; enabling restarts only one that is in the
        // foreground and not closed, so a paused game stays dark until its next start().
        BifrostBridge.enabled = enabled;
        BifrostBridge bridge = current;
        if (bridge != null) {
            if (!enabled)
                bridge.stop();
            else if (bridge.foreground && !bridge.closed)
                bridge.start();
        }
    }

    private List<BifrostLooks.Command> stopped() {
        synchronized (feed) {
            return feed.stop(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Called by the presentation controller on a touch. Ignored while stopped.
     */
    static void touched() {
        BifrostBridge bridge = current;
        if (bridge == null || !bridge.running)
            return;
        Handler worker = bridge.worker;
        // The generation is captured now, so a touch posted before a stop or close is dropped when
        // it finally runs.
        int observed = bridge.generation;
        if (worker != null)
            worker.post(() -> {
                if (observed != bridge.generation || bridge.dead)
                    return;
                try {
                    List<BifrostLooks.Command> commands;
                    synchronized (bridge.feed) {
                        commands = bridge.feed.touch(SystemClock.elapsedRealtime());
                    }
                    bridge.send(commands);
                } catch (Throwable t) {
                    bridge.fail(t);
                }
            });
    }

    /** Releases the worker thread and blanks the strip. */
    void close() {
        // Flags and the generation change before the thread is torn down, so queued tasks and
        // setEnabled already treat the bridge as gone.
        closed = true;
        foreground = false;
        running = false;
        generation++;
        if (current == this)
            current = null;

        HandlerThread thread = this.thread;
        this.thread = null;
        Handler worker = this.worker;
        this.worker = null;
        // A bridge that never got a thread never displayed anything, so there is nothing to clear.
        if (thread == null)
            return;
        if (worker != null)
            worker.removeCallbacksAndMessages(null);
        // quitSafely lets messages that are already due finish; join waits at most 200 ms, and an
        // interrupt is restored on the current thread.
        thread.quitSafely();
        try {
            thread.join(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Clear whatever the feed still has on the strip.
        try {
            // The clear is built and sent on the calling thread because the worker is gone; with
            // worker null it always goes out as a plain broadcast.
            send(stopped());
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * The game went into the background. Stops the output but keeps the worker
     * thread for the next start.
     */
    void pause() {
        // foreground is cleared first so a later setEnabled(true) does not restart a bridge whose
        // game is in the background.
        foreground = false;
        stop();
    }

    /**
     * Starts polling unless closed, dead, disabled or already running. Safe to
     * call again.
     */
    void start() {
        if (closed || dead)
            return;
        foreground = true;
        // Current even when nothing is sent yet, so setEnabled can reach this bridge.
        current = this;
        // A second start while running posts no second poll loop.
        if (!enabled || running)
            return;
        try {
            // The package check and thread creation run only while there is no worker. A missing
            // package returns quietly without marking the bridge dead, so each later start checks
            // again.
            if (worker == null) {
                // Throws NameNotFoundException when Bifrost is not installed.
                context.getPackageManager().getPackageInfo(BifrostLooks.PACKAGE, 0);
                thread = new HandlerThread("totk-bifrost",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                worker = new Handler(thread.getLooper());
                Log.i(TAG, "Bifrost is installed: the stick LEDs follow the game"
                        + (feed.classic() ? " (public effects)" : ""));
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        } catch (Throwable t) {
            fail(t);
            return;
        }

        running = true;
        current = this;
        // The new generation invalidates any poll task left over from an earlier run.
        int observed = ++generation;
        Handler worker = this.worker;
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (observed != generation || dead)
                    return;
                try {
                    // read fills state in place; when it returns false the feed gets null and
                    // treats that as no game.
                    boolean inGame = BifrostState.read(state);
                    long now = SystemClock.elapsedRealtime();
                    // -1 unless syncing is on and the setting could be read.
                    float screen = syncScreenBrightness ? readScreenBrightness(context) : -1f;
                    List<BifrostLooks.Command> commands;
                    String reason;
                    // Brightness, poll and mute reason are taken under one lock so a broadcast
                    // result cannot change the feed between them.
                    synchronized (feed) {
                        feed.setScreenBrightness(screen);
                        commands = feed.poll(now, inGame ? state : null);
                        reason = feed.muteReason(now);
                    }
                    send(commands);
                    // Logs only when the reason changes; a change back to empty is recorded
                    // without a log line.
                    if (!reason.equals(said)) {
                        said = reason;
                        if (!reason.isEmpty())
                            Log.i(TAG, reason + "; trying again later");
                    }
                } catch (Throwable t) {
                    fail(t);
                    return;
                }
                // Rescheduling only while the generation is unchanged ends the loop after a stop
                // or close without removing any callback.
                if (observed == generation)
                    worker.postDelayed(this, BifrostLooks.Feed.POLL_MS);
            }
        });
    }

    private void fail(Throwable t) {
        // Only the first failure is logged; later calls just keep the flags set.
        if (!dead)
            Log.w(TAG, "the Bifrost bridge is off for this session", t);
        dead = true;
        running = false;
    }

    void stop() {
        if (!running)
            return;
        running = false;
        // The bumped generation stops the poll loop at its next check, and the posted clear is
        // itself dropped if another start or stop happens before it runs.
        int observed = ++generation;
        Handler worker = this.worker;
        if (worker != null)
            worker.post(() -> {
                if (observed != generation)
                    return;
                try {
                    send(stopped());
                } catch (Throwable t) {
                    fail(t);
                }
            });
    }

}
