package com.torvovik.totk.setup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One activity draws every setup and menu screen onto a single board. The screen field picks what
 * render() builds, and go() moves between screens while keeping a back history.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {

    private static final String[] TABS = {"performance", "picture", "screen"};
    /** Marker for restoreFocus: put focus on the screen's primary control. */
    private static final Object PRIMARY = new Object();

    /** What to run once the game is closed, or null. */
    private Runnable blockedAction;
    private Widgets.Board board;
    private Widgets.Action closeGameAction;
    private boolean closingGame;
    private String gameError;
    private TextView gameNotice;
    private int importFiles;
    private List<SaveManager.Slot> liveSlots;
    private boolean migrationAsked;
    private boolean noteOk;
    private View primary;
    private boolean pulledChip;
    private Object restoreFocus;
    private Screen screen;
    private boolean seedRefused;
    private Settings settings;
    private boolean setupFinished;
    private Widgets.Toggle skipToggle;
    private Widgets.Chip statusChip;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Screen> history = new ArrayDeque<>();

    private String tab = "performance";
    private String note = "";

    /** Tag of the control that had focus when a screen was left. */
    private final Map<Screen, Object> focusMemory = new HashMap<>();

    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private String importSource = "";

    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();

    /** Whether the running game owns the data, and what to say instead. */
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    /** Controls that need the game closed before they act. */
    private final List<View> gameControls = new ArrayList<>();
    private String blockedNeed = "Installing";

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

    private void gameBanner() {
        // The banner appears only when something on this screen is gated by the game lock and the
        // game is not free.
        if (gameControls.isEmpty() && blockedAction == null) return;
        if (gameState.free()) return;
        // With no action picked yet, the wording comes from the screen. Focusing a gated control
        // overwrites both the action and the wording.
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
        // On the files screen, closing the game with nothing else chosen continues on to the
        // updates screen.
        if (blockedAction == null && screen == Screen.FILES) {
            blockedAction = () -> go(Screen.UPDATES);
            blockedNeed = "Installing";
        }
        updateGameNotice();
    }

    /**
     * Routes a control through the game lock while the game is running. Each control is wired only
     * once, even across repeated calls. Later calls only dim it, or undim it once the game is
     * free.
     */
    private void gameControl(View control, String need, Runnable action) {
        if (!gameState.free()) {
            if (!gameControls.contains(control)) {
                // A row already dimmed, or a disabled control, was greyed for some other reason.
                // It is left alone, so it is never registered or rerouted here.
                if (control instanceof Widgets.Row && ((Widgets.Row) control).dimmed()) return;
                if (!control.isEnabled()) return;
                gameControls.add(control);
                // The existing focus listener is wrapped rather than replaced, so focus side
                // effects such as detail panels keep working.
                View.OnFocusChangeListener real = control.getOnFocusChangeListener();
                control.setOnFocusChangeListener((v, g) -> {
                    if (real != null) real.onFocusChange(v, g);
                    if (g && !gameState.free()) {
                        blockedAction = action;
                        blockedNeed = need;
                        updateGameNotice();
                    }
                });
                // This replaces any click listener set earlier. While the game runs, a click only
                // acts when needGameClosed returns true for the given need and action.
                control.setOnClickListener(v -> {
                    // Clicks are ignored while a close is already under way, so the action cannot
                    // be queued twice.
                    if (closingGame) return;
                    if (needGameClosed(need, action)) action.run();
                });
            }
            // Rows dim through their own state. Any other view is faded to 42% alpha, and the
            // other branch restores it to full alpha.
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

    private void go(Screen next) {
        // A pending action must survive the navigation that happens while the game is closing.
        // Only outside a close is it dropped.
        if (!closingGame) blockedAction = null;
        // Prompt screens are never pushed to history, so going back from the screen after a prompt
        // skips the prompt.
        boolean prompt = screen == Screen.CONFIRM_DELETE || screen == Screen.CHOICE
                || screen == Screen.SAVE_IMPORT || screen == Screen.SAVE_CONFLICT;
        // Re-entering the same screen records no history entry. Focus is remembered only for
        // tagged controls.
        if (screen != null && screen != next && !prompt) {
            history.push(screen);
            // Remember the focused control so coming back can restore it.
            View current = getCurrentFocus();
            if (current != null && current.getTag() != null) {
                focusMemory.put(screen, current.getTag());
            }
        }
        // The finished-setup layout of the graphics screen lasts only until another screen is
        // shown.
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }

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
        // The tab widget ids differ from the TABS names ("perf" against "performance"). Tab state
        // always holds the TABS name.
        String[] tabIds = {"perf", "picture", "screen"};
        String[] labels = new String[]{"Performance", "Picture", "Screen"};
        for (int t = 0; t < TABS.length; t++) {
            String id = TABS[t];
            Widgets.Tab tab = new Widgets.Tab(this, tabIds[t], labels[t], v -> {
                // Clicking the tab already shown does not re-render, so focus stays put.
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
            String recommended = SettingsStore.soc();
            // A preset is marked as recommended only when the SoC profile is known. Otherwise no
            // card is marked.
            String pick = Settings.profileKnown(recommended)
                    ? Settings.profile(recommended) : null;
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

        // The panel always ends at y 906: its height is 550 on the performance tab and 720 on the
        // others.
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
            // Focus falls back to the balanced card when the preset in use has no card.
            primary = presetCards.get(presetCards.containsKey(currentChoice)
                    ? currentChoice : "balanced");
            Widgets.Action begin = new Widgets.Action(this, "Start game", true, v -> startGame());
            begin.setTag("start");
            board.put(begin, 1100f, 886f, -1f, -1f, 1, 1);
        } else {
            // Every tab adds at least four keys, so the first key always exists.
            primary = settingRows.get(settingKeys.get(0));
        }
        refreshSettings();
        // The picture tab's sliders are adjusted with the d-pad. The other tabs change a value
        // with A.
        prompts(prompt("Y", "Defaults", v -> defaults()),
                prompt(tab.equals("picture") ? "dpad" : "A",
                        tab.equals("picture") ? "Adjust" : "Change", v -> selectFocused()),
                backPrompt(), startPrompt());
    }

    private static boolean hasGamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are skipped, so only a physical gamepad or d-pad counts.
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
        // With no chip text, no chip is placed and the method returns null.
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
        // Lost permission is checked only when the folder is unavailable. It selects the wording
        // and makes Start open the access settings.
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
        // Chips are laid out two per line. For example, five chips give lines of 2, 2 and 1. Later
        // chips in a line get a 12 left margin, and later lines a 12 top margin.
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
            // When permission is lost the item stays undimmed, so a click reaches
            // openAccessSettings.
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
            // A missing volume dims Start, and homeItem then swallows its clicks.
            begin.dimmed(!folderOk && !allFiles);
        }
        homeItem(items, "home:graphics", "gfx", "Graphics",
                Strings.graphicsSummary(settings), v -> {
                    tab = "performance";
                    go(Screen.GRAPHICS);
                }, 88f, 8f);
        homeItem(items, "home:controls", "controls", "Controls & audio",
                Strings.controlsSummary(settings), v -> go(Screen.CONTROLS), 88f, 8f);
        // Saves not yet loaded (null) show as zero saves, with 0 as the newest time.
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
        // Default size: rows are 104 tall with a gap of 10. The main menu uses 88 and 8, and its
        // last item has no gap.
        return homeItem(into, id, icon, label, detail, action, 104f, 10f);
    }

    private Widgets.Row homeItem(LinearLayout into, String id, String icon, String label,
                                 String detail, View.OnClickListener action,
                                 float height, float under) {
        Widgets.Row item = new Widgets.Row(this, label, detail, 30f, 19f).icon(icon, 62f, 30f);
        item.setTag(id);
        item.setOnClickListener(v -> {
            // Dimmed items ignore clicks while still able to take focus.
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

        // A weight-1 spacer pushes the two choices to the bottom of the card.
        card.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
        Widgets.Row replace = listRow(card, "import:replace", "Replace my saves",
                "Import this save set", 86f, 10f);
        replace.labelColor(0xFFE3AD55);
        // While the game is running, gameControl replaces this click listener, so the import waits
        // for the game to close.
        replace.setOnClickListener(v -> confirmImport());
        gameControl(replace, "Replacing saves", this::confirmImport);
        Widgets.Row keep = listRow(card, "import:keep", "Keep my saves",
                "Nothing is changed", 86f, 0f);
        keep.setOnClickListener(v -> discardImport());

        savesDetail();
        showSlots(Strings.importFound(importSlots.size()), slotsLine(importSlots), importSlots);
        // Focus starts on the choice that changes nothing, so a stray A press cannot overwrite
        // saves.
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()),
                prompt("B", "Back", v -> discardImport()));
    }

}
