package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Widgets.Board board;

    private Screen screen;
    private Inputs inputs;
    private Settings settings;
    private SaveMirror.Result conflict;
    private String tab = "performance";
    private String note = "";
    private boolean noteOk;
    private String choiceIcon = "save";
    private String choiceHeader = "";
    private String choiceTitle = "";
    private String choiceBody = "";
    private final List<Object[]> choiceOptions = new ArrayList<>();
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    private String detailId = "";
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    private String blockedNeed = "Installing";
    private Runnable blockedAction;
    private boolean ui;
    private boolean pendingAsked;
    private boolean modsBusy;
    private boolean settingsMoving;
    private boolean setupFinished;
    private boolean closingGame;
    private boolean playAfterStop;
    private ServiceConnection closeConnection;
    private Widgets.Action installAction;
    private Widgets.Prompt playPrompt;
    private Widgets.Chip statusChip;
    private TextView statusLine;

    private enum Screen {
        WELCOME,
        SETUP_STORAGE,
        ROUTE,
        FILES,
        UPDATES,
        UPDATE_DOWNLOAD,
        INSTALL,
        ERROR,
        INTERRUPTED,
        HOME,
        GRAPHICS,
        CONTROLS,
        DATA,
        STORAGE,
        ABOUT,
        LICENSES,
        LICENSE_TEXT,
        CONFIRM_DELETE,
        SAVE_ERROR,
        SAVES,
        BACKUPS,
        SAVE_IMPORT,
        SAVE_CONFLICT,
        CHOICE
    }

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
        // The in-progress note is shown as a success note until the task reports back.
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
                // The lambda below needs an effectively final value, so the result is copied here
                // after both the success and failure branches have assigned it.
                String[] done = result;
                main.post(() -> {
                    modsBusy = false;
                    this.note = done[0];
                    // Success depends only on whether a marker is present, so ok() results count
                    // as success and null-marker results count as failure.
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

    private boolean moveSettingsToMain(Intent intent) {
        if (!intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false) || closingGame
                || !SettingsStore.secondaryDisplay(this)) return false;
        Display current = getDisplay();
        if (current == null || current.getDisplayId() == Display.DEFAULT_DISPLAY) {
            settingsMoving = false;
            return false;
        }
        // This guard stops a second handoff from starting while one is already in flight. It is
        // cleared once the activity is on the default display, or when the move fails.
        if (settingsMoving) return false;
        try {
            settingsMoving = true;
            ActivityManager manager = getSystemService(ActivityManager.class);
            if (manager == null) throw new IllegalStateException("Activity manager unavailable");
            int id = getTaskId();
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                if (task.getTaskInfo().taskId != id) continue;
                // The activity is relaunched inside its own task on the default display.
                // COLD_SETTINGS_HANDOFF is true when this instance had not yet built its UI.
                task.startActivity(this, new Intent(intent)
                        .putExtra("com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF", !ui)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        android.app.ActivityOptions.makeBasic()
                                .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
                                .toBundle());
                // Only a handoff that was actually started returns true. A missing task or a
                // failing call ends in the catch below and returns false.
                return true;
            }
            throw new IllegalStateException("Settings task unavailable");
        } catch (RuntimeException e) {
            settingsMoving = false;
            android.util.Log.w("TotkSetup", "Could not move Settings to the main display", e);
            return false;
        }
    }

    private static boolean multi(String role) {
        return role.equals("romfs") || role.equals("exefs");
    }

    // Returns true when the game is closed; otherwise remembers the action to retry and shows the block.
    private boolean needGameClosed(String blockedNeed, Runnable blockedAction) {
        // The caller passes itself, or a lambda that re-invokes it, as the action. That way the
        // same request can be retried once the game is closed.
        gameState = InstallState.gameState(this);
        if (gameState.free()) return true;
        this.blockedNeed = blockedNeed;
        this.blockedAction = blockedAction;
        render();
        return false;
    }

    private boolean needsInputs(String[] pair) {
        InstallState state = InstallState.read(this);
        if (state.done("code") && state.done("romfs")) return false;
        // A null pair always needs inputs, unless code and romfs are both already done. Otherwise
        // the pair needs inputs unless it covers every entry of InstallState.PAIR.
        return pair == null || !java.util.Arrays.asList(InstallState.PAIR)
                .containsAll(java.util.Arrays.asList(pair));
    }

    private void offerPendingUpdate() {
        if (pendingAsked || screen != Screen.HOME
                || getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)) return;
        String version = pendingUpdate();
        if (version == null) return;
        // This is set before the dialog opens, so the offer is made at most once per activity
        // instance. It is also skipped entirely when the activity was opened with the UPDATE
        // extra.
        pendingAsked = true;
        openChoice("about", "Updates", Strings.updateAvailable(version),
                "Download and install the new version? Your saves and game data will be kept. A network connection is needed to download.",
                new Object[]{"update:now", "Update", "Close the game safely, then download and install", false,
                        (Runnable) this::startAppUpdate},
                new Object[]{"update:later", "Not now", "Keep this update for next launch", false,
                        (Runnable) () -> replace(Screen.HOME)});
    }

    private static String[] ok(String note) {
        return new String[]{note, "ok"};
    }

    private void openAccessSettings() {
        try {
            // If no activity handles the primary settings intent, the fallback intent is tried
            // with the same request code.
            startActivityForResult(FileAccess.settingsIntent(this), 907);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(FileAccess.settingsFallback(), 907);
            } catch (ActivityNotFoundException fallbackMissing) {
                showNote("No document picker is available on this device.");
            }
        }
    }

    private void openChoice(String choiceIcon, String choiceHeader, String choiceTitle, String body,
            Object[]... options) {
        this.choiceIcon = choiceIcon;
        this.choiceHeader = choiceHeader;
        this.choiceTitle = choiceTitle;
        choiceBody = body == null ? "" : body;
        choiceOptions.clear();
        // Each option is an array of id, label, description, a flag and the Runnable to run, as
        // built in offerPendingUpdate.
        choiceOptions.addAll(Arrays.asList(options));
        go(Screen.CHOICE);
    }

    private void openConflict(SaveMirror.Result conflict) {
        this.conflict = conflict;
        go(Screen.SAVE_CONFLICT);
    }

    public static void openOnGame(Activity activity) {
        activity.startActivity(new Intent(activity, SetupActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.torvovik.totk.setup.SETTINGS", true).putExtra("com.torvovik.totk.setup.IN_GAME_TASK", true));
    }

    private Widgets.Panel panel(float x, float y, float width, float height, boolean raised, float padX, float padY) {
        return board.put(new Widgets.Panel(this, raised, padX, padY), x, y, width, height);
    }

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
            // Only romfs and exefs accept several files at once.
            if (multi(role)) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // For a known role this gives codes 100 to 109. For example, "update" (index 3) gives 106
        // for a file and 107 for a folder, which keeps these codes apart from the 900-range codes
        // used by the other pickers.
        int request = index * 2 + 100 + (folder ? 1 : 0);
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            if (statusLine != null) statusLine.setText("No document picker is available on this device.");
        }
    }

    private void pickDriver() {
        if (!needGameClosed("Changing the driver", this::pickDriver)) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(intent, 900);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    private void pickImport(boolean folder) {
        if (!needGameClosed("Importing saves", () -> pickImport(folder))) return;
        // The choice screen is left before the picker opens.
        if (screen == Screen.CHOICE) back();
        Intent intent = folder ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, folder ? 904 : 903);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }

    private void pickLsfg() {
        if (!needGameClosed("Changing the Lossless Scaling DLL", this::pickLsfg)) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(intent, 911);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    private void pickMirror() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, 905);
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
            startActivityForResult(intent, folder ? 910 : 909);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    private static String pictureKey(File file) {
        // The modification time is part of the key, so the same path gets a new key after the file
        // changes.
        return file.getPath() + ":" + file.lastModified();
    }

    private void playNow() {
        // With no job running there is nothing to stop. The game is launched only if the install
        // is playable, and otherwise nothing happens.
        if (!SetupService.status.running) {
            if (InstallState.read(this).playable()) launchGame();
            return;
        }
        if (playPrompt == null || playPrompt.getVisibility() != View.VISIBLE || !playPrompt.isEnabled()) return;
        // Art is only marked as declined when the companion step was never done and the existing
        // art is not outdated.
        if (!InstallState.read(this).done("companion") && !InstallState.read(this).artOutdated()) {
            Inputs.prefs(this).edit().putBoolean("artDeclined", true).remove("startAfterArt").apply();
        }
        // Stop the running art job, then play once it has stopped.
        playAfterStop = true;
        playPrompt.text.setText("Stopping the second-screen art\u2026");
        // Disabling the prompt makes a second press return early at the visibility/enabled check
        // above, so cancellation is not repeated.
        playPrompt.setEnabled(false);
        SetupService.cancel(this);
    }

    private void plus() {
        if (menuScreen()) {
            // On menu screens this action starts the game. Elsewhere it triggers the screen's main
            // action only when that action is present and enabled.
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

    private static boolean primaryFolder(String role) {
        return role.equals("exefs");
    }

    private Widgets.Prompt prompt(String key, String label, View.OnClickListener listener) {
        return new Widgets.Prompt(this, key, label, listener);
    }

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
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager == null) return;
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        for (ShortcutInfo info : manager.getDynamicShortcuts()) {
            // An existing shortcut counts as current only if its intent carries both flags. An
            // older one missing either flag is replaced.
            if (info.getId().equals("menu") && info.getIntent() != null
                    && (info.getIntent().getFlags() & flags) == flags) return;
        }
        Intent intent = new Intent(this, SetupActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.torvovik.totk.setup.SETTINGS", true).addFlags(flags);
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
        // Steps are numbered from 1, so step is zero-based. For example, step 2 without an error
        // marks steps 1 and 2 as done, step 3 as current, and steps 4 to 6 as upcoming.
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

    private static String rebuilding() {
        String[] stages = SetupService.status.stages;
        // A name is returned only when the service is running exactly one stage and that stage is
        // a pair. Any other stage list gives null.
        if (stages != null && stages.length == 1 && isPair(stages[0])) return stages[0];
        return null;
    }

    private void refreshGameState() {
        GameLock.Result result = InstallState.gameState(this);
        // For ERROR, a new reason counts as a change even when the state is the same. This lets a
        // different error message be shown.
        boolean changed = result.state != gameState.state
                || (result.state == GameLock.State.ERROR && !result.reason.equals(gameState.reason));
        gameState = result;
        // The install screen is never re-rendered from here.
        if (changed && ui && screen != Screen.INSTALL) {
            // The remembered blocked action is dropped once the game is free. While closingGame is
            // set, it is kept instead.
            if (result.free() && !closingGame) blockedAction = null;
            render();
        }
    }

    private void refreshSettings() {
        for (Map.Entry<String, Widgets.Row> entry : settingRows.entrySet()) {
            String key = entry.getKey();
            Widgets.Row row = entry.getValue();
            // The control is always taken as the row's last child. It is cast to a Slider for
            // sharpness and to a Selector for every other key.
            View control = row.getChildAt(row.getChildCount() - 1);
            if (key.equals("sharpness")) {
                String sharpnessKey = settings.sharpnessKey();
                ((Widgets.Slider) control).set(settings.number(sharpnessKey == null ? "sharpness_fsr" : sharpnessKey));
                row.dimmed(sharpnessKey == null);
                row.hint.setText(sharpnessKey == null ? "Needs an upscaler (FSR 1 or Snapdragon GSR)"
                        : Strings.optionHint("sharpness_fsr"));
            } else {
                Settings.Option option = Settings.option(key);
                // The value count is passed only for options with at most six values. Longer lists
                // pass 0.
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
            // If the current preset has no card, focus links to the "custom" card. Every card
            // moves focus down to the frame-rate row.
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

    private void releaseCloseBinding() {
        ServiceConnection connection = closeConnection;
        // The field is cleared before unbinding, so a second call finds null and returns.
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        closeConnection = null;
        if (connection == null) return;
        try {
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            // Already unbound.
        }
    }

    private void removeMods() {
        if (!needGameClosed("Changing the mods", this::removeMods) || modsBusy) return;
        if (screen == Screen.CHOICE) back();
        modsWork("Removing mods\u2026", () -> {
            // The lock is taken again on the worker thread, and requireFree rechecks it. The game
            // may have started between the UI-thread check and this task running.
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                return ModImport.remove(getFilesDir()) ? ok("Imported mods removed")
                        : failed("Some mod files could not be removed");
            } catch (IOException e) {
                return failed(Strings.gameLockError(e.toString()));
            }
        });
    }
}
