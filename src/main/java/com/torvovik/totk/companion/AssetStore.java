package com.torvovik.totk.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Companion art from the game data's companion folder: index.json (colours, labels, item names,
 * markers, map extents, fonts) and images under ui/, icons/, pages/, decor/ and map/. Everything
 * loads on a worker; each arrival is posted to the main thread as a change.
 */
final class AssetStore {
    /** Stands for an image that does not exist, so it is not looked for again. */
    private static final Object MISSING = new Object();
    /** Decor drawn softly lets the page show through. */
    private static final int SOFT_ALPHA = 192;

    volatile JSONObject index = new JSONObject();
    volatile JSONArray markers = new JSONArray();
    volatile Typeface font = Typeface.DEFAULT;
    private volatile List<Typeface> fonts = new ArrayList<>();
    private volatile Map<String, Integer> colors = new HashMap<>();
    private final File dir;
    private final Runnable onChanged;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("companion-assets");
    private final Handler worker;
    private final Map<String, Object> images = new ConcurrentHashMap<>();
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Map<String, Typeface> faces = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private volatile boolean closed;

    AssetStore(Context context, Runnable onChanged) {
        dir = dir(context);
        this.onChanged = onChanged;
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(this::load);
    }

    /** The data root is the one the game was given, else the app's own files. */
    private static File dir(Context context) {
        String data = System.getenv("TOTK_DATA_DIR");
        File root = data != null && !data.isEmpty() ? new File(data) : context.getFilesDir();
        return new File(root, "companion");
    }

    static boolean available(Context context) {
        return new File(dir(context), "index.json").isFile();
    }

    private void load() {
        JSONObject next;
        try {
            next = new JSONObject(new String(Files.readAllBytes(new File(dir, "index.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        Map<String, Integer> parsed = new HashMap<>();
        JSONObject palette = Snapshot.object(next, "colors");
        for (Iterator<String> keys = palette.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                parsed.put(key, Color.parseColor(palette.optString(key)));
            } catch (IllegalArgumentException e) {
                // A colour that does not parse keeps the view's own.
            }
        }
        List<Typeface> loaded = new ArrayList<>();
        JSONArray files = Snapshot.array(next, "fonts");
        for (int i = 0; i < files.length(); i++) {
            try {
                loaded.add(Typeface.createFromFile(new File(dir, files.optString(i))));
            } catch (RuntimeException e) {
                // A font that does not load is left out of the fallback chain.
            }
        }
        colors = parsed;
        fonts = loaded;
        font = loaded.isEmpty() ? Typeface.DEFAULT : loaded.get(0);
        markers = Snapshot.array(next, "markers");
        index = next;
        changed();
    }

    private void changed() {
        main.post(() -> {
            if (closed) return;
            // New fonts may cover texts that fell back to the system face.
            faces.clear();
            onChanged.run();
        });
    }

    void close() {
        closed = true;
        thread.quitSafely();
        images.clear();
    }

    int color(String key, int fallback) {
        Integer c = colors.get(key);
        return c != null ? c : fallback;
    }

    /** An image by path under the art folder; async returns null until it has loaded. */
    Bitmap bitmap(String relPath, boolean async) {
        Object image = images.get(relPath);
        if (image != null) return image instanceof Bitmap ? (Bitmap) image : null;
        if (!async) return decode(relPath);
        if (!closed && queued.add(relPath)) worker.post(() -> {
            if (decode(relPath) != null) changed();
        });
        return null;
    }

    private Bitmap decode(String relPath) {
        Bitmap b = BitmapFactory.decodeFile(new File(dir, relPath).getPath());
        images.put(relPath, b != null ? b : MISSING);
        return b;
    }

    Bitmap ui(String name) {
        return bitmap("ui/" + name + ".png", true);
    }

    Bitmap icon(String itemName) {
        return bitmap("icons/" + itemName + ".png", true);
    }

    Bitmap pageIcon(String key) {
        return bitmap("pages/" + key + ".png", true);
    }

    boolean hasDecor(String name) {
        return !name.isEmpty() && bitmap("decor/" + name + ".png", true) != null;
    }

    boolean decor(Canvas canvas, String name, RectF bounds, float unit) {
        return decor(canvas, name, bounds, unit, 255);
    }

    boolean softDecor(Canvas canvas, String name, RectF bounds, float unit) {
        return decor(canvas, name, bounds, unit, SOFT_ALPHA);
    }

    /**
     * Draws a decor image into bounds; false when the art has none. A decor with an inset in the
     * index keeps its corners at that many units and stretches only the middle.
     */
    boolean decor(Canvas canvas, String name, RectF bounds, float unit, int alpha) {
        if (name.isEmpty()) return false;
        Bitmap b = bitmap("decor/" + name + ".png", true);
        if (b == null) return false;
        paint.setAlpha(alpha);
        int inset = Math.min(Snapshot.object(index, "decor").optInt(name, 0),
                Math.min(b.getWidth(), b.getHeight()) / 2);
        float edge = Math.min(inset * unit, Math.min(bounds.width(), bounds.height()) / 2);
        if (inset <= 0 || edge <= 0) {
            canvas.drawBitmap(b, null, bounds, paint);
            return true;
        }
        int[] sx = {0, inset, b.getWidth() - inset, b.getWidth()};
        int[] sy = {0, inset, b.getHeight() - inset, b.getHeight()};
        float[] dx = {bounds.left, bounds.left + edge, bounds.right - edge, bounds.right};
        float[] dy = {bounds.top, bounds.top + edge, bounds.bottom - edge, bounds.bottom};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                src.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                dst.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                canvas.drawBitmap(b, src, dst, paint);
            }
        }
        return true;
    }

    float decorAspect(String name, float fallback) {
        Bitmap b = bitmap("decor/" + name + ".png", true);
        return b != null && b.getHeight() > 0 ? b.getWidth() / (float) b.getHeight() : fallback;
    }

    String label(String group, String key, String fallback) {
        return Snapshot.object(Snapshot.object(index, "labels"), group).optString(key, fallback);
    }

    String itemName(String id) {
        return Snapshot.object(Snapshot.object(index, "items"), id).optString("name", humanize(id));
    }

    /** Never null; may hold markup tags, which the view strips. */
    String itemDescription(String id) {
        return Snapshot.object(Snapshot.object(index, "items"), id).optString("description", "");
    }

    /** The first art font that has a glyph for every character, else the system face. */
    Typeface typeface(String text) {
        Typeface known = faces.get(text);
        if (known != null) return known;
        Typeface chosen = Typeface.DEFAULT;
        for (Typeface face : fonts) {
            paint.setTypeface(face);
            boolean all = true;
            for (int i = 0; i < text.length() && all; i = text.offsetByCodePoints(i, 1)) {
                int cp = text.codePointAt(i);
                all = Character.isWhitespace(cp) || paint.hasGlyph(new String(Character.toChars(cp)));
            }
            if (all) {
                chosen = face;
                break;
            }
        }
        // Texts change with the game, so the cache is dropped rather than left to grow.
        if (faces.size() > 512) faces.clear();
        faces.put(text, chosen);
        return chosen;
    }

    /** "fullHearts" or "full_hearts" reads "Full hearts". */
    static String humanize(String id) {
        if (id == null) return "";
        String words = id.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").replaceAll("[_\\s]+", " ")
                .trim().toLowerCase(Locale.ROOT);
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
