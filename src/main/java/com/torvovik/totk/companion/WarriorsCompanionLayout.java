package com.torvovik.totk.companion;

/**
 * Warriors-style companion layout.
 *
 * <p>Layout in a fixed LOGIC_W x LOGIC_H logic space. Contains no timing, randomness
 * or GL; time is passed in (ms) so springs and presence are reproducible under test.
 */
final class WarriorsCompanionLayout {

    // ---- Fixed logic resolution ----
    static final float LOGIC_W = 1240f;
    static final float LOGIC_H = 1080f;
    static final float CENTER_X = 620f;

    // ---- Spring motion ----
    /** Spring rate of the critically damped springs. */
    static final float OMEGA = 28f;
    /** A position spring is "settled" once both error and velocity are within this. */
    static final float POS_EPS = 0.1f;
    static final float ALPHA_EPS = 0.002f;
    /** Alpha above which a slot counts as visible. */
    static final float VISIBLE_ALPHA = 0.02f;

    // ---- Presence / sizing ----
    /** Presence survives absences shorter than this. */
    static final long ABSENT_GRACE_MS = 150L;
    /** Window over which cluster and objective sizes are max-held. */
    static final long SIZE_HOLD_MS = 1200L;
    /** A spring counts as settled once this long has passed since its last retarget. */
    static final long SPRING_MAX_MS = 1000L;
    static final long RESCAN_MS = 250L;

    // ---- Main tabs ----
    static final float TAB0_CX = 1090f;
    /** Left edge of the first tab's hit band. */
    static final float TAB0_HIT_L = 1040f;
    static final float TAB1_CX = 1166f;
    /** Boundary between the two tabs' hit bands. */
    static final float TAB_SPLIT = 1128f;
    static final float TAB_SHIFT = 32f;
    /** Bottom of the header strip. */
    static final float HEADER_B = 104f;

    /** Header tab under (x, y): 0, 1, or -1 for none. */
    static int headerTabAt(float x, float y) {
        if (y < 0f || y > HEADER_B) return -1;
        // Tab 0 spans 1040 up to but not including TAB_SPLIT. Tab 1 spans TAB_SPLIT through the
        // right edge. The header band is y 0..104 inclusive.
        if (x >= TAB0_HIT_L && x < TAB_SPLIT) return 0;
        if (x >= TAB_SPLIT && x <= LOGIC_W) return 1;
        return -1;
    }

    // ---- Status sheet ----
    static final float ROW_X0 = 744f;
    static final float ROW_X1 = 1176f;
    static final float ROW_Y0 = 140f;      // first row top
    static final float ROW_STEP = 81f;
    static final float ROW_MID = 34f;
    static final float ROW_LABEL_X = 780f;
    static final float ROW_BASELINE = 41f;
    static final float ROW_RULE = 70f;
    static final float ROW_DIAMOND_X = 756f;

    static float rowTop(int row) { return ROW_Y0 + row * ROW_STEP; }

    /**
     * Which row a tap at (x, y) hit, or -1. The horizontal hit band reaches a little
     * past the drawn rows on both sides.
     */
    static int statusRowAt(float x, float y) {
        // The horizontal hit band is 728..1188.
        if (x < ROW_X0 - 16f || x > ROW_X1 + 12f || y < ROW_Y0) return -1;
        // Whole 81 px steps, spacing included. y = 300 gives (300 - 140) / 81 = 1.97, which is row
        // 1. Taps at y >= 950 fall past the last row.
        int row = (int) ((y - ROW_Y0) / ROW_STEP);
        return row >= 0 && row < ROW_COUNT ? row : -1;
    }
    static final int ROW_COUNT = 10;

    // ---- Frame ----
    /** Outer frame. */
    static final float FRAME_L = 56f, FRAME_R = LOGIC_W - 56f;
    static final float FRAME_T = 108f, FRAME_B = 980f;
    static final float FRAME_W = FRAME_R - FRAME_L;
    /** Spacing between stacked clusters and around the map. */
    static final float GAP = 24f;
    /** Top of the map band. */
    static final float MAP_TOP = 324f;

    // ---- HUD clusters ----
    static final float HUD_TOP = 24f;
    static final float HUD_LEFT = 16f;
    static final float HUD_BOTTOM = 1056f;
    static final float HUD_COL_W = 400f;
    static final float HUD_MIN_SCALE = 1f;
    /** Largest scale a HUD cluster is given. */
    static final float HUD_MAX_UPSCALE = 1.6f;
    static final float BOTTOM_ANCHOR = 0.12f;

    // ---- Bottom nav ----
    static final float NAV_CY = 62f;
    static final float NAV_RULE_Y = 86f;
    static final float NAV_RULE_HALF = 28f;

