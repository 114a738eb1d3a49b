/*
 * Draws a top-down map onto a Canvas each frame. draw reads the world bounds and tile grid from
 * the asset index and sets the center and scale. It then paints in a fixed order, so later layers
 * cover earlier ones: background grid, overview bitmap, detail tiles, pins, stamps and waypoints,
 * the player, then the frame and the north flag. Every world-to-screen conversion goes through x()
 * and y(), which read cx, cy, centerX, centerZ and pixelsPerWorld as the last draw left them, so
 * pan and scale work from the previous frame's values. The Paint, RectF and Path are shared
 * between steps, so each step sets the color, style or filter it needs.
 */
package com.torvovik.totk.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapRenderer {
    private final AssetStore assets;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Holds one SRC_IN filter per tint color, so markers of the same color reuse a filter instead
     * of allocating one each frame.
     */
    private final SparseArray<ColorFilter> tints = new SparseArray<>();
    private float density;
    /**
     * Zoom multiplier, kept between 1 and 32 by scale; compact mode ignores it and uses a fixed 9.
     */
    float zoom = 2f;
    boolean round;
    /**
     * While true, draw moves the center onto the player each frame; pan and scale clear it and
     * recenter sets it again.
     */
    boolean following = true;
    String layer = "Ground";
    boolean automaticLayer = true;
    double centerX;
    double centerZ;
    /**
     * Stays 0 until the first draw. pan does nothing while it is 0, and scale then changes only
     * zoom.
     */
    float pixelsPerWorld;
    private float cx;
    private float cy;
    private double minX;
    private double minZ;
    private double maxX;
    private double maxZ;
    /**
     * When marked is set by marker(), this position and heading replace the snapshot's player
     * values.
     */
    private double markedX;
    private double markedZ;
    private double markedHeading;
    private boolean marked;

    MapRenderer(AssetStore assets, float density) {
        this.assets = assets;
        this.density = density;
    }

    void draw(Canvas c, RectF bounds, Snapshot snapshot, boolean compact) {
        JSONObject map = Snapshot.object(assets.index, "map");
        JSONObject world = Snapshot.object(map, "world");
        minX = world.optDouble("minX", -6000);
        maxX = world.optDouble("maxX", 6000);
        minZ = world.optDouble("minZ", -5000);
        maxZ = world.optDouble("maxZ", 5000);
        // Inverted or zero-size bounds would make the scale zero or negative, so nothing is drawn.
        if (maxX <= minX || maxZ <= minZ) return;
        // Compact mode always shows the player's layer, even if the user picked another.
        if (automaticLayer || compact) layer = snapshot.player.optString("layer", "Ground");
        double playerX = marked ? markedX : snapshot.coordinate(0);
        double playerZ = marked ? markedZ : snapshot.coordinate(2);
        // A non-finite position keeps the previous center rather than moving the view to NaN.
        if ((following || compact) && Double.isFinite(playerX) && Double.isFinite(playerZ)) {
            centerX = playerX;
            centerZ = playerZ;
        }
        cx = bounds.centerX();
        cy = bounds.centerY();
        // Fits the whole world into bounds by the tighter axis. Example: a 1200x1000 view over the
        // default 12000x10000 world gives min(0.1, 0.1) = 0.1 px per unit, or 0.2 at zoom 2.
        pixelsPerWorld = Math.min(bounds.width() / (float) (maxX - minX), bounds.height() / (float) (maxZ - minZ))
                * (compact ? 9f : zoom);
        c.save();
        // The compact view is clipped to a circle when round or when there is no frame decor; all
        // other cases clip to the rectangle.
        if (compact && (round || !assets.hasDecor("map_frame"))) {
            path.reset();
            path.addCircle(cx, cy, bounds.width() / 2f, Path.Direction.CW);
            c.clipPath(path);
        } else c.clipRect(bounds);
        c.drawColor(assets.color("background", Color.rgb(0x18, 0x24, 0x21)));
        paint.setColor(assets.color("accentDim", Color.rgb(0x30, 0x44, 0x3c)));
        paint.setStrokeWidth(density);
        // Grid lines every 1000 world units from -12000 to 12000.
        for (int i = -12; i <= 12; i++) {
            float x = x(i * 1000.0), y = y(i * 1000.0);
            c.drawLine(x, bounds.top, x, bounds.bottom, paint);
            c.drawLine(bounds.left, y, bounds.right, y, paint);
        }
        paint.setColor(Color.WHITE);
        Bitmap overview = assets.bitmap("map/" + layer + "/overview.webp", true);
        // The overview bitmap is stretched over the full world rectangle.
        rect.set(x(minX), y(minZ), x(maxX), y(maxZ));
        if (overview != null) c.drawBitmap(overview, null, rect, paint);
        int cols = Math.max(1, map.optInt("cols", 12)), rows = Math.max(1, map.optInt("rows", 10));
        double tileWidth = (maxX - minX) / cols, tileDepth = (maxZ - minZ) / rows;
        float tilePixels = (float) tileWidth * pixelsPerWorld;
        // Tiles load only once one tile exceeds 200 px: the level-1 set above 500 px, otherwise
        // level 2. Example: 12 columns over 12000 units gives 1000-unit tiles; at 0.2 px per unit
        // that is 200 px, so no tiles; at 0.4 it is 400 px, so level 2.
        if (tilePixels > 200f) {
            int level = tilePixels > 500f ? 1 : 2;
            // Reverses x() and y() to turn each screen edge into a tile index, clamped to the
            // grid, so only visible tiles are requested.
            int firstX = Math.max(0, (int) Math.floor((centerX + (bounds.left - cx) / pixelsPerWorld - minX) / tileWidth));
            int lastX = Math.min(cols - 1, (int) Math.floor((centerX + (bounds.right - cx) / pixelsPerWorld - minX) / tileWidth));
            int firstZ = Math.max(0, (int) Math.floor((centerZ + (bounds.top - cy) / pixelsPerWorld - minZ) / tileDepth));
            int lastZ = Math.min(rows - 1, (int) Math.floor((centerZ + (bounds.bottom - cy) / pixelsPerWorld - minZ) / tileDepth));
            for (int z = firstZ; z <= lastZ; z++)
                for (int x = firstX; x <= lastX; x++) {
                    Bitmap tile = assets.bitmap("map/" + layer + "/" + level + "/" + x + "_" + z + ".webp", true);
                    if (tile != null) {
                        rect.set(x(minX + x * tileWidth), y(minZ + z * tileDepth), x(minX + (x + 1) * tileWidth),
                                y(minZ + (z + 1) * tileDepth));
                        c.drawBitmap(tile, null, rect, paint);
                    }
                }
        }
        JSONObject data = Snapshot.object(snapshot.root, "map");
        markers(c, Snapshot.array(data, "pins"), true, false, bounds);
        markers(c, Snapshot.array(data, "stamps"), false, false, bounds);
        if (!compact) markers(c, assets.markers, false, true, bounds);
        // The player is drawn only when the shown layer is the player's own layer.
        if (Double.isFinite(playerX) && Double.isFinite(playerZ) && layer.equals(snapshot.player.optString("layer", "Ground"))) {
            float px = x(playerX), py = y(playerZ);
            float size = (round ? 16 : compact ? 9 : 11) * density;
            c.save();
            // Rotates about the player point by the heading in degrees; a NaN marked heading falls
            // back to the snapshot heading.
            c.rotate((float) (marked && !Double.isNaN(markedHeading) ? markedHeading
                    : snapshot.player.optDouble("heading", 0)), px, py);
            Bitmap ui = assets.ui("map_player");
            if (ui != null) {
                rect.set(px - size, py - size, px + size, py + size);
                paint.setColor(Color.WHITE);
                c.drawBitmap(ui, null, rect, paint);
            } else {
                path.reset();
                // Without a heading the player is a circle, not an arrow, though the canvas is
                // still rotated by the default 0.
                if (snapshot.player.has("heading") && !snapshot.player.isNull("heading")) {
                    path.moveTo(px, py - size);
                    path.lineTo(px + size * 0.65f, py + size);
                    path.lineTo(px, py + size * 0.5f);
                    path.lineTo(px - size * 0.65f, py + size);
                    path.close();
                } else path.addCircle(px, py, size * 0.6f, Path.Direction.CW);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(assets.color("gold", -729960));
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density * 2f);
                paint.setColor(-15520985);
                c.drawPath(path, paint);
                // Puts the style back to FILL because later steps draw with fill and do not set
                // it.
                paint.setStyle(Paint.Style.FILL);
            }
            c.restore();
        }
        // Removes the clip so the frame and north flag are not cut off at the bounds.
        c.restore();
        if (!round) {
            if (!assets.decor(c, "map_frame", bounds, density)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density * 2f);
                paint.setColor(assets.color("gold", -5597854));
                if (compact) c.drawCircle(cx, cy, bounds.width() / 2f, paint);
                else c.drawRect(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            float flag = (compact ? 48 : 64) * density;
            // The flag box is flag wide and 0.32 flag tall, inset 12 density units from the right
            // and 10 from the top.
            rect.set(bounds.right - flag - density * 12f, bounds.top + density * 10f, bounds.right - density * 12f, bounds.top + flag * 0.32f + density * 10f);
            if (!assets.decor(c, "map_north", rect, density)) {
                paint.setTypeface(assets.font);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(density * 14f);
                paint.setColor(assets.color("text", -1448491));
                c.drawText("N", rect.centerX(), rect.centerY(), paint);
            }
        }
    }

    /**
     * Draws each marker on the current layer whose screen point lies inside bounds. pin selects
     * pin_ bitmaps and pinColor, waypoint selects marker_ bitmaps, and neither selects stamp_
     * bitmaps.
     */
    private void markers(Canvas c, JSONArray marks, boolean pin, boolean waypoint, RectF bounds) {
        for (int i = 0; i < marks.length(); i++) {
            JSONObject item = marks.optJSONObject(i);
            if (item == null) continue;
            String markerLayer = item.optString("layer", "");
            // A missing layer is taken from height: y above 800 is Sky, below -100 is UnderGround,
            // anything else Ground. With neither layer nor y, the layer stays empty and the marker
            // shows on every layer.
            if (markerLayer.isEmpty() && item.has("y")) {
                double y = item.optDouble("y", 0);
                markerLayer = y > 800 ? "Sky" : y < -100 ? "UnderGround" : "Ground";
            }
            if (!markerLayer.isEmpty() && !markerLayer.equals(layer)) continue;
            double worldX = item.optDouble("x", Double.NaN), worldZ = item.optDouble("z", Double.NaN);
            if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) continue;
            float px = x(worldX), py = y(worldZ);
            if (!bounds.contains(px, py)) continue;
            String type = item.optString("type", waypoint ? "shrine" : "Star");
            Bitmap bitmap = assets.ui((pin ? "pin_" : waypoint ? "marker_" : "stamp_") + type);
            float size = (waypoint ? 7 : 9) * density;
            int color = pin ? pinColor(type) : waypoint ? -9053767 : -863861;
            if (bitmap != null) {
                ColorFilter filter = tints.get(color);
                if (filter == null) {
                    filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    tints.put(color, filter);
                }
                // The tint is set only for this bitmap and cleared right after, so it does not
                // tint later bitmaps.
                paint.setColorFilter(filter);
                rect.set(px - size, py - size, px + size, py + size);
                paint.setColor(Color.WHITE);
                c.drawBitmap(bitmap, null, rect, paint);
                paint.setColorFilter(null);
                continue;
            }
            paint.setColor(color);
            // With no bitmap, a pin is a circle over a stem and other markers are text glyphs.
            if (pin) {
                c.drawCircle(px, py - size / 2f, size / 2f, paint);
                c.drawLine(px, py, px, py + size, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(size * 2f);
                c.drawText(waypoint ? "◇" : "✦", px, py + size / 2f, paint);
            }
        }
    }

    /**
     * Unknown pin types fall through to the default color.
     */
    private static int pinColor(String value) {
        switch (value) {
            case "LightBlue":
                return -8264211;
            case "Green":
                return -9449837;
            case "Yellow":
                return -1060500;
            case "Purple":
                return -4157982;
            case "Blue":
                return -9852433;
            default:
                return -1084052;
        }
    }

    /**
     * Screen x is the screen center plus the world offset from centerX times the scale; y() does
     * the same for Z.
     */
    private float x(double value) {
        return cx + (float) (value - centerX) * pixelsPerWorld;
    }

    private float y(double value) {
        return cy + (float) (value - centerZ) * pixelsPerWorld;
    }

    /**
     * Holds the drawn player at a fixed point until noMarker is called.
     */
    void marker(double x, double z, double heading) {
        marked = true;
        markedX = x;
        markedZ = z;
        markedHeading = heading;
    }

    void noMarker() {
        marked = false;
    }

    /**
     * Subtracts the drag so the map follows the finger, then clamps the center inside the world.
     * Example: dragging 20 px at 0.2 px per unit lowers centerX by 100.
     */
    void pan(float dx, float dy) {
        if (pixelsPerWorld <= 0) return;
        following = false;
        centerX -= dx / pixelsPerWorld;
        centerZ -= dy / pixelsPerWorld;
        centerX = Math.max(minX, Math.min(maxX, centerX));
        centerZ = Math.max(minZ, Math.min(maxZ, centerZ));
    }

    void recenter() {
        following = true;
        automaticLayer = true;
    }

    void scale(float factor, float focusX, float focusY) {
        float old = zoom;
        zoom = Math.max(1f, Math.min(32f, zoom * factor));
        if (pixelsPerWorld > 0) {
            following = false;
            // Keeps the world point under the focus still. Example: a focus 100 px right at 0.2 px
            // per unit is 500 units out; zoom 2→4 adds 500·(1−0.5)=250 to centerX, and at 0.4 px
            // per unit it stays 100 px right.
            centerX += (focusX - cx) / pixelsPerWorld * (1f - old / zoom);
            centerZ += (focusY - cy) / pixelsPerWorld * (1f - old / zoom);
        }
    }

    void setUnit(float value) {
        density = value;
    }
}
