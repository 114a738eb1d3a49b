package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener 
{
    /**
     * The index of each role sets its picker request code (100 + 2 * index), so reordering or
     * inserting roles changes which code maps to which role.
     */
    private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Save work runs on its own single thread, so exports and mirror syncs run one at a time and
     * never queue behind file inspection on the other worker.
     */
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();

    private Screen screen;
    private boolean ui;
    private boolean uiStarted;
    private boolean folderForSetup;
    private boolean folderMoving;
    private long folderNeed;
    private Inputs inputs;
    private Widgets.Board board;
    private View primary;
    private JSONObject inspection;
    private UpdateInstaller updater;
    private boolean inspecting;
    private boolean started;
    private boolean closingGame;
    private Runnable afterPermission;
    private Runnable blockedAction;
    private String gameError;
    private List<SaveManager.Slot> liveSlots;
    private boolean pendingAsked;
    private boolean saveBusy;
    private String note = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        boolean settings = getIntent().getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false);
        gameError = getIntent().getStringExtra("com.torvovik.totk.setup.GAME_ERROR");
        // Each hand-off check may take over the intent; the first one that does ends onCreate
        // before any UI is built.
        if (reuseMenuTask(getIntent())) return;
        if (settingsOverGame(getIntent())) return;
        if (moveSettingsToMain(getIntent())) return;
        if (returnToRunningGame(getIntent())) return;
        // The menu is skipped only when every condition holds; any error, settings or update
        // request, running job or storage problem shows the UI instead.
        if (gameError == null
            && !settings
            && !getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)
            && pendingUpdate() == null
            && !SetupService.status.running
            && !SetupService.jobActive(this)
            && InstallState.read(this).playable()
            && SettingsStore.skipMenu(this)
            && StorageLocation.available(this)
            && !StorageLocation.migrationPending(this, true))
		{
            if (!SaveMirror.enabled(this)) 
			{
                launchGame();
                return;
            }
            // The mirror sync runs off the main thread; only a "conflict" result stops the direct
            // launch and opens the conflict screen.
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
        // A plain launch is retried as a settings request on a copy, so the activity's own intent
        // keeps its original extras.
        if (!settings && moveSettingsToMain(new Intent(getIntent()).putExtra("com.torvovik.totk.setup.SETTINGS", true))) return;
        showUi();
    }

    private void usePickedFolder(Uri uri)
    {
        // Fields are copied before the worker starts because the main thread may change them while
        // the folder is resolved.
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
                File target = StorageLocation.folderTarget(new File(path));
                String refusal = StorageLocation.folderProblem(this, target);
                if (refusal == null)
                {
                    volume = StorageLocation.folder(this, target);
                    // Only a resolved volume clears the problem; an accepted folder that yields no
                    // volume still shows a note, with an empty problem.
                    if (volume != null) problem = null;
                }
                else
                {
                    problem = refusal;
                }
            }
            // volume.dir is read only when problem is null, which happens only after a volume was
            // found.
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
        // A null slot list counts as no saves, with zero as the newest time.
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

    private void writeExport(Uri uri)
    {
        ContentResolver resolver = getContentResolver();
        String name = Inputs.describe(resolver, uri).name;
        // saveBusy stays set from here until the result is posted back on the main thread.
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
                // Non-validation failures carry an empty code and pass the exception message
                // instead.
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
	{
        int code = event.getKeyCode();
        // Without the UI, every key goes to the default handling.
        if (!ui) return super.dispatchKeyEvent(event);
        // Button A is passed on as D-pad center so the focused view handles it as a click.
        if (code == KeyEvent.KEYCODE_BUTTON_A) 
		{
            return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()));
        }
        // Actions fire on release, and only if the press was not cancelled.
        boolean up = event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
        switch (code) 
		{
            case KeyEvent.KEYCODE_BUTTON_B:
                if (up) 
				{
                    // On the install screen B cancels the job instead of navigating back.
                    if (screen == Screen.INSTALL) cancelPressed(); else back();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // Shoulder buttons act once per press (repeats ignored) and only on the graphics
                // screen, but are always consumed.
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
            case 900:
                if (data.getData() != null) installDriver(data.getData());
                return;
            case 909:
            case 910:
                if (data.getData() != null) installMods(data.getData(), requestCode == 910);
                return;
            case 911:
                if (data.getData() != null) installLsfg(data.getData());
                return;
            case 902:
                if (data.getData() != null) writeExport(data.getData());
                return;
            case 903:
            case 904:
                if (data.getData() != null) stageImport(data.getData(), requestCode == 904);
                return;
            case 905:
                if (data.getData() != null) useMirror(data.getData());
                return;
            case 906:
                if (data.getData() != null) usePickedFolder(data.getData());
                return;
            // This is consumed here so it never reaches the picker decoding below.
            case 907:
                return;
            default:
                break;
        }
        // File pickers: 100 + 2 * role index, plus one when a whole folder was picked.
        int pick = requestCode - 100;
        // For example, code 107 gives pick 7, role index 3 ("update") and a folder pick; code 106
        // is the same role as separate files.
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
            // Every picked URI is kept, including extras later dropped for single-file roles.
            Inputs.keep(resolver, uri);
        }
        // inspecting stays true until the described inputs are posted back and cleared on the main
        // thread.
        inspecting = true;
        updateFiles();
        worker.execute(() ->
        {
            List described = new ArrayList<>();
            if (folder)
            {
                // A folder pick reads only the first URI and lists its children for the role.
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
                inputs.set(resolver, role, described, uris);
                // The old inspection no longer matches the new inputs, so it is discarded.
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
        super.onConfigurationChanged(configuration);
        completeSettingsMove();
        if (ui) render();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // This is computed before setIntent and before this intent can show the UI, so it reflects
        // whether the UI was already open; cold settings hand-offs never reopen.
        boolean reopen = ui && !intent.getBooleanExtra("com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF", false);
        setIntent(intent);
        if (moveSettingsToMain(intent)) return;
        if (!ui && intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)) showUi();
        if (returnToRunningGame(intent)) return;
        // A settings request resets to the top screen only when no install, game close or blocked
        // action is in progress.
        if (reopen && intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false) && screen != Screen.INSTALL
                && !closingGame && blockedAction == null)
        {
            replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        }
        String error = intent.getStringExtra("com.torvovik.totk.setup.GAME_ERROR");
        if (error != null)
        {
            gameError = error;
            // When the UI is already up, only the home screen re-renders to show the error.
            if (!ui) showUi();
            else if (screen == Screen.HOME) render();
        }
        if (intent.getBooleanExtra("com.torvovik.totk.setup.UPDATE", false))
        {
            if (!ui) showUi();
            requestedUpdate();
            return;
        }
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && ui)
        {
            // A launcher relaunch clears the flag so the pending update is offered again.
            pendingAsked = false;
            offerPendingUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The stored action is cleared whatever the code, and runs for 901 without checking the
        // grant results.
        Runnable action = this.afterPermission;
        this.afterPermission = null;
        if (requestCode == 901 && action != null) action.run();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        completeSettingsMove();
        if (ui) refreshGameState();
        if (ui) updateInstallResult();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        started = true;
        startUi();
        requestedUpdate();
    }

    @Override
    public void onStatus()
    {
        // Status updates are ignored unless the install screen is showing.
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
        started = false;
        cancelClose();
        // Only what startUi set up is undone, and the flag is cleared so a repeated stop does
        // nothing.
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
        cancelClose();
        if (updater != null) updater.dispose();
        // Inspection work is interrupted, while queued save work is allowed to finish.
        worker.shutdownNow();
        saveWorker.shutdown();
        super.onDestroy();
    }

    private enum Screen
    {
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
}
