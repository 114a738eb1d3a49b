/*
 * Companion screen view that mirrors the running game's state and draws a HUD from game art and
 * live RGBA8 captures read from native code. While the view is attached to a window and its source
 * is enabled, a repeating 50 ms task pulls detail values from the DataSource into the model. It
 * then polls the minimap, objective and left-HUD captures into reused byte buffers and bitmaps,
 * hands those bitmaps to the asset holder, and invalidates the view. Taps are mapped into a
 * 1240x1080 layout space and either switch header tabs or, on the ledger tab, toggle settings that
 * are saved to SharedPreferences.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torvovik.totk.BifrostBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AoC companion overlay: loads {@link WarriorsAssetHarvester} art, polls native RGBA8 captures,
 * and draws match HUD, minimap RT, left-side HUD, and objective ribbon.
 */
public final class WarriorsCompanionView extends View implements CompanionScreen {

    private static final String PREFS = "warriors_companion";
    private static final long POLL_MS = 50L;

    private final DataSource source;
    private final WarriorsCompanionModel model = new WarriorsCompanionModel();
    private final WarriorsCompanionDraw draw = new WarriorsCompanionDraw();
    private final WarriorsAssetHarvester art = new WarriorsAssetHarvester();

    /**
     * Reused output arrays that source.warriorsDetail fills on each tick before they are passed to
     * model.update, so polling allocates nothing.
     */
    private final int[] ints = new int[WarriorsCompanionModel.DETAIL_INTS];
    private final float[] flts = new float[WarriorsCompanionModel.DETAIL_FLOATS];

    // Live minimap RT / small objective / left HUD capture (RGBA8)
    private static final int MINIMAP_MAX_BYTES = 768 * 768 * 4;
    private static final int OBJ_MAX_BYTES = 1152 * 288 * 4;
    private static final int LHUD_MAX_BYTES = 640 * 1440 * 4;
    private final byte[] minimapBytes = new byte[MINIMAP_MAX_BYTES];
    private final byte[] objBytes = new byte[OBJ_MAX_BYTES];
    /** Softened copy of the native objective frame that is uploaded to the bitmap. */
    private final byte[] objCropBytes = new byte[OBJ_MAX_BYTES];
    private final byte[] lhudBytes = new byte[LHUD_MAX_BYTES];
    /**
     * Slots 0 and 1 receive width and height from the native call, and slots 3 and 4 receive the
     * candidate count and index; slot 2 is zeroed here whenever the minimap is reset or cycled.
     */
    private final int[] minimapMeta = new int[5];
    private final int[] objMeta = new int[4];
    private final int[] lhudMeta = new int[4];
    private Bitmap minimapBmp;
    private Bitmap objBmp;
    private Bitmap lhudBmp;
    /**
     * Cleared whenever a stream mode changes or preferences load, so that the next poll pushes
     * every slot's mode to native code once.
     */
    private boolean streamModesPushed;

    private boolean attached;
    /**
     * Starts at -1 so the first state from onGameState is applied unless its key happens to be -1.
     */
    private long lastStateKey = -1L;
    /**
     * Holds the overlay mode that was active before the corner HUD took over, so it can be
     * restored when the HUD is toggled off or the view detaches; only values above 0 are used for
     * restoring.
     */
    private int priorOverlayMode = -1;
    private long lastDevMs;
    private static final long DEV_STAT_MS = 1000L;

    /**
     * Reschedules itself every POLL_MS while attached; clearing attached or removing the callback
     * ends the loop after the current run.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!attached) return;
            tickFrame(SystemClock.uptimeMillis());
            postDelayed(this, POLL_MS);
        }
    };

    /**
     * Preferences load before the cached art so the saved toggles and stream modes are in the
     * model before the first draw, and the art flags are synced before a background rescan is
     * started.
     */
    public WarriorsCompanionView(Context context, DataSource source) {
        super(context);
        this.source = source;
        model.gameKind = WarriorsCompanionModel.GAME_AOC;
        loadPrefs(context);
        art.loadCached(context);
        syncArtFlags();
        triggerArtRescan();
        setBackgroundColor(0xFF000000);
        setFocusable(false);
    }

