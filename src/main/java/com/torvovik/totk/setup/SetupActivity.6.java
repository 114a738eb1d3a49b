package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.torvovik.totk.GameLaunch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED, HOME,
        GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE,
        SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private static final Object PRIMARY = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private Settings settings;
    private Inputs inputs;
    private JSONObject inspection;
    private boolean inspecting;
    private int inspectGeneration;
    private InstallState installSnapshot;
    private Screen screen;
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private boolean ui;
    private Widgets.Board board;
    private Widgets.Ring ring;
    private View primary;
    private Object restoreFocus;
    private String note = "";
    private boolean noteOk;
    private String licence = "";
    private List<SaveManager.Slot> liveSlots;
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private SaveManager.Backup chosenBackup;
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private TextView extrasNote;
    private View detailNote;
    private TextView detailTitle;
    private TextView detailText;
    private TextView detailConstraint;
    private Diagram detailDiagram;
    private LinearLayout detailFacts;
    private String gameError;
    private boolean modsBusy;
    private String envError = "";
    private boolean rebuildAgain;
    private boolean artUpdate;
    private Widgets.Prompt playPrompt;
    private Widgets.Prompt cancelPrompt;
    private boolean seedRefused;

    private void inspect() {
        if (!InstallState.libraryAvailable()) {
            inspecting = false;
            updateFiles();
            return;
        }
        // Each call bumps the generation, so a result posted by an older inspection is dropped at
        // the check below. Only the latest request updates inspection and clears the busy flag.
        final int generation = ++inspectGeneration;
        inspecting = true;
        updateFiles();
        Inputs selected = inputs;
        worker.execute(() -> {
            JSONObject result;
            try (Inputs.Opened opened = selected.open(this, false, null)) {
                result = new JSONObject(NativeSetup.inspect(opened.request.toString()));
                // Access lost to any role forces ok to false, even when the native inspection
                // passed. The role names go under "lost", which lostRoles reads.
                if (!opened.lostRoles.isEmpty()) {
                    result.put("ok", false).put("lost", new JSONArray(opened.lostRoles));
                }
            } catch (JSONException | RuntimeException | LinkageError ignored) {
                result = new JSONObject();
            }
            final JSONObject finished = result;
            main.post(() -> {
                // A stale result must not clear inspecting, because a newer inspection is still
                // running on the worker.
                if (generation != inspectGeneration) return;
                inspecting = false;
                inspection = finished;
                updateFiles();
            });
        });
    }

    private void inspectConflict() {
        // This runs on saveWorker, a single thread, so it is serialised with loadSaves and other
        // save work.
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.inspectConflict(this);
            main.post(() -> {
                // Only a "conflict" action opens the conflict screen. Every other result goes on
                // to a mirror sync.
                if ("conflict".equals(result.action)) {
                    openConflict(result);
                } else {
                    syncMirror(true);
                }
            });
        });
    }

    private void install() {
        String focusedStage = rebuilding();
        InstallState state = InstallState.read(this);
        // artUpdate applies only when the companion stage is the one being rebuilt.
        artUpdate = "companion".equals(focusedStage) && state.artOutdated();
        // A stage counts as rebuilt again when it is already done, or when it is the companion
        // stage with outdated art. Shaders are excluded once launchGame has refused the seed.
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
            // The row has already been added to the map, so a size of 1 marks the first row. Only
            // that row gets the top gap.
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
        Widgets.Prompt cancel = cancelPrompt = prompt("B", "Cancel", view -> cancelPressed());
        prompts(playPrompt, cancel);
        updateInstall();
    }

    private void installDriver(Uri source) {
        // If the game must be closed first, needGameClosed gets this same call to retry, and
        // nothing is done now.
        if (!needGameClosed("Changing the driver", () -> installDriver(source))) return;
        ContentResolver resolver = getContentResolver();
        worker.execute(() -> {
            String name = Inputs.describe(resolver, source).name;
            File target = gameFile("driver.so");
            File direct = FileAccess.directFile(this, source, -1);
            String error = null;
            // The driver is written only while the game lock is held. Lock failures, I/O failures
            // and permission failures all become a note through gameLockError.
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                InputStream in = direct != null ? new FileInputStream(direct)
                        : resolver.openInputStream(source);
                // ContentResolver.openInputStream may return null, which is treated as an
                // unreadable file.
                if (in == null) throw new IOException("unreadable");
                String stored = DriverImport.install(in, target,
                        new File(getCacheDir(), "driver-import.zip.tmp"), name);
                Inputs.prefs(this).edit().putString("driverName", stored).apply();
            } catch (DriverImport.Invalid rejected) {
                error = rejected.zip
                        ? "That zip has no usable driver. Its meta.json must name an existing "
                        + "libraryName, or it must contain exactly one .so (64-bit ARM, up to "
                        + "128 MiB; at most 256 entries)."
                        : "That file is not a Vulkan driver: pick a Turnip .zip (AdrenoTools) "
                        + "or its .so (64-bit ARM).";
            } catch (IOException | SecurityException rejected) {
                error = Strings.gameLockError(rejected.toString());
            }
            // This is a final copy of error, which the posted lambda needs.
            String withError = error;
            main.post(() -> {
                note = withError == null ? "" : withError;
                if (screen == Screen.DATA) render();
            });
        });
    }

    private void installLsfg(Uri source) {
        if (!needGameClosed("Changing the Lossless Scaling DLL", () -> installLsfg(source)))
            return;
        ContentResolver resolver = getContentResolver();
        worker.execute(() -> {
            File direct = FileAccess.directFile(this, source, -1);
            // The message stays set unless LsfgImport.install returns normally.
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
                // A successful import leaves an empty note that is not marked as a success.
                noteOk = false;
                if (screen == Screen.DATA) render();
            });
        });
    }

    private void installMods(Uri source, boolean isTree) {
        // The modsBusy check rejects a second import while one is in progress.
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
                        // A direct file walk is used only when broad file access is granted and
                        // the tree maps to a real directory. Otherwise the tree is walked through
                        // the document provider, from its root at depth 0.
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
                    // The import becomes visible only through commit. If an exception comes first,
                    // the session is closed without it.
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

    private static boolean isLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    private static boolean isPair(String name) {
        return Arrays.asList(InstallState.PAIR).contains(name);
    }

    private void launchGame() {
        launchGame(false);
    }

    private void launchGame(boolean acceptIncompleteEnvironment) {
        // Recording the refusal changes how a later shaders rebuild is titled in install.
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
                                // This flag makes the game start once the companion build
                                // finishes. launchService keeps it only for a companion-only
                                // build.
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
        // An environment write error blocks the launch unless the caller accepted it. If
        // SAVE_ERROR is already showing, it is redrawn instead of being pushed onto history again.
        if (error != null && !acceptIncompleteEnvironment) {
            envError = error;
            if (!ui) showUi();
            if (screen == Screen.SAVE_ERROR) render();
            else go(Screen.SAVE_ERROR);
            return;
        }
        gameError = null;
        try {
            // The lock records the start time and this process id. If it fails, the UI stays up
            // with the error and the activity is not finished.
            GameLock.start(getFilesDir(), System.currentTimeMillis(),
                    android.os.Process.myPid(), () -> GameLaunch.start(this));
        } catch (IOException | RuntimeException rejected) {
            if (!ui) showUi();
            showNote(Strings.gameLockError(rejected.toString()));
            return;
        }
        finish();
        // Passing 0 for both animations lets the activity close without a transition into the
        // game.
        overridePendingTransition(0, 0);
    }

    private void launchService(String[] stages) {
        /* A first full install forgets an earlier decline of second-screen art. */
        if (stages == null && !InstallState.read(this).anyDone())
            Inputs.prefs(this).edit().remove("artDeclined").apply();
        /* Only a companion-only build keeps the play-after-build flag. */
        if (stages == null || stages.length != 1 || !"companion".equals(stages[0]))
            Inputs.prefs(this).edit().remove("startAfterArt").apply();
        // The old result and snapshot are cleared before the service starts, so the install screen
        // can't show the previous run's outcome. replace keeps INSTALL from stacking in history.
        SetupService.clearResult(this);
        installSnapshot = null;
        SetupService.start(this, stages);
        SetupService.status.stages = stages;
        replace(Screen.INSTALL);
    }

    private TextView lead(LinearLayout parent, String text, float margin) {
        return add(parent, Theme.paragraph(this, text, 21, -5000289), margin);
    }

    private String licenceBody(String path) {
        // If the asset can't be read, the path itself is shown as the body.
        String body = path;
        try (InputStream stream = getAssets().open(path)) {
            body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // body stays the name
        }
        /* Collapse hard wraps, keeping blank-line paragraph breaks. */
        return body.replace("\r", "").replaceAll("(?<!\n)\n(?!\n)", " ");
    }

    private List<String> licenceFiles() {
        List<String> found = new ArrayList<>();
        for (String folder : new String[]{"licenses", "fonts"}) {
            try {
                String[] files = getAssets().list(folder);
                // getAssets().list may return null, and only .txt files count as licences.
                if (files != null) for (String file : files)
                    if (file.endsWith(".txt")) found.add(folder + "/" + file);
            } catch (IOException ignored) {
                // folder missing
            }
        }
        return found;
    }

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

    private static String licenceTitle(String path) {
        // The title is the file name without ".txt", with '_' and '-' turned into spaces. For
        // example, "licenses/my_lib-core.txt" becomes "my lib core".
        return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.txt$", "")
                .replace('_', ' ').replace('-', ' ');
    }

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
                // The preview is cut to 900 characters with an ellipsis. The full text opens on
                // the licence screen.
                detailText.setText(body.length() > 900 ? body.substring(0, 900) + "…" : body);
                detailText.setTextSize(0, Theme.f(17));
            });
            // The first row becomes the default focus, and it stays null when there are no licence
            // files.
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Open", view -> selectFocused()), backPrompt(), startPrompt());
    }

    private Widgets.Row listRow(LinearLayout list, String tag, String title,
                                String constraint, float height, float gap) {
        Widgets.Row row = new Widgets.Row(this, title, constraint, 27, 18);
        row.setTag(tag);
        list.addView(row, Widgets.rowParams(height, gap));
        return row;
    }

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
                // The chosen backup is matched by directory in the fresh list. It becomes null if
                // that backup no longer exists.
                if (chosenBackup != null) {
                    SaveManager.Backup same = null;
                    for (SaveManager.Backup backup : backups)
                        if (backup.dir.equals(chosenBackup.dir)) same = backup;
                    chosenBackup = same;
                }
                // The lists are always stored, but only screens that show saves or backups are
                // redrawn.
                if (screen == Screen.HOME || screen == Screen.WELCOME
                        || screen == Screen.SAVES || screen == Screen.BACKUPS) render();
            });
        });
    }

    private void lostAccess(List<String> roles) {
        ContentResolver resolver = getContentResolver();
        // Each lost role is reset with empty lists, so it must be picked again.
        for (String role : roles) inputs.set(resolver, role, new ArrayList<>(), new ArrayList<>());
        SetupService.clearResult(this);
        inspection = null;
        // Back from the files screen goes to the route screen and then to welcome, whatever
        // history existed before.
        history.clear();
        history.push(Screen.WELCOME);
        history.push(Screen.ROUTE);
        screen = Screen.FILES;
        restoreFocus = PRIMARY;
        note = Strings.error("permission");
        render();
    }

    private boolean lostRoles(String role) {
        // A missing "lost" array, or no inspection at all, means no role has lost access.
        JSONArray lost = inspection == null ? null : inspection.optJSONArray("lost");
        if (lost == null) return false;
        for (int index = 0; index < lost.length(); index++)
            if (role.equals(lost.optString(index))) return true;
        return false;
    }

}
