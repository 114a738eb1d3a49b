package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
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

public final class SetupActivity extends Activity implements SetupService.Listener {
    private enum Screen { WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR,
        INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT,
        CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE }

    static final String EXTRA_SETTINGS = "com.torvovik.totk.setup.SETTINGS";
    private static final String EXTRA_COLD_SETTINGS = "com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF";
    public static final String EXTRA_UPDATE = "com.torvovik.totk.setup.UPDATE";
    public static final String EXTRA_GAME_ERROR = "com.torvovik.totk.setup.GAME_ERROR";
    private static final String EXTRA_GAME_TASK = "com.torvovik.totk.setup.IN_GAME_TASK";
    static final String EXTRA_UPDATE_AUTH = "com.torvovik.totk.setup.UPDATE_AUTH";
    private static final long REFRESH_MS = 500L;
    private static final int REQ_ACCESS = 907;
    private static final int REQ_DATA_FOLDER = 906;
    private static final int REQ_DRIVER = 900;
    private static final int REQ_EXPORT = 902;
    private static final int REQ_IMPORT_TREE = 904;
    private static final int REQ_IMPORT_ZIP = 903;
    private static final int REQ_LSFG = 911;
    private static final int REQ_MIRROR = 905;
    private static final int REQ_MODS_TREE = 910;
    private static final int REQ_MODS_ZIP = 909;
    private static final int REQ_NOTIFY = 901;
    private static final int REQ_PICK = 100;
    private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};
    private static final String[] TABS = {"performance", "picture", "screen"};
    private static final Object PRIMARY = new Object();
    /**
     * A weak reference, so this static field does not keep a destroyed activity alive.
     */
    private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);
    private Runnable afterPermission;
    private boolean artUpdate;
    private boolean artUpdateStarted;
    private Runnable blockedAction;
    private boolean busy;
    private long cancelArmedAt;
    private Widgets.Prompt cancelPrompt;
    private SaveManager.Backup chosenBackup;
    private ServiceConnection closeConnection;
    private long closeDeadline;
    private Widgets.Action closeGameAction;
    private boolean closeSent;
    private long closeStartedAt;
    private boolean closingGame;
    private SaveMirror.Result conflict;
    private TextView detailConstraint;
    private Diagram detailDiagram;
    private LinearLayout detailFacts;
    private View detailNote;
    private TextView detailText;
    private TextView detailTitle;
    private TextView extrasNote;
    private boolean folderForSetup;
    private boolean folderMoving;
    private long folderNeed;
    private long gameCheckedAt;
    private String gameError;
    private TextView gameNotice;
    private boolean homeAfterBuild;
    private int importFiles;
    private File importStaged;
    private Inputs inputs;
    private int inspectGeneration;
    private boolean inspecting;
    private JSONObject inspection;
    private Widgets.Action installAction;
    private Widgets.Prompt installPrompt;
    private InstallState installSnapshot;
    private List<SaveManager.Slot> liveSlots;
    private ActivityManager.AppTask menuTask;
    private boolean migrationAsked;
    private boolean modsBusy;
    private boolean noteOk;
    private Widgets.Prompt otherPrompt;
    private boolean pendingAsked;
    private boolean playAfterStop;
    private Widgets.Prompt playPrompt;
    private View primary;
    private boolean pulledChip;
    private boolean rebuildAgain;
    private Object restoreFocus;
    private Widgets.Ring ring;
    private boolean saveBusy;
    private boolean seedRefused;
    private boolean settingsMoving;
    private boolean setupFinished;
    private boolean sharingDetails;
    private Widgets.Toggle skipToggle;
    private Widgets.SlotGrid slotGrid;
    private TextView slotLine;
    private long snapshotAt;
    private boolean startAfterSync;
    private boolean started;
    private Widgets.Chip statusChip;
    private TextView statusLine;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private boolean syncing;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each single-thread executor runs its tasks one at a time in submission order. Save work has
     * its own thread so it does not wait behind other work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private Screen screen;
    private String tab = "performance";
    private String note = "";
    private String licence = "";
    private final Map<Screen, Object> focusMemory = new HashMap<>();
    private boolean ui;
    private boolean uiStarted;
    private Widgets.Board board;
    private UpdateInstaller updater;
    private TextView updateProgress;
    private final Runnable sizeChanged = () -> {
        // Only the size-dependent screens redraw, and never after the activity is destroyed.
        if (ui && !isDestroyed() && (screen == Screen.HOME || screen == Screen.DATA)) render();
    };
    /** Posts the redraw onto the main thread. */
    private final Runnable sizeKnown = () -> main.post(sizeChanged);
    private final Map<String, Object> pictures = new ConcurrentHashMap<>();
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private String importSource = "";
    private String choiceIcon = "save";
    private String choiceHeader = "";
    private String choiceTitle = "";
    private String choiceBody = "";
    private final List<Object[]> choiceOptions = new ArrayList<>();
    private Settings settings;
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private final Map<String, Widgets.Row> dataRows = new HashMap<>();
    private String envError = "";
    private String detailId = "";
    private String snapshotStage = "";
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    private final List<View> gameControls = new ArrayList<>();
    private String blockedNeed = "Installing";
    private String closeId = "";
    // Polls until the game has closed, then runs the action that was waiting for it.
    private final Runnable closePoll = new Runnable() {
        @Override public void run() {
            // This check ends the 200 ms polling chain once the close is abandoned, the activity
            // stops or it is destroyed.
            if (!closingGame || !started || isDestroyed()) return;
            GameLock.Result current = InstallState.gameState(SetupActivity.this);
            if (!current.free()) {
                if (current.state == GameLock.State.ERROR) {
                    closeFailed(Strings.gameLockError(current.reason));
                    return;
                }
                boolean saving;
                try {
                    // The save-busy marker's presence means the game is saving. A missing file
                    // means it is not, and any other read failure ends the close as failed.
                    Files.readAttributes(
                            new File(getFilesDir(), "state/save-busy").toPath(),
                            BasicFileAttributes.class);
                    saving = true;
                } catch (NoSuchFileException missing) {
                    saving = false;
                } catch (IOException | SecurityException fault) {
                    closeFailed(Strings.gameLockError(fault.toString()));
                    return;
                }
                try {
                    String response = GameLock.closeResponse(getFilesDir(), closeId);
                    // A "saving" reply withdraws the request and clears closeSent, so a fresh
                    // request goes out on a later poll once the marker is gone.
                    if (response.equals("saving")) {
                        GameLock.clearClose(getFilesDir(), closeId);
                        saving = true;
                        closeSent = false;
                    } else if (response.startsWith("error:")) {
                        closeFailed(Strings.gameLockError(response));
                        return;
                    }
                } catch (IOException | SecurityException fault) {
                    closeFailed(Strings.gameLockError(fault.toString()));
                    return;
                }
                // The deadline is checked before any request is sent, so an expired wait fails
                // without asking the game to close.
                if (SystemClock.uptimeMillis() >= closeDeadline) {
                    closeFailed(saving
                            ? "The game is still saving after 30 seconds. It was not closed. Let it finish saving, then try again."
                            : "The game did not finish closing. Return to the game and close it, then try again.");
                    return;
                }
                // The close request is only sent while the game is not saving, and only once per
                // attempt.
                if (!saving && !closeSent) {
                    try {
                        GameLock.requestClose(getFilesDir(), closeId);
                        closeSent = true;
                        // The request gets 35 s, but never runs past 65 s from the start of the
                        // close. Started at 0 and sent at 40 s, the deadline is min(75 s, 65 s) =
                        // 65 s.
                        closeDeadline = Math.min(SystemClock.uptimeMillis() + 35000L,
                                closeStartedAt + 65000L);
                    } catch (IOException | RuntimeException fault) {
                        closeFailed(Strings.gameLockError(fault.toString()));
                        return;
                    }
                }
                updateGameNotice();
                main.postDelayed(this, 200);
                return;
            }
            // The game has exited: drop the close request.
            try {
                GameLock.clearClose(getFilesDir(), closeId);
            } catch (IOException fault) {
                closeFailed(Strings.gameLockError(fault.toString()));
                return;
            }
            // The action is read before blockedAction is cleared. Pending polls are removed and
            // the screen is redrawn before it runs, so the action sees the game as free.
            Runnable action = blockedAction;
            closingGame = false;
            blockedAction = null;
            gameState = current;
            main.removeCallbacks(closePoll);
            releaseCloseBinding();
            render();
            if (action != null) action.run();
        }
    };
    // A volume can be mounted or removed while this activity is open.
    private final StorageManager.StorageVolumeCallback volumeChanged =
            new StorageManager.StorageVolumeCallback() {
        @Override public void onStateChanged(StorageVolume changed) {
            if (!ui) return;
            // Cached sizes are dropped before the redraw, so the storage screens show the new
            // volume state.
            DataSize.invalidate();
            if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
                    || screen == Screen.SETUP_STORAGE || screen == Screen.WELCOME)
                render();
        }
    };
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!uiStarted) return;
            if (screen == Screen.INSTALL) onStatus();
            if (screen == Screen.UPDATE_DOWNLOAD) updateDownloadProgress();
            if (updater != null) updateInstallResult();
            // An armed cancel expires 3 s after it was armed.
            if (cancelArmedAt != 0 && SystemClock.uptimeMillis() - cancelArmedAt > 3000L) disarmCancel();
            // The game-state check runs at most once a second, although this loop repeats every
            // 500 ms.
            if (SystemClock.uptimeMillis() - gameCheckedAt >= 1000L) {
                gameCheckedAt = SystemClock.uptimeMillis();
                refreshGameState();
            }
            // uiStarted is checked again because the steps above can stop the UI, and the loop
            // must not be reposted after that.
            if (uiStarted) main.postDelayed(this, REFRESH_MS);
        }
    };

    private void about() {
        header("about", "About", 0, null);
        String version = "?";
        long code = 0;
        // If the package cannot be found, the version shows "?" with code 0.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            code = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) { }
        final String projectUrl = Strings.projectUrl(getPackageName());
        InstallState installed = InstallState.read(this);
        String line = Strings.version(version, code);
        Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 28);
        final Widgets.Row versionRow = listRow(panel, "about:version", "Version", line, 92, 18);
        final Widgets.Row licencesRow = listRow(panel, "about:licences", "Open-source licences",
                "Turnip, Noto Sans, hactool and the other components", 92, 18);
        licencesRow.setOnClickListener(unused -> go(Screen.LICENSES));
        final Widgets.Row projectRow = listRow(panel, "about:project", "Project", projectUrl, 92, 18);
        final Widgets.Row updatesRow = updateSwitch(panel);
        detailPanel();
        detailNote.setVisibility(View.GONE);
        // The details panel is rebuilt whenever a row gains focus. Facts are cleared first so they
        // never pile up across rows.
        View.OnFocusChangeListener describe = (focused, gained) -> {
            if (!gained) return;
            detailFacts.removeAllViews();
            detailDiagram.setVisibility(View.GONE);
            detailConstraint.setVisibility(View.GONE);
            if (focused == versionRow) {
                detailTitle.setText("AoC Native");
                detailText.setText("An unofficial port that runs Hyrule Warriors: Age of Calamity 1.3.0 natively on Android handhelds from your own game files. It is not affiliated with or endorsed by Nintendo.");
                fact("Version", line);
                fact("Game", "1.3.0");
                fact("Build", Strings.build(buildCommit()));
                fact("Detected", detected());
                // An install line is only shown once a setup version has been recorded.
                if (installed.setupVersion() > 0)
                    fact("Install", Strings.setupFormat(
                            installed.setupVersion(), installed.route()));
                fact("Setup", Strings.library(InstallState.libraryAvailable()));
            } else if (focused == licencesRow) {
                detailTitle.setText("Open-source licences");
                detailText.setText("The licence texts of every open-source component shipped in this app.");
                fact("Files", String.valueOf(licenceFiles().size()));
            } else if (focused == updatesRow) {
                detailTitle.setText("Updates");
                detailText.setText("Only asks GitHub for the latest version number. Nothing about you or your game is sent. You choose when to install.");
            } else {
                detailTitle.setText("Project");
                detailText.setText(Strings.projectText(projectUrl));
                fact("MacNativeGames", "first-author \u00b7 https://code.example/first-author/MacNativeGames");
                fact("Android port", "second-author \u00b7 https://code.example/second-author/MacNativeGames");
            }
        };
        versionRow.setOnFocusChangeListener(describe);
        licencesRow.setOnFocusChangeListener(describe);
        projectRow.setOnFocusChangeListener(describe);
        updatesRow.setOnFocusChangeListener(describe);
        primary = versionRow;
        prompts(prompt("A", "Select", unused -> selectFocused()), backPrompt(), startPrompt());
    }

    /**
     * Progress text: bytes done, total and rate for large copies, then the extra detail if any.
     */
    private static String activeDetail(long done, long total, long started, long seed, String spill) {
        StringBuilder out = new StringBuilder();
        // Copies under 100,000,000 bytes show only the extra detail, with no byte counts.
        if (total >= 100_000_000L) {
            out.append(Strings.bytes(done)).append(" of ").append(Strings.bytes(total));
            // started is an elapsedRealtime timestamp.
            double seconds = (SystemClock.elapsedRealtime() - started) / 1000.0;
            // Bytes that were already present (seed) are left out of the rate. For example, 600 MB
            // done with a 100 MB seed after 10 s shows 50 MB/s.
            long copied = done - seed;
            // No rate is shown for the first 3 s or before any new bytes are copied.
            if (seconds > 3 && copied > 0)
                out.append(" \u00b7 ").append(Strings.rate(copied / seconds));
        }
        if (!spill.isEmpty()) out.append(out.length() > 0 ? " \u00b7 " : "").append(spill);
        return out.toString();
    }

    /** The mods active for the installed game. */
    private ModImport.Active activeMods() {
        return ModImport.active(
                InstallState.gameDir(this),
                getFilesDir(),
                getExternalFilesDir(null));
    }

    private <T extends View> T add(LinearLayout parent, T child, float top) {
        // The child is added full width and wraps its content height, with only a top margin.
        parent.addView(child, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, top, 0, 0));
        return child;
    }

    // Walks a picked folder through its tree URI, adding every file below it to the session.
    private static void addDocumentTree(ContentResolver resolver, Uri tree,
                                        String folder, String path, ModImport.Session session,
                                        int depth) throws IOException {
        // Folders nested more than 40 levels below the picked one are rejected rather than walked.
        if (depth > 40)
            throw new ModImport.Invalid("bad_path", path);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder);
        String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        // The whole listing is read and the cursor closed before recursing, so only one cursor is
        // open at a time.
        List<String[]> entries = new ArrayList<>();
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("the folder cannot be listed");
            Bundle state = cursor.getExtras();
            // A listing the provider marks as still loading or failed is rejected, so a partial
            // folder is never imported.
            if (state != null && (state.getBoolean(DocumentsContract.EXTRA_LOADING)
                    || state.getString(DocumentsContract.EXTRA_ERROR) != null))
                throw new IOException("the folder's listing is incomplete");
            while (cursor.moveToNext()) {
                // An entry without an id or name, or more than 200,000 entries in one folder,
                // fails the walk.
                if (cursor.isNull(0) || cursor.isNull(1)
                        || entries.size() >= 200000)
                    throw new IOException("the folder cannot be listed completely");
                entries.add(new String[] { cursor.getString(0), cursor.getString(1),
                        cursor.getString(2) });
            }
        } catch (RuntimeException fault) {
            throw new IOException("the folder cannot be listed: " + fault);
        }
        for (String[] entry : entries) {
            // Paths are relative to the picked folder and joined with "/". Top-level entries have
            // no prefix.
            String name = path.isEmpty() ? entry[1] : path + "/" + entry[1];
            // Anything that is not the directory MIME type, including a null type, is read as a
            // file.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(entry[2]))
                addDocumentTree(resolver, tree, entry[0], name, session, depth + 1);
            else try (InputStream input = resolver.openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, entry[0]))) {
                if (input == null) throw new IOException("unreadable: " + name);
                session.add(name, input);
            }
        }
    }

    /** The app update download, with its progress and a cancel row. */
    private void appUpdateDownload() {
        header("about", "Updates", 0, null);
        Widgets.Panel panel = panel(340, 240, 1240, 560, true, 50, 44);
        heading(panel, updater != null ? "TotK Native " + updater.version : "Updates", 36);
        updateProgress = Theme.paragraph(this, "", 26, 0xFFB3B39F);
        panel.addView(updateProgress, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 32, 0, 32));
        updateDownloadProgress();
        Widgets.Row cancel = new Widgets.Row(this, "Cancel",
                "Your installed app, saves and game data are unchanged", 27, 18);
        // Cancel does nothing when no update is in progress.
        cancel.setOnClickListener(unused -> { if (updater != null) updater.cancel(); });
        panel.addView(cancel, Widgets.rowParams(100, 0));
        primary = cancel;
        prompts(prompt("A", "Select", unused -> selectFocused()),
                prompt("B", "Cancel", unused -> { if (updater != null) updater.cancel(); }));
    }

    private boolean artScreen() {
        return ArtPolicy.used("warriors") && SettingsStore.secondaryDisplay(this);
    }

    /** Offers to open the All files access settings. */
    private void askAccess() {
        openChoice("data", "Game data", "Allow All files access?",
                "With All files access, AoC Native opens the files you pick directly instead of "
                        + "through the file picker (faster, and large files can be read in parallel), "
                        + "and it can keep the game data in a folder you choose. It is optional: "
                        + "without it everything works through the file picker. "
                        + "Android opens its settings page; switch on \"Allow access to manage "
                        + "all files\", then come back.",
                new Object[] {
                        "access:allow", "Open the settings",
                        "Turn on \"Allow access to manage all files\" for AoC Native",
                        false, (Runnable) () -> { back(); openAccessSettings(); } },
                new Object[] {
                        "access:skip", "Not now", "Keep using the file picker", false,
                        (Runnable) this::back });
    }

    private void askMigration() {
        // The migration offer is only shown over the home screen.
        if (screen != Screen.HOME) return;
        openChoice("data", "Game data", "Moving game data to faster storage",
                "AoC Native now keeps the game data in its own internal storage, which loads "
                        + "faster. Your installed game is still in the old location and stays "
                        + "playable there until the move has finished and been checked. Saves are "
                        + "not affected.",
                new Object[] {
                        "migrate:now", "Move now",
                        "Takes a few minutes; the copy is checked before the old one is removed",
                        false, (Runnable) () -> { back(); startMigration(); } },
                new Object[] {
                        "migrate:later", "Not now",
                        "Keep it where it is; you can move it later from Game data",
                        false, (Runnable) () -> { StorageLocation.declineMigration(this); back(); } });
    }

    private void back() {
        // A waiting action survives navigation only while a game close is in progress.
        if (!closingGame) blockedAction = null;
        // While an update is downloading or its choice is shown, Back cancels the update instead
        // of navigating.
        if (updater != null && (screen == Screen.UPDATE_DOWNLOAD || screen == Screen.CHOICE)) {
            updater.cancel();
            return;
        }
        // Updates always returns to Files, dropping one history entry whatever it held.
        if (screen == Screen.UPDATES) {
            if (!history.isEmpty()) history.pop();
            screen = Screen.FILES;
            render();
            return;
        }
        // Back during a running install keeps the install going and moves the task behind other
        // apps.
        if (screen == Screen.INSTALL && SetupService.status.running) {
            // Leaving the screen does not stop a running install.
            moveTaskToBack(true);
            return;
        }
        if (history.isEmpty()) {
            finish();
            return;
        }
        // The notice and finished flag belong to the screen being left, so they are cleared before
        // returning.
        setupFinished = false;
        screen = history.pop();
        note = "";
        noteOk = false;
        // Return to the row that was open, rather than the first row again.
        restoreFocus = focusMemory.remove(screen);
        render();
    }

    private Widgets.Prompt backPrompt() { return prompt("B", "Back", unused -> back()); }

}