    // ---- Map ring ----
    /** Ring margin around the map circle. */
    static final float MAP_RING = 2f;
    static final int MAP_RING_COLOR = 0x705ce6c4;
    /** Fraction the map is shrunk by when it first appears. */
    static final float MAP_APPEAR_SHRINK = 0.04f;

    // ---- Objective ----
    /** Objective content is fitted into OBJ_FIT_W x OBJ_FIT_H. */
    static final float OBJ_FIT_W = 980f;
    static final float OBJ_FIT_H = 280f;
    /** Vertical centre of the objective slot. */
    static final float OBJ_CY = 144f;
    static final float OBJ_BAND_H = 192f;

    /** Refinement passes per cluster when fitting against the map. */
    static final int FIT_ITERS = 8;
    /** Vertical offset the objective enters from. */
    static final float OBJ_APPEAR_DY = -16f;

    // ---- Dev stats ----
    static final float ST_X = 72f;
    static final float ST_FPS_Y = 192f;
    static final float ST_SUB_Y = 228f;
    static final float ST_GRAPH_Y = 258f;
    static final float ST_GRAPH_W = 600f;
    static final float ST_GRAPH_H = 204f;
    static final float ST_LINE = 28f;
    static final float ST_DEV_Y = 516f;
    static final int ST_DEV_LINES = 7;
    static final float ST_FOOTER_Y = 950f;

    // ---- Cluster scan ----
    /** Maximum tracked HUD clusters. */
    static final int MAX_CLUSTERS = 8;
    static final int MAX_SCAN_ROWS = 512;
    static final int MAX_SCAN_WIDTH = 2048;
    static final int SCAN_STEP = 4;
    static final int SCAN_ALPHA = 24;
    static final int SCAN_PAD = 4;
    static final int SCAN_MIN_AREA = 256;
    static final int SCAN_MIN_GAP = 16;

    private WarriorsCompanionLayout() {}

    /**
     * Zeroes the rect and returns false so callers can return clear(out).
     */
    private static boolean clear(float[] out) {
        out[0] = 0f;
        out[1] = 0f;
        out[2] = 0f;
        out[3] = 0f;
        return false;
    }

    // ---- Cluster fit ----

    /**
     * Stacks the ordered clusters down the HUD column. A bottom-anchored last cluster
     * is pinned to HUD_BOTTOM and the rest are shrunk to fit above it. Returns the
     * bottom of the stack.
     */
    static float fitClusters(ClusterHold clusters, int[] order, int count,
                             float[] scaleOut, float[] slotOut) {
        // scaleOut is indexed by position in order, slotOut by cluster index times four. Every
        // cluster starts at the largest scale and is only shrunk from there.
        for (int i = 0; i < count; i++) scaleOut[i] = HUD_MAX_UPSCALE;

        // A bottom-anchored last cluster is pinned to the frame bottom; the others
        // stack from the top above it.
        int columnCount = count > 0 && clusters.anchoredBottom(order[count - 1])
                ? count - 1
                : count;
        float columnBottom = fitPass(clusters, order, columnCount, scaleOut, slotOut);
        float columnLimit = FRAME_B;
        if (columnCount < count) {
            int bottomIndex = count - 1;
            int bottom = order[bottomIndex];
            float width = clusters.width(bottom);
            float height = clusters.height(bottom);
            float scale = HUD_MAX_UPSCALE;
            // The pinned cluster is never drawn larger than the top cluster of the column.
            if (columnCount > 0) scale = Math.min(scale, scaleOut[0]);
            if (width > 0f) {
                // It must fit the column width. A 300 px wide cluster gets at most (456 - 16) /
                // 300, about 1.47.
                scale = Math.min(scale, (hudColumnRight() - HUD_LEFT) / width);
            }
            scaleOut[bottomIndex] = scale;
            float top = HUD_BOTTOM - height * scale;
            int slot = bottom * 4;
            slotOut[slot] = HUD_LEFT;
            slotOut[slot + 1] = top;
            slotOut[slot + 2] = HUD_LEFT + width * scale;
            slotOut[slot + 3] = HUD_BOTTOM;
            // The stacked column must end one GAP above the pinned cluster.
            columnLimit = top - GAP;
        }
        // Shrink clusters from the bottom up (never below scale 1 this way), then
        // scale the whole column if it still overflows.
        int lastSqueezable = columnCount - 1;
        // Position 0, the top cluster, is never squeezed here. fitPass uses its scale as the cap
        // for all the others.
        for (int i = lastSqueezable; i >= 1; i--) {
            if (columnBottom <= columnLimit + 0.001f) break;
            int idx = order[i];
            float natural = clusters.height(idx);
            float current = natural * scaleOut[i];
            if (current <= 0f) continue;
            // Each cluster gives up at most the overflow and never drops below natural size this
            // way. Natural 100 at scale 1.6 with overflow 40 ends at 120 (scale 1.2); with
            // overflow 80 it stops at 100. A cluster already below scale 1 is left as is.
            float target = Math.max(natural * Math.min(scaleOut[i], 1f),
                    current - (columnBottom - columnLimit));
            scaleOut[i] *= target / current;
            // Refit after each change. A smaller cluster moves every cluster below it up, which
            // changes how much room the map leaves them.
            columnBottom = fitPass(clusters, order, columnCount, scaleOut, slotOut);
        }
        if (columnBottom > columnLimit + 0.001f) {
            float total = 0f;
            for (int i = 0; i < columnCount; i++) {
                total += clusters.height(order[i]) * scaleOut[i];
            }
            // This is the room left for cluster content after the GAPs between columnCount
            // clusters.
            float available = columnLimit - HUD_TOP -
                    Math.max(0, lastSqueezable) * GAP;
            // Skipped when there is nothing to scale or no room, so compression is always
            // positive.
            if (total > 0f && available > 0f) {
                float compression = available / total;
                for (int i = 0; i < columnCount; i++) scaleOut[i] *= compression;
                columnBottom = fitPass(clusters, order, columnCount, scaleOut, slotOut);
            }
        }
        if (columnCount < count) return HUD_BOTTOM;
        return columnBottom;
    }

