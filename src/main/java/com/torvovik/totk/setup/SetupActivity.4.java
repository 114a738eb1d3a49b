package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private static final Object PRIMARY = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private final Map<String, Object> pictures = new ConcurrentHashMap<>();
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private Widgets.Board board;
    private boolean busy;
    private long cancelArmedAt;
    private TextView detailConstraint;
    private Diagram detailDiagram;
    private LinearLayout detailFacts;
    private View detailNote;
    private TextView detailText;
    private TextView detailTitle;
    private boolean homeAfterBuild;
    private boolean inspecting;
    private JSONObject inspection;
    private Widgets.Action installAction;
    private boolean noteOk;
    private boolean playAfterStop;
    private boolean saveBusy;
    private boolean seedRefused;
    private Settings settings;
    private boolean setupFinished;
    private boolean sharingDetails;
    private TextView statusLine;
    private String tab = "performance";
    private String note = "";
    private Inputs inputs;
    private UpdateInstaller updater;
    private Screen screen;
    private View primary;
    private Object restoreFocus;
    private Widgets.Prompt otherPrompt;
    private Widgets.Prompt installPrompt;
    private Widgets.Prompt cancelPrompt;
    private File importStaged;
    private SaveManager.Backup chosenBackup;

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

    /**
     * Results are cached per picture key, so each caption file is read and decoded at most once. A
     * failure is cached as Boolean.FALSE, which stops later calls from retrying it.
     */
    private void decodeCaption(SaveManager.Slot slot) {
        if (slot.caption == null) return;
        String key = pictureKey(slot.caption);
        if (pictures.containsKey(key)) return;
        Object decoded = Boolean.FALSE;
        // Read and decode errors are swallowed on purpose. The key is still stored as FALSE below,
        // so one bad file cannot fail again on every call.
        try {
            // oversized captions are skipped and remembered as undecodable
            if (slot.caption.length() <= 1 << 20) {
                byte[] data = Files.readAllBytes(slot.caption.toPath());
                // A null result skips decoding. Otherwise index 0 is passed as the offset and
                // index 1 as the length of the JPEG inside the file's bytes.
                int[] size = SaveManager.captionJpeg(data);
                Bitmap frame = size == null ? null
                        : BitmapFactory.decodeByteArray(data, size[0], size[1]);
                if (frame != null) decoded = frame;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        pictures.put(key, decoded);
    }

    private void defaults() {
        // the defaults button resets whatever the page is showing
        if (screen == Screen.GRAPHICS) settings.defaults(tab, SettingsStore.soc());
        else if (screen == Screen.CONTROLS) settings.defaults("controls", SettingsStore.soc());
        else return;
        // This only runs after an actual reset. Screens other than graphics and controls return
        // without marking anything changed.
        changed();
    }

    private static void delete(File file) {
        // links are removed themselves, never followed
        File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        // The result is ignored. A file that cannot be deleted stays behind without stopping the
        // rest of the walk.
        file.delete();
    }

    private void deleteData() {
        // needGameClosed is handed this method, so it can run deleteData again once the game is
        // closed.
        if (SetupService.status.running || !needGameClosed("Deleting game data",
                this::deleteData)) return;
        busy = true;
        screen = Screen.DATA;
        note = "Deleting…";
        render();
        File gameDir = InstallState.gameDir(this);
        worker.execute(() -> {
            // The lock is held for the whole deletion. requireFree throws before anything is
            // touched if the game holds it.
            try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                hold.requireFree();
                // The install record goes first, so a deletion that stops partway does not leave
                // it describing directories that are gone.
                new File(gameDir, "install.json").delete();
                for (String dir : new String[] {".import", "rewritten", "game-data",
                        "extracted", "shaders", "companion"}) delete(new File(gameDir, dir));
            } catch (IOException e) {
                // UI fields are only touched on the main thread. On failure busy is cleared and
                // nothing else about the screen changes.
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
                Inputs.prefs(this).edit().remove("jobStages").remove("artDeclined")
                        .remove("startAfterArt").apply();
                inspection = null;
                // Back navigation now starts again from the welcome screen, because the installed
                // data no longer exists.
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

    private String detected() {
        String soc = SettingsStore.soc();
        return Strings.detected(Settings.socClass(soc), soc,
                SettingsStore.secondScreen(this));
    }

    private void disarmCancel() {
        // Zero means the cancel press is not armed.
        cancelArmedAt = 0;
        // While a cancel is already in progress, the prompt keeps whatever text it shows.
        if (cancelPrompt != null && !SetupService.status.cancelling) {
            cancelPrompt.text.setText("Cancel");
            cancelPrompt.text.setTextColor(-5000289);
        }
    }

    private void discardImport() {
        File staged = importStaged;
        // The field is cleared before the delete is queued, so the staged file cannot be used
        // again. The deletion runs on saveWorker, in order with other save work.
        importStaged = null;
        if (staged != null) saveWorker.execute(() -> SaveManager.delete(staged));
        back();
    }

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
        // A "library" failure dims Resume.
        if (code.equals("library")) resume.dimmed(true);
    }

    private static String eta(SetupService.Status s) {
        // only large jobs with a few seconds of progress get an estimate
        if (s.total < 100_000_000L) return "";
        double elapsed = (SystemClock.elapsedRealtime() - s.stageStartedAt) / 1000.0;
        long moved = s.done - s.stageStartDone;
        // These checks also keep the division below from dividing by zero, or by a rate that is
        // not positive.
        if (elapsed <= 3 || moved <= 0) return "";
        long seconds = (long) ((s.total - s.done) / (moved / elapsed));
        return Strings.eta(seconds);
    }

    private void exportSaves() {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE,
                        SaveManager.exportName(System.currentTimeMillis()));
        try {
            // The request code 902 identifies this export when the result comes back.
            startActivityForResult(create, 902);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }

    private void extra() {
        if (screen == Screen.HOME) {
            toggleSkip();
        } else if (screen == Screen.BACKUPS) {
            SaveManager.Backup backup = chosenBackup;
            if (backup != null && !saveBusy) confirmDeleteBackup(backup);
        } else if (screen == Screen.FILES) {
            View own = getCurrentFocus();
            Object tag = own == null ? null : own.getTag();
            if (tag instanceof String && ((String) tag).startsWith("pick:")) {
                // The prefix "pick:" is 5 characters, so substring(5) leaves just the slot name.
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

    private static String[] failed(String message) {
        // The second element is always null here. Only the message is filled in.
        return new String[] {message, null};
    }

    private void files() {
        setupHeader("Set up your game");
        rail(2, false);
        Widgets.Panel main = setupMain();
        heading(main, "Choose your files", 36);
        boolean custom = "containers".equals(inputs.route);
        lead(main,
                custom
                        ? "The base game 1.0.0, the 1.4.3 update and your keys. Every file is checked before anything is written."
                        : "Both must be version 1.4.3. Every file is checked before anything is written.",
                10);
        String[] roles = inputs.roles();
        // Three or more roles get shorter, tighter cards so they all fit in the panel.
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
            // The first card gets a fixed 30 top margin. Later cards use the gap.
            main.addView(card, Widgets.margins(Widgets.size(-1, cardHeight), 0, i == 0 ? 30 : gap, 0, 0));
            // Focus starts on the first slot with nothing chosen. If every slot is filled, it
            // starts on Continue (set below).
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
                (custom ? "Have a decrypted RomFS and ExeFS instead? "
                        : "Have an XCI/NSP and your keys instead? ") + (
                        custom ? "Use a decrypted dump" : "Use game files and keys"));
        // The underline starts after the question, so only the action words are underlined.
        int linkAt = (custom ? "Have a decrypted RomFS and ExeFS instead? " :
                "Have an XCI/NSP and your keys instead? ").length();
        link.setSpan(new UnderlineSpan(), linkAt, link.length(), 0);
        TextView skip = Theme.text(this, "", false, 18, Theme.TEXT3);
        skip.setText(link);
        skip.setClickable(true);
        skip.setOnClickListener(v -> {
            // the other route replaces this step rather than stacking on it
            history.pop();
            screen = Screen.ROUTE;
            chooseRoute(custom ? "decrypted" : "containers");
        });
        board.put(skip, 640, 870, -1, -1, 0, 1);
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
        // Inspection starts only if no result exists and none is running, so rebuilding the screen
        // does not start a second one.
        if (inspection == null && !inspecting) inspect();
    }

    private void finishAppUpdate(String reason) {
        if (updater != null) {
            // The installer is disposed and dropped before navigating, so it is not reused after
            // the update flow ends.
            updater.dispose();
            updater = null;
        }
        replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        note = reason;
        noteOk = false;
        render();
    }

    private void finished() {
        JSONObject result = SetupService.lastResult(this);
        InstallState state = InstallState.read(this);
        // This is checked before the "ok" test. A game that was stopped so it could be played
        // launches whenever the state is playable, whatever result was stored.
        if (playAfterStop) {
            playAfterStop = false;
            if (state.playable()) {
                SetupService.clearResult(this);
                launchGame();
                return;
            }
        }
        if (!result.has("ok")) return;
        if (Inputs.prefs(this).getBoolean("startAfterArt", false)) {
            // The flag is removed before acting, so the start-after-art request fires only once.
            Inputs.prefs(this).edit().remove("startAfterArt").apply();
            SetupService.clearResult(this);
            if (result.optBoolean("ok") && state.done("companion") && state.playable()) launchGame();
            else {
                replace(Screen.HOME);
                showNote("The second-screen art wasn't prepared. Start game offers to try again or play without it.");
            }
            return;
        }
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
            // The seed refusal is only cleared by a full build or a shader rebuild. Other rebuilds
            // leave it set.
            if (rebuilt == null || rebuilt.equals("shaders")) seedRefused = false;
            if (!state.playable()) {
                replace(Screen.DATA);
                return;
            }
            String[] stages = SetupService.status.stages;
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
            getContentResolver();
            // The current Inputs object is captured, so the worker checks the same session even if
            // the field is replaced meanwhile.
            Inputs session = inputs;
            worker.execute(() -> {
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
            // The result is deliberately not cleared here. The error screen reads it through
            // lastResult.
            replace(Screen.ERROR);
        }
    }

    private void fitDiagram(String text) {
        // the diagram gets whatever height the rest of the pane leaves, within its bounds
        int width = Theme.u(592);
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View[] laid = {detailTitle, detailText, detailFacts, detailConstraint, detailNote};
        int beside = 0;
        // Each visible sibling is measured at the fixed width with unbounded height, margins
        // included. Gone views take no space.
        for (View child : laid) {
            if (child.getVisibility() == View.GONE) continue;
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    unbounded);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            beside += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        int space = Theme.u(602) - beside;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) detailDiagram.getLayoutParams();
        // The height is clamped between 90 units and the smaller of the diagram's wanted height
        // and the leftover space. Example: if the siblings take 560 units, only 42 are left, so
        // the diagram still gets 90 and the pane may overflow.
        lp.height = Math.max(Theme.u(90), Math.min(Theme.u(Diagram.height(text)), space));
        detailDiagram.setLayoutParams(lp);
    }

    private void folderAction() {
        if (!SaveMirror.enabled(this)) {
            pickMirror();
            return;
        }
        String state = SaveMirror.status(this).state;
        // A conflict skips the options list and goes straight to resolving it.
        if ("conflict".equals(state)) {
            inspectConflict();
            return;
        }
        List<Object[]> options = new ArrayList<>();
        if ("incomplete".equals(state)) {
            // Each option is laid out as tag, title, detail, a flag, then the action. The flag is
            // true only for turning the folder off.
            options.add(new Object[] {
                    "folder:replace", "Replace the folder's copy",
                    "Upload this device's saves; the folder's copy is backed up here first",
                    false, (Runnable) () -> {
                // Each action first leaves the choice screen with back(), then acts from the
                // screen underneath.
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

    private int folderColor() {
        if (!SaveMirror.enabled(this)) return -5000289;
        String state = SaveMirror.status(this).state;
        // These three states share one colour, conflict gets another, and every other enabled
        // state uses the default.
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

    private String folderText() {
        if (!SaveMirror.enabled(this)) return "Off";
        String state = SaveMirror.status(this).state;
        if ("unavailable".equals(state)) return "Save folder unavailable";
        if ("incomplete".equals(state)) return "Incomplete · kept your saves";
        if ("conflict".equals(state)) return "Needs a choice";
        // Every other state, including "error", shows the folder name and the last sync time.
        return Strings.folderValue(SaveMirror.folderName(this), SaveMirror.syncedAt(this));
    }

}
