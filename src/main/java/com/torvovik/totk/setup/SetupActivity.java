/*
 * Runs the whole setup and menu interface as one activity. A Screen value picks which builder
 * method render() calls; each builder lays widgets onto a fresh Board, names the control to focus
 * in primary, and fills the key prompts along the bottom. Navigation goes through go(), replace()
 * and back(), which keep a history stack and remember focus tags per screen. Slow work runs on two
 * single-thread executors, worker for setup, data and mods and saveWorker for saves, and always
 * posts back through the main Handler before touching fields or views. Every action that would
 * change data while the game runs is routed through the game lock.
 */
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
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import com.torvovik.totk.GameControlService;
import com.torvovik.totk.GameLaunch;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered with SetupService as its listener only between startUi() and onStop(). While the
 * activity is visible, onStatus() is therefore driven both by the service and by the refresh loop.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {
    /**
     * Each value names one screen built by render(). go() treats CONFIRM_DELETE, CHOICE,
     * SAVE_IMPORT and SAVE_CONFLICT as prompts and never pushes them onto history, so Back from
     * the screen a prompt leads to skips past the prompt.
     */
    private enum Screen { WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR,
        INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT,
        CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE }

    /**
     * Boolean extra that asks for the menu rather than a direct game start. It stops
     * returnToRunningGame and the skip-menu launch in onCreate, and with a secondary display it
     * starts the move of the menu to the main display.
     */
    static final String EXTRA_SETTINGS = "com.torvovik.totk.setup.SETTINGS";
    /**
     * Set by moveSettingsToMain to true when the relaunching instance had no UI yet. onNewIntent
     * then keeps the current screen instead of resetting to HOME or WELCOME.
     */
    private static final String EXTRA_COLD_SETTINGS = "com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF";
    /**
     * Boolean extra that asks for the app update flow. onStart and onNewIntent pass it to
     * requestedUpdate(), and while it is set neither onCreate nor returnToRunningGame jumps into
     * the game.
     */
    public static final String EXTRA_UPDATE = "com.torvovik.totk.setup.UPDATE";
    /**
     * Text passed in when the game stopped. It sets gameError, which adds a chip and a reason line
     * on HOME and stops the direct relaunch paths.
     */
    public static final String EXTRA_GAME_ERROR = "com.torvovik.totk.setup.GAME_ERROR";
    /**
     * Added by openOnGame. When present, settingsOverGame returns false, so a menu opened from the
     * game does not hand straight back to GameLaunch.startSettings.
     */
    private static final String EXTRA_GAME_TASK = "com.torvovik.totk.setup.IN_GAME_TASK";
    /**
     * Token for requestedUpdate(). When UpdateAuthorization.consume accepts it, the update starts
     * without the offer screen.
     */
    static final String EXTRA_UPDATE_AUTH = "com.torvovik.totk.setup.UPDATE_AUTH";
    /**
     * Period of the refresh loop. The game lock is read at most once a second, because refresh
     * compares gameCheckedAt against one second rather than this period.
     */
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
    /**
     * Base of the file-picker request codes: 100 plus twice the role index, plus one for a folder
     * pick. romfs as files is 100 and romfs as a folder 101; the largest, keys as a folder, is
     * 109. The fixed codes from 900 upwards therefore never collide with a pick code.
     */
    private static final int REQ_PICK = 100;
    /**
     * The order matters: pick() encodes a role's index into the request code and onActivityResult
     * decodes it back with this same array.
     */
    private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};
    /**
     * Graphics tab ids in display order. switchTab() wraps around this array, and graphics() pairs
     * each entry by position with its tab tag and label.
     */
    private static final String[] TABS = {"performance", "picture", "screen"};
    /**
     * Sentinel for restoreFocus meaning "focus the screen's primary control". render() compares it
     * by identity, so it can never match a real view tag.
     */
    private static final Object PRIMARY = new Object();
    /**
     * The menu instance registered by reuseMenuTask, so a later instance can hand its intent over.
     * The reference is weak and does not keep a destroyed activity alive.
     */
    private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);
    /**
     * Set by requestNotificationsThen and run once by onRequestPermissionsResult whatever the
     * answer, so the deferred action starts even when the user declines.
     */
    private Runnable afterPermission;
    /**
     * True when the build on the install screen updates outdated second-screen art; it picks the
     * title and note wording.
     */
    private boolean artUpdate;
    /**
     * Guards updateOutdatedArt so the automatic art rebuild is queued at most once per activity
     * instance.
     */
    private boolean artUpdateStarted;
    /**
     * Action waiting for the game to close. closePoll runs it once the lock is free; go() and
     * back() drop it unless a close is in progress.
     */
    private Runnable blockedAction;
    /**
     * True while deleteData's worker task runs; the data screen shows "Deleting…" and dims its
     * storage and delete rows meanwhile.
     */
    private boolean busy;
    /**
     * Uptime of the first Cancel press on the install screen, or 0 when disarmed. A second press
     * within 3 seconds cancels the service.
     */
    private long cancelArmedAt;
    private Widgets.Prompt cancelPrompt;
    private SaveManager.Backup chosenBackup;
    private ServiceConnection closeConnection;
    /**
     * Uptime at which closePoll gives up on the close. closeGame sets it 30 seconds out, and
     * sending the close request moves it.
     */
    private long closeDeadline;
    private Widgets.Action closeGameAction;
    /**
     * True once the close request has been written for the current attempt. It is reset when the
     * game answers that it is saving, so the request goes out again after the save.
     */
    private boolean closeSent;
    private long closeStartedAt;
    /**
     * True from closeGame until closePoll, closeFailed or cancelClose ends the attempt. While set,
     * navigation keeps blockedAction and the wrapped clicks of gameControl do nothing.
     */
    private boolean closingGame;
    /**
     * Conflict found by the save folder, shown by SAVE_CONFLICT and cleared after resolveConflict.
     */
    private SaveMirror.Result conflict;
    private TextView detailConstraint;
    private Diagram detailDiagram;
    private LinearLayout detailFacts;
    private View detailNote;
    private TextView detailText;
    private TextView detailTitle;
    private TextView extrasNote;
    /**
     * These three fields carry chooseFolder's arguments across the document-tree picker, because
     * onActivityResult only receives the URI. usePickedFolder reads them when the result arrives.
     */
    private boolean folderForSetup;
    private boolean folderMoving;
    private long folderNeed;
    /**
     * Uptime of the last game-lock poll from the refresh loop.
     */
    private long gameCheckedAt;
    /**
     * Reason the game last stopped, or null. launchGame clears it before starting the game.
     */
    private String gameError;
    private TextView gameNotice;
    /**
     * Set by buildStage. When that single-stage build succeeds, finished() returns to HOME instead
     * of DATA.
     */
    private boolean homeAfterBuild;
    private int importFiles;
    /**
     * Staged import copy owned by this activity until confirmImport hands it over or discardImport
     * queues its deletion.
     */
    private File importStaged;
    private Inputs inputs;
    /**
     * Incremented by each inspect(). A result whose generation no longer matches is dropped, so
     * only the newest check updates the files screen.
     */
    private int inspectGeneration;
    private boolean inspecting;
    /**
     * Result of the last native check of the chosen files. null means not checked yet; each change
     * to the inputs resets it, so files() starts a new inspect().
     */
    private JSONObject inspection;
    private Widgets.Action installAction;
    private Widgets.Prompt installPrompt;
    /**
     * InstallState read for the install screen, refreshed by updateInstall only when the stage
     * signature changes or two seconds pass, not on every tick.
     */
    private InstallState installSnapshot;
    private List<SaveManager.Slot> liveSlots;
    private ActivityManager.AppTask menuTask;
    /**
     * Makes HOME ask about migration at most once per activity instance.
     */
    private boolean migrationAsked;
    private boolean modsBusy;
    private boolean noteOk;
    private Widgets.Prompt otherPrompt;
    /**
     * Makes offerPendingUpdate ask at most once until onNewIntent or requestedUpdate resets it.
     */
    private boolean pendingAsked;
    /**
     * Set by playNow after it cancels the art job. finished() then launches the game instead of
     * showing a result.
     */
    private boolean playAfterStop;
    private Widgets.Prompt playPrompt;
    /**
     * Control each screen builder chooses for default focus; render() uses it when no remembered
     * tag matches.
     */
    private View primary;
    private boolean pulledChip;
    private boolean rebuildAgain;
    /**
     * Focus request for the next render(): PRIMARY, a view tag to find again, or null to keep the
     * tag of the view focused now. render() consumes it and clears it.
     */
    private Object restoreFocus;
    private Widgets.Ring ring;
    private boolean saveBusy;
    /**
     * Set when launchGame finds the shader seed unusable. HOME and DATA then treat shaders as
     * unbuilt and the Start prompt is disabled, until a shaders build succeeds.
     */
    private boolean seedRefused;
    /**
     * True from the relaunch onto the main display until this instance is found on the default
     * display by completeSettingsMove.
     */
    private boolean settingsMoving;
    /**
     * True only on the GRAPHICS screen shown right after a first install, where the chip reads as
     * the last setup step and a Start button is added. go() and replace() clear it for every other
     * screen.
     */
    private boolean setupFinished;
    private boolean sharingDetails;
    private Widgets.Toggle skipToggle;
    private Widgets.SlotGrid slotGrid;
    private TextView slotLine;
    /**
     * Uptime of the last snapshot read; with snapshotStage it limits InstallState reads during an
     * install to stage changes and a two-second period.
     */
    private long snapshotAt;
    /**
     * Set when Start is pressed during a sync. synced() starts the game once the sync ends, unless
     * it reports a conflict.
     */
    private boolean startAfterSync;
    /**
     * True between onStart and onStop. Close polling and requestedUpdate only run while it holds.
     */
    private boolean started;
    private Widgets.Chip statusChip;
    private TextView statusLine;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private boolean syncing;
    /**
     * All results from background tasks come back through this handler, so fields and views are
     * only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread each, so tasks on one executor run in submission order. Save work is kept
     * apart from setup, data and mod work, so a long save task never delays the other kind.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    /**
     * Screens to return to. go() pushes, back() pops, replace() clears; the prompt screens are
     * never pushed.
     */
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    /**
     * Current screen; null until showUi picks the first one.
     */
    private Screen screen;
    private String tab = "performance";
    private String note = "";
    private String licence = "";
    /**
     * View tag that was focused when a screen was left, keyed by that screen; back() restores it
     * so the user returns to the same row.
     */
    private final Map<Screen, Object> focusMemory = new HashMap<>();
    /**
     * True once showUi has built the interface. Before that the activity may be invisible while it
     * decides whether to launch the game directly.
     */
    private boolean ui;
    /**
     * True while the refresh loop, the service listener and the volume callback are registered;
     * onStop unregisters all three.
     */
    private boolean uiStarted;
    private Widgets.Board board;
    /**
     * Non-null while an app update is in progress. back() then cancels it, and the refresh loop
     * polls its progress and result.
     */
    private UpdateInstaller updater;
    private TextView updateProgress;
    /**
     * Passed to DataSize through sizeKnown as the completion callback, and also posted by
     * dataBytes() after DataSize's timeout, so a screen showing sizes redraws whichever comes
     * first.
     */
    private final Runnable sizeChanged = () -> {
        // Only the size-dependent screens redraw, and never after the activity is destroyed.
        if (ui && !isDestroyed() && (screen == Screen.HOME || screen == Screen.DATA)) render();
    };
    /** Posts the redraw onto the main thread. */
    private final Runnable sizeKnown = () -> main.post(sizeChanged);
    /**
     * Caption bitmaps keyed by pictureKey. The value is a Bitmap, or Boolean.FALSE when the
     * caption cannot be decoded, so it is not tried again. A concurrent map because saveWorker
     * writes while the main thread reads.
     */
    private final Map<String, Object> pictures = new ConcurrentHashMap<>();
    /**
     * Filled by loadSaves; savesFocus labels its first entry as the newest backup.
     */
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    /**
     * Describe the staged import and are set together by stageImport just before SAVE_IMPORT
     * opens.
     */
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private String importSource = "";
    /**
     * Content of the CHOICE screen, set by openChoice before go(CHOICE); choice() rebuilds the
     * screen from them on every render.
     */
    private String choiceIcon = "save";
    private String choiceHeader = "";
    private String choiceTitle = "";
    private String choiceBody = "";
    /**
     * Each option is an Object array of tag, label, detail line, destructive flag and Runnable,
     * read by position in choice().
     */
    private final List<Object[]> choiceOptions = new ArrayList<>();
    private Settings settings;
    /**
     * Insertion-ordered, so refreshSettings walks the rows in screen order.
     */
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    /**
     * Per-render lookups from ids to views. clearLive empties them, so nothing from an earlier
     * screen is updated after a redraw.
     */
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private final Map<String, Widgets.Row> dataRows = new HashMap<>();
    /**
     * Error from writing the game environment file, shown by the SAVE_ERROR screen.
     */
    private String envError = "";
    /**
     * Id last shown by showDetail; refreshSettings shows it again after each change so the panel
     * follows the new value.
     */
    private String detailId = "";
    /**
     * Signature of the install progress (stage group and count of finished lanes) the snapshot was
     * read for.
     */
    private String snapshotStage = "";
    /**
     * Last game-lock reading. It starts FREE and is refreshed by render, refreshGameState,
     * needGameClosed and updateFiles.
     */
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    /**
     * Controls wrapped by gameControl in the current render; gameBanner only appears when this
     * list is not empty or an action is waiting.
     */
    private final List<View> gameControls = new ArrayList<>();
    /**
     * Label of the action the running game blocks, used in the banner notice.
     */
    private String blockedNeed = "Installing";
    /**
     * Id of the current close attempt, written into the close request and response files so
     * answers to an earlier attempt are not taken for this one.
     */
    private String closeId = "";
    // Polls until the game has closed, then runs the action that was waiting for it.
    private final Runnable closePoll = new Runnable() {
        @Override public void run() {
            // Stops quietly when the close was cancelled, the activity stopped or it was
            // destroyed; cancelClose and closeFailed also remove pending posts.
            if (!closingGame || !started || isDestroyed()) return;
            GameLock.Result current = InstallState.gameState(SetupActivity.this);
            if (!current.free()) {
                if (current.state == GameLock.State.ERROR) {
                    closeFailed(Strings.gameLockError(current.reason));
                    return;
                }
                // The marker file state/save-busy means the game is saving. A missing file means
                // not saving, and any other failure to read it ends the attempt.
                boolean saving;
                try {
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
                // A "saving" answer means the game put the close off. The request is cleared and
                // closeSent reset, so a fresh request goes out once the save has ended; an
                // "error:" answer ends the attempt.
                try {
                    String response = GameLock.closeResponse(getFilesDir(), closeId);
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
                // The message depends on whether the game was still saving at the deadline.
                if (SystemClock.uptimeMillis() >= closeDeadline) {
                    closeFailed(saving
                            ? "The game is still saving after 30 seconds. It was not closed. Let it finish saving, then try again."
                            : "The game did not finish closing. Return to the game and close it, then try again.");
                    return;
                }
                // The request goes out only once per attempt and never while the game is saving.
                // Sending it moves the deadline to the earlier of now plus 35 seconds and the
                // start plus 65 seconds: sent 10 seconds in, the deadline is 45 seconds after the
                // start; sent 40 seconds in, it is 65.
                if (!saving && !closeSent) {
                    try {
                        GameLock.requestClose(getFilesDir(), closeId);
                        closeSent = true;
                        closeDeadline = Math.min(SystemClock.uptimeMillis() + 35000L,
                                closeStartedAt + 65000L);
                    } catch (IOException | RuntimeException fault) {
                        closeFailed(Strings.gameLockError(fault.toString()));
                        return;
                    }
                }
                // Still running: refresh the notice and look again in 200 ms.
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
            // The waiting action is taken before the fields are cleared and run after render(), so
            // it sees the free lock and a fresh screen, and may set a new blocked action of its
            // own.
            Runnable action = blockedAction;
            closingGame = false;
            blockedAction = null;
            gameState = current;
            // Drops any extra post queued by the service connection callbacks.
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
            // A mounted or removed volume changes free space and availability, so cached sizes are
            // dropped before the storage screens redraw.
            DataSize.invalidate();
            if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
                    || screen == Screen.SETUP_STORAGE || screen == Screen.WELCOME)
                render();
        }
    };
    /**
     * Ticks every REFRESH_MS from startUi to onStop. It covers install progress, update download
     * progress, update results that arrive through UpdateReceiver, the cancel timeout and
     * game-lock changes.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!uiStarted) return;
            if (screen == Screen.INSTALL) onStatus();
            if (screen == Screen.UPDATE_DOWNLOAD) updateDownloadProgress();
            if (updater != null) updateInstallResult();
            // An armed Cancel falls back after 3 seconds without a second press.
            if (cancelArmedAt != 0 && SystemClock.uptimeMillis() - cancelArmedAt > 3000L) disarmCancel();
            if (SystemClock.uptimeMillis() - gameCheckedAt >= 1000L) {
                gameCheckedAt = SystemClock.uptimeMillis();
                refreshGameState();
            }
            // Reposts only while the loop is still wanted; onStop also removes it.
            if (uiStarted) main.postDelayed(this, REFRESH_MS);
        }
    };

    /**
     * Builds the About screen: four rows on the left and one focus listener that rewrites the
     * right-hand detail panel for whichever row gains focus.
     */
    private void about() {
        header("about", "About", 0, null);
        // Stays "?" and 0 when the package lookup fails.
        String version = "?";
        long code = 0;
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
        // Each focus change clears the facts, diagram and constraint before filling them, so
        // nothing from the previous row stays.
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
                // The install line appears only once a setup format has been recorded, that is, a
                // positive setupVersion.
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
        // Focus starts on the version row, so its details are shown first.
        primary = versionRow;
        prompts(prompt("A", "Select", unused -> selectFocused()), backPrompt(), startPrompt());
    }

    /**
     * Progress text: bytes done, total and rate for large copies, then the extra detail if any.
     */
    private static String activeDetail(long done, long total, long started, long seed, String detail) {
        StringBuilder out = new StringBuilder();
        // Byte counts appear only for copies of 100,000,000 bytes or more. The rate follows after
        // 3 seconds with progress: 600 MB done with 100 MB already done when timing began, over 10
        // seconds, gives 50 MB/s.
        if (total >= 100_000_000L) {
            out.append(Strings.bytes(done)).append(" of ").append(Strings.bytes(total));
            double seconds = (SystemClock.elapsedRealtime() - started) / 1000.0;
            // seed is what was already done when the timer started, so resumed work does not
            // inflate the rate.
            long copied = done - seed;
            if (seconds > 3 && copied > 0)
                out.append(" \u00b7 ").append(Strings.rate(copied / seconds));
        }
        // The separator is added only when byte counts came first.
        if (!detail.isEmpty()) out.append(out.length() > 0 ? " \u00b7 " : "").append(detail);
        return out.toString();
    }

    /** The mods active for the installed game. */
    private ModImport.Active activeMods() {
        return ModImport.active(
                InstallState.gameDir(this),
                getFilesDir(),
                getExternalFilesDir(null));
    }

    /**
     * Adds a full-width, wrap-height child with the given top margin in design units and returns
     * the child for chaining.
     */
    private <T extends View> T add(LinearLayout parent, T child, float top) {
        parent.addView(child, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, top, 0, 0));
        return child;
    }

    // Walks a picked folder through its tree URI, adding every file below it to the session.
    private static void addDocumentTree(ContentResolver resolver, Uri tree,
                                        String folder, String path, ModImport.Session session,
                                        int depth) throws IOException {
        // Trees deeper than 40 levels are refused as a bad path, which also bounds the recursion.
        if (depth > 40)
            throw new ModImport.Invalid("bad_path", path);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder);
        String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        // Children are collected first and the cursor is closed before recursing, so only one
        // cursor is open at a time.
        List<String[]> entries = new ArrayList<>();
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("the folder cannot be listed");
            Bundle state = cursor.getExtras();
            // A provider reports a listing still loading or in error through the cursor extras;
            // that is refused rather than importing part of a folder.
            if (state != null && (state.getBoolean(DocumentsContract.EXTRA_LOADING)
                    || state.getString(DocumentsContract.EXTRA_ERROR) != null))
                throw new IOException("the folder's listing is incomplete");
            while (cursor.moveToNext()) {
                // A null id or name, or more than 200,000 entries in one folder, stops the import.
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
            // Paths are relative to the picked folder, joined with "/": a child "romfs" of the
            // root is "romfs", its child "a.bin" is "romfs/a.bin".
            String name = path.isEmpty() ? entry[1] : path + "/" + entry[1];
            // Directories are detected by their MIME type and walked; every other entry is
            // streamed into the session and its stream is closed.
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
        // The heading shows the target version only while an updater exists.
        heading(panel, updater != null ? GameBuild.APP + " " + updater.version : "Updates", 36);
        // Kept in a field so the refresh loop's updateDownloadProgress can rewrite the text.
        updateProgress = Theme.paragraph(this, "", 26, 0xFFB3B39F);
        panel.addView(updateProgress, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 32, 0, 32));
        updateDownloadProgress();
        Widgets.Row cancel = new Widgets.Row(this, "Cancel",
                "Your installed app, saves and game data are unchanged", 27, 18);
        // Cancel only asks the updater to stop; its finished callback then leaves this screen.
        cancel.setOnClickListener(unused -> { if (updater != null) updater.cancel(); });
        panel.addView(cancel, Widgets.rowParams(100, 0));
        primary = cancel;
        prompts(prompt("A", "Select", unused -> selectFocused()),
                prompt("B", "Cancel", unused -> { if (updater != null) updater.cancel(); }));
    }

    /**
     * True only when the art policy uses the "warriors" art and the device has a secondary
     * display. It gates the second-screen chip and the automatic art update.
     */
    private boolean artScreen() {
        return ArtPolicy.used("warriors") && SettingsStore.secondaryDisplay(this);
    }

    /** Offers to open the All files access settings. */
    private void askAccess() {
        // Each option calls back() first, so the choice closes and returning lands on the screen
        // that asked.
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

    /**
     * Posted from home(), so it checks again that HOME is still shown before asking.
     */
    private void askMigration() {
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

    /**
     * Checked in order: the import preview, a running app update, the updates step, a running
     * install, then the history stack.
     */
    private void back() {
        // Any way back from the import preview drops the staged copy, as "Keep my saves" does.
        if (screen == Screen.SAVE_IMPORT && importStaged != null) { discardImport(); return; }
        // While a close is in progress the waiting action is kept, because closePoll will run it.
        if (!closingGame) blockedAction = null;
        // During the update download or its permission choice, Back cancels the update instead of
        // navigating; finishAppUpdate then replaces the screen.
        if (updater != null && (screen == Screen.UPDATE_DOWNLOAD || screen == Screen.CHOICE)) {
            updater.cancel();
            return;
        }
        // Pops the FILES entry that go(UPDATES) pushed and shows FILES again.
        if (screen == Screen.UPDATES) {
            if (!history.isEmpty()) history.pop();
            screen = Screen.FILES;
            render();
            return;
        }
        if (screen == Screen.INSTALL && SetupService.status.running) {
            // Leaving the screen does not stop a running install.
            moveTaskToBack(true);
            return;
        }
        // Back on a screen with no history finishes the activity.
        if (history.isEmpty()) {
            finish();
            return;
        }
        // Leaving by Back ends the post-setup graphics state and clears the note shown on the
        // screen being left.
        setupFinished = false;
        screen = history.pop();
        note = "";
        noteOk = false;
        // Return to the row that was open, rather than the first row again.
        restoreFocus = focusMemory.remove(screen);
        render();
    }

    /**
     * B prompt shared by most screens.
     */
    private Widgets.Prompt backPrompt() { return prompt("B", "Back", unused -> back()); }

    /**
     * First deadline for the game to close; once the close request is sent, closePoll may move it
     * as far as 65 seconds from the start.
     */
    private static final long CLOSE_TIMEOUT_MS = 30_000L;


    /**
     * Lists the backups in a scroll view. Focusing a row makes it chosenBackup and shows its
     * slots; A restores and X deletes the chosen one.
     */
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
        // With no backups, the list explains when backups are made and the slot grid is hidden.
        if (backupList.isEmpty()) {
            body.addView(Theme.paragraph(this,
                    "The ten newest copies of your saves, made automatically before an import, a restore or an update" +
                            " from the save folder. Restoring one backs up the current saves first.",
                    21, 0xffb3b39f));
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
                // Ignored while a save task runs, so two restores cannot overlap.
                if (!saveBusy) confirmRestore(backup);
            });
            row.setOnFocusChangeListener((v, focused) -> {
                if (focused) {
                    chosenBackup = backup;
                    backupDetail(backup);
                }
            });
            // While the game runs, the row is dimmed and its click is routed through
            // needGameClosed.
            gameControl(row, "Restoring saves", () -> confirmRestore(backup));
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Restore", v -> selectFocused()),
                prompt("X", "Delete", v -> extra()),
                backPrompt(), startPrompt());
    }


    /**
     * Shows the slots right away with whatever captions are cached, then decodes the missing ones
     * on saveWorker and redraws.
     */
    private void backupDetail(SaveManager.Backup backup) {
        List<SaveManager.Slot> set = SaveManager.slots(backup.saves());
        showSlots(Strings.date(backup.created), Strings.reason(backup.reason), set);
        boolean uncached = false;
        for (SaveManager.Slot slot : set) {
            if (slot.caption != null && !pictures.containsKey(pictureKey(slot.caption))) uncached = true;
        }
        // Nothing to decode, so no background task is started.
        if (!uncached) return;
        saveWorker.execute(() -> {
            for (SaveManager.Slot slot : set) decodeCaption(slot);
            main.post(() -> {
                // The user may have selected a different backup while captions decoded.
                if (screen == Screen.BACKUPS && chosenBackup == backup)
                    showSlots(Strings.date(backup.created), Strings.reason(backup.reason), set);
            });
        });
    }


    /**
     * Skips the storage step when any stage is done or a staging folder exists, because the data
     * location is already in use.
     */
    private void beginSetup() {
        InstallState state = InstallState.read(this);
        go(state.anyDone() || gameFile(".import").exists() ? Screen.ROUTE : Screen.SETUP_STORAGE);
    }


    /**
     * Returns the text after "commit " on the first such line of assets/build.txt, or null when
     * the file or the line is missing.
     */
    private String buildCommit() {
        try (InputStream input = getAssets().open("build.txt")) {
            String[] lines = new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            for (String line : lines) if (line.startsWith("commit ")) return line.substring(7).trim();
        } catch (IOException ignored) {
        }
        return null;
    }


    /**
     * Rebuilds one stage. fromHome makes finished() return to HOME, and the notification
     * permission is asked first.
     */
    private void buildStage(String stage, boolean fromHome) {
        // Clear an earlier refusal so the companion artwork can be offered again.
        if ("companion".equals(stage)) Inputs.prefs(this).edit().remove("artDeclined").apply();
        homeAfterBuild = fromHome;
        requestNotificationsThen(() -> startSetup(new String[]{stage}));
    }


    /**
     * Called from onStop and onDestroy. It clears the close request file, drops the waiting action
     * and unbinds the game control service; a failed cleanup is only logged.
     */
    private void cancelClose() {
        main.removeCallbacks(closePoll);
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


    /**
     * Outside a running install, Cancel behaves like Back. Inside one it needs two presses within
     * 3 seconds: armed at 10,000 ms, a press at 12,500 cancels, but a press at 14,000 arms again.
     */
    private void cancelPressed() {
        if (!SetupService.status.running) {
            back();
            return;
        }
        // A cancellation already in progress ignores further presses.
        if (SetupService.status.cancelling) return;
        long now = SystemClock.uptimeMillis();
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


    /**
     * A slot gets its bitmap only when one was decoded; Boolean.FALSE and not-yet-decoded captions
     * both give null.
     */
    private List<Widgets.SlotGrid.Cell> cells(List<SaveManager.Slot> set) {
        List<Widgets.SlotGrid.Cell> out = new ArrayList<>();
        for (SaveManager.Slot slot : set) {
            Object value = slot.caption == null ? null : pictures.get(pictureKey(slot.caption));
            out.add(new Widgets.SlotGrid.Cell(value instanceof Bitmap bitmap ? bitmap : null,
                    Strings.slotTitle(slot.index), Strings.date(slot.time)));
        }
        return out;
    }


    /**
     * Resets history to WELCOME and, when a route is chosen, ROUTE under FILES, so Back walks back
     * through setup.
     */
    private void changeFiles() {
        SetupService.clearResult(this);
        history.clear();
        history.push(Screen.WELCOME);
        screen = inputs.route.isEmpty() ? Screen.ROUTE : Screen.FILES;
        if (screen == Screen.FILES) history.push(Screen.ROUTE);
        inspection = null;
        note = "";
        restoreFocus = PRIMARY;
        render();
    }


    /**
     * Every setting change goes through here: saved first, then every row and the detail panel
     * refresh.
     */
    private void changed() {
        SettingsStore.save(this, settings);
        refreshSettings();
    }


    /**
     * Ignored while the service runs. A chosen folder needs a direct path, so without All files
     * access the access offer is shown instead.
     */
    private void chooseFolder(boolean setup, boolean moving, long needed) {
        if (SetupService.status.running) return;
        if (!FileAccess.granted()) {
            askAccess();
            return;
        }
        folderForSetup = setup;
        folderMoving = moving;
        folderNeed = needed;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQ_DATA_FOLDER);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }


    /**
     * Panel height is 170 units without a body or 400 with one, plus 96 per option, centered on y
     * 560 but never above 186. A body with two options gives 592, top 264; five options without a
     * body give 650, top 235.
     */
    private void choice() {
        header(choiceIcon, choiceHeader, 0, null);
        float height = (choiceBody.isEmpty() ? 170 : 400) + choiceOptions.size() * 96;
        float top = Math.max(186f, 560f - height / 2);
        Widgets.Panel panel = panel(460f, top, 1000f, height,
                true, 56f, 48f);
        heading(panel, choiceTitle, 34);
        if (!choiceBody.isEmpty()) lead(panel, choiceBody, 16);
        // Options are pinned to the bottom of the panel.
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        for (int i = 0; i < choiceOptions.size(); i++) {
            Object[] option = choiceOptions.get(i);
            Widgets.Row row = listRow(panel, (String) option[0], (String) option[1], (String) option[2], 86,
                    i == choiceOptions.size() - 1 ? 0 : 10);
            // The fourth element marks a destructive option, drawn in the warning colour.
            if ((boolean) option[3]) row.labelColor(0xffe07a5a);
            Runnable action = (Runnable) option[4];
            // Each option runs its Runnable; most call back() themselves to close the choice.
            row.setOnClickListener(v -> action.run());
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }


    /**
     * Each option leads to pickImport with the folder flag.
     */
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
        // The remove option appears only when ModImport has a record of an import.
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
        // "custom" applies nothing; it only shows its explanation.
        if (!preset.equals("custom")) {
            settings.applyPreset(preset);
            changed();
        }
        showDetail("preset:" + preset);
    }


    private void chooseRoute(String route) {
        // Choosing another route releases the picked inputs and drops the check result; choosing
        // the same route keeps the picks.
        if (!route.equals(inputs.route)) {
            inputs.clear(getContentResolver());
            inputs.route = route;
            inputs.save();
            inspection = null;
        }
        go(Screen.FILES);
    }


    /**
     * Chooses where the game data lives, either during setup, as a move of installed data, or to
     * set up again somewhere else.
     */
    void chooseVolume(StorageLocation.Volume volume, boolean setup, boolean moving, long needed) {
        if (SetupService.status.running) return;
        // Choosing the place the data already lives, outside setup, just goes back.
        if (StorageLocation.available(this) && volume.same(StorageLocation.gameDir(this)) && !setup) {
            back();
            return;
        }
        // Refused before anything is written when the volume has less free space than needed.
        if (volume.free < needed) {
            showNote("Not enough space · " + Strings.volumeLine(volume.free, needed));
            return;
        }
        // A move needs the game closed, runs in SetupService, and sets the service's stages to
        // MOVE so the install screen lists the move.
        if (moving) {
            if (!needGameClosed("Moving game data", () -> chooseVolume(volume, setup, true, needed))) return;
            requestNotificationsThen(() -> {
                SetupService.clearResult(this);
                installSnapshot = null;
                SetupService.startMove(this, volume);
                SetupService.status.stages = SetupService.MOVE;
                replace(Screen.INSTALL);
            });
            return;
        }
        // mkdirs() returns false when the folder already exists, so isDirectory() decides whether
        // it is usable.
        if (volume.kind == StoragePaths.Kind.FOLDER && !volume.dir.mkdirs() && !volume.dir.isDirectory()) {
            showNote(Strings.folderProblem(""));
            return;
        }
        // The environment file is rewritten right after the choice so it names the new location,
        // and cached sizes are dropped.
        StorageLocation.choose(this, volume);
        SettingsStore.writeEnv(this, settings);
        DataSize.invalidate();
        // In setup the next step is the route choice. Otherwise history restarts at WELCOME so
        // Back leaves the fresh setup.
        if (setup) {
            go(Screen.ROUTE);
            return;
        }
        history.clear();
        history.push(Screen.WELCOME);
        screen = Screen.ROUTE;
        note = "";
        restoreFocus = PRIMARY;
        render();
    }


    /**
     * Drops every reference into the previous view tree, so late callbacks from workers and the
     * refresh loop null-check and never update detached views. It also disarms Cancel.
     */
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


    /**
     * Ends the close attempt: clears the request, drops the waiting action, unbinds, and shows the
     * message both as the screen note and in the banner.
     */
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
        if (gameNotice != null) gameNotice.setText(message);
    }


    /**
     * Starts closing the running game. closeId combines the process id and nanoTime, so each
     * attempt has its own request.
     */
    private void closeGame() {
        if (closingGame || !started) return;
        closingGame = true;
        closeSent = false;
        closeStartedAt = SystemClock.uptimeMillis();
        closeDeadline = closeStartedAt + CLOSE_TIMEOUT_MS;
        closeId = android.os.Process.myPid() + ":" + System.nanoTime();
        gameState = InstallState.gameState(this);
        // A bound game control service reposts closePoll at once from every connection callback,
        // so a service death is noticed without waiting for the next 200 ms tick.
        if (gameState.state == GameLock.State.GAME) {
            closeConnection = new ServiceConnection() {
                private void changed() {
                    // Ignores callbacks from an older binding or after the attempt ended.
                    if (closeConnection != this || !closingGame) return;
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
                // A failed bind ends the attempt with an error instead of waiting for the
                // deadline.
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


    /**
     * Finishes the move to the main display once this instance is on the default display, and
     * builds the interface if it does not exist yet.
     */
    private void completeSettingsMove() {
        if (!settingsMoving || getDisplay() == null || getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) return;
        settingsMoving = false;
        if (!ui) showUi();
    }


    /**
     * Keep is the first row and the focused one, and Delete goes through gameControl, so it waits
     * for the game to close.
     */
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
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }


    /**
     * The choice closes first; the deletion runs on saveWorker and then reloads the saves and
     * backups.
     */
    private void confirmDeleteBackup(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Delete this backup?",
                Strings.deleteBackupBody(backup.created),
                new Object[]{"delete:no", "Keep it", "Nothing is changed", false, (Runnable) this::back},
                new Object[]{"delete:yes", "Delete the backup", null, true, (Runnable) () -> {
                    back();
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


    /**
     * Runs the replace on saveWorker after the game has closed.
     */
    private void confirmImport() {
        File staged = importStaged;
        if (staged == null || saveBusy) return;
        if (!needGameClosed("Replacing saves", this::confirmImport)) return;
        int found = importSlots.size();
        // importStaged is cleared before back(), so back()'s import-preview branch does not
        // discard the copy being imported.
        importStaged = null;
        saveBusy = true;
        back();
        saveNote("Importing…", true);
        saveWorker.execute(() -> {
            String problem;
            boolean imported;
            try {
                problem = null;
                imported = SaveManager.replace(getFilesDir(), staged, "import",
                        System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid invalid) {
                problem = Strings.saveError(invalid.code, null);
                imported = false;
            } catch (IOException | RuntimeException e) {
                problem = Strings.saveError("", e.getMessage());
                imported = false;
            }
            // The staged copy is deleted whether the replace worked or not.
            SaveManager.delete(staged);
            String failure = problem;
            boolean changedData = imported;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.imported(found, changedData) : failure, failure == null);
                loadSaves();
                // After a successful import the new saves are also copied to the save folder.
                if (failure == null) syncMirror(false);
            });
        });
    }


    /**
     * Restore is the first option; keeping the current saves just closes the choice.
     */
    private void confirmRestore(SaveManager.Backup backup) {
        String body = Strings.restoreBody(backup.created, backup.slots);
        openChoice("clock", "Backups", "Restore this backup?", body,
                new Object[]{"restore:yes", "Restore", "Replace the current saves with this backup", false,
                        (Runnable) () -> restoreBackup(backup)},
                new Object[]{"restore:no", "Keep the current saves", "Nothing is changed", false,
                        (Runnable) this::back});
    }


    /**
     * Shows both sides of a save-folder conflict. Keeping this device's saves pushes them; keeping
     * the folder's replaces local saves and waits for the game to close.
     */
    private void conflictScreen() {
        header("save", "Saves", 3, "Both copies changed");
        // Falls back to an empty conflict result when none is stored, for instance on a redraw
        // after it was resolved.
        SaveMirror.Result result = conflict == null ? new SaveMirror.Result("conflict") : conflict;
        Widgets.Panel panel = panel(360.0F, 186.0F, 1200.0F, 720.0F, true, 56.0F, 48.0F);
        heading(panel, "Your saves changed in two places", 34.0F);
        lead(panel, "This device and your save folder both have saves the other one doesn't. Choose which to keep; the other copy is backed up first and stays under Backups.",
                12.0F);
        Widgets.Card device = new Widgets.Card(this, "save", "This device",
                Strings.side(result.liveSlots, result.liveTime, Build.MODEL), v -> resolveConflict(true));
        device.setTag("conflict:device");
        device.stateWidth(260.0F);
        device.state("Keep these", -2078648, null);
        panel.addView(device, Widgets.margins(Widgets.size(-1.0F, 140.0F), 0.0F, 28.0F, 0.0F, 0.0F));
        Widgets.Card folder = new Widgets.Card(this, "folder", "Save folder \u00b7 " + SaveMirror.folderName(this),
                Strings.side(result.folderSlots, result.folderTime, result.folderDevice), v -> resolveConflict(false));
        folder.setTag("conflict:folder");
        folder.stateWidth(260.0F);
        folder.state("Keep these", -2078648, null);
        panel.addView(folder, Widgets.margins(Widgets.size(-1.0F, 140.0F), 0.0F, 18.0F, 0.0F, 0.0F));
        // Keeping the folder's copy replaces the saves on this device.
        gameControl(folder, "Replacing saves", () -> resolveConflict(false));
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1.0F));
        listRow(panel, "conflict:later", "Decide later", "Nothing is copied until you choose", 80.0F, 0.0F)
                .setOnClickListener(v -> back());
        // Focus starts on the newer copy.
        primary = result.folderTime > result.liveTime ? folder : device;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }


    /**
     * Shows the controls and audio settings with the shared detail panel; Y resets this page to
     * its defaults.
     */
    private void controls() {
        header("controls", "Controls & audio", 0, null);
        Widgets.Panel panel = panel(80.0F, 186.0F, 1040.0F, 720.0F, false, 28.0F, 28.0F);
        String[] ids = {"buttons", "rumble", "motion", "audio_latency", "game_language"};
        for (String id : ids) settingRow(panel, id);
        detailPanel();

        primary = settingRows.get("buttons");
        refreshSettings();

        prompts(prompt("Y", "Defaults", v -> defaults()), prompt("A", "Change", v -> selectFocused()), backPrompt(), startPrompt());
    }


    /**
     * GPU cost shown as a meter for a setting value; higher costs more. frame_rate "40" scores 3
     * and any value but unlimited, 60 or 40 scores 2. Unlisted keys score 0.
     */
    private static int cost(String key, String value) {
        switch (key) {
            case "frame_rate":
                return value.equals("unlimited") ? 5 : value.equals("60") ? 4
                        : value.equals("40") ? 3 : 2;
            case "render_res": return value.equals("960x540") ? 1
                    : value.equals("1152x648") ? 2 : 3;
            case "console_mode": return value.equals("docked") ? 4 : 2;
            case "overlay": return value.equals("full") ? 1 : 0;
            case "frame_gen": return Settings.generates(value) ? 3 : 0;
            case "gpu_feed": return value.equals("on") ? 1 : 0;
            case "aa": return value.equals("smaa") ? 2 : value.equals("fxaa") ? 1 : 0;
            case "upscaler": return value.equals("off") ? 0 : 1;
            case "sharpness_fsr":
            case "sharpness_sgsr": return 1;
            case "native_hud": return value.equals("on") ? 1 : 0;
            case "second_screen": return value.equals("on") ? 1 : 0;
            case "shadows": return value.equals("high") ? 3 : value.equals("medium") ? 2 : 1;
            default: return 0;
        }
    }


    /**
     * Lists every part of the game data with its state, and the focused row's explanation on the
     * right.
     */
    private void data() {
        statusChip = header("data", "Game data",
                noteOk ? 2 : 3,
                note.isEmpty() ? null : note);
        InstallState state = InstallState.read(this);
        boolean installed = state.installed();
        Widgets.Panel panel = panel(80.0F, 186.0F, 1040.0F, 720.0F, false, 28.0F, 24.0F);
        panel.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout column = Widgets.column(this);
        scroll.addView(column);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        String setupLabel = installed ? Strings.setupFormat(state.setupVersion(), state.route()) : "Not installed";
        // dataBytes() may still be measuring; that read also schedules the redraw once the size is
        // known.
        String total = installed ? Strings.size(dataBytes()) + " \u00b7 verified" : "Not installed";
        Widgets.Row installedRow = dataRow(column, "installed", "Installed game", setupLabel, total, installed ? -2078648 : -1856171, null);
        boolean mounted = StorageLocation.available(this);
        StorageLocation.Volume volume = mounted ? StorageLocation.current(this) : null;
        String storageLabel = !mounted
                ? StorageLocation.label(this) + " \u00b7 not available"
                : volume == null
                        ? StorageLocation.label(this)
                        : Strings.storageValue(volume.name, volume.free);
        // Moving is allowed when the data is unavailable, when nothing has been done yet, or once
        // the install is finished, never halfway through setup.
        View.OnClickListener changeStorage = v -> {
            if (SetupService.status.running || busy) return;
            if (!mounted || !state.anyDone() || installed) go(Screen.STORAGE);
            else showNote("Finish setup before moving the game data.");
        };
        dataRow(column, "storage", "Storage", "Where the game data is kept",
                storageLabel, mounted ? -2078648 : -2065830, changeStorage);
        boolean second = SettingsStore.secondaryDisplay(this);
        boolean companionDone = state.done("companion");
        // A refused seed counts as not built, so the row offers to build it again.
        boolean shadersDone = state.done("shaders") && !seedRefused;
        boolean warriors = ArtPolicy.used("warriors");
        // The second-screen art row only exists when that art is used. Its status reads "not
        // needed" without a secondary display and then depends on whether it is ready, setup is
        // finished, or the art is outdated.
        Widgets.Row companion = !warriors ? null
                : dataRow(column, "companion", "Second-screen art",
                second ? "Map, inventory and shortcut pictures for the lower display"
                        : "No built-in second screen \u00b7 you can still prepare the art",
                !second
                ? "Not needed on this device \u00b7 " + (companionDone || state.artOutdated() ? "Rebuild" : "Build")
                : companionDone
                ? "Ready \u00b7 Rebuild" : !installed
                ? "Finish setup first"
                : state.artOutdated() ? "Out of date \u00b7 Update" : "Not prepared \u00b7 Build",
                !second ? Theme.TEXT3 : companionDone ? -2078648 : -1856171,
                v -> buildStage("companion", false));
        Widgets.Row shaders = dataRow(column, "shaders", "Shaders",
                "Required: the game's GPU shaders, prepared from your game data",
                shadersDone ? Strings.variants(state.shaderVariants()) + " \u00b7 Rebuild"
                        : installed ? "Not built \u00b7 Build" : "Finish setup first",
                shadersDone ? -2078648 : -2065830,
                v -> buildStage("shaders", false));
        // The art and shader rows are dimmed until the game is installed or while a deletion runs.
        if (companion != null) {
            companion.dimmed(!installed || busy);
            gameControl(companion, "Preparing game data", () -> buildStage("companion", false));
        }
        shaders.dimmed(!installed || busy);
        gameControl(shaders, "Preparing shaders", () -> buildStage("shaders", false));

        File custom = gameFile("driver.so");
        // The custom driver's display name, stored by installDriver.
        String driverName = Inputs.prefs(this).getString("driverName", "driver.so");
        Widgets.Row driver = dataRow(column, "driver", "Graphics driver",
                "The bundled Turnip build, or a Turnip .zip / .so you choose",
                custom.isFile()
                        ? "Custom driver \u00b7 " + driverName + " \u00b7 " + Strings.bytes(custom.length())
                        : "Bundled",
                custom.isFile() ? -1856171 : -2078648,
                v -> pickDriver());
        Widgets.Row driverReset = dataRow(column, "driver-reset", "Use the bundled driver",
                "Removes the custom driver file", "", Theme.TEXT3,
                v -> resetDriver());
        // Driver rows need the data location mounted, and reset also needs a custom driver file.
        driver.dimmed(!mounted);
        driverReset.dimmed(!mounted || !custom.isFile());
        gameControl(driver, "Changing the driver", this::pickDriver);
        gameControl(driverReset, "Changing the driver", this::resetDriver);

        // Let ModImport recover an interrupted import unless one is running.
        if (!modsBusy) ModImport.recover(getFilesDir());
        ModImport.Active activeMods = activeMods();
        Widgets.Row mod = dataRow(column, "mods", "Mods",
                "A none merge, or a mod's folder with romfs inside",
                modsBusy ? "Importing mods\u2026" : Strings.modsRow(activeMods),
                !activeMods.problem.isEmpty() ? -2065830 : activeMods.any() ? -2078648 : Theme.TEXT3,
                v -> chooseMods());
        mod.dimmed(modsBusy);
        gameControl(mod, "Changing the mods", this::chooseMods);
        File lsfg = LsfgImport.target(getFilesDir());
        Widgets.Row importLsfg = dataRow(column, "lsfg", "Lossless Scaling DLL",
                "Your own Lossless.dll, for the Lossless Scaling frame generation",
                lsfg.isFile() ? "Imported \u00b7 " + Strings.bytes(lsfg.length())
                        : "Not imported",
                lsfg.isFile() ? -2078648 : Theme.TEXT3,
                v -> pickLsfg());
        Widgets.Row removeLsfg = dataRow(column, "lsfg-reset", "Remove the Lossless Scaling DLL",
                "Deletes the imported file", "", Theme.TEXT3,
                v -> resetLsfg());
        removeLsfg.dimmed(!lsfg.isFile());
        gameControl(importLsfg, "Changing the Lossless Scaling DLL", this::pickLsfg);
        gameControl(removeLsfg, "Changing the Lossless Scaling DLL", this::resetLsfg);
        // The recovery row takes one of three forms: allow All files access when the data is in a
        // folder that lost it, set up again elsewhere when the storage is missing, or run setup
        // again.
        String recoveryKey;
        String recoveryLabel;
        String recoveryFact;
        String recoveryValue;
        int recoveryColor;
        View.OnClickListener recoveryAction;
        if (!mounted && StorageLocation.accessLost(this)) {
            recoveryKey = "access";
            recoveryLabel = "Allow All files access";
            recoveryFact = "The game data is in a folder that needs it";
            recoveryValue = "Off \u00b7 Allow";
            recoveryColor = -2065830;
            recoveryAction = v -> openAccessSettings();
        } else if (!mounted) {
            recoveryKey = "again";
            recoveryLabel = "Set up again on another storage";
            recoveryFact = "Starts a new setup; the card's copy is left alone";
            recoveryValue = "";
            recoveryColor = Theme.TEXT3;
            recoveryAction = v -> go(Screen.STORAGE);
        } else {
            recoveryKey = "rerun";
            recoveryLabel = "Run setup again";
            recoveryFact = "Choose your files again; finished steps are kept";
            recoveryValue = "";
            recoveryColor = Theme.TEXT3;
            recoveryAction = v -> go(Screen.ROUTE);
        }
        dataRow(column, recoveryKey, recoveryLabel, recoveryFact, recoveryValue, recoveryColor, recoveryAction);
        Widgets.Row deletion = dataRow(column, "delete", busy ? "Deleting\u2026" : "Delete imported data",
                "About 18 GB; saves, settings and the driver are kept", "", -2065830,
                v -> go(Screen.CONFIRM_DELETE));
        deletion.labelColor(-2065830);
        // Delete is dimmed when there is nothing to delete: no done stage and no extracted or
        // staging folder.
        deletion.dimmed(busy || !state.anyDone() && !gameFile("extracted").exists()
                && !gameFile(".import").exists());
        gameControl(deletion, "Deleting game data", () -> go(Screen.CONFIRM_DELETE));
        detailPanel();
        detailNote.setVisibility(View.GONE);
        primary = installedRow;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt(), startPrompt());
    }


    /**
     * Returns -1 while the size is still being read; the screen renders again
     * once it is known or after DataSize's timeout.
     */
    private long dataBytes() {
        long size = DataSize.get(InstallState.gameDir(this), sizeKnown);
        if (size == -1L) {
            // Removes any earlier post so repeated renders while measuring keep only one pending
            // redraw.
            main.removeCallbacks(sizeChanged);
            // The post fires just after DataSize's timeout. If TIMEOUT_MS were 2000, it would fire
            // at 2100 ms.
            main.postDelayed(sizeChanged, DataSize.TIMEOUT_MS + 100L);
        }
        return size;
    }


    /**
     * Fills the right-hand panel for the focused data row; returns when no panel exists on this
     * render.
     */
    private void dataDetail(String id) {
        if (detailTitle == null) return;
        detailFacts.removeAllViews();
        detailDiagram.setVisibility(View.GONE);
        detailConstraint.setVisibility(View.GONE);
        InstallState state = InstallState.read(this);
        Widgets.Row row = dataRows.get(id);
        detailTitle.setText(row == null ? "" : row.label.getText());
        switch (id) {
            case "installed":
                detailText.setText("The game data imported from your own files: rewritten game code, the game's data image and its index, fonts and the shader seed, plus optional second-screen art. The import was checked against the pinned digests of version 1.3.0.");
                // One fact per core stage, with its done state.
                for (String stage : InstallState.CORE)
                    fact(Strings.stage(stage), state.done(stage) ? "done" : "Not prepared");
                fact("Storage", Strings.size(dataBytes()));
                break;
            case "storage":
            case "again":
                detailText.setText("Where the imported game data lives. Internal storage is the app's own storage: the fastest place, and nothing else on the device can change it. An SD card frees room on the device. A folder you choose (on internal storage or a card) needs All files access. Moving copies everything, checks it again in the new place, and only then removes the old copy. Saves always stay on the device.");
                // Lists every volume with free space and marks the app's private storage as
                // fastest.
                for (StorageLocation.Volume v : StorageLocation.volumes(this))
                    fact(v.name, Strings.bytes(v.free) + " free" + (v.kind == StoragePaths.Kind.PRIVATE ? " \u00b7 fastest" : ""));
                if (!StorageLocation.available(this)) fact(StorageLocation.label(this), "not available");
                fact("All files access", FileAccess.granted() ? "Allowed" : "Off \u00b7 Allow");
                break;
            case "access":
                detailText.setText("With All files access, AoC Native opens the files you pick directly instead of through the file picker (faster, and large files can be read in parallel), and it can keep the game data in a folder you choose. It is optional: without it everything works through the file picker. Android opens its settings page; switch on \"Allow access to manage all files\", then come back.");
                break;
            case "lsfg":
            case "lsfg-reset":
                detailText.setText("Optional. Frame generation can use the Lossless Scaling engine (LSFG 3.1) instead of the built-in interpolation. It needs Lossless.dll from your own purchased copy of Lossless Scaling (the file is in its Steam folder); the app does not include it. The file is copied into the app's private storage and only read. Then choose Lossless Scaling under Graphics \u2192 Performance \u2192 Frame generation.");
                break;
            case "rerun":
                detailText.setText("Opens setup again to pick different files. Steps that are already finished and still match are kept.");
                break;
            case "companion":
                detailText.setText((!SettingsStore.secondaryDisplay(this) ? "Not needed on this device. " : "")
                        + "Pictures for the second-screen companion (map, inventory, shortcuts), generated on this device from your game data. Optional: the game runs without them. Setup skips them without a built-in second screen; you can build them here.");
                break;
            case "shaders":
                detailText.setText("The seed of translated GPU shaders generated from your game data. The game needs it: without it nothing is drawn. Building takes a few minutes.");
                break;
            case "driver":
            case "driver-reset":
                detailText.setText("The Vulkan driver the game uses. The bundled Mesa Turnip build is tested with this app. Pick a Turnip .zip (AdrenoTools format) or a 64-bit ARM .so; only the driver library is copied into the game folder and used instead.");
                break;
            case "mods":
                detailText.setText("Game files that replace or add to your game data. They are copied into the app's private storage and used from the next start. IPS patches of the game's main program are checked and applied; code modules (subsdk files, as UltraCam and other exlaunch mods ship them) are not loaded, so a mod that needs one may misbehave. If the game stops at start after an import, totk.log names the file; remove the imported mods here. The game uses one mods folder, the first of: TOTK_ROMFS_MODS in totk.env, mods/hwaoc130 in the game folder, the import, mods/hwaoc130 in the app's shared folder. This page shows the one it will use.");
                ModImport.Active mods = activeMods();
                if (mods.off) fact("Used from", "Off in totk.env");
                else if (mods.folder != null) fact("Used from", Strings.modsUsed(mods.from, mods.folder));
                if (!mods.problem.isEmpty()) fact("Status", Strings.modsProblem(mods.problem));
                if (mods.importUnused) fact("Imported mods", Strings.modsUnused(mods.from));
                ModImport.Summary summary = mods.summary;
                if (summary == null) break;
                if (!mods.layout.isEmpty()) fact("Listed by", Strings.modsLayout(mods.layout));
                fact("Game files", summary.files + " \u00b7 " + Strings.bytes(summary.bytes));
                if (summary.patches > 0) fact("Code patches", summary.patches + " \u00b7 checked and applied at start");
                if (!summary.modules.isEmpty()) fact("Code modules", summary.modules.size() + " \u00b7 not loaded by this port");
                if (!summary.source.isEmpty()) fact("Imported from", summary.source);
                break;
            default:
                detailText.setText("Removes the imported game data from this device. Saves, menu settings and a custom driver stay. To play again you will need your files and to run setup again.");
                break;
        }
        // The art and shader rows also show their last error, with the stored text or the generic
        // text for its code.
        if ((id.equals("companion") || id.equals("shaders"))
                && !state.errorCode(id).isEmpty()) {
            detailConstraint.setText(state.errorText(id).isEmpty()
                    ? Strings.error(state.errorCode(id)) : state.errorText(id));
            detailConstraint.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds one data row: clicks are ignored while it is dimmed, focus fills the detail panel,
     * and the row is registered so dataDetail can read its title.
     */
    private Widgets.Row dataRow(LinearLayout parent, String id, String title,
                                String detail, String status, int statusColor,
                                View.OnClickListener action) {
        Widgets.Row row = listRow(parent, "data:" + id, title, detail, 76.0F, 8.0F);
        if (!status.isEmpty()) row.value(rowText(status, statusColor));
        row.setOnClickListener(view -> {
            if (!row.dimmed() && action != null) action.onClick(view);
        });
        row.setOnFocusChangeListener((view, focused) -> {
            if (focused) dataDetail(id);
        });
        dataRows.put(id, row);
        return row;
    }


    /**
     * Decodes one slot's caption into the cache. Files over 1 MiB (1 << 20 bytes), unreadable
     * files and files with no JPEG range are remembered as Boolean.FALSE and never retried.
     */
    private void decodeCaption(SaveManager.Slot slot) {
        if (slot.caption == null) return;
        String key = pictureKey(slot.caption);
        if (pictures.containsKey(key)) return;
        Object decoded = Boolean.FALSE;
        try {
            // oversized captions are skipped and remembered as undecodable
            if (slot.caption.length() <= 1 << 20) {
                byte[] data = Files.readAllBytes(slot.caption.toPath());
                // captionJpeg gives the offset and length of the embedded JPEG, which is decoded
                // in place from the file bytes.
                int[] jpeg = SaveManager.captionJpeg(data);
                Bitmap frame = jpeg == null ? null
                        : BitmapFactory.decodeByteArray(data, jpeg[0], jpeg[1]);
                if (frame != null) decoded = frame;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        pictures.put(key, decoded);
    }


    /**
     * Y resets only the graphics tab on view or the controls page; on any other screen it does
     * nothing.
     */
    private void defaults() {
        // the defaults button resets whatever the page is showing
        if (screen == Screen.GRAPHICS) settings.defaults(tab, SettingsStore.soc());
        else if (screen == Screen.CONTROLS) settings.defaults("controls", SettingsStore.soc());
        else return;
        changed();
    }


    /**
     * Deletes a file or a folder tree, depth first; failures are ignored.
     */
    private static void delete(File file) {
        // links are removed themselves, never followed
        File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }


    /**
     * Deletes the imported game data on worker while holding the game lock, then resets inputs,
     * the last result and the stage preferences. It is refused while the service runs and waits
     * for the game to close.
     */
    private void deleteData() {
        if (SetupService.status.running || !needGameClosed("Deleting game data",
                this::deleteData)) return;
        busy = true;
        screen = Screen.DATA;
        note = "Deleting…";
        render();
        File gameDir = InstallState.gameDir(this);
        worker.execute(() -> {
            // The hold covers the whole deletion; an IOException from it, including a refused free
            // check, is shown as a game-lock error and changes nothing else.
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                new File(gameDir, "install.json").delete();
                for (String dir : new String[] {".import", "rewritten", "game-data",
                        "extracted", "shaders", "companion"}) delete(new File(gameDir, dir));
            } catch (IOException e) {
                main.post(() -> {
                    busy = false;
                    showNote(Strings.gameLockError(e.toString()));
                });
                return;
            }
            main.post(() -> {
                busy = false;
                DataSize.invalidate();
                inputs.clear(getContentResolver());
                SetupService.clearResult(this);
                // Stage list, art decline and play-after-art flags belong to the deleted install,
                // so they are dropped too.
                Inputs.prefs(this).edit().remove("jobStages").remove("artDeclined")
                        .remove("startAfterArt").apply();
                inspection = null;
                history.clear();
                history.push(Screen.WELCOME);
                screen = Screen.DATA;
                note = "Imported data deleted.";
                noteOk = true;
                restoreFocus = PRIMARY;
                render();
            });
        });
    }


    /**
     * Builds the right-hand detail panel and keeps its parts in fields for showDetail and
     * dataDetail; other screens hide the parts they do not use.
     */
    private void detailPanel() {
        // title, text, diagram, facts and constraint, then a notice pinned to the bottom
        Widgets.Panel panel =
                panel(1160, 186, 680, 720, true, 44, 40);
        panel.addView(detailTitle = Theme.text(this, "", true, 34, -1251889));
        detailText = add(panel, Theme.paragraph(this, "", 21, -5000289), 16);
        panel.addView(detailDiagram = new Diagram(this),
                Widgets.margins(Widgets.size(-1, 150), 0, 28, 0, 0));
        panel.addView(detailFacts = Widgets.column(this),
                Widgets.margins(Widgets.size(-1, -2), 0, 18, 0, 0));
        detailConstraint = add(panel, Theme.paragraph(this, "", 18, -1856171), 8);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout notice = Widgets.column(this);
        notice.addView(new Widgets.Rule(this, false, Theme.RULE_SOFT), Widgets.size(-1, 2));
        LinearLayout hint = Widgets.row(this);
        hint.addView(Theme.text(this, "●", true, 14, -2078648),
                Widgets.margins(Widgets.size(-2, -2), 0, 0, 14, 0));
        hint.addView(
                Theme.paragraph(this,
                        "Takes effect when you start the game. Change it any time from this menu.",
                        18, Theme.TEXT3),
                new LinearLayout.LayoutParams(0, -2, 1f));
        notice.addView(hint, Widgets.margins(Widgets.size(-1, -2), 0, 20, 0, 0));
        panel.addView(notice);
        detailNote = notice;
    }


    /**
     * Summary of the detected SoC class, SoC and second-screen state.
     */
    private String detected() {
        String soc = SettingsStore.soc();
        return Strings.detected(Settings.socClass(soc), soc,
                SettingsStore.secondScreen(this));
    }


    /**
     * Puts the Cancel label back, unless a cancellation is already under way.
     */
    private void disarmCancel() {
        cancelArmedAt = 0;
        if (cancelPrompt != null && !SetupService.status.cancelling) {
            cancelPrompt.text.setText("Cancel");
            cancelPrompt.text.setTextColor(-5000289);
        }
    }


    /**
     * Queues deletion of the staged copy on saveWorker, after any save task already queued, and
     * leaves the preview.
     */
    private void discardImport() {
        File staged = importStaged;
        importStaged = null;
        if (staged != null) saveWorker.execute(() -> SaveManager.delete(staged));
        back();
    }


    /**
     * Shows why setup stopped, from the last service result, with Resume, Change files, Game data
     * and Share details rows.
     */
    private void error() {
        JSONObject result = SetupService.lastResult(this);
        String code = result.optString("code", "internal");
        setupHeader("Set up your game");
        rail(4, true);
        Widgets.Panel panel = panel(590, 186, 1250, 720, true, 50, 32);
        heading(panel, "Setup stopped", 36);
        String stage = result.optString("stage", "");
        if (!stage.isEmpty()) {
            LinearLayout marks = Widgets.row(this);
            marks.addView(
                    new Widgets.Chip(this).set(4, Strings.stage(stage) + " · Failed"));
            add(panel, marks, 14);
        }
        lead(panel, Strings.error(code), 14);
        String message = result.optString("message", "");
        if (!message.isEmpty()) {
            TextView line = add(panel,
                    Theme.paragraph(this, "Details: " + message, 17, Theme.TEXT3), 8);
            // Long messages are cut to two lines; Share details carries the full text.
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
        }
        add(panel,
                Theme.paragraph(this,
                        "No game files or keys are included; nothing is sent until you choose an app.",
                        16, Theme.TEXT3), 8);
        if (!note.isEmpty()) {
            add(panel, Theme.paragraph(this, note, 18, -1856171), 8);
        }
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row resume = resumeRows(panel);
        Widgets.Row share = new Widgets.Row(this, "Share details",
                sharingDetails ? "Preparing details…" : "Share details before Resume to include the logs",
                27, 18).icon("export", 56, 28);
        share.setTag("share-details");
        share.dimmed(sharingDetails);
        share.setOnClickListener(v -> {
            if (!sharingDetails) shareDetails();
        });
        panel.addView(share, Widgets.rowParams(76, 8));
        // When the failure code is "library", Resume is dimmed.
        if (code.equals("library")) resume.dimmed(true);
    }


    /**
     * Estimates the time left for large stages: remaining bytes divided by the rate since the
     * stage started. 2 GB total, 500 MB done and 200 MB done at the start, over 10 seconds, gives
     * 30 MB/s and 50 seconds left.
     */
    private static String eta(SetupService.Status s) {
        // only large jobs with a few seconds of progress get an estimate
        if (s.total < 100_000_000L) return "";
        double elapsed = (SystemClock.elapsedRealtime() - s.stageStartedAt) / 1000.0;
        long moved = s.done - s.stageStartDone;
        if (elapsed <= 3 || moved <= 0) return "";
        long seconds = (long) ((s.total - s.done) / (moved / elapsed));
        return Strings.eta(seconds);
    }


    /**
     * Lets the user create the zip document; writeExport fills it when the picker returns.
     */
    private void exportSaves() {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE,
                        SaveManager.exportName(System.currentTimeMillis()));
        try {
            startActivityForResult(create, REQ_EXPORT);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }


    /**
     * X means: on HOME toggle skipping the menu, on BACKUPS delete the chosen backup, on FILES
     * pick the focused slot the other way.
     */
    private void extra() {
        if (screen == Screen.HOME) {
            toggleSkip();
        } else if (screen == Screen.BACKUPS) {
            SaveManager.Backup backup = chosenBackup;
            if (backup != null && !saveBusy) confirmDeleteBackup(backup);
        } else if (screen == Screen.FILES) {
            View focused = getCurrentFocus();
            Object tag = focused == null ? null : focused.getTag();
            // Only cards tagged "pick:" take the other way, and only for roles that accept both
            // files and folders.
            if (tag instanceof String && ((String) tag).startsWith("pick:")) {
                String slot = ((String) tag).substring(5);
                // the other way of picking: file instead of folder, or the reverse
                if (multi(slot)) pick(slot, !primaryFolder(slot));
            }
        }
    }


    private void fact(String label, View value) {
        detailFacts.addView(Widgets.fact(this, label, value));
    }


    private void fact(String label, String value) {
        fact(label, Theme.text(this, value, false, 20, -1251889));
    }


    /**
     * Mods result with a null marker; modsWork reads the null second element as failure.
     */
    private static String[] failed(String message) {
        return new String[] {message, null};
    }


    /**
     * Shows one card per role of the chosen route, the storage bar, a status line and the switch
     * to the other route. inspect() runs once per new selection.
     */
    private void files() {
        setupHeader("Set up your game");
        rail(2, false);
        Widgets.Panel main = setupMain();
        heading(main, "Choose your files", 36);
        boolean containers = "containers".equals(inputs.route);
        lead(main,
                containers
                        ? "The base game 1.0.0, the " + Strings.GAME_VERSION + " update and your keys. Every file is checked before anything is written."
                        : "Both must be version " + Strings.GAME_VERSION + ". Every file is checked before anything is written.",
                10);
        String[] roles = inputs.roles();
        // Three or more roles get shorter cards and smaller gaps so they fit.
        float cardHeight = roles.length > 2 ? 112 : 150;
        float gap = roles.length > 2 ? 14 : 22;
        for (int i = 0; i < roles.length; i++) {
            String slot = roles[i];
            Widgets.Card card = new Widgets.Card(this, roleIcon(slot), roleName(slot), roleHint(slot),
                    v -> pick(slot, primaryFolder(slot)));
            card.setTag("pick:" + slot);
            card.stateWidth(420);
            // the X prompt only shows on slots that can be picked another way
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (otherPrompt != null && hasFocus) {
                    otherPrompt.setVisibility(multi(slot) ? View.VISIBLE : View.INVISIBLE);
                }
            });
            slotCards.put(slot, card);
            main.addView(card, Widgets.margins(Widgets.size(-1, cardHeight), 0, i == 0 ? 30 : gap, 0, 0));
            // Focus starts on the first slot still empty, otherwise on Continue.
            if (primary == null && inputs.get(slot).isEmpty()) primary = card;
        }
        storageLine(main, 28);
        statusLine = add(main, Theme.text(this, "", false, 18, -5000289), 14);
        if (!note.isEmpty()) {
            statusLine.setText(note);
            statusLine.setTextColor(-2065830);
        }
        // symmetric: each route has a mirror-image one-step switch
        SpannableString link = new SpannableString(
                (containers ? "Have a decrypted RomFS and ExeFS instead? "
                        : "Have an XCI/NSP and your keys instead? ") + (
                        containers ? "Use a decrypted dump" : "Use game files and keys"));
        int linkAt = (containers ? "Have a decrypted RomFS and ExeFS instead? " :
                "Have an XCI/NSP and your keys instead? ").length();
        link.setSpan(new UnderlineSpan(), linkAt, link.length(), 0);
        TextView skip = Theme.text(this, "", false, 18, Theme.TEXT3);
        skip.setText(link);
        skip.setClickable(true);
        skip.setOnClickListener(v -> {
            // the other route replaces this step rather than stacking on it
            history.pop();
            screen = Screen.ROUTE;
            chooseRoute(containers ? "decrypted" : "containers");
        });
        board.put(skip, 640, 870, -1, -1, 0, 1);
        // Continue stays disabled until updateFiles finds everything checked and space enough.
        installAction =
                new Widgets.Action(this, "Continue", true, v -> go(Screen.UPDATES));
        installAction.setTag("install");
        board.put(installAction, 1790, 880, -1, -1, 1, 1);
        if (primary == null) primary = installAction;

        otherPrompt = prompt("X", "Other way", v -> extra());
        installPrompt = prompt("+", "Install", v -> plus());
        prompts(prompt("A", "Choose", v -> selectFocused()), otherPrompt, backPrompt(),
                installPrompt);
        updateFiles();
        if (inspection == null && !inspecting) inspect();
    }


    /**
     * Ends the update flow, releases the updater, returns to HOME or WELCOME, and shows the reason
     * as a note.
     */
    private void finishAppUpdate(String reason) {
        if (updater != null) {
            updater.dispose();
            updater = null;
        }
        replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        note = reason;
        noteOk = false;
        render();
    }


    /**
     * Reacts to the service's last result when it has stopped. A play request after cancelling
     * comes first, then play after art, a storage move, success, lost permission, a failed art
     * stage, and any other failure.
     */
    private void finished() {
        JSONObject result = SetupService.lastResult(this);
        InstallState state = InstallState.read(this);
        if (playAfterStop) {
            playAfterStop = false;
            if (state.playable()) {
                SetupService.clearResult(this);
                launchGame();
                return;
            }
        }
        // Without an "ok" key there is no result to act on yet.
        if (!result.has("ok")) return;
        // A build started from the art offer plays the game only when it worked, the art is done
        // and the game is playable; otherwise HOME explains.
        if (Inputs.prefs(this).getBoolean("startAfterArt", false)) {
            Inputs.prefs(this).edit().remove("startAfterArt").apply();
            SetupService.clearResult(this);
            if (result.optBoolean("ok") && state.done("companion") && state.playable()) launchGame();
            else {
                replace(Screen.HOME);
                showNote("The second-screen art wasn't prepared. Start game offers to try again or play without it.");
            }
            return;
        }
        // A move, finished or failed, lands on DATA with HOME below it and a note about the
        // outcome.
        if (SetupService.moving() || "move".equals(result.optString("stage"))) {
            // a storage move finished, successfully or not
            SetupService.clearResult(this);
            boolean ok = result.optBoolean("ok");
            DataSize.invalidate();
            history.clear();
            history.push(Screen.HOME);
            screen = Screen.DATA;
            restoreFocus = PRIMARY;
            note = ok ? Strings.moved(result.optString("name"))
                    : Strings.moveFailed(result.optString("code"),
                            StorageLocation.label(this));
            noteOk = ok;
            render();
        } else if (result.optBoolean("ok")) {
            SetupService.clearResult(this);
            DataSize.invalidate();
            String rebuilt = rebuilding();
            boolean jump = homeAfterBuild;
            homeAfterBuild = false;
            // A full install or a shader rebuild lifts an earlier seed refusal.
            if (rebuilt == null || rebuilt.equals("shaders")) seedRefused = false;
            // A success that still leaves the game unplayable goes to DATA to show what is
            // missing.
            if (!state.playable()) {
                replace(Screen.DATA);
                return;
            }
            String[] stages = SetupService.status.stages;
            // No stage list means a full install: the device preset is applied and the graphics
            // step opens as the last setup step.
            if (stages == null) {
                // first install: apply the device preset and open the graphics settings
                settings.applyPreset(Settings.profile(SettingsStore.soc()));
                SettingsStore.save(this, settings);
                history.clear();
                history.push(Screen.HOME);
                setupFinished = true;
                tab = "performance";
                screen = Screen.GRAPHICS;
                note = "";
                restoreFocus = PRIMARY;
                render();
            } else if (jump) {
                replace(Screen.HOME);
            } else {
                history.clear();
                history.push(Screen.HOME);
                screen = Screen.DATA;
                restoreFocus = PRIMARY;
                String name = rebuilt == null ? ""
                        : Strings.rebuilt(rebuilt, state.shaderVariants());
                note = name;
                noteOk = !name.isEmpty();
                render();
            }
        } else if ("permission".equals(result.optString("code"))) {
            // checking which inputs lost access reads them, so it runs on the worker
            // The current Inputs object is captured, so the worker checks the same session even if
            // the field is replaced meanwhile.
            Inputs session = inputs;
            worker.execute(() -> {
                // Reading the inputs again tells which ones lost their permission; that happens on
                // worker and lostAccess then clears them.
                List<String> lost = session.unreadableRoles(this, InstallState.read(this));
                main.post(() -> lostAccess(lost));
            });
        } else if (state.installed()
                && "companion".equals(result.optString("stage"))) {
            // the game is installed; only the companion stage failed
            SetupService.clearResult(this);
            homeAfterBuild = false;
            replace(Screen.HOME);
        } else {
            replace(Screen.ERROR);
        }
    }


    /**
     * Gives the diagram what height the rest of the panel leaves: 602 units minus the measured
     * height and margins of the other visible parts, kept between 90 units and the diagram's own
     * height. Parts using 400 units leave 202, so a 150-unit diagram keeps 150; parts using 560
     * leave 42, raised to 90.
     */
    private void fitDiagram(String text) {
        // the diagram gets whatever height the rest of the pane leaves, within its bounds
        int width = Theme.u(592);
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View[] laid = {detailTitle, detailText, detailFacts, detailConstraint, detailNote};
        int beside = 0;
        for (View child : laid) {
            if (child.getVisibility() == View.GONE) continue;
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    unbounded);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            beside += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        int space = Theme.u(602) - beside;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) detailDiagram.getLayoutParams();
        lp.height = Math.max(Theme.u(90), Math.min(Theme.u(Diagram.height(text)), space));
        detailDiagram.setLayoutParams(lp);
    }


    /**
     * Without a save folder, picks one. A conflict opens the conflict check; otherwise offers
     * replacing an incomplete copy, choosing another folder or turning it off.
     */
    private void folderAction() {
        if (!SaveMirror.enabled(this)) {
            pickMirror();
            return;
        }
        String state = SaveMirror.status(this).state;
        if ("conflict".equals(state)) {
            inspectConflict();
            return;
        }
        List<Object[]> options = new ArrayList<>();
        if ("incomplete".equals(state)) {
            options.add(new Object[] {
                    "folder:replace", "Replace the folder's copy",
                    "Upload this device's saves; the folder's copy is backed up here first",
                    false, (Runnable) () -> {
                back();
                resolveConflict(true);
            }
            });
        }
        options.add(new Object[] {
                "folder:change", "Choose another folder", "The current folder keeps its copy",
                false, (Runnable) () -> {
            back();
            pickMirror();
        }
        });
        options.add(new Object[] {
                "folder:off", "Turn off the save folder",
                "The folder and its files are left as they are", true,
                (Runnable) () -> {
            SaveMirror.turnOff(this);
            back();
            saveNote("Save folder turned off · its files are left as they are", true);
        }
        }
        );
        openChoice("folder", "Saves", "Save folder · " + SaveMirror.folderName(this),
                "incomplete".equals(state)
                        ? "Save folder incomplete, kept your saves. The folder's newest copy does not match its list of files (it may be half copied or edited)."
                        : "The game keeps saving on this device; after every save, and when you return here, the saves are also copied to the folder you pick. When the folder has newer saves (from another device), they are brought back before the game starts, after a backup. Nothing is ever deleted when the folder is missing.",
                options.toArray(new Object[0][]));
    }


    /**
     * Colour of the save-folder state: neutral when off, warning when unavailable, failed or
     * incomplete, a different tone for a conflict, and the good tone otherwise.
     */
    private int folderColor() {
        if (!SaveMirror.enabled(this)) return -5000289;
        String state = SaveMirror.status(this).state;
        if ("unavailable".equals(state) || "error".equals(state)
                || "incomplete".equals(state)) return -2065830;
        if ("conflict".equals(state)) return -1856171;
        return -2078648;
    }


    private String folderSummary() {
        if (!SaveMirror.enabled(this)) return Strings.folderSummary("off", null);
        return Strings.folderSummary(SaveMirror.status(this).state,
                SaveMirror.folderName(this));
    }


    /**
     * Short value for the save-folder row; the normal case shows the folder name and last sync
     * time.
     */
    private String folderText() {
        if (!SaveMirror.enabled(this)) return "Off";
        String state = SaveMirror.status(this).state;
        if ("unavailable".equals(state)) return "Save folder unavailable";
        if ("incomplete".equals(state)) return "Incomplete · kept your saves";
        if ("conflict".equals(state)) return "Needs a choice";
        return Strings.folderValue(SaveMirror.folderName(this), SaveMirror.syncedAt(this));
    }


    /**
     * Adds the banner only when the game holds the lock and the screen has blocked controls or a
     * waiting action.
     */
    private void gameBanner() {
        if (gameControls.isEmpty() && blockedAction == null) return;
        if (gameState.free()) return;
        // Without a waiting action, the notice names what this screen would do.
        if (blockedAction == null) {
            blockedNeed = screen == Screen.FILES || screen == Screen.ERROR
                    || screen == Screen.INTERRUPTED ? "Installing"
                    : screen == Screen.STORAGE ? "Moving game data"
                    : screen == Screen.DATA ? "Changing game data" : "Changing saves";
        }
        gameNotice = Theme.paragraph(this, "", 18f, 0xFFE3AD55);
        board.put(gameNotice, 80f, 930f, 1360f, 70f);
        closeGameAction = new Widgets.Action(this, "Close the game", false,
                v -> closeGame());
        closeGameAction.setTag("close-game");
        board.put(closeGameAction, 1840f, 930f, -1f, -1f, 1, 0);
        // On FILES, closing the game leads on to the updates step.
        if (blockedAction == null && screen == Screen.FILES) {
            blockedAction = () -> go(Screen.UPDATES);
            blockedNeed = "Installing";
        }
        updateGameNotice();
    }


    /**
     * Wraps a control that changes game data: while the game holds the lock the control is dimmed
     * and its click is routed through needGameClosed, and focusing it records the action to retry.
     */
    private void gameControl(View control, String need, Runnable action) {
        if (!gameState.free()) {
            if (!gameControls.contains(control)) {
                // Controls already dimmed or disabled for other reasons are left alone.
                if (control instanceof Widgets.Row && ((Widgets.Row) control).dimmed()) return;
                if (!control.isEnabled()) return;
                gameControls.add(control);
                // The existing focus listener is kept and called first.
                View.OnFocusChangeListener real = control.getOnFocusChangeListener();
                control.setOnFocusChangeListener((v, g) -> {
                    if (real != null) real.onFocusChange(v, g);
                    if (g && !gameState.free()) {
                        blockedAction = action;
                        blockedNeed = need;
                        updateGameNotice();
                    }
                });
                control.setOnClickListener(v -> {
                    if (closingGame) return;
                    if (needGameClosed(need, action)) action.run();
                });
            }
            if (control instanceof Widgets.Row) ((Widgets.Row) control).dimmed(true);
            else control.setAlpha(0.42f);
        } else if (gameControls.contains(control)) {
            if (control instanceof Widgets.Row) ((Widgets.Row) control).dimmed(false);
            else control.setAlpha(1f);
        }
    }


    private File gameFile(String name) {
        return new File(InstallState.gameDir(this), name);
    }


    /**
     * Pushes the current screen unless it is a prompt or the same screen, remembers its focused
     * tag for Back, and starts the next screen on its primary control.
     */
    private void go(Screen next) {
        if (!closingGame) blockedAction = null;
        boolean prompt = screen == Screen.CONFIRM_DELETE || screen == Screen.CHOICE
                || screen == Screen.SAVE_IMPORT || screen == Screen.SAVE_CONFLICT;
        if (screen != null && screen != next && !prompt) {
            history.push(screen);
            // Remember the focused control so coming back can restore it.
            View current = getCurrentFocus();
            if (current != null && current.getTag() != null) {
                focusMemory.put(screen, current.getTag());
            }
        }
        // Any screen but GRAPHICS ends the post-setup graphics state.
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }


    /**
     * Builds the graphics screen for the current tab. Performance shows five preset cards above
     * the settings; the other tabs start the settings panel higher.
     */
    private void graphics() {
        String chip;
        if (setupFinished) chip = "Setup complete \u00b7 step 6 of 6";
        else if (tab.equals("performance")) chip = detected();
        else if (tab.equals("picture")) chip = Strings.presetChip(settings.preset());
        else chip = screenChip();
        statusChip = header("gfx", setupFinished ? "Choose graphics" : "Graphics", 2, chip);

        /* Tabs with their L and R bumper keys on either side. */
        LinearLayout tabs = Widgets.row(this);
        tabs.setGravity(Gravity.TOP);
        Widgets.Key leftKey = new Widgets.Key(this, "L", 38f);
        tabs.addView(leftKey, Widgets.margins(Widgets.size(-2f, -2f), 0f, 19f, 10f, 0f));
        String[] tabIds = {"perf", "picture", "screen"};
        String[] labels = new String[]{"Performance", "Picture", "Screen"};
        for (int t = 0; t < TABS.length; t++) {
            String id = TABS[t];
            // A tab click switches and refocuses only when it is not already selected.
            Widgets.Tab tab = new Widgets.Tab(this, tabIds[t], labels[t], v -> {
                if (!this.tab.equals(id)) {
                    this.tab = id;
                    restoreFocus = PRIMARY;
                    render();
                }
            });
            tab.on(id.equals(this.tab));
            tabs.addView(tab, Widgets.margins(Widgets.size(118f, 86f), 5f, 0f, 5f, 0f));
        }
        Widgets.Key rightKey = new Widgets.Key(this, "R", 38f);
        tabs.addView(rightKey, Widgets.margins(Widgets.size(-2f, -2f), 10f, 19f, 0f, 0f));
        leftKey.setOnClickListener(v -> switchTab(-1));
        rightKey.setOnClickListener(v -> switchTab(1));
        board.put(tabs, 960f, 59f, -1f, -1f, 2, 0);

        /* The performance page leads with the presets, marking the one suited to this device. */
        float panelTop;
        if (tab.equals("performance")) {
            String soc = SettingsStore.soc();
            // The recommended mark goes only to a preset known for this SoC.
            String pick = Settings.profileKnown(soc)
                    ? Settings.profile(soc) : null;
            String[] offered = {"light", "balanced", "smooth", "60fps", "custom"};
            for (int p = 0; p < offered.length; p++) {
                String id = offered[p];
                Widgets.PresetCard card = new Widgets.PresetCard(this,
                        Strings.presetName(id), Strings.presetCaption(id),
                        id.equals(pick) ? "Recommended for this device" : null,
                        "IN USE", v -> choosePreset(id));
                /* Focus memory identifies a card by this tag. */
                card.setTag("preset:" + id);
                card.setOnFocusChangeListener((v, g) -> {
                    if (g) showDetail("preset:" + id);
                });
                presetCards.put(id, card);
                /* Five across, above the settings panel. */
                board.put(card, p * 210.8f + 80f - 7f, 186f, 210.8f, 150f);
            }
            panelTop = 356f;
        } else {
            panelTop = 186f;
        }

        Widgets.Panel options = panel(80f, panelTop, 1040f, 906f - panelTop, false, 28f, 28f);
        List<String> settingKeys = new ArrayList<>();
        if (!tab.equals("performance")) {
            if (!tab.equals("picture")) {
                settingKeys.addAll(Arrays.asList(
                        "console_mode", "native_hud", "overlay", "overlay_pos"));
                /* Second-screen options appear only when a secondary display exists. */
                if (SettingsStore.secondaryDisplay(this)) {
                    settingKeys.add("second_screen");
                    if (!ArtPolicy.used("warriors")) {
                        settingKeys.add("duo_map");
                        settingKeys.add("duo_left");
                    }
                }
            } else {
                settingKeys.addAll(Arrays.asList("upscaler", "sharpness", "aa", "shadows"));
            }
        } else {
            settingKeys.addAll(Arrays.asList(
                    "frame_rate", "frame_gen", "render_res", "latency", "gpu_feed"));
        }
        for (String key : settingKeys) settingRow(options, key);
        detailPanel();

        /* At the end of setup, focus starts on the preset in use and a start button is shown. */
        if (setupFinished) {
            String currentChoice = settings.preset();
            primary = presetCards.get(presetCards.containsKey(currentChoice)
                    ? currentChoice : "balanced");
            Widgets.Action begin = new Widgets.Action(this, "Start game", true, v -> startGame());
            begin.setTag("start");
            board.put(begin, 1100f, 886f, -1f, -1f, 1, 1);
        } else {
            // Otherwise focus starts on the page's first setting row.
            primary = settingRows.get(settingKeys.get(0));
        }
        refreshSettings();
        prompts(prompt("Y", "Defaults", v -> defaults()),
                prompt(tab.equals("picture") ? "dpad" : "A",
                        tab.equals("picture") ? "Adjust" : "Change", v -> selectFocused()),
                backPrompt(), startPrompt());
    }


    /**
     * True when a real gamepad or D-pad device is attached; virtual devices do not count.
     */
    private static boolean hasGamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || d.supportsSource(InputDevice.SOURCE_DPAD)) return true;
        }
        return false;
    }


    // ---- small widget factories -------------------------------------------------

    private Widgets.Chip header(String icon, String title, int tone, String chip) {
        LinearLayout head = Widgets.row(this);
        head.addView(new Widgets.Icon(this, icon, 0xFFECE5CF), Widgets.size(30f, 30f));
        head.addView(Theme.text(this, title, true, 30f, 0xFFECE5CF),
                Widgets.margins(Widgets.size(-2f, -2f), 18f, 0f, 0f, 0f));
        board.put(head, 60f, 94f, -1f, -1f, 0, 2);
        board.put(new Widgets.Rule(this, false, Theme.RULE), 60f, 150f, 1800f, 9f);
        if (chip == null) return null;
        Widgets.Chip status = new Widgets.Chip(this).set(tone, chip);
        board.put(status, 1860f, 94f, -1f, -1f, 1, 2);
        return status;
    }


    private TextView heading(LinearLayout into, String value, float size) {
        return add(into, Theme.text(this, value, true, size, 0xFFECE5CF), 0f);
    }


    /** The emblem and title together, so menu screens share one brand block. */
    private void hero(float top) {
        board.put(new Widgets.Emblem(this), 270f, top, 340f, 340f);

        TextView title = Theme.text(this, "AoC Native", true, 64f, 0xFFF3ECD4);
        title.setLetterSpacing(0.14f);
        title.setShadowLayer(Theme.f(24f), 0f, 0f, 0x2EF0E6BE);
        board.put(title, 440f, top + 374f, -1f, -1f, 2, 0);

        TextView tag = Theme.text(this, "UNOFFICIAL ANDROID PORT", false, 21f, Theme.TEXT3);
        tag.setLetterSpacing(0.32f);
        board.put(tag, 440f, top + 470f, -1f, -1f, 2, 0);
    }


    // ---- main menu ---------------------------------------------------------------

    private void home() {
        InstallState s = InstallState.read(this);
        boolean folderOk = StorageLocation.available(this);
        // Data that cannot be reached because the access permission was lost is told apart from
        // data on missing storage.
        boolean permissionLost = !folderOk && StorageLocation.accessLost(this);

        /* Without a shader seed the game cannot start, so building shaders takes the first item. */
        boolean shadersOwed = folderOk && s.installed()
                && (!s.done("shaders") || seedRefused);
        hero(170f);

        List<Widgets.Chip> chips = new ArrayList<>();
        if (!folderOk) {
            String label = permissionLost
                    ? "All files access is off"
                    : "Game data not available";
            chips.add(new Widgets.Chip(this).set(3, label));
        } else {
            chips.add(new Widgets.Chip(this).set(2, "Game 1.3.0 installed"));
            chips.add(!shadersOwed
                    ? new Widgets.Chip(this).set(2, Strings.shadersReady(s.shaderVariants()))
                    : new Widgets.Chip(this).set(3, "Shaders not built"));
            if (s.done("companion") && artScreen()) {
                chips.add(new Widgets.Chip(this).set(2, "Second screen ready"));
            }
        }
        if (pulledChip) {
            chips.add(new Widgets.Chip(this).set(2, "Saves updated from your save folder"));
        }
        if (gameError != null) {
            chips.add(new Widgets.Chip(this).set(3, "The game stopped"));
        }

        /* Status chips, two per line. */
        LinearLayout summary = Widgets.column(this);
        summary.setGravity(Gravity.CENTER_HORIZONTAL);
        // Chips are laid out two per row, with a 12-unit gap.
        for (int i = 0; i < chips.size(); i += 2) {
            LinearLayout pair = Widgets.row(this);
            for (int k = i; k < Math.min(chips.size(), i + 2); k++) {
                pair.addView(chips.get(k),
                        Widgets.margins(Widgets.size(-2f, -2f), k == i ? 0f : 12f, 0f, 0f, 0f));
            }
            summary.addView(pair, Widgets.margins(new LinearLayout.LayoutParams(-2, -2),
                    0f, i == 0 ? 0f : 12f, 0f, 0f));
        }
        if (gameError != null) {
            TextView why = Theme.paragraph(this, Strings.gameStopped(gameError), 19f, 0xFFE3AD55);
            why.setGravity(Gravity.CENTER_HORIZONTAL);
            summary.addView(why, Widgets.margins(Widgets.size(-1f, -2f), 0f, 18f, 0f, 0f));
        }
        if (!folderOk) {
            /* Names the folder and the reason it is unavailable. */
            String folder = StorageLocation.label(this);
            String explanation = permissionLost
                    ? Strings.accessLost(folder)
                    : Strings.missingVolume(folder);
            TextView why = Theme.paragraph(this, explanation, 19f, 0xFFE3AD55);
            why.setGravity(Gravity.CENTER_HORIZONTAL);
            summary.addView(why, Widgets.margins(Widgets.size(-1f, -2f), 0f, 18f, 0f, 0f));
        }
        if (shadersOwed) {
            TextView why = Theme.paragraph(this, seedRefused && s.done("shaders")
                    ? "The game was not started: its shader seed is missing or empty, so it would show a black screen. Build shaders, then start the game."
                    : "The game draws nothing without its shader seed, which was never built or did not finish. Build shaders to finish setup.",
                    19f, 0xFFE3AD55);
            why.setGravity(Gravity.CENTER_HORIZONTAL);
            summary.addView(why, Widgets.margins(Widgets.size(-1f, -2f), 0f, 18f, 0f, 0f));
        }
        if (!note.isEmpty()) {
            TextView said = Theme.paragraph(this, note, 19f, 0xFFE3AD55);
            said.setGravity(Gravity.CENTER_HORIZONTAL);
            summary.addView(said, Widgets.margins(Widgets.size(-1f, -2f), 0f, 18f, 0f, 0f));
        }
        board.put(summary, 440f, 700f, 700f, -1f, 2, 0);

        Widgets.Panel items = panel(880f, 150f, 920f, 740f, true, 56f, 50f);
        TextView section = Theme.text(this, "MAIN MENU", true, 22f, Theme.TEXT3);
        section.setLetterSpacing(0.28f);
        items.addView(section, Widgets.margins(Widgets.size(-1f, -2f), 6f, 6f, 0f, 22f));

        String graphicsNow = gameFile("driver.so").isFile() ? "Custom driver \u00b7 "
                + Inputs.prefs(this).getString("driverName", "driver.so")
                : "Bundled Turnip driver";

        /* The first item is whatever stands between the user and a running game. */
        Widgets.Row begin;
        if (shadersOwed) {
            begin = homeItem(items, "home:start", "refresh", "Build shaders",
                    "Needed to start the game \u00b7 takes a few minutes",
                    v -> buildStage("shaders", true), 88f, 8f);
        } else {
            // Without All files access the first item opens the settings page instead of starting.
            boolean allFiles = permissionLost;
            begin = homeItem(items, "home:start", "play", "Start game",
                    allFiles ? "Allow All files access to continue"
                            : (!folderOk ? "Insert the card with the game data" : "Continue from your saves"),
                    v -> {
                        if (allFiles) {
                            openAccessSettings();
                            return;
                        }
                        startGame();
                    }, 88f, 8f);
            begin.value(Theme.text(this, graphicsNow, false, 18f, Theme.TEXT3));
            // Dimmed only when the storage is missing, not when only access is lost.
            begin.dimmed(!folderOk && !allFiles);
        }
        homeItem(items, "home:graphics", "gfx", "Graphics",
                Strings.graphicsSummary(settings), v -> {
                    tab = "performance";
                    go(Screen.GRAPHICS);
                }, 88f, 8f);
        homeItem(items, "home:controls", "controls", "Controls & audio",
                Strings.controlsSummary(settings), v -> go(Screen.CONTROLS), 88f, 8f);
        // liveSlots is null until loadSaves has finished.
        int countSaves = liveSlots == null ? 0 : liveSlots.size();
        homeItem(items, "home:saves", "save", "Saves",
                Strings.savesSummary(countSaves,
                        liveSlots == null ? 0L : SaveManager.newest(liveSlots),
                        folderSummary()),
                v -> go(Screen.SAVES), 88f, 8f);
        String area = !folderOk
                ? StorageLocation.label(this) + " \u00b7 not available"
                : Strings.dataSummary(Strings.size(dataBytes()),
                        artScreen(), s.done("companion"),
                        s.artOutdated(), s.done("shaders"));
        homeItem(items, "home:data", "data", "Game data", area, v -> go(Screen.DATA), 88f, 8f);
        homeItem(items, "home:about", "about", "About", "Version, open-source licences",
                v -> go(Screen.ABOUT), 88f, 0f);
        primary = begin;

        /* Asks once per session, when a migration is pending and nothing is running. */
        if (folderOk && !migrationAsked && !SetupService.status.running
                && StorageLocation.migrationPending(this, s.installed())) {
            migrationAsked = true;
            main.post(this::askMigration);
        }

        LinearLayout hint = Widgets.row(this);
        hint.addView(new Widgets.Key(this, "X", 38f));
        hint.addView(Theme.text(this, "Open the game directly next time", false, 20f, 0xFFB3B39F),
                Widgets.margins(Widgets.size(-2f, -2f), 14f, 0f, 14f, 0f));
        skipToggle = new Widgets.Toggle(this);
        skipToggle.set(SettingsStore.skipMenu(this));
        hint.addView(skipToggle, Widgets.size(58f, 30f));
        hint.setClickable(true);
        hint.setOnClickListener(v -> toggleSkip());
        board.put(hint, 120f, 1026f, -1f, -1f, 0, 1);

        prompts(prompt("A", "Select", v -> selectFocused()),
                prompt("B", "Quit", v -> finish()), startPrompt());
    }


    /** A main-menu entry: icon, name and a detail line that tells its state. */
    private Widgets.Row homeItem(LinearLayout into, String id, String icon, String label,
                                 String detail, View.OnClickListener action) {
        // Default row height and gap for a menu entry.
        return homeItem(into, id, icon, label, detail, action, 104f, 10f);
    }


    /**
     * Builds a menu entry whose click is ignored while it is dimmed.
     */
    private Widgets.Row homeItem(LinearLayout into, String id, String icon, String label,
                                 String detail, View.OnClickListener action,
                                 float height, float under) {
        Widgets.Row item = new Widgets.Row(this, label, detail, 30f, 19f).icon(icon, 62f, 30f);
        item.setTag(id);
        item.setOnClickListener(v -> {
            if (!item.dimmed()) action.onClick(v);
        });
        into.addView(item, Widgets.rowParams(height, under));
        return item;
    }


    // ---- save import ---------------------------------------------------------------

    private void importPreview() {
        header("save", "Import saves", 2, "Checked \u00b7 nothing changed yet");
        Widgets.Panel card = panel(80f, 186f, 1040f, 720f, true, 50f, 44f);
        heading(card, Strings.importFound(importSlots.size()), 36f);
        lead(card, Strings.importLead(importSource,
                SaveManager.newest(importSlots), liveSlots == null ? 0 : liveSlots.size()), 12f);
        add(card, Theme.text(this, Strings.files(importFiles), false, 19f, Theme.TEXT3), 12f);

        card.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
        Widgets.Row replace = listRow(card, "import:replace", "Replace my saves",
                "Import this save set", 86f, 10f);
        replace.labelColor(0xFFE3AD55);
        replace.setOnClickListener(v -> confirmImport());
        gameControl(replace, "Replacing saves", this::confirmImport);
        Widgets.Row keep = listRow(card, "import:keep", "Keep my saves",
                "Nothing is changed", 86f, 0f);
        keep.setOnClickListener(v -> discardImport());

        savesDetail();
        showSlots(Strings.importFound(importSlots.size()), slotsLine(importSlots), importSlots);
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()),
                prompt("B", "Back", v -> discardImport()));
    }


    /**
     * Checks the chosen inputs with the native setup component on worker. Without the component,
     * the files screen only shows that checks are impossible.
     */
    private void inspect() {
        if (!InstallState.libraryAvailable()) {
            inspecting = false;
            updateFiles();
            return;
        }
        // Each run takes a new generation; if the user picks again before a check returns, the
        // older result is dropped.
        final int generation = ++inspectGeneration;
        inspecting = true;
        updateFiles();
        Inputs selected = inputs;
        worker.execute(() -> {
            JSONObject result;
            try (Inputs.Opened opened = selected.open(this, false, null)) {
                result = new JSONObject(NativeSetup.inspect(opened.request.toString()));
                // Inputs that could not be opened make the result fail and are listed under "lost"
                // for updateFiles.
                if (!opened.lostRoles.isEmpty()) {
                    result.put("ok", false).put("lost", new JSONArray(opened.lostRoles));
                }
            } catch (JSONException | RuntimeException | LinkageError ignored) {
                // Any failure leaves an empty result with no "ok", so Continue stays disabled.
                result = new JSONObject();
            }
            final JSONObject finished = result;
            main.post(() -> {
                if (generation != inspectGeneration) return;
                inspecting = false;
                inspection = finished;
                updateFiles();
            });
        });
    }


    /**
     * Reads the conflict again on saveWorker; if it is gone, a normal sync runs instead of the
     * conflict screen.
     */
    private void inspectConflict() {
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.inspectConflict(this);
            main.post(() -> {
                if ("conflict".equals(result.action)) {
                    openConflict(result);
                } else {
                    syncMirror(true);
                }
            });
        });
    }


    /**
     * Builds the progress screen: the ring, one row per stage and a play prompt while only the art
     * is still building. updateInstall fills in the numbers.
     */
    private void install() {
        String focusedStage = rebuilding();
        InstallState state = InstallState.read(this);
        // The art counts as an update when it is rebuilt while outdated.
        artUpdate = "companion".equals(focusedStage) && state.artOutdated();
        // A rebuild of a stage that is done, or of outdated art, reads as rebuilding, except
        // shaders whose seed was refused.
        rebuildAgain = focusedStage != null && (state.done(focusedStage) || artUpdate)
                && (!focusedStage.equals("shaders") || !seedRefused);
        header("data",
                SetupService.moving()
                        ? StorageLocation.migrating(this)
                        ? "Moving game data to faster storage" : "Moving game data"
                        : focusedStage == null ? "Preparing the game" : Strings.rebuildTitle(focusedStage, rebuildAgain, artUpdate),
                2, "Keeps going with the screen off");
        ring = board.put(new Widgets.Ring(this), 150, 230, 560, 560);
        Widgets.Panel phases = panel(880, 186, 960, 720, true, 44, 40);
        heading(phases, "Steps", 32);
        for (String stage : stageList()) {
            Widgets.StageRow row = new Widgets.StageRow(this, Strings.stage(stage),
                    "companion".equals(stage) ? "optional" : null);
            stageRows.put(stage, row);
            // Only the first stage row gets the top margin.
            phases.addView(row, Widgets.margins(Widgets.size(-1, 86), 0, stageRows.size() == 1 ? 18 : 0, 0, 0));
        }
        phases.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout foot = Widgets.row(this);
        foot.addView(new Widgets.Key(this, "i", 30));
        foot.addView(extrasNote = Theme.paragraph(this,
                SetupService.moving()
                        ? "If the app closes, the game data stays where it was; "
                        + "start the move again from Game data."
                        : "If the app closes, setup continues from the last finished step.",
                19, -5000289),
                Widgets.margins(new LinearLayout.LayoutParams(0, -2, 1), 14, 0, 0, 0));
        phases.addView(foot);
        playPrompt = prompt("+", "companion".equals(focusedStage) && rebuildAgain
                ? "Play now" : "Play without second-screen art", view -> playNow());
        cancelPrompt = prompt("B", "Cancel", view -> cancelPressed());
        prompts(playPrompt, cancelPrompt);
        updateInstall();
    }


    /**
     * Imports a driver picked by the user on worker, under the game lock. The name is stored for
     * the data screen and errors become the note.
     */
    private void installDriver(Uri source) {
        if (!needGameClosed("Changing the driver", () -> installDriver(source))) return;
        ContentResolver resolver = getContentResolver();
        worker.execute(() -> {
            String name = Inputs.describe(resolver, source).name;
            File target = gameFile("driver.so");
            // A direct file path is read when FileAccess offers one, otherwise the provider
            // stream.
            File direct = FileAccess.directFile(this, source, -1);
            String error = null;
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                InputStream in = direct != null ? new FileInputStream(direct)
                        : resolver.openInputStream(source);
                if (in == null) throw new IOException("unreadable");
                String stored = DriverImport.install(in, target,
                        new File(getCacheDir(), "driver-import.zip.tmp"), name);
                Inputs.prefs(this).edit().putString("driverName", stored).apply();
            } catch (DriverImport.Invalid rejected) {
                // The zip flag of the rejection picks the message about zips or about plain files.
                error = rejected.zip
                        ? "That zip has no usable driver. Its meta.json must name an existing "
                        + "libraryName, or it must contain exactly one .so (64-bit ARM, up to "
                        + "128 MiB; at most 256 entries)."
                        : "That file is not a Vulkan driver: pick a Turnip .zip (AdrenoTools) "
                        + "or its .so (64-bit ARM).";
            } catch (IOException | SecurityException rejected) {
                error = Strings.gameLockError(rejected.toString());
            }
            String withError = error;
            main.post(() -> {
                note = withError == null ? "" : withError;
                noteOk = false;
                // The note is set either way, but only the data screen redraws.
                if (screen == Screen.DATA) render();
            });
        });
    }


    /**
     * Imports the frame-generation DLL on worker under the game lock; the DLL message stands
     * unless the install finishes.
     */
    private void installLsfg(Uri source) {
        if (!needGameClosed("Changing the Lossless Scaling DLL", () -> installLsfg(source)))
            return;
        ContentResolver resolver = getContentResolver();
        worker.execute(() -> {
            File direct = FileAccess.directFile(this, source, -1);
            String error = "That file is not a Windows DLL: pick Lossless.dll from your "
                    + "own copy of Lossless Scaling.";
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                InputStream in = direct != null ? new FileInputStream(direct)
                        : resolver.openInputStream(source);
                if (in == null) throw new IOException("unreadable");
                LsfgImport.install(in, LsfgImport.target(getFilesDir()));
                error = null;
            } catch (LsfgImport.Invalid rejected) {
                error = "That file is not a Windows DLL: pick Lossless.dll from "
                        + "your own copy of Lossless Scaling.";
            } catch (IOException | SecurityException rejected) {
                error = Strings.gameLockError(rejected.toString());
            }
            String withError = error;
            main.post(() -> {
                note = withError == null ? "" : withError;
                noteOk = false;
                if (screen == Screen.DATA) render();
            });
        });
    }


    /**
     * Imports mods from a zip or a folder into a ModImport session on worker, under the game lock,
     * and commits it; nothing runs while another mods task is busy.
     */
    private void installMods(Uri source, boolean isTree) {
        if (!needGameClosed("Changing the mods", () -> installMods(source, isTree))
                || modsBusy) return;
        ContentResolver resolver = getContentResolver();
        modsWork("Importing mods…", () -> {
            String name = isTree ? treeName(source)
                    : Inputs.describe(resolver, source).name;
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                try (ModImport.Session session = new ModImport.Session(
                        getFilesDir(), name)) {
                    if (isTree) {
                        // A folder with a direct path is read from disk; otherwise it is walked
                        // through the document provider.
                        String path = FileAccess.granted()
                                ? FileAccess.treePath(this, source) : null;
                        File direct = path == null ? null : new File(path);
                        if (direct != null && direct.isDirectory()) {
                            ModImport.addTree(session, direct);
                        } else {
                            String id = DocumentsContract.getTreeDocumentId(source);
                            addDocumentTree(resolver, source, id, "", session, 0);
                        }
                    } else {
                        File direct = FileAccess.directFile(this, source, -1);
                        InputStream in = direct != null ? new FileInputStream(direct)
                                : resolver.openInputStream(source);
                        if (in == null) throw new IOException("unreadable");
                        ModImport.addZip(session, in);
                    }
                    // Commit gives the summary shown in the note.
                    ModImport.Summary done = session.commit();
                    return ok("Imported " + Strings.modsState(done.files, done.bytes,
                            done.modules.size()));
                }
            } catch (ModImport.Invalid rejected) {
                return failed(Strings.modsError(rejected.code, rejected.getMessage()));
            } catch (IOException | RuntimeException rejected) {
                return failed(Strings.modsError("", rejected.toString()));
            }
        });
    }


    /**
     * Shown when a setup job was recorded but the service is not running: finished steps are kept
     * and Resume continues.
     */
    private void interrupted() {
        setupHeader("Set up your game");
        rail(4, false);
        Widgets.Panel main = setupMain();
        heading(main, "Setup was interrupted", 36);
        lead(main, "The app was closed while setting up. Finished steps are kept; resume "
                        + "to continue.", 14);
        if (!note.isEmpty()) add(main, Theme.paragraph(this, note, 18, -1856171), 8);
        main.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        resumeRows(main);
    }


    /**
     * True for symbolic links, which delete() removes without following.
     */
    private static boolean isLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }


    /**
     * True for stage names in InstallState.PAIR.
     */
    private static boolean isPair(String name) {
        return Arrays.asList(InstallState.PAIR).contains(name);
    }


    private void launchGame() {
        launchGame(false);
    }


    /**
     * Launches the game after three checks in order: a usable shader seed, the second-screen art
     * offer, and a written environment file. The activity then finishes without a transition.
     */
    private void launchGame(boolean acceptIncompleteEnvironment) {
        // An unusable seed would give a black screen, so HOME explains instead.
        if (!InstallState.read(this).seedUsable()) {
            seedRefused = true;
            if (!ui) showUi();
            replace(Screen.HOME);
            return;
        }
        /* Offer to build the second-screen art first unless the user declined it. */
        if (ArtPolicy.offerBeforePlay(artScreen(), InstallState.read(this).artState(),
                Inputs.prefs(this).getBoolean("artDeclined", false))) {
            if (!ui) showUi();
            openChoice("data", "Second-screen art", "Prepare your second screen?",
                    "This device has a built-in second screen, but its map, inventory and "
                            + "shortcut pictures aren't prepared. Building took about 15 seconds "
                            + "on a Pocket Duo; other devices may take longer. The game starts "
                            + "when it's ready.",
                    new Object[]{"art:prepare", "Prepare second-screen art",
                            "Build from your imported game data, then play", false,
                            (Runnable) () -> {
                                Inputs.prefs(this).edit().putBoolean("startAfterArt", true)
                                        .apply();
                                buildStage("companion", true);
                            }},
                    new Object[]{"art:without", "Play without it",
                            "Start now · don't ask again for this install", false,
                            (Runnable) () -> {
                                Inputs.prefs(this).edit()
                                        .putBoolean("artDeclined", true).apply();
                                launchGame(acceptIncompleteEnvironment);
                            }});
            return;
        }
        if (settings == null) settings = SettingsStore.load(this);
        String error = SettingsStore.writeEnv(this, settings);
        // A failed environment write shows SAVE_ERROR unless the user chose to start anyway.
        if (error != null && !acceptIncompleteEnvironment) {
            envError = error;
            if (!ui) showUi();
            if (screen == Screen.SAVE_ERROR) render();
            else go(Screen.SAVE_ERROR);
            return;
        }
        gameError = null;
        try {
            // GameLock.start records the game as started and runs GameLaunch.start; a refusal
            // shows the error instead of finishing.
            GameLock.start(getFilesDir(), System.currentTimeMillis(),
                    android.os.Process.myPid(), () -> GameLaunch.start(this));
        } catch (IOException | RuntimeException rejected) {
            if (!ui) showUi();
            showNote(Strings.gameLockError(rejected.toString()));
            return;
        }
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Clears the old result and snapshot, starts the service with the given stages, records them
     * in the shared status, and shows the install screen with no history.
     */
    private void launchService(String[] stages) {
        /* A first full install forgets an earlier decline of second-screen art. */
        if (stages == null && !InstallState.read(this).anyDone())
            Inputs.prefs(this).edit().remove("artDeclined").apply();
        /* Only a companion-only build keeps the play-after-build flag. */
        if (stages == null || stages.length != 1 || !"companion".equals(stages[0]))
            Inputs.prefs(this).edit().remove("startAfterArt").apply();
        SetupService.clearResult(this);
        installSnapshot = null;
        SetupService.start(this, stages);
        SetupService.status.stages = stages;
        replace(Screen.INSTALL);
    }


    private TextView lead(LinearLayout parent, String text, float margin) {
        return add(parent, Theme.paragraph(this, text, 21, -5000289), margin);
    }


    /**
     * Reads a licence file from the assets, showing the path itself when it cannot be read, then
     * joins hard-wrapped lines.
     */
    private String licenceBody(String path) {
        String body = path;
        try (InputStream stream = getAssets().open(path)) {
            body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // body stays the name
        }
        /* Collapse hard wraps, keeping blank-line paragraph breaks. */
        return body.replace("\r", "").replaceAll("(?<!\n)\n(?!\n)", " ");
    }


    /**
     * Collects the .txt files under the licenses and fonts asset folders; a missing folder adds
     * nothing.
     */
    private List<String> licenceFiles() {
        List<String> found = new ArrayList<>();
        for (String folder : new String[]{"licenses", "fonts"}) {
            try {
                String[] files = getAssets().list(folder);
                if (files != null) for (String file : files)
                    if (file.endsWith(".txt")) found.add(folder + "/" + file);
            } catch (IOException ignored) {
                // folder missing
            }
        }
        return found;
    }


    /**
     * Shows one licence in a focusable scroll view so the D-pad scrolls it.
     */
    private void licenceText() {
        header("book", licenceTitle(licence), 0, null);
        Widgets.Panel box = panel(80, 186, 1760, 720, true, 56, 40);
        box.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(Theme.paragraph(this, licenceBody(licence), 19, -5000289));
        scroll.setFocusable(true);
        scroll.setTag("licence:text");
        scroll.setDefaultFocusHighlightEnabled(false);
        box.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        primary = scroll;
        prompts(backPrompt());
    }


    /**
     * Makes a title from a path: "licenses/zlib-license.txt" becomes "zlib license".
     */
    private static String licenceTitle(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.txt$", "")
                .replace('_', ' ').replace('-', ' ');
    }


    /**
     * Lists every licence file; focus previews up to the first 900 characters, and A opens the
     * full text.
     */
    private void licences() {
        header("book", "Open-source licences", 0, null);
        Widgets.Panel main = panel(80, 186, 1040, 720, false, 28, 28);
        main.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout list = Widgets.column(this);
        list.setPadding(Theme.u(8), Theme.u(4), Theme.u(8), Theme.u(4));
        scroll.addView(list);
        main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        detailPanel();
        detailNote.setVisibility(View.GONE);
        for (String file : licenceFiles()) {
            Widgets.Row row = listRow(list, "licence:" + file, licenceTitle(file), file,
                    76, 8);
            row.setOnClickListener(view -> {
                licence = file;
                go(Screen.LICENSE_TEXT);
            });
            row.setOnFocusChangeListener((view, focused) -> {
                if (!focused) return;
                detailFacts.removeAllViews();
                detailDiagram.setVisibility(View.GONE);
                detailConstraint.setVisibility(View.GONE);
                detailTitle.setText(licenceTitle(file));
                String body = licenceBody(file);
                detailText.setText(body.length() > 900 ? body.substring(0, 900) + "…" : body);
                detailText.setTextSize(0, Theme.f(17));
            });
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Open", view -> selectFocused()), backPrompt(), startPrompt());
    }


    /**
     * Adds a tagged row to a list; the tag lets render() restore focus to it.
     */
    private Widgets.Row listRow(LinearLayout list, String tag, String title,
                                String constraint, float height, float gap) {
        Widgets.Row row = new Widgets.Row(this, title, constraint, 27, 18);
        row.setTag(tag);
        list.addView(row, Widgets.rowParams(height, gap));
        return row;
    }


    /**
     * Reads the live save slots and backups on saveWorker, decoding captions there, then redraws
     * the screens that show them.
     */
    private void loadSaves() {
        File files = getFilesDir();
        saveWorker.execute(() -> {
            List<SaveManager.Slot> found = SaveManager.slots(SaveManager.existingRoot(files));
            for (SaveManager.Slot slot : found) decodeCaption(slot);
            List<SaveManager.Backup> backups =
                    SaveManager.backups(SaveManager.backupsDir(files));
            main.post(() -> {
                liveSlots = found;
                backupList = backups;
                // chosenBackup is matched again by folder so it points at the fresh object, or
                // becomes null when that backup is gone.
                if (chosenBackup != null) {
                    SaveManager.Backup same = null;
                    for (SaveManager.Backup backup : backups)
                        if (backup.dir.equals(chosenBackup.dir)) same = backup;
                    chosenBackup = same;
                }
                if (screen == Screen.HOME || screen == Screen.WELCOME
                        || screen == Screen.SAVES || screen == Screen.BACKUPS) render();
            });
        });
    }


    /**
     * Clears the inputs that lost their permission and returns to FILES with the permission error
     * shown, keeping WELCOME and ROUTE below it.
     */
    private void lostAccess(List<String> roles) {
        ContentResolver resolver = getContentResolver();
        for (String role : roles) inputs.set(resolver, role, new ArrayList<>(), new ArrayList<>());
        SetupService.clearResult(this);
        inspection = null;
        history.clear();
        history.push(Screen.WELCOME);
        history.push(Screen.ROUTE);
        screen = Screen.FILES;
        restoreFocus = PRIMARY;
        note = Strings.error("permission");
        render();
    }


    /**
     * True when the last check listed this role under "lost".
     */
    private boolean lostRoles(String role) {
        JSONArray lost = inspection == null ? null : inspection.optJSONArray("lost");
        if (lost == null) return false;
        for (int index = 0; index < lost.length(); index++)
            if (role.equals(lost.optString(index))) return true;
        return false;
    }


    /**
     * Menu screens on which + starts the game.
     */
    private boolean menuScreen() {
        return screen == Screen.HOME || screen == Screen.GRAPHICS || screen == Screen.CONTROLS || screen == Screen.DATA
                || screen == Screen.STORAGE || screen == Screen.ABOUT || screen == Screen.LICENSES
                || screen == Screen.LICENSE_TEXT || screen == Screen.SAVE_ERROR || screen == Screen.SAVES
                || screen == Screen.BACKUPS;
    }


    // Runs a mod operation in the background; the callable returns {note, okMarker-or-null}.
    private void modsWork(String note, Callable<String[]> callable) {
        modsBusy = true;
        this.note = note;
        noteOk = true;
        if (screen == Screen.DATA) render();
        try {
            worker.execute(() -> {
                String[] result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    result = failed(Strings.modsError("", e.toString()));
                }
                String[] done = result;
                main.post(() -> {
                    modsBusy = false;
                    this.note = done[0];
                    noteOk = done[1] != null;
                    if (screen == Screen.DATA) render();
                });
            });
        } catch (RejectedExecutionException e) {
            modsBusy = false;
            this.note = "";
            noteOk = false;
        }
    }


    /**
     * Relaunches the menu on the default display when it was opened with settings on another
     * display, through this task with SINGLE_TOP. settingsMoving stops a second relaunch until the
     * move completes or fails.
     */
    private boolean moveSettingsToMain(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_SETTINGS, false) || closingGame
                || !SettingsStore.secondaryDisplay(this)) return false;
        Display current = getDisplay();
        if (current == null || current.getDisplayId() == Display.DEFAULT_DISPLAY) {
            settingsMoving = false;
            return false;
        }
        if (settingsMoving) return false;
        try {
            settingsMoving = true;
            ActivityManager manager = getSystemService(ActivityManager.class);
            if (manager == null) throw new IllegalStateException("Activity manager unavailable");
            int id = getTaskId();
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                if (task.getTaskInfo().taskId != id) continue;
                task.startActivity(this, new Intent(intent)
                        .putExtra(EXTRA_COLD_SETTINGS, !ui)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        ActivityOptions.makeBasic()
                                .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
                                .toBundle());
                return true;
            }
            throw new IllegalStateException("Settings task unavailable");
        } catch (RuntimeException e) {
            settingsMoving = false;
            Log.w("TotkSetup", "Could not move Settings to the main display", e);
            return false;
        }
    }


    /**
     * Roles that accept several files or a whole folder.
     */
    private static boolean multi(String role) {
        return role.equals("romfs") || role.equals("exefs");
    }


    // Returns true when the game is closed; otherwise remembers the action to retry and shows the block.
    private boolean needGameClosed(String blockedNeed, Runnable blockedAction) {
        gameState = InstallState.gameState(this);
        if (gameState.free()) return true;
        this.blockedNeed = blockedNeed;
        this.blockedAction = blockedAction;
        render();
        return false;
    }


    /**
     * Inputs are needed unless the code and romfs stages are done, or every requested stage is in
     * PAIR. A full install, null, always needs them.
     */
    private boolean needsInputs(String[] pair) {
        InstallState state = InstallState.read(this);
        if (state.done("code") && state.done("romfs")) return false;
        return pair == null || !Arrays.asList(InstallState.PAIR)
                .containsAll(Arrays.asList(pair));
    }


    /**
     * Offers a pending app update once, on HOME, and never when this intent itself asks for the
     * update.
     */
    private void offerPendingUpdate() {
        if (pendingAsked || screen != Screen.HOME
                || getIntent().getBooleanExtra(EXTRA_UPDATE, false)) return;
        String version = pendingUpdate();
        if (version == null) return;
        pendingAsked = true;
        openChoice("about", "Updates", Strings.updateAvailable(version),
                "Download and install the new version? Your saves and game data will be kept. A network connection is needed to download.",
                new Object[]{"update:now", "Update", "Close the game safely, then download and install", false,
                        (Runnable) this::startAppUpdate},
                new Object[]{"update:later", "Not now", "Keep this update for next launch", false,
                        (Runnable) () -> replace(Screen.HOME)});
    }


    /**
     * Mods result with the success marker.
     */
    private static String[] ok(String note) {
        return new String[]{note, "ok"};
    }


    /**
     * Opens the All files access page, or the fallback intent when the first is missing.
     */
    private void openAccessSettings() {
        try {
            startActivityForResult(FileAccess.settingsIntent(this), REQ_ACCESS);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(FileAccess.settingsFallback(), REQ_ACCESS);
            } catch (ActivityNotFoundException fallbackMissing) {
                showNote("No document picker is available on this device.");
            }
        }
    }


    /**
     * Stores the CHOICE content and opens it; a null body becomes empty.
     */
    private void openChoice(String choiceIcon, String choiceHeader, String choiceTitle, String body,
            Object[]... options) {
        this.choiceIcon = choiceIcon;
        this.choiceHeader = choiceHeader;
        this.choiceTitle = choiceTitle;
        choiceBody = body == null ? "" : body;
        choiceOptions.clear();
        choiceOptions.addAll(Arrays.asList(options));
        go(Screen.CHOICE);
    }


    private void openConflict(SaveMirror.Result conflict) {
        this.conflict = conflict;
        go(Screen.SAVE_CONFLICT);
    }


    /**
     * Opens the menu from the game. The game-task flag keeps settingsOverGame from sending the
     * user straight back.
     */
    public static void openOnGame(Activity activity) {
        activity.startActivity(new Intent(activity, SetupActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SETTINGS, true).putExtra(EXTRA_GAME_TASK, true));
    }


    /**
     * Places a panel on the board at design coordinates.
     */
    private Widgets.Panel panel(float x, float y, float width, float height, boolean raised, float padX, float padY) {
        return board.put(new Widgets.Panel(this, raised, padX, padY), x, y, width, height);
    }


    /**
     * Version of a pending update allowed by the update rules, or null.
     */
    private String pendingUpdate() {
        return UpdateRules.pending(getFilesDir(), Updates.version(this));
    }


    // Request codes: 100 + role index * 2, plus 1 when a folder is picked.
    private void pick(String role, boolean folder) {
        int index = Arrays.asList(ALL_ROLES).indexOf(role);
        Intent intent;
        if (folder) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            if (multi(role)) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // exefs has index 1, so a folder pick for it uses 100 + 2 + 1 = 103.
        int request = index * 2 + REQ_PICK + (folder ? 1 : 0);
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            // Only the files screen has a status line to show the failure.
            if (statusLine != null) statusLine.setText("No document picker is available on this device.");
        }
    }


    private void pickDriver() {
        if (!needGameClosed("Changing the driver", this::pickDriver)) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(intent, REQ_DRIVER);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }


    /**
     * Leaves the choice first, then opens a zip or folder picker; stageImport checks the result.
     */
    private void pickImport(boolean folder) {
        if (!needGameClosed("Importing saves", () -> pickImport(folder))) return;
        if (screen == Screen.CHOICE) back();
        Intent intent = folder ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, folder ? REQ_IMPORT_TREE : REQ_IMPORT_ZIP);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }


    private void pickLsfg() {
        if (!needGameClosed("Changing the Lossless Scaling DLL", this::pickLsfg)) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(intent, REQ_LSFG);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }


    /**
     * The save folder needs persistable read and write access.
     */
    private void pickMirror() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQ_MIRROR);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }


    private void pickMods(boolean folder) {
        if (!needGameClosed("Changing the mods", () -> pickMods(folder))) return;
        if (screen == Screen.CHOICE) back();
        Intent intent = folder ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, folder ? REQ_MODS_TREE : REQ_MODS_ZIP);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }


    /**
     * Includes the modification time, so a rewritten caption file is decoded again.
     */
    private static String pictureKey(File file) {
        return file.getPath() + ":" + file.lastModified();
    }


    /**
     * Outside an install, starts the game if playable. During the art build, cancels the service
     * and starts the game once it stops.
     */
    private void playNow() {
        if (!SetupService.status.running) {
            if (InstallState.read(this).playable()) launchGame();
            return;
        }
        if (playPrompt == null || playPrompt.getVisibility() != View.VISIBLE || !playPrompt.isEnabled()) return;
        // Art never built counts as declined, so the game is not held up by the offer next time.
        if (!InstallState.read(this).done("companion") && !InstallState.read(this).artOutdated()) {
            Inputs.prefs(this).edit().putBoolean("artDeclined", true).remove("startAfterArt").apply();
        }
        // Stop the running art job, then play once it has stopped.
        playAfterStop = true;
        playPrompt.text.setText("Stopping the second-screen art\u2026");
        playPrompt.setEnabled(false);
        SetupService.cancel(this);
    }


    /**
     * + starts the game on menu screens, installs on FILES and UPDATES, and plays during the art
     * build.
     */
    private void plus() {
        if (menuScreen()) {
            startGame();
            return;
        }
        if (screen == Screen.FILES && installAction != null && installAction.isEnabled()) {
            installAction.performClick();
            return;
        }
        if (screen == Screen.UPDATES) {
            requestNotificationsThen(() -> startSetup(null));
            return;
        }
        if (screen == Screen.INSTALL && playPrompt != null && playPrompt.getVisibility() == View.VISIBLE) {
            playNow();
        }
    }


    /**
     * exefs defaults to a folder pick; romfs defaults to files.
     */
    private static boolean primaryFolder(String role) {
        return role.equals("exefs");
    }


    private Widgets.Prompt prompt(String key, String label, View.OnClickListener listener) {
        return new Widgets.Prompt(this, key, label, listener);
    }


    /**
     * Lays out the key prompts from the bottom-right with 40 units between them; null prompts are
     * skipped.
     */
    private void prompts(Widgets.Prompt... prompts) {
        LinearLayout layout = Widgets.row(this);
        for (Widgets.Prompt prompt : prompts) {
            if (prompt == null) continue;
            layout.addView(prompt, Widgets.margins(Widgets.size(-2.0F, -2.0F),
                    layout.getChildCount() == 0 ? 0.0F : 40.0F, 0.0F, 0.0F, 0.0F));
        }
        board.put(layout, 1850.0F, 1026.0F, -1.0F, -1.0F, 1, 1);
    }


    // Publishes the Settings shortcut unless an up-to-date one already exists.
    private void publishShortcut() {
        // A shortcut with the same id whose intent carries both flags counts as up to date.
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager == null) return;
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        for (ShortcutInfo info : manager.getDynamicShortcuts()) {
            if (info.getId().equals("menu") && info.getIntent() != null
                    && (info.getIntent().getFlags() & flags) == flags) return;
        }
        Intent intent = new Intent(this, SetupActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SETTINGS, true).addFlags(flags);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "menu").setShortLabel("Settings")
                .setIcon(Icon.createWithBitmap(shortcutGlyph())).setIntent(intent).build();
        try {
            manager.setDynamicShortcuts(Arrays.asList(shortcut));
        } catch (RuntimeException e) {
            // Shortcuts are optional.
        }
    }


    // Draws the setup progress rail; step states: 0 upcoming, 1 current, 2 done, 3 current with error.
    private void rail(int step, boolean error) {
        Widgets.Panel panel = panel(80.0F, 186.0F, 470.0F, 720.0F, false, 40.0F, 44.0F);
        List<String[]> steps = new ArrayList<>();
        steps.add(new String[]{"Storage",
                step > 0 ? StorageLocation.label(this) : "Internal storage, an SD card or a folder"});
        steps.add(new String[]{"What you have", Strings.routeName(step > 1 ? inputs.route : "")});
        steps.add(new String[]{"Choose your files", "From this device or an SD card"});
        steps.add(new String[]{"Updates", "Choose automatic version checks"});
        steps.add(new String[]{"Prepare", Strings.prepareEstimate(inputs.route)});
        steps.add(new String[]{"Choose graphics", "Pick a preset, start playing"});
        // current = step + 1: with step 2, steps 1 and 2 are done, 3 is current and 4 to 6 are
        // upcoming.
        int current = step + 1;
        for (int i = 0; i < steps.size(); i++) {
            int number = i + 1;
            int state;
            if (number < current) {
                state = 2;
            } else if (number == current) {
                state = error ? 3 : 1;
            } else {
                state = 0;
            }
            boolean last = i == steps.size() - 1;
            panel.addView(new Widgets.Step(this, number, steps.get(i)[0], steps.get(i)[1], state, last),
                    Widgets.size(-1.0F, 104.0F));
        }
    }


    /**
     * The stage being rebuilt when the service runs exactly one stage from PAIR, otherwise null.
     */
    private static String rebuilding() {
        String[] stages = SetupService.status.stages;
        if (stages != null && stages.length == 1 && isPair(stages[0])) return stages[0];
        return null;
    }


    /**
     * Redraws only when the lock state changes, or an error's reason changes, and never on the
     * install screen.
     */
    private void refreshGameState() {
        GameLock.Result result = InstallState.gameState(this);
        boolean changed = result.state != gameState.state
                || (result.state == GameLock.State.ERROR && !result.reason.equals(gameState.reason));
        gameState = result;
        if (changed && ui && screen != Screen.INSTALL) {
            // A freed lock drops the waiting action unless a close is running, which handles it
            // itself.
            if (result.free() && !closingGame) blockedAction = null;
            render();
        }
    }


    /**
     * Pushes the current settings into every row, the preset cards, the focus links and the detail
     * panel.
     */
    private void refreshSettings() {
        for (Map.Entry<String, Widgets.Row> entry : settingRows.entrySet()) {
            String key = entry.getKey();
            Widgets.Row row = entry.getValue();
            // The value control is always the row's last child.
            View control = row.getChildAt(row.getChildCount() - 1);
            if (key.equals("sharpness")) {
                String sharpnessKey = settings.sharpnessKey();
                ((Widgets.Slider) control).set(settings.number(sharpnessKey == null ? "sharpness_fsr" : sharpnessKey));
                row.dimmed(sharpnessKey == null);
                row.hint.setText(sharpnessKey == null ? "Needs an upscaler (FSR 1 or Snapdragon GSR)"
                        : Strings.optionHint("sharpness_fsr"));
            } else {
                Settings.Option option = Settings.option(key);
                // Options with more than six values show no position dots.
                int shown = option.values.length <= 6 ? option.values.length : 0;
                ((Widgets.Selector) control)
                        .set(Strings.valueName(key, settings.get(key)), shown, option.index(settings.get(key)));
                if (key.equals("latency")) {
                    row.dimmed(settings.latencyLocked());
                    row.hint.setText(settings.latencyLocked() ? Strings.latencyConstraint(settings)
                            : Strings.optionHint(key));
                }
            }
        }
        String preset = settings.preset();
        for (Map.Entry<String, Widgets.PresetCard> entry : presetCards.entrySet()) {
            entry.getValue().active(entry.getKey().equals(preset));
        }
        // Link focus between the preset cards and the first setting row.
        Widgets.Row frameRate = settingRows.get("frame_rate");
        if (frameRate != null && !presetCards.isEmpty()) {
            if (frameRate.getId() == View.NO_ID) frameRate.setId(View.generateViewId());
            // Moving up from the frame-rate row lands on the preset in use, or custom; every card
            // moves down to that row.
            Widgets.PresetCard card = presetCards.get(presetCards.containsKey(preset) ? preset : "custom");
            if (card.getId() == View.NO_ID) card.setId(View.generateViewId());
            frameRate.setNextFocusUpId(card.getId());
            for (Widgets.PresetCard other : presetCards.values()) {
                other.setNextFocusDownId(frameRate.getId());
            }
        }
        if (statusChip != null && screen == Screen.GRAPHICS && tab.equals("picture") && !setupFinished) {
            statusChip.set(2, Strings.presetChip(preset));
        }
        if (!detailId.isEmpty()) showDetail(detailId);
    }


    /**
     * Unbinds once; the field is cleared first, so a second call does nothing.
     */
    private void releaseCloseBinding() {
        ServiceConnection connection = closeConnection;
        closeConnection = null;
        if (connection == null) return;
        try {
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            // Already unbound.
        }
    }


    /**
     * Removes the imported mods on worker under the game lock, after closing the choice.
     */
    private void removeMods() {
        if (!needGameClosed("Changing the mods", this::removeMods) || modsBusy) return;
        if (screen == Screen.CHOICE) back();
        modsWork("Removing mods\u2026", () -> {
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                return ModImport.remove(getFilesDir()) ? ok("Imported mods removed")
                        : failed("Some mod files could not be removed");
            } catch (IOException e) {
                return failed(Strings.gameLockError(e.toString()));
            }
        });
    }


    /** Rebuilds the whole view tree for the current screen and puts the focus back where it was. */
    private void render() {
        View focused = getCurrentFocus();
        Object focusTag = restoreFocus;
        // restoreFocus wins; otherwise the tag of the current focus is kept.
        if (focusTag == null) focusTag = focused == null ? null : focused.getTag();
        restoreFocus = null;
        clearLive();
        // The lock state is read before the builders, so gameControl sees it.
        gameState = InstallState.gameState(this);
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        // Scales the design units to the current window size.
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
        // Runs after the builder, because it depends on the controls the builder wrapped.
        gameBanner();
        // The screen stays on only during an install.
        getWindow().getDecorView().setKeepScreenOn(screen == Screen.INSTALL);
        setContentView(root);
        View target = null;
        if (focusTag != null && focusTag != PRIMARY) target = root.findViewWithTag(focusTag);
        // A tag that is missing or not focusable falls back to the screen's primary control.
        if (target == null || !target.isFocusable()) target = primary;
        if (target != null) {
            target.setFocusedByDefault(true);
            View focusTarget = target;
            // Posted so the tree is laid out first. In touch mode focus is only requested when a
            // gamepad is present, so touch users see no highlight.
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
        String error = SettingsStore.writeEnv(this, settings);
        if (error != null) Log.w("TotkSetup", "interrupted move: settings.env not rewritten: " + error);
        worker.execute(() -> {
            if (!StorageLocation.available(this) || !InstallState.read(this).installed()
                    || !InstallState.libraryAvailable()) return;
            File current = StorageLocation.gameDir(this);
            for (File folder : StorageLocation.knownFolders(this)) {
                if (folder.getPath().equals(current.getPath()) || !StorageLocation.holdsGameData(folder)) continue;
                try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                    // Stops when the game holds the lock.
                    if (!hold.result.free()) return;
                    Log.i("TotkSetup", "interrupted move: removing the unused game data in " + folder + ": "
                            + NativeSetup.removeGameData(folder.getPath()));
                } catch (IOException | RuntimeException | LinkageError e) {
                    Log.w("TotkSetup", "interrupted move: " + folder + " not cleaned: " + e);
                }
            }
        });
    }


    /**
     * Like go(), but empties history, so Back from the new screen finishes the activity.
     */
    private void replace(Screen next) {
        history.clear();
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }


    /** Asks for the notification permission once, then runs the action (after the answer if asked). */
    private void requestNotificationsThen(Runnable then) {
        // Asks only once ever, recorded in the preferences, and only when not granted.
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && !Inputs.prefs(this).getBoolean("askedNotify", false)) {
            Inputs.prefs(this).edit().putBoolean("askedNotify", true).apply();
            afterPermission = then;
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIFY);
            return;
        }
        then.run();
    }


    /**
     * Starts or offers the app update requested by the intent. Both extras are removed first, so a
     * later call does not repeat it.
     */
    private void requestedUpdate() {
        if (!started || !getIntent().getBooleanExtra(EXTRA_UPDATE, false)) return;
        String auth = getIntent().getStringExtra(EXTRA_UPDATE_AUTH);
        getIntent().removeExtra(EXTRA_UPDATE);
        getIntent().removeExtra(EXTRA_UPDATE_AUTH);
        if (UpdateAuthorization.consume(auth)) {
            pendingAsked = true;
            startAppUpdate();
            return;
        }
        // Without a valid token, the pending update is offered on HOME instead of starting.
        if (updater == null && !SetupService.status.running && pendingUpdate() != null) {
            pendingAsked = false;
            if (screen != Screen.HOME) replace(Screen.HOME);
            offerPendingUpdate();
        }
    }


    /**
     * Deletes the custom driver under the game lock, on the main thread.
     */
    private void resetDriver() {
        if (!needGameClosed("Changing the driver", this::resetDriver)) return;
        try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
            hold.requireFree();
            gameFile("driver.so").delete();
        } catch (IOException e) {
            showNote(Strings.gameLockError(e.toString()));
            return;
        }
        // Done: an earlier refusal note no longer applies.
        note = "";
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
        // Done: an earlier refusal note no longer applies.
        note = "";
        render();
    }


    /**
     * Resolves a save-folder conflict on saveWorker. Keeping the folder's copy replaces local
     * saves, so only that side waits for the game to close.
     */
    private void resolveConflict(boolean keepLocal) {
        if (saveBusy) return;
        if (!keepLocal && !needGameClosed("Replacing saves", () -> resolveConflict(false))) return;
        saveBusy = true;
        syncing = true;
        if (screen == Screen.SAVE_CONFLICT) back();
        saveNote("Syncing\u2026", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.resolve(this, keepLocal);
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
            String failure = error;
            boolean done = restored;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.restored(done) : failure, failure == null);
                loadSaves();
                if (failure == null) syncMirror(false);
            });
        });
    }


    /**
     * Adds Resume, Change files and Game data rows; all are dimmed while details are being shared.
     */
    private Widgets.Row resumeRows(LinearLayout parent) {
        Widgets.Row resume = new Widgets.Row(this, "Resume", "Continue from the last finished step", 27, 18)
                .icon("refresh", 56, 28);
        resume.setTag("resume");
        resume.setOnClickListener(v -> {
            if (!sharingDetails && !resume.dimmed()) {
                // Resume restarts the service with the stages of the recorded job.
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
        // Any request for the menu, a game error, an update or a pending update keeps the menu.
        if (closingGame || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || intent.getBooleanExtra(EXTRA_SETTINGS, false)
                || intent.hasExtra(EXTRA_GAME_ERROR) || intent.hasExtra(EXTRA_UPDATE)
                || pendingUpdate() != null) return false;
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
        // The direct launch requires the interface shown, skip on, no job, a playable install, a
        // free lock, reachable data, no migration pending and no save folder to sync.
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
            if (manager == null) return false;
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                if (task.getTaskInfo().taskId == getTaskId()) {
                    menuTask = task;
                    break;
                }
            }
            SetupActivity existing = menuActivity.get();
            if (existing != null && existing != this && !existing.isFinishing() && !existing.isDestroyed()
                    && existing.menuTask != null) {
                existing.startActivity(new Intent(intent)
                                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
                existing.menuTask.moveToFront();
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
            menuActivity = new WeakReference<>(this);
            return false;
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not return to the existing menu task", e);
        }
        return false;
    }


    /**
     * Offers the two routes; focus starts on the one chosen before.
     */
    private void route() {
        setupHeader("Set up your game");
        rail(1, false);
        Widgets.Panel card = setupMain();
        heading(card, "What do you have?", 36);
        lead(card, "Both routes need version " + Strings.GAME_VERSION + ". Pick the one that matches your files.", 10);

        Widgets.Card dumped = routeCard(card, "decrypted", "data", "RomFS + ExeFS dump",
                "Decrypted files, e.g. from nxdumptool or hactool: the " + Strings.GAME_VERSION + " RomFS "
                + "(one file or its split parts) and the ExeFS files main, sdk, subsdk0. "
                + "No keys needed. About 2\u20133 minutes to prepare; copying from an SD card "
                + "can take longer.", 34);
        Widgets.Card stock = routeCard(card, "containers", "key", "XCI / NSP + update + keys",
                "The base game 1.0.0 as XCI or NSP, the " + Strings.GAME_VERSION + " update NSP, and the prod.keys "
                + "from your own console. Decryption happens on the device. About 15 minutes "
                + "to prepare, plus SD-card copy time.", 22);

        primary = "containers".equals(inputs.route) ? stock : dumped;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }


    /**
     * Builds a route card tagged "route:" with its id, marked when it is the chosen route.
     */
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
            case "update": return "Update " + Strings.GAME_VERSION;
            case "exefs": return "ExeFS";
            case "romfs": return "RomFS image";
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


    /**
     * Maps service stages to rows: "inspect" and "exefs" both show on the "code" row.
     */
    private static String rowKey(String action) {
        if (action.equals("inspect") || action.equals("exefs")) return "code";
        return action;
    }


    private TextView rowText(String text, int color) {
        TextView view = Theme.text(this, text, false, 19, color);
        view.setGravity(Gravity.END);
        return view;
    }


    /**
     * Shown when the settings could not be written before starting: retry, or start with the
     * settings saved last time.
     */
    private void saveError() {
        header("gfx", "Start game", 3, "Settings not saved");
        Widgets.Panel panel = panel(460, 290, 1000, 480, true, 56, 48);
        heading(panel, "Could not save your settings", 34);
        lead(panel, Strings.saveFailed(envError), 16);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row retry = listRow(panel, "save:retry", "Retry", "Save the settings again, then start the game",
                76, 10);
        retry.setOnClickListener(v -> launchGame(false));
        listRow(panel, "save:anyway", "Start anyway", "Play with the settings saved last time", 76, 0)
                .setOnClickListener(v -> launchGame(true));
        primary = retry;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }


    /**
     * Sets the note and redraws; the screens show it in their chip.
     */
    private void saveNote(String text, boolean ok) {
        note = text;
        noteOk = ok;
        render();
    }


    /**
     * Builds a saves row: clicks are ignored while dimmed or during a save task, and focus fills
     * the detail panel.
     */
    private Widgets.Row saveRow(LinearLayout parent, String key, String icon, String title, String detail,
                                String value, int valueColor, View.OnClickListener action) {
        Widgets.Row row = new Widgets.Row(this, title, detail, 27, 18).icon(icon, 56, 28);
        row.setTag("saves:" + key);
        if (!value.isEmpty()) row.value(rowText(value, valueColor));
        row.setOnClickListener(v -> {
            if (!row.dimmed() && !saveBusy) action.onClick(v);
        });
        row.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) savesFocus(key);
        });
        parent.addView(row, Widgets.rowParams(104, 12));
        return row;
    }


    /**
     * The saves screen: export, import, save folder, sync and backups, with the live slots on the
     * right.
     */
    private void saves() {
        statusChip = header("save", "Saves", noteOk ? 2 : 3, note.isEmpty() ? null : note);
        int count = liveSlots == null ? 0 : liveSlots.size();
        boolean mirrored = SaveMirror.enabled(this);
        Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 24);
        Widgets.Row export = saveRow(panel, "export", "export", "Export saves", "A zip with all your save slots",
                count == 0 ? "No saves yet" : Strings.slotCount(count), -5000289, v -> exportSaves());
        export.dimmed(count == 0);
        Widgets.Row importRow = saveRow(panel, "import", "import", "Import saves",
                "From a zip or a folder \u00b7 your saves are backed up first", "", -5000289, v -> chooseImport());
        saveRow(panel, "folder", "folder", "Save folder", "Keeps a copy in a folder you choose, e.g. on an SD card",
                folderText(), folderColor(), v -> folderAction());
        Widgets.Row sync = saveRow(panel, "sync", "refresh", "Sync now",
                "Copy the newest saves between this device and the folder", syncing ? "Syncing\u2026" : "",
                -1856171, v -> syncMirror(true));
        sync.dimmed(!mirrored);
        gameControl(importRow, "Importing saves", this::chooseImport);
        gameControl(sync, "Synchronizing saves", () -> syncMirror(true));
        saveRow(panel, "backups", "clock", "Backups", "Made before every import, restore or folder update",
                Strings.backupCount(backupList.size()), -5000289, v -> go(Screen.BACKUPS));
        savesDetail();
        // With no saves, focus starts on Import because Export is dimmed.
        primary = count == 0 ? importRow : export;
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


    /** Fills the detail panel for the focused entry on the saves screens. */
    private void savesFocus(String id) {
        // Fills the panel for the focused saves row; the folder rows hide the slot grid and list
        // its status.
        if (detailTitle == null) return;
        switch (id) {
            case "folder":
            case "sync":
                slotGrid.setVisibility(View.GONE);
                detailFacts.removeAllViews();
                detailTitle.setText("Save folder");
                detailText.setText("The game keeps saving on this device; after every save, and when you "
                        + "return here, the saves are also copied to the folder you pick. When the folder "
                        + "has newer saves (from another device), they are brought back before the game "
                        + "starts, after a backup. Nothing is ever deleted when the folder is missing.");
                boolean on = SaveMirror.enabled(this);
                fact("Folder", on ? SaveMirror.folderName(this) : "Off");
                if (on) {
                    fact("Last synced", Strings.date(SaveMirror.syncedAt(this)));
                    SaveMirror.Status mirror = SaveMirror.status(this);
                    fact("Status", "unavailable".equals(mirror.state) ? "Save folder unavailable"
                            : "incomplete".equals(mirror.state)
                                    ? "Save folder incomplete, kept your saves. The folder's newest copy "
                                            + "does not match its list of files (it may be half copied or "
                                            + "edited)."
                                    : "conflict".equals(mirror.state) ? "Both copies changed"
                                            : "error".equals(mirror.state)
                                                    ? Strings.saveError("", mirror.message) : "Ready");
                }
                return;
            case "export":
            case "import":
                String explanation = "import".equals(id)
                        ? "The game saves on this device. Export makes a zip you can keep anywhere; "
                        + "Import replaces these slots with a save set from a zip or folder (this works "
                        + "with exports of this app and common save tools)."
                        : slotsLine(liveSlots);
                showSlots("Your saves", explanation, liveSlots == null ? new ArrayList<>() : liveSlots);
                return;
            default:
                slotGrid.setVisibility(View.GONE);
                detailFacts.removeAllViews();
                detailTitle.setText("Backups");
                detailText.setText("The ten newest copies of your saves, made automatically before an "
                        + "import, a restore or an update from the save folder. Restoring one backs up "
                        + "the current saves first.");
                fact("Backups", Strings.backupCount(backupList.size()));
                if (!backupList.isEmpty()) {
                    fact("Newest", Strings.date(backupList.get(0).created) + " · "
                            + Strings.reason(backupList.get(0).reason));
                }
        }
    }


    /** Short label for the detected display setup. */
    private String screenChip() {
        // Maps the secondary screen state to a chip label: 1 detected, 2 external with companion
        // off, anything else one screen.
        int state = SettingsStore.secondScreen(this);
        if (state == 1) return "Second screen detected";
        if (state == 2) return "External display · companion off";
        return "One screen";
    }


    // Decoration seed for each screen (and graphics tab).
    private int seed() {
        // Seed for the backdrop, so each screen and graphics tab gets its own, stable decoration.
        switch (screen) {
            case HOME: return 7;
            case GRAPHICS:
                return tab.equals("performance") ? 11 : tab.equals("picture") ? 23 : 31;
            case CONTROLS: return 19;
            case DATA:
            case STORAGE:
            case CONFIRM_DELETE:
                return 29;
            case SAVES:
            case BACKUPS:
            case SAVE_IMPORT:
            case SAVE_CONFLICT:
            case CHOICE:
                return 13;
            case ABOUT:
            case LICENSES:
            case LICENSE_TEXT:
                return 37;
            case INSTALL: return 53;
            case ERROR:
            case INTERRUPTED: return 47;
            default: return 41;
        }
    }


    /** Activates the focused control. */
    private void selectFocused() {
        // Clicks the focused view, the way A does.
        View focused = getCurrentFocus();
        if (focused != null) focused.performClick();
    }


    // Setting row with click activating and the detail panel shown on focus.
    private void settingRow(LinearLayout page, String id) {
        // The sharpness row stands for either sharpness key; its label uses the FSR key.
        String key = id.equals("sharpness") ? "sharpness_fsr" : id;
        Widgets.Row row = listRow(page, "opt:" + id, Strings.optionLabel(key),
                Strings.optionHint(key), 92, Settings.option(key).tab.equals("performance") ? 6 : 18);
        row.setFocusableInTouchMode(true);
        if (id.equals("sharpness")) {
            // The slider writes to whichever sharpness key is in use, and does nothing without an
            // upscaler.
            row.value(new Widgets.Slider(this, row, percent -> {
                String sharpnessKey = settings.sharpnessKey();
                if (sharpnessKey != null && !row.dimmed()) {
                    settings.set(sharpnessKey, String.valueOf(percent));
                    changed();
                }
            }));
            row.adjust(direction -> {
                String sharpnessKey = settings.sharpnessKey();
                if (sharpnessKey != null) { settings.step(sharpnessKey, direction); changed(); }
            });
        } else {
            row.value(new Widgets.Selector(this, row));
            // A dimmed row (latency set by the frame rate or generation) takes no step.
            row.adjust(direction -> { if (!row.dimmed()) { settings.step(id, direction); changed(); } });
            // A click steps the value forward.
            row.setOnClickListener(view -> row.step(1));
        }
        row.setOnFocusChangeListener((view, focused) -> {
            if (focused) showDetail("opt:" + id);
        });
        settingRows.put(id, row);
    }


    /**
     * When the game runs with a secondary display and settings were asked for from outside the
     * game, opens the game's own settings instead and finishes.
     */
    private boolean settingsOverGame(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_SETTINGS, false)
                || intent.getBooleanExtra(EXTRA_GAME_TASK, false)) {
            return false;
        }
        if (!SettingsStore.secondaryDisplay(this)
                || InstallState.gameState(this).state != GameLock.State.GAME) return false;
        GameLaunch.startSettings(this);
        finish();
        overridePendingTransition(0, 0);
        return true;
    }


    /**
     * Header used by every setup step.
     */
    private Widgets.Chip setupHeader(String name) {
        return header("data", name, 2, "Nothing is uploaded");
    }


    private Widgets.Panel setupMain() {
        return panel(590, 186, 1250, 720, true, 50, 44);
    }


    /**
     * Builds a support report on worker and shares it as text. Paths and names from the inputs are
     * scrubbed from the error, longest first, so a full path is removed before a shorter part of
     * it could break the match.
     */
    private void shareDetails() {
        if (sharingDetails || SetupService.status.running) return;
        sharingDetails = true;
        render();
        worker.execute(() -> {
            JSONObject result = SetupService.lastResult(this);
            Inputs sources = Inputs.load(this);
            String routeName = sources.route;
            File destination = StorageLocation.gameDir(this);
            List<String> pathEvidence = new ArrayList<>();
            StringBuilder report = new StringBuilder();
            String version = "?";
            long versionCode = 0;
            try {
                PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = current.versionName;
                versionCode = current.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException ignored) {}
            StoragePaths.Kind kind = StorageLocation.kind(this);
            report.append("App: ").append(version).append(" (versionCode ").append(versionCode).append(")\n")
                    .append("Build commit: ").append(buildCommit()).append('\n')
                    .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                    .append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ")
                    .append(Build.VERSION.SDK_INT).append(")\n")
                    .append("SoC: ").append(SettingsStore.soc()).append('\n')
                    .append("Failed stage: ").append(result.optString("stage", "setup")).append('\n')
                    .append("Route: ").append(routeName).append('\n')
                    .append("Destination: ")
                    .append(kind == StoragePaths.Kind.PRIVATE ? "private"
                            : kind == StoragePaths.Kind.APP
                                    ? "SD app folder" : "picked folder").append('\n')
                    .append("Destination free bytes: ").append(destination.getUsableSpace()).append('\n')
                    .append("Private storage free bytes: ").append(getFilesDir().getUsableSpace())
                    .append('\n');
            for (String role : sources.roles()) {
                int ordinal = 0;
                for (Inputs.Item input : sources.get(role)) {
                    File direct = FileAccess.directFile(this, input.uri, input.size);
                    pathEvidence.add(input.uri.toString());
                    pathEvidence.add(input.name);
                    if (direct != null) pathEvidence.add(direct.getPath());
                    ordinal++;
                    report.append("Source ").append(role).append('[').append(ordinal).append("]: ")
                            .append(direct != null ? "direct path"
                                    : "provider authority " + input.uri.getAuthority())
                            .append("; extension ").append(SetupDetails.extension(input.name))
                            .append("; bytes ").append(direct != null ? direct.length() : input.size)
                            .append('\n');
                }
                // Roles with no picked input are still listed.
                if (ordinal == 0) report.append("Source ").append(role).append(": not selected\n");
            }
            // Longest first, so a path is scrubbed before any shorter part of it.
            pathEvidence.sort((a, b) -> Integer.compare(b.length(), a.length()));
            String error = SetupService.failure(result.optString("stage"), result.optString("code"),
                    SetupDetails.scrub(result.optString("message"), pathEvidence));
            report.append("Result JSON: ").append(error).append('\n');
            String details = SetupDetails.build(report.toString(), destination, result.optString("stage"),
                    pathEvidence);
            main.post(() -> {
                sharingDetails = false;
                // The report is only shared if the error screen is still shown.
                if (isDestroyed() || screen != Screen.ERROR) return;
                render();
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "AoC Native setup details")
                        .putExtra(Intent.EXTRA_TEXT, details);
                try {
                    startActivity(Intent.createChooser(share, "Share details"));
                } catch (ActivityNotFoundException err) {
                    showNote("No app is available to share text.");
                }
            });
        });
    }


    /**
     * A 192-pixel round icon with the emblem drawn at size 360, scaled to 160 and offset by 16, so
     * it sits centered inside the circle.
     */
    private static Bitmap shortcutGlyph() {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Theme.INK);
        canvas.drawCircle(96, 96, 96, paint);
        canvas.save();
        canvas.translate(16, 16);
        canvas.scale(160f / 360f, 160f / 360f);
        Widgets.Emblem.draw(canvas, paint, 360);
        canvas.restore();
        return bitmap;
    }


    /** Fills the detail panel for a focused setting row or preset. */
    private void showDetail(String id) {
        // Fills the panel for a setting row or a preset card and remembers the id for
        // refreshSettings.
        if (detailTitle == null) return;
        detailId = id;
        detailFacts.removeAllViews();
        String constraint = null;
        if (id.startsWith("preset:")) {
            String profile = id.substring(7);
            detailTitle.setText(Strings.presetName(profile));
            detailText.setText(Strings.presetText(profile));
            detailDiagram.setVisibility(View.GONE);
            // Custom has no fixed values to list.
            if (!profile.equals("custom")) {
                for (String key : new String[] {"frame_rate", "frame_gen", "render_res", "latency",
                        "upscaler", "aa", "shadows"}) {
                    String value = Settings.presetValue(profile, key);
                    // A null value is derived from frame generation, not missing; say so plainly.
                    fact(Strings.optionLabel(key), value == null ? "Set by frame generation"
                            : Strings.valueName(key, value));
                }
            }
            String detected = SettingsStore.soc();
            // The device's own preset is marked as recommended, or as the default for untested
            // devices when the SoC is not known.
            if (profile.equals(Settings.profile(detected))) {
                constraint = Settings.profileKnown(detected)
                        ? "Recommended for this device (" + detected + ")"
                        : "Default for untested devices: the lightest preset (" + detected + ")";
            }
        } else {
            // Strips the "opt:" prefix; sharpness follows the upscaler in use.
            String key = id.substring(4);
            if (key.equals("sharpness")) key = settings.sharpnessKey() == null ? "sharpness_fsr"
                    : settings.sharpnessKey();
            String value = settings.get(key);
            detailTitle.setText(Strings.optionLabel(key));
            detailText.setText(Strings.optionText(key));
            detailDiagram.setVisibility(View.VISIBLE);
            detailDiagram.show(key, settings, SettingsStore.secondaryDisplay(this));
            // Controls have no GPU cost, so they get no meter.
            if (!Settings.option(key).tab.equals("controls")) {
                fact("GPU cost", new Widgets.Meter(this).set(cost(key, value)));
            }
            switch (key) {
                case "frame_rate":
                    fact("Works with", !value.equals("30") ? Strings.valueName("frame_gen", "off")
                            + " frame generation" : "every option");
                    break;
                case "frame_gen":
                    fact("Added latency", Strings.addedLatency(key, value));
                    fact("Works with", "30 fps only");
                    // Choosing LSFG without the DLL imported warns that the built-in interpolation
                    // is used.
                    if ("lsfg".equals(value) && !LsfgImport.target(getFilesDir()).isFile()) {
                        constraint = "Import Lossless.dll under Game data; until then the built-in interpolation is used";
                    }
                    break;
                case "duo_map":
                case "duo_left":
                    fact("Applies", "when the game starts");
                    if (!settings.get("second_screen").equals("on")) constraint = "Needs Second screen on";
                    break;
                case "sharpness_fsr":
                case "sharpness_sgsr":
                    fact("Applies", "when the game starts");
                    if (settings.sharpnessKey() == null) {
                        constraint = "Needs an upscaler (FSR 1 or Snapdragon GSR)";
                    }
                    break;
                case "overlay":
                case "overlay_pos":
                    LinearLayout keys = Widgets.row(this);
                    keys.addView(Theme.text(this, "Yes · press ", false, 20, 0xFFFFB870));
                    keys.addView(new Widgets.Key(this, "−", 30));
                    keys.addView(Theme.text(this, " then ", false, 20, 0xFFFFB870));
                    keys.addView(new Widgets.Key(this, "R", 30));
                    fact("Change while playing", keys);
                    if (key.equals("overlay")) constraint = "Cycles Off → FPS → Full until the game closes.";
                    break;
                case "latency":
                    fact("Added latency", settings.latencyLocked() ? Strings.latencyConstraint(settings)
                            : Strings.addedLatency(key, value));
                    break;
                case "second_screen":
                    if (ArtPolicy.used("warriors")) {
                        InstallState state = InstallState.read(this);
                        fact("Second-screen art", state.done("companion") ? "Ready"
                                : state.artOutdated() ? "Out of date" : "Not prepared");
                    }
                    break;
                case "audio_latency":
                    // Maps the audio latency choice to its buffer: low 10 ms, safe 40 ms, anything
                    // else 20 ms.
                    fact("Sound buffer", value.equals("low") ? "10 ms" : value.equals("safe") ? "40 ms" : "20 ms");
                    break;
                case "console_mode":
                    fact("Game targets", value.equals("docked") ? "up to 1920 × 1080" : "up to 1280 × 720");
                    break;
                case "native_hud":
                    if (settings.get("console_mode").equals("docked") && value.equals("on")) {
                        constraint = "Docked mode uses the game's HUD";
                    }
                    break;
                case "gpu_feed":
                    fact("Works with", "Frame generation off");
                    if (settings.frameGen()) {
                        constraint = "Set by frame generation";
                    }
                    break;
                case "rumble":
                    fact("Strength",
                            value.equals("0") ? Strings.valueName(key, value) : value + " % of the game's rumble");
                    break;
            }
        }
        detailConstraint.setText(constraint == null ? "" : constraint);
        detailConstraint.setVisibility(constraint == null ? View.GONE : View.VISIBLE);
        if (detailNote != null) detailNote.setVisibility(View.VISIBLE);
        // Sizes the diagram once the other parts are filled, so its height fits around them.
        if (detailDiagram.getVisibility() == View.VISIBLE) {
            fitDiagram(id.substring(4).equals("sharpness") ? "sharpness_fsr" : id.substring(4));
        }
    }


    /**
     * Shows the note in the chip or status line when the screen has one; otherwise a full redraw
     * shows it.
     */
    private void showNote(String value) {
        note = value;
        if (statusChip != null) statusChip.set(3, value);
        else if (statusLine != null) {
            statusLine.setText(value);
            statusLine.setTextColor(0xFFE3AD55);
        } else render();
    }


    /** Shows the given save slots in the detail panel. */
    private void showSlots(String title, String text, List<SaveManager.Slot> slots) {
        // Fills the panel with slots; no panel, nothing happens.
        if (detailTitle == null) return;
        detailFacts.removeAllViews();
        detailTitle.setText(title);
        detailText.setText(text);
        slotGrid.setVisibility(View.VISIBLE);
        slotGrid.set(cells(slots));
    }


  /**
   * Runs once per visible period, when both started and ui are true; whichever of onStart and
   * showUi comes second does the work.
   */
  private void startUi() {
    if (!started || !ui || uiStarted) return;
    uiStarted = true;
    SetupService.listen(this); onStatus(); main.postDelayed(refresh, REFRESH_MS);
    // These screens sync the save folder quietly when they appear.
    if (screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME) syncMirror(false);
    if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
        || screen == Screen.SETUP_STORAGE) render();
    StorageManager manager = getSystemService(StorageManager.class);
    if (manager != null) manager.registerStorageVolumeCallback(getMainExecutor(), volumeChanged);
  }


  /**
   * Builds the interface: full-screen window, loaded inputs and settings, the first screen from
   * the service's state, then render and the UI loops.
   */
  private void showUi() {
      ui = true;
      setTranslucent(false);

      Theme.init(this);

      Window window = getWindow();
      window.setBackgroundDrawable(new ColorDrawable(Theme.INK));

      WindowManager.LayoutParams params = window.getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

      window.setDecorFitsSystemWindows(false);
      window.getDecorView();

      // This leaves only a transient edge gesture instead of permanent chrome.
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
          controller.hide(WindowInsets.Type.systemBars());
          controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }

      inputs = Inputs.load(this); UpdateReceiver.clean(this); settings = SettingsStore.load(this); publishShortcut();
      InstallState state = InstallState.read(this);
      JSONObject result = SetupService.lastResult(this);
      boolean moveResult = false;
      String moveNote = null;
      // A move job with no running service was interrupted: it is not resumed, and leftover data
      // is cleaned up.
      if (!SetupService.status.running && SetupService.jobActive(this) && SetupService.moveJob(this)) {
          // An interrupted move is not resumed.
          SetupService.clearJob(this);
          moveNote = Strings.moveInterrupted(StorageLocation.label(this));
          repairInterruptedMove();
          moveResult = false;
      } else if (!SetupService.status.running && result.has("ok") && "move".equals(result.optString("stage"))) {
          SetupService.clearResult(this);
          moveResult = result.optBoolean("ok");
          moveNote = moveResult ? Strings.moved(result.optString("name"))
              : Strings.moveFailed(result.optString("code"), StorageLocation.label(this));
          result = new JSONObject();
      }
      // The first screen: a running install, a result waiting for the art play flag, a move
      // report, an interrupted job, a failed art stage on an installed game, another failure,
      // setup in progress, or HOME.
      if (SetupService.status.running) screen = Screen.INSTALL;
      else if (result.has("ok") && Inputs.prefs(this).getBoolean("startAfterArt", false)) screen = Screen.INSTALL;
      else if (moveNote != null) { history.push(state.installed() ? Screen.HOME : Screen.WELCOME); screen = Screen.DATA; }
      else if (SetupService.jobActive(this)) screen = Screen.INTERRUPTED;
      else if (result.has("ok") && !result.optBoolean("ok") && state.installed()
          && "companion".equals(result.optString("stage"))) {
            SetupService.clearResult(this); screen = Screen.HOME;
      } else if (result.has("ok") && !result.optBoolean("ok")) screen = Screen.ERROR;
      else if (!state.installed() && StorageLocation.available(this)) { if (!inputs.route.isEmpty() && !inputs.items.isEmpty()) { history.push(Screen.WELCOME); history.push(Screen.ROUTE); screen = Screen.FILES; } else screen = Screen.WELCOME; }
      else screen = Screen.HOME;
      loadSaves();
      // The automatic art update waits while an app update is pending.
      if (screen == Screen.HOME && pendingUpdate() == null) updateOutdatedArt(state);
      pulledChip = SaveMirror.takePulled(this);
      if (moveNote != null) { note = moveNote; noteOk = moveResult; }
      // A finished result on the install screen is handled after the first render.
      if (screen == Screen.INSTALL && !SetupService.status.running && result.has("ok")) main.post(this::finished);
      render(); startUi(); offerPendingUpdate();
      updateInstallResult();
  }


  /**
   * Slot count and newest date, or "No saves yet".
   */
  private static String slotsLine(List<SaveManager.Slot> slots) {
    if (slots != null && !slots.isEmpty()) {
      return Strings.slotCount(slots.size()) + " \u00b7 newest " + Strings.date(SaveManager.newest(slots));
    }
    return "No saves yet";
  }


  /**
   * Copies a picked zip or folder into a staging folder on saveWorker, reads its slots and
   * captions, then opens the preview; nothing changes until confirmImport.
   */
  private void stageImport(Uri uri, boolean folder) {
    if (!needGameClosed("Importing saves", () -> stageImport(uri, folder))) return;
    String source = folder ? treeName(uri) : Inputs.describe(getContentResolver(), uri).name;
    saveBusy = true;
    saveNote("Checking the saves\u2026", true);
    File staged = SaveManager.staging(getFilesDir(), "import");
    saveWorker.execute(() -> {
      List<SaveManager.Slot> slots = new ArrayList<>();
      SaveManager.Selection selection = null;
      String error = null;
      try {
        selection = folder ? SaveMirror.stageFolder(this, uri, staged) : SaveMirror.stageZip(this, uri, staged);
        slots = SaveManager.slots(staged);
        for (SaveManager.Slot slot : slots) decodeCaption(slot);
      } catch (SaveManager.Invalid invalid) {
        error = Strings.saveError(invalid.code, invalid.getMessage());
      } catch (SaveMirror.Unavailable unavailable) {
        error = Strings.saveError("unavailable", null);
      } catch (IOException | RuntimeException e) {
        error = Strings.saveError("", e.getMessage());
      }
      // A failed import leaves nothing staged behind.
      if (error != null) SaveManager.delete(staged);
      int files = selection == null ? 0 : selection.files.size();
      String failure = error;
      List<SaveManager.Slot> found = slots;
      main.post(() -> {
        saveBusy = false;
        if (failure != null) { saveNote(failure, false); return; }
        importStaged = staged;
        importSource = source;
        importSlots = found;
        importFiles = files;
        go(Screen.SAVE_IMPORT);
      });
    });
  }


  /**
   * The service's stage list, or the core stages plus the PAIR stages, with the art stage only
   * when that art is used.
   */
  private String[] stageList() {
    String[] stages = SetupService.status.stages;
    if (stages != null) return stages;
    List<String> list = new ArrayList<>(Arrays.asList(InstallState.CORE));
    for (String stage : InstallState.PAIR) {
      if (!"companion".equals(stage) || ArtPolicy.used("warriors")) list.add(stage);
    }
    return list.toArray(new String[0]);
  }


  /**
   * Starts the app update when one is pending and no updater exists. A running game is closed
   * first, and the update starts again after.
   */
  private void startAppUpdate() {
    String pending = pendingUpdate();
    if (pending == null || updater != null) return;
    if (SetupService.status.running) { showNote("Finish preparing the game before updating the app."); return; }
    if (!needGameClosed("Updating the app", this::startAppUpdate)) { closeGame(); return; }
    updater = new UpdateInstaller(this, new UpdateInstaller.Listener() {
      @Override public void changed() {
        if (!SetupActivity.this.isDestroyed()) SetupActivity.this.replace(Screen.UPDATE_DOWNLOAD);
      }
      @Override public void finished(String result) { SetupActivity.this.finishAppUpdate(result); }
      @Override public void permission() {
        SetupActivity.this.openChoice("about", "Updates", "Allow app updates",
            "Android needs permission for AoC Native to install its own update. Enable \u201cAllow from this source\u201d, then return here to continue. You will still confirm the installation.",
            new Object[] {"update:allow", "Open Android settings", "Allow from this source, then return", false,
                (Runnable) () -> SetupActivity.this.updater.openPermission()},
            new Object[] {"update:cancel", "Not now", "Keep the update for next launch", false,
                (Runnable) () -> SetupActivity.this.updater.cancel()});
      }
    });
    updater.begin(pending);
  }


  /**
   * Start game: during an install it plays when possible; otherwise it launches, after any running
   * sync ends.
   */
  private void startGame() {
    if (closingGame) return;
    if (SetupService.status.running) {
      if (screen == Screen.INSTALL) playNow();
    } else if (StorageLocation.available(this) && InstallState.read(this).playable()) {
      if (syncing) { startAfterSync = true; showNote("Syncing\u2026"); return; }
      launchGame();
    }
  }


  /**
   * Moves the game data to the app's private storage. The size needed is the measured data plus
   * 500,000,000 bytes, or a fixed estimate while the size is unknown.
   */
  private void startMigration() {
    worker.execute(() -> {
      StorageLocation.Volume internal = null;
      for (StorageLocation.Volume volume : StorageLocation.volumes(this)) {
        if (volume.kind == StoragePaths.Kind.PRIVATE) internal = volume;
      }
      long peek = DataSize.peek();
      // Measured size plus headroom, or a fixed estimate when it is unknown.
      long need = peek > 0L ? peek + 500000000L : 13719230892L;
      StorageLocation.Volume target = internal;
      main.post(() -> {
        if (target == null) return;
        if (target.free < need) { showNote("Not enough space \u00b7 " + Strings.volumeLine(target.free, need)); return; }
        // Goes through chooseVolume as a move, so the same space and lock checks apply.
        chooseVolume(target, false, true, need);
      });
    });
  }


  /**
   * Disabled when the game is not playable or its seed was refused.
   */
  private Widgets.Prompt startPrompt() {
    Widgets.Prompt prompt = prompt("+", "Start game", view -> startGame());
    prompt.setEnabled(InstallState.read(this).playable() && !seedRefused);
    return prompt;
  }


  /**
   * Starts the service after the game has closed. Inputs are checked for lost permissions on
   * worker first when the stages need them.
   */
  private void startSetup(String[] stages) {
    if (!needGameClosed("Installing", () -> startSetup(stages))) return;
    if (!needsInputs(stages)) { launchService(stages); return; }
    Inputs current = inputs;
    worker.execute(() -> {
      List<String> unreadable = current.unreadableRoles(this, InstallState.read(this));
      main.post(() -> {
        if (unreadable.isEmpty()) launchService(stages);
        else lostAccess(unreadable);
      });
    });
  }


  /**
   * Builds the storage choice, for setup or for a move. The need is the installed size plus
   * 500,000,000 bytes, or a fixed estimate before installing; the first volume with room is
   * recommended.
   */
  private void storage(boolean setup) {
    List<StorageLocation.Volume> volumes = StorageLocation.volumes(this);
    InstallState state = InstallState.read(this);
    boolean available = StorageLocation.available(this);
    boolean moving = !setup && available && state.installed();
    boolean granted = FileAccess.granted();
    File current = StorageLocation.gameDir(this);
    long installed = moving ? dataBytes() : -1L;
    // Installed size plus headroom, or a fixed estimate before installing.
    long need = installed > 0L ? 500000000L + installed : 13719230892L;
    StorageLocation.Volume recommended = null;
    for (StorageLocation.Volume volume : volumes) {
      if (recommended == null && volume.free >= need) recommended = volume;
    }
    Widgets.Panel panel;
    if (setup) {
      setupHeader("Set up your game");
      rail(0, false);
      panel = setupMain();
      heading(panel, "Where should the game go?", 36.0F);
      lead(panel,
          "The game data needs about 19 GB. Internal storage is fastest; an SD card keeps the device free. You can move it later from Game data.",
          10.0F);
    } else {
      statusChip = header("data", "Game data", noteOk ? 2 : 3, note.isEmpty() ? null : note);
      panel = panel(80.0F, 186.0F, 1040.0F, 720.0F, true, 50.0F, 44.0F);
      heading(panel, available ? "Where to keep the game data" : "Set up again on another storage", 34.0F);
      lead(panel,
          !available
              ? StorageLocation.accessLost(this) ? Strings.accessLost(StorageLocation.label(this))
                  : Strings.missingVolume(StorageLocation.label(this))
              : "Internal storage is fastest: the game starts and loads new areas quicker from it. Moving takes a while; the data is checked again in the new place before the old copy is removed.",
          10.0F);
      detailPanel();
      detailNote.setVisibility(View.GONE);
      detailDiagram.setVisibility(View.GONE);
      detailConstraint.setVisibility(View.GONE);
      detailTitle.setText("Storage");
      detailText.setText("Where the imported game data lives. Internal storage is the app's own storage: the fastest place, and nothing else on the device can change it. An SD card frees room on the device. A folder you choose (on internal storage or a card) needs All files access. Moving copies everything, checks it again in the new place, and only then removes the old copy. Saves always stay on the device.");
      if (moving) fact("Installed game", Strings.size(installed));
      for (StorageLocation.Volume volume : volumes) fact(volume.name, Strings.bytes(volume.free) + " free");
    }
    int count = volumes.size() + 1;
    // Four or more cards, counting the folder card, get shorter cards.
    float height = count >= 4 ? 114.0F : 150.0F;
    float gap = count >= 4 ? 12.0F : 18.0F;
    Widgets.Card first = null;
    for (int i = 0; i < volumes.size(); i++) {
      StorageLocation.Volume volume = volumes.get(i);
      boolean inUse = available && volume.same(current);
      boolean fits = volume.free >= need;
      String detail = Strings.volumeLine(volume.free, need)
          + (volume.kind == StoragePaths.Kind.PRIVATE ? " \u00b7 fastest" : "")
          + (volume.fat ? " \u00b7 FAT" : "");
      Widgets.Card card = new Widgets.Card(this, volume.internal ? "data" : "sd", volume.name, detail,
          new VolumeClickListener(this, volume, setup, moving, need));
      card.setTag("volume:" + volume.dir.getPath());
      card.stateWidth(300.0F);
      if (inUse && !setup) card.state("\u2713 In use", -2078648, null);
      else if (fits) {
        if (volume == recommended) card.state("Recommended", -2078648, null);
        else card.state("Choose", -5000289, null);
      } else card.state("Not enough space", -2065830, null);
      panel.addView(card, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, i == 0 ? 30.0F : gap, 0.0F, 0.0F));
      // Moves that fit are routed through the game lock; cards that do not fit are left alone.
      if (moving && !inUse && fits) gameControl(card, "Moving game data", () -> chooseVolume(volume, setup, true, need));
      if (first == null) first = card;
      if (primary == null && (setup ? volume == recommended : inUse)) primary = card;
    }
    Widgets.Card folder = new Widgets.Card(this, "data", "A folder you choose", "On internal storage or the SD card",
        view -> chooseFolder(setup, moving, need));
    folder.setTag("volume:folder");
    folder.stateWidth(300.0F);
    folder.state(granted ? "Choose" : "Needs All files access", granted ? -5000289 : -1856171, null);
    panel.addView(folder, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, volumes.isEmpty() ? 30.0F : gap, 0.0F, 0.0F));
    if (moving) gameControl(folder, "Moving game data", () -> chooseFolder(setup, true, need));
    Widgets.Card fallback = first == null ? folder : first;
    // In setup the access row sits in the list; otherwise it goes into the detail panel's facts.
    Widgets.Row access = listRow(setup ? panel : detailFacts, "access", "All files access",
        "Optional \u00b7 open your game files directly, keep game data in any folder", 76.0F, 0.0F);
    access.value(rowText(granted ? "Allowed" : "Off \u00b7 Allow", granted ? -2078648 : -1856171));
    access.setOnClickListener(view -> openAccessSettings());
    if (setup) ((LinearLayout.LayoutParams) access.getLayoutParams()).topMargin = Theme.u(gap);
    if (primary == null) primary = fallback;
    prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
  }


  /**
   * Storage bar with its text; updateStorage fills them.
   */
  private void storageLine(LinearLayout parent, float top) {
    LinearLayout line = Widgets.row(this);
    line.addView(Theme.text(this, "Storage", false, 19.0F, -5000289));
    line.addView(storageBar = new Widgets.StorageBar(this),
        Widgets.margins(new LinearLayout.LayoutParams(0, Theme.u(12.0F), 1.0F), 22.0F, 0.0F, 22.0F, 0.0F));
    line.addView(storageText = Theme.text(this, "", false, 19.0F, -5000289));
    parent.addView(line, Widgets.margins(Widgets.size(-1.0F, -2.0F), 0.0F, top, 0.0F, 0.0F));
  }


  /**
   * One file shows its name and size; several are numbered, and romfs parts are joined in that
   * order.
   */
  private String summary(String role) {
    List<Inputs.Item> items = inputs.get(role);
    if (items.isEmpty()) return "Not chosen";
    if (items.size() == 1) {
      Inputs.Item item = items.get(0);
      return item.name + (item.size >= 0L ? " \u00b7 " + Strings.bytes(item.size) : "");
    }
    List<String> names = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) names.add((i + 1) + ".\u00a0" + items.get(i).name);
    return Strings.parts(items.size(), Inputs.total(items))
        + (role.equals("romfs") ? ", joined in this order: " : " \u2014 ") + String.join("  ", names);
  }


  /**
   * Wraps both ways: ((index + step) % 3 + 3) % 3, so Performance with step -1 goes to Screen.
   */
  private void switchTab(int step) {
    tab = TABS[((Arrays.asList(TABS).indexOf(tab) + step) % TABS.length + TABS.length) % TABS.length];
    restoreFocus = PRIMARY;
    render();
  }


  /**
   * Syncs the save folder on saveWorker; one sync at a time, and a requested sync waits for the
   * game to close.
   */
  private void syncMirror(boolean requested) {
    if (!SaveMirror.enabled(this) || syncing) return;
    if (requested && !needGameClosed("Synchronizing saves", () -> syncMirror(true))) return;
    syncing = true;
    if (requested) saveNote("Syncing\u2026", true);
    saveWorker.execute(() -> {
      SaveMirror.Result result = SaveMirror.sync(this, true);
      main.post(() -> synced(result, requested));
    });
  }


    /**
     * Last path segment of the tree's document id: "primary:Games/Saves" gives "Saves"; an empty
     * segment gives the whole id, and an unparsable URI gives "?".
     */
    private static String treeName(Uri tree) {
        String id;
        try {
            id = DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException e) {
            return "?";
        }
        String name = id.substring(id.lastIndexOf(':') + 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.isEmpty() ? id : name;
    }


    /**
     * Status, bytes and percent as whole numbers: 30 MB of 120 MB shows 25%.
     */
    private void updateDownloadProgress() {
        if (updater == null || updateProgress == null) return;
        String text = updater.status + "\n\n" + Strings.bytes(updater.bytes);
        if (updater.total > 0) {
            text += " / " + Strings.bytes(updater.total)
                    + " · " + (updater.bytes * 100 / updater.total) + "%";
        }
        updateProgress.setText(text);
    }


    /**
     * Turns a sync result into notes; quiet syncs only report problems on SAVES and open a
     * conflict only from a saves screen.
     */
    private void synced(SaveMirror.Result result, boolean interactive) {
        syncing = false;
        boolean saveScreen = screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME;
        switch (result.action) {
            case "pulled":
                SaveMirror.takePulled(this);
                pulledChip = true;
                loadSaves();
                if (interactive) saveNote("Saves updated from the folder", true);
                break;
            case "pushed":
                if (interactive) saveNote("Saves copied to the folder", true);
                break;
            case "conflict":
                // A conflict cancels a start waiting for the sync.
                startAfterSync = false;
                if (saveScreen) {
                    openConflict(result);
                    return;
                }
                break;
            case "none":
                if (interactive) saveNote("Saves are in sync", true);
                break;
            case "pull_pending":
                if (interactive) saveNote("The folder has newer saves; close the game to bring them in", false);
                break;
            case "unavailable":
                if (interactive || screen == Screen.SAVES)
                    saveNote("Save folder unavailable", false);
                break;
            case "incomplete":
                if (interactive || screen == Screen.SAVES)
                    saveNote("Save folder incomplete, kept your saves. The folder's newest copy does not match its list of files (it may be half copied or edited).", false);
                break;
            default:
                if (interactive) saveNote(Strings.saveError("", result.error), false);
                break;
        }
        if (saveScreen && !interactive) render();
        if (startAfterSync) {
            startAfterSync = false;
            startGame();
        }
    }


    /**
     * Flips skipping the menu and updates the toggle when it is shown.
     */
    private void toggleSkip() {
        boolean on = !SettingsStore.skipMenu(this);
        SettingsStore.skipMenu(this, on);
        if (skipToggle != null) skipToggle.set(on);
    }


    /**
     * Refreshes the files screen from the inputs and the last check: card states, the status line,
     * and whether Continue is allowed.
     */
    private void updateFiles() {
        if (screen != Screen.FILES || installAction == null) return;
        InstallState state = InstallState.read(this);
        updateStorage(state);
        boolean library = InstallState.libraryAvailable();
        JSONArray items = inspection == null ? null : inspection.optJSONArray("items");
        JSONArray need = inspection == null ? null : inspection.optJSONArray("need");
        boolean bad = false;
        for (String role : inputs.roles()) {
            Widgets.Card card = slotCards.get(role);
            if (card == null) continue;
            if (inputs.get(role).isEmpty()) {
                // An empty slot says which way it picks and that X picks the other way.
                boolean folder = primaryFolder(role);
                card.state(multi(role) ? (folder ? "Choose a folder" : "Choose files") : "Choose a file",
                        -5000289,
                        multi(role) ? (folder ? "or pick the three files (X)" : "or a whole folder (X)") : null);
                continue;
            }
            String picked = summary(role);
            if (inspecting) {
                card.state("Checking…", -1856171, picked);
                continue;
            }
            int color;
            if (library && items != null) {
                String good = null;
                String problem = null;
                // The first "ok" item gives the good text; any failed item gives the problem,
                // which wins.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null || !role.equals(item.optString("role"))) continue;
                    if (!item.optBoolean("ok")) {
                        problem = item.isNull("problem") ? "Failed" : item.optString("problem");
                    } else if (good == null) {
                        good = item.isNull("what") ? "Looks good" : item.optString("what");
                    }
                }
                if (lostRoles(role)) {
                    card.state("Can't open — choose again", -2065830, picked);
                    bad = true;
                    continue;
                }
                if (problem != null) {
                    card.state(problem, -2065830, picked);
                    bad = true;
                    continue;
                }
                if (good != null) {
                    card.state("✓ " + good, -2078648, picked);
                    continue;
                }
                color = -1856171;
            } else {
                color = -5000289;
            }
            card.state("Chosen", color, picked);
        }
        // Roles with nothing chosen, or that the last check still asks for.
        List<String> missing = new ArrayList<>();
        // A role is missing when nothing is picked or the check still asks for it.
        for (String role : Arrays.asList(inputs.roles())) {
            boolean empty = inputs.get(role).isEmpty();
            if (need != null) {
                for (int i = 0; i < need.length(); i++) empty |= role.equals(need.optString(i));
            }
            if (empty) missing.add(roleName(role));
        }
        boolean fits = state.freeBytes() >= state.neededBytes();
        // Ready needs the setup component, a finished successful check, nothing missing or bad,
        // and enough space.
        boolean ready = library && !inspecting && inspection != null && inspection.optBoolean("ok")
                && missing.isEmpty() && !bad && fits;
        if (note.isEmpty()) {
            if (!library) {
                statusLine.setText("The setup component is missing from this build, so files cannot be checked.");
                statusLine.setTextColor(-2065830);
            } else if (inspecting) {
                statusLine.setText("Checking…");
                statusLine.setTextColor(-5000289);
            } else if (!missing.isEmpty()) {
                statusLine.setText("Still needed: " + String.join(", ", missing));
                statusLine.setTextColor(-1856171);
            } else if (ready) {
                statusLine.setText("Everything needed is here. Press + or Install.");
                statusLine.setTextColor(-2078648);
            } else if (!bad) {
                statusLine.setText("");
            } else {
                statusLine.setText("Choose a different file where a red mark is shown.");
                statusLine.setTextColor(-2065830);
            }
        }
        gameState = InstallState.gameState(this);
        // A game holding the lock replaces the status line with why installing must wait.
        if (!gameState.free()) {
            statusLine.setText(gameState.state == GameLock.State.GAME ? Strings.gameRunning("Installing")
                    : Strings.gameLockError(gameState.reason));
            statusLine.setTextColor(-1856171);
        }
        installAction.setEnabled(ready);
        if (installPrompt != null) installPrompt.setEnabled(ready);
        gameControl(installAction, "Installing", () -> go(Screen.UPDATES));
        if (installPrompt != null) gameControl(installPrompt, "Installing", () -> go(Screen.UPDATES));
    }


    /**
     * Banner text: closing or waiting for a save during a close, otherwise the lock error or what
     * the running game blocks.
     */
    private void updateGameNotice() {
        if (gameNotice != null) {
            gameNotice.setText(closingGame
                    ? (closeSent ? "Closing the game…" : "Waiting for the game to finish saving…")
                    : (gameState.state == GameLock.State.ERROR
                    ? Strings.gameLockError(gameState.reason) : Strings.gameRunning(blockedNeed)));
        }
        if (closeGameAction != null) {
            closeGameAction.setVisibility(gameState.state == GameLock.State.GAME
                    ? View.VISIBLE : View.GONE);
            closeGameAction.setEnabled(!closingGame);
        }
    }


    /**
     * Updates the install screen from the service status on every tick.
     */
    private void updateInstall() {
        if (screen != Screen.INSTALL || ring == null) return;
        SetupService.Status s = SetupService.status;
        String current = rowKey(s.stage);
        long now = SystemClock.uptimeMillis();
        int finished = 0;
        for (SetupService.Lane l : s.lanes.values()) if (l.finished) finished++;
        String sig = (isPair(current) ? "pair" : current) + "/" + finished;
        // Reads InstallState again only when the stage group or finished lane count changes, or
        // every two seconds.
        if (installSnapshot == null || !sig.equals(snapshotStage) || now - snapshotAt >= 2000) {
            installSnapshot = InstallState.read(this);
            snapshotStage = sig;
            snapshotAt = now;
        }
        InstallState st = installSnapshot;
        String[] stages = stageList();
        int currentIndex = Arrays.asList(stages).indexOf(current);
        for (int i = 0; i < stages.length; i++) {
            String key = stages[i];
            Widgets.StageRow row = stageRows.get(key);
            if (row == null) continue;
            SetupService.Lane lane = s.running && isPair(key) ? s.lanes.get(key) : null;
            // PAIR stages run as lanes and are active while their lane is unfinished; other stages
            // are active when current.
            if (isPair(key) ? lane != null && !lane.finished : key.equals(current) && s.running) {
                long done = lane != null ? lane.done : s.done;
                long total = lane != null ? lane.total : s.total;
                boolean known = total > 0;
                float fraction = known ? (float) Math.min(1.0, done / (double) total) : -1;
                String eta = activeDetail(done, total, lane != null ? lane.startedAt : s.stageStartedAt,
                        lane != null ? lane.startDone : s.stageStartDone,
                        lane != null ? lane.detail : s.detail);
                row.set(1, fraction, known ? Math.round(fraction * 100) + "%" : "…", eta);
            } else if (st.done(key) || (s.running && currentIndex >= 0
                    && i < currentIndex && !isPair(key))) {
                String detail;
                if (key.equals("shaders") && st.shaderVariants() > 0) {
                    detail = Strings.variants(st.shaderVariants());
                } else {
                    detail = Strings.stageDone(key);
                }
                row.set(2, 1f, "done", detail);
            } else if (st.skipped(key)) row.set(4, 0f, "skipped", "Not needed on this device");
            else if (!st.errorCode(key).isEmpty() && (currentIndex < 0 || i < currentIndex || !s.running || lane != null)) {
                String text = st.errorText(key).isEmpty() ? Strings.error(st.errorCode(key)) : st.errorText(key);
                if ("companion".equals(key)) {
                    row.set(4, 0f, "not prepared", text);
                } else {
                    row.set(3, 0f, "Failed", text);
                }
            }
            else row.set(0, 0f, "waiting", null);
        }
        boolean haveTotal = s.running && s.total > 0;
        float overall = haveTotal ? (float) Math.min(1.0, s.done / (double) s.total) : -1;
        ring.set(s.running ? overall : 0f, haveTotal ? Math.round(overall * 100) + "%" : "…",
                s.running ? Strings.stage(s.stage) : "Starting…", eta(s));
        SetupService.Lane art = s.lanes.get("shaders");
        // Playing is offered while only the art builds and the shader lane, if any, is finished.
        boolean canPlay = s.running && "companion".equals(current) && st.playable()
                && (art == null || art.finished);
        playPrompt.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        String rebuild = rebuilding();
        extrasNote.setText(SetupService.moving()
                ? "If the app closes, the game data stays where it was; start the move again from Game data."
                : (rebuild != null ? Strings.rebuildNote(rebuild, rebuildAgain, artUpdate)
                : (canPlay
                ? "The game is ready. The second-screen art is still being prepared — play without it now and build it later from Game data, or wait here."
                : "If the app closes, setup continues from the last finished step.")));
        if (s.cancelling && cancelPrompt.isEnabled()) {
            cancelPrompt.text.setText("Cancelling…");
            cancelPrompt.setEnabled(false);
        }
    }


    /**
     * Finishes the update flow once UpdateReceiver has a result.
     */
    private void updateInstallResult() {
        String result = UpdateReceiver.takeResult(this);
        if (!result.isEmpty()) finishAppUpdate(result);
    }


    /**
     * Starts the art rebuild once, from HOME, when the policy says outdated art updates itself and
     * nothing else is running or blocking.
     */
    private void updateOutdatedArt(InstallState state) {
        if (!artUpdateStarted && state.playable()
                && ArtPolicy.updateAutomatically(artScreen(), state.artState())
                && state.errorCode("companion").isEmpty()
                && InstallState.libraryAvailable()
                && !SetupService.status.running && !SetupService.jobActive(this)
                && StorageLocation.available(this)
                && !StorageLocation.migrationPending(this, true)
                && InstallState.gameState(this).free()) {
            artUpdateStarted = true;
            main.post(() -> {
                if (screen == Screen.HOME && !SetupService.status.running)
                    buildStage("companion", true);
            });
        }
    }


    /**
     * Fills the storage bar and text; a shortfall is shown in the warning colour.
     */
    private void updateStorage(InstallState s) {
        if (storageBar == null) return;
        long avail = s.freeBytes(), need = s.neededBytes(), installed = s.totalBytes();
        storageBar.set(installed, avail, need);
        storageText.setText("needs " + Strings.bytes(need) + " · " + Strings.bytes(avail) + " free"
                + (avail >= need ? "" : " — " + Strings.storageShort(need - avail)));
        storageText.setTextColor(avail >= need ? -5000289 : -2065830);
    }


    /**
     * Toggles update checks through UpdateRules and shows the stored value; a save failure becomes
     * a note.
     */
    private Widgets.Row updateSwitch(LinearLayout body) {
        var row = new Widgets.Row(this, "Check for updates when the game starts",
                "On by default · no uploads or automatic installation", 26, 18);
        row.setTag("update:checks");
        var toggle = new Widgets.Toggle(this);
        toggle.set(UpdateRules.enabled(getFilesDir()));
        var status = Widgets.row(this);
        TextView state = Theme.text(this, UpdateRules.enabled(getFilesDir()) ? "On" : "Off", false, 22, -5000289);
        status.addView(state, Widgets.margins(Widgets.size(-2, -2), 0, 0, 18, 0));
        status.addView(toggle, Widgets.size(58, 30));
        row.value(status);
        Runnable act = () -> {
            try {
                UpdateRules.enabled(getFilesDir(), !UpdateRules.enabled(getFilesDir()));
                boolean on = UpdateRules.enabled(getFilesDir());
                toggle.set(on);
                state.setText(on ? "On" : "Off");
            } catch (IOException e) {
                showNote("Could not save the update setting: " + e.getMessage());
            }
        };
        row.setOnClickListener(v -> act.run());
        row.adjust(direction -> act.run());
        body.addView(row, Widgets.rowParams(108, 18));
        return row;
    }


    /**
     * The updates setup step; Prepare starts the full install.
     */
    private void updates() {
        setupHeader("Set up your game");
        rail(3, false);
        Widgets.Panel body = setupMain();
        heading(body, "Updates", 36);
        lead(body, "Only asks GitHub for the latest version number. Nothing about you or your game is sent. You choose when to install.", 20);
        primary = updateSwitch(body);
        Widgets.Action prepare = new Widgets.Action(this, "Prepare", true, v -> requestNotificationsThen(() -> startSetup(null)));
        board.put(prepare, 1790, 880, -1, -1, 1, 1);
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt(), prompt("+", "Prepare", v -> prepare.performClick()));
    }


    /**
     * Stores the save folder and syncs it at once on saveWorker; a failure becomes an unavailable
     * result.
     */
    private void useMirror(Uri tree) {
        syncing = true;
        saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result;
            try {
                SaveMirror.setFolder(this, tree);
                result = SaveMirror.sync(this, true);
            } catch (IOException e) {
                result = new SaveMirror.Result("unavailable");
                result.error = String.valueOf(e.getMessage());
            }
            SaveMirror.Result done = result;
            main.post(() -> synced(done, true));
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        // Decides in order whether to hand over to another menu instance, open game settings, move
        // to the main display, return to the game, or launch directly; only then builds the
        // interface.
        super.onCreate(savedInstanceState);
        boolean settingsRequested = getIntent().getBooleanExtra(EXTRA_SETTINGS, false);
        gameError = getIntent().getStringExtra(EXTRA_GAME_ERROR);
        if (reuseMenuTask(getIntent())) return;
        if (settingsOverGame(getIntent())) return;
        if (moveSettingsToMain(getIntent())) return;
        if (returnToRunningGame(getIntent())) return;
        if (gameError == null
            && !settingsRequested
            && !getIntent().getBooleanExtra(EXTRA_UPDATE, false)
            && pendingUpdate() == null
            && !SetupService.status.running
            && !SetupService.jobActive(this)
            && InstallState.read(this).playable()
            && SettingsStore.skipMenu(this)
            && StorageLocation.available(this)
            && !StorageLocation.migrationPending(this, true))
		{
            // Without a save folder the game starts at once; with one it syncs first and shows the
            // conflict if there is one.
            if (!SaveMirror.enabled(this)) 
			{
                launchGame();
                return;
            }
            saveWorker.execute(() -> 
			{
                SaveMirror.Result result = SaveMirror.sync(this, true);
                main.post(() -> 
				{
                    if (!"conflict".equals(result.action)) 
					{
                        launchGame();
                        return;
                    }
                    showUi();
                    openConflict(result);
                });
            });
            return;
        }
        // A plain start on a secondary display also moves to the main display.
        if (!settingsRequested && moveSettingsToMain(new Intent(getIntent()).putExtra(EXTRA_SETTINGS, true))) return;
        showUi();
    }


    /**
     * Resolves a picked game-data folder on worker and passes it to chooseVolume with the
     * arguments saved by chooseFolder.
     */
    private void usePickedFolder(Uri uri)
    {
        boolean forSetup = this.folderForSetup;
        boolean moving = this.folderMoving;
        long need = this.folderNeed;
        worker.execute(() ->
        {
            String path = FileAccess.treePath(this, uri);
            // An empty problem means the folder could not be resolved at all.
            String problem = "";
            StorageLocation.Volume volume = null;
            if (path != null)
            {
                // An unresolved folder leaves the problem empty; a refusal names the reason.
                File target = StorageLocation.folderTarget(new File(path));
                String refusal = StorageLocation.folderProblem(this, target);
                if (refusal == null)
                {
                    volume = StorageLocation.folder(this, target);
                    if (volume != null) problem = null;
                }
                else
                {
                    problem = refusal;
                }
            }
            Log.i("TotkSetup",
                    "game-data folder pick: " + uri + " -> " + path
                    + (problem == null ? " ok " + volume.dir : " refused (" + problem + ")"));
            String finalProblem = problem;
            StorageLocation.Volume finalVolume = volume;
            main.post(() ->
            {
                if (finalProblem != null)
                {
                    showNote(Strings.folderProblem(finalProblem));
                    return;
                }
                chooseVolume(finalVolume, forSetup, moving, need);
            });
        });
    }


    /**
     * The first screen before installing: disclaimer, storage, Begin setup, saves, game data and
     * About.
     */
    private void welcome()
    {
        InstallState state = InstallState.read(this);
        hero(170.0F);
        TextView disclaimer = Theme.paragraph(this,
                "You must own the game. Your files stay on this device; nothing is uploaded.", 18.0F, 0xFFE3AD55);
        disclaimer.setGravity(Gravity.CENTER_HORIZONTAL);
        board.put(disclaimer, 440.0F, 700.0F, 620.0F, -1.0F, 2, 0);
        Widgets.Panel panel = panel(880.0F, 150.0F, 920.0F, 740.0F, true, 56.0F, 50.0F);
        heading(panel, "Prepare your game", 36.0F);
        lead(panel,
                "This app contains no game data. Point it at your own dump of the game and it builds everything it needs here on the device. Plan for about 19 GB of free space. Preparing a decrypted dump takes roughly 2\u20133 minutes; XCI/NSP around 15 minutes, plus time copying from an SD card. Times vary by device and storage.",
                14.0F);
        storageLine(panel, 30.0F);
        updateStorage(state);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        Widgets.Row begin = new Widgets.Row(this, state.anyDone() ? "Continue setup" : "Begin setup",
                "Pick what you have, then choose your files", 30.0F, 19.0F).icon("play", 62.0F, 30.0F);
        begin.setTag("begin");
        begin.setOnClickListener(v -> beginSetup());
        panel.addView(begin, Widgets.rowParams(92.0F, 8.0F));
        List<SaveManager.Slot> slots = this.liveSlots;
        int count = slots == null ? 0 : slots.size();
        long newest = slots == null ? 0L : SaveManager.newest(slots);
        homeItem(panel, "welcome:saves", "save", "Saves",
                Strings.savesSummary(count, newest, folderSummary()),
                v -> go(Screen.SAVES), 92.0F, 8.0F);
        homeItem(panel, "welcome:data", "data", "Game data", "Graphics driver, unfinished imports",
                v -> go(Screen.DATA), 92.0F, 8.0F);
        homeItem(panel, "welcome:about", "about", "About", "Version, open-source licences", v -> go(Screen.ABOUT),
                92.0F, 0.0F);
        primary = begin;
        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Quit", v -> finish()));
    }


    /**
     * Writes the export zip on saveWorker and removes the half-written document when it fails.
     */
    private void writeExport(Uri uri)
    {
        ContentResolver resolver = getContentResolver();
        String name = Inputs.describe(resolver, uri).name;
        saveBusy = true;
        saveNote("Exporting\u2026", true);
        saveWorker.execute(() ->
        {
            String error = null;
            try
            {
                SaveMirror.export(this, uri);
            }
            catch (SaveManager.Invalid invalid)
            {
                error = Strings.saveError(invalid.code, null);
            }
            catch (IOException | RuntimeException e)
            {
                error = Strings.saveError("", e.getMessage());
            }
            if (error != null)
            {
                // Drop the half-written document; failing to do so is not fatal.
                try
                {
                    DocumentsContract.deleteDocument(resolver, uri);
                }
                catch (Exception ignored)
                {
                }
            }
            String finalError = error;
            main.post(() ->
            {
                saveBusy = false;
                saveNote(finalError == null ? Strings.exported(name) : finalError, finalError == null);
            });
        });
    }


    /**
     * Maps gamepad buttons to screen actions once the interface exists.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
	{
        int code = event.getKeyCode();
        if (!ui) return super.dispatchKeyEvent(event);
        // Button A is passed on as D-pad center so the focused view handles it as a click.
        if (code == KeyEvent.KEYCODE_BUTTON_A) 
		{
            // A is passed on as D-pad center with every other field kept.
            return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()));
        }
        boolean up = event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
        switch (code) 
		{
            case KeyEvent.KEYCODE_BUTTON_B:
                if (up) 
				{
                    if (screen == Screen.INSTALL) cancelPressed(); else back();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // Shoulder buttons switch tabs on the first press, not on repeats.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && screen == Screen.GRAPHICS)
                    switchTab(code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (up) defaults();
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                if (up) extra();
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if (up) plus();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Routes picker results by request code; cancelled or empty results are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // 908: return from the install-permission settings screen.
        if (requestCode == 908)
        {
            UpdateInstaller installer = this.updater;
            if (installer != null) installer.permissionReturned();
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode)
        {
            case REQ_DRIVER:
                if (data.getData() != null) installDriver(data.getData());
                return;
            case REQ_MODS_ZIP:
            case REQ_MODS_TREE:
                if (data.getData() != null) installMods(data.getData(), requestCode == REQ_MODS_TREE);
                return;
            case REQ_LSFG:
                if (data.getData() != null) installLsfg(data.getData());
                return;
            case REQ_EXPORT:
                if (data.getData() != null) writeExport(data.getData());
                return;
            case REQ_IMPORT_ZIP:
            case REQ_IMPORT_TREE:
                if (data.getData() != null) stageImport(data.getData(), requestCode == REQ_IMPORT_TREE);
                return;
            case REQ_MIRROR:
                if (data.getData() != null) useMirror(data.getData());
                return;
            case REQ_DATA_FOLDER:
                if (data.getData() != null) usePickedFolder(data.getData());
                return;
            case REQ_ACCESS:
                return;
            default:
                break;
        }
        // File pickers: 100 + 2 * role index, plus one when a whole folder was picked.
        int pick = requestCode - REQ_PICK;
        int roleIndex = pick / 2;
        if (roleIndex < 0 || roleIndex >= ALL_ROLES.length) return;
        String role = ALL_ROLES[roleIndex];
        boolean folder = pick % 2 == 1;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null)
        {
            for (int index = 0; index < clip.getItemCount(); index++)
            {
                uris.add(clip.getItemAt(index).getUri());
            }
        }
        else if (data.getData() != null)
        {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return;
        ContentResolver resolver = getContentResolver();
        for (Uri uri : uris)
        {
            // Permissions are kept at once, on the main thread; describing the files runs on
            // worker.
            Inputs.keep(resolver, uri);
        }
        inspecting = true;
        updateFiles();
        worker.execute(() ->
        {
            List<Inputs.Item> described = new ArrayList<>();
            if (folder)
            {
                described.addAll(Inputs.children(resolver, uris.get(0), role));
            }
            else
            {
                for (Uri uri : uris)
                {
                    described.add(Inputs.describe(resolver, uri));
                }
                Inputs.sort(described);
                // Roles that take a single file keep only the first one.
                if (!multi(role) && described.size() > 1)
                {
                    described.subList(1, described.size()).clear();
                }
            }
            main.post(() ->
            {
                // Replaces the role's inputs and drops the old check, so files() starts a new one.
                inputs.set(resolver, role, described, uris);
                inspection = null;
                inspecting = false;
                note = "";
                if (screen == Screen.FILES) render();
            });
        });
    }


    @Override
    public void onBackPressed() 
	{
        back(); // no system back; B does the same.
    }


    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // Completes the display move and redraws for the new size.
        super.onConfigurationChanged(configuration);
        completeSettingsMove();
        if (ui) render();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        // Handles a new intent to the running menu: a display move, a direct return to the game,
        // resetting to the top screen, game errors and update requests.
        super.onNewIntent(intent);
        boolean reopen = ui && !intent.getBooleanExtra(EXTRA_COLD_SETTINGS, false);
        setIntent(intent);
        if (moveSettingsToMain(intent)) return;
        if (!ui && intent.getBooleanExtra(EXTRA_SETTINGS, false)) showUi();
        if (returnToRunningGame(intent)) return;
        // Settings opened again return to the top screen, except during an install, a close or a
        // waiting action.
        if (reopen && intent.getBooleanExtra(EXTRA_SETTINGS, false) && screen != Screen.INSTALL
                && !closingGame && blockedAction == null)
        {
            replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        }
        String error = intent.getStringExtra(EXTRA_GAME_ERROR);
        if (error != null)
        {
            gameError = error;
            if (!ui) showUi();
            else if (screen == Screen.HOME) render();
        }
        if (intent.getBooleanExtra(EXTRA_UPDATE, false))
        {
            if (!ui) showUi();
            requestedUpdate();
            return;
        }
        // A plain launcher start may ask again about a pending update.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && ui)
        {
            pendingAsked = false;
            offerPendingUpdate();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The stored action runs once, whatever the answer, only for the notification request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable action = this.afterPermission;
        this.afterPermission = null;
        if (requestCode == REQ_NOTIFY && action != null) action.run();
    }


    @Override
    protected void onResume()
    {
        // Returning from settings pages picks up lock changes and update results.
        super.onResume();
        completeSettingsMove();
        if (ui) refreshGameState();
        if (ui) updateInstallResult();
    }


    @Override
    protected void onStart()
    {
        // The UI loops start once both start and the interface exist.
        super.onStart();
        started = true;
        startUi();
        requestedUpdate();
    }


    @Override
    public void onStatus()
    {
        // Only the install screen follows the service; when it stops, finished() handles the
        // result.
        if (!ui || screen != Screen.INSTALL) return;
        if (SetupService.status.running)
        {
            updateInstall();
            return;
        }
        finished();
    }


    @Override
    protected void onStop()
    {
        // Ends any close attempt and stops the loops, listener and volume callback.
        started = false;
        cancelClose();
        if (uiStarted)
        {
            uiStarted = false;
            StorageManager manager = getSystemService(StorageManager.class);
            if (manager != null) manager.unregisterStorageVolumeCallback(volumeChanged);
            SetupService.unlisten(this);
            main.removeCallbacks(refresh);
        }
        super.onStop();
    }

	
    @Override
    protected void onDestroy() 
	{
        // worker stops at once; saveWorker finishes its queued save tasks.
        cancelClose();
        if (updater != null) updater.dispose();
        worker.shutdownNow();
        saveWorker.shutdown();
        super.onDestroy();
    }
}
