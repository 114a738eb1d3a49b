package com.torvovik.totk.setup;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.UpdateRules;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL,
        ERROR, INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT,
        LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS,
        SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private boolean pulledChip;
    private TextView extrasNote;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private Widgets.Prompt installPrompt;
    private boolean artUpdate;
    private Widgets.Board board;
    private Widgets.Action closeGameAction;
    private boolean closeSent;
    private boolean closingGame;
    private TextView gameNotice;
    private Inputs inputs;
    private JSONObject inspection;
    private boolean rebuildAgain;
    private boolean startAfterSync;
    private TextView statusLine;
    private boolean syncing;
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");

    private Screen screen;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private String snapshotStage = "";
    private long snapshotAt;
    private UpdateInstaller updater;
    private String note = "";
    private View primary;
    private Widgets.Action installAction; private Widgets.Prompt cancelPrompt, playPrompt;
    private Widgets.Ring ring;
    private Widgets.Toggle skipToggle;
    private String blockedNeed = "Installing";
    private boolean artUpdateStarted;
    private boolean inspecting;

    /**
     * Returns "?" when the URI is not a tree URI. Otherwise it keeps the text after the last ':'
     * and then after the last '/', so "primary:Games/Saves" gives "Saves". If that leaves nothing,
     * as with an id ending in '/', it falls back to the whole id.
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

    private void updateDownloadProgress() {
        if (updater == null || updateProgress == null) return;
        String text = updater.status + "\n\n" + Strings.bytes(updater.bytes);
        // A percentage is only shown when the total is known, which also keeps the division off
        // zero. The math stays in long, so 512 of 2048 bytes gives 25%.
        if (updater.total > 0) {
            text += " / " + Strings.bytes(updater.total)
                    + " · " + (updater.bytes * 100 / updater.total) + "%";
        }
        updateProgress.setText(text);
    }

    private void synced(SaveMirror.Result result, boolean interactive) {
        syncing = false;
        // Only these screens may be replaced by the conflict screen or re-rendered after a
        // background sync.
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
                // A conflict cancels any pending game start, so the game never launches on top of
                // unresolved saves.
                startAfterSync = false;
                if (saveScreen) {
                    openConflict(result);
                    // Returns early because the conflict screen takes over. Skipping the render
                    // and start steps below is intended.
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
                // Failures of the folder itself are also shown without user action while the saves
                // screen is open.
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
        // Interactive syncs already report through a note, so only background syncs redraw the
        // screen.
        if (saveScreen && !interactive) render();
        // A start that was deferred until the sync finished runs now, whatever the sync outcome
        // except a conflict.
        if (startAfterSync) {
            startAfterSync = false;
            startGame();
        }
    }

    private void toggleSkip() {
        boolean on = !SettingsStore.skipMenu(this);
        SettingsStore.skipMenu(this, on);
        if (skipToggle != null) skipToggle.set(on);
    }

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
            // A role with nothing chosen asks for a choice and gets no check result.
            if (inputs.get(role).isEmpty()) {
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
                // The problem from any failing item wins over a good one. If several items fail,
                // the last failing item's text is shown, while a good label comes from the first
                // passing item.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null || !role.equals(item.optString("role"))) continue;
                    if (!item.optBoolean("ok")) {
                        problem = item.isNull("problem") ? "Failed" : item.optString("problem");
                    } else if (good == null) {
                        good = item.isNull("what") ? "Looks good" : item.optString("what");
                    }
                }
                // Files that can no longer be opened are reported before any check result, since
                // that result is stale.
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
                // Chosen but not mentioned in the check result, so the card is marked as still
                // pending.
                color = -1856171;
            } else {
                color = -5000289;
            }
            card.state("Chosen", color, picked);
        }
        // Roles with nothing chosen, or that the last check still asks for.
        List<String> missing = new ArrayList<>();
        for (String role : Arrays.asList(inputs.roles())) {
            boolean empty = inputs.get(role).isEmpty();
            if (need != null) {
                for (int i = 0; i < need.length(); i++) empty |= role.equals(need.optString(i));
            }
            if (empty) missing.add(roleName(role));
        }
        boolean fits = state.freeBytes() >= state.neededBytes();
        // Install is allowed only after a finished, successful check with every role present, no
        // red card and enough free space.
        boolean ready = library && !inspecting && inspection != null && inspection.optBoolean("ok")
                && missing.isEmpty() && !bad && fits;
        // A pending note keeps the status line. A busy game lock below still overrides both.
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

    private InstallState installSnapshot;

    private void updateInstall() {
        if (screen != Screen.INSTALL || ring == null) return;
        SetupService.Status s = SetupService.status;
        String current = rowKey(s.stage);
        long now = SystemClock.uptimeMillis();
        int finished = 0;
        for (SetupService.Lane l : s.lanes.values()) if (l.finished) finished++;
        // Parallel pair stages collapse to one key, and the count of finished lanes is added. The
        // disk state is then re-read only when this signature changes, or at least every 2000 ms,
        // instead of on every progress tick.
        String sig = (isPair(current) ? "pair" : current) + "/" + finished;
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
            // Pair stages are active while their own lane is unfinished. Other stages are active
            // only when they are the running current stage.
            if (isPair(key) ? lane != null && !lane.finished : key.equals(current) && s.running) {
                long done = lane != null ? lane.done : s.done;
                long total = lane != null ? lane.total : s.total;
                boolean known = total > 0;
                // The fraction is capped at 1 in case done overshoots total. -1 marks progress as
                // unknown.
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
                // A failed companion stage is shown as not prepared rather than as a failure.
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
        // Play is offered only during the companion stage once the game is playable and the shader
        // lane is absent or finished.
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
        // Runs once per cancel, because the prompt is disabled here.
        if (s.cancelling && cancelPrompt.isEnabled()) {
            cancelPrompt.text.setText("Cancelling…");
            cancelPrompt.setEnabled(false);
        }
    }

    private void updateInstallResult() {
        String result = UpdateReceiver.takeResult(this);
        if (!result.isEmpty()) finishAppUpdate(result);
    }

    private void updateOutdatedArt(InstallState state) {
        // artUpdateStarted limits this to one automatic start per activity instance, even if the
        // later posted check declines to build.
        if (!artUpdateStarted && state.playable()
                && ArtPolicy.updateAutomatically(artScreen(), state.artState())
                && state.errorCode("companion").isEmpty()
                && InstallState.libraryAvailable()
                && !SetupService.status.running && !SetupService.jobActive(this)
                && StorageLocation.available(this)
                && !StorageLocation.migrationPending(this, true)
                && InstallState.gameState(this).free()) {
            artUpdateStarted = true;
            // Posted so it runs after the current pass. Screen and service state are checked again
            // because they may have changed by then.
            main.post(() -> {
                if (screen == Screen.HOME && !SetupService.status.running)
                    buildStage("companion", true);
            });
        }
    }

    private TextView updateProgress;

    private void updateStorage(InstallState s) {
        if (storageBar == null) return;
        long avail = s.freeBytes(), need = s.neededBytes(), installed = s.totalBytes();
        storageBar.set(installed, avail, need);
        storageText.setText("needs " + Strings.bytes(need) + " · " + Strings.bytes(avail) + " free"
                + (avail >= need ? "" : " — " + Strings.storageShort(need - avail)));
        storageText.setTextColor(avail >= need ? -5000289 : -2065830);
    }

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
                // Reads the stored value back after writing, so the toggle shows what was saved.
                // On an IOException the toggle and label stay unchanged.
                UpdateRules.enabled(getFilesDir(), !UpdateRules.enabled(getFilesDir()));
                boolean on = UpdateRules.enabled(getFilesDir());
                toggle.set(on);
                state.setText(on ? "On" : "Off");
            } catch (IOException e) {
                showNote("Could not save the update setting: " + e.getMessage());
            }
        };
        row.setOnClickListener(v -> act.run());
        // Any left or right input flips the setting, whatever the direction.
        row.adjust(direction -> act.run());
        body.addView(row, Widgets.rowParams(108, 18));
        return row;
    }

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

    private void useMirror(Uri tree) {
        // Set before the background work starts so other code can see a sync in progress.
        syncing = true;
        saveNote("Syncing…", true);
        // A single-thread executor runs syncs one at a time, in request order.
        saveWorker.execute(() -> {
            SaveMirror.Result result;
            try {
                SaveMirror.setFolder(this, tree);
                result = SaveMirror.sync(this, true);
            } catch (IOException e) {
                result = new SaveMirror.Result("unavailable");
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                result.error = String.valueOf(e.getMessage());
            }
            SaveMirror.Result done = result;
            // Results go back to the main thread, because synced touches views and screen state.
            main.post(() -> synced(done, true));
        });
    }
}
