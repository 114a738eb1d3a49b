/*
 * Runs the setup engine, or a move of the game data, as a foreground service. A start intent fixes
 * either the stage list or a move target, and begin records the job in preferences, takes a wake
 * lock and hands the work to a worker thread that holds the game lock throughout. Engine progress
 * callbacks are posted to the main thread, where progress updates the shared static Status and its
 * per-stage lanes, tells listeners and refreshes a throttled progress notification. The worker's
 * JSON result is posted to finish, which stores it, posts a result notification and stops the
 * service.
 */
package com.torvovik.totk.setup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetupService extends Service {
    private static final String CHANNEL = "setup";
    static final String ACTION_RUN = "com.torvovik.totk.setup.RUN";
    static final String ACTION_CANCEL = "com.torvovik.totk.setup.CANCEL";
    static final String EXTRA_STAGES = "stages";
    static final String EXTRA_MOVE_TO = "moveTo";
    static final String EXTRA_MOVE_NAME = "moveName";
    private static final int NOTIFY_PROGRESS = 1;
    private static final int NOTIFY_RESULT = 2;

    /**
     * Shared job state read by listeners through the static field. It is written by begin in
     * onStartCommand and by progress and finish, which always arrive through the main handler, so
     * all writes happen on the main thread.
     */
    static final class Status {
        boolean running;
        boolean cancelling;
        String stage = "";
        String detail = "";
        long done;
        long total;
        /**
         * Time and done count captured when the shown stage's lane was created, so a reader can
         * work out a rate for the stage being shown.
         */
        long stageStartedAt;
        long stageStartDone;
        /* The stages of the pass being run; null when the request named none. */
        String[] stages;
        /** The progress of each stage, by stage name. */
        final java.util.Map<String, Lane> lanes = new java.util.HashMap<>();
    }

    /**
     * One stage's own progress, so stages running side by side do not overwrite each other.
     */
    static final class Lane {
        /**
         * Each lane is created on the first callback for its stage, and its fields are overwritten
         * on every later callback for that stage.
         */
        long total;
        long done;
        long startedAt;
        long startDone;
        /**
         * Set when the engine's detail for this stage is "done", "skipped" or "failed".
         */
        boolean finished;
        String detail = "";
    }

    static final Status status = new Status();

    /**
     * Stage list that marks a move job. moveJob and moving compare by content with Arrays.equals,
     * so the copy read back from preferences still matches.
     */
    static final String[] MOVE = {"move"};

    /**
     * A plain list. changed iterates over a copy, so a listener may call unlisten from inside
     * onStatus.
     */
    private static final List<Listener> listeners = new ArrayList<>();

    static void listen(Listener l) {
        listeners.add(l);
    }

    static void unlisten(Listener l) {
        listeners.remove(l);
    }

    interface Listener {
        void onStatus();
    }

    /**
     * Moves engine callbacks and the worker's result onto the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Lets the static progress method reach the live service to refresh its notification. It is
     * null when no service exists, and the notification update is then skipped.
     */
    private static SetupService instance;

    /**
     * elapsedRealtime of the last progress notification, used to limit updates to one per second.
     */
    private long notifiedAt;
    private PowerManager.WakeLock wake;
    private Notification.Builder progress;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this service, so a newer instance registered in
        // onCreate is not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request never calls startForeground. If no job is running, stopSelf(startId)
        // stops the service only if no later start is still pending.
        if (ACTION_CANCEL.equals(intent == null ? null : intent.getAction())) {
            if (status.running) {
                status.cancelling = true;
                changed();
                /* Asks the running engine to stop; the outcome arrives through finish. */
                try { NativeSetup.cancel(); } catch (LinkageError ignored) {}
            } else {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        // A service started with startForegroundService must enter the foreground promptly, so
        // this happens before any early return, even when a job is already running.
        startForeground(NOTIFY_PROGRESS, progressNotification().build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // A second run request during a job is dropped; the running job and its notification carry
        // on.
        if (status.running) return START_NOT_STICKY;
        String moveDir = intent == null ? null : intent.getStringExtra(EXTRA_MOVE_TO);
        // A move target replaces any stage list with MOVE. With a null intent, both the stages and
        // the move are null, so work receives no stage list.
        begin(moveDir != null ? MOVE : intent == null ? null : intent.getStringArrayExtra(EXTRA_STAGES),
                moveDir, intent == null ? null : intent.getStringExtra(EXTRA_MOVE_NAME));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Resets Status before the worker starts. commit writes jobActive and jobStages synchronously
     * and removes any stale result, so the preferences describe the new job before the work
     * begins.
     */
    private void begin(String[] stages, String moveTo, String moveName) {
        status.running = true;
        status.cancelling = false;
        status.stages = stages;
        status.stage = moveTo != null ? "move" : "inspect";
        status.detail = "";
        status.done = status.total = 0;
        status.stageStartedAt = SystemClock.elapsedRealtime();
        status.stageStartDone = 0;
        status.lanes.clear();
        SharedPreferences.Editor job = Inputs.prefs(this).edit()
                .putBoolean("jobActive", true).remove("result");
        if (stages != null)
            job.putString("jobStages", new org.json.JSONArray(java.util.Arrays.asList(stages)).toString());
        else
            job.remove("jobStages");
        job.commit();
        changed();

        // The timeout releases the lock after six hours even if finish never runs; finish releases
        // it earlier when it is still held.
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "totk:setup");
        wake.acquire(6 * 60 * 60 * 1000L);

        Context app = getApplicationContext();
        new Thread(() -> {
            String result;
            /* Refuse before any work when the game or its lock is in the way. */
            GameLock.Result before = InstallState.gameState(app);
            if (!before.free()) {
                result = failure(moveTo == null ? "" : "move",
                        before.state == GameLock.State.GAME ? "game_running" : "game_lock", before.reason);
            } else {
                /* Held for the whole job and released however it ends. */
                try (GameLock.Hold held = GameLock.hold(app.getFilesDir())) {
                    if (!held.result.free()) {
                        result = failure(moveTo != null ? "move" : "",
                                held.result.state == GameLock.State.GAME ? "game_running" : "game_lock", held.result.reason);
                    } else {
                        result = moveTo != null ? move(app, moveTo, moveName) : work(app, stages);
                    }
                } catch (IOException e) {
                    result = failure(moveTo == null ? "" : "move", "game_lock", e.toString());
                }
            }
            final String done = result;
            // Posted so that finish, like every other Status write, runs on the main thread.
            main.post(() -> finish(done));
        }, "totk-setup").start();
    }

    /**
     * Moves the game data to the chosen folder, then points the settings at it, and only then
     * removes the old copy.
     */
    private static String move(Context app, String to, String name) {
        if (!InstallState.libraryAvailable())
            return failure("move", "library", "libtotk_setup.so could not be loaded");
        final java.io.File from = InstallState.gameDir(app);
        java.io.File target = new java.io.File(to);
        StorageLocation.Volume volume = StorageLocation.target(app, target, name);
        // A null volume means the target cannot be used.
        if (volume == null) {
            /* A folder without All files access is reported apart from storage that is gone. */
            boolean access = StorageLocation.kind(app, target) == StoragePaths.Kind.FOLDER
                    && !FileAccess.granted();
            return failure("move", access ? "access" : "not_available",
                    "the target storage is not available");
        }
        try {
            JSONObject req = new JSONObject()
                    .put("from", from.getPath())
                    .put("to", to)
                    .put("privateDir", app.getFilesDir().getPath())
                    .put("romfsPartBytes", StorageLocation.partBytes(app, target))
                    /* Already held by the caller for the whole move. */
                    .put("gameLockHeld", true);
            // Engine callbacks arrive on the engine's thread and are each posted to the main
            // thread. String.valueOf turns a null return into "null", which fails to parse and
            // ends in the "internal" failure below.
            JSONObject result = new JSONObject(String.valueOf(
                    NativeSetup.move(req.toString(), (stage, done, total, detail) ->
                            main.post(() -> progress(app, stage, done, total, detail)))));
            // On an engine failure its JSON is returned unchanged; the settings are not touched
            // and the old copy stays.
            if (!result.optBoolean("ok")) return result.toString();
            // The custom driver is the app's own file beside the game data, which the engine
            // leaves alone: it is copied before the switch and goes with the old copy after it.
            java.io.File driver = new java.io.File(from, "driver.so");
            if (driver.isFile()) java.nio.file.Files.copy(driver.toPath(), new java.io.File(to, "driver.so").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            /* Switch the settings to the new folder. If settings.env cannot be written, the
             * previous location is restored and the old copy is kept. */
            String[] prior = StorageLocation.saved(app);
            String oldLabel = StorageLocation.label(app);
            StorageLocation.choose(app, volume);
            // writeEnv returns null on success; any other value is treated as the error text.
            String written = SettingsStore.writeEnv(app, SettingsStore.load(app));
            if (written != null) {
                StorageLocation.restore(app, prior);
                return failure("move", "io", "settings.env not written: "
                        + written + " (still on " + oldLabel + ")");
            }

            // Failing to remove the old copy does not fail the move. It is logged and reported as
            // removedOld false with its message.
            JSONObject removed;
            try {
                removed = new JSONObject(String.valueOf(NativeSetup.removeGameData(from.getPath())));
            } catch (JSONException | RuntimeException | LinkageError e) {
                removed = new JSONObject().put("ok", false).put("message", String.valueOf(e.getMessage()));
            }
            if (!removed.optBoolean("ok"))
                Log.w("TotkSetup", "old game data not removed: " + removed.optString("message"));
            driver.delete();
            return new JSONObject()
                    .put("ok", true).put("stage", "move").put("to", to).put("name", volume.name)
                    .put("removedOld", removed.optBoolean("ok"))
                    .put("removeMessage", removed.optString("message", ""))
                    .toString();
        } catch (IOException e) {
            return failure("move", "io", e.toString());
        } catch (JSONException | RuntimeException | LinkageError e) {
            return failure("move", "internal", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reads the stages persisted by begin, so this works without a running service. moving reads
     * the in-memory Status instead.
     */
    static boolean moveJob(Context app) {
        return java.util.Arrays.equals(jobStages(app), MOVE);
    }

    static boolean moving() {
        return status.stages != null && java.util.Arrays.equals(status.stages, MOVE);
    }

    /**
     * The opened inputs are closed by try-with-resources once the native run returns or throws.
     */
    private static String work(Context app, String[] stages) {
        if (!InstallState.libraryAvailable())
            return failure("", "library",
                    "libtotk_setup.so could not be loaded");
        Inputs prepared = Inputs.load(app);
        try (Inputs.Opened inputs = prepared.open(app, true, stages)) {
            Log.i("TotkSetup", "inputs: " + inputs.byPath + " by path (All files access "
                    + (FileAccess.granted() ? "on" : "off") + ")");
            // skipCompanion is false only when ArtPolicy.used("warriors") holds and skipSetup is
            // false; skipSetup is told whether an explicit stage list was requested. In every
            // other case it is true.
            inputs.request.put("skipCompanion",
                    ArtPolicy.used(GameBuild.COMPANION) && !ArtPolicy.skipSetup(SettingsStore.secondaryDisplay(app), stages != null) ? false : true);
            String raw = NativeSetup.run(inputs.request.toString(),
                    (stage, done, total, detail) ->
                            main.post(() -> progress(app, stage, done, total, detail)));
            // A null return becomes "{}", which has no "ok" and no "code", so finish treats it as
            // a failure with an empty code.
            JSONObject result = new JSONObject(raw == null ? "{}" : raw);
            /* A missing input that could not be opened here is reported as a permission problem. */
            if (!result.optBoolean("ok") && "missing_input".equals(result.optString("code"))
                    && !inputs.unreadable.isEmpty())
                return failure(result.optString("stage"), "permission",
                        "cannot open: " + String.join(", ", inputs.unreadable));
            return result.toString();
        } catch (JSONException | RuntimeException e) {
            return failure("", "internal", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Runs on the main thread. For example, while "shaders" is shown and unfinished, a callback
     * for "textures" updates only the textures lane; Status keeps showing shaders.
     */
    private static void progress(Context app, String stage, long done, long total, String detail) {
        if (detail == null) detail = "";
        Status s = status;

        /* Each stage keeps its own lane; the status shows one of them. */
        Lane lane = s.lanes.get(stage);
        if (lane == null) {
            lane = new Lane();
            lane.startedAt = SystemClock.elapsedRealtime();
            lane.startDone = done;
            s.lanes.put(stage, lane);
            Log.i("TotkSetup", "stage " + stage);
        }
        lane.done = done;
        lane.total = total;
        lane.detail = detail;
        lane.finished = detail.equals("done") || detail.equals("skipped") || detail.equals("failed");

        Lane focus = s.lanes.get(s.stage);
        // True only when the callback is for another stage while the shown stage is an unfinished
        // "shaders".
        boolean anotherPair = !stage.equals(s.stage) && focus != null && !focus.finished
                && s.stage.equals("shaders");
        // When the shown stage finishes, the first unfinished lane in InstallState.PAIR takes
        // over. If there is none, Status keeps the finished lane.
        if (lane.finished && stage.equals(s.stage)) {
            /* When the shown stage finishes, switch to a paired stage that is still running. */
            for (String other : InstallState.PAIR) {
                Lane o = s.lanes.get(other);
                if (o != null && !o.finished) { stage = other; lane = o; break; }
            }
        }
        /* While the shader stage is shown and unfinished, other stages do not take over. */
        if (!anotherPair) {
            s.stage = stage; s.done = lane.done; s.total = lane.total; s.detail = lane.detail;
            s.stageStartedAt = lane.startedAt; s.stageStartDone = lane.startDone;
        }

        // Listeners hear every callback, while the notification is throttled inside
        // updateNotification.
        changed();
        SetupService svc = instance;
        if (svc != null) svc.updateNotification();
    }

    private static void changed() {
        for (Listener listener : new ArrayList<>(listeners)) listener.onStatus();
    }

    private void updateNotification() {
        long now = SystemClock.elapsedRealtime();
        // The running check also stops a progress callback that is still queued after finish from
        // posting the progress notification again.
        if (now - notifiedAt < 1000 || !status.running) return;
        notifiedAt = now;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIFY_PROGRESS, progressNotification().build());
    }

    /**
     * The result is stored first and the wake lock released. stopForeground then removes the
     * progress notification, and the result is posted under its own id so it stays after the
     * service stops.
     */
    private void finish(String result) {
        status.running = false;
        status.cancelling = false;
        Inputs.prefs(this).edit().putBoolean("jobActive", false).putString("result", result).commit();

        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);

        JSONObject parsed;
        try {
            // An unparseable result is read as an empty object, so it counts as a failure with an
            // empty code.
            parsed = new JSONObject(result);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        boolean ok = parsed.optBoolean("ok");
        boolean cancelled = "cancelled".equals(parsed.optString("code"));
        /* A cancelled job posts no result notification. */
        if (!cancelled) {
            // status.stages is not cleared by finish, so it still describes the job that just
            // ended.
            boolean moved = moving();
            Notification.Builder notice = builder()
                    .setContentTitle(ok ? (moved ? "Game data moved" : "AoC Native is ready")
                            : (moved ? "Moving the game data stopped" : "AoC Native setup stopped"))
                    .setContentText(ok ? (moved ? Strings.moved(parsed.optString("name")) : "Ready to play")
                            : Strings.error(parsed.optString("code")))
                    .setAutoCancel(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIFY_RESULT, notice.build());
        }
        changed();
        // Called without a start id, so the service stops even if another start is pending.
        stopSelf();
    }

    /**
     * The builder is created once per service, with the cancel action; every later call only
     * overwrites the progress, title and text.
     */
    private Notification.Builder progressNotification() {
        if (progress == null) {
            Intent cancel = new Intent(this, SetupService.class).setAction(ACTION_CANCEL);
            PendingIntent intent = PendingIntent.getService(this, 1, cancel,
                    PendingIntent.FLAG_IMMUTABLE);
            progress = builder()
                    .setContentTitle("Setting up AoC Native")
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .addAction(new Notification.Action.Builder(null, "Cancel", intent).build());
        }

        boolean known = status.total > 0;
        // Per-mille meter, clamped to 1000 when done exceeds total. For example, done 250 of total
        // 1000 gives 250 and shows "25%". An unknown total shows an indeterminate bar with no
        // percent.
        int meter = known ? (int) Math.min(1_000L, status.done * 1_000 / status.total) : 0;
        return progress
                .setProgress(1_000, meter, !known)
                .setContentTitle(moving() ? "Moving AoC Native game data" : "Setting up AoC Native")
                .setContentText(Strings.stage(status.stage)
                        + (known ? " \u00b7 " + meter / 10 + "%" : ""));
    }

    private Notification.Builder builder() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on first use and reused afterwards.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Setup progress",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping any notification from this builder opens SetupActivity, and SINGLE_TOP reuses it
        // when it is already on top.
        PendingIntent open = PendingIntent.getActivity(this,
                0, new Intent(this, SetupActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(smallIcon())
                .setContentIntent(open)
                .setColor(0xFFE04848)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
    }

    /**
     * Draws the small icon at runtime as a 96×96 white stroked path and a filled dot.
     */
    private static android.graphics.drawable.Icon smallIcon() {
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(0xFFFFFFFF);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(9);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        Path line = new Path();
        line.moveTo(10, 82);
        line.lineTo(32, 46);
        line.lineTo(44, 60);
        line.lineTo(62, 30);
        line.lineTo(86, 82);
        canvas.drawPath(line, stroke);
        stroke.setStyle(Paint.Style.FILL);
        canvas.drawCircle(62, 12, 7, stroke);
        return android.graphics.drawable.Icon.createWithBitmap(icon);
    }

    /**
     * A null stage list adds no extra, and onStartCommand then passes null stages to work.
     */
    static void start(Context context, String[] stages) {
        Intent intent = new Intent(context, SetupService.class).setAction(ACTION_RUN);
        if (stages != null) intent.putExtra(EXTRA_STAGES, stages);
        context.startForegroundService(intent);
    }

    /**
     * Starts moving the game data to the given volume in the background. Progress and the outcome
     * arrive through the listener and the notification; the move is recorded before it starts.
     */
    static void startMove(Context context, StorageLocation.Volume volume) {
        // The move is recorded before the service is asked to start it.
        StorageLocation.recordMove(context, StorageLocation.gameDir(context), volume.dir);
        context.startForegroundService(new Intent(context, SetupService.class).setAction(ACTION_RUN)
                .putExtra(EXTRA_MOVE_TO, volume.dir.getPath())
                .putExtra(EXTRA_MOVE_NAME, volume.name));
    }

    /**
     * The check reads this process's Status. The cancel intent only sets cancelling and asks the
     * engine to stop; the outcome still arrives through finish.
     */
    static void cancel(Context context) {
        /* Nothing to cancel once the work is over. */
        if (!status.running) return;
        context.startService(new Intent(context, SetupService.class).setAction(ACTION_CANCEL));
    }

    static void clearJob(Context context) {
        // Written with commit, so the job no longer reads as active by the time this returns.
        Inputs.prefs(context).edit().putBoolean("jobActive", false).remove("jobStages").commit();
    }

    static void clearResult(Context context) {
        // Uses apply, so the removal is written asynchronously.
        Inputs.prefs(context).edit().remove("result").apply();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFY_RESULT);
    }

    static boolean jobActive(Context context) {
        return Inputs.prefs(context).getBoolean("jobActive", false);
    }

    /**
     * Returns null both when nothing is stored and when the stored text does not parse as a JSON
     * array.
     */
    static String[] jobStages(Context context) {
        try {
            String json = Inputs.prefs(context).getString("jobStages", null);
            if (json == null) return null;
            org.json.JSONArray array = new org.json.JSONArray(json);
            String[] stages = new String[array.length()];
            for (int i = 0; i < stages.length; i++) stages[i] = array.getString(i);
            return stages;
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject lastResult(Context context) {
        try {
            // A missing result reads as an empty object, so optBoolean("ok") is false.
            return new JSONObject(Inputs.prefs(context).getString("result", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A failed result, in the same JSON shape the engine reports. */
    static String failure(String stage, String code, String message) {
        try {
            return new JSONObject()
                    .put("ok", false)
                    .put("stage", stage)
                    .put("code", code)
                    .put("message", message)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
