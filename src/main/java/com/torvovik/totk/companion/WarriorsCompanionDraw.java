package com.torvovik.totk.companion;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Draws the companion surface from {@link WarriorsCompanionModel}. Everything
 * is laid out on a 1240x1080 logic plane and scaled uniformly to fit the
 * target surface.
 */
public final class WarriorsCompanionDraw {

    static final float LOGIC_W = 1240f;
    static final float LOGIC_H = 1080f;
    /**
     * Opacity below about one 8-bit alpha step (0.004 * 255 ≈ 1) counts as invisible, and drawing
     * at that level is skipped.
     */
    private static final float VIS_EPS = 0.004f;

    /** Overdraw margin beyond the logic plane for full-screen fills. */
    private static final float BLEED = 400f;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imgPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint tintPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint texPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect dstRect = new Rect();
    private final RectF dstF = new RectF();
    private final Path clipPath = new Path();
    private final Path diamondPath = new Path();
    private final WarriorsCompanionLayout.Scene scene =
            new WarriorsCompanionLayout.Scene();

    /** SRC_IN tints for the edge, side-bar and frieze art. */
    private final PorterDuffColorFilter filterTint =
            new PorterDuffColorFilter(0xd8020508, PorterDuff.Mode.SRC_IN);
    private final PorterDuffColorFilter sideTint =
            new PorterDuffColorFilter(0xb85ce6c4, PorterDuff.Mode.SRC_IN);
    private final PorterDuffColorFilter friezeTint =
            new PorterDuffColorFilter(0x665ce6c4, PorterDuff.Mode.SRC_IN);
    /** Tints for the header glyph (active / idle). */
    private final PorterDuffColorFilter navOnTint =
            new PorterDuffColorFilter(0xff5ce6c4, PorterDuff.Mode.SRC_IN);
    private final PorterDuffColorFilter navOffTint =
            new PorterDuffColorFilter(0xaa7fa39e, PorterDuff.Mode.SRC_IN);
    /** Emblem tint for the dim veil. */
    private final PorterDuffColorFilter dimGlyphTint =
            new PorterDuffColorFilter(0x66dcc08a, PorterDuff.Mode.SRC_IN);

    private Bitmap lastBackdrop;
    private BitmapShader backdropShader;
    /** Source rect for cluster blits (reused). */
    private final Rect srcRect = new Rect();

    /**
     * Last live art per slot, held while the slot fades out and released once
     * the slot is hidden.
     */
    private Bitmap lastMinimap;
    private Bitmap lastObjective;
    private Bitmap lastLeftHud;

    /** The HUD frame is rescanned at most every 250 ms. */
    private boolean hudScanned;
    private long hudScanMs;
    /** Dimensions the last hud scan ran at (rescans when the feed changes). */
    private int hudScanW, hudScanH;
    /** Scratch row buffer for the HUD scan. */
    private final int[] hudRow = new int[WarriorsCompanionLayout.MAX_SCAN_WIDTH];

    /** Alpha multiplier for the page currently being drawn. */
    private float alpha = 1f;

    /**
     * Keeps RGB and scales only the existing alpha byte by a, clamped to 0..1. Example: 0xd4000000
     * at a = 0.5 gives alpha 212 * 0.5 = 106 (0x6a).
     */
    private static int fade(int argb, float a) {
        int aa = Math.round(((argb >>> 24) & 0xff) * Math.max(0f, Math.min(1f, a)));
        return (argb & 0x00ffffff) | (aa << 24);
    }

    private static boolean live(Bitmap b, boolean on) {
        return on && b != null && !b.isRecycled();
    }

    private void drawImage(Canvas c, Bitmap b, float a) {
        imgPaint.setAlpha(Math.round(a * 255f));
        c.drawBitmap(b, null, dstF, imgPaint);
        // imgPaint is shared with the top-bar blits in drawPadBorders, which rely on full alpha,
        // so the alpha is restored after each use.
        imgPaint.setAlpha(255);
    }

