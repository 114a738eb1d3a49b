/*
 * Builds the setup menu's widgets by drawing each one directly on a Canvas. Board places children
 * at design-unit positions on a 1920x1080 canvas centred in the window, while the layout helpers
 * build LinearLayout params through Theme's unit scaling. Row, Card and PresetCard paint their
 * surface, border and focus glow through the shared frame(), and Row redraws its children on focus
 * so that Selector and Slider, which read their owner's focus, light up with it. Each view owns
 * one Paint and reuses it for every shape, so each drawing step sets the style, colour, font or
 * alignment it needs before drawing and puts back any alignment it changed.
 */
package com.torvovik.totk.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntConsumer;

/**
 * The menu's views, drawn in code. Every size is in design units (see Theme); focusable widgets
 * show focus with a lit border and glow, and dimming only fades, so input still reaches them.
 */
final class Widgets {
    /**
     * Primary text colour; TEXT2 below is the muted tone for hints, captions, secondary values and
     * waiting stages.
     */
    private static final int TEXT = 0xFFECE5CF;
    private static final int TEXT2 = 0xFFB3B39F;
    /** Ready, chosen, on. */
    private static final int ACCENT = 0xFFE04848;
    /** Attention, in progress. */
    private static final int WARN = 0xFFE3AD55;
    /**
     * Failure tone, used by Chip tone 4, failed stage rows, a step in error and a storage need
     * that does not fit.
     */
    private static final int ERROR = 0xFFE07A5A;
    /** Focus and selection, as in Diagram. */
    private static final int LIT = 0xFFFFB870;
    /**
     * Fill of the controller button caps drawn by Key.
     */
    private static final int CAP = 0xFFE9E3CC;
    /**
     * Three surface shades from darkest to lightest: raised panels use the lowest, cards, chips
     * and secondary actions the middle, and focused or selected fills, tracks and the current step
     * the highest.
     */
    private static final int SURFACE_LO = 0xFF0D1412;
    private static final int SURFACE = 0xFF17221E;
    private static final int SURFACE_HI = 0xFF1B2C26;
    /**
     * Opacity factor for faded content: dimmed rows and disabled prompts draw through a layer at
     * round(255 * 0.4) = 102 alpha, and disabled Action fills and secondary labels use the same
     * factor.
     */
    private static final float DIM = 0.4f;

    /**
     * Holds only static helpers and nested view classes, so nothing creates an instance.
     */
    private Widgets() { }

    // ---- layout helpers ----------------------------------------------------------------

    /** Negative sizes are MATCH_PARENT (-1) and WRAP_CONTENT (-2) as they stand. */
    static LinearLayout.LayoutParams size(float width, float height) {
        // Each side goes through dimension(), so size(-1, 60) gives a MATCH_PARENT width and a
        // height of 60 design units scaled by Theme.u.
        return new LinearLayout.LayoutParams(dimension(width), dimension(height));
    }