    /**
     * Pack a native objective frame into a softened strip bitmap.
     */
    private Bitmap cropObjective(byte[] bytes, int w, int h) {
        // The bitmap is only recreated when the capture size changes, so a steady stream reuses
        // one bitmap.
        if (objBmp == null || objBmp.getWidth() != w || objBmp.getHeight() != h) {
            objBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        int rowStride = w * 4;
        for (int y = 0; y < h; y++) {
            int rowOff = y * rowStride;
            // Rows are packed tightly at w*4 bytes, so the source and destination offsets are the
            // same; objCropBytes is the same size as objBytes, so any frame that passed the
            // caller's size check fits.
            softenObjectiveRow(bytes, rowOff, objCropBytes, rowOff, w, y, h);
        }
        objBmp.copyPixelsFromBuffer(ByteBuffer.wrap(objCropBytes, 0, w * h * 4));
        return objBmp;
    }

    private void cycleRt() {
        // Native code advances to the next render-target candidate and returns its index; the
        // capture slot is then zeroed and the minimap is repolled at once so the tap shows the new
        // candidate without waiting for the next tick.
        model.minimapCandIdx = CompanionNative.warriorsMinimapCycle();
        minimapMeta[2] = 0;
        pollNativeMinimap();
    }

    private void cycleStream(SharedPreferences sp, int slot) {
        // Out-of-range slots are ignored, so rows 7 to 9 of the status panel can only reach slots
        // 0 to STREAM_COUNT-1.
        if (slot < 0 || slot >= WarriorsCompanionModel.STREAM_COUNT) return;
        model.streamMode[slot] = WarriorsCompanionModel.nextStreamMode(model.streamMode[slot]);
        sp.edit().putInt("stream_mode_" + slot, model.streamMode[slot]).apply();
        streamModesPushed = false;
    }

    private boolean handleHeaderTap(float x, float y) {
        int tab = WarriorsCompanionLayout.headerTabAt(x, y);
        if (tab < 0) return false;
        model.selectTab(tab);
        // Capture is re-enabled only while in game with no movie playing and the host not paused,
        // the same rule pollNativeMinimap uses.
        CompanionNative.warriorsMinimapEnable(
                model.inGame && !model.moviePlaying && !model.hostPaused);
        if (source != null) source.page(tab);
        return true;
    }

    private boolean handleStatusTap(float x, float y) {
        int row = WarriorsCompanionLayout.statusRowAt(x, y);
        if (row < 0) return false;
        SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (row == 0) {
            toggleCornerHud(sp);
        } else if (row == 1) {
            toggleStickLights(sp);
        } else if (row == 2) {
            toggleStickSync(sp);
        } else if (row == 3) {
            model.toggleAutoDim();
            sp.edit().putBoolean("auto_dim", model.autoDim).apply();
        } else if (row == 4) {
            cycleRt();
        } else if (row == 5) {
            triggerArtRescan();
        } else if (row == 6) {
            art.clearCache(getContext());
            syncArtFlags();
        } else if (row >= 7 && row <= 9) {
            cycleStream(sp, row - 7);
        } else {
            return false;
        }
        return true;
    }

    private void loadPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        model.devOnStatus = sp.getBoolean("dev_on_status", true);
        model.autoDim = sp.getBoolean("auto_dim", true);
        model.stickLights = sp.getBoolean("stick_lights", true);
        BifrostBridge.setEnabled(model.stickLights);
        model.stickSync = sp.getBoolean("stick_screen_sync", true);
        BifrostBridge.syncScreenBrightness = model.stickSync;
        for (int s = 0; s < WarriorsCompanionModel.STREAM_COUNT; s++) {
            int m = sp.getInt("stream_mode_" + s, 0);
            // Saved modes outside 0 to 2 fall back to 0, which keeps a corrupt or stale preference
            // from reaching native code.
            model.streamMode[s] = m < 0 || m > 2 ? 0 : m;
        }
        streamModesPushed = false;
    }

