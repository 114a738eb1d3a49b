package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.GameLaunch;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Controller Setup: guides file selection, drives the installer, then launches the game. */
public final class SetupActivity extends Activity
        implements SetupService.Listener {
    private static final Object PRIMARY = new Object();
    /**
     * Weak reference, so the static field does not keep a finished menu activity alive.
     */
    private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private boolean ui;

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED, HOME,
        GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT,
        CONFIRM_DELETE, SAVE_ERROR,
        SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT,
        CHOICE
    }

    private Settings settings;
    private Inputs inputs;
    private boolean started;
    private boolean noteOk;
    private boolean saveBusy;
    private Screen screen;
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private View primary;
    private Object restoreFocus;
    private Widgets.Board board;
    private TextView detailTitle;
    private TextView detailText;
    private LinearLayout detailFacts;
    private Widgets.SlotGrid slotGrid;
    private Widgets.Chip statusChip;
    private String note = "";
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private SaveMirror.Result conflict;
    private boolean syncing;
    private List<SaveManager.Slot> liveSlots;
    private String envError = "";
    private Runnable afterPermission;
    private boolean closingGame;
    private String gameError;
    private ActivityManager.AppTask menuTask;
    private boolean setupFinished;
    private boolean sharingDetails;
    private UpdateInstaller updater;
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");

    private boolean pendingAsked;

    /** Rebuilds the whole view tree for the current screen and puts the focus back where it was. */
    private void render() {
        View focused = getCurrentFocus();
        // A tag set by replace() or a caller wins over whatever currently has focus. It is cleared
        // at once so it applies to this render only.
        Object focusTag = restoreFocus;
        if (focusTag == null) focusTag = focused == null ? null : focused.getTag();
        restoreFocus = null;
        // Live views from the previous screen are dropped before the tree is rebuilt.
        clearLive();
        gameState = InstallState.gameState(this);
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        // Sizes must be fitted to the current window before any widget is built, since the screen
        // builders below read them.
        Theme.fit(bounds.width(), bounds.height());
        FrameLayout root = new FrameLayout(this);
        root.addView(new Widgets.Backdrop(this, seed()), new FrameLayout.LayoutParams(-1, -1));
        root.addView(board = new Widgets.Board(this), new FrameLayout.LayoutParams(-1, -1));
        switch (screen) {
            case HOME: home(); break;
            case GRAPHICS: graphics(); break;
            case CONTROLS: controls(); break;
            case DATA: data(); break;
            case CONFIRM_DELETE: confirmDelete(); break;
            case STORAGE: storage(false); break;
            case SAVES: saves(); break;
            case BACKUPS: backups(); break;
            case SAVE_IMPORT: importPreview(); break;
            case SAVE_CONFLICT: conflictScreen(); break;
            case CHOICE: choice(); break;
            case ABOUT: about(); break;
            case LICENSES: licences(); break;
            case LICENSE_TEXT: licenceText(); break;
            case INSTALL: install(); break;
            case ERROR: error(); break;
            case INTERRUPTED: interrupted(); break;
            case WELCOME: welcome(); break;
            case ROUTE: route(); break;
            case FILES: files(); break;
            case UPDATES: updates(); break;
            case UPDATE_DOWNLOAD: appUpdateDownload(); break;
            case SAVE_ERROR: saveError(); break;
            case SETUP_STORAGE: storage(true); break;
            default: break;
        }
        gameBanner();
        // Only the install screen keeps the display awake. Every other screen releases the flag on
        // the next render.
        getWindow().getDecorView().setKeepScreenOn(screen == Screen.INSTALL);
        setContentView(root);
        View target = null;
        // PRIMARY is a marker, not a view tag, so looking it up would never match; it sends focus
        // straight to the screen's primary view.
        if (focusTag != null && focusTag != PRIMARY) target = root.findViewWithTag(focusTag);
        // Falls back to the primary view when the old tag is missing from the new screen or its
        // view cannot take focus.
        if (target == null || !target.isFocusable()) target = primary;
        if (target != null) {
            target.setFocusedByDefault(true);
            View focusTarget = target;
            // Focus is requested after layout, once the new tree is attached. In touch mode it is
            // forced only when a gamepad is present, so touch users see no focus highlight.
            root.post(() -> {
                if (!root.isInTouchMode()) {
                    focusTarget.requestFocus();
                } else if (hasGamepad()) {
                    focusTarget.requestFocusFromTouch();
                }
            });
        }
    }

    /** Rewrites settings.env and removes game data left behind in folders other than the current one. */
    private void repairInterruptedMove() {
        // settings.env is rewritten on the calling thread before any cleanup starts; a failure is
        // only logged and does not stop the cleanup.
        String error = SettingsStore.writeEnv(this, settings);
        if (error != null) Log.w("TotkSetup", "interrupted move: settings.env not rewritten: " + error);
        worker.execute(() -> {
            // Nothing is removed unless storage is reachable, the game is installed and the
            // library is available.
            if (!StorageLocation.available(this) || !InstallState.read(this).installed()
                    || !InstallState.libraryAvailable()) return;
            File current = StorageLocation.gameDir(this);
            for (File folder : StorageLocation.knownFolders(this)) {
                // The current game folder is never touched; only other known folders that still
                // hold game data are cleaned.
                if (folder.getPath().equals(current.getPath()) || !StorageLocation.holdsGameData(folder)) continue;
                // The lock is taken per folder. If the game holds it, the whole pass stops, not
                // just this folder.
                try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                    if (!hold.result.free()) return;
                    Log.i("TotkSetup", "interrupted move: removing the unused game data in " + folder + ": "
                            + NativeSetup.removeGameData(folder.getPath()));
                } catch (IOException | RuntimeException | LinkageError e) {
                    Log.w("TotkSetup", "interrupted move: " + folder + " not cleaned: " + e);
                }
            }
        });
    }

    private void replace(Screen next) {
        // replace() starts a fresh stack, so back cannot return to anything shown before.
        history.clear();
        // Going to GRAPHICS keeps the setupFinished flag; any other target clears it.
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }

    /** Asks for the notification permission once, then runs the action (after the answer if asked). */
    private void requestNotificationsThen(Runnable then) {
        // A result of 0 means granted. The prompt is shown at most once: the pref is written
        // before asking, so a denial is never asked again.
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
                && !Inputs.prefs(this).getBoolean("askedNotify", false)) {
            Inputs.prefs(this).edit().putBoolean("askedNotify", true).apply();
            // The action is parked for the permission result with request code 901 instead of
            // running now.
            afterPermission = then;
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 901);
            return;
        }
        then.run();
    }

    private void requestedUpdate() {
        // Only acts once setup has started and the intent carries the update flag.
        if (!started || !getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)) return;
        String auth = getIntent().getStringExtra("com.torvovik.totk.setup.UPDATE_AUTH");
        // The auth value is read first. Both extras are then removed so a later pass over the same
        // intent does not handle the update again.
        getIntent().removeExtra("com.torvovik.totk.setup.UPDATE");
        getIntent().removeExtra("com.torvovik.totk.setup.UPDATE_AUTH");
        if (UpdateAuthorization.consume(auth)) {
            pendingAsked = true;
            startAppUpdate();
            return;
        }
        // Without valid auth, the pending update is only offered when no updater exists and the
        // setup service is idle.
        if (updater == null && !SetupService.status.running && pendingUpdate() != null) {
            pendingAsked = false;
            if (screen != Screen.HOME) replace(Screen.HOME);
            offerPendingUpdate();
        }
    }

    private void resetDriver() {
        // If the game is running, needGameClosed gets this method as the retry and the reset
        // waits.
        if (!needGameClosed("Changing the driver", this::resetDriver)) return;
        try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
            hold.requireFree();
            // The file is deleted only while the lock hold is open; a lock error shows a note and
            // skips the re-render.
            gameFile("driver.so").delete();
        } catch (IOException e) {
            showNote(Strings.gameLockError(e.toString()));
            return;
        }
        render();
    }

    private void resetLsfg() {
        if (!needGameClosed("Changing the Lossless Scaling DLL", this::resetLsfg)) return;
        try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
            hold.requireFree();
            LsfgImport.target(getFilesDir()).delete();
        } catch (IOException e) {
            showNote(Strings.gameLockError(e.toString()));
            return;
        }
        render();
    }

    private void resolveConflict(boolean keepLocal) {
        // saveBusy drops repeated requests while a save job is running.
        if (saveBusy) return;
        // Keeping the local saves does not need the game closed; replacing them does.
        if (!keepLocal && !needGameClosed("Replacing saves", () -> resolveConflict(false))) return;
        saveBusy = true;
        syncing = true;
        // The conflict screen is left before the note is set, so the note renders on the saves
        // screen.
        if (screen == Screen.SAVE_CONFLICT) back();
        saveNote("Syncing\u2026", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.resolve(this, keepLocal);
            // Results are applied on the main thread because they change UI state and re-render.
            main.post(() -> {
                saveBusy = false;
                conflict = null;
                loadSaves();
                synced(result, true);
            });
        });
    }

    private void restoreBackup(SaveManager.Backup backup) {
        if (!needGameClosed("Restoring saves", () -> restoreBackup(backup))) return;
        if (screen == Screen.CHOICE) back();
        saveBusy = true;
        saveNote("Restoring\u2026", true);
        saveWorker.execute(() -> {
            String error = null;
            boolean restored = false;
            try {
                restored = SaveManager.restore(getFilesDir(), backup, System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid invalid) {
                error = Strings.saveError(invalid.code, null);
            } catch (IOException | RuntimeException e) {
                error = Strings.saveError("", e.getMessage());
            }
            // Copies to effectively final locals so the main-thread lambda can capture them.
            String failure = error;
            boolean done = restored;
            main.post(() -> {
                saveBusy = false;
                // A restore that returns null still counts as success here;
                // Strings.restored(false) builds its note.
                saveNote(failure == null ? Strings.restored(done) : failure, failure == null);
                loadSaves();
                // The mirror is synced only after a restore without errors.
                if (failure == null) syncMirror(false);
            });
        });
    }

    private Widgets.Row resumeRows(LinearLayout parent) {
        Widgets.Row resume = new Widgets.Row(this, "Resume", "Continue from the last finished step", 27, 18)
                .icon("refresh", 56, 28);
        resume.setTag("resume");
        resume.setOnClickListener(v -> {
            // Rows ignore input while details are being shared or while the row is dimmed.
            if (!sharingDetails && !resume.dimmed()) {
                requestNotificationsThen(() -> startSetup(SetupService.jobStages(this)));
            }
        });
        gameControl(resume, "Installing", () -> {
            if (!sharingDetails) requestNotificationsThen(() -> startSetup(SetupService.jobStages(this)));
        });
        Widgets.Row change = new Widgets.Row(this, "Change files", "Pick other files or the other route", 27, 18)
                .icon("folder", 56, 28);
        change.setTag("change");
        change.setOnClickListener(v -> {
            if (!sharingDetails) changeFiles();
        });
        Widgets.Row data = new Widgets.Row(this, "Game data", "Graphics driver, unfinished imports", 27, 18)
                .icon("data", 56, 28);
        data.setTag("data");
        data.setOnClickListener(v -> {
            if (!sharingDetails) go(Screen.DATA);
        });
        // The error screen uses shorter rows (76 px, 8 px gap instead of 92 and 10) to fit its
        // other content.
        boolean compact = screen == Screen.ERROR;
        for (Widgets.Row row : new Widgets.Row[]{resume, change, data}) {
            row.dimmed(sharingDetails);
            parent.addView(row, Widgets.rowParams(compact ? 76 : 92, compact ? 8 : 10));
        }
        primary = resume;
        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Quit", v -> finish()));
        return resume;
    }

    /** On a plain launcher start, goes straight back to (or straight into) the game when possible. */
    private boolean returnToRunningGame(Intent intent) {
        // Only a plain launcher start qualifies; settings, error and update intents, or a pending
        // update, always open the menu.
        if (closingGame || !"android.intent.action.MAIN".equals(intent.getAction())
                || !intent.hasCategory("android.intent.category.LAUNCHER")
                || intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
                || intent.hasExtra("com.torvovik.totk.setup.GAME_ERROR") || intent.hasExtra("com.torvovik.totk.setup.UPDATE")
                || pendingUpdate() != null) return false;
        // With a secondary display and the game already running, the game is brought back instead
        // of showing the menu.
        if (SettingsStore.secondaryDisplay(this) && InstallState.gameState(this).state == GameLock.State.GAME) {
            try {
                GameLaunch.start(this);
                finish();
                overridePendingTransition(0, 0);
                return true;
            } catch (RuntimeException e) {
                Log.w("TotkSetup", "Could not return to the running game", e);
                return false;
            }
        }
        // Skipping the menu needs every condition: no error, idle setup, playable install, free
        // lock, reachable storage, no pending migration and no save mirror.
        if (ui && gameError == null && SettingsStore.skipMenu(this) && !SetupService.status.running
                && !SetupService.jobActive(this) && InstallState.read(this).playable()
                && InstallState.gameState(this).state == GameLock.State.FREE && StorageLocation.available(this)
                && !StorageLocation.migrationPending(this, true) && !SaveMirror.enabled(this)) {
            launchGame();
            return true;
        }
        return false;
    }

    /** With a secondary display, hands the intent to the menu that is already open instead of opening a second one. */
    private boolean reuseMenuTask(Intent intent) {
        if (!SettingsStore.secondaryDisplay(this)) return false;
        try {
            ActivityManager manager = getSystemService(ActivityManager.class);
            // Returning false here lets this instance open its own menu.
            if (manager == null) return false;
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                // This instance records its own task so a later instance can bring it to the
                // front.
                if (task.getTaskInfo().taskId == getTaskId()) {
                    menuTask = task;
                    break;
                }
            }
            // Another live instance that owns a task takes the intent, on the default display, and
            // this one closes without animation.
            SetupActivity existing = menuActivity.get();
            if (existing != null && existing != this && !existing.isFinishing() && !existing.isDestroyed()
                    && existing.menuTask != null) {
                // The intent is copied before its flags are set, so the incoming intent is not
                // changed.
                existing.startActivity(new Intent(intent)
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
                existing.menuTask.moveToFront();
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
            // No usable menu exists yet, so this instance becomes the one later launches hand off
            // to.
            menuActivity = new WeakReference<>(this);
            return false;
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not return to the existing menu task", e);
        }
        return false;
    }

    private void route() {
        setupHeader("Set up your game");
        rail(1, false);
        Widgets.Panel card = setupMain();
        heading(card, "What do you have?", 36);
        lead(card, "Both routes need version 1.4.3. Pick the one that matches your files.", 10);

        Widgets.Card dumped = routeCard(card, "decrypted", "data", "RomFS + ExeFS dump",
                "Decrypted files, e.g. from nxdumptool or hactool: the 1.4.3 RomFS "
                + "(one file or its split parts) and the ExeFS files main, sdk, subsdk0. "
                + "No keys needed. About 2\u20133 minutes to prepare; copying from an SD card "
                + "can take longer.", 34);
        Widgets.Card stock = routeCard(card, "containers", "key", "XCI / NSP + update + keys",
                "The base game 1.0.0 as XCI or NSP, the 1.4.3 update NSP, and the prod.keys "
                + "from your own console. Decryption happens on the device. About 15 minutes "
                + "to prepare, plus SD-card copy time.", 22);

        // The dump route is focused first unless the containers route was chosen before.
        primary = "containers".equals(inputs.route) ? stock : dumped;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }

    private Widgets.Card routeCard(LinearLayout parent, String id, String icon, String title,
                                   String body, float top) {
        Widgets.Card card = new Widgets.Card(this, icon, title, body, view -> chooseRoute(id));
        card.setTag("route:" + id);
        if (id.equals(inputs.route)) card.state("\u2713 Chosen", -2078648, null);
        card.stateWidth(160);
        parent.addView(card, Widgets.margins(Widgets.size(-1, 190), 0, top, 0, 0));
        return card;
    }

    private static String roleName(String role) {
        switch (role) {
            case "keys": return "Keys";
            case "base": return "Base game 1.0.0";
            case "update": return "Update 1.4.3";
            case "exefs": return "ExeFS";
            case "romfs": return "RomFS image";
            // Unknown roles fall back to the keys label.
            default: return "Keys";
        }
    }

    private static String roleHint(String role) {
        switch (role) {
            case "keys": return "prod.keys from your console";
            case "base": return "XCI or NSP";
            case "update": return "NSP";
            case "exefs": return "The folder with main, sdk and subsdk0";
            case "romfs": return "romfs.bin, or all of its split parts";
            default: return "prod.keys from your console";
        }
    }

    private static String roleIcon(String role) {
        switch (role) {
            case "keys": return "key";
            case "base": return "cart";
            case "update": return "cart";
            case "exefs": return "code";
            case "romfs": return "data";
            default: return "cart";
        }
    }

    private static String rowKey(String action) {
        // "inspect" and "exefs" share the "code" key; every other action is its own key.
        if (action.equals("inspect") || action.equals("exefs")) return "code";
        return action;
    }

    private TextView rowText(String text, int color) {
        TextView view = Theme.text(this, text, false, 19, color);
        view.setGravity(Gravity.END);
        return view;
    }

    private void saveError() {
        header("gfx", "Start game", 3, "Settings not saved");
        Widgets.Panel panel = panel(460, 290, 1000, 480, true, 56, 48);
        heading(panel, "Could not save your settings", 34);
        lead(panel, Strings.saveFailed(envError), 16);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row retry = listRow(panel, "save:retry", "Retry", "Save the settings again, then start the game",
                76, 10);
        // Retry passes false and Start anyway passes true to launchGame.
        retry.setOnClickListener(v -> launchGame(false));
        listRow(panel, "save:anyway", "Start anyway", "Play with the settings saved last time", 76, 0)
                .setOnClickListener(v -> launchGame(true));
        primary = retry;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void saveNote(String text, boolean ok) {
        note = text;
        noteOk = ok;
        render();
    }

    private Widgets.Row saveRow(LinearLayout parent, String key, String icon, String title, String detail,
                                String value, int valueColor, View.OnClickListener action) {
        Widgets.Row row = new Widgets.Row(this, title, detail, 27, 18).icon(icon, 56, 28);
        row.setTag("saves:" + key);
        if (!value.isEmpty()) row.value(rowText(value, valueColor));
        row.setOnClickListener(v -> {
            // Clicks are dropped on dimmed rows and while a save job runs.
            if (!row.dimmed() && !saveBusy) action.onClick(v);
        });
        row.setOnFocusChangeListener((v, hasFocus) -> {
            // Focusing a row fills the right-hand detail panel for that row's key.
            if (hasFocus) savesFocus(key);
        });
        parent.addView(row, Widgets.rowParams(104, 12));
        return row;
    }

    private void saves() {
        statusChip = header("save", "Saves", noteOk ? 2 : 3, note.isEmpty() ? null : note);
        int count = liveSlots == null ? 0 : liveSlots.size();
        boolean mirrored = SaveMirror.enabled(this);
        Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 24);
        Widgets.Row export = saveRow(panel, "export", "export", "Export saves", "A zip with all your save slots",
                count == 0 ? "No saves yet" : Strings.slotCount(count), -5000289, v -> exportSaves());
        // Export is dimmed with no slots, and focus then starts on Import instead.
        export.dimmed(count == 0);
        Widgets.Row importRow = saveRow(panel, "import", "import", "Import saves",
                "From a zip or a folder \u00b7 your saves are backed up first", "", -5000289, v -> chooseImport());
        saveRow(panel, "folder", "folder", "Save folder", "Keeps a copy in a folder you choose, e.g. on an SD card",
                folderText(), folderColor(), v -> folderAction());
        Widgets.Row sync = saveRow(panel, "sync", "refresh", "Sync now",
                "Copy the newest saves between this device and the folder", syncing ? "Syncing\u2026" : "",
                -1856171, v -> syncMirror(true));
        // Sync is dimmed unless a save folder mirror is enabled.
        sync.dimmed(!mirrored);
        gameControl(importRow, "Importing saves", this::chooseImport);
        gameControl(sync, "Synchronizing saves", () -> syncMirror(true));
        saveRow(panel, "backups", "clock", "Backups", "Made before every import, restore or folder update",
                Strings.backupCount(backupList.size()), -5000289, v -> go(Screen.BACKUPS));
        savesDetail();
        primary = count == 0 ? importRow : export;
        // A null slot list is shown as an empty grid.
        showSlots("Your saves", slotsLine(liveSlots), liveSlots == null ? new ArrayList<>() : liveSlots);
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt(), startPrompt());
    }

    /** Right-hand panel of the saves screen; filled in as rows get focus. */
    private void savesDetail() {
        Widgets.Panel panel = panel(1160, 186, 680, 720, true, 44, 40);
        panel.addView(detailTitle = Theme.text(this, "", true, 34, -1251889));
        detailText = add(panel, Theme.paragraph(this, "", 19, -5000289), 12);
        panel.addView(slotGrid = new Widgets.SlotGrid(this),
                Widgets.margins(new LinearLayout.LayoutParams(-2, -2), 0, 22, 0, 0));
        panel.addView(detailFacts = Widgets.column(this),
                Widgets.margins(Widgets.size(-1, -2), 0, 12, 0, 0));
    }

}
