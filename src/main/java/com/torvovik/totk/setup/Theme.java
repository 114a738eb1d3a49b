package com.torvovik.totk.setup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/** The menu's palette, its two typefaces and the scale from 1920x1080 design units to pixels. */
final class Theme {
    static final int INK = 0xFF0A100E;
    static final int TEXT3 = 0xFF7E8576;
    static final int RULE = 0xFF34433B;
    static final int RULE_SOFT = 0x8034433B;
    static final int SEL_GLOW = 0x99FFB870;
    /** Letters on a lit button cap. */
    static final int KEY_INK = 0xFF101814;

    static Typeface regular = Typeface.DEFAULT;
    static Typeface semibold = Typeface.DEFAULT_BOLD;

    private static float scale = 1f;

    private Theme() { }

    /** Loads the bundled Noto Sans faces; the system's sans-serif stands in if one is missing. */
    static void init(Context context) {
        regular = font(context, "fonts/NotoSans-Regular.ttf", "sans-serif");
        semibold = font(context, "fonts/NotoSans-SemiBold.ttf", "sans-serif-medium");
    }

    private static Typeface font(Context context, String asset, String fallback) {
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (RuntimeException missing) {
            return Typeface.create(fallback, Typeface.NORMAL);
        }
    }

    /**
     * The whole 1920x1080 canvas fits the window; on other shapes the Board centres it and the
     * Backdrop fills the rest.
     */
    static void fit(int width, int height) {
        if (width > 0 && height > 0) scale = Math.min(width / 1920f, height / 1080f);
    }

    static int u(float units) {
        return Math.round(units * scale);
    }

    static float f(float units) {
        return units * scale;
    }

    static TextView text(Context context, String value, boolean bold, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTypeface(bold ? semibold : regular);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, f(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView paragraph(Context context, String value, float size, int color) {
        TextView view = text(context, value, false, size, color);
        view.setLineSpacing(0, 1.3f);
        return view;
    }

    /** The menu has one palette, so a surface colour passes through unchanged. */
    static int tint(int argb) {
        return argb;
    }

    static int alpha(int argb, float alpha) {
        return withAlpha(argb, Math.round((argb >>> 24) * alpha));
    }

    static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    static void diamond(Canvas canvas, float cx, float cy, float r, Paint paint) {
        Path path = new Path();
        path.moveTo(cx, cy - r);
        path.lineTo(cx + r, cy);
        path.lineTo(cx, cy + r);
        path.lineTo(cx - r, cy);
        path.close();
        canvas.drawPath(path, paint);
    }
}
