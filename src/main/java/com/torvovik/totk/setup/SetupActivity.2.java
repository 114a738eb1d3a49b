package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvovik.totk.GameControlService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Setup flow controller.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {
    private enum Screen { WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED, HOME,
            GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR,
            SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE }
    // Marker for restoreFocus: focus the screen's primary view.
    private static final Object PRIMARY = new Object();
    private static final long CLOSE_TIMEOUT_MS = 30_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    // A single thread, so save work never interleaves.
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    /**
     * This is used as a stack. push puts the screen that back returns to on top.
     */
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private Screen screen;
    private Widgets.Ring ring;
    private Widgets.Chip statusChip;
    private TextView statusLine;
    private TextView gameNotice;
    private Widgets.Action closeGameAction;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private TextView extrasNote;
    private TextView updateProgress;
    private Widgets.Action installAction;
    private Widgets.Prompt otherPrompt;
    private Widgets.Prompt playPrompt;
    private Widgets.Prompt cancelPrompt;
    private Widgets.Prompt installPrompt;
    private Widgets.Toggle skipToggle;
    private TextView detailTitle;
    private TextView detailText;
    private TextView detailConstraint;
    private LinearLayout detailFacts;
    private Diagram detailDiagram;
    private View detailNote;
    private Widgets.SlotGrid slotGrid;
    private TextView slotLine;
    private View primary;
    private Object restoreFocus;
    private Inputs inputs;
    private JSONObject inspection;
    private boolean ui;
    private boolean started;
    private Settings settings;
    private String note = "";
    private boolean noteOk;
    private long cancelArmedAt;
    private boolean closingGame;
    private boolean closeSent;
    private boolean modsBusy;
    private boolean saveBusy;
    private boolean folderMoving;
    private boolean folderForSetup;
    private long folderNeed;
    private InstallState installSnapshot;
    private boolean homeAfterBuild;
    private boolean settingsMoving;
    private long closeStartedAt;
    private long closeDeadline;
    private ServiceConnection closeConnection;
    private Runnable blockedAction;
    private final Map<String, Object> pictures = new ConcurrentHashMap<>();
    private File importStaged;
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private SaveManager.Backup chosenBackup;
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private String choiceIcon = "save";
    private String choiceHeader = "";
    private String choiceTitle = "";
    private String choiceBody = "";
    private final List<Object[]> choiceOptions = new ArrayList<>();
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private final Map<String, Widgets.Row> dataRows = new HashMap<>();
    private String detailId = "";
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    private final List<View> gameControls = new ArrayList<>();
    private String closeId = "";

    private void backups() {
        statusChip = header("clock", "Backups", noteOk ? 2 : 3,
                note.isEmpty() ? null : note);
        Widgets.Panel panel =
                panel(80f, 186f, 1040f, 720f, false, 28f, 28f);
        panel.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = Widgets.column(this);
        body.setPadding(Theme.u(8), Theme.u(4), Theme.u(8), Theme.u(4));
        scroll.addView(body);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        savesDetail();
        if (backupList.isEmpty()) {
            body.addView(Theme.paragraph(this,
                    "The ten newest copies of your saves, made automatically before an import, a restore or an update" +
                            " from the save folder. Restoring one backs up the current saves first.",
                    21, 0xffb3b39f));
            // savesDetail has already built the detail views that the empty case fills in here.
            detailTitle.setText("Backups");
            detailText.setText(Strings.backupCount(0));
            slotGrid.setVisibility(View.GONE);
        }
        for (SaveManager.Backup backup : backupList) {
            Widgets.Row row = listRow(body, "backup:" + backup.dir.getName(),
                    Strings.date(backup.created),
                    Strings.reason(backup.reason) + " \u00b7 " + Strings.slotCount(Math.max(0, backup.slots)),
                    86, 8);
            row.setOnClickListener(v -> {
                if (!saveBusy) confirmRestore(backup);
            });
            row.setOnFocusChangeListener((v, focused) -> {
                if (focused) {
                    chosenBackup = backup;
                    backupDetail(backup);
                }
            });
            gameControl(row, "Restoring saves", () -> confirmRestore(backup));
            // The first row becomes the primary focus target.
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Restore", v -> selectFocused()),
                prompt("X", "Delete", v -> extra()),
                backPrompt(), startPrompt());
    }

    private void backupDetail(SaveManager.Backup backup) {
        List<SaveManager.Slot> set = SaveManager.slots(backup.saves());
        showSlots(Strings.date(backup.created), Strings.reason(backup.reason), set);
        boolean captionless = false;
        for (SaveManager.Slot slot : set) {
            if (slot.caption != null && !pictures.containsKey(pictureKey(slot.caption))) captionless = true;
        }
        // Captions are decoded on the save worker only when a slot has one that is not cached yet.
        // If all are cached, the first showSlots is final.
        if (!captionless) return;
        saveWorker.execute(() -> {
            for (SaveManager.Slot slot : set) decodeCaption(slot);
            main.post(() -> {
                // The user may have selected a different backup while captions decoded.
                if (screen == Screen.BACKUPS && chosenBackup == backup)
                    showSlots(Strings.date(backup.created), Strings.reason(backup.reason), set);
            });
        });
    }

    private void beginSetup() {
        InstallState state = InstallState.read(this);
        // Setup resumes at ROUTE when a stage is already done or an .import file exists. Otherwise
        // it starts with storage.
        go(state.anyDone() || gameFile(".import").exists() ? Screen.ROUTE : Screen.SETUP_STORAGE);
    }

    private String buildCommit() {
        try (InputStream input = getAssets().open("build.txt")) {
            String[] lines = new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            // The offset 7 is the length of "commit ". A missing asset or no such line gives null.
            for (String line : lines) if (line.startsWith("commit ")) return line.substring(7).trim();
        } catch (IOException ignored) {
        }
        return null;
    }

    private void buildStage(String stage, boolean fromHome) {
        // Clear an earlier refusal so the companion artwork can be offered again.
        if ("companion".equals(stage)) Inputs.prefs(this).edit().remove("artDeclined").apply();
        homeAfterBuild = fromHome;
        requestNotificationsThen(() -> startSetup(new String[]{stage}));
    }

    private void cancelClose() {
        main.removeCallbacks(closePoll);
        // The close request file is only cleared while a close is in progress. The binding is
        // released and the notice refreshed in every case.
        if (closingGame) {
            try {
                GameLock.clearClose(getFilesDir(), closeId);
            } catch (IOException e) {
                Log.w("TotkSetup", "close game: request cleanup failed", e);
            }
            closingGame = false;
            blockedAction = null;
        }
        releaseCloseBinding();
        updateGameNotice();
    }

    private void cancelPressed() {
        // When nothing is running, this button acts as back.
        if (!SetupService.status.running) {
            back();
            return;
        }
        if (SetupService.status.cancelling) return;
        long now = SystemClock.uptimeMillis();
        // A second press within 3 seconds of the first cancels the run. A zero or stale arm time
        // only arms it and changes the prompt, so one stray press never cancels. clearLive resets
        // the arm on every rebuild.
        if (cancelArmedAt == 0 || now - cancelArmedAt > 3_000) {
            cancelArmedAt = now;
            if (cancelPrompt != null) {
                cancelPrompt.text.setText("Press again to cancel");
                cancelPrompt.text.setTextColor(0xffe3ad55);
            }
            return;
        }
        SetupService.cancel(this);
        cancelArmedAt = 0;
        if (cancelPrompt != null) {
            cancelPrompt.text.setText("Cancelling…");
            cancelPrompt.setEnabled(false);
        }
    }

    private List<Widgets.SlotGrid.Cell> cells(List<SaveManager.Slot> set) {
        List<Widgets.SlotGrid.Cell> out = new ArrayList<>();
        for (SaveManager.Slot slot : set) {
            Object value = slot.caption == null ? null : pictures.get(pictureKey(slot.caption));
            // A slot without a caption, or with a cached value that is not a Bitmap, gets a cell
            // with no picture.
            out.add(new Widgets.SlotGrid.Cell(value instanceof Bitmap bitmap ? bitmap : null,
                    Strings.slotTitle(slot.index), Strings.date(slot.time)));
        }
        return out;
    }

    private void changeFiles() {
        SetupService.clearResult(this);
        // Back from FILES leads to ROUTE and then WELCOME. Back from ROUTE leads to WELCOME.
        history.clear();
        history.push(Screen.WELCOME);
        screen = inputs.route.isEmpty() ? Screen.ROUTE : Screen.FILES;
        if (screen == Screen.FILES) history.push(Screen.ROUTE);
        inspection = null;
        note = "";
        restoreFocus = PRIMARY;
        render();
    }

    private void changed() {
        SettingsStore.save(this, settings);
        refreshSettings();
    }

    private void chooseFolder(boolean setup, boolean moving, long needed) {
        if (SetupService.status.running) return;
        if (!FileAccess.granted()) {
            askAccess();
            return;
        }
        // The picker answers in a later callback, so these arguments are kept in fields until
        // then.
        folderForSetup = setup;
        folderMoving = moving;
        folderNeed = needed;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, 906);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    private void choice() {
        header(choiceIcon, choiceHeader, 0, null);
        // Each option adds 96 to a base of 170, or 400 with a body. For example, a body and 2
        // options give 592, and top = 560 − 296 = 264. With 5 options, top works out to 120 and is
        // clamped to 186.
        float height = (choiceBody.isEmpty() ? 170 : 400) + choiceOptions.size() * 96;
        float top = Math.max(186f, 560f - height / 2);
        Widgets.Panel panel = panel(460f, top, 1000f, height,
                true, 56f, 48f);
        heading(panel, choiceTitle, 34);
        if (!choiceBody.isEmpty()) lead(panel, choiceBody, 16);
        // Options are pinned to the bottom of the panel.
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        for (int i = 0; i < choiceOptions.size(); i++) {
            // Each option is {id, label, subtitle, destructive flag, action}. A true flag colours
            // the label red.
            Object[] option = choiceOptions.get(i);
            Widgets.Row row = listRow(panel, (String) option[0], (String) option[1], (String) option[2], 86,
                    i == choiceOptions.size() - 1 ? 0 : 10);
            if ((boolean) option[3]) row.labelColor(0xffe07a5a);
            Runnable action = (Runnable) option[4];
            row.setOnClickListener(v -> action.run());
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void chooseImport() {
        openChoice("import", "Saves", "Import saves from", null,
                new Object[]{"import:zip", "A zip file",
                        "An export of this app or a save tool's zip", false, (Runnable) () -> pickImport(false)},
                new Object[]{"import:tree", "A folder",
                        "A folder with svdt (e.g. from JKSV or Checkpoint)", false, (Runnable) () -> pickImport(true)});
    }

    private void chooseMods() {
        if (modsBusy) return;
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[]{"mods:tree", "A folder",
                "The folder that holds romfs, for example none's merged", false, (Runnable) () -> pickMods(true)});
        list.add(new Object[]{"mods:zip", "A zip file",
                "A zip with a romfs folder inside", false, (Runnable) () -> pickMods(false)});
        // The remove option is offered only when a mod import record exists.
        if (ModImport.read(getFilesDir()) != null)
            list.add(new Object[]{"mods:remove", "Remove the imported mods",
                    "A mods folder placed by hand is not touched", true, (Runnable) this::removeMods});
        openChoice("data", "Mods", "Import mods from",
                "Pick the folder or zip that has a romfs folder inside: none's merged folder, or one mod as it" +
                        " was downloaded. It replaces the mods imported before. To use several mods together," +
                        " merge them with none first.",
                list.toArray(new Object[0][]));
    }

    private void choosePreset(String preset) {
        // Choosing "custom" leaves the settings as they are and only shows its detail.
        if (!preset.equals("custom")) {
            settings.applyPreset(preset);
            changed();
        }
        showDetail("preset:" + preset);
    }

    private void chooseRoute(String route) {
        // Only a different route discards the chosen inputs and the last inspection. Picking the
        // same route keeps them.
        if (!route.equals(inputs.route)) {
            inputs.clear(getContentResolver());
            inputs.route = route;
            inputs.save();
            inspection = null;
        }
        go(Screen.FILES);
    }

    private void chooseVolume(StorageLocation.Volume volume, boolean setup, boolean moving, long needed) {
        if (SetupService.status.running) return;
        // Choosing the place the data already lives, outside setup, just goes back.
        if (StorageLocation.available(this) && volume.same(StorageLocation.gameDir(this)) && !setup) {
            back();
            return;
        }
        if (volume.free < needed) {
            showNote("Not enough space · " + Strings.volumeLine(volume.free, needed));
            return;
        }
        if (moving) {
            // Moving needs the game closed. Once it is, the same choice is retried with the same
            // arguments.
            if (!needGameClosed("Moving game data", () -> chooseVolume(volume, setup, true, needed))) return;
            requestNotificationsThen(() -> {
                SetupService.clearResult(this);
                installSnapshot = null;
                SetupService.startMove(this, volume);
                // The stage list is set to MOVE so the install screen shows the move's stages.
                SetupService.status.stages = SetupService.MOVE;
                replace(Screen.INSTALL);
            });
            return;
        }
        // A mkdirs failure is only an error when the folder does not already exist.
        if (volume.kind == StoragePaths.Kind.FOLDER && !volume.dir.mkdirs() && !volume.dir.isDirectory()) {
            showNote(Strings.folderProblem(""));
            return;
        }
        StorageLocation.choose(this, volume);
        // The data location changed, so the environment is rewritten and cached sizes are dropped.
        SettingsStore.writeEnv(this, settings);
        DataSize.invalidate();
        if (setup) {
            go(Screen.ROUTE);
            return;
        }
        // Outside setup, history is rebuilt so that back from ROUTE goes to WELCOME.
        history.clear();
        history.push(Screen.WELCOME);
        screen = Screen.ROUTE;
        note = "";
        restoreFocus = PRIMARY;
        render();
    }

    private void clearLive() {
        gameControls.clear();
        gameNotice = null;
        closeGameAction = null;
        settingRows.clear();
        presetCards.clear();
        slotCards.clear();
        stageRows.clear();
        dataRows.clear();
        statusChip = null;
        extrasNote = null;
        storageText = null;
        statusLine = null;
        storageBar = null;
        ring = null;
        installAction = null;
        otherPrompt = null;
        playPrompt = null;
        cancelPrompt = null;
        installPrompt = null;
        skipToggle = null;
        detailFacts = null;
        detailConstraint = null;
        detailText = null;
        detailTitle = null;
        detailDiagram = null;
        detailNote = null;
        detailId = "";
        slotGrid = null;
        slotLine = null;
        updateProgress = null;
        primary = null;
        cancelArmedAt = 0;
    }

    private void closeFailed(String message) {
        try {
            GameLock.clearClose(getFilesDir(), closeId);
        } catch (IOException e) {
            Log.w("TotkSetup", "close game: request cleanup failed", e);
        }
        closingGame = false;
        blockedAction = null;
        main.removeCallbacks(closePoll);
        releaseCloseBinding();
        note = message;
        noteOk = false;
        render();
        // This is set after render, so the message lands on whatever notice view the rebuilt
        // screen holds.
        if (gameNotice != null) gameNotice.setText(message);
    }

    private void closeGame() {
        if (closingGame || !started) return;
        closingGame = true;
        closeSent = false;
        closeStartedAt = SystemClock.uptimeMillis();
        // With the 30 000 ms timeout, a close started at uptime 100 000 has its deadline at 130
        // 000.
        closeDeadline = closeStartedAt + CLOSE_TIMEOUT_MS;
        // The pid and nanosecond time make each close request distinct, so clearing it by this id
        // leaves any other request alone.
        closeId = android.os.Process.myPid() + ":" + System.nanoTime();
        gameState = InstallState.gameState(this);
        // The control service is bound only when the game itself holds the lock. Any other state
        // goes straight to polling.
        if (gameState.state == GameLock.State.GAME) {
            closeConnection = new ServiceConnection() {
                private void changed() {
                    // Callbacks from a binding that was released or replaced, or that arrive after
                    // closing stopped, are ignored.
                    if (closeConnection != this || !closingGame) return;
                    // Any pending poll is removed first, so a binding event runs the poll once
                    // right away instead of adding a second chain.
                    main.removeCallbacks(closePoll);
                    main.post(closePoll);
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    changed();
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    changed();
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    changed();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    changed();
                }
            };
            try {
                // A false result means no binding was made, and this is reported like a thrown
                // error. Both end the close attempt through closeFailed.
                if (!bindService(new Intent(this, GameControlService.class), closeConnection, BIND_AUTO_CREATE)) {
                    closeFailed(Strings.gameLockError("Could not bind the game control service"));
                    return;
                }
            } catch (RuntimeException e) {
                closeFailed(Strings.gameLockError(e.toString()));
                return;
            }
        }
        updateGameNotice();
        main.post(closePoll);
    }

    private void completeSettingsMove() {
        // The move only completes once the activity is on the default display.
        if (!settingsMoving || getDisplay() == null || getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) return;
        settingsMoving = false;
        if (!ui) showUi();
    }

    private void confirmDelete() {
        header("data", "Game data", 0, null);
        Widgets.Panel panel = panel(460f, 290f, 1000f, 480f,
                true, 56f, 48f);
        heading(panel, "Delete imported data?", 34);
        lead(panel, "This removes the imported game data (about 18 GB). Saves, settings and the custom" +
                " driver are kept. To play again you will need your files and to run setup again.", 16);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        // Default to the safe answer. Pressing A straight away must not delete anything.
        Widgets.Row keep = listRow(panel, "keep", "Keep the data", null, 76, 10);
        keep.setOnClickListener(v -> back());
        Widgets.Row delete = listRow(panel, "delete", "Delete", null, 76, 0);
        delete.labelColor(0xffe07a5a);
        delete.setOnClickListener(v -> deleteData());
        gameControl(delete, "Deleting game data", this::deleteData);
        // Focus starts on Keep even though Delete has its own game-lock handler.
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void confirmDeleteBackup(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Delete this backup?",
                Strings.deleteBackupBody(backup.created),
                new Object[]{"delete:no", "Keep it", "Nothing is changed", false, (Runnable) this::back},
                new Object[]{"delete:yes", "Delete the backup", null, true, (Runnable) () -> {
                    // The choice screen is left before deletion starts, so loadSaves redraws the
                    // screen below it.
                    back();
                    // saveBusy blocks restores from the backup rows until the deletion finishes on
                    // the worker.
                    saveBusy = true;
                    saveWorker.execute(() -> {
                        SaveManager.delete(backup.dir);
                        main.post(() -> {
                            saveBusy = false;
                            chosenBackup = null;
                            saveNote("Backup deleted", true);
                            loadSaves();
                        });
                    });
                }});
    }

    private void confirmImport() {
        // The staged file is taken and importStaged cleared before any work starts, so a repeated
        // confirm cannot import it twice.
        File staged = importStaged;
        if (staged == null || saveBusy) return;
        // If the game must close first, this method runs again afterwards and rechecks the staged
        // file and saveBusy.
        if (!needGameClosed("Replacing saves", this::confirmImport)) return;
        int found = importSlots.size();
        importStaged = null;
        saveBusy = true;
        back();
        saveNote("Importing…", true);
        saveWorker.execute(() -> {
            String problem;
            boolean imported;
            try {
                problem = null;
                // A null result from replace counts as no change rather than as a failure.
                imported = SaveManager.replace(getFilesDir(), staged, "import",
                        System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid invalid) {
                problem = Strings.saveError(invalid.code, null);
                imported = false;
            } catch (IOException | RuntimeException e) {
                problem = Strings.saveError("", e.getMessage());
                imported = false;
            }
            // The staged copy is deleted whether the import succeeded or failed.
            SaveManager.delete(staged);
            // These copies are effectively final, so the main-thread lambda can read them.
            String failure = problem;
            boolean changedData = imported;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.imported(found, changedData) : failure, failure == null);
                loadSaves();
                // The mirror is synced only after a successful import.
                if (failure == null) syncMirror(false);
            });
        });
    }
}