    private static float fitPass(ClusterHold clusters, int[] order, int count,
                                 float[] scaleOut, float[] slotOut) {
        float y = HUD_TOP;
        for (int c = 0; c < count; c++) {
            int i = order[c];
            float w = clusters.width(i);
            float h = clusters.height(i);
            // Later clusters are never drawn larger than the first one.
            float scale = c == 0 ? scaleOut[0]
                    : Math.min(scaleOut[c], scaleOut[0]);
            // The allowed width depends on the row height, which depends on the scale. Each pass
            // can only lower the scale, moving toward a size whose row clears the map. Zero-width
            // clusters skip this.
            for (int it = 0; it < FIT_ITERS && w > 0f; it++) {
                float right = hudFreeRight(y, y + h * scale);
                scale = Math.min(scale, (right - HUD_LEFT) / w);
            }
            // A row with no room left of the map gives a negative scale. It is clamped to 0,
            // collapsing the cluster.
            scale = Math.max(0f, scale);
            scaleOut[c] = scale;
            int slot = i * 4;
            slotOut[slot] = HUD_LEFT;
            slotOut[slot + 1] = y;
            slotOut[slot + 2] = HUD_LEFT + w * scale;
            slotOut[slot + 3] = y + h * scale;
            y += h * scale + GAP;
        }
        // This is the bottom of the last cluster without the trailing GAP, or HUD_TOP when there
        // are none.
        return count > 0 ? y - GAP : HUD_TOP;
    }

    /** Right edge of the HUD column. */
    static float hudColumnRight() {
        return 456f;
    }

    /** Right limit for a HUD row spanning top..bottom, kept clear of the map circle. */
    static float hudFreeRight(float top, float bottom) {
        float centerX = mapCenterX(hudColumnRight());
        float centerY = mapCenterY();
        float radius = mapRadius(hudColumnRight()) + MAP_RING;
        float clearedTop = top - GAP;
        float clearedBottom = bottom + GAP;
        // dy is the vertical distance from the map centre to the nearest edge of the row grown by
        // GAP. It is 0 when that row spans the centre.
        float dy = clearedTop <= centerY && clearedBottom >= centerY
                ? 0f
                : Math.min(Math.abs(clearedTop - centerY), Math.abs(clearedBottom - centerY));
        float rightEdge = FRAME_R;
        if (dy < radius) {
            float halfChord = (float) Math.sqrt(radius * radius - dy * dy);
            // The row ends at the circle's left boundary at that height. With the column open the
            // centre is (820, 652) and the radius with ring is 328. A row spanning y=652 ends at
            // 820 - 328 - 24 = 468. A row from 400 to 500 (dy 128) ends at about 820 - 302 - 24 =
            // 494.
            rightEdge = centerX - halfChord;
        }
        // Rows clear of the circle end at FRAME_R - GAP = 1160.
        rightEdge = Math.min(FRAME_R, rightEdge - GAP);
        // Rows above the map band stay inside the HUD column.
        if (top < MAP_TOP) rightEdge = Math.min(rightEdge, hudColumnRight());
        return rightEdge;
    }

    // ---- Map ----

    /**
     * The map circle's centre x. It slides right as the HUD column opens, so the map
     * stays clear of the column.
     */
    static float mapCenterX(float hudRight) {
        // hudRight 0 means no column, giving centre (56 + 1184) / 2 = 620. With the column at 456
        // the centre is 820.
        float left = hudRight > 0f ? hudRight : FRAME_L;
        return (left + FRAME_R) * 0.5f;
    }

    static float mapCenterY() { return 652f; }

