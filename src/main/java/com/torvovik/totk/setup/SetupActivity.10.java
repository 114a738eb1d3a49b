package com.torvovik.totk.setup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
  private enum Screen {
    WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR, SAVES,
    BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
  }

  private static final String[] TABS = {"performance","picture","screen"};
  /**
   * This is a sentinel for restoreFocus that means the screen's primary view.
   */
  private static final Object PRIMARY = new Object();

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Install checks and save work use separate single-thread executors, so each runs serially
   * without waiting on the other.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
  private final ArrayDeque<Screen> history = new ArrayDeque<>();
  private Screen screen;
  private Inputs inputs;
  private Settings settings;
  private Object restoreFocus;
  private boolean ui, uiStarted, started, syncing, startAfterSync, seedRefused;
  private boolean closingGame, saveBusy;
  private String tab = "performance", note = "", importSource = "";
  private View primary;
  private TextView detailTitle, detailText, detailConstraint, storageText;
  private Widgets.StorageBar storageBar;
  private LinearLayout detailFacts;
  private Diagram detailDiagram;
  private View detailNote;
  private boolean noteOk, pulledChip;
  private UpdateInstaller updater;
  private List<SaveManager.Slot> importSlots = new ArrayList<>();
  private File importStaged;
  private int importFiles;
  private Widgets.Chip statusChip;

  private void startUi() {
    // This needs both started and ui to be set, and it runs once only. Whichever of the two
    // arrives last triggers it.
    if (!started || !ui || uiStarted) return;
    uiStarted = true;
    SetupService.listen(this); onStatus(); main.postDelayed(refresh, 500);
    // Saves are mirrored automatically only on the home, saves and welcome screens.
    if (screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME) syncMirror(false);
    if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
        || screen == Screen.SETUP_STORAGE) render();
    StorageManager manager = getSystemService(StorageManager.class);
    // Volume callbacks run on the main executor, so the handler can touch views.
    if (manager != null) manager.registerStorageVolumeCallback(getMainExecutor(), volumeChanged);
  }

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
      // The service is not running, yet a move job is still recorded, so the move was cut off. The
      // job is dropped and the data is repaired instead of the move resuming.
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
          // Clearing the result stops the screen choice below from reading a finished move as an
          // install error.
          result = new JSONObject();
      }
      // Order matters: a running install wins, then a pending start after art, then a move note,
      // an interrupted job, a result and the install state.
      if (SetupService.status.running) screen = Screen.INSTALL;
      else if (result.has("ok") && Inputs.prefs(this).getBoolean("startAfterArt", false)) screen = Screen.INSTALL;
      else if (moveNote != null) { history.push(state.installed() ? Screen.HOME : Screen.WELCOME); screen = Screen.DATA; }
      else if (SetupService.jobActive(this)) screen = Screen.INTERRUPTED;
      else if (result.has("ok") && !result.optBoolean("ok") && state.installed()
          && "companion".equals(result.optString("stage"))) {
            // A failed companion stage on an installed game is cleared and shown as home, not as
            // an error.
            SetupService.clearResult(this); screen = Screen.HOME;
      } else if (result.has("ok") && !result.optBoolean("ok")) screen = Screen.ERROR;
      else if (!state.installed() && StorageLocation.available(this)) { if (!inputs.route.isEmpty() && !inputs.items.isEmpty()) { history.push(Screen.WELCOME); history.push(Screen.ROUTE); screen = Screen.FILES; } else screen = Screen.WELCOME; }
      else screen = Screen.HOME;
      loadSaves();
      // Art is only refreshed when no app update is waiting.
      if (screen == Screen.HOME && pendingUpdate() == null) updateOutdatedArt(state);
      pulledChip = SaveMirror.takePulled(this);
      if (moveNote != null) { note = moveNote; noteOk = moveResult; }
      // This is posted so finished runs after the render and startUi calls below.
      if (screen == Screen.INSTALL && !SetupService.status.running && result.has("ok")) main.post(this::finished);
      render(); startUi(); offerPendingUpdate();
      updateInstallResult();
  }

  private static String slotsLine(List<SaveManager.Slot> slots) {
    // A null or empty list both read as no saves.
    if (slots != null && !slots.isEmpty()) {
      return Strings.slotCount(slots.size()) + " \u00b7 newest " + Strings.date(SaveManager.newest(slots));
    }
    return "No saves yet";
  }

  private void stageImport(Uri uri, boolean folder) {
    // If the game must close first, the same import is retried later through the callback and this
    // call stops.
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
      // These are effectively final copies so the main-thread lambda can capture the results.
      int files = selection == null ? 0 : selection.files.size();
      String failure = error;
      List<SaveManager.Slot> found = slots;
      main.post(() -> {
        // The busy flag is cleared on the main thread on both the failure and success paths.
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

  private String[] stageList() {
    String[] stages = SetupService.status.stages;
    // A running job's own stage list takes precedence. Otherwise the list is the core stages plus
    // the paired ones, and companion is included only when the "warriors" art is used.
    if (stages != null) return stages;
    List<String> list = new ArrayList<>(Arrays.asList(InstallState.CORE));
    for (String stage : InstallState.PAIR) {
      // Every paired stage except companion is always included.
      if (!"companion".equals(stage) || ArtPolicy.used("warriors")) list.add(stage);
    }
    return list.toArray(new String[0]);
  }

  private void startAppUpdate() {
    String pending = pendingUpdate();
    // There is nothing to do without a pending update, and a second installer never starts while
    // one exists.
    if (pending == null || updater != null) return;
    if (SetupService.status.running) { showNote("Finish preparing the game before updating the app."); return; }
    // When the game is still running, it is asked to close, and the update is retried through the
    // callback.
    if (!needGameClosed("Updating the app", this::startAppUpdate)) { closeGame(); return; }
    updater = new UpdateInstaller(this, new UpdateInstaller.Listener() {
      @Override public void changed() {
        // Installer callbacks can arrive after the activity is destroyed.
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

  private void startGame() {
    if (closingGame) return;
    if (SetupService.status.running) {
      // While the service runs, play can only start from the install screen.
      if (screen == Screen.INSTALL) playNow();
    } else if (StorageLocation.available(this) && InstallState.read(this).playable()) {
      // Launch waits for the save sync. startAfterSync records the request.
      if (syncing) { startAfterSync = true; showNote("Syncing\u2026"); return; }
      launchGame();
    }
  }

  private void startMigration() {
    worker.execute(() -> {
      StorageLocation.Volume internal = null;
      for (StorageLocation.Volume volume : StorageLocation.volumes(this)) {
        // With several private volumes, the last one listed becomes the target.
        if (volume.kind == StoragePaths.Kind.PRIVATE) internal = volume;
      }
      long peek = DataSize.peek();
      // Measured size plus headroom, or a fixed estimate when it is unknown.
      long need = peek > 0L ? peek + 500000000L : 13719230892L;
      StorageLocation.Volume target = internal;
      main.post(() -> {
        // Without a private volume, the migration silently does nothing.
        if (target == null) return;
        if (target.free < need) { showNote("Not enough space \u00b7 " + Strings.volumeLine(target.free, need)); return; }
        chooseVolume(target, false, true, need);
      });
    });
  }

  private Widgets.Prompt startPrompt() {
    Widgets.Prompt prompt = prompt("+", "Start game", view -> startGame());
    // The prompt is disabled when the game is not playable or a seed was refused.
    prompt.setEnabled(InstallState.read(this).playable() && !seedRefused);
    return prompt;
  }

  private void startSetup(String[] stages) {
    if (!needGameClosed("Installing", () -> startSetup(stages))) return;
    if (!needsInputs(stages)) { launchService(stages); return; }
    getContentResolver();
    // The inputs are captured here, so the background check uses the set that was current when
    // setup started.
    Inputs current = inputs;
    worker.execute(() -> {
      List<String> unreadable = current.unreadableRoles(this, InstallState.read(this));
      main.post(() -> {
        if (unreadable.isEmpty()) launchService(stages);
        else lostAccess(unreadable);
      });
    });
  }

  private void storage(boolean setup) {
    List<StorageLocation.Volume> volumes = StorageLocation.volumes(this);
    InstallState state = InstallState.read(this);
    boolean available = StorageLocation.available(this);
    boolean moving = !setup && available && state.installed();
    boolean granted = FileAccess.granted();
    File current = StorageLocation.gameDir(this);
    // When not moving, -1 forces the fixed estimate below.
    long installed = moving ? dataBytes() : -1L;
    // Installed size plus headroom, or a fixed estimate before installing.
    long need = installed > 0L ? 500000000L + installed : 13719230892L;
    StorageLocation.Volume recommended = null;
    for (StorageLocation.Volume volume : volumes) {
      // The recommended volume is the first one in list order with enough free space.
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
    // The count includes the folder card. Four or more cards use the compact size, for example
    // three volumes plus the folder gives height 114 and gap 12.
    int count = volumes.size() + 1;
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
          view -> chooseVolume(volume, setup, moving, need));
      card.setTag("volume:" + volume.dir.getPath());
      card.stateWidth(300.0F);
      // The in-use mark only appears when moving, never during setup.
      if (inUse && !setup) card.state("\u2713 In use", -2078648, null);
      else if (fits) {
        if (volume == recommended) card.state("Recommended", -2078648, null);
        else card.state("Choose", -5000289, null);
      } else card.state("Not enough space", -2065830, null);
      panel.addView(card, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, i == 0 ? 30.0F : gap, 0.0F, 0.0F));
      if (moving && !inUse && fits) gameControl(card, "Moving game data", () -> chooseVolume(volume, setup, true, need));
      if (first == null) first = card;
      // Focus goes to the recommended volume during setup and to the current one otherwise. The
      // first match wins.
      if (primary == null && (setup ? volume == recommended : inUse)) primary = card;
    }
    Widgets.Card folder = new Widgets.Card(this, "data", "A folder you choose", "On internal storage or the SD card",
        view -> chooseFolder(setup, moving, need));
    folder.setTag("volume:folder");
    folder.stateWidth(300.0F);
    folder.state(granted ? "Choose" : "Needs All files access", granted ? -5000289 : -1856171, null);
    // The folder card takes the top margin of a first card when no volumes are listed.
    panel.addView(folder, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, volumes.isEmpty() ? 30.0F : gap, 0.0F, 0.0F));
    if (moving) gameControl(folder, "Moving game data", () -> chooseFolder(setup, true, need));
    // Focus falls back to the first volume card, or to the folder card when there are no volumes.
    Widgets.Card fallback = first == null ? folder : first;
    // During setup the access row sits in the main panel, otherwise among the detail facts.
    Widgets.Row access = listRow(setup ? panel : detailFacts, "access", "All files access",
        "Optional \u00b7 open your game files directly, keep game data in any folder", 76.0F, 0.0F);
    access.value(rowText(granted ? "Allowed" : "Off \u00b7 Allow", granted ? -2078648 : -1856171));
    access.setOnClickListener(view -> openAccessSettings());
    if (setup) ((LinearLayout.LayoutParams) access.getLayoutParams()).topMargin = Theme.u(gap);
    if (primary == null) primary = fallback;
    prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
  }

  private void storageLine(LinearLayout parent, float top) {
    LinearLayout line = Widgets.row(this);
    line.addView(Theme.text(this, "Storage", false, 19.0F, -5000289));
    line.addView(storageBar = new Widgets.StorageBar(this),
        Widgets.margins(new LinearLayout.LayoutParams(0, Theme.u(12.0F), 1.0F), 22.0F, 0.0F, 22.0F, 0.0F));
    line.addView(storageText = Theme.text(this, "", false, 19.0F, -5000289));
    parent.addView(line, Widgets.margins(Widgets.size(-1.0F, -2.0F), 0.0F, top, 0.0F, 0.0F));
  }

  private String summary(String role) {
    List<Inputs.Item> items = inputs.get(role);
    if (items.isEmpty()) return "Not chosen";
    if (items.size() == 1) {
      Inputs.Item item = items.get(0);
      return item.name + (item.size >= 0L ? " \u00b7 " + Strings.bytes(item.size) : "");
    }
    List<String> names = new ArrayList<>();
    // Parts are numbered from 1 with a non-breaking space. For romfs the order shown is the join
    // order.
    for (int i = 0; i < items.size(); i++) names.add((i + 1) + ".\u00a0" + items.get(i).name);
    return Strings.parts(items.size(), Inputs.total(items))
        + (role.equals("romfs") ? ", joined in this order: " : " \u2014 ") + String.join("  ", names);
  }

  private void switchTab(int step) {
    // Two modulo steps keep a negative step in range. For example, from "performance" (index 0)
    // with step -1, (-1 % 3 + 3) % 3 = 2 selects "screen". An unknown tab gives index -1, so step
    // 1 lands on index 0.
    tab = TABS[((Arrays.asList(TABS).indexOf(tab) + step) % TABS.length + TABS.length) % TABS.length];
    restoreFocus = PRIMARY;
    render();
  }

  private void syncMirror(boolean requested) {
    // The syncing flag keeps syncs from overlapping, and a sync already in progress absorbs the
    // new request.
    if (!SaveMirror.enabled(this) || syncing) return;
    // Only user-requested syncs need the game closed. Automatic syncs from startUi run regardless.
    if (requested && !needGameClosed("Synchronizing saves", () -> syncMirror(true))) return;
    syncing = true;
    if (requested) saveNote("Syncing\u2026", true);
    saveWorker.execute(() -> {
      SaveMirror.Result result = SaveMirror.sync(this, true);
      main.post(() -> synced(result, requested));
    });
  }
}
