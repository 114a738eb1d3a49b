package com.torvovik.totk.setup;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SetupActivity extends Activity implements SetupService.Listener {

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL,
        ERROR, INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT,
        LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS,
        SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    // Re-renders the home or data screen once DataSize has a result.
    private final Runnable sizeChanged = () -> {
        // A late post can arrive after the UI is gone or the activity is destroyed, and must not
        // touch views then.
        if (!ui || isDestroyed()) return;
        // Only these two screens show the data size, so other screens skip the extra render.
        if (screen == Screen.HOME || screen == Screen.DATA) render();
    };
    /**
     * Posting to the main looper makes render() run on the UI thread, whichever thread invokes
     * this callback.
     */
    private final Runnable sizeKnown = () -> main.post(sizeChanged);

    private boolean busy;
    private boolean modsBusy;
    private boolean noteOk;
    /** When set, the shaders row shows the shaders as not built. */
    private boolean seedRefused;

    private String note = "";
    private SaveMirror.Result conflict;   // the pending conflict shown by conflictScreen()

    // Detail panel views; dataDetail() fills them for the focused row.
    private TextView detailTitle;
    private TextView detailText;
    private Diagram detailDiagram;
    private TextView detailConstraint;
    private LinearLayout detailFacts;
    private View detailNote;
    // Header status chip.
    private Widgets.Chip statusChip;
    private View primary;                 // initial-focus of the current screen

    // Rows of the settings and data screens, keyed by id.
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.Row> dataRows = new HashMap<>();

    /**
     * Declining only goes back. Nothing is restored unless the first option is chosen.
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
     * Shows the pending conflict. With no conflict set, a placeholder result lets the screen still
     * render.
     */
    private void conflictScreen() {
        header("save", "Saves", 3, "Both copies changed");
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
        // Deciding later only goes back. The conflict field is left as it is.
        listRow(panel, "conflict:later", "Decide later", "Nothing is copied until you choose", 80.0F, 0.0F)
                .setOnClickListener(v -> back());
        // Focus starts on the newer copy.
        primary = result.folderTime > result.liveTime ? folder : device;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }

    private void controls() {
        header("controls", "Controls & audio", 0, null);
        Widgets.Panel panel = panel(80.0F, 186.0F, 1040.0F, 720.0F, false, 28.0F, 28.0F);
        String[] ids = {"buttons", "rumble", "motion", "audio_latency", "game_language"};
        for (String id : ids) settingRow(panel, id);
        detailPanel();

        primary = settingRows.get("buttons");
        // Runs after every row is in settingRows, so each row gets its current value.
        refreshSettings();

        prompts(prompt("Y", "Defaults", v -> defaults()), prompt("A", "Change", v -> selectFocused()), backPrompt(), startPrompt());
    }

    /**
     * Gives a per-value weight for a setting. Any value not named takes the last branch:
     * frame_rate "30" gives 2, and render_res "1920x1080" gives 3. Unknown keys give 0. Value must
     * not be null for keys that compare it, but the sharpness keys ignore it.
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

    private void data() {
        // The chip state follows noteOk. An empty note shows no chip text.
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
        // dataBytes() is -1 while the size is still being read. The screen renders again once it
        // is known.
        String total = installed ? Strings.size(dataBytes()) + " \u00b7 verified" : "Not installed";
        Widgets.Row installedRow = dataRow(column, "installed", "Installed game", setupLabel, total, installed ? -2078648 : -1856171, null);
        boolean mounted = StorageLocation.available(this);
        StorageLocation.Volume volume = mounted ? StorageLocation.current(this) : null;
        // There are three cases: the location is unavailable, it is available but has no current
        // volume, or it has a volume with free space.
        String storageLabel = !mounted
                ? StorageLocation.label(this) + " \u00b7 not available"
                : volume == null
                        ? StorageLocation.label(this)
                        : Strings.storageValue(volume.name, volume.free);
        View.OnClickListener changeStorage = v -> {
            // Storage cannot change while the setup service or another operation is running.
            if (SetupService.status.running || busy) return;
            // A move is allowed when storage is missing, nothing is done yet, or the install is
            // complete. A partly finished setup shows a note instead.
            if (!mounted || !state.anyDone() || installed) go(Screen.STORAGE);
            else showNote("Finish setup before moving the game data.");
        };
        dataRow(column, "storage", "Storage", "Where the game data is kept",
                storageLabel, mounted ? -2078648 : -2065830, changeStorage);
        boolean second = SettingsStore.secondaryDisplay(this);
        boolean companionDone = state.done("companion");
        // seedRefused makes the row show the shaders as not built, even when the stage is done.
        boolean shadersDone = state.done("shaders") && !seedRefused;
        boolean warriors = ArtPolicy.used("warriors");
        // The companion row exists only when ArtPolicy.used("warriors"). Otherwise it is null,
        // which the check below relies on.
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
        if (companion != null) {
            // A dimmed row ignores clicks (see dataRow), so both stages stay locked until
            // installed and while busy.
            companion.dimmed(!installed || busy);
            gameControl(companion, "Preparing game data", () -> buildStage("companion", false));
        }
        shaders.dimmed(!installed || busy);
        gameControl(shaders, "Preparing shaders", () -> buildStage("shaders", false));

        // The custom driver counts as present only when this file exists. The saved name is used
        // only for display and defaults to "driver.so".
        File custom = gameFile("driver.so");
        String driverName = Inputs.prefs(this).getString("driverName", "driver.so");
        Widgets.Row driver = dataRow(column, "driver", "Graphics driver",
                "The bundled Turnip build, or a Turnip .zip / .so you choose",
                custom.isFile()
                        ? "Custom driver \u00b7 " + driverName + " \u00b7 " + Strings.bytes(custom.length())
                        : "Bundled",
                custom.isFile() ? -1856171 : -2078648,
                v -> pickDriver());
        Widgets.Row drivers = dataRow(column, "driver-reset", "Use the bundled driver",
                "Removes the custom driver file", "", Theme.TEXT3,
                v -> resetDriver());
        driver.dimmed(!mounted);
        // There is nothing to reset without a custom driver file.
        drivers.dimmed(!mounted || !custom.isFile());
        gameControl(driver, "Changing the driver", this::pickDriver);
        gameControl(drivers, "Changing the driver", this::resetDriver);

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
        String recoveryKey;
        String recoveryLabel;
        String recoveryFact;
        String recoveryValue;
        int recoveryColor;
        View.OnClickListener recoveryAction;
        // Lost access is checked before plain unavailability, so the more specific fix is offered.
        // The key also picks the text in dataDetail().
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
        // This reads as busy || (nothing done && no "extracted" && no ".import"). So the row is
        // dimmed while busy, or when there is nothing to delete.
        deletion.dimmed(busy || !state.anyDone() && !gameFile("extracted").exists()
                && !gameFile(".import").exists());
        gameControl(deletion, "Deleting game data", () -> go(Screen.CONFIRM_DELETE));
        detailPanel();
        // The data screen's detail panel has no note.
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
            // Removing first keeps a single pending timeout, however many renders happen while the
            // read is pending. Without it, each render would queue another post.
            main.removeCallbacks(sizeChanged);
            // The post fires just after DataSize's timeout. If timeoutMs were 2000, it would fire
            // at 2100 ms.
            main.postDelayed(sizeChanged, DataSize.timeoutMs + 100L);
        }
        return size;
    }

    private void dataDetail(String id) {
        // The detail views are null until detailPanel() has built them. Focus before that is
        // ignored.
        if (detailTitle == null) return;
        // The facts, diagram and constraint are cleared first, so nothing from the previously
        // focused row remains.
        detailFacts.removeAllViews();
        detailDiagram.setVisibility(View.GONE);
        detailConstraint.setVisibility(View.GONE);
        InstallState state = InstallState.read(this);
        Widgets.Row row = dataRows.get(id);
        // An id with no row gives an empty title rather than failing.
        detailTitle.setText(row == null ? "" : row.label.getText());
        switch (id) {
            case "installed":
                detailText.setText("The game data imported from your own files: rewritten game code, the game's data image and its index, fonts and the shader seed, plus optional second-screen art. The import was checked against the pinned digests of version 1.3.0.");
                // Only the core stages are listed. Optional art is not among them.
                for (String stage : InstallState.CORE)
                    fact(Strings.stage(stage), state.done(stage) ? "done" : "Not prepared");
                // This may schedule another render while the size is still being read.
                fact("Storage", Strings.size(dataBytes()));
                break;
            case "storage":
            case "again":
                detailText.setText("Where the imported game data lives. Internal storage is the app's own storage: the fastest place, and nothing else on the device can change it. An SD card frees room on the device. A folder you choose (on internal storage or a card) needs All files access. Moving copies everything, checks it again in the new place, and only then removes the old copy. Saves always stay on the device.");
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
                // "Off in totk.env" takes precedence over any folder.
                if (mods.off) fact("Used from", "Off in totk.env");
                else if (mods.folder != null) fact("Used from", Strings.modsUsed(mods.from, mods.folder));
                if (!mods.problem.isEmpty()) fact("Status", Strings.modsProblem(mods.problem));
                if (mods.importUnused) fact("Imported mods", Strings.modsUnused(mods.from));
                ModImport.Summary summary = mods.summary;
                // Without a summary, only the source and status facts above are shown.
                if (summary == null) break;
                if (!mods.layout.isEmpty()) fact("Listed by", Strings.modsLayout(mods.layout));
                fact("Game files", summary.files + " \u00b7 " + Strings.bytes(summary.bytes));
                if (summary.patches > 0) fact("Code patches", summary.patches + " \u00b7 checked and applied at start");
                if (!summary.modules.isEmpty()) fact("Code modules", summary.modules.size() + " \u00b7 not loaded by this port");
                if (!summary.source.isEmpty()) fact("Imported from", summary.source);
                break;
            // "delete" has no case of its own, so it and any other unknown id land here.
            default:
                detailText.setText("Removes the imported game data from this device. Saves, menu settings and a custom driver stay. To play again you will need your files and to run setup again.");
                break;
        }
        // Only the two buildable stages record errors. The stored error text is preferred over the
        // text mapped from the code.
        if ((id.equals("companion") || id.equals("shaders"))
                && !state.errorCode(id).isEmpty()) {
            detailConstraint.setText(state.errorText(id).isEmpty()
                    ? Strings.error(state.errorCode(id)) : state.errorText(id));
            detailConstraint.setVisibility(View.VISIBLE);
        }
    }

    private Widgets.Row dataRow(LinearLayout parent, String id, String title,
                                String detail, String status, int statusColor,
                                View.OnClickListener action) {
        // The view tag is "data:" plus the id, which keeps data rows apart from other rows.
        Widgets.Row row = listRow(parent, "data:" + id, title, detail, 76.0F, 8.0F);
        // An empty status adds no value view.
        if (!status.isEmpty()) row.value(rowText(status, statusColor));
        row.setOnClickListener(view -> {
            // A dimmed row, or one with no action, does nothing on click.
            if (!row.dimmed() && action != null) action.onClick(view);
        });
        row.setOnFocusChangeListener((view, focused) -> {
            // Focus, not click, drives the detail panel, so moving through the list updates it.
            if (focused) dataDetail(id);
        });
        // An id already in the map is replaced by the newest row.
        dataRows.put(id, row);
        return row;
    }

}