    /** Map circle radius: half the free width, capped at 328, inset by the ring. */
    static float mapRadius(float hudRight) {
        float left = hudRight > 0f ? hudRight : FRAME_L;
        float marginFit = 0.5f * (FRAME_R - left) - (hudRight > 0f ? GAP : 0f);
        // Both layouts hit the 328 cap: 0.5 * 1128 = 564 without the column, 0.5 * 728 - 24 = 340
        // with it. The radius is 326 either way, and only the centre moves.
        return Math.min(marginFit, 328f) - MAP_RING;
    }

    /** Map bounding rect [x0,y0,x1,y1] in logic px into {@code out}. */
    static void mapRect(float hudRight, float[] out) {
        float cx = mapCenterX(hudRight);
        float cy = mapCenterY();
        float r = mapRadius(hudRight);
        out[0] = cx - r; out[1] = cy - r; out[2] = cx + r; out[3] = cy + r;
    }

    // ---- Objective ----

    /** Uniform fit of the objective content into its slot. 0 when it has no size. */
    static float objectiveScale(float contentW, float contentH) {
        if (contentW > 0f && contentH > 0f) {
            // Content of 490 x 70 gets min(2, 4) = 2 and is drawn at 980 x 140.
            return Math.min(OBJ_FIT_W / contentW, OBJ_FIT_H / contentH);
        }
        return 0f;
    }

    /**
     * Objective rect [x0,y0,x1,y1] into {@code out}: right-aligned, centred on OBJ_CY
     * but no higher than y=4. Clears {@code out} and returns false without content.
     */
    static boolean objectiveSlot(float contentW, float contentH, float[] out) {
        float scale = objectiveScale(contentW, contentH);
        if (scale <= 0f) return clear(out);
        float w = contentW * scale;
        float h = contentH * scale;
        float left = LOGIC_W - w;
        // The fitted height is at most OBJ_FIT_H, so centring on 144 keeps the top at y >= 4.
        float top = Math.max(4f, OBJ_CY - 0.5f * h);
        out[0] = left;
        out[1] = top;
        out[2] = left + w;
        out[3] = top + h;
        return true;
    }

    /** Scene composition state. Owns slot springs, presence and objective sample holds. */
    static final class Scene {
        private final Spring tab = new Spring(ALPHA_EPS);
        private final Spring dim = new Spring(ALPHA_EPS);
        final Slot map = new Slot();
        final Slot obj = new Slot();
        final ClusterHold clusters = new ClusterHold();
        private final ClusterScan scan = new ClusterScan();
        final Slot[] hudParts = new Slot[MAX_CLUSTERS];
        private final Presence mapP = new Presence();
        private final Presence hudP = new Presence();
        private final Presence objP = new Presence();
        private final Hold objHold = new Hold();

        private final float[] tmp = new float[4];
        private final float[] mapTarget = new float[4];
        // Scratch buffers reused on every step.
        private final float[] partRects = new float[MAX_CLUSTERS * 4];
        private final float[] partScale = new float[MAX_CLUSTERS];
        private final float[] one = new float[4];
        private final int[] order = new int[MAX_CLUSTERS];

        Scene() {
            for (int i = 0; i < hudParts.length; i++) hudParts[i] = new Slot();
        }

        boolean step(long now, int mainTab, boolean showDim, boolean showMap,
                     boolean showHud, boolean showObj, int objW, int objH) {
            tab.retarget(mainTab == 0 ? 0f : 1f, now);
            dim.retarget(showDim ? 1f : 0f, now);
            // Must run first: it fills order, which stepHud passes to fitClusters.
            int partCount = clusters.order(order);

            boolean showMapLive = mapP.update(showMap, now);
            // The HUD counts as shown only with at least one live cluster.
            boolean showHudLive = hudP.update(showHud && partCount > 0, now);
            boolean showObjLive = objP.update(
                    showObj && objW > 0 && objH > 0, now);

            // The map makes room for the HUD column while the HUD is shown or still
            // fading out.
            boolean hudWasVisible = showHudLive || hudAlpha(now) > VISIBLE_ALPHA;
            stepMap(now, showMapLive, hudWasVisible ? hudColumnRight() : 0f);
            // Runs after stepMap, because it reads mapTarget and the map's current left edge.
            stepHud(now, showHudLive, partCount);
            stepObjective(now, showObjLive, objW, objH);
            // True while any spring is still moving.
            return !settled(now);
        }

        float tabT(long now) { return Math.max(0f, Math.min(1f, tab.value(now))); }
        float dimT(long now) { return Math.max(0f, Math.min(1f, dim.value(now))); }

        float hudAlpha(long now) {
            float alpha = 0f;
            for (Slot slot : hudParts) alpha = Math.max(alpha, slot.alpha(now));
            return alpha;
        }

