/*
 * Draws an illustrative picture for one setting at a time, chosen by a key string and the value
 * that setting currently holds in Settings. show() stores the key, the settings and the
 * second-display flag and asks for a redraw. onDraw shrinks the canvas when the view is shorter
 * than the key's natural height, then hands off to one drawing routine per key. Every routine
 * shares one Paint and one RectF, so each sets the style, colour, shader, shadow and alignment it
 * needs before drawing. The landscape picture is cached in two bitmaps, one at full size and one
 * at a third of that, and is rebuilt only when the requested pixel size changes.
 */
package com.torvovik.totk.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws one small picture per setting, showing the effect of its current value.
 */
final class Diagram extends View {
  /**
   * Shared by every drawing routine, so its state carries over between calls; the helpers reset
   * what they change (label and language restore left alignment, frameBorder clears the path
   * effect, and shadow layers are cleared right after use).
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final RectF box = new RectF();
  /**
   * Cached landscape images built by bitmaps(): low is one third of full on each side, and split,
   * hud and resolution draw them stretched into their boxes.
   */
  private Bitmap full, low;
  /**
   * Pixel size the cached bitmaps were built for; bitmaps() compares against these to decide
   * whether to rebuild.
   */
  private int bitmapW, bitmapH;

  /**
   * Empty until show() is called; an empty key matches no case in onDraw, so nothing is drawn for
   * it.
   */
  private String key = "";
  private Settings settings;
  /**
   * When false, leftPanel, dual and minimap add a warning line at the bottom of the picture.
   */
  private boolean secondScreen;

  Diagram(Context context) {
    super(context);
  }

  /** Points the view at one setting and redraws it. */
  Diagram show(String key, Settings settings, boolean secondScreen) {
    // Returns this so that a caller can create, point and add the view in one expression.
    this.key = key; this.settings = settings; this.secondScreen = secondScreen;
    // The new key or value only appears after this invalidate runs onDraw again.
    invalidate();
    return this;
  }

  /** Natural height of each diagram, before scaling to fit. */
  static float height(String key) {
    // Heights are in dp units that onDraw converts with dp(). The keys returning 0 have no case in
    // onDraw, and with a natural height of 0 the scaling branch never runs.
    switch (key) {
      case "audio_latency": case "aa": case "latency":
        return 200f;
      case "frame_rate": case "frame_gen":
        return 150f;
      case "game_language":
        return 170f;
      case "gpu_feed": case "rumble": case "motion":
        return 0f;
      default:
        return 300f;
    }
  }

  /**
   * Yields an empty string while no Settings object is attached; no value comparison in this class
   * matches an empty string, so each routine falls back to its default branch.
   */
  private String value(String k) { return settings == null ? "" : settings.get(k); }

  private float dp(float value) { return Theme.f(value); }

  @Override protected void onDraw(Canvas canvas) {
    // Nothing is drawn until show() has supplied a Settings object, which also lets the routines
    // below call settings methods directly.
    if (settings == null) return;
    float w = getWidth(), h = getHeight();
    float natural = dp(height(key));
    // Only shrinks, never enlarges. For a 300 dp picture in a 150 dp tall view, s is 0.5, the
    // canvas shifts right by a quarter of the width so the half-size picture is centred, and h is
    // reset to 300 dp so the routine lays out at its natural height.
    if (h < natural) {
      float s = h / natural;
      canvas.translate((w * (1f - s)) / 2f, 0);
      canvas.scale(s, s);
      h = natural;
    }
    switch (key) {
      // Both sharpness keys share the split picture; only the upscaler variant reads the upscaler
      // value on its right half.
      case "sharpness_fsr": case "sharpness_sgsr": split(canvas, w, h, false); break;
      case "upscaler": split(canvas, w, h, true); break;
      case "frame_rate": frames(canvas, w, h, frameCount(), false); break;
      // Frame generation always shows three frames, and marks the middle one as generated only
      // when Settings.generates accepts the current value.
      case "frame_gen": frames(canvas, w, h, 3, Settings.generates(value("frame_gen"))); break;
      case "aa": edges(canvas, w, h); break;
      case "latency": queue(canvas, w, h); break;
      case "console_mode": consoles(canvas, w, h); break;
      case "render_res": resolution(canvas, w, h); break;
      case "audio_latency": audio(canvas, w, h); break;
      case "shadows": shadows(canvas, w, h); break;
      case "second_screen": dual(canvas, w, h); break;
      case "duo_left": leftPanel(canvas, w, h); break;
      case "duo_map": minimap(canvas, w, h); break;
      case "native_hud": hud(canvas, w, h); break;
      case "buttons": buttons(canvas, w, h); break;
      case "game_language": language(canvas, w, h); break;
      case "overlay": case "overlay_pos": handheld(canvas, w, h); break;
    }
  }

