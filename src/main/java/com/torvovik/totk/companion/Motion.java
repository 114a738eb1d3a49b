/*
 * Keeps time-based animation state for the companion view: a fade and slide when the view changes,
 * a heart pulse when life changes, and the player marker gliding to new targets. Each animation is
 * a start timestamp plus a fixed duration, and progress is computed on demand from the same clock
 * value passed to every call. Long.MIN_VALUE / 2 means never started: it lies far enough back that
 * every animation reads as finished, and now − start cannot overflow. nextFrame tells the caller
 * when to redraw.
 */
package com.torvovik.totk.companion;

final class Motion {
    static final int CONTENT = 0, TITLE = 1, LOADING = 2, UNSUPPORTED = 3;
    static final long LOADING_FRAME_MS = 125, FOLLOW_FRAME_MS = 33, SLIDE_MS = 220, FADE_MS = 240,
            PULSE_MS = 700, FOLLOW_MS = 160;
    static final double SNAP_DISTANCE = 80;
    static final int LOADING_STEPS = 8;
    private boolean viewShown, lifeKnown, markerKnown;
    private int view = LOADING, slideFrom, slideDirection = 1, life = -1, pulseLow, pulseHigh;
    private long fadeStart = Long.MIN_VALUE / 2, slideStart = Long.MIN_VALUE / 2;
    private long pulseStart = Long.MIN_VALUE / 2, followStart = Long.MIN_VALUE / 2;
    private double fromX, fromZ, toX, toZ, fromHeading = Double.NaN, toHeading = Double.NaN;

    /**
     * A ready state shows content only when nothing is pending and the game is not loading;
     * unknown states show loading.
     */
    static int view(String state, boolean pending, int gameStatus) {
        return "unsupported".equals(state) ? UNSUPPORTED
                : "ready".equals(state) ? !pending && gameStatus != CompanionState.LOADING ? CONTENT : LOADING
                : "title".equals(state) ? TITLE : LOADING;
    }

    /**
     * Cubic ease-out, 1−(1−t)³; for example 0.5 gives 0.875.
     */
    static float easeOut(float value) {
        float inverse = 1f - value;
        return 1f - inverse * inverse * inverse;
    }

    /**
     * floorMod keeps the step in 0..7 even for a negative clock; each step lasts 125 ms.
     */
    static int loadingStep(long now) {
        return (int) Math.floorMod(now / LOADING_FRAME_MS, (long) LOADING_STEPS);
    }

    void show(int next, long now) {
        // The first show never fades, because viewShown is still false.
        if (viewShown && next != view) fadeStart = now;
        if (next != view) {
            slideStart = Long.MIN_VALUE / 2;
            // Leaving content forgets life and marker, so coming back neither pulses nor glides
            // from stale values.
            if (next != CONTENT) {
                lifeKnown = false;
                markerKnown = false;
                followStart = pulseStart = Long.MIN_VALUE / 2;
            }
        }
        view = next;
        viewShown = true;
    }

    void slide(int from, int to, long now) {
        if (from == to) return;
        slideFrom = from;
        slideDirection = to > from ? 1 : -1;
        slideStart = now;
    }

    boolean sliding(long now) {
        return now >= slideStart && now - slideStart < SLIDE_MS;
    }

    int slideDirection() {
        return slideDirection;
    }

    int slideFrom() {
        return slideFrom;
    }

    float slide(long now) {
        return easeOut(progress(now, slideStart, SLIDE_MS));
    }

    float fade(long now) {
        return progress(now, fadeStart, FADE_MS);
    }

    void life(int value, long now) {
        if (lifeKnown && value != life) {
            pulseLow = Math.min(life, value);
            pulseHigh = Math.max(life, value);
            pulseStart = now;
        }
        life = value;
        lifeKnown = true;
    }