    /**
     * Draws an image scaled by {@code scale}, right-aligned to the slot and
     * vertically centred on it.
     */
    private void drawAnchored(Canvas c, WarriorsCompanionLayout.Slot s, Bitmap b,
                              float scale, long now) {
        float a = alpha * s.alpha(now);
        // Zero or negative scale and dead art draw nothing.
        if (a <= VIS_EPS || scale <= 0f || !live(b, true)) return;
        float r = s.right(now);
        float cy = (s.top(now) + s.bottom(now)) * 0.5f;
        float w = b.getWidth() * scale;
        float h = b.getHeight() * scale;
        // Right edge is pinned to the slot and the image is centred vertically, so it may extend
        // past the slot's left, top or bottom.
        dstF.set(r - w, cy - h * 0.5f, r, cy + h * 0.5f);
        drawImage(c, b, a);
    }

    private void drawDiamond(Canvas c, float cx, float cy, float r, int argb) {
        diamondPath.reset();
        diamondPath.moveTo(cx, cy - r);
        diamondPath.lineTo(cx + r, cy);
        diamondPath.lineTo(cx, cy + r);
        diamondPath.lineTo(cx - r, cy);
        diamondPath.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fade(argb, alpha));
        c.drawPath(diamondPath, p);
    }

    private void drawText(Canvas c, String s, float x, float y,
                          float px, int argb, boolean bold, Paint.Align align) {
        if (s == null || s.isEmpty()) return;
        p.setStyle(Paint.Style.FILL);
        p.setColor(fade(argb, alpha));
        p.setTextSize(px);
        p.setTextAlign(align);
        Typeface base = Typeface.SANS_SERIF;
        // Bold typefaces are created on each call.
        p.setTypeface(bold ? Typeface.create(base, Typeface.BOLD) : base);
        c.drawText(s, x, y, p);
    }

    /** Screen chrome: background colour, tiled backdrop, edges, bars and
        wall friezes. */
    private void drawChrome(Canvas C, WarriorsCompanionModel m,
                            Bitmap edges, Bitmap frieze, Bitmap topBar,
                            Bitmap side) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(m.bgColor());
        C.drawRect(0, 0, LOGIC_W, LOGIC_H, p);
        if (backdropShader != null) {
            texPaint.setShader(backdropShader);
            texPaint.setAlpha(255);
            C.drawRect(0, 0, LOGIC_W, LOGIC_H, texPaint);
        }
        drawFilterEdges(C, edges);
        drawPadBorders(C, frieze, topBar, side);
    }

    /** Tinted edge art on the left, mirrored on the right. */
    private void drawFilterEdges(Canvas c, Bitmap edges) {
        if (edges == null || edges.isRecycled()) return;
        tintPaint.setColorFilter(filterTint);
        dstRect.set(0, 0, 220, 1080);
        c.drawBitmap(edges, null, dstRect, tintPaint);
        c.save();
        // Translating by LOGIC_W and then scaling x by -1 mirrors the art. The same 0..220 rect
        // lands at x 1020..1240, flipped.
        c.translate(LOGIC_W, 0);
        c.scale(-1, 1, 0, 0);
        dstRect.set(0, 0, 220, 1080);
        c.drawBitmap(edges, null, dstRect, tintPaint);
        c.restore();
    }

    /** Circular minimap inset from the live minimap art. */
    private void drawLiveMinimap(Canvas C, long now) {
        WarriorsCompanionLayout.Slot ms = scene.map;
        float a = alpha * ms.alpha(now);
        Bitmap mm = lastMinimap;
        if (a <= VIS_EPS || !live(mm, true)) return;
        float mcx = (ms.left(now) + ms.right(now)) * 0.5f;
        float mcy = (ms.top(now) + ms.bottom(now)) * 0.5f;
        // Radius comes from the shorter side so the circle fits a non-square slot.
        float mr = Math.min(ms.right(now) - ms.left(now),
                ms.bottom(now) - ms.top(now)) * 0.5f;
        // Black backer, image clipped to a circle, thin rim.
        p.setStyle(Paint.Style.FILL);
        p.setColor(fade(0xff000000, a));
        C.drawCircle(mcx, mcy, mr, p);
        C.save();
        clipPath.reset();
        // The clip is 2 px inside the backer radius so the 2 px rim drawn afterwards covers the
        // image edge.
        clipPath.addCircle(mcx, mcy, mr - 2f, Path.Direction.CW);
        C.clipPath(clipPath);
        dstF.set(mcx - mr, mcy - mr, mcx + mr, mcy + mr);
        drawImage(C, mm, a);
        C.restore();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(fade(WarriorsCompanionLayout.MAP_RING_COLOR, a));
        C.drawCircle(mcx, mcy, mr, p);
    }

    private void drawLiveObjective(Canvas C, long now) {
        drawAnchored(C, scene.obj, lastObjective, scene.objectiveDrawScale(now), now);
    }

    /** HUD clusters cut from the live left-HUD frame into their slots; a
        cluster overlapping a live one is skipped unless it is live itself. */
    private void drawLiveLeftHud(Canvas C, long now) {
        Bitmap hb = lastLeftHud;
        if (hb == null || hb.isRecycled()) return;
        WarriorsCompanionLayout.ClusterHold h = scene.clusters;
        for (int i = 0; i < WarriorsCompanionLayout.MAX_CLUSTERS; i++) {
            WarriorsCompanionLayout.Slot cs = scene.hudParts[i];
            // A non-live cluster that overlaps a live one is skipped so stale pixels are not drawn
            // over it.
            if (!h.live(i) && h.overlapsLive(i)) continue;
            float a = alpha * cs.alpha(now);
            if (a <= VIS_EPS) continue;
            // Source rect is clamped to the frame's bounds.
            srcRect.set(Math.round(h.left(i)), Math.round(h.top(i)),
                    Math.min(hb.getWidth(), Math.round(h.right(i))),
                    Math.min(hb.getHeight(), Math.round(h.bottom(i))));
            dstF.set(cs.left(now), cs.top(now), cs.right(now), cs.bottom(now));
            imgPaint.setAlpha(Math.round(a * 255f));
            C.drawBitmap(hb, srcRect, dstF, imgPaint);
            imgPaint.setAlpha(255);
        }
    }

    /**
     * Scans the left-HUD frame row by row into the scene's cluster scan, at
     * most every 250 ms unless the frame size changed.
     */
    private void scanLeftHud(Bitmap hb, long now) {
        int w = hb.getWidth(), ht = hb.getHeight();
        long age = now - hudScanMs;
        // The age >= 0 test forces a rescan when the clock moves backwards. Without it a negative
        // age would pass the 250 ms check and stall the scan until the clock caught up.
        if (hudScanned && w == hudScanW && ht == hudScanH && age < WarriorsCompanionLayout.RESCAN_MS
                && age >= 0) return;
        // The row buffer holds 2048 pixels, so wider frames are not scanned. This return leaves
        // hudScanned and the timestamp untouched, so the next tick tries again.
        if (w <= 0 || ht <= 0 || w > hudRow.length) return;
        hudScanned = true; hudScanMs = now; hudScanW = w; hudScanH = ht;
        WarriorsCompanionLayout.ClusterScan s = scene.hudScan();
        s.begin(w, ht);
        for (int y = 0; y < s.rowCount(); y++) {
            hb.getPixels(hudRow, 0, w, 0, s.rowY(y), w, 1);
            s.row(y, hudRow, 0);
        }
        s.finish();
        scene.ingestHud(now);
    }

    /**
     * One tick: latches live art, rescans the HUD, steps the scene and
     * releases art whose slots are hidden. Returns the scene step's result.
     */
    private boolean stepScene(WarriorsCompanionModel m, Bitmap minimap,
                              Bitmap objective, Bitmap hudFrame, long now) {
        boolean mmLive = live(minimap, m.hasLiveMinimap);
        boolean hudLive = live(hudFrame, m.hasLiveLeftHud);
        boolean objLive = live(objective, m.hasLiveObjective);
        // Art is latched only while live, so a slot that is fading out keeps drawing the last good
        // bitmap.
        if (mmLive) lastMinimap = minimap;
        if (hudLive) lastLeftHud = hudFrame;
        if (objLive) lastObjective = objective;
        // The scan runs before scene.step so the step sees cluster data from this frame.
        if (hudLive) scanLeftHud(hudFrame, now);
        boolean active = scene.step(now, m.activeTab(), m.dimmed(),
                mmLive, hudLive, objLive,
                objLive ? objective.getWidth() : 0,
                objLive ? objective.getHeight() : 0);
        if (scene.map.hidden(now)) lastMinimap = null;
        // The HUD art is dropped only once the feed is off and the HUD has fully faded. Clearing
        // hudScanned makes the next live frame rescan at once instead of waiting out the 250 ms
        // window.
        if (!hudLive && scene.hudAlpha(now) <= 0f) { lastLeftHud = null; hudScanned = false; }
        if (scene.obj.hidden(now)) lastObjective = null;
        return active;
    }

    /** Cross-slides the map and status pages by the tab transition. */
    private void drawPages(Canvas C, WarriorsCompanionModel m, long now) {
        final float dist = WarriorsCompanionLayout.TAB_SHIFT;
        float t = scene.tabT(now);
        if (t < 1f - VIS_EPS) {
            C.save();
            // Map page slides left by up to 32 px as t goes 0 to 1, while the status page slides
            // in from +32 px. At t = 0 only the map is drawn, and at t = 1 only the status page.
            C.translate(-dist * t, 0);
            // drawDiamond, drawText and the slot draws all read the alpha field, so each page sets
            // it before drawing. It is reset to 1 afterwards so later draws are unaffected.
            alpha = 1f - t;
            drawMapTab(C, now);
            C.restore();
        }
        if (t > VIS_EPS) {
            C.save();
            C.translate(dist * (1f - t), 0);
            alpha = t;
            drawStatusTab(C, m);
            C.restore();
        }
        alpha = 1f;
    }

    /** Map tab: HUD clusters, minimap and objective. */
    private void drawMapTab(Canvas C, long now) {
        drawLiveLeftHud(C, now);
        drawLiveMinimap(C, now);
        drawLiveObjective(C, now);
    }

    /** Header: map glyph and status glyph, lit for the active tab, plus the
        nav rules beneath them. */
    private void drawHeader(Canvas C, WarriorsCompanionModel m,
                            Bitmap emblem, long now, float headerAlpha) {
        final float gy = WarriorsCompanionLayout.NAV_CY;
        boolean onMap = m.activeTab() == WarriorsCompanionModel.TAB_TACTICAL;
        int ga = Math.round(Math.max(0f, Math.min(1f, headerAlpha)) * 255f);
        if (emblem != null && !emblem.isRecycled()) {
            tintPaint.setColorFilter(onMap ? navOnTint : navOffTint);
            // tintPaint's colour filter and alpha are shared state, so both are set before each
            // blit and the alpha is restored after.
            tintPaint.setAlpha(ga);
            dstF.set(1072, 44, 1108, 80);
            C.drawBitmap(emblem, null, dstF, tintPaint);
            tintPaint.setAlpha(255);
        } else {
            // drawDiamond fades by alpha again, but alpha is 1 here after drawAll resets it, so
            // the header fade applies only once.
            drawDiamond(C, WarriorsCompanionLayout.TAB0_CX, gy, 11f,
                    fade(onMap ? m.primaryColor() : 0xaa7fa39e, headerAlpha));
        }
        drawStatusIcon(C, WarriorsCompanionLayout.TAB1_CX, gy,
                fade(onMap ? 0xaa7fa39e : m.primaryColor(), headerAlpha));
        drawNavRules(C, fade(m.secondaryColor(), headerAlpha), now);
    }

    /** Status glyph: three rules with diamond marks. */
    private void drawStatusIcon(Canvas C, float cx, float cy, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(color);
        C.drawLine(cx - 16f, cy - 9f, cx + 16f, cy - 9f, p);
        C.drawLine(cx - 16f, cy, cx + 16f, cy, p);
        C.drawLine(cx - 16f, cy + 9f, cx + 16f, cy + 9f, p);
        drawDiamond(C, cx - 6f, cy - 9f, 3.6f, color);
        drawDiamond(C, cx + 7f, cy, 3.6f, color);
        drawDiamond(C, cx - 2f, cy + 9f, 3.6f, color);
    }

    /** Underlines beneath the two header glyphs, faded by the tab transition. */
    private void drawNavRules(Canvas C, int color, long now) {
        float t = scene.tabT(now);
        float cy = WarriorsCompanionLayout.NAV_RULE_Y;
        p.setStyle(Paint.Style.FILL);
        if (t < 1f - VIS_EPS) {
            p.setColor(fade(color, 1f - t));
            C.drawRect(1062f, cy, 1118f, cy + 3f, p);
        }
        if (t > VIS_EPS) {
            p.setColor(fade(color, t));
            C.drawRect(1138f, cy, 1194f, cy + 3f, p);
        }
    }

    /** Tinted side bars, the top bar and its mirrored bottom copy, then the
        wall friezes. */
    private void drawPadBorders(Canvas C, Bitmap frieze, Bitmap topBar, Bitmap side) {
        if (side != null && !side.isRecycled()) {
            tintPaint.setColorFilter(sideTint);
            dstRect.set(30, 92, 42, 992);
            C.drawBitmap(side, null, dstRect, tintPaint);
            dstRect.set(1198, 92, 1210, 992);
            C.drawBitmap(side, null, dstRect, tintPaint);
        }
        if (topBar != null && !topBar.isRecycled()) {
            dstRect.set(0, 62, 1240, 92);
            C.drawBitmap(topBar, null, dstRect, imgPaint);
            C.save();
            // The flip about y = 1044 maps the 0..30 rect to y 1014..1044, which gives an
            // upside-down copy of the top bar above the bottom edge.
            C.translate(0, 1044f);
            C.scale(1, -1, 0, 0);
            dstRect.set(0, 0, 1240, 30);
            C.drawBitmap(topBar, null, dstRect, imgPaint);
            C.restore();
        }
        drawWallFrieze(C, frieze);
    }

    /** Frieze tiles along both side walls; the tile length follows the
        bitmap's aspect at a 20px strip height. */
    private void drawWallFrieze(Canvas C, Bitmap fr) {
        if (fr == null || fr.isRecycled()) return;
        int th = 20;
        // Tile length keeps the bitmap's aspect at 20 px height, clamped to 140..872. Example: a
        // 400x40 bitmap gives 400 * 20 / 40 = 200. Math.max(1, ...) avoids dividing by zero on a
        // zero-height bitmap.
        int tw = Math.max(140, Math.min(872, Math.round(fr.getWidth()
                * ((float) th / Math.max(1, fr.getHeight())))));
        tintPaint.setColorFilter(friezeTint);
        // With the -90° rotation the strip runs upward from y 976 to 104 and spans x 8..28. The
        // right strip at +90° covers the same y range and spans x 1212..1232.
        drawWallStrip(C, fr, 8f, 976f, -90f, 872, th, tw); // left wall
        drawWallStrip(C, fr, 1232f, 104f, 90f, 872, th, tw);  // right wall
    }

    /** One strip at (x,y), rotated by deg and clipped to the run, holding up
        to 8 tiles. */
    private void drawWallStrip(Canvas C, Bitmap fr, float x, float y, float deg,
                               int runLen, int th, int tw) {
        C.save();
        C.translate(x, y);
        C.rotate(deg, 0, 0);
        C.clipRect(0, 0, runLen, th);
        int o = 0;
        // Because tw is at least 140, a run of 872 needs at most 7 tiles (0, 140 … 840), so the
        // 8-tile cap is not reached. The clip trims the last tile.
        for (int c = 0; o < runLen && c < 8; c++, o += tw) {
            dstRect.set(o, 0, o + tw, th);
            C.drawBitmap(fr, null, dstRect, tintPaint);
        }
        C.restore();
    }

    /** Perf block placement on the logic plane. */
    private static final float PERF_X = 72f;
    private static final float PERF_TOP = 192f;
    private static final float PERF_W = 600f;
    private static final float PERF_H = 204f;
    private static final float PERF_FPS_Y = 192f;
    private static final float PERF_META_Y = 228f;

    private void drawSaveFooter(Canvas C, WarriorsCompanionModel m) {
        String age = m.saveBusy ? "saving"
                : (m.lastSaveAgeS < 0 ? "—" : m.lastSaveAgeS + "s");
        drawText(C, m.saveFileName() + "  ·  " + m.saveCommits + "  ·  " + age,
                72f, 950f, 17f, m.secondaryColor(), false, Paint.Align.LEFT);
    }

    /** Perf block: FPS, 1%-low and frame time, and the sparkline. */
    private void drawPerfLeft(Canvas C, WarriorsCompanionModel m) {
        String fps = m.formatClock(m.fps);
        String low = m.formatClock(m.fpsOnePercentLow());
        String frame = m.frameMs > 0.1f
                ? String.format(Locale.ROOT, "%.1f ms", m.frameMs) : "—";
        drawText(C, fps + " FPS", PERF_X, PERF_FPS_Y,
                44f, 0xffe9e5d5, true, Paint.Align.LEFT);
        drawText(C, low + "  ·  " + frame, PERF_X, PERF_META_Y, 18f,
                m.secondaryColor(), true, Paint.Align.LEFT);
        drawFpsSparkline(C, m, PERF_X, PERF_TOP + 66f, PERF_W, PERF_H);
    }

    /** One settings row: diamond mark, title, value and a divider rule. */
    private void drawSettingRow(Canvas C, int row, String title,
                                String value, boolean active,
                                WarriorsCompanionModel m) {
        float top = WarriorsCompanionLayout.rowTop(row);
        float cy = top + 34f;
        drawDiamond(C, 756f, cy, 7f, active ? m.primaryColor() : 0xff475c58);
        float ty = cy + 7f;
        drawText(C, title, 780f, ty, 20f, 0xffe9e5d5, true, Paint.Align.LEFT);
        if (value != null && !value.isEmpty()) {
            drawText(C, value, 1176f, ty, 18f,
                    active ? m.primaryColor() : m.secondaryColor(), true, Paint.Align.RIGHT);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(fade(0x285ce6c4, alpha));
        C.drawLine(744f, top + 70f, 1176f, top + 70f, p);
    }

    private void drawSettingsList(Canvas C, WarriorsCompanionModel m) {
        final String[] titles = {
                "Corner HUD", "Stick Lights", "Stick Brightness",
                "Cutscene Dim", "Minimap Layer", "Rescan Assets", "Clear Assets",
                "Minimap", "Objective", "HUD Column"
        };
        drawSettingRow(C, 0, titles[0], m.devOnStatus ? "ON" : "TOP", m.devOnStatus, m);
        drawSettingRow(C, 1, titles[1], m.stickLights ? "ON" : "OFF", m.stickLights, m);
        drawSettingRow(C, 2, titles[2],
                m.stickLights ? m.stickSyncLabel() : "OFF",
                m.stickLights && m.stickSync, m);
        drawSettingRow(C, 3, titles[3], m.autoDim ? "ON" : "OFF", m.autoDim, m);
        drawSettingRow(C, 4, titles[4], m.rtCandLabel(), m.minimapCandCount > 0, m);
        drawSettingRow(C, 5, titles[5], "", false, m);
        drawSettingRow(C, 6, titles[6], "", false, m);
        // Per-layer stream modes.
        drawSettingRow(C, 7, titles[7], m.streamModeLabel(0), m.onSecond(0), m);
        drawSettingRow(C, 8, titles[8], m.streamModeLabel(1), m.onSecond(1), m);
        drawSettingRow(C, 9, titles[9], m.streamModeLabel(2), m.onSecond(2), m);
    }

    private void drawCornerStats(Canvas C, WarriorsCompanionModel m) {
        float y = 516f;
        if (m.devBuildTag != null && !m.devBuildTag.isEmpty()) {
            drawText(C, m.devBuildTag, PERF_X, y, 18f,
                    m.secondaryColor(), true, Paint.Align.LEFT);
            y += 30f;
        }
        if (m.devOverlayText == null || m.devOverlayText.isEmpty()) return;
        String[] lines = m.devOverlayText.split("\n");
        // Shows at most 7 overlay lines, spaced 28 px below the build tag.
        for (int i = 0; i < Math.min(lines.length, 7); i++) {
            drawText(C, lines[i].trim(), PERF_X, y, 18f,
                    0xffe9e5d5, false, Paint.Align.LEFT);
            y += 28f;
        }
    }

    private void drawFpsSparkline(Canvas C, WarriorsCompanionModel m,
                                  float x, float y, float w, float h) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(fade(0x285ce6c4, alpha));
        C.drawLine(x, y, x + w, y, p);
        C.drawLine(x, y + h * 0.5f, x + w, y + h * 0.5f, p);
        C.drawLine(x, y + h, x + w, y + h, p);
        drawText(C, "60", x + 4f, y + 18f, 14f, 0xff6b7f7d, false, Paint.Align.LEFT);
        drawText(C, "30", x + 4f, y + h * 0.5f - 6f, 14f, 0xff6b7f7d, false, Paint.Align.LEFT);
        if (m.fpsHistCount < 2) return;
        p.setStyle(Paint.Style.STROKE);
        p.setColor(fade(m.primaryColor(), alpha));
        p.setStrokeWidth(3f);
        // Oldest sample in the 64-entry ring buffer.
        int head = (m.fpsHistHead + WarriorsCompanionModel.FPS_CAP - m.fpsHistCount)
                % WarriorsCompanionModel.FPS_CAP;
        float prevX = 0f;
        float prevY = 0f;
        for (int i = 0; i < m.fpsHistCount; i++) {
            // Samples are clamped to 0..60 so 60 FPS sits on the top rule and 30 FPS on the middle
            // one, matching the labels.
            float sample = Math.max(0f,
                    Math.min(60f, m.fpsHist[(head + i) % WarriorsCompanionModel.FPS_CAP]));
            // x advances by w / 63, so 64 samples span the full width and a shorter history fills
            // only the left part.
            float sx = x + i * w / Math.max(1, WarriorsCompanionModel.FPS_CAP - 1);
            float sy = y + h - sample / 60f * h;
            if (i > 0) C.drawLine(prevX, prevY, sx, sy, p);
            prevX = sx;
            prevY = sy;
        }
    }

    private void drawStatusTab(Canvas C, WarriorsCompanionModel m) {
        drawPerfLeft(C, m);
        drawCornerStats(C, m);
        drawSaveFooter(C, m);
        drawSettingsList(C, m);
    }

    /** Dim veil: darkens the whole plane (with bleed) and centres the
        emblem, or a diamond when no emblem art is available. */
    private void drawDimVeil(Canvas C, WarriorsCompanionModel m,
                             Bitmap emblem, float dimT) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(fade(0xd4000000, dimT));
        // The 400 px bleed covers the margins that the centring and orbit offset can expose around
        // the plane.
        C.drawRect(-BLEED, -BLEED, LOGIC_W + BLEED, LOGIC_H + BLEED, p);
        if (emblem != null && !emblem.isRecycled()) {
            tintPaint.setColorFilter(dimGlyphTint);
            tintPaint.setAlpha(Math.round(dimT * 255f));
            dstRect.set(550, 461, 690, 619);
            C.drawBitmap(emblem, null, dstRect, tintPaint);
            tintPaint.setAlpha(255);
            return;
        }
        // drawDiamond fades by the alpha field, so the diamond fades with the veil. alpha goes
        // back to 1 for the header drawn next.
        alpha = dimT;
        drawDiamond(C, 620f, 540f, 36f, m.secondaryColor());
        alpha = 1f;
    }

    /**
     * Paints one frame. Returns the scene step's result; nothing is drawn
     * beyond the black clear when the surface has no area.
     */
    public boolean drawAll(Canvas C, WarriorsCompanionModel m, Bitmap backdropImg,
                           Bitmap edgeImg, Bitmap emblem, Bitmap wallFrieze, Bitmap footerTop,
                           Bitmap footerSide, Bitmap minimapImg, Bitmap objectiveImg, Bitmap hudImg,
                           int w, int h, long now) {
        // The black clear fills the letterbox margins that the fitted plane leaves uncovered.
        C.drawColor(0xff000000);
        // A zero-area surface gets only the black clear. The scene is not stepped in that case and
        // the method returns false.
        if (w <= 0 || h <= 0) return false;
        // Rebuild the backdrop shader only when the backdrop bitmap changes.
        if (backdropImg != lastBackdrop) {
            lastBackdrop = backdropImg;
            backdropShader = (backdropImg != null && !backdropImg.isRecycled())
                    ? new BitmapShader(backdropImg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                    : null;
        }
        boolean active = stepScene(m, minimapImg, objectiveImg, hudImg, now);
        // Uniform fit, centred, offset by the model's orbit.
        float s = Math.min(w / LOGIC_W, h / LOGIC_H);
        float ox = (w - LOGIC_W * s) * 0.5f + m.orbitDx();
        float oy = (h - LOGIC_H * s) * 0.5f + m.orbitDy();
        C.save();
        C.translate(ox, oy);
        C.scale(s, s, 0, 0);

        drawChrome(C, m, edgeImg, wallFrieze, footerTop, footerSide);
        drawPages(C, m, now);
        alpha = 1f;
        float dimT = scene.dimT(now);
        if (dimT > VIS_EPS) drawDimVeil(C, m, emblem, dimT);
        // Header glyphs dim partially with the veil.
        drawHeader(C, m, emblem, now, 1f - dimT * 0.35f);
        alpha = 1f;

        C.restore();
        return active;
    }

}