        ClusterScan hudScan() { return scan; }

        void ingestHud(long now) { clusters.ingest(scan, now); }

        private void stepMap(long now, boolean showMapLive, float hudRight) {
            mapRect(hudRight, mapTarget);
            if (!showMapLive) map.hide(now);
            else map.show(mapTarget, now, 0f, MAP_APPEAR_SHRINK);
        }

        private void stepHud(long now, boolean showHudLive, int partCount) {
            if (!showHudLive) {
                boolean allHidden = true;
                for (Slot slot : hudParts) {
                    slot.hide(now);
                    allHidden &= slot.hidden(now);
                }
                // Tracked clusters are dropped only once every part has faded out, so parts fade
                // with their last bounds.
                if (allHidden) clusters.reset();
                return;
            }

            fitClusters(clusters, order, partCount, partScale, partRects);
            // Hidden parts only appear once the map is gone or has reached its target.
            boolean mapCleared = map.alpha(now) <= VISIBLE_ALPHA
                    || Math.abs(map.left(now) - mapTarget[0]) < 1f;
            // hudParts[i] draws ClusterHold slot i, and partRects is indexed the same way.
            for (int i = 0; i < hudParts.length; i++) {
                Slot slot = hudParts[i];
                if (!clusters.live(i)) {
                    slot.hide(now);
                } else {
                    // Parts already showing keep following their rect; only new appearances wait.
                    if (!mapCleared && slot.hidden(now)) continue;
                    one[0] = partRects[i * 4];
                    one[1] = partRects[i * 4 + 1];
                    one[2] = partRects[i * 4 + 2];
                    one[3] = partRects[i * 4 + 3];
                    slot.show(one, now, 0f, 0f);
                }
            }
        }

        private void stepObjective(long now, boolean showObjLive, int objW, int objH) {
            if (!showObjLive) {
                obj.hide(now);
                // The held size is kept until the slot has fully faded, so the fade-out keeps its
                // size.
                if (obj.hidden(now)) objHold.reset();
            } else {
                objHold.sample(objW, objH, now);
                // Laid out from the held size rather than this frame's objW and objH, so brief
                // shrinks do not move the slot.
                objectiveSlot(objHold.w(), objHold.h(), tmp);
                obj.show(tmp, now, OBJ_APPEAR_DY, 0f);
            }
        }

        boolean settled(long now) {
            if (!tab.settled(now) || !dim.settled(now) || !map.settled(now)
                    || !obj.settled(now)) return false;
            for (Slot slot : hudParts) {
                if (!slot.settled(now)) return false;
            }
            return true;
        }

        /**
         * Objective draw scale at {@code now}, recovered from the animated slot's
         * vertical extent.
         */
        float objectiveDrawScale(long now) {
            // Once settled this equals objectiveScale of the held size; while moving it follows
            // the animated height.
            return objHold.h() > 0f ? (obj.bottom(now) - obj.top(now)) / objHold.h() : 0f;
        }
    }

    /** Critically damped spring; time in ms. */
    static final class Spring {
        private final float eps;
        private boolean init;
        private float x0;
        private float v0;
        private float target;
        private long t0;

        Spring(float eps) {
            this.eps = eps;
        }

        void snap(float value, long now) {
            target = value;
            x0 = value;
            v0 = 0f;
            t0 = now;
            init = true;
        }

        void retarget(float value, long now) {
            if (!init) {
                snap(value, now);
                return;
            }
            // Retargeting to the current target does nothing. Callers can retarget every frame
            // without restarting the motion or the SPRING_MAX_MS clock.
            if (Float.compare(value, target) == 0) return;
            x0 = value(now);
            v0 = velocity(now);
            t0 = now;
            target = value;
        }

        float target() { return target; }

        float value(long now) {
            float dt = elapsed(now);
            if (settledAt(dt)) return target;
            float g = x0 - target;
            float v = v0 + OMEGA * g;
            // Closed form of a critically damped spring, with g the offset from target and dt in
            // seconds: target + (g + (v0 + OMEGA*g)*dt) * e^(-OMEGA*dt). From rest, the offset is
            // about 23% after 0.1 s and about 2.4% after 0.2 s.
            return target + (g + v * dt) * (float) Math.exp(-OMEGA * dt);
        }

        float velocity(long now) {
            float dt = elapsed(now);
            if (settledAt(dt)) return 0f;
            float g = x0 - target;
            float v = v0 + OMEGA * g;
            // Time derivative of value(). retarget() seeds the new motion with it, so a change of
            // target keeps the current speed instead of jumping.
            return (v - OMEGA * (g + v * dt)) * (float) Math.exp(-OMEGA * dt);
        }

        boolean settled(long now) {
            return settledAt(elapsed(now));
        }