    /**
     * Heart h covers life units 4h to 4h+4 and pulses if that overlaps the changed range. Example:
     * life 10→6 pulses hearts 1 and 2 but not heart 0.
     */
    boolean pulsed(int heart) {
        int first = heart * 4;
        return first < pulseHigh && first + 4 > pulseLow;
    }

    float pulse(long now) {
        float value = progress(now, pulseStart, PULSE_MS);
        // Quadratic decay from 1 down to 0 over 700 ms.
        if (value >= 1f) return 0f;
        float inverse = 1f - value;
        return inverse * inverse;
    }

    float heartScale(int heart, long now) {
        float value = pulse(now);
        // Changed hearts grow by up to 45% and the others by 6%.
        return value <= 0f ? 1f : 1f + value * (pulsed(heart) ? 0.45f : 0.06f);
    }

    void target(double x, double z, double heading, long now) {
        if (!finite(x) || !finite(z)) {
            markerKnown = false;
            return;
        }
        // A first target, or a jump of more than 80 units, snaps in place; the old start time
        // makes progress 1 at once.
        boolean snap = !markerKnown || Math.hypot(x - toX, z - toZ) > SNAP_DISTANCE;
        if (!snap && x == toX && z == toZ && same(heading, toHeading)) return;
        if (snap) {
            fromX = x;
            fromZ = z;
            fromHeading = heading;
            now = Long.MIN_VALUE / 2;
        } else {
            // A new glide starts from the current in-between position, so retargeting mid-glide
            // has no jump.
            fromX = markerX(now);
            fromZ = markerZ(now);
            fromHeading = heading(now);
        }
        followStart = now;
        toX = x;
        toZ = z;
        toHeading = heading;
        markerKnown = true;
    }

    boolean markerKnown() {
        return markerKnown;
    }

    double markerX(long now) {
        return fromX + (toX - fromX) * progress(now, followStart, FOLLOW_MS);
    }

    double markerZ(long now) {
        return fromZ + (toZ - fromZ) * progress(now, followStart, FOLLOW_MS);
    }

    double heading(long now) {
        if (!finite(toHeading)) return Double.NaN;
        if (!finite(fromHeading)) return toHeading;
        // Shortest turn, within −180 to 180. Example: from 350 to 10 gives ((−340 % 360)+540) %
        // 360 − 180 = 20, a +20° turn.
        double delta = ((toHeading - fromHeading) % 360 + 540) % 360 - 180;
        return fromHeading + delta * progress(now, followStart, FOLLOW_MS);
    }

    boolean animating(long now, boolean pulse, boolean follow) {
        return nextFrame(now, pulse, follow) >= 0;
    }

    /**
     * Returns 0 to redraw now, a wait in ms, or −1 when nothing animates; loading waits until the
     * next 125 ms boundary.
     */
    long nextFrame(long now, boolean pulse, boolean follow) {
        if (sliding(now) || active(now, fadeStart, FADE_MS)) return 0;
        if (view == LOADING) return LOADING_FRAME_MS - Math.floorMod(now, LOADING_FRAME_MS);
        if (view != CONTENT) return -1;
        if (pulse && active(now, pulseStart, PULSE_MS)) return 0;
        return follow && markerKnown && active(now, followStart, FOLLOW_MS) ? FOLLOW_FRAME_MS : -1;
    }

    void forget() {
        lifeKnown = false;
        markerKnown = false;
        followStart = pulseStart = Long.MIN_VALUE / 2;
    }

    int view() {
        return view;
    }

    private static boolean active(long now, long start, long duration) {
        return now >= start && now - start < duration;
    }

    /**
     * Clamped to 0..1, with 0 at or before the start.
     */
    private static float progress(long now, long start, long duration) {
        if (now <= start) return 0f;
        long elapsed = now - start;
        return elapsed >= duration ? 1f : elapsed / (float) duration;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean same(double a, double b) {
        return a == b || Double.isNaN(a) && Double.isNaN(b);
    }
}