    private void pollNativeMinimap() {
        // When there is nothing to capture, native capture is turned off and all three live
        // bitmaps are dropped, so the draw code stops showing stale frames.
        if (!model.inGame || model.moviePlaying || model.hostPaused) {
            CompanionNative.warriorsMinimapEnable(false);
            minimapMeta[2] = 0;
            objMeta[2] = 0;
            lhudMeta[2] = 0;
            art.setMinimap(null);
            art.setObjective(null);
            art.setLeftHud(null);
            return;
        }
        CompanionNative.warriorsMinimapEnable(true);
        pushStreamModes();
        // The objective and left HUD are still polled when the minimap stream is not routed here,
        // since each stream checks its own routing.
        if (!model.onSecond(WarriorsCompanionModel.STREAM_MINIMAP)) {
            minimapMeta[2] = 0;
            art.setMinimap(null);
            pollNativeObjective();
            pollNativeLeftHud();
            return;
        }
        int state = CompanionNative.warriorsMinimap(minimapBytes, minimapMeta);
        int w = minimapMeta[0];
        int h = minimapMeta[1];
        model.minimapW = w;
        model.minimapH = h;
        model.minimapCandCount = minimapMeta[3];
        model.minimapCandIdx = minimapMeta[4];
        // If the state is not 1 but the size is still valid, the bitmap from the last good frame
        // stays in place; only a size of zero or less clears it.
        if (state == 1 && w > 0 && w <= 768 && h > 0 && h <= 768 && w * h * 4 <= minimapBytes.length) {
            if (minimapBmp == null || minimapBmp.getWidth() != w || minimapBmp.getHeight() != h) {
                minimapBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            minimapBmp.copyPixelsFromBuffer(ByteBuffer.wrap(minimapBytes, 0, w * h * 4));
            art.setMinimap(minimapBmp);
        } else if (w <= 0 || h <= 0) {
            minimapMeta[2] = 0;
            art.setMinimap(null);
        }
        pollNativeObjective();
        pollNativeLeftHud();
    }

    private void pushStreamModes() {
        if (streamModesPushed) return;
        for (int s = 0; s < WarriorsCompanionModel.STREAM_COUNT; s++) {
            CompanionNative.warriorsStreamMode(model.streamMode[s], s);
        }
        streamModesPushed = true;
    }

    /** Real phone battery percent for the DEV dump (-1 when unavailable). */
    private int readBatteryPct() {
        try {
            // Any runtime failure or a missing service yields -1, which updateLocalDevStats treats
            // as unreadable and skips.
            BatteryManager bm = (BatteryManager)
                    getContext().getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    /** Process RSS in MiB via /proc/self/statm (-1 on failure). */
    private static long readRssMb() {
        try (BufferedReader r = new BufferedReader(
                new FileReader("/proc/self/statm"))) {
            String line = r.readLine();
            if (line == null) return -1;
            // The second field of statm is the resident page count; with 4096-byte pages, 51200
            // pages gives 51200*4096/1048576 = 200 MiB.
            String[] p = line.trim().split("\\s+");
            if (p.length < 2) return -1;
            long pages = Long.parseLong(p[1]);
            return pages * 4096L / (1024L * 1024L);
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Copy one native objective row while fading the top/bottom and left edges
     * and dimming near-black pixels; color is scaled down with the reduced alpha.
     */
    private static void softenObjectiveRow(
            byte[] src, int srcRow, byte[] dst, int dstRow, int w, int y, int h) {
        // Vertical fade over 10 rows at each end: y=0 gives 0, so the top and bottom rows become
        // fully clear, y=4 gives 100, y=9 gives 225, and with h=288 the row y=278 gives 225 again;
        // all middle rows use 255, meaning no fade.
        int scale = y < 10 ? y * 25 : (y >= h - 10 ? (h - 1 - y) * 25 : 255);
        for (int x = 0; x < w; x++) {
            int sp = srcRow + x * 4;
            int dp = dstRow + x * 4;
            int a = src[sp + 3] & 0xFF;
            // Fully clear pixels are written as zeros because objCropBytes is reused and would
            // otherwise keep the previous frame's bytes.
            if (a == 0) {
                dst[dp] = 0;
                dst[dp + 1] = 0;
                dst[dp + 2] = 0;
                dst[dp + 3] = 0;
                continue;
            }

            int r = src[sp] & 0xFF;
            int g = src[sp + 1] & 0xFF;
            int b = src[sp + 2] & 0xFF;
            int outA = a;
            // Pixels whose brightest channel is below 24 keep about 44% of their alpha, so a=255
            // becomes 111.
            if (Math.max(r, Math.max(g, b)) < 24) {
                outA = (a * 112) >> 8;
            }

            // Left-edge fade over 16 columns; x=15 gives 240. The stronger of the edge and row
            // fades wins through the min.
            int edgeL = x < 16 ? x * 16 : 255;
            int factor = Math.min(edgeL, scale);
            if (factor < 255) {
                outA = (outA * factor) >> 8;
            }
            // Color is scaled by the same ratio as the alpha. For example, a=200, r=100 at x=8 in
            // a middle row gives factor 128, outA=100 and r=50.
            if (outA < a) {
                r = r * outA / a;
                g = g * outA / a;
                b = b * outA / a;
            }
            dst[dp] = (byte) r;
            dst[dp + 1] = (byte) g;
            dst[dp + 2] = (byte) b;
            dst[dp + 3] = (byte) outA;
        }
    }

    private void pollNativeObjective() {
        if (!model.onSecond(WarriorsCompanionModel.STREAM_OBJECTIVE)) {
            objMeta[2] = 0;
            art.setObjective(null);
            return;
        }
        int state = CompanionNative.warriorsObjective(objBytes, objMeta);
        int w = objMeta[0];
        int h = objMeta[1];
        int osw = objMeta[3];
        model.objectiveW = w;
        model.objectiveH = h;

        // A zero in slot 3 clears the objective even when the frame itself is valid, while a bad
        // state or size leaves the last good objective in place.
        if (osw == 0) { art.setObjective(null); return; }
        if (state == 1 && w > 0 && w <= 1152 && h > 0 && h <= 288 && w * h * 4 <= objBytes.length) {
            art.setObjective(cropObjective(objBytes, w, h));
        }
    }

    private void pollNativeLeftHud() {
        if (!model.onSecond(WarriorsCompanionModel.STREAM_HUD)) {
            lhudMeta[2] = 0;
            art.setLeftHud(null);
            return;
        }
        int state = CompanionNative.warriorsLeftHud(lhudBytes, lhudMeta);
        int w = lhudMeta[0];
        int h = lhudMeta[1];
        int sw = lhudMeta[3];
        model.leftHudW = w;
        model.leftHudH = h;
        // Same rule as the objective: zero in slot 3 clears the HUD, and an invalid frame keeps
        // the previous bitmap.
        if (sw == 0) { art.setLeftHud(null); return; }
        if (state == 1 && w > 0 && w <= 640 && h > 0 && h <= 1440 && w * h * 4 <= lhudBytes.length) {
            if (lhudBmp == null || lhudBmp.getWidth() != w || lhudBmp.getHeight() != h) {
                lhudBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            lhudBmp.copyPixelsFromBuffer(ByteBuffer.wrap(lhudBytes, 0, w * h * 4));
            art.setLeftHud(lhudBmp);
        }
    }

    /**
     * Rebuilds the model's availability flags from whatever the asset holder holds at the moment;
     * it is called after every poll and after each art load or clear.
     */
    private void syncArtFlags() {
        model.hasBackdrop = art.backdrop() != null;
        model.hasFilter = art.filter() != null;
        model.hasGlyph = art.glyph() != null;
        model.hasBorders = art.borderSide() != null || art.borderEdge() != null || art.borderFrieze() != null;
        model.hasLiveMinimap = art.minimap() != null;
        model.hasLiveObjective = art.objective() != null;
        model.hasLiveLeftHud = art.leftHud() != null;
        model.assetSource = art.source();
    }

    private void triggerArtRescan() {
        // Candidate folders go from the environment-provided data dir to the app's external and
        // internal files dirs; entries are null when the environment variable or external storage
        // is absent.
        String env = System.getenv("TOTK_DATA_DIR");
        File data = (env != null && !env.isEmpty()) ? new File(env) : null;
        File ext = getContext().getExternalFilesDir(null);
        File[] dirs = {
                data != null ? new File(data, "romfs") : null,
                data,
                ext != null ? new File(ext, "extracted/hwaoc130/romfs") : null,
                ext,
                getContext().getFilesDir(),
        };
        // When the harvest finishes, the flags are refreshed and a redraw is requested so the new
        // art appears.
        art.harvestFromGameDirsAsync(getContext(), dirs, model.gameKind, () -> {
            syncArtFlags();
            invalidate();
        });
    }

    private void tickFrame(long now) {
        String detail = source != null ? source.warriorsDetail(ints, flts) : null;
        // Without detail data only the orbit animation advances, so the view keeps moving while
        // the source has nothing new.
        if (detail != null) {
            model.update(ints, flts, detail, now);
        } else {
            model.updateOrbit(now);
        }
        // Copied every tick so changes made through BifrostBridge elsewhere show up in the status
        // panel.
        model.stickLights = BifrostBridge.enabled;
        model.stickSync = BifrostBridge.syncScreenBrightness;
        model.screenBrightnessPct = BifrostBridge.lastScreenPct;
        pollNativeMinimap();
        // lastDevMs starts at 0, so the first tick at least a second after boot fills the stats,
        // and later ticks refresh them at most once per second.
        if (now - lastDevMs >= DEV_STAT_MS) {
            lastDevMs = now;
            updateLocalDevStats();
        }
        syncArtFlags();
        invalidate();
    }

    private void toggleCornerHud(SharedPreferences sp) {
        model.devOnStatus = !model.devOnStatus;
        sp.edit().putBoolean("dev_on_status", model.devOnStatus).apply();
        if (model.devOnStatus) {
            // Called with -1, the return value is taken as the current mode and remembered before
            // the overlay is set to 0; when toggled off, the remembered mode is restored, or 2 if
            // none was above 0.
            int prior = CompanionNative.setOverlayMode(-1);
            if (prior > 0) priorOverlayMode = prior;
            CompanionNative.setOverlayMode(0);
        } else {
            CompanionNative.setOverlayMode(priorOverlayMode > 0 ? priorOverlayMode : 2);
        }
    }

    private void toggleStickLights(SharedPreferences sp) {
        model.stickLights = !model.stickLights;
        sp.edit().putBoolean("stick_lights", model.stickLights).apply();
        BifrostBridge.setEnabled(model.stickLights);
    }

    private void toggleStickSync(SharedPreferences sp) {
        model.stickSync = !model.stickSync;
        BifrostBridge.syncScreenBrightness = model.stickSync;
        sp.edit().putBoolean("stick_screen_sync", model.stickSync).apply();
    }

    private void updateLocalDevStats() {
        model.devBuildTag = "AoC Native  (01002B00111A2000)";
        // MEM: process RSS from /proc/self/statm. BAT: phone battery via
        // BatteryManager. SCR: system brightness pushed to the sticks.
        // Each line is shown only when its value is readable.
        long rssMb = readRssMb();
        int bat = readBatteryPct();
        StringBuilder sb = new StringBuilder();
        // An RSS of 0 is hidden along with -1; the MAP line is always added, so the text is never
        // empty.
        if (rssMb > 0) sb.append("MEM  ").append(rssMb).append(" MiB RSS\n");
        if (bat >= 0) sb.append("BAT  ").append(bat).append("%\n");
        if (BifrostBridge.lastScreenPct >= 0) {
            sb.append("SCR  ").append(BifrostBridge.lastScreenPct).append("% -> STICKS\n");
        }
        sb.append("MAP  ").append(model.minimapLabel())
                .append(" (").append(model.rtCandLabel()).append(")");
        model.devOverlayText = sb.toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The current overlay mode is saved on attach and restored on detach when the corner HUD
        // is on, so the native overlay returns to its earlier mode when this screen goes away.
        priorOverlayMode = CompanionNative.setOverlayMode(-1);
        if (model.devOnStatus && priorOverlayMode > 0) CompanionNative.setOverlayMode(0);
        CompanionNative.warriorsMinimapEnable(model.activeTab() == WarriorsCompanionModel.TAB_TACTICAL);
        if (source != null && source.enabled()) {
            // Removing first ensures that a repeated attach cannot leave two poll loops running.
            removeCallbacks(pollTask);
            postDelayed(pollTask, POLL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(pollTask);
        CompanionNative.warriorsMinimapEnable(false);
        art.setMinimap(null);
        art.setObjective(null);
        art.setLeftHud(null);
        // Bitmaps are dropped so a later attach recreates them at whatever size the captures then
        // have.
        minimapBmp = null;
        objBmp = null;
        lhudBmp = null;
        if (model.devOnStatus && priorOverlayMode > 0) CompanionNative.setOverlayMode(priorOverlayMode);
        if (source != null) source.warriorsAbort();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawAll returns true while something is still animating, and then the next frame is
        // requested.
        boolean anim = draw.drawAll(canvas, model,
                art.backdrop(), art.filter(), art.glyph(),
                art.borderFrieze(), art.borderEdge(), art.borderSide(),
                art.minimap(), art.objective(), art.leftHud(),
                getWidth(), getHeight(), SystemClock.uptimeMillis());
        if (anim) postInvalidateOnAnimation();
    }

    @Override
    public void onGameState(CompanionState state) {
        // A null state is replaced by a default state; a state whose key matches the last one is
        // ignored to avoid redundant redraws.
        if (state == null) state = new CompanionState();
        long key = state.key();
        if (key == lastStateKey) return;
        lastStateKey = key;
        model.status = state.status;
        model.inGame = state.inGame;
        model.hostPaused = state.menuOpen;
        model.updateOrbit(SystemClock.uptimeMillis());
        invalidate();
    }

    @Override
    public View view() {
        return this;
    }

    @Override
    public int page() {
        return model.activeTab();
    }

    @Override
    public void setPage(int p) {
        // Pages are clamped to 0 or 1. Unlike a header tap, this does not report the page back to
        // the source.
        p = Math.max(0, Math.min(1, p));
        if (p != model.activeTab()) {
            model.selectTab(p);
            CompanionNative.warriorsMinimapEnable(model.inGame && !model.moviePlaying && !model.hostPaused);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN acts, but every event is consumed so the gesture stays with this view.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return true;
        // Map the touch into the 1240x1080 reference layout space
        float scale = Math.min(w / 1240f, h / 1080f);
        float dx = (w - 1240f * scale) * 0.5f + model.orbitDx();
        float dy = (h - 1080f * scale) * 0.5f + model.orbitDy();
        float x = (event.getX() - dx) / scale;
        float y = (event.getY() - dy) / scale;
        if (x < 0f || y < 0f || x > 1240f || y > 1080f) {
            return true;
        }
        // Header tabs are checked before touchBlocked, so tabs stay usable even while other taps
        // are blocked.
        if (handleHeaderTap(x, y)) {
            performClick();
            invalidate();
            return true;
        }
        if (model.touchBlocked()) return true;
        if (model.activeTab() == WarriorsCompanionModel.TAB_LEDGER && handleStatusTap(x, y)) {
            performClick();
            invalidate();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