        private float elapsed(long now) {
            long ms = now - t0;
            // A clock earlier than the last retarget reads as zero elapsed time, the start of the
            // motion.
            return ms > 0L ? ms / 1000f : 0f;
        }

        private boolean settledAt(float dt) {
            // A spring that was never snapped or retargeted counts as settled and reads as its
            // default target 0. That is why a slot that was never shown is hidden.
            if (!init) return true;
            // Hard stop after SPRING_MAX_MS since the last retarget. value() and velocity() use
            // the same test, so they switch to the target and to 0 together.
            if (dt * 1000f >= SPRING_MAX_MS) return true;
            float g = x0 - target;
            float v = v0 + OMEGA * g;
            float decay = (float) Math.exp(-OMEGA * dt);
            float pos = (g + v * dt) * decay;
            float vel = (v - OMEGA * (g + v * dt)) * decay;
            // The velocity tolerance scales with OMEGA. A position spring must be within 0.1 px
            // and moving slower than 2.8 px/s.
            return Math.abs(pos) < eps && Math.abs(vel) < OMEGA * eps;
        }
    }

    static final class Slot {
        private final Spring left = new Spring(POS_EPS);
        private final Spring top = new Spring(POS_EPS);
        private final Spring right = new Spring(POS_EPS);
        private final Spring bottom = new Spring(POS_EPS);
        private final Spring alpha = new Spring(ALPHA_EPS);

        void show(float[] rect, long now, float topOffset, float entrySquash) {
            if (hidden(now)) {
                // Only a hidden slot restarts from an entry pose: the rect shrunk by entrySquash
                // around its centre and shifted by topOffset. With entrySquash 0.04, a 652 px map
                // starts 13.04 px in on each side, faded out. A visible slot glides to the new rect.
                alpha.snap(0f, now);
                float insetX = (rect[2] - rect[0]) * entrySquash * 0.5f;
                float insetY = (rect[3] - rect[1]) * entrySquash * 0.5f;
                left.snap(rect[0] + insetX, now);
                top.snap(rect[1] + insetY + topOffset, now);
                right.snap(rect[2] - insetX, now);
                bottom.snap(rect[3] - insetY + topOffset, now);
            }
            left.retarget(rect[0], now);
            top.retarget(rect[1], now);
            right.retarget(rect[2], now);
            bottom.retarget(rect[3], now);
            alpha.retarget(1f, now);
        }

        void hide(long now) {
            alpha.retarget(0f, now);
        }

        float left(long now) { return left.value(now); }
        float top(long now) { return top.value(now); }
        float right(long now) { return right.value(now); }
        float bottom(long now) { return bottom.value(now); }
        float alpha(long now) { return Math.max(0f, Math.min(1f, alpha.value(now))); }

        boolean hidden(long now) {
            // Hidden needs both a zero alpha target and a faded-out value. A slot fading in is not
            // hidden even while its alpha is near 0.
            return alpha.target() == 0f && alpha.value(now) <= ALPHA_EPS;
        }

        boolean settled(long now) {
            return alpha.settled(now) && left.settled(now)
                    && top.settled(now) && right.settled(now)
                    && bottom.settled(now);
        }

    }

    /** Finds vertical clusters of opaque pixels in a source buffer, sampled every SCAN_STEP px. */
    static final class ClusterScan {
        private final int[] rowMin = new int[MAX_SCAN_ROWS];
        private final int[] rowMax = new int[MAX_SCAN_ROWS];
        final int[] x0 = new int[MAX_CLUSTERS];
        final int[] y0 = new int[MAX_CLUSTERS];
        final int[] x1 = new int[MAX_CLUSTERS];
        final int[] y1 = new int[MAX_CLUSTERS];
        private int count;
        private int srcW;
        private int srcH;
        private int rows;

        void scan(int[] argb, int srcWidth, int srcHeight) {
            begin(srcWidth, srcHeight);
            for (int row = 0; row < rows; row++) {
                row(row, argb, rowY(row) * srcWidth);
            }
            finish();
        }

        int rowCount() { return rows; }
        int rowY(int row) { return row * SCAN_STEP; }
        int count() { return count; }
        int srcHeight() { return srcH; }

        void begin(int srcWidth, int srcHeight) {
            // Only the first MAX_SCAN_WIDTH columns are sampled. Row offsets in scan() still use
            // the full srcWidth as the stride.
            srcW = Math.max(0, Math.min(srcWidth, MAX_SCAN_WIDTH));
            srcH = Math.max(0, srcHeight);
            count = 0;
            // There is one sampled row per SCAN_STEP source rows, rounded up and capped at
            // MAX_SCAN_ROWS. Only the top 2048 source rows are looked at; 1080 source rows give
            // 270.
            rows = Math.min(MAX_SCAN_ROWS, (srcH + SCAN_STEP - 1) / SCAN_STEP);
        }