  /** Left panel beside the round minimap: quest info, or the powers with their toggles. */
  private void leftPanel(Canvas canvas, float w, float h) {
    // Any value other than "powers" shows the quest panel.
    boolean powers = value("duo_left").equals("powers");
    // The panel's width is capped by both the view's width and its height, so the circle beside it
    // still fits on tall or wide views.
    float taskW = Math.min(w * 0.32f, h * 0.62f);
    float taskH = h * 0.86f;
    // Sits left of centre by 0.9 of its own width, leaving room on the right for the map circle,
    // whose centre is 0.9 radii past the panel's right edge.
    float taskX = w / 2f - taskW * 0.9f;
    float taskY = (h - taskH) / 2f;
    RectF task = new RectF(taskX, taskY, taskX + taskW, taskY + taskH);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawRoundRect(task, dp(10), dp(10), paint);
    frameBorder(canvas, task, dp(10), Theme.tint(0xFF34433B), dp(2), false);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f));
    paint.setColor(0xFFFFB870);
    // The map radius follows the panel's height, so the circle spans about 1.24 times the panel
    // height.
    float mapR = taskH * 0.62f;
    canvas.drawCircle(task.right + mapR * 0.9f, h / 2f, mapR, paint);
    if (!powers) {
      label(canvas, "Main quest", task.centerX(), task.top + dp(26), 16, 0xFFB3B39F, Paint.Align.CENTER);
      paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.alpha(0xFFECE5CF, 0.7f));
      for (int i = 0; i < 3; i++) {
        // The third bar is drawn shorter, at 45 percent of the panel width instead of 70.
        float barW = (i == 2 ? 0.45f : 0.7f) * taskW;
        float left = task.centerX() - barW / 2f;
        canvas.drawRoundRect(new RectF(left, task.top + dp(52 + 22 * i),
            task.centerX() + barW / 2f, task.top + dp(60 + 22 * i)), dp(4), dp(4), paint);
      }
      label(canvas, "1.2 km", task.centerX(), task.bottom - dp(14), 16, 0xFFECE5CF, Paint.Align.CENTER);
      // Three small dots beside the panel's top-right corner, with only the first one at full
      // opacity.
      for (int i = 0; i < 3; i++) {
        paint.setColor(i == 0 ? 0xFFECE5CF : Theme.alpha(0xFFECE5CF, 0.3f));
        canvas.drawCircle(task.right + dp(8), task.top + dp(14 + 14 * i), dp(3), paint);
      }
    } else {
      label(canvas, "Powers", task.centerX(), task.top + dp(26), 16, 0xFFB3B39F, Paint.Align.CENTER);
      // Four power rows, with row index 2 drawn in the off state.
      int count = 4, offRow = 2;
      // The 44 dp header is subtracted and the rest split evenly; a 300 dp tall panel gives (300 -
      // 44) / 4 = 64 dp per row, and each row's centre is placed half a slot into its share.
      float slotH = (taskH - dp(44)) / count;
      for (int i = 0; i < count; i++) {
        float rowY = task.top + dp(40) + (i + 0.5f) * slotH;
        boolean on = i != offRow;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.alpha(0xFFE3AD55, on ? 0.9f : 0.35f));
        // The icon radius is capped at 14 dp, so tall rows do not grow oversized circles.
        canvas.drawCircle(task.left + taskW * 0.25f, rowY, Math.min(slotH * 0.3f, dp(14)), paint);
        RectF toggle = new RectF(task.left + taskW * 0.5f, rowY - dp(10),
            task.right - dp(10), rowY + dp(10));
        paint.setColor(on ? 0xFFFFB870 : Theme.tint(0xFF1B2C26));
        canvas.drawRoundRect(toggle, dp(10), dp(10), paint);
        label(canvas, on ? "On" : "Off", toggle.centerX(), rowY + dp(5), 14,
            on ? Theme.tint(0xFF0D1412) : 0xFFB3B39F, Paint.Align.CENTER);
      }
    }
    // Three outcomes: setting on but no second display shows a warning, setting off shows "off",
    // and setting on with a display adds nothing.
    if (value("second_screen").equals("on") && !secondScreen)
      label(canvas, "No second display on this device right now", w / 2f, h - dp(4), 16,
          0xFFE3AD55, Paint.Align.CENTER);
    else if (!value("second_screen").equals("on"))
      label(canvas, "off", w / 2f, h - dp(4), 18, Theme.TEXT3, Paint.Align.CENTER);
  }

  /** Strokes a rounded frame, dashed if asked. */
  private void frameBorder(Canvas canvas, RectF rect, float radius, int color, float width,
      boolean dashed) {
    // Style, width and colour are left set on the shared paint afterwards, so callers set their
    // own before the next fill.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setColor(color);
    // Dashes are 5 dp drawn and 4 dp skipped; the effect is cleared after the stroke so later
    // strokes come out solid.
    paint.setPathEffect(dashed ? new DashPathEffect(new float[]{dp(5), dp(4)}, 0) : null);
    canvas.drawRoundRect(rect, radius, radius, paint);
    paint.setPathEffect(null);
  }

  private void language(Canvas canvas, float w, float h) {
    String code = value("game_language");
    // The bubble fills the top 72 percent of the height; its tail reaches down to 95 percent.
    box.set(w * 0.12f, h * 0.08f, w * 0.88f, h * 0.72f);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF17221E));
    canvas.drawRoundRect(box, dp(18), dp(18), paint);
    Path tail = new Path();
    // The tail starts 1 dp above the bubble's bottom edge, so it overlaps the bubble's fill.
    tail.moveTo(box.left + dp(60), box.bottom - dp(1));
    tail.lineTo(box.left + dp(48), h * 0.95f);
    tail.lineTo(box.left + dp(100), box.bottom - dp(1));
    tail.close();
    canvas.drawPath(tail, paint);
    frameBorder(canvas, box, dp(18), 0xFFE04848, dp(1.5f), false);
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.semibold);
    paint.setTextSize(dp(34)); paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(0xFFECE5CF);
    // Centres the text vertically: ascent is negative, so with ascent -30 and descent 8 the
    // baseline lands 11 units below the box centre.
    Paint.FontMetrics f = paint.getFontMetrics();
    canvas.drawText(Strings.languageName(code), box.centerX(),
        box.centerY() - (f.ascent + f.descent) / 2f, paint);
    paint.setTextAlign(Paint.Align.LEFT);
  }

  private void buttons(Canvas canvas, float w, float h) {
    // Any value other than "xbox" keeps the first labelling.
    boolean xbox = value("buttons").equals("xbox");
    // Label order follows spots: top, left, right, bottom. With xbox the letters swap in pairs, so
    // the right-hand spot reads B instead of A.
    String[] engraved = {"X", "Y", "A", "B"}, xboxLabel = {"Y", "X", "B", "A"};
    if (xbox) engraved = xboxLabel;
    // Spread is capped at 80 dp; with the radius at 0.52 of the spread, neighbouring buttons are
    // about 1.41 spreads apart and never touch.
    float cx = w / 2f, cy = h / 2f, spread = Math.min(h * 0.30f, dp(80));
    float radius = spread * 0.52f;
    float[][] spots = {{cx, cy - spread}, {cx - spread, cy}, {cx + spread, cy}, {cx, cy + spread}};
    // The right-hand button is highlighted.
    int highlighted = 2;
    for (int i = 0; i < 4; i++) {
      boolean active = i == highlighted;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(active ? 0xFFE9E3CC : Theme.tint(0xFF26312C));
      // The glow applies only to the fill pass; it is cleared before the outline is stroked.
      if (active) paint.setShadowLayer(dp(14), 0, 0, Theme.SEL_GLOW);
      canvas.drawCircle(spots[i][0], spots[i][1], radius, paint);
      paint.clearShadowLayer();
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
      paint.setColor(active ? 0xFFFFB870 : Theme.RULE);
      canvas.drawCircle(spots[i][0], spots[i][1], radius, paint);
      paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.semibold);
      paint.setTextSize(radius); paint.setTextAlign(Paint.Align.CENTER);
      paint.setColor(active ? Theme.KEY_INK : 0xFFB3B39F);
      Paint.FontMetrics f = paint.getFontMetrics();
      canvas.drawText(engraved[i], spots[i][0], spots[i][1] - (f.ascent + f.descent) / 2f, paint);
    }
    // The caption sits just right of the highlighted button, stating how that button behaves under
    // the chosen labelling.
    label(canvas, xbox ? "acts as A" : "A is A", spots[highlighted][0] + radius + dp(16),
        spots[highlighted][1] + dp(7), 18, 0xFFFFB870, Paint.Align.LEFT);
    paint.setTextAlign(Paint.Align.LEFT);
  }

  private void consoles(Canvas canvas, float w, float h) {
    // Any value other than "docked" highlights the handheld instead.
    boolean docked = value("console_mode").equals("docked");
    float cy = h / 2f;
    // The handheld takes the left part of the width (6 to 44 percent) and the dock the right part
    // (54 to 94 percent), both centred on the same line.
    RectF handheld = new RectF(w * 0.06f, cy - dp(60), w * 0.44f, cy + dp(60));
    RectF dock = new RectF(w * 0.54f, cy - dp(95), w * 0.94f, cy + dp(70));
    // Handheld
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawRoundRect(handheld, dp(30), dp(30), paint);
    // The selected device gets the highlight colour and a 3 dp border; the other gets a dim 2 dp
    // border.
    frameBorder(canvas, handheld, dp(30), docked ? Theme.tint(0xFF34433B) : 0xFFFFB870, dp(docked ? 2 : 3), false);
    RectF screen = new RectF(handheld.left + dp(44), handheld.top + dp(14),
        handheld.right - dp(44), handheld.bottom - dp(14));
    // The save and restore keep the rounded screen clip from cutting off the drawing that follows.
    canvas.save();
    Path mask = new Path(); mask.addRoundRect(screen, dp(8), dp(8), Path.Direction.CW);
    canvas.clipPath(mask);
    mini(canvas, screen, 90); canvas.restore();
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF1D2824));
    // Two round controls on either side of the screen, offset vertically in opposite directions.
    canvas.drawCircle(handheld.left + dp(22), cy - dp(12), dp(12), paint);
    canvas.drawCircle(handheld.right - dp(22), cy + dp(12), dp(12), paint);
    // Docked
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawRoundRect(dock, dp(10), dp(10), paint);
    frameBorder(canvas, dock, dp(10), docked ? 0xFFFFB870 : Theme.tint(0xFF34433B), dp(docked ? 3 : 2), false);
    RectF tv = new RectF(dock.left + dp(10), dock.top + dp(10), dock.right - dp(10), dock.bottom - dp(10));
    canvas.save();
    Path mask2 = new Path(); mask2.addRoundRect(tv, dp(4), dp(4), Path.Direction.CW);
    canvas.clipPath(mask2);
    mini(canvas, tv, 90); canvas.restore();
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF34433B));
    // A thin stand bar is drawn below the dock.
    canvas.drawRect(dock.centerX() - dp(30), dock.bottom + dp(6), dock.centerX() + dp(30), dock.bottom + dp(10), paint);
    label(canvas, "Handheld · up to 1280 × 720", handheld.centerX(), handheld.bottom + dp(36), 18,
        docked ? Theme.TEXT3 : 0xFFFFB870, Paint.Align.CENTER);
    label(canvas, "Docked · up to 1920 × 1080", dock.centerX(), dock.bottom + dp(40), 18,
        docked ? 0xFFFFB870 : Theme.TEXT3, Paint.Align.CENTER);
  }

  /** The handheld's screen with the performance overlay, FPS only or full, in the chosen corner. */
  private void handheld(Canvas canvas, float w, float h) {
    String overlay = value("overlay"), pos = value("overlay_pos");
    // The body width is capped by 1.7 times the height and the body is 0.45 as tall as it is wide;
    // cy sits 14 dp above centre to leave room for the caption below.
    float bodyW = Math.min(w * 0.8f, h * 1.7f), bodyH = bodyW * 0.45f, cy = h / 2f - dp(14);
    RectF body = new RectF((w - bodyW) / 2f, cy - bodyH / 2f, (w + bodyW) / 2f, cy + bodyH / 2f);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawRoundRect(body, bodyH * 0.25f, bodyH * 0.25f, paint);
    frameBorder(canvas, body, bodyH * 0.25f, Theme.tint(0xFF34433B), dp(2), false);
    // The screen is inset horizontally by 0.4 of the body height, leaving the body's sides as
    // grips.
    RectF screen = new RectF(body.left + bodyH * 0.4f, body.top + dp(12), body.right - bodyH * 0.4f, body.bottom - dp(12));
    canvas.save();
    Path mask = new Path(); mask.addRoundRect(screen, dp(6), dp(6), Path.Direction.CW);
    canvas.clipPath(mask);
    mini(canvas, screen, 90); canvas.restore();
    // The "off" value draws the screen without a readout and returns before any overlay work.
    if (overlay.equals("off")) {
      label(canvas, "off", w / 2f, body.bottom + dp(36), 18, Theme.TEXT3, Paint.Align.CENTER);
      return;
    }
    // An unknown position reads as bottom right, as Strings.valueName shows it.
    boolean full = overlay.equals("full"), left = pos.endsWith("l"), top = pos.startsWith("t");
    String[] lines = full ? new String[]{"60 FPS", "16.7 ms", "1280 × 720 → 1920 × 1080"} : new String[]{"60 FPS"};
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.semibold); paint.setTextSize(dp(13));
    float textW = 0;
    // The readout box is sized to its widest line at 13 dp text.
    for (String line : lines) textW = Math.max(textW, paint.measureText(line));
    float pad = dp(6), lineH = dp(17), graph = full ? dp(18) : 0;
    // Full mode: 3 lines of 17 dp, 12 dp padding and an 18 dp graph give 81 dp; FPS only gives 17
    // + 12 = 29 dp.
    float boxW = textW + pad * 2, boxH = lines.length * lineH + pad * 2 + graph;
    // Either corner leaves a 6 dp margin inside the screen.
    float x = left ? screen.left + dp(6) : screen.right - dp(6) - boxW;
    float y = top ? screen.top + dp(6) : screen.bottom - dp(6) - boxH;
    paint.setColor(0xB3000000);
    canvas.drawRoundRect(x, y, x + boxW, y + boxH, dp(4), dp(4), paint);
    for (int i = 0; i < lines.length; i++) {
      paint.setColor(i == 0 ? 0xFFFFB870 : 0xFFECE5CF);
      // Baseline of line i is (i + 1) line heights below the padded top, raised by 4 dp.
      canvas.drawText(lines[i], x + pad, y + pad + (i + 1) * lineH - dp(4), paint);
    }
    if (full) {
      // The frame-time graph: a line along the bottom of the readout.
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setColor(0xFFE04848);
      Path trace = new Path();
      float base = y + boxH - pad;
      for (int i = 0; i <= 12; i++) {
        // Thirteen points span the text width; points 1, 4, 7 and 10 rise to 0.7 of the graph
        // height and the rest sit at 0.35, giving a regular spike pattern.
        float px = x + pad + textW * i / 12f, py = base - graph * (i % 3 == 1 ? 0.7f : 0.35f);
        if (i == 0) trace.moveTo(px, py); else trace.lineTo(px, py);
      }
      canvas.drawPath(trace, paint);
    }
    // The caption names the position using Strings.valueName for the raw value.
    label(canvas, Strings.valueName("overlay_pos", pos), w / 2f, body.bottom + dp(36), 18, 0xFFFFB870, Paint.Align.CENTER);
  }

  /** Both screens of a dual-screen device; the lower one shows a map when the setting is on. */
  private void dual(Canvas canvas, float w, float h) {
    // With second_screen "on", the lower screen gets the highlighted border and the map grid.
    boolean mapShown = value("second_screen").equals("on");
    // The panel width is capped by both view width and height; the top screen fills 0 to 48
    // percent of the height and the lower one 52 to 100 percent, inset by 8 percent of the panel
    // width on each side.
    float panelW = Math.min(w * 0.6f, h * 1.1f);
    float panelX = w / 2f - panelW / 2f;
    RectF top = new RectF(panelX, 0, panelX + panelW, h * 0.48f);
    RectF bottom = new RectF(panelX + panelW * 0.08f, h * 0.52f, panelX + panelW * 0.92f, h);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawRoundRect(top, dp(16), dp(16), paint);
    canvas.drawRoundRect(bottom, dp(16), dp(16), paint);
    frameBorder(canvas, top, dp(16), Theme.tint(0xFF34433B), dp(2), false);
    frameBorder(canvas, bottom, dp(16), mapShown ? 0xFFFFB870 : Theme.tint(0xFF34433B), dp(mapShown ? 2.5f : 2), false);
    // The inset copy leaves the top rect unchanged for the border already drawn.
    RectF topArt = new RectF(top); topArt.inset(dp(12), dp(12));
    canvas.save();
    Path tPath = new Path(); tPath.addRoundRect(topArt, dp(6), dp(6), Path.Direction.CW);
    canvas.clipPath(tPath); mini(canvas, topArt, 90); canvas.restore();
    RectF bottomArt = new RectF(bottom); bottomArt.inset(dp(12), dp(12));
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(mapShown ? 0xFF1B2C26 : 0xFF080C0B));
    canvas.drawRoundRect(bottomArt, dp(6), dp(6), paint);
    if (mapShown) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
      paint.setColor(Theme.withAlpha(0xFFE04848, 64));
      // Grid lines every 18 dp, starting 18 dp in from the left and top edges and stopping before
      // the far edges.
      for (float x = bottomArt.left + dp(18); x < bottomArt.right; x += dp(18))
        canvas.drawLine(x, bottomArt.top, x, bottomArt.bottom, paint);
      for (float y = bottomArt.top + dp(18); y < bottomArt.bottom; y += dp(18))
        canvas.drawLine(bottomArt.left, y, bottomArt.right, y, paint);
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFB870);
      paint.setShadowLayer(dp(6), 0, 0, Theme.SEL_GLOW);
      // A glowing diamond marks the centre of the map, with the glow cleared right after it.
      Theme.diamond(canvas, bottomArt.centerX(), bottomArt.centerY(), dp(7), paint);
      paint.clearShadowLayer();
      paint.setColor(Theme.alpha(0xFFE3AD55, 0.8f));
      canvas.drawCircle(bottomArt.left + bottomArt.width() * 0.25f, bottomArt.top + bottomArt.height() * 0.35f, dp(4), paint);
      canvas.drawCircle(bottomArt.left + bottomArt.width() * 0.7f, bottomArt.top + bottomArt.height() * 0.7f, dp(4), paint);
    } else {
      label(canvas, "off", bottomArt.centerX(), bottomArt.centerY() + dp(7), 18, Theme.TEXT3, Paint.Align.CENTER);
    }
    // Shown whenever no second display is available, whatever the setting.
    if (!secondScreen)
      label(canvas, "No second display on this device right now", w / 2f, h - dp(4), 16, 0xFFE3AD55, Paint.Align.CENTER);
  }

  private void minimap(Canvas canvas, float w, float h) {
    boolean rotate = value("duo_map").equals("rotate");
    // Rotate mode turns the map contents by -40 degrees about the map centre.
    float angle = rotate ? -40f : 0f;
    float mapR = Math.min(w * 0.3f, h * 0.38f);
    float mx = w / 2f, my = h / 2f + dp(8);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF1B2C26));
    canvas.drawCircle(mx, my, mapR, paint);
    // Clip and rotation are saved together so the grid and markers turn inside the circle, while
    // the rim drawn after the restore stays unrotated.
    canvas.save();
    Path clipPath = new Path(); clipPath.addCircle(mx, my, mapR, Path.Direction.CW);
    canvas.clipPath(clipPath);
    canvas.rotate(angle, mx, my);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
    paint.setColor(Theme.withAlpha(0xFFE04848, 64));
    // The grid spans the circle's bounding square, so lines reach every point inside the clip.
    for (float x = mx - mapR; x <= mx + mapR; x += dp(18)) canvas.drawLine(x, my - mapR, x, my + mapR, paint);
    for (float y = my - mapR; y <= my + mapR; y += dp(18)) canvas.drawLine(mx - mapR, y, mx + mapR, y, paint);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.alpha(0xFFE3AD55, 0.8f));
    canvas.drawCircle(mx + mapR * 0.45f, my - mapR * 0.3f, dp(4), paint);
    canvas.drawCircle(mx - mapR * 0.35f, my + mapR * 0.5f, dp(4), paint);
    canvas.restore();
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f));
    paint.setColor(0xFFFFB870); canvas.drawCircle(mx, my, mapR, paint);
    // The north marker sits on the rim, turned with the map.
    double rad = Math.toRadians(angle - 90);
    float nx = mx + (float) Math.cos(rad) * mapR, ny = my + (float) Math.sin(rad) * mapR;
    float dotR = dp(15);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF0D1412));
    canvas.drawCircle(nx, ny, dotR, paint);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
    paint.setColor(0xFFFFB870); canvas.drawCircle(nx, ny, dotR, paint);
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.semibold);
    paint.setTextSize(dotR * 1.1f); paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(0xFFECE5CF);
    Paint.FontMetrics f = paint.getFontMetrics();
    // Centres the letter vertically in the marker, using the same ascent and descent offset as
    // elsewhere.
    canvas.drawText("N", nx, ny - (f.ascent + f.descent) / 2f, paint);
    paint.setTextAlign(Paint.Align.LEFT);
    canvas.save();
    // With rotation on, -40 + 40 = 0, so the player arrow points straight up while the map turns;
    // with rotation off the map stays north-up and the arrow turns 40 degrees.
    canvas.rotate(angle + 40, mx, my);
    Path arrow = new Path();
    arrow.moveTo(mx, my - dp(20)); arrow.lineTo(mx + dp(13), my + dp(14));
    arrow.lineTo(mx, my + dp(7)); arrow.lineTo(mx - dp(13), my + dp(14)); arrow.close();
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFB870);
    paint.setShadowLayer(dp(6), 0, 0, Theme.SEL_GLOW);
    canvas.drawPath(arrow, paint); paint.clearShadowLayer();
    canvas.restore();
    if (!value("second_screen").equals("on"))
      label(canvas, "off", mx, my + mapR + dp(28), 18, Theme.TEXT3, Paint.Align.CENTER);
    if (!secondScreen)
      label(canvas, "No second display on this device right now", mx, h - dp(4), 16, 0xFFE3AD55, Paint.Align.CENTER);
  }

  /**
   * The game HUD over the landscape, drawn at panel resolution, or at a third of it and
   * enlarged.
   */
  private void hud(Canvas canvas, float w, float h) {
    // Any value other than "on" draws the HUD small and enlarged.
    boolean big = value("native_hud").equals("on");
    box.set(0, 0, w, h);
    // The landscape is cached at this view's pixel size before being drawn as the background.
    bitmaps(Math.round(w), Math.round(h));
    canvas.save();
    Path clip = new Path(); clip.addRoundRect(box, dp(12), dp(12), Path.Direction.CW);
    canvas.clipPath(clip);
    canvas.drawBitmap(full, null, box, paint);
    // The HUD layer is drawn at full size (dim 1) or at one third (dim 3). For a 600 by 300 view
    // the small layer is 200 by 100 pixels, and stretching it back to the box gives the enlarged,
    // softened look.
    int dim = big ? 1 : 3;
    Bitmap panel = Bitmap.createBitmap(
        Math.max(1, Math.round(w / dim)), Math.max(1, Math.round(h / dim)), Bitmap.Config.ARGB_8888);
    Canvas p = new Canvas(panel);
    float s = 1f / dim;
    // Scaling by 1/dim lets the HUD be laid out in full-size coordinates whatever the layer size.
    p.scale(s, s);
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Five outlined hearts, the last one empty.
    for (int i = 0; i < 5; i++) {
      float x = dp(28) + i * dp(40), y = dp(34);
      Path heart = new Path();
      heart.moveTo(x, y + dp(10));
      heart.cubicTo(x - dp(16), y - dp(2), x - dp(6), y - dp(16), x, y - dp(6));
      heart.cubicTo(x + dp(6), y - dp(16), x + dp(16), y - dp(2), x, y + dp(10));
      heart.close();
      // The first four hearts get a solid fill; the fifth gets a translucent dark one.
      fill.setColor(i < 4 ? 0xFFE0524A : 0x66000000);
      p.drawPath(heart, fill);
      fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(dp(2));
      fill.setColor(0xFFF3EED8); p.drawPath(heart, fill);
      // Resets to fill so the next heart's fill pass is not stroked.
      fill.setStyle(Paint.Style.FILL);
    }
    // A caption line with a drop shadow.
    fill.setTypeface(Theme.semibold); fill.setTextSize(dp(24)); fill.setColor(0xFFF3EED8);
    fill.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
    // The caption's baseline uses the full-size height, which the layer's scale brings back inside
    // the small bitmap.
    p.drawText("Sample caption 123", dp(28), h - dp(34), fill);
    // Filtering smooths the small layer as it is stretched to the full box.
    paint.setFilterBitmap(true);
    canvas.drawBitmap(panel, null, box, paint);
    // The layer is created on every draw and freed right after it has been drawn.
    panel.recycle();
    canvas.restore();
    frameBorder(canvas, box, dp(12), Theme.RULE, dp(1), false);
    tag(canvas, big ? "panel resolution" : "enlarged", w - dp(12), h - dp(12), true);
  }

  private void frames(Canvas canvas, float w, float h, int count, boolean showGenerated) {
    // Frame width shares the view width after the gaps; at 600 dp wide with 3 frames, (600 - 2 x
    // 14) / 3 is about 190.7 dp each.
    float gap = dp(14), frameW = (w - gap * (count - 1)) / count;
    float frameH = h;
    // Each frame shows the scene a little further along.
    float sunStep = 56f / Math.max(1, count - 1);
    for (int i = 0; i < count; i++) {
      box.set(i * (frameW + gap), 0, i * (frameW + gap) + frameW, frameH);
      boolean generated = showGenerated && i == 1;
      canvas.save();
      Path clip = new Path(); clip.addRoundRect(box, dp(10), dp(10), Path.Direction.CW);
      canvas.clipPath(clip);
      mini(canvas, box, 52 + i * sunStep);
      canvas.restore();
      if (generated) {
        // The shadow layer is set before frameBorder strokes, so the dashed border of the
        // generated frame glows.
        paint.setShadowLayer(dp(10), 0, 0, Theme.SEL_GLOW);
        frameBorder(canvas, box, dp(10), 0xFFFFB870, dp(1.5f), true);
        paint.clearShadowLayer();
      } else {
        frameBorder(canvas, box, dp(10), Theme.RULE, dp(1), false);
      }
      // The middle frame reads "generated" when shown as such; above three frames each is numbered
      // from 1, otherwise each reads "real".
      String tag = generated ? "generated" : (count > 3 ? String.valueOf(i + 1) : "real");
      tag(canvas, tag, box.left + dp(10), box.bottom - dp(8), false);
    }
  }

  private void queue(Canvas canvas, float w, float h) {
    // A locked latency setting always shows one waiting frame; otherwise "responsive" gives 1,
    // "balanced" 2 and any other value 3.
    int waiting = settings.latencyLocked() ? 1 : value("latency").equals("responsive") ? 1
        : value("latency").equals("balanced") ? 2 : 3;
    float cy = h / 2f;
    float slotW = dp(84), slotH = dp(60), gap = dp(16);
    // Three 84 dp slots and two 16 dp gaps make 284 dp, centred across the width.
    float total = slotW * 3 + gap * 2, x0 = (w - total) / 2f;
    label(canvas, "Game", x0 - dp(24), cy + dp(7), 20, 0xFFB3B39F, Paint.Align.RIGHT);
    label(canvas, "Screen", x0 + total + dp(24), cy + dp(7), 20, 0xFFB3B39F, Paint.Align.LEFT);
    for (int i = 0; i < 3; i++) {
      box.set(x0 + i * (slotW + gap), cy - slotH / 2f, x0 + i * (slotW + gap) + slotW, cy + slotH / 2f);
      // Slots fill from the right, next to the screen side: with 2 waiting, slots 1 and 2 hold
      // frames and slot 0 stays an empty dashed outline.
      boolean frame = i >= 3 - waiting;
      if (frame) {
        canvas.save();
        Path clip = new Path(); clip.addRoundRect(box, dp(8), dp(8), Path.Direction.CW);
        canvas.clipPath(clip);
        // Each filled slot shifts the sun 30 units further, so the frames differ.
        mini(canvas, box, 60 + i * 30); canvas.restore();
      }
      frameBorder(canvas, box, dp(8), frame ? 0xFFFFB870 : Theme.tint(0xFF33433B),
          dp(frame ? 1.5f : 1), !frame);
    }
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFB870);
    Path arrow = new Path();
    // A small arrowhead right of the last slot points toward the "Screen" label.
    arrow.moveTo(x0 + total + dp(10), cy - dp(8));
    arrow.lineTo(x0 + total + dp(10) + dp(10), cy); arrow.lineTo(x0 + total + dp(10), cy + dp(8));
    arrow.close(); canvas.drawPath(arrow, paint);
    label(canvas, Strings.waiting(waiting), w / 2f, cy + slotH / 2f + dp(40), 18, Theme.TEXT3, Paint.Align.CENTER);
  }

  private void edges(Canvas canvas, float w, float h) {
    String aa = value("aa");
    int cols = 16, rows = 8;
    // The tile size fits 9 rows in the height and 18 columns in the width, leaving about a tile of
    // margin around the 16 by 8 grid.
    float tile = Math.min(h / 9f, w / (cols + 2f));
    float gw = tile * cols, gh = tile * rows;
    float gx = (w - gw) / 2f, gy = (h - gh) / 2f;
    // Each tile is filled by how much of it lies below the diagonal edge; the AA mode decides
    // how that coverage is rounded.
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        // Row position of the diagonal at this column's centre, from 7.75 at column 0 down to 0.25
        // at column 15.
        double seamTop = rows - (rows * ((x + 0.5) / cols));
        // Coverage is the part of the tile's row below the seam, clamped to 0 to 1. At column 4
        // the seam is at 5.75, so row 5 gets 0.25 and row 6 is full.
        double cover = Math.max(0, Math.min(1, y + 1 - seamTop));
        // With "off" that 0.25 becomes 0; "fxaa" rounds to halves, so Math.round(0.5) = 1 gives
        // 0.5; any other value keeps the exact 0.25.
        if (aa.equals("off")) cover = cover >= 0.5 ? 1 : 0; else if (aa.equals("fxaa")) cover = Math.round(cover * 2) / 2.0;
        int alpha = (int) Math.round(cover * 255);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.tint(0xFF1A2A25));
        // Tiles stop 1 dp short on the right and bottom, leaving grid lines; the base fill goes
        // first, then the coverage colour over it.
        canvas.drawRect(gx + x * tile, gy + y * tile, gx + (x + 1) * tile - dp(1), gy + (y + 1) * tile - dp(1), paint);
        // The coverage alpha goes into the top byte, over fixed RGB.
        paint.setColor((alpha << 24) | 0xFFB870);
        canvas.drawRect(gx + x * tile, gy + y * tile, gx + (x + 1) * tile - dp(1), gy + (y + 1) * tile - dp(1), paint);
      }
    }
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setColor(Theme.alpha(0xFFECE5CF, 0.5f));
    paint.setPathEffect(new DashPathEffect(new float[]{dp(6), dp(5)}, 0));
    // A dashed line from the grid's bottom-left to top-right marks the true edge the tiles
    // approximate.
    canvas.drawLine(gx, gy + gh, gx + gw, gy, paint);
    paint.setPathEffect(null);
  }

  private void split(Canvas canvas, float w, float h, boolean isUpscaler) {
    box.set(0, 0, w, h);
    bitmaps(Math.round(w), Math.round(h));
    // The outer save holds the rounded clip; the inner saves hold each half's clip, matched by the
    // two restores that follow.
    canvas.save();
    Path clip = new Path(); clip.addRoundRect(box, dp(12), dp(12), Path.Direction.CW);
    canvas.clipPath(clip);
    String value = value("upscaler");
    // The upscaler picture always uses a fixed sharpness of 50; the sharpness keys read their own
    // number.
    int sharpness = isUpscaler ? 50 : settings.number(key);
    // Left half: the low-resolution picture. Right half: the full one, with contrast and
    // saturation raised by the sharpness.
    canvas.save(); canvas.clipRect(0, 0, w / 2, h); canvas.drawBitmap(low, null, box, paint);
    canvas.restore();
    canvas.save(); canvas.clipRect(w / 2, 0, w, h);
    // With the upscaler off, both halves show the low-resolution image.
    if (isUpscaler && value.equals("off")) canvas.drawBitmap(low, null, box, paint);
    else {
      // At sharpness 50, add is 0.15: channels scale by 1.15 and shift by 128 x (1 - 1.15) =
      // -19.2, so 128 stays 128 and 200 becomes 210.8, raising contrast around mid grey.
      float add = 0.30f * sharpness / 100f;
      float pivot = 128 * (1 - (1 + add));
      ColorMatrix matrix = new ColorMatrix(new float[]{(1 + add), 0, 0, 0, pivot, 0, (1 + add), 0, 0, pivot, 0, 0, (1 + add), 0, pivot, 0, 0, 0, 1, 0});
      ColorMatrix saturation = new ColorMatrix();
      // Saturation rises by up to 10 percent, 1.05 at sharpness 50; postConcat applies it after
      // the contrast step.
      saturation.setSaturation(1 + (0.10f * sharpness / 100f));
      matrix.postConcat(saturation);
      paint.setColorFilter(new ColorMatrixColorFilter(matrix));
      canvas.drawBitmap(full, null, box, paint);
      paint.setColorFilter(null);
    }
    canvas.restore();
    canvas.restore();
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFB870);
    paint.setShadowLayer(dp(8), 0, 0, Theme.SEL_GLOW);
    // A glowing 2 dp divider marks the boundary between the halves, drawn after both clips are
    // gone.
    canvas.drawRect(w / 2 - dp(1), 0, w / 2 + dp(1), h, paint);
    paint.clearShadowLayer();
    frameBorder(canvas, box, dp(12), Theme.RULE, dp(1), false);
    // The left tag names the baseline; the right tag names the upscaler or the sharpness number.
    if (isUpscaler) tag(canvas, "plain", dp(12), h - dp(12), false);
    else tag(canvas, "0", dp(12), h - dp(12), false);
    tag(canvas, isUpscaler ? Strings.upscalerName(value) : String.valueOf(sharpness), w - dp(12), h - dp(12), true);
  }

  /**
   * A post and its shadow on the ground; the shadow is drawn in blocks whose size follows the
   * shadow quality.
   */
  private void shadows(Canvas canvas, float w, float h) {
    String value = value("shadows");
    // High, medium and anything else give 3, 7 and 12 dp blocks, so lower quality draws a
    // chunkier, stepped shadow.
    float block = dp(value.equals("high") ? 3 : value.equals("medium") ? 7 : 12);
    box.set(0, 0, w, h);
    canvas.save();
    Path clip = new Path(); clip.addRoundRect(box, dp(12), dp(12), Path.Direction.CW);
    canvas.clipPath(clip);
    paint.setStyle(Paint.Style.FILL);
    // Sky gradient over the top 45 percent, then a ground gradient below it.
    paint.setShader(new LinearGradient(0, 0, 0, h * 0.45f, 0xFF7FB7C9, 0xFFCFE0C8, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, w, h * 0.45f, paint);
    paint.setShader(new LinearGradient(0, h * 0.45f, 0, h, 0xFF5F8A55, 0xFF2F4A33, Shader.TileMode.CLAMP));
    canvas.drawRect(0, h * 0.45f, w, h, paint);
    paint.setShader(null);
    // The post is centred at 30 percent of the width with its base at 78 percent of the height.
    float wx = w * 0.30f, wy = h * 0.78f, width = w * 0.07f, postHeight = h * 0.50f;
    paint.setColor(0xA0142018);
    // The shadow runs along the ground for 55 percent of the width and drops by 18 percent of that
    // length at its far end.
    float ground = w * 0.55f, bend = ground * 0.18f;
    for (float y = wy - width; y < wy + bend + width; y += block) {
      for (float x = wx - width / 2f; x < wx + ground; x += block) {
        // t is the block centre's distance from the post along the shadow, as a fraction of its
        // length; at t = 0.5 the band's centre has dropped by half the bend and its thickness is
        // 1.25 times the starting thickness.
        float t = (x + block / 2f - wx) / ground;
        float center = wy - width * 0.05f + bend * Math.max(0, t);
        float rise = width * 0.45f * (1 + 0.5f * Math.max(0, t));
        // Blocks beyond the shadow's end, left of the post or outside the band are skipped; each
        // kept block is drawn whole, giving the stepped outline.
        if (t > 1 || x + block / 2f < wx - width / 2f || Math.abs((y + block / 2f) - center) > rise / 2f) continue;
        canvas.drawRect(x, y, x + block, y + block, paint);
      }
    }
    paint.setColor(0xFFCFC2A0);
    // The post is drawn after the shadow so it covers where the shadow begins; a darker strip on
    // its right side follows.
    canvas.drawRect(wx - width / 2f, wy - postHeight, wx + width / 2f, wy, paint);
    paint.setColor(0xFFA89C7C);
    canvas.drawRect(wx + width * 0.15f, wy - postHeight, wx + width / 2f, wy, paint);
    paint.setColor(0xD9FFF4CF);
    canvas.drawCircle(w * 0.12f, h * 0.14f, dp(26), paint);
    canvas.restore();
    frameBorder(canvas, box, dp(12), Theme.RULE, dp(1), false);
    // The tag text comes from Strings.shadowRes for the raw value.
    tag(canvas, Strings.shadowRes(value), w - dp(12), h - dp(12), true);
  }

  private void resolution(Canvas canvas, float w, float h) {
    // A 16:9 screen limited to 80 percent of the width or 90 percent of the height, whichever
    // binds first.
    float screenW = Math.min(w * 0.8f, h * 0.9f * 16f / 9f);
    float screenH = screenW * 9f / 16f, left = (w - screenW) / 2f, top = (h - screenH) / 2f;
    RectF screen = new RectF(left, top, left + screenW, top + screenH);
    String value = value("render_res");
    // "1280x720" and "game" fill the screen, "1152x648" takes 0.9 of each side, and any other
    // value takes 0.75.
    float scale = value.equals("1280x720") || value.equals("game") ? 1f : value.equals("1152x648") ? 0.9f : 0.75f;
    // The game area is anchored at the screen's bottom-left corner.
    RectF game = new RectF(left, top + screenH * (1 - scale), left + screenW * scale, top + screenH);
    // The landscape is cached at the full screen's size and drawn scaled into the smaller game
    // rect.
    bitmaps(Math.round(screenW), Math.round(screenH));
    canvas.save();
    canvas.clipRect(game);
    canvas.drawBitmap(full, null, game, paint);
    canvas.restore();
    frameBorder(canvas, screen, dp(8), Theme.RULE, dp(2), false);
    // The "game" value gets a dashed border in a different colour; the fixed sizes get a solid
    // one.
    frameBorder(canvas, game, dp(4), value.equals("game") ? 0xFFE04848 : 0xFFFFB870, dp(2), value.equals("game"));
    // A value such as "1152x648" is shown as "1152 × 648".
    tag(canvas, value.equals("game") ? "game chooses" : value.replace("x", " × "), game.left + dp(10), game.bottom - dp(10), false);
    tag(canvas, "screen", screen.right - dp(10), screen.top + dp(34), true);
  }

  private void audio(Canvas canvas, float w, float h) {
    String value = value("audio_latency");
    // Low, balanced and any other value fill 2, 4 and 8 of the eight blocks.
    int buffer = value.equals("low") ? 2 : value.equals("balanced") ? 4 : 8;
    float y = h * 0.42f, left = w * 0.55f;
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFFE04848); paint.setStrokeCap(Paint.Cap.ROUND);
    Path wave = new Path();
    for (int i = 0; i <= 120; i++) {
      float x = left + (w - left) * i / 120f;
      // A fast sine times a slow one gives a wave whose amplitude swells and fades, up to 30 dp,
      // across 121 points.
      float amp = (float) (Math.sin(i * 0.35) * Math.sin(i * 0.05) * dp(30));
      if (i == 0) wave.moveTo(x, y + amp); else wave.lineTo(x, y + amp);
    }
    canvas.drawPath(wave, paint);
    float size = dp(26), gap = dp(5);
    for (int i = 0; i < 8; i++) {
      float right = left - dp(18);
      // Blocks run right to left from 18 dp left of the wave; block i's right edge is i block
      // widths from that start, so the active blocks sit nearest the wave.
      float blockX = right - ((i + 1) * (size + gap)) + gap;
      box.set(blockX, y - dp(26), blockX + size, y + dp(26));
      boolean active = i < buffer;
      paint.setStyle(Paint.Style.FILL); paint.setColor(active ? Theme.withAlpha(0xFFFFB870, 51) : 0x00000000);
      canvas.drawRoundRect(box, dp(5), dp(5), paint);
      frameBorder(canvas, box, dp(5), active ? 0xFFFFB870 : Theme.tint(0xFF33433B), dp(active ? 1.5f : 1), !active);
    }
    // The caption is centred under the active blocks only, and Strings.buffer receives 5 per
    // block: 10, 20 or 40.
    label(canvas, Strings.buffer(buffer * 5), left - dp(18) - buffer * (size + gap) / 2f, y + dp(64), 18, 0xFFB3B39F, Paint.Align.CENTER);
  }

  private int frameCount() {
    // "60" gives 6 frames, "unlimited" 8, and any other value 3.
    return value("frame_rate").equals("60") ? 6 : value("frame_rate").equals("unlimited") ? 8 : 3;
  }

  /**
   * Draws a small scene laid out in a 180 x 150 space, stretched to fit rect and clipped to it.
   * sunX is used as the x position of the sun marker within that space.
   */
  private void mini(Canvas canvas, RectF rect, float sunX) {
    canvas.save();
    // The clip comes before the translate and scale so it stays in view coordinates; the scale may
    // differ on each axis and stretch the scene.
    canvas.clipRect(rect);
    canvas.translate(rect.left, rect.top);
    canvas.scale(rect.width() / 180f, rect.height() / 150f);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(0, 0, 0, 150, new int[]{Theme.tint(0xFF24443C), Theme.tint(0xFF1A2F29), Theme.tint(0xFF13201C)}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, 180, 150, paint);
    paint.setShader(null);
    Path mountains = new Path();
    mountains.moveTo(0, 118); mountains.lineTo(40, 92); mountains.lineTo(70, 104); mountains.lineTo(110, 80); mountains.lineTo(150, 100); mountains.lineTo(180, 90); mountains.lineTo(180, 150); mountains.lineTo(0, 150); mountains.close();
    paint.setColor(Theme.tint(0xFF0F1A17)); canvas.drawPath(mountains, paint);
    Path sun = new Path();
    sun.moveTo(sunX - 30, 52); sun.lineTo(sunX + 30, 52); sun.lineTo(sunX + 16, 66); sun.lineTo(sunX, 74); sun.lineTo(sunX - 16, 66); sun.close();
    paint.setColor(Theme.tint(0xFF2C4A40)); canvas.drawPath(sun, paint);
    // Stroke width 1.5 is in scene units, so the outline scales with the target rect.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(0xFFE04848); canvas.drawPath(sun, paint);
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFB870); canvas.drawCircle(sunX, 38, 5, paint);
    paint.setColor(Theme.alpha(0xFFE3AD55, 0.5f)); canvas.drawCircle(150, 28, 10, paint);
    canvas.restore();
  }

  /**
   * Takes flat x, y pairs and closes the shape; it needs at least one pair and an even count,
   * since an odd count reads past the end of the array.
   */
  private static Path poly(float... point) {
    Path path = new Path(); path.moveTo(point[0], point[1]);
    for (int i = 2; i < point.length; i += 2) path.lineTo(point[i], point[i + 1]);
    path.close(); return path;
  }

  // Caches the landscape at full size and at a third of it.
  private void bitmaps(int wi, int hi) {
    // Reuses the cache when the size matches, so repeated draws at the same size skip
    // re-rendering.
    if (full != null && bitmapW == wi && bitmapH == hi) return;
    bitmapW = wi; bitmapH = hi;
    full = Bitmap.createBitmap(Math.max(1, wi), Math.max(1, hi), Bitmap.Config.ARGB_8888);
    landscape(new Canvas(full), wi, hi);
    // Integer division with a floor of 1: 600 by 300 gives a 200 by 100 low image.
    int lw = Math.max(1, wi / 3), lh = Math.max(1, hi / 3);
    low = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888);
    landscape(new Canvas(low), lw, lh);
  }

  private void landscape(Canvas canvas, float w, float h) {
    // The scene is laid out in a 1200 by 600 space and stretched to the target size.
    canvas.save(); canvas.scale(w / 1200f, h / 600f);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(0, 0, 0, 600, new int[]{0xFF7FB7C9, 0xFFCFE0C8, 0xFFE8DCB0}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, 1200, 600, paint);
    paint.setShader(null); paint.setColor(0xD9FFF4CF);
    canvas.drawCircle(980, 120, 54, paint);
    paint.setColor(0xB38AA7A0);
    canvas.drawPath(poly(0, 360, 120, 300, 260, 340, 420, 260, 560, 330, 700, 280, 860, 340, 1000, 290, 1200, 330, 1200, 600, 0, 600), paint);
    paint.setShader(new LinearGradient(0, 360, 0, 600, 0xFF5F8A55, 0xFF2F4A33, Shader.TileMode.CLAMP));
    canvas.drawPath(poly(0, 430, 160, 380, 300, 420, 480, 360, 640, 420, 820, 370, 1000, 430, 1200, 400, 1200, 600, 0, 600), paint);
    paint.setShader(null);
    Path tower = poly(440, 150, 760, 150, 700, 196, 600, 236, 500, 196);
    paint.setColor(0xFF6A5A44); canvas.drawPath(tower, paint);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(0xFF3A3024); canvas.drawPath(tower, paint);
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF6F9A5C);
    Path roof = new Path(); roof.moveTo(440, 150); roof.cubicTo(520, 128, 680, 128, 760, 150); roof.close(); canvas.drawPath(roof, paint);
    paint.setColor(0xCCD9EEF0); canvas.drawRect(612, 196, 622, 356, paint);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(0xFF9FC27A);
    for (int i = 0; i < 140; i++) {
      // The multiplier-and-modulo positions scatter 140 blades identically on every build; blade
      // 13 lands at x 61, y 559.
      float x = (i * 97) % 1200, y = 470 + (i * 53) % 120;
      Path grass = new Path(); grass.moveTo(x, y); grass.lineTo(x + 6, y - 22); grass.lineTo(x + 10, y); canvas.drawPath(grass, paint);
    }
    canvas.restore();
  }

  /**
   * Draws a dark pill whose bottom edge is at y; when right-aligned, x is the pill's right edge
   * instead of its left.
   */
  private void tag(Canvas canvas, String text, float x, float y, boolean rightAligned) {
    paint.setTypeface(Theme.regular); paint.setTextSize(dp(15)); paint.setTextAlign(Paint.Align.LEFT);
    // The pill is 19 dp plus 3 dp padding above and below, 25 dp tall, and as wide as the text
    // plus 8 dp on each side.
    float width = paint.measureText(text), pad = dp(8), padY = dp(3), h = dp(19);
    if (rightAligned) x = x - width - pad * 2;
    paint.setStyle(Paint.Style.FILL); paint.setColor(0x80000000);
    canvas.drawRoundRect(x, y - h - padY * 2, x + width + pad * 2, y, dp(6), dp(6), paint);
    paint.setColor(0xFFECE5CF); canvas.drawText(text, x + pad, y - padY - dp(5), paint);
  }

  /**
   * The size is given in dp, and the alignment applies only to this text; it is reset to left
   * afterwards.
   */
  private void label(Canvas canvas, String text, float x, float y, float size, int color, Paint.Align align) {
    paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.regular); paint.setTextSize(dp(size));
    paint.setTextAlign(align); paint.setColor(color); canvas.drawText(text, x, y, paint);
    paint.setTextAlign(Paint.Align.LEFT);
  }
}
