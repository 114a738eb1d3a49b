package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.GameLaunch;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED,
        HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE,
        SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }


    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Inputs inputs;
    private Settings settings;
    private Screen screen;
    private String tab = "performance";
    private String note = "";
    private List<SaveManager.Slot> liveSlots;
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private Widgets.SlotGrid slotGrid;
    private TextView detailTitle;
    private TextView detailText;
    private Diagram detailDiagram;
    private TextView detailConstraint;
    private View detailNote;
    private LinearLayout detailFacts;
    private Widgets.Chip statusChip;
    private TextView statusLine;
    private String detailId = "";
    private boolean sharingDetails;

    /** Fills the detail panel for the focused entry on the saves screens. */
    private void savesFocus(String id) {
        // Does nothing when the current screen has no detail panel.
        if (detailTitle == null) return;
        // "folder" and "sync" share one view, as do "export" and "import"; every other id shows
        // the backups view.
        switch (id) {
            case "folder":
            case "sync":
                // The slot grid is only shown by showSlots, so every other view hides it.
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
                    // Any state not listed here is shown as "Ready".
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
                // A missing slot list shows an empty grid.
                showSlots("Your saves", explanation, liveSlots == null ? new ArrayList<>() : liveSlots);
                return;
            default:
                slotGrid.setVisibility(android.view.View.GONE);
                detailFacts.removeAllViews();
                detailTitle.setText("Backups");
                detailText.setText("The ten newest copies of your saves, made automatically before an "
                        + "import, a restore or an update from the save folder. Restoring one backs up "
                        + "the current saves first.");
                fact("Backups", Strings.backupCount(backupList.size()));
                // The first entry is treated as the newest backup.
                if (!backupList.isEmpty()) {
                    fact("Newest", Strings.date(backupList.get(0).created) + " · "
                            + Strings.reason(backupList.get(0).reason));
                }
        }
    }

    /** Short label for the detected display setup. */
    private String screenChip() {
        // 1 and 2 get their own labels; any other value reads as one screen.
        int state = SettingsStore.secondScreen(this);
        if (state == 1) return "Second screen detected";
        if (state == 2) return "External display · companion off";
        return "One screen";
    }

    // Decoration seed for each screen (and graphics tab).
    private int seed() {
        switch (screen) {
            case HOME: return 7;
            case GRAPHICS:
                // Each graphics tab gets its own seed: performance 11, picture 23, anything else
                // 31.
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
            // Setup screens such as welcome, route, files and updates share this seed.
            default: return 41;
        }
    }

    /** Activates the focused control. */
    private void selectFocused() {
        View focused = getCurrentFocus();
        // Does nothing when no view holds focus.
        if (focused != null) focused.performClick();
    }

    // Setting row with click activating and the detail panel shown on focus.
    private void settingRow(LinearLayout page, String id) {
        // The sharpness row is labelled from the FSR key but is stored in settingRows under
        // "sharpness".
        String key = id.equals("sharpness") ? "sharpness_fsr" : id;
        Widgets.Row row = listRow(page, "opt:" + id, Strings.optionLabel(key),
                Strings.optionHint(key), 92, Settings.option(key).tab.equals("performance") ? 6 : 18);
        // Lets a touch focus the row, so the detail panel follows touch as well as D-pad focus.
        row.setFocusableInTouchMode(true);
        if (id.equals("sharpness")) {
            row.value(new Widgets.Slider(this, row, percent -> {
                // The key is read at change time, not captured, because it follows the currently
                // chosen upscaler. Slider moves are dropped while the row is dimmed or no upscaler
                // is set.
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
            row.adjust(direction -> { settings.step(id, direction); changed(); });
            // A click steps the value forward by one, the same as adjusting right.
            row.setOnClickListener(view -> row.step(1));
        }
        row.setOnFocusChangeListener((view, focused) -> {
            if (focused) showDetail("opt:" + id);
        });
        settingRows.put(id, row);
    }

    /**
     * Returns true only when settings were requested from outside the in-game task, a secondary
     * display is in use and the game is running. In that case settings open through the game
     * launch instead and this activity closes without animation, so the caller must stop there.
     */
    private boolean settingsOverGame(Intent intent) {
        if (!intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
                || intent.getBooleanExtra("com.torvovik.totk.setup.IN_GAME_TASK", false)) {
            return false;
        }
        if (!SettingsStore.secondaryDisplay(this)
                || InstallState.gameState(this).state != GameLock.State.GAME) return false;
        GameLaunch.startSettings(this);
        finish();
        overridePendingTransition(0, 0);
        return true;
    }

    private Widgets.Chip setupHeader(String name) {
        return header("data", name, 2, "Nothing is uploaded");
    }

    private Widgets.Panel setupMain() {
        return panel(590, 186, 1250, 720, true, 50, 44);
    }

    /**
     * Builds a plain-text report of the last failed setup off the main thread and offers it
     * through the share sheet. Repeat taps, and taps while setup is running, are ignored until the
     * report is delivered.
     */
    private void shareDetails() {
        if (sharingDetails || SetupService.status.running) return;
        sharingDetails = true;
        // Re-render so the busy state shows before the worker starts.
        render();
        worker.execute(() -> {
            JSONObject result = SetupService.lastResult(this);
            Inputs sources = Inputs.load(this);
            String routeName = sources.route;
            File destination = StorageLocation.gameDir(this);
            // Every source URI, display name and resolved file path goes here, so scrub and build
            // can strip them from the message and the shared text.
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
                    // Incremented before appending, so sources are numbered from 1 within each
                    // role.
                    ordinal++;
                    report.append("Source ").append(role).append('[').append(ordinal).append("]: ")
                            .append(direct != null ? "direct path"
                                    : "provider authority " + input.uri.getAuthority())
                            .append("; extension ").append(SetupDetails.extension(input.name))
                            .append("; bytes ").append(direct != null ? direct.length() : input.size)
                            .append('\n');
                }
                // A role with no items still gets a line, so an unselected source is visible in
                // the report.
                if (ordinal == 0) report.append("Source ").append(role).append(": not selected\n");
            }
            // Longest first, so a path is scrubbed before any shorter part of it.
            pathEvidence.sort((a, b) -> Integer.compare(b.length(), a.length()));
            String error = SetupService.failure(result.optString("stage"), result.optString("code"),
                    SetupDetails.scrub(result.optString("message"), pathEvidence));
            report.append("Result JSON: ").append(error).append('\n');
            String details = SetupDetails.build(report.toString(), destination, result.optString("stage"),
                    pathEvidence);
            // The flag is cleared before the screen check so it never stays stuck; if the activity
            // is gone or has left the error screen, the chooser is not opened.
            main.post(() -> {
                sharingDetails = false;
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
     * 192 px glyph: a full-size filled circle (radius 96), with the 360-unit emblem scaled to 160
     * px and offset by 16 px, giving 16 + 160 + 16 = 192 so it sits centered.
     */
    private static Bitmap shortcutGlyph() {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Theme.INK);
        canvas.drawCircle(96, 96, 96, paint);
        // save/restore keeps the translate and scale from touching anything drawn after the
        // emblem.
        canvas.save();
        canvas.translate(16, 16);
        canvas.scale(160f / 360f, 160f / 360f);
        Widgets.Emblem.draw(canvas, paint, 360);
        canvas.restore();
        return bitmap;
    }

    /** Fills the detail panel for a focused setting row or preset. */
    private void showDetail(String id) {
        if (detailTitle == null) return;
        detailId = id;
        detailFacts.removeAllViews();
        String between = null;
        if (id.startsWith("preset:")) {
            // 7 is the length of "preset:".
            String profile = id.substring(7);
            detailTitle.setText(Strings.presetName(profile));
            detailText.setText(Strings.presetText(profile));
            detailDiagram.setVisibility(View.GONE);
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
            if (profile.equals(Settings.profile(detected))) {
                between = Settings.profileKnown(detected)
                        ? "Recommended for this device (" + detected + ")"
                        : "Default for untested devices: the lightest preset (" + detected + ")";
            }
        } else {
            // Any id without the "preset:" prefix is taken to start with the four-character
            // "opt:".
            String key = id.substring(4);
            // The single sharpness row stands for whichever sharpness key the current upscaler
            // uses, falling back to the FSR key when there is none.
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
                    // Any rate other than "30" works only with frame generation off.
                    fact("Works with", !value.equals("30") ? Strings.valueName("frame_gen", "off")
                            + " frame generation" : "every option");
                    break;
                case "frame_gen":
                    fact("Added latency", Strings.addedLatency(key, value));
                    fact("Works with", "30 fps only");
                    // "lsfg" without the imported file falls back to the built-in interpolation,
                    // so the constraint line says so.
                    if ("lsfg".equals(value) && !LsfgImport.target(getFilesDir()).isFile()) {
                        between = "Import Lossless.dll under Game data; until then the built-in interpolation is used";
                    }
                    break;
                case "duo_map":
                case "duo_left":
                    fact("Applies", "when the game starts");
                    if (!settings.get("second_screen").equals("on")) between = "Needs Second screen on";
                    break;
                case "sharpness_fsr":
                case "sharpness_sgsr":
                    fact("Applies", "when the game starts");
                    if (settings.sharpnessKey() == null) {
                        between = "Needs an upscaler (FSR 1 or Snapdragon GSR)";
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
                    if (key.equals("overlay")) between = "Cycles Off → FPS → Full until the game closes.";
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
                    // "low" is 10 ms and "safe" is 40 ms; any other value is shown as 20 ms.
                    fact("Sound buffer", value.equals("low") ? "10 ms" : value.equals("safe") ? "40 ms" : "20 ms");
                    break;
                case "console_mode":
                    // Docked targets up to 1920 × 1080; anything else up to 1280 × 720.
                    fact("Game targets", value.equals("docked") ? "up to 1920 × 1080" : "up to 1280 × 720");
                    break;
                case "native_hud":
                    if (settings.get("console_mode").equals("docked") && value.equals("on")) {
                        between = "Docked mode uses the game's HUD";
                    }
                    break;
                case "gpu_feed":
                    fact("Works with", "Frame generation off");
                    if (settings.frameGen()) {
                        between = "Set by frame generation";
                    }
                    break;
                case "rumble":
                    fact("Strength",
                            value.equals("0") ? Strings.valueName(key, value) : value + " % of the game's rumble");
                    break;
            }
        }
        // The constraint line is hidden entirely when no rule applies, rather than left blank.
        detailConstraint.setText(between == null ? "" : between);
        detailConstraint.setVisibility(between == null ? View.GONE : View.VISIBLE);
        if (detailNote != null) detailNote.setVisibility(View.VISIBLE);
        if (detailDiagram.getVisibility() == View.VISIBLE) {
            // Only reached for "opt:" ids, because presets hide the diagram. The sharpness row is
            // fitted as sharpness_fsr whichever sharpness key is active.
            fitDiagram(id.substring(4).equals("sharpness") ? "sharpness_fsr" : id.substring(4));
        }
    }

    private void showNote(String value) {
        // The note is kept so a later render shows it too. It updates the status chip in place
        // when one exists, else recolors the status line, and only re-renders when neither exists.
        note = value;
        if (statusChip != null) statusChip.set(3, value);
        else if (statusLine != null) {
            statusLine.setText(value);
            statusLine.setTextColor(0xFFE3AD55);
        } else render();
    }

    /** Shows the given save slots in the detail panel. */
    private void showSlots(String title, String text, List<SaveManager.Slot> slots) {
        // Clears facts and shows the slot grid; savesFocus hides it again for the other entries.
        if (detailTitle == null) return;
        detailFacts.removeAllViews();
        detailTitle.setText(title);
        detailText.setText(text);
        slotGrid.setVisibility(android.view.View.VISIBLE);
        slotGrid.set(cells(slots));
    }

}