        void row(int row, int[] argb, int offset) {
            if (row < 0 || row >= rows) return;
            int min = Integer.MAX_VALUE;
            int max = -1;
            for (int x = 0; x < srcW; x += SCAN_STEP) {
                if ((argb[offset + x] >>> 24) > SCAN_ALPHA) {
                    if (x < min) min = x;
                    max = x;
                }
            }
            // An empty row keeps max -1 and min MAX_VALUE; finish() tests max >= 0.
            rowMin[row] = min;
            rowMax[row] = max;
        }

        void finish() {
            int start = -1;
            int end = -1;
            int min = Integer.MAX_VALUE;
            int max = -1;
            int gap = 0;
            for (int row = 0; row < rows; row++) {
                if (rowMax[row] >= 0) {
                    if (start < 0) {
                        start = row;
                        min = Integer.MAX_VALUE;
                        max = -1;
                    }
                    min = Math.min(min, rowMin[row]);
                    max = Math.max(max, rowMax[row]);
                    gap = 0;
                    end = row;
                } else if (start >= 0 && ++gap * SCAN_STEP >= SCAN_MIN_GAP) {
                    emit(start, end, min, max);
                    start = -1;
                }
            }
            if (start >= 0) emit(start, end, min, max);
        }

        private void emit(int top, int bottom, int left, int right) {
            int cx0 = Math.max(0, left - SCAN_PAD);
            int cy0 = Math.max(0, top * SCAN_STEP - SCAN_PAD);
            // rowMax is the last sampled column, which covers SCAN_STEP pixels, hence the extra
            // step. Rows 10..19 with samples 100..300 give x 96..308 and y 36..84.
            int cx1 = Math.min(srcW, right + SCAN_STEP + SCAN_PAD);
            int cy1 = Math.min(srcH, (bottom + 1) * SCAN_STEP + SCAN_PAD);
            // Clusters beyond MAX_CLUSTERS (taken top to bottom) are dropped. So are those under
            // SCAN_MIN_AREA square px after padding.
            if (count >= MAX_CLUSTERS
                    || (cx1 - cx0) * (cy1 - cy0) < SCAN_MIN_AREA) return;
            x0[count] = cx0;
            y0[count] = cy0;
            x1[count] = cx1;
            y1[count] = cy1;
            count++;
        }
    }

    /** Tracks HUD clusters across scans, max-holding their bounds over SIZE_HOLD_MS. */
    static final class ClusterHold {
        /**
         * x0..y1 are the bounds handed out. wx0..wy1 are the union of samples in the window ending
         * at until. seen is the last time a scan hit the slot.
         */
        private final float[] x0 = new float[MAX_CLUSTERS];
        private final float[] y0 = new float[MAX_CLUSTERS];
        private final float[] x1 = new float[MAX_CLUSTERS];
        private final float[] y1 = new float[MAX_CLUSTERS];
        private final float[] wx0 = new float[MAX_CLUSTERS];
        private final float[] wy0 = new float[MAX_CLUSTERS];
        private final float[] wx1 = new float[MAX_CLUSTERS];
        private final float[] wy1 = new float[MAX_CLUSTERS];
        private final long[] until = new long[MAX_CLUSTERS];
        private final long[] seen = new long[MAX_CLUSTERS];
        private final boolean[] live = new boolean[MAX_CLUSTERS];
        private final boolean[] hit = new boolean[MAX_CLUSTERS];
        private float srcH;

        void ingest(ClusterScan scan, long now) {
            srcH = scan.srcHeight();
            for (int i = 0; i < MAX_CLUSTERS; i++) hit[i] = false;
            for (int i = 0; i < scan.count(); i++) {
                // Matching is by vertical overlap only, and each slot takes at most one cluster
                // per scan. An unmatched cluster takes a free slot and is dropped when none is
                // left.
                int slot = match(scan.y0[i], scan.y1[i]);
                if (slot < 0) slot = free();
                if (slot >= 0) {
                    update(slot, scan.x0[i], scan.y0[i], scan.x1[i], scan.y1[i], now);
                    hit[slot] = true;
                }
            }
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                long missing = now - seen[i];
                // A live slot missed by this scan is dropped once it has been gone a
                // full hold window, time ran backwards, or it overlaps a slot hit now.
                if (live[i] && !hit[i]
                        && (missing >= SIZE_HOLD_MS || missing < 0L || overlapsHit(i))) {
                    live[i] = false;
                }
            }
        }

        float left(int i) { return x0[i]; }
        float top(int i) { return y0[i]; }
        float right(int i) { return x1[i]; }
        float bottom(int i) { return y1[i]; }
        float width(int i) { return x1[i] - x0[i]; }
        float height(int i) { return y1[i] - y0[i]; }
        boolean live(int i) { return live[i]; }