    private static int dimension(float units) {
        // Values below zero pass through unscaled so the LayoutParams flags keep their meaning;
        // zero and positive values are scaled to pixels.
        return units < 0 ? (int) units : Theme.u(units);
    }

    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params, float left, float top,
                                             float right, float bottom) {
        // All four margins are scaled by Theme.u, and the same params object is returned so calls
        // can be nested, as in margins(size(...), ...).
        params.setMargins(Theme.u(left), Theme.u(top), Theme.u(right), Theme.u(bottom));
        return params;
    }

    /** A full-width list row of the given height with the gap below it. */
    static LinearLayout.LayoutParams rowParams(float height, float gap) {
        // For example rowParams(72, 8) is full width, 72 units tall and has an 8-unit bottom
        // margin and no other margin.
        return margins(size(-1, height), 0, 0, 0, gap);
    }

    /** Lists keep their children unclipped so that a focused row's glow shows around it. */
    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);
        return column;
    }

    static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        // Children are centred vertically so icons, text columns and value views of different
        // heights line up.
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    static View space(Context context) {
        // A bare View used as a spacer; its size comes entirely from the layout params the caller
        // attaches.
        return new View(context);
    }

    /** One line of the detail panel's facts: a muted label column, then the value. */
    static View fact(Context context, String label, View value) {
        LinearLayout line = new LinearLayout(context);
        // Only top padding, 10 units, so stacked fact lines are spaced from each other but the
        // last one adds nothing below.
        line.setPadding(0, Theme.u(10), 0, 0);
        // The label column is fixed at 184 units with a 16-unit gap after it, so the values of
        // stacked facts start on one edge.
        line.addView(Theme.text(context, label, false, 18, Theme.TEXT3), margins(size(184, -2), 0, 0, 16, 0));
        // Zero width with weight 1 hands the value all the width left after the label column.
        line.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        return line;
    }

    private static TextView line(TextView view) {
        // One line with an end ellipsis keeps a long label or hint from growing a row's height.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    // ---- drawing helpers ---------------------------------------------------------------

    /** The surface of a focusable widget; focus lights the border and adds the glow. */
    private static void frame(Canvas canvas, Paint paint, RectF box, float radius, int fill, int border,
                              boolean focused) {
        // Fill is drawn first and the border second, so the stroke sits on top of the surface.
        paint.setStyle(Paint.Style.FILL);
        // Focus replaces the caller's fill with SURFACE_HI drawn under a glow shadow; the shadow
        // is cleared at once so the border and any later drawing with this paint are not shadowed.
        if (focused) {
            paint.setColor(SURFACE_HI);
            paint.setShadowLayer(Theme.f(16), 0, 0, Theme.SEL_GLOW);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.clearShadowLayer();
        } else if (fill != 0) {
            paint.setColor(fill);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
        // Focus also replaces the border with LIT; when not focused, a border of 0 skips the
        // stroke.
        int color = focused ? LIT : border;
        if (color == 0) return;
        // The stroke is 2.5 units when focused and 1.5 otherwise, but never thinner than one
        // pixel, so borders stay visible at small scales.
        float width = Math.max(1f, Theme.f(focused ? 2.5f : 1.5f));
        RectF inner = new RectF(box);
        // A stroke is centred on its path, so insetting a copy of the box by half the width keeps
        // the whole stroke inside the caller's box; a 2-pixel stroke insets 1 pixel on each side.
        inner.inset(width / 2, width / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawRoundRect(inner, radius, radius, paint);
    }

    /**
     * Draws value cut to maxWidth with a trailing ellipsis, measured with a TextPaint copy of
     * paint so the font and size match what is drawn. A negative maxWidth is treated as 0.
     * Alignment comes from paint, so x is the left, centre or right end as the caller set it.
     */
    private static void text(Canvas canvas, Paint paint, String value, float x, float baseline,
                             float maxWidth) {
        TextPaint measure = new TextPaint(paint);
        canvas.drawText(TextUtils.ellipsize(value, measure, Math.max(0, maxWidth),
                TextUtils.TruncateAt.END).toString(), x, baseline, paint);
    }

    /**
     * Sets fill style, typeface, scaled size and colour together; text alignment is left as it
     * was, which is why callers that centre or right-align text reset it to LEFT afterwards.
     */
    private static void font(Paint paint, boolean bold, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold ? Theme.semibold : Theme.regular);
        paint.setTextSize(Theme.f(size));
        paint.setColor(color);
    }

    /** Baseline that centres the paint's glyphs on y. */
    private static float middle(Paint paint, float y) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so their half-sum is the distance from the
        // baseline to the glyph centre; with ascent -20 and descent 6 the baseline lands at y + 7.
        return y - (metrics.ascent + metrics.descent) / 2f;
    }

    /**
     * Takes a flat list of x,y pairs, moves to the first, draws lines to the rest and closes the
     * shape, so it expects an even count of at least two values.
     */
    private static void poly(Path path, float... point) {
        path.moveTo(point[0], point[1]);
        for (int i = 2; i < point.length; i += 2) path.lineTo(point[i], point[i + 1]);
        path.close();
    }

    /** A solid glyph laid out in a 24-unit box; holes are cut by the even-odd rule. */
    private static Path glyph(String name) {
        Path p = new Path();
        // Even-odd filling makes each nested shape alternate between filled and hole, so the dot
        // and bar of about, the key's ring and the screen's inner rectangle are cut out simply by
        // adding them to the path.
        p.setFillType(Path.FillType.EVEN_ODD);
        switch (name) {
            case "about":
                p.addCircle(12, 12, 11, Path.Direction.CW);
                p.addCircle(12, 7, 1.7f, Path.Direction.CW);
                p.addRect(10.6f, 10, 13.4f, 18.5f, Path.Direction.CW);
                break;
            case "book":
                poly(p, 2, 5, 11, 6.5f, 11, 21, 2, 19.5f);
                poly(p, 13, 6.5f, 22, 5, 22, 19.5f, 13, 21);
                break;
            case "cart":
                poly(p, 5, 2, 16, 2, 19, 5, 19, 22, 5, 22);
                p.addRect(8, 11, 16, 19, Path.Direction.CW);
                break;
            case "clock":
                p.addCircle(12, 12, 11, Path.Direction.CW);
                poly(p, 11, 5, 13, 5, 13, 11, 17.5f, 11, 17.5f, 13, 11, 13);
                break;
            case "code":
                poly(p, 8, 5, 10, 7, 5, 12, 10, 17, 8, 19, 1, 12);
                poly(p, 16, 5, 23, 12, 16, 19, 14, 17, 19, 12, 14, 7);
                poly(p, 13, 3, 15, 3.5f, 11, 21, 9, 20.5f);
                break;
            case "controls":
                // A rounded body with a cross and two round buttons that are cut out of it by the
                // even-odd rule.
                p.addRoundRect(1, 6, 23, 19, 6, 6, Path.Direction.CW);
                poly(p, 5, 11.5f, 7, 11.5f, 7, 9.5f, 9, 9.5f, 9, 11.5f, 11, 11.5f, 11, 13.5f, 9, 13.5f,
                        9, 15.5f, 7, 15.5f, 7, 13.5f, 5, 13.5f);
                p.addCircle(16, 11, 1.5f, Path.Direction.CW);
                p.addCircle(19, 14, 1.5f, Path.Direction.CW);
                break;
            case "data":
                p.addRoundRect(3, 3, 21, 8.5f, 2.75f, 2.75f, Path.Direction.CW);
                p.addRoundRect(3, 9.75f, 21, 15.25f, 2.75f, 2.75f, Path.Direction.CW);
                p.addRoundRect(3, 16.5f, 21, 22, 2.75f, 2.75f, Path.Direction.CW);
                break;
            case "export":
                poly(p, 2, 13, 5, 13, 5, 19, 19, 19, 19, 13, 22, 13, 22, 22, 2, 22);
                poly(p, 12, 2, 18, 8, 14, 8, 14, 16, 10, 16, 10, 8, 6, 8);
                break;
            case "import":
                poly(p, 2, 13, 5, 13, 5, 19, 19, 19, 19, 13, 22, 13, 22, 22, 2, 22);
                poly(p, 10, 2, 14, 2, 14, 10, 18, 10, 12, 16, 6, 10, 10, 10);
                break;
            case "folder":
                poly(p, 2, 4, 9, 4, 11, 7, 22, 7, 22, 20, 2, 20);
                break;
            case "gfx":
                poly(p, 12, 1, 14.5f, 9.5f, 23, 12, 14.5f, 14.5f, 12, 23, 9.5f, 14.5f, 1, 12, 9.5f, 9.5f);
                break;
            case "key":
                p.addCircle(7, 12, 6, Path.Direction.CW);
                p.addCircle(7, 12, 2.2f, Path.Direction.CW);
                p.addRect(13, 10.5f, 23, 13.5f, Path.Direction.CW);
                p.addRect(18, 13.5f, 20, 17, Path.Direction.CW);
                p.addRect(21, 13.5f, 23, 16, Path.Direction.CW);
                break;
            case "play":
                poly(p, 6, 3, 21, 12, 6, 21);
                break;
            case "refresh":
                // An outer arc of 270 degrees joined to an inner arc traced back the other way
                // forms a ring with a gap at the upper right, and the triangle below adds the
                // arrowhead at that gap.
                p.arcTo(new RectF(2, 2, 22, 22), -45, 270, true);
                p.arcTo(new RectF(5, 5, 19, 19), 225, -270, false);
                p.close();
                poly(p, 20.5f, 3.5f, 15.5f, 8.5f, 13.5f, 3.6f);
                break;
            case "save":
                poly(p, 3, 3, 18, 3, 21, 6, 21, 21, 3, 21);
                p.addRect(7, 5, 15, 9, Path.Direction.CW);
                p.addRect(6, 13, 18, 19, Path.Direction.CW);
                break;
            case "sd":
                poly(p, 9, 2, 20, 2, 20, 22, 4, 22, 4, 7);
                p.addRect(10, 4, 12, 8, Path.Direction.CW);
                p.addRect(13, 4, 15, 8, Path.Direction.CW);
                p.addRect(16, 4, 18, 8, Path.Direction.CW);
                break;
            case "perf":
                poly(p, 14, 1, 4, 14, 11, 14, 9, 23, 20, 9, 13, 9);
                break;
            case "picture":
                p.addRect(2, 4, 22, 20, Path.Direction.CW);
                poly(p, 4, 18, 9, 11, 13, 15, 16, 12, 20, 18);
                p.addCircle(16, 8, 1.8f, Path.Direction.CW);
                break;
            case "screen":
                p.addRect(2, 3, 22, 17, Path.Direction.CW);
                p.addRect(4, 5, 20, 15, Path.Direction.CW);
                p.addRect(10, 17, 14, 20, Path.Direction.CW);
                p.addRect(7, 20, 17, 22, Path.Direction.CW);
                break;
            // Unknown names fall back to a plain diamond, so a wrong name still shows a glyph
            // instead of nothing.
            default:
                poly(p, 12, 2, 22, 12, 12, 22, 2, 12);
                break;
        }
        return p;
    }

    private static void glyph(Canvas canvas, Paint paint, String name, float left, float top, float size,
                              int color) {
        // Moves and scales the canvas so the 24-unit glyph fills a size-by-size square at left,
        // top; with size 30 the scale is 1.25. Save and restore keep the transform from reaching
        // later drawing, and the path is rebuilt on every call.
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(size / 24f, size / 24f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(glyph(name), paint);
        canvas.restore();
    }

    // ---- the board and its surfaces ----------------------------------------------------

    /**
     * Places children at design-unit positions. A negative width or height wraps the content;
     * anchor 0 puts the edge at the coordinate, 1 the far edge and 2 the centre. The 1920x1080
     * canvas is centred in the window.
     */
    static final class Board extends ViewGroup {
        Board(Context context) {
            super(context);
            // Children are not clipped to their own bounds, so a focused child's glow can spill
            // past its edges.
            setClipChildren(false);
        }

        <T extends View> T put(T view, float x, float y, float width, float height) {
            // Both anchors 0: the given point is the child's top-left corner.
            return put(view, x, y, width, height, 0, 0);
        }

        <T extends View> T put(T view, float x, float y, float width, float height, int anchorX,
                               int anchorY) {
            // Returns the view so callers can create, place and keep it in one expression.
            addView(view, new Spot(x, y, width, height, anchorX, anchorY));
            return view;
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The board takes exactly the size it is offered, whatever the spec modes, and
            // measures each visible child against that whole size.
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children are skipped here and in onLayout, so they are neither measured nor
                // placed.
                if (child.getVisibility() == GONE) continue;
                Spot spot = (Spot) child.getLayoutParams();
                child.measure(spec(spot.width, width), spec(spot.height, height));
            }
        }

        private static int spec(float units, int room) {
            // A negative design size measures the child AT_MOST the board's room so it wraps its
            // content; any other size is given EXACTLY, scaled by Theme.u.
            return units < 0 ? MeasureSpec.makeMeasureSpec(room, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(Theme.u(units), MeasureSpec.EXACTLY);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Offsets of the centred design canvas; if the scaled canvas is 1800 pixels wide in a
            // 2000-pixel window, left is 100, and when the window is smaller the offset turns
            // negative.
            int left = (r - l - Theme.u(1920)) / 2, top = (b - t - Theme.u(1080)) / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                Spot spot = (Spot) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                // The anchor shifts the child back from the design point: a 200-pixel-wide child
                // with anchorX 2 gets its left edge 100 pixels before the scaled x, so it is
                // centred on it.
                int x = left + Theme.u(spot.x) - anchor(spot.anchorX, w);
                int y = top + Theme.u(spot.y) - anchor(spot.anchorY, h);
                child.layout(x, y, x + w, y + h);
            }
        }

        private static int anchor(int anchor, int size) {
            // Any anchor other than 1 or 2 behaves like 0, and centring uses integer halving, so
            // an odd size leans one pixel to the right of centre.
            return anchor == 1 ? size : anchor == 2 ? size / 2 : 0;
        }

        /** A child's place in design units. */
        static final class Spot extends ViewGroup.LayoutParams {
            final float x, y, width, height;
            final int anchorX, anchorY;

            Spot(float x, float y, float width, float height, int anchorX, int anchorY) {
                // The base width and height are only there to satisfy ViewGroup.LayoutParams;
                // Board's measuring and layout read the design-unit fields instead.
                super(WRAP_CONTENT, WRAP_CONTENT);
                this.x = x; this.y = y; this.width = width; this.height = height;
                this.anchorX = anchorX; this.anchorY = anchorY;
            }
        }
    }

    /** The window's background: ink with a few soft glows and faint diamonds, fixed per seed. */
    static final class Backdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int seed;

        Backdrop(Context context, int seed) {
            super(context);
            this.seed = seed;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The ink base is painted first, then the translucent glows and diamonds over it.
            canvas.drawColor(Theme.INK);
            // A new Random with the same seed on every draw repeats the same sequence, so the
            // glows and diamonds keep their places across redraws and only scale with the view's
            // size.
            Random random = new Random(seed);
            for (int i = 0; i < 3; i++) {
                float x = random.nextFloat() * w, y = random.nextFloat() * h;
                // Each glow's radius is 35 to 65 percent of the longer side, centred at a random
                // point.
                float r = (0.35f + 0.3f * random.nextFloat()) * Math.max(w, h);
                // The gradient runs from a translucent colour at the centre to the same colour at
                // zero alpha, and the full-view rectangle shows only where the gradient is
                // visible.
                paint.setShader(new RadialGradient(x, y, r, 0x3024443C, 0x0024443C, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint);
            }
            // The shader has to be cleared first, or the diamonds would paint with the last
            // gradient instead of the rule colour.
            paint.setShader(null);
            paint.setColor(Theme.withAlpha(Theme.RULE, 0x70));
            // Fourteen diamonds of 3 to 8 units, taking the next values of the same sequence after
            // the glows, so they are also fixed by the seed.
            for (int i = 0; i < 14; i++) {
                Theme.diamond(canvas, random.nextFloat() * w, random.nextFloat() * h,
                        Theme.f(3 + 5 * random.nextFloat()), paint);
            }
        }
    }

    /** A vertical block: raised is a card surface, otherwise a bare list area. */
    static final class Panel extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Panel(Context context, boolean raised, float padX, float padY) {
            super(context);
            setOrientation(VERTICAL);
            // Padding is given in design units, the same amount on both sides of each axis.
            setPadding(Theme.u(padX), Theme.u(padY), Theme.u(padX), Theme.u(padY));
            // Only panels holding a scroll view clip; the others let a focused row glow past them.
            setClipChildren(false);
            setClipToPadding(false);
            // Only raised panels draw, so a bare list area never runs onDraw and shows whatever
            // lies behind it.
            setWillNotDraw(!raised);
        }

        @Override protected void onDraw(Canvas canvas) {
            RectF box = new RectF(0, 0, getWidth(), getHeight());
            float radius = Theme.f(18);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SURFACE_LO);
            // A soft shadow offset 6 units down sits under the darkest surface; it is cleared
            // before framing so the border is drawn without it.
            paint.setShadowLayer(Theme.f(24), 0, Theme.f(6), 0x80000000);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.clearShadowLayer();
            // The border is a plain RULE outline from frame, with fill 0 so the surface just drawn
            // is kept.
            frame(canvas, paint, box, radius, 0, Theme.RULE, false);
        }
    }

    /** A thin line centred in its box; the taller header rule ends in two small diamonds. */
    static final class Rule extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean vertical;
        private final int color;

        Rule(Context context, boolean vertical, int color) {
            super(context);
            this.vertical = vertical;
            this.color = color;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The line is one unit thick but never under a pixel, and is centred across the box.
            float w = getWidth(), h = getHeight(), t = Math.max(1f, Theme.f(1));
            paint.setColor(color);
            if (vertical) {
                canvas.drawRect(w / 2 - t / 2, 0, w / 2 + t / 2, h, paint);
                return;
            }
            canvas.drawRect(0, h / 2 - t / 2, w, h / 2 + t / 2, paint);
            // Only boxes at least 6 units tall get a diamond at each end, placed half the box
            // height in from that end, with half the height passed as the diamond's size.
            if (h >= Theme.f(6)) {
                Theme.diamond(canvas, h / 2, h / 2, h / 2, paint);
                Theme.diamond(canvas, w - h / 2, h / 2, h / 2, paint);
            }
        }
    }

    // ---- focusable items ---------------------------------------------------------------

    /**
     * A list item: optional icon, label over hint, and a value view at the end. Dimming fades it
     * but keeps it enabled and focusable; callers check dimmed() in their listeners. With an
     * adjuster, D-pad left and right change the value instead of moving focus.
     */
    static final class Row extends LinearLayout {
        final TextView label;
        final TextView hint;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * When set, left and right keys and taps on a Selector's arrows step the value through it;
         * null leaves the D-pad to move focus.
         */
        private IntConsumer adjuster;
        /**
         * Affects drawing only; the row stays enabled, focusable and clickable.
         */
        private boolean dimmed;

        Row(Context context, String label, String hint, float labelSize, float hintSize) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Theme.u(24), 0, Theme.u(24), 0);
            setFocusable(true);
            setClickable(true);
            // The platform focus highlight is turned off because onDraw paints focus itself, and
            // setWillNotDraw(false) lets a LinearLayout's onDraw run at all.
            setDefaultFocusHighlightEnabled(false);
            setWillNotDraw(false);
            LinearLayout text = column(context);
            this.label = line(Theme.text(context, label, true, labelSize, TEXT));
            // A null hint still gets an empty TextView, hidden with GONE so the label sits alone;
            // text later set on hint stays hidden until the caller makes it visible.
            this.hint = line(Theme.text(context, hint == null ? "" : hint, false, hintSize, TEXT2));
            if (hint == null) this.hint.setVisibility(GONE);
            text.addView(this.label);
            text.addView(this.hint, margins(size(-1, -2), 0, 5, 0, 0));
            // Zero width with weight 1 gives the text column all the width left by the icon and
            // value views.
            addView(text, new LayoutParams(0, -2, 1));
        }

        /** Puts a glyph of glyphSize in a box of boxSize before the text. */
        Row icon(String name, float boxSize, float glyphSize) {
            Icon icon = new Icon(getContext(), name, TEXT);
            // Padding centres the glyph in its box: a 56-unit box with a 32-unit glyph leaves 12
            // units on each side.
            int inset = Theme.u((boxSize - glyphSize) / 2);
            icon.setPadding(inset, inset, inset, inset);
            // Index 0 puts the icon before the text column that was added in the constructor, with
            // an 18-unit gap after it.
            addView(icon, 0, margins(size(boxSize, boxSize), 0, 0, 18, 0));
            return this;
        }

        /** The value view becomes the row's last child, where refreshSettings looks for it. */
        void value(View view) {
            // Text values are capped at 440 units so a long value cannot squeeze the label column
            // away.
            if (view instanceof TextView) ((TextView) view).setMaxWidth(Theme.u(440));
            // The value wraps its content with a 16-unit gap before it; a second call adds another
            // view, and only the latest one is last.
            addView(view, margins(size(-2, -2), 16, 0, 0, 0));
        }

        void labelColor(int color) {
            label.setTextColor(color);
        }

        void dimmed(boolean dimmed) {
            this.dimmed = dimmed;
            // dispatchDraw reads the flag, so the row has to be redrawn for the fade to show or
            // go.
            invalidate();
        }

        boolean dimmed() {
            return dimmed;
        }

        void adjust(IntConsumer adjuster) {
            this.adjuster = adjuster;
        }

        void step(int direction) {
            // Without an adjuster this does nothing, so a Selector's arrows have no effect on a
            // row that has none.
            if (adjuster != null) adjuster.accept(direction);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Left maps to -1 and right to +1, and returning true consumes the key so focus does
            // not move; other keys, or any key without an adjuster, get the default handling.
            if (adjuster != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                adjuster.accept(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override protected void onFocusChanged(boolean gained, int direction, android.graphics.Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            // Selector and Slider light up with their row.
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).invalidate();
            // The row itself redraws too, because onDraw paints the focus frame.
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Only a focused row draws a surface; unfocused rows are transparent over their panel.
            // Fill and border are 0 because focus supplies both.
            if (isFocused()) {
                frame(canvas, paint, new RectF(0, 0, getWidth(), getHeight()), Theme.f(14), 0, 0, true);
            }
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            if (!dimmed) {
                super.dispatchDraw(canvas);
                return;
            }
            // Children are drawn into an offscreen layer composited at alpha 102, so overlapping
            // parts fade as one picture; the focus frame from onDraw is drawn before dispatchDraw
            // and is not faded.
            int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * DIM));
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** A large option: icon, title over body, and a state column at the right. */
    static final class Card extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The right-hand column that holds the state text and its optional detail, and the one
         * stateWidth resizes.
         */
        private final LinearLayout side;
        private final TextView stateText, detail;

        Card(Context context, String icon, String title, String body, View.OnClickListener listener) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Theme.u(28), Theme.u(14), Theme.u(28), Theme.u(14));
            setFocusable(true);
            // The platform focus highlight is turned off because onDraw paints focus through
            // frame.
            setDefaultFocusHighlightEnabled(false);
            setWillNotDraw(false);
            setOnClickListener(listener);
            addView(new Icon(context, icon, TEXT), margins(size(44, 44), 0, 0, 24, 0));
            LinearLayout text = column(context);
            text.addView(line(Theme.text(context, title, true, 26, TEXT)));
            TextView about = Theme.paragraph(context, body, 18, TEXT2);
            // The body shows at most four lines and ends with an ellipsis past that.
            about.setMaxLines(4);
            about.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(about, margins(size(-1, -2), 0, 6, 0, 0));
            addView(text, new LayoutParams(0, -2, 1));
            side = column(context);
            // State text and detail start empty, and the detail stays GONE until state() is given
            // a non-null detail.
            stateText = Theme.text(context, "", true, 21, TEXT2);
            detail = Theme.text(context, "", false, 16, TEXT2);
            detail.setMaxLines(3);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setVisibility(GONE);
            side.addView(stateText);
            side.addView(detail, margins(size(-1, -2), 0, 6, 0, 0));
            // The side column wraps its content until stateWidth fixes its width.
            addView(side, margins(size(-2, -2), 24, 0, 0, 0));
        }

        void stateWidth(float units) {
            // Changes the width on the params the column was added with and asks for layout, so
            // several cards can share one state column width.
            side.getLayoutParams().width = Theme.u(units);
            side.requestLayout();
        }

        void state(String text, int color, String detail) {
            stateText.setText(text);
            stateText.setTextColor(color);
            // A null detail hides the line; an empty string keeps it visible but blank.
            this.detail.setText(detail == null ? "" : detail);
            this.detail.setVisibility(detail == null ? GONE : VISIBLE);
        }

        @Override protected void onFocusChanged(boolean gained, int direction, android.graphics.Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            // onDraw reads isFocused(), so the card redraws whenever focus moves on or off it.
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Unfocused cards draw a SURFACE fill with a RULE border; focus swaps in the lit
            // surface, LIT border and glow.
            frame(canvas, paint, new RectF(0, 0, getWidth(), getHeight()), Theme.f(16), SURFACE, Theme.RULE,
                    isFocused());
        }
    }

    /**
     * A graphics preset, drawn 7 units inside its bounds. The one in use has an accent border and
     * its label on a pill across the top edge.
     */
    static final class PresetCard extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String activeLabel;
        private boolean active;

        PresetCard(Context context, String name, String caption, String badge, String activeLabel,
                   View.OnClickListener listener) {
            super(context);
            this.activeLabel = activeLabel;
            setOrientation(VERTICAL);
            int inset = Theme.u(7);
            // Every side's padding includes the 7-unit inset that onDraw leaves around the frame,
            // so the text lines up inside the drawn box; the active pill, centred on the frame's
            // top edge, rises 11 units above it and so reaches 4 units past the view's top.
            setPadding(inset + Theme.u(16), inset + Theme.u(16), inset + Theme.u(14), inset + Theme.u(10));
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
            setWillNotDraw(false);
            setOnClickListener(listener);
            addView(line(Theme.text(context, name, true, 22, TEXT)));
            TextView about = Theme.text(context, caption, false, 15, TEXT2);
            about.setMaxLines(2);
            about.setEllipsize(TextUtils.TruncateAt.END);
            addView(about, margins(size(-1, -2), 0, 4, 0, 0));
            // A null badge adds nothing; otherwise it shows in the accent colour for up to two
            // lines.
            if (badge != null) {
                TextView mark = Theme.text(context, badge, true, 14, ACCENT);
                mark.setMaxLines(2);
                addView(mark, margins(size(-1, -2), 0, 6, 0, 0));
            }
        }

        void active(boolean active) {
            this.active = active;
            invalidate();
        }

        @Override protected void onFocusChanged(boolean gained, int direction, android.graphics.Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float inset = Theme.f(7);
            RectF box = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
            // The frame sits 7 units inside the view; the one in use gets an ACCENT border, and
            // focus still replaces that with LIT.
            frame(canvas, paint, box, Theme.f(14), SURFACE, active ? ACCENT : Theme.RULE, isFocused());
            // Cards not in use stop after the frame; only the active one draws the pill.
            if (!active) return;
            font(paint, true, 13, Theme.INK);
            // The pill is the label's width, measured in the 13-unit font just set, plus 10 units
            // on each side, and 22 units tall with fully round ends.
            float w = paint.measureText(activeLabel) + Theme.f(20), h = Theme.f(22);
            RectF pill = new RectF(box.centerX() - w / 2, box.top - h / 2, box.centerX() + w / 2, box.top + h / 2);
            paint.setColor(ACCENT);
            canvas.drawRoundRect(pill, h / 2, h / 2, paint);
            paint.setColor(Theme.INK);
            paint.setTextAlign(Paint.Align.CENTER);
            // The label is centred on the pill both ways, and the alignment is reset because this
            // paint draws the frame first on the next pass.
            canvas.drawText(activeLabel, pill.centerX(), middle(paint, pill.centerY()), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** The big call to action: a filled accent pill when primary, an outlined one otherwise. */
    static final class Action extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean primary;

        Action(Context context, String label, boolean primary, View.OnClickListener listener) {
            super(context);
            this.primary = primary;
            setText(label);
            setTypeface(Theme.semibold);
            // The size is given in pixels because Theme.f has already scaled it.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.f(24));
            setIncludeFontPadding(false);
            setMaxLines(1);
            setGravity(Gravity.CENTER);
            setPadding(Theme.u(40), Theme.u(18), Theme.u(40), Theme.u(18));
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
            setOnClickListener(listener);
            // The text colour is set once here and again on each setEnabled call.
            shade();
        }

        /**
         * Keeps the text colour in step with the enabled state; onDraw reads isEnabled() directly
         * for the fill.
         */
        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            shade();
        }

        private void shade() {
            int ink = primary ? Theme.INK : TEXT;
            // Enabled, primary text is INK on the accent fill and secondary text is TEXT;
            // disabled, primary keeps INK faded with 0.6 while secondary switches to TEXT2 faded
            // with DIM.
            setTextColor(isEnabled() ? ink : Theme.alpha(primary ? ink : TEXT2, primary ? 0.6f : DIM));
        }

        @Override protected void onDraw(Canvas canvas) {
            RectF box = new RectF(0, 0, getWidth(), getHeight());
            // Half the height as the radius gives fully round ends.
            float radius = box.height() / 2;
            int fill = primary ? ACCENT : SURFACE;
            paint.setStyle(Paint.Style.FILL);
            // A disabled pill keeps its fill colour but faded with DIM.
            paint.setColor(isEnabled() ? fill : Theme.alpha(fill, DIM));
            // The glow shows only while focused, and it is cleared after the fill so the border
            // stroke has no shadow.
            if (isFocused()) paint.setShadowLayer(Theme.f(16), 0, 0, Theme.SEL_GLOW);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.clearShadowLayer();
            // Focus draws a LIT border; otherwise a primary pill has none and a secondary one gets
            // a RULE outline.
            int border = isFocused() ? LIT : primary ? 0 : Theme.RULE;
            if (border != 0) {
                float width = Math.max(1f, Theme.f(isFocused() ? 2.5f : 1.5f));
                box.inset(width / 2, width / 2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(width);
                paint.setColor(border);
                canvas.drawRoundRect(box, radius, radius, paint);
            }
            // TextView draws the label last, over the pill and its border.
            super.onDraw(canvas);
        }
    }

    // ---- touch-only controls and labels --------------------------------------------------

    /** A graphics tab: glyph over label, lit with an accent underline when selected. */
    static final class Tab extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The id doubles as the glyph name passed to glyph().
         */
        private final String id, label;
        private boolean on;

        Tab(Context context, String id, String label, View.OnClickListener listener) {
            super(context);
            this.id = id;
            this.label = label;
            // L and R switch tabs, so the D-pad never stops here.
            setFocusable(false);
            setOnClickListener(listener);
        }

        void on(boolean selected) {
            on = selected;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(SURFACE_HI);
                canvas.drawRoundRect(0, 0, w, h, Theme.f(12), Theme.f(12), paint);
                paint.setColor(ACCENT);
                // The accent underline spans the middle 60 percent of the width along the bottom 4
                // units.
                canvas.drawRect(w * 0.2f, h - Theme.f(4), w * 0.8f, h, paint);
            }
            float g = Theme.f(30);
            // The 30-unit glyph is centred across the tab, 12 units from the top.
            glyph(canvas, paint, id, (w - g) / 2, Theme.f(12), g, on ? LIT : Theme.TEXT3);
            // The label turns semibold and brighter when selected, and is centred with its
            // baseline 16 units above the bottom.
            font(paint, on, 16, on ? TEXT : Theme.TEXT3);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, w / 2, h - Theme.f(16), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * A controller button cap: a bumper for L and R, a cross for "dpad", a round cap otherwise,
     * lettered in KEY_INK.
     */
    static final class Key extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;
        private final float size;

        Key(Context context, String label, float size) {
            super(context);
            this.label = label;
            this.size = size;
            setFocusable(false);
        }

        private boolean bumper() {
            // Only the exact labels L and R draw as wide bumpers.
            return label.equals("L") || label.equals("R");
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Round caps are size units square and bumpers 1.6 times as wide, so an L of size 34
            // is about 54 by 34 units; resolveSize lets an exact or smaller parent spec win.
            int h = Theme.u(size);
            setMeasuredDimension(resolveSize(bumper() ? Theme.u(size * 1.6f) : h, widthSpec),
                    resolveSize(h, heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            // The radius comes from the smaller side, so a bumper's radius follows its height.
            float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(CAP);
            if (label.equals("dpad")) {
                // The D-pad is two crossing bars each 0.72 of the radius thick, and it gets no
                // lettering.
                float arm = r * 0.36f;
                Path cross = new Path();
                cross.addRect(cx - arm, cy - r, cx + arm, cy + r, Path.Direction.CW);
                cross.addRect(cx - r, cy - arm, cx + r, cy + arm, Path.Direction.CW);
                canvas.drawPath(cross, paint);
                return;
            }
            // Bumpers are rounded rectangles with corners 35 percent of the height; every other
            // cap is a circle.
            if (bumper()) canvas.drawRoundRect(0, 0, w, h, h * 0.35f, h * 0.35f, paint);
            else canvas.drawCircle(cx, cy, r, paint);
            // font() sets the typeface and colour; its size of 0 is replaced right away with 58
            // percent of the cap height, so a cap 34 pixels tall gets letters about 19.7 pixels in
            // size.
            font(paint, true, 0, Theme.KEY_INK);
            paint.setTextSize(h * 0.58f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, cx, middle(paint, cy), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** A button hint in the prompt bar: the key and what it does. Disabled, it fades. */
    static final class Prompt extends LinearLayout {
        final TextView text;

        Prompt(Context context, String key, String label, View.OnClickListener listener) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            // The hardware buttons stand in for these, so the D-pad never stops here.
            setFocusable(false);
            setOnClickListener(listener);
            // The key cap is 34 units, followed by the label after a 10-unit gap.
            addView(new Key(context, key, 34));
            text = Theme.text(context, label, false, 20, TEXT2);
            addView(text, margins(size(-2, -2), 10, 0, 0, 0));
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            // Disabled prompts fade the key and text together through a layer at alpha 102; being
            // a disabled View, it also performs no clicks.
            if (isEnabled()) {
                super.dispatchDraw(canvas);
                return;
            }
            int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * DIM));
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** A status pill: a dot in the tone's colour, then the text. */
    static final class Chip extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int tone;

        Chip(Context context) {
            super(context);
            setTypeface(Theme.regular);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.f(19));
            setTextColor(TEXT);
            setIncludeFontPadding(false);
            // Keeps the chip to one line with an end ellipsis, at most 1100 units wide.
            line(this);
            setMaxWidth(Theme.u(1100));
            // The 40-unit left padding leaves room for the dot, which is 6 units in radius and
            // centred 22 units in.
            setPadding(Theme.u(40), Theme.u(9), Theme.u(20), Theme.u(9));
        }

        /** Tone 2 is fine, 3 needs attention, 4 failed; anything else is neutral. */
        Chip set(int tone, String text) {
            this.tone = tone;
            setText(text);
            invalidate();
            return this;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Tone 2 maps to ACCENT, 3 to WARN and 4 to ERROR; 0 and any other value give TEXT3.
            int color = tone == 2 ? ACCENT : tone == 3 ? WARN : tone == 4 ? ERROR : Theme.TEXT3;
            RectF box = new RectF(0, 0, getWidth(), getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SURFACE);
            // The body is a full-height pill in SURFACE, then frame outlines it in the tone colour
            // faded with 0.55, with fill 0 so the body is kept.
            canvas.drawRoundRect(box, box.height() / 2, box.height() / 2, paint);
            frame(canvas, paint, box, box.height() / 2, 0, Theme.alpha(color, 0.55f), false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(Theme.f(22), box.centerY(), Theme.f(6), paint);
            // TextView draws the text last, inside the padding and over the body and dot.
            super.onDraw(canvas);
        }
    }

    /** A solid glyph filling the space inside the padding. */
    static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        private final int color;

        Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The glyph fills the largest square inside the padding and is centred in what is
            // left: a 60 by 44 pixel content area gets a 44-pixel glyph shifted 8 pixels across.
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            float s = Math.min(w, h);
            glyph(canvas, paint, name, getPaddingLeft() + (w - s) / 2, getPaddingTop() + (h - s) / 2, s, color);
        }
    }

    /** The app's emblem: an accent diamond band around a cream core. */
    static final class Emblem extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Emblem(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The emblem is drawn in the largest centred square, so a wide view leaves equal
            // margins on the left and right.
            float s = Math.min(getWidth(), getHeight());
            canvas.save();
            canvas.translate((getWidth() - s) / 2, (getHeight() - s) / 2);
            draw(canvas, paint, s);
            canvas.restore();
        }

        /** Draws into the square 0..size, setting its own colours. */
        static void draw(Canvas canvas, Paint paint, float size) {
            float c = size / 2;
            Path band = new Path();
            band.setFillType(Path.FillType.EVEN_ODD);
            // Two nested diamonds with half-diagonals of 0.48 and 0.38 of size; even-odd filling
            // turns the inner one into a hole, leaving the accent band.
            for (float r : new float[]{0.48f * size, 0.38f * size}) poly(band, c, c - r, c + r, c, c, c + r, c - r, c);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            canvas.drawPath(band, paint);
            paint.setColor(TEXT);
            // A core diamond in TEXT at the centre and two small ones on the vertical axis, 0.31
            // of size above and below it.
            Theme.diamond(canvas, c, c, 0.22f * size, paint);
            Theme.diamond(canvas, c, c - 0.31f * size, 0.05f * size, paint);
            Theme.diamond(canvas, c, c + 0.31f * size, 0.05f * size, paint);
        }
    }

    /** A switch: accent track with the thumb right when on, a muted track when off. */
    static final class Toggle extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on;

        Toggle(Context context) {
            super(context);
        }

        void set(boolean on) {
            this.on = on;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = h / 2;
            RectF track = new RectF(0, 0, w, h);
            // On: an ACCENT track with no border; off: a SURFACE_HI track with a RULE border.
            // Focus is never passed, so the toggle itself shows no focus.
            frame(canvas, paint, track, r, on ? ACCENT : SURFACE_HI, on ? 0 : Theme.RULE, false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? TEXT : Theme.TEXT3);
            // The thumb's radius is 4 units less than the track's half-height, and its centre sits
            // one half-height from the right end when on and from the left end when off.
            canvas.drawCircle(on ? w - r : r, r, r - Theme.f(4), paint);
        }
    }

    // ---- row values --------------------------------------------------------------------

    private static final float VALUE_WIDTH = 300, VALUE_HEIGHT = 60;

    /** "‹ value ›" with a pip per value; tapping an arrow steps the owning row. */
    static final class Selector extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The row whose focus colours the arrows and whose adjuster the arrow taps call.
         */
        private final Row owner;
        private String value = "";
        /**
         * count is the number of pips and index the lit one; with count 0 no pips are drawn and
         * the arrows and text move to the vertical middle.
         */
        private int count, index;

        Selector(Context context, Row owner) {
            super(context);
            this.owner = owner;
        }

        void set(String value, int count, int index) {
            this.value = value;
            this.count = count;
            this.index = index;
            invalidate();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Asks for 300 by 60 units, which an exact or smaller parent spec can override.
            setMeasuredDimension(resolveSize(Theme.u(VALUE_WIDTH), widthSpec),
                    resolveSize(Theme.u(VALUE_HEIGHT), heightSpec));
        }

        private int zone(float x) {
            // The outer quarters are the arrow zones: on a 300-pixel view, x below 75 gives -1,
            // above 225 gives +1, and the middle half gives 0.
            return x < getWidth() / 4f ? -1 : x > getWidth() * 3 / 4f ? 1 : 0;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int direction = zone(event.getX());
            // A touch between the arrows goes to the row, whose click steps forward.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return direction != 0;
            // Only a gesture that began on an arrow reaches the release, and the step uses where
            // the finger lifts, so sliding from an arrow into the middle steps nothing. Focus
            // moves to the row first so it lights up with the change.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && direction != 0) {
                owner.requestFocus();
                owner.step(direction);
            }
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // With pips, the arrows and value sit at 40 percent of the height, leaving the bottom
            // for the pip row; the arrow sizes are built from a, 7 units.
            float y = count > 0 ? h * 0.4f : h / 2, a = Theme.f(7);
            paint.setStyle(Paint.Style.FILL);
            // The arrows are LIT while the owning row has focus, which is why the row redraws its
            // children on focus changes.
            paint.setColor(owner.isFocused() ? LIT : Theme.TEXT3);
            Path arrows = new Path();
            // Each arrow is a triangle with its tip on the view's edge, 1.4a deep and 3.2a tall.
            poly(arrows, 0, y, a * 1.4f, y - a * 1.6f, a * 1.4f, y + a * 1.6f);
            poly(arrows, w, y, w - a * 1.4f, y - a * 1.6f, w - a * 1.4f, y + a * 1.6f);
            canvas.drawPath(arrows, paint);
            font(paint, false, 22, TEXT);
            TextPaint measure = new TextPaint(paint);
            // The value is cut with an ellipsis to leave 28 units on each side for the arrows.
            String shown = TextUtils.ellipsize(value, measure, w - Theme.f(56), TextUtils.TruncateAt.END).toString();
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(shown, w / 2, middle(paint, y), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // Pips are 14 units apart and centred as a group: with 5 pips the first sits 28 units
            // left of the middle.
            float gap = Theme.f(14), left = w / 2 - gap * (count - 1) / 2;
            for (int i = 0; i < count; i++) {
                paint.setColor(i == index ? LIT : Theme.RULE);
                // Each pip is 3.5 units in radius, centred 10 units above the bottom.
                canvas.drawCircle(left + i * gap, h - Theme.f(10), Theme.f(3.5f), paint);
            }
        }
    }

    /** A 0..100 slider with its number; touch picks a value in steps of 5. */
    static final class Slider extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Row owner;
        /**
         * Receives the picked value; percent changes only through set(), so the thumb and the
         * change check keep the old value until set() is called.
         */
        private final IntConsumer onChange;
        private int percent;

        Slider(Context context, Row owner, IntConsumer onChange) {
            super(context);
            this.owner = owner;
            this.onChange = onChange;
        }

        void set(int percent) {
            this.percent = percent;
            invalidate();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(resolveSize(Theme.u(VALUE_WIDTH), widthSpec),
                    resolveSize(Theme.u(VALUE_HEIGHT), heightSpec));
        }

        /**
         * The track runs from 12 units in to 70 units before the right edge, which leaves room for
         * the number.
         */
        private float start() { return Theme.f(12); }

        private float end() { return getWidth() - Theme.f(70); }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Stops a parent from taking over the gesture, so a drag keeps adjusting the value.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Touching the slider focuses its row, so the row's focus frame and the thumb ring
            // light up.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) owner.requestFocus();
            // The touch is clamped to 0..1 along the track and rounded to one of 21 steps: t =
            // 0.43 gives round(8.6) = 9, so 45.
            float t = Math.max(0f, Math.min(1f, (event.getX() - start()) / (end() - start())));
            int picked = Math.round(t * 20) * 5;
            // Only changes are reported, so holding still or dragging within one step does not
            // call back again.
            if (picked != percent) onChange.accept(picked);
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight(), y = h / 2, x0 = start(), x1 = end();
            // percent is clamped to 0..100 only for the thumb's position; the number on the right
            // shows it as stored.
            float at = x0 + (x1 - x0) * Math.max(0, Math.min(100, percent)) / 100f;
            paint.setStyle(Paint.Style.STROKE);
            // Round caps give both parts of the track rounded ends; the accent part covers the
            // track up to the thumb.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Theme.f(6));
            paint.setColor(Theme.RULE);
            canvas.drawLine(x0, y, x1, y, paint);
            paint.setColor(ACCENT);
            canvas.drawLine(x0, y, at, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TEXT);
            canvas.drawCircle(at, y, Theme.f(11), paint);
            // While the row is focused, a LIT ring 14 units in radius circles the 11-unit thumb.
            if (owner.isFocused()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Theme.f(2.5f));
                paint.setColor(LIT);
                canvas.drawCircle(at, y, Theme.f(14), paint);
            }
            font(paint, true, 22, TEXT);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The number is right-aligned to the view's edge, in the space the track leaves free.
            canvas.drawText(String.valueOf(percent), getWidth(), middle(paint, y), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Five rising bars, the first level of them lit. */
    static final class Meter extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * How many bars are lit: 0 lights none, and 5 or more light them all.
         */
        private int level;

        Meter(Context context) {
            super(context);
        }

        Meter set(int level) {
            this.level = level;
            invalidate();
            return this;
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Asks for 120 by 22 units, which an exact or smaller parent spec can override.
            setMeasuredDimension(resolveSize(Theme.u(120), widthSpec), resolveSize(Theme.u(22), heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            // Bars are 18 units wide with 6-unit gaps, so five fill 114 units; bar i starts at (60
            // - 15i) percent of the height and runs to the bottom, so the fifth fills the full
            // height.
            float h = getHeight(), bar = Theme.f(18), gap = Theme.f(6);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 5; i++) {
                paint.setColor(i < level ? LIT : Theme.RULE);
                float left = i * (bar + gap);
                canvas.drawRoundRect(left, h * (0.6f - 0.15f * i), left + bar, h, Theme.f(2), Theme.f(2), paint);
            }
        }
    }

    /** The volume: used space muted, then what is needed, red when it does not fit. */
    static final class StorageBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Amounts in one common unit; only their ratios are drawn.
         */
        private long total, free, need;

        StorageBar(Context context) {
            super(context);
        }

        void set(long total, long free, long need) {
            this.total = total;
            this.free = free;
            this.need = need;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Path round = new Path();
            // Clipping to a pill lets the square fills below take on the round ends.
            round.addRoundRect(0, 0, w, h, h / 2, h / 2, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(round);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SURFACE_HI);
            canvas.drawRect(0, 0, w, h, paint);
            // A total of zero or less draws only the empty track, which also keeps the divisions
            // below from dividing by zero.
            if (total > 0) {
                // used is the taken share of the width, clamped to 0..1; needed extends it by need
                // / total and is capped at the bar's end. With total 100, free 30 and need 50 on a
                // 200-pixel bar, used is 140 and needed 240, capped to 200.
                float used = w * Math.max(0, Math.min(1, (total - free) / (float) total));
                float needed = Math.min(w, used + w * need / (float) total);
                paint.setColor(Theme.TEXT3);
                canvas.drawRect(0, 0, used, h, paint);
                // The need is ACCENT when it fits the free space and ERROR otherwise, so the
                // example above draws in ERROR.
                paint.setColor(need <= free ? ACCENT : ERROR);
                canvas.drawRect(used, 0, needed, h, paint);
            }
            canvas.restore();
        }
    }

    // ---- setup progress ----------------------------------------------------------------

    /** The overall progress ring; a fraction below 0 spins, as the total is not known yet. */
    static final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Below 0 the arc spins; above 1 it is drawn as a full circle.
         */
        private float fraction;
        private String big = "", title = "", sub = "";

        Ring(Context context) {
            super(context);
        }

        void set(float fraction, String big, String title, String sub) {
            this.fraction = fraction;
            this.big = big;
            this.title = title;
            this.sub = sub;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
            // The radius leaves room inside the view for the 16-unit stroke plus another 12 units.
            float stroke = Theme.f(16), r = Math.min(w, h) / 2 - stroke - Theme.f(12);
            RectF circle = new RectF(cx - r, cy - r, cx + r, cy + r);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(SURFACE_HI);
            canvas.drawCircle(cx, cy, r, paint);
            // The arc starts at the top, -90 degrees, and sweeps clockwise by the fraction of a
            // full turn.
            float start = -90, sweep = 360 * Math.min(1, fraction);
            if (fraction < 0) {
                // Spinning: an 80-degree arc whose start goes round once per 1600 ms of uptime, so
                // 400 ms into a cycle it starts at 0 degrees; each draw schedules the next frame,
                // so the ring animates for as long as the fraction stays negative.
                start = (SystemClock.uptimeMillis() % 1600) / 1600f * 360 - 90;
                sweep = 80;
                postInvalidateOnAnimation();
            }
            // A fraction of exactly 0 draws no arc, only the track.
            if (sweep > 0) {
                paint.setColor(ACCENT);
                paint.setShadowLayer(Theme.f(12), 0, 0, Theme.SEL_GLOW);
                canvas.drawArc(circle, start, sweep, false, paint);
                paint.clearShadowLayer();
            }
            // Each text line is limited to 1.6 times the radius and ellipsized past it.
            float room = r * 1.6f;
            paint.setTextAlign(Paint.Align.CENTER);
            font(paint, true, 104, TEXT);
            // Baselines sit below the centre: the big number at 24 units, the title at 84 and the
            // subtitle at 122.
            text(canvas, paint, big, cx, cy + Theme.f(24), room);
            font(paint, true, 28, TEXT);
            text(canvas, paint, title, cx, cy + Theme.f(84), room);
            font(paint, false, 21, TEXT2);
            text(canvas, paint, sub, cx, cy + Theme.f(122), room);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * One stage of the run. States: 0 waiting, 1 running (a bar shows the fraction; below 0 it
     * moves), 2 done, 3 failed, 4 skipped.
     */
    static final class StageRow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * tag is an optional outlined pill after the label; null shows none.
         */
        private final String label, tag;
        private int state;
        private float fraction;
        /**
         * detail is a second line under the stage; null or empty hides it.
         */
        private String value = "", detail;

        StageRow(Context context, String label, String tag) {
            super(context);
            this.label = label;
            this.tag = tag;
        }

        void set(int state, float fraction, String value, String detail) {
            this.state = state;
            this.fraction = fraction;
            this.value = value;
            this.detail = detail;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The text column starts 56 units in, right of the state mark, with the first baseline
            // at 34 units.
            float w = getWidth(), left = Theme.f(56), baseline = Theme.f(34);
            // Running is WARN, done ACCENT and failed ERROR; waiting, skipped and any other state
            // use TEXT3.
            int color = state == 1 ? WARN : state == 2 ? ACCENT : state == 3 ? ERROR : Theme.TEXT3;
            mark(canvas, Theme.f(20), Theme.f(26), Theme.f(13), color);
            font(paint, true, 22, color);
            // The value is drawn first, right-aligned, so its width plus 16 units can be taken
            // from the label's room.
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(value, w, baseline, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            float valueWidth = paint.measureText(value) + Theme.f(16);
            font(paint, true, 24, state == 0 || state == 4 ? TEXT2 : TEXT);
            // The label is brighter once a stage is running, done or failed, and is ellipsized to
            // fit before the value.
            text(canvas, paint, label, left, baseline, w - left - valueWidth);
            if (tag != null) {
                // The tag starts 14 units after the label's measured width in the label's font,
                // measured before the font changes.
                float x = left + paint.measureText(label) + Theme.f(14);
                font(paint, false, 14, Theme.TEXT3);
                // The tag pill runs from 19 units above the baseline to 3 below, with the tag text
                // 8 units in.
                RectF pill = new RectF(x, baseline - Theme.f(19), x + paint.measureText(tag) + Theme.f(16),
                        baseline + Theme.f(3));
                frame(canvas, paint, pill, pill.height() / 2, 0, Theme.RULE, false);
                font(paint, false, 14, Theme.TEXT3);
                canvas.drawText(tag, x + Theme.f(8), baseline - Theme.f(3), paint);
            }
            // Only running stages get the progress bar, a 4-unit track 46 units from the top.
            if (state == 1) bar(canvas, left, Theme.f(46), w, Theme.f(4));
            // The detail line sits at a 74-unit baseline, in ERROR for a failed stage and TEXT2
            // otherwise.
            if (detail != null && !detail.isEmpty()) {
                font(paint, false, 17, state == 3 ? ERROR : TEXT2);
                text(canvas, paint, detail, left, Theme.f(74), w - left);
            }
        }

        /**
         * Draws the state mark: a ring with a dot while running, a filled disc with a tick when
         * done or a cross when failed, a short dash when skipped, and a thin outline while
         * waiting.
         */
        private void mark(Canvas canvas, float cx, float cy, float r, int color) {
            paint.setColor(color);
            paint.setStrokeWidth(Theme.f(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            switch (state) {
                case 1:
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cx, cy, r, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, r * 0.45f, paint);
                    break;
                case 2:
                case 3:
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, r, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Theme.INK);
                    // The tick and cross are drawn in INK over the filled disc, with lines sized
                    // from d = 0.45 of the radius.
                    float d = r * 0.45f;
                    if (state == 2) {
                        canvas.drawLine(cx - d, cy, cx - d * 0.2f, cy + d * 0.8f, paint);
                        canvas.drawLine(cx - d * 0.2f, cy + d * 0.8f, cx + d, cy - d * 0.7f, paint);
                    } else {
                        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
                        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
                    }
                    break;
                case 4:
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(cx - r * 0.6f, cy - Theme.f(1.5f), cx + r * 0.6f, cy + Theme.f(1.5f), paint);
                    break;
                default:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Theme.f(2));
                    canvas.drawCircle(cx, cy, r, paint);
            }
        }

        private void bar(Canvas canvas, float x0, float y, float x1, float thick) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SURFACE_HI);
            canvas.drawRoundRect(x0, y, x1, y + thick, thick / 2, thick / 2, paint);
            paint.setColor(WARN);
            float span = x1 - x0;
            // A known fraction fills the track up to it, capped at the full track; a negative
            // fraction takes the sweeping branch below.
            if (fraction >= 0) {
                canvas.drawRoundRect(x0, y, x0 + span * Math.min(1, fraction), y + thick, thick / 2, thick / 2, paint);
                return;
            }
            // Unknown progress: a short segment sweeps along the track.
            float t = (SystemClock.uptimeMillis() % 1400) / 1400f, piece = span * 0.25f;
            float from = x0 + (span + piece) * t - piece;
            // The ends are clamped to the track, and each draw schedules the next frame while the
            // bar stays indeterminate.
            canvas.drawRect(Math.max(x0, from), y, Math.min(x1, from + piece), y + thick, paint);
            postInvalidateOnAnimation();
        }
    }

    /** One step of the setup rail: a numbered disc joined to the next, title and subtitle. */
    static final class Step extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * state is 0 upcoming, 1 current, 2 done, 3 current with an error, as the constructor's
         * comment lists.
         */
        private final int number, state;
        private final String title, subtitle;
        /**
         * The last step draws no connector below its disc.
         */
        private final boolean last;

        /** States: 0 upcoming, 1 current, 2 done, 3 current with an error. */
        Step(Context context, int number, String title, String subtitle, int state, boolean last) {
            super(context);
            this.number = number;
            this.title = title;
            this.subtitle = subtitle;
            this.state = state;
            this.last = last;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The disc is centred at (22, 26) units with a 20-unit radius.
            float w = getWidth(), h = getHeight(), cx = Theme.f(22), cy = Theme.f(26), r = Theme.f(20);
            paint.setStyle(Paint.Style.FILL);
            // The connector runs from 6 units below the disc to the view's bottom, in ACCENT once
            // this step is done and RULE otherwise.
            if (!last) {
                paint.setColor(state == 2 ? ACCENT : Theme.RULE);
                canvas.drawRect(cx - Theme.f(1), cy + r + Theme.f(6), cx + Theme.f(1), h, paint);
            }
            // Done steps fill in ACCENT, errors in ERROR and the current step in SURFACE_HI with a
            // glow; upcoming steps get no fill.
            int disc = state == 2 ? ACCENT : state == 3 ? ERROR : state == 1 ? SURFACE_HI : 0;
            if (disc != 0) {
                paint.setColor(disc);
                if (state == 1) paint.setShadowLayer(Theme.f(12), 0, 0, Theme.SEL_GLOW);
                canvas.drawCircle(cx, cy, r, paint);
                paint.clearShadowLayer();
            }
            // Only upcoming and current steps get an outline, LIT and 2.5 units for the current
            // one.
            if (state <= 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Theme.f(state == 1 ? 2.5f : 2));
                paint.setColor(state == 1 ? LIT : Theme.RULE);
                canvas.drawCircle(cx, cy, r, paint);
            }
            // Done steps show a tick; the others show their number, or "!" on an error.
            if (state == 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Theme.f(3));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Theme.INK);
                float d = r * 0.45f;
                canvas.drawLine(cx - d, cy, cx - d * 0.2f, cy + d * 0.8f, paint);
                canvas.drawLine(cx - d * 0.2f, cy + d * 0.8f, cx + d, cy - d * 0.7f, paint);
            } else {
                // The number or mark is INK on the error disc, TEXT on the current disc and TEXT3
                // for upcoming steps.
                font(paint, true, 18, state == 3 ? Theme.INK : state == 1 ? TEXT : Theme.TEXT3);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(state == 3 ? "!" : String.valueOf(number), cx, middle(paint, cy), paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            float left = Theme.f(64);
            // The title is TEXT2 when upcoming, ERROR on an error and TEXT otherwise, ellipsized
            // to the view's width.
            font(paint, true, 22, state == 0 ? TEXT2 : state == 3 ? ERROR : TEXT);
            text(canvas, paint, title, left, Theme.f(33), w - left);
            font(paint, false, 16, Theme.TEXT3);
            // The subtitle wraps to at most two lines in the width right of the disc and ends with
            // an ellipsis; that width is kept at least 1 pixel so a very narrow view still gets a
            // positive layout width.
            StaticLayout lines = StaticLayout.Builder.obtain(subtitle, 0, subtitle.length(), new TextPaint(paint),
                    (int) Math.max(1, w - left)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
            canvas.save();
            // A StaticLayout draws from its own top-left corner, so the canvas is moved to the
            // text column, 44 units down.
            canvas.translate(left, Theme.f(44));
            lines.draw(canvas);
            canvas.restore();
        }
    }

    // ---- save slots --------------------------------------------------------------------

    /** Save slots three across: picture (or a placeholder), title and date. */
    static final class SlotGrid extends View {
        /** One slot; picture may be null. */
        static final class Cell {
            /**
             * Drawn scaled into the 16:9 area; null draws a placeholder instead.
             */
            final Bitmap picture;
            final String title, date;

            Cell(Bitmap picture, String title, String date) {
                this.picture = picture;
                this.title = title;
                this.date = date;
            }
        }

        private static final int COLUMNS = 3;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Starts as an empty list, so the grid measures 0 tall until set() is called.
         */
        private List<Cell> cells = Collections.emptyList();

        SlotGrid(Context context) {
            super(context);
        }

        void set(List<Cell> cells) {
            this.cells = cells;
            // The row count, and so the height, depends on the list, so a new list needs a new
            // layout as well as a redraw.
            requestLayout();
            invalidate();
        }

        private float gap() { return Theme.f(12); }

        /**
         * Three columns share the width less two gaps, and each cell is a 16:9 picture plus 52
         * units for the title and date; at one pixel per unit, a 600-pixel width gives cells 192
         * wide and 108 + 52 tall.
         */
        private float cellWidth(float width) { return (width - gap() * (COLUMNS - 1)) / COLUMNS; }

        private float cellHeight(float width) { return cellWidth(width) * 9 / 16 + Theme.f(52); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Asks for 592 units of width unless the parent's spec decides it.
            int width = resolveSize(Theme.u(592), widthSpec);
            // Rounds up to whole rows: 4 cells make 2 rows.
            int rows = (cells.size() + COLUMNS - 1) / COLUMNS;
            // Gaps sit only between rows, and an empty list measures 0 tall.
            float height = rows == 0 ? 0 : rows * cellHeight(width) + (rows - 1) * gap();
            setMeasuredDimension(width, resolveSize(Math.round(height), heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            float cw = cellWidth(getWidth()), ch = cellHeight(getWidth()), ph = cw * 9 / 16;
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = cells.get(i);
                // The index picks the column and row: cell 4 is column 1 of row 1.
                float x = (i % COLUMNS) * (cw + gap()), y = (i / COLUMNS) * (ch + gap());
                RectF picture = new RectF(x, y, x + cw, y + ph);
                if (cell.picture != null) {
                    // A null source rectangle draws the whole bitmap stretched into the 16:9 area.
                    canvas.drawBitmap(cell.picture, null, picture, paint);
                } else {
                    // The placeholder is a rounded SURFACE area with a RULE diamond at its centre.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(SURFACE);
                    canvas.drawRoundRect(picture, Theme.f(8), Theme.f(8), paint);
                    paint.setColor(Theme.RULE);
                    Theme.diamond(canvas, picture.centerX(), picture.centerY(), ph * 0.18f, paint);
                }
                // The border is drawn over both the picture and the placeholder, with fill 0 so
                // neither is covered.
                frame(canvas, paint, picture, Theme.f(8), 0, Theme.RULE, false);
                font(paint, true, 17, TEXT);
                // Title and date are ellipsized to the cell's width, with baselines 24 and 46
                // units below the picture.
                text(canvas, paint, cell.title, x, y + ph + Theme.f(24), cw);
                font(paint, false, 14, Theme.TEXT3);
                text(canvas, paint, cell.date, x, y + ph + Theme.f(46), cw);
            }
        }
    }
}