        int order(int[] out) {
            int count = 0;
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                if (!live[i]) continue;
                int at = count++;
                // Insertion sort by top edge. The strict > keeps equal tops in slot order.
                while (at > 0 && y0[out[at - 1]] > y0[i]) {
                    out[at] = out[at - 1];
                    at--;
                }
                out[at] = i;
            }
            return count;
        }

        /** A live cluster in the lower half of the source that reaches its bottom. */
        boolean anchoredBottom(int i) {
            // With srcH 1080 this needs a top of at least 540 and a bottom of at least 950.4.
            return live[i] && srcH > 0f
                    && y0[i] >= 0.5f * srcH && y1[i] >= 0.88f * srcH;
        }

        boolean overlapsLive(int i) {
            for (int j = 0; j < MAX_CLUSTERS; j++) {
                if (j != i && live[j] && y0[i] < y1[j] && y1[i] > y0[j]) return true;
            }
            return false;
        }

        void reset() {
            for (int i = 0; i < MAX_CLUSTERS; i++) live[i] = false;
        }

        private boolean overlapsHit(int slot) {
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                if (live[i] && hit[i] && y0[slot] < y1[i] && y1[slot] > y0[i]) {
                    return true;
                }
            }
            return false;
        }

        private int free() {
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                if (!live[i]) return i;
            }
            return -1;
        }

        private int match(float top, float bottom) {
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                if (live[i] && !hit[i] && top < y1[i] && bottom > y0[i]) return i;
            }
            return -1;
        }

        private void update(int slot, float left, float top, float right, float bottom,
                            long now) {
            if (!live[slot]) {
                x0[slot] = left;
                y0[slot] = top;
                x1[slot] = right;
                y1[slot] = bottom;
                wx0[slot] = left;
                wy0[slot] = top;
                wx1[slot] = right;
                wy1[slot] = bottom;
                until[slot] = now + SIZE_HOLD_MS;
                live[slot] = true;
                seen[slot] = now;
                return;
            }
            seen[slot] = now;
            wx0[slot] = Math.min(wx0[slot], left);
            wy0[slot] = Math.min(wy0[slot], top);
            wx1[slot] = Math.max(wx1[slot], right);
            wy1[slot] = Math.max(wy1[slot], bottom);
            x0[slot] = Math.min(x0[slot], left);
            y0[slot] = Math.min(y0[slot], top);
            x1[slot] = Math.max(x1[slot], right);
            y1[slot] = Math.max(y1[slot], bottom);
            // Inside the window the bounds only grow. At the window end they become that window's
            // union, and a new window starts from this sample. A cluster that shrinks shows its
            // new size after about two windows. The lower-bound test also rolls the window over if
            // time ran backwards.
            if (now < until[slot] && now >= until[slot] - SIZE_HOLD_MS) return;
            x0[slot] = wx0[slot];
            y0[slot] = wy0[slot];
            x1[slot] = wx1[slot];
            y1[slot] = wy1[slot];
            wx0[slot] = left;
            wy0[slot] = top;
            wx1[slot] = right;
            wy1[slot] = bottom;
            until[slot] = now + SIZE_HOLD_MS;
        }
    }

    /** Objective size with a windowed max-hold. */
    static final class Hold {
        private boolean has;
        private long until;
        private float w;
        private float h;
        private float winW;
        private float winH;

        void reset() {
            has = false;
            w = 0f;
            h = 0f;
            winW = 0f;
            winH = 0f;
        }

        void sample(float contentW, float contentH, long now) {
            if (!has) {
                w = contentW;
                h = contentH;
                winW = contentW;
                winH = contentH;
                until = now + SIZE_HOLD_MS;
                has = true;
                return;
            }
            winW = Math.max(winW, contentW);
            winH = Math.max(winH, contentH);
            w = Math.max(w, contentW);
            h = Math.max(h, contentH);
            // Same windowed max-hold as ClusterHold.update, applied to the objective size.
            if (now < until && now >= until - SIZE_HOLD_MS) return;
            w = winW;
            h = winH;
            winW = contentW;
            winH = contentH;
            until = now + SIZE_HOLD_MS;
        }

        float w() { return w; }
        float h() { return h; }
    }

    /** Presence latch that survives absences shorter than ABSENT_GRACE_MS. */
    static final class Presence {
        private boolean seen;
        private long lastSeen;

        boolean update(boolean sampled, long now) {
            if (sampled) {
                seen = true;
                lastSeen = now;
                return true;
            }
            if (!seen) return false;
            long off = now - lastSeen;
            // A clock that ran backwards keeps presence and restarts the grace period from now.
            if (off < 0L) {
                lastSeen = now;
                return true;
            }
            // Absent 100 ms after the last positive sample still reports present. At 150 ms
            // presence drops until a new positive sample.
            if (off < ABSENT_GRACE_MS) return true;
            seen = false;
            return false;
        }
    }

}
