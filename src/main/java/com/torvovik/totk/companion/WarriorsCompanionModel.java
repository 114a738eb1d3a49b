/*
 * Holds the display state of the companion UI and refreshes it from an int array and a float array
 * of telemetry. update first advances a minute-based orbit step. It then clears the telemetry when
 * either array is too short, or otherwise unpacks scalar ints, scalar floats, trail points, pins
 * and an fps ring buffer in that order, and applies a one-time seed of heading mode and tab. Each
 * stream's placement in streamMode feeds hasLiveContent, which together with the tab and the game
 * flags decides dimming and touch blocking. No drawing happens here.
 */
package com.torvovik.totk.companion;

import java.util.Locale;

/**
 * Display state for the Warriors companion UI, plus the unpacker for the telemetry
 * int/float arrays. Pure logic: it never touches Canvas or Bitmap.
 */
public final class WarriorsCompanionModel {
    /** Telemetry array sizes and capacities. */
    public static final int DETAIL_FLOATS = 416;
    public static final int DETAIL_INTS = 32;
    /**
     * Trail points take three floats each starting at index 6, so 128 points fill indices 6
     * through 389. The pins start at 390 and end at 413, which fits inside the 416 floats.
     */
    public static final int TRAIL_CAP = 128;
    public static final int PIN_CAP = 8;
    public static final int FPS_CAP = 64;

    /**
     * Only an incoming value of 2 selects AOI. Every other value, including 0, is unpacked as AOC.
     */
    public static final int GAME_AOC = 1;
    public static final int GAME_AOI = 2;

    /** Each stream is either on the second screen, on the top screen, or hidden. */
    public static final int STREAM_MINIMAP = 0;
    public static final int STREAM_OBJECTIVE = 1;
    public static final int STREAM_HUD = 2;
    public static final int STREAM_COUNT = 3;
    public static final int ON_SECOND = 0;
    public static final int ON_FIRST = 1;
    public static final int ON_NEITHER = 2;

    public static final int TAB_TACTICAL = 0;
    public static final int TAB_LEDGER = 1;
    public static final int TAB_COUNT = 2;

    public int status;
    public boolean inGame;
    public boolean writeSafe;
    public boolean moviePlaying;
    public boolean hostPaused;
    public boolean saveBusy;
    public int gameKind = GAME_AOC;
    public int activeParty;
    /**
     * -1 means no telemetry yet, and clearTelemetry sets it back to that.
     */
    public int lastSaveAgeS = -1;

    public boolean hasBackdrop;
    public boolean hasFilter;
    public boolean hasGlyph;
    public boolean hasBorders;
    public boolean hasLiveMinimap;
    public boolean hasLiveObjective;
    public boolean hasLiveLeftHud;

    /**
     * Runs from 0 to 7 and advances once per minute in updateOrbit. orbitDx and orbitDy turn it
     * into one of eight unit directions.
     */
    private int orbitStep;

    public float posX;
    public float posY;
    public float posZ;
    public float yawDeg;

    public int seqTag = -1;
    public boolean seqActive;
    public int seqStep;
    public int seqCount;

    public int presents;
    public int saveCommits;

    public boolean inputActive;

    public boolean headingUp = true;
    public boolean autoDim = true;

    public boolean devOnStatus = true;

    public boolean stickLights = true;

    public boolean stickSync = true;

    /** Screen brightness percentage; -1 while unknown. */
    public int screenBrightnessPct = -1;

    public String devBuildTag = "";
    public String devOverlayText = "";

    public String assetSource = "NONE";

    public final float[] trailX = new float[TRAIL_CAP];
    public final float[] trailY = new float[TRAIL_CAP];
    public final float[] trailZ = new float[TRAIL_CAP];
    public int trailCount;
    public final boolean[] pinActive = new boolean[PIN_CAP];
    public final float[] pinX = new float[PIN_CAP];
    public final float[] pinY = new float[PIN_CAP];
    public final float[] pinZ = new float[PIN_CAP];
    /**
     * Every slot is null until the first update or clear fills it with a label or "".
     */
    public final String[] pinLabels = new String[PIN_CAP];

    public final float[] fpsHist = new float[FPS_CAP];
    public int fpsHistCount;
    /**
     * fpsHistHead is the next slot to write, and fpsHistCount tops out at FPS_CAP once the ring
     * has filled.
     */
    public int fpsHistHead;

    public float fps;
    public float frameMs;

    public int minimapW;
    public int minimapH;
    public int minimapCandIdx;
    public int minimapCandCount;
    public int objectiveW;
    public int objectiveH;
    public int leftHudW;
    public int leftHudH;

    private int tab = TAB_TACTICAL;
    /**
     * Once true, the telemetry seed at iv[18] and iv[19] is never applied again. selectTab also
     * sets it, so a tab the user picked before the first telemetry is not overwritten.
     */
    private boolean seedApplied;
    /**
     * -1 means the orbit clock has not started. The first updateOrbit call stores the current time
     * without stepping.
     */
    private long lastOrbitMs = -1L;
    /**
     * Java zero-fills the array, so every stream starts as ON_SECOND.
     */
    public final int[] streamMode = new int[STREAM_COUNT];

    public int activeTab() {
        return tab;
    }

    public void selectTab(int t) {
        // Out-of-range tab values are ignored and leave the seed flag untouched.
        if (t >= 0 && t < TAB_COUNT) {
            tab = t;
            seedApplied = true;
        }
    }

    public int primaryColor() {
        return 0xFF5CE6C4;
    }

    public int secondaryColor() {
        return 0xFFDCC08A;
    }

    public int bgColor() {
        return 0xFF000000;
    }

    public int borderColor() {
        // Alpha is zero, so the border color is fully transparent.
        return 0x00000000;
    }

    /** Whether any live stream is currently shown on the second screen. */
    public boolean hasLiveContent() {
        return (hasLiveMinimap && onSecond(STREAM_MINIMAP))
                || (hasLiveObjective && onSecond(STREAM_OBJECTIVE))
                || (hasLiveLeftHud && onSecond(STREAM_HUD));
    }

    public String minimapLabel() {
        if (minimapW <= 0 || minimapH <= 0) {
            return "WAIT";
        }
        return "RT " + minimapW + "x" + minimapH;
    }

    /** Whether a stream is on the SECOND screen. */
    public boolean onSecond(int stream) {
        // stream must be below STREAM_COUNT, or the array access throws.
        return streamMode[stream] == ON_SECOND;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Cycles ON_SECOND to ON_FIRST to ON_NEITHER and back to ON_SECOND. */
    public static int nextStreamMode(int mode) {
        if (mode == ON_SECOND) {
            return ON_FIRST;
        }
        if (mode == ON_FIRST) {
            return ON_NEITHER;
        }
        return ON_SECOND;
    }

    /** With auto-dim on, the tactical tab dims while no live game content is showing. */
    public boolean dimmed() {
        if (!autoDim) {
            return false;
        }
        if (tab != TAB_TACTICAL) {
            return false;
        }
        // Example: in game, on the tactical tab, with the minimap live but moved to ON_FIRST and
        // no other live stream, hasLiveContent is false and the screen dims.
        return moviePlaying || hostPaused || !inGame || !hasLiveContent();
    }

    public void toggleAutoDim() {
        autoDim = !autoDim;
    }

    public boolean touchBlocked() {
        return dimmed();
    }

    public String rtCandLabel() {
        if (minimapCandCount <= 0) {
            return "WAIT";
        }
        // Floor modulo keeps the index non-negative. With idx -1 and count 3, -1 % 3 is -1, adding
        // 3 gives 2, and 2 % 3 is 2, so the label is "3 / 3".
        int idx = ((minimapCandIdx % minimapCandCount) + minimapCandCount) % minimapCandCount;
        return (idx + 1) + " / " + minimapCandCount;
    }

    public String saveFileName() {
        return gameKind == GAME_AOC ? "svdt" : "DATA.BIN";
    }

    public float fpsOnePercentLow() {
        if (fpsHistCount <= 0) {
            return 0f;
        }
        // Oldest sample first. With head 5 and count 10, start is (5 + 64 - 10) % 64 = 59, and the
        // walk covers slots 59 to 63, then 0 to 4.
        int start = (fpsHistHead + FPS_CAP - fpsHistCount) % FPS_CAP;
        float lowest = Float.MAX_VALUE;
        float second = Float.MAX_VALUE;
        for (int i = 0; i < fpsHistCount; i++) {
            float v = fpsHist[(start + i) % FPS_CAP];
            if (v < lowest) {
                second = lowest;
                lowest = v;
            } else if (v < second) {
                second = v;
            }
        }
        // The result is the second-lowest sample once four or more exist, and the lowest sample
        // below that. Samples 60, 30, 55 and 45 give lowest 30 and second 45, so it returns 45.
        return fpsHistCount >= 4 ? second : (lowest == Float.MAX_VALUE ? 0f : lowest);
    }

    /**
     * Steps 0 to 7 map to (dx, dy) as (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0),
     * (-1,-1), which turns clockwise when y grows downward.
     */
    public int orbitDx() {
        return orbitStep == 1 || orbitStep == 2 || orbitStep == 3 ? 1
                : (orbitStep == 5 || orbitStep == 6 || orbitStep == 7 ? -1 : 0);
    }

    public int orbitDy() {
        return orbitStep == 0 || orbitStep == 1 || orbitStep == 7 ? -1
                : (orbitStep == 3 || orbitStep == 4 || orbitStep == 5 ? 1 : 0);
    }

    public String formatClock(float sec) {
        // Values of 0.5 s or less, including zero and negatives, show as a dash instead of a
        // number.
        return sec > 0.5f ? String.format(Locale.ROOT, "%.1f", sec) : "—";
    }

    public String streamModeLabel(int stream) {
        int m = streamMode[stream];
        if (m == ON_SECOND) {
            return "2ND SCREEN";
        }
        if (m == ON_FIRST) {
            return "TOP SCREEN";
        }
        return "HIDDEN";
    }

    public String stickSyncLabel() {
        if (!stickSync) {
            return "OFF";
        }
        return screenBrightnessPct >= 0
                ? "ON (" + screenBrightnessPct + "%)"
                : "ON";
    }

    public boolean update(int[] iv, float[] fv, String pinsText, long nowMs) {
        // Runs before validation, so the orbit keeps moving even when the telemetry is rejected.
        updateOrbit(nowMs);
        if (iv == null || fv == null || iv.length < DETAIL_INTS || fv.length < DETAIL_FLOATS) {
            clearTelemetry();
            return false;
        }
        unpackScalarInts(iv);
        unpackScalarFloats(fv);
        unpackTrail(fv);
        // Bit i of iv[16] marks pin slot i as active. Only the low eight bits matter.
        int pinMask = iv[16];
        unpackPins(pinMask, fv, pinsText);
        recordFps(fps);
        if (!seedApplied) {
            seedApplied = true;
            // A seed value of 1 forces heading-up, but any other value leaves the current setting
            // as it is.
            if (iv[18] == 1) {
                headingUp = true;
            }
            if (iv[19] >= 0 && iv[19] < TAB_COUNT) {
                tab = iv[19];
            }
        }
        return true;
    }

    public void updateOrbit(long nowMs) {
        if (lastOrbitMs < 0) {
            lastOrbitMs = nowMs;
        }
        // Advances at most one step per call, even if several minutes went by between calls.
        if (nowMs - lastOrbitMs >= 60_000L) {
            lastOrbitMs = nowMs;
            // Masking with 7 wraps step 7 back to 0.
            orbitStep = (orbitStep + 1) & 7;
        }
    }

    private void clearTelemetry() {
        // Reset live telemetry so stale values don't outlive the data they came from.
        status = 0;
        inGame = false;
        writeSafe = false;
        moviePlaying = false;
        hostPaused = false;
        saveBusy = false;
        seqActive = false;
        inputActive = false;
        // Position, yaw, gameKind, the counters and the fps history keep their last values. A zero
        // trailCount hides the old trail points without erasing them.
        trailCount = 0;
        seqTag = -1;
        seqStep = 0;
        seqCount = 0;
        lastSaveAgeS = -1;
        fps = 0f;
        frameMs = 0f;
        for (int i = 0; i < PIN_CAP; i++) {
            pinActive[i] = false;
            pinLabels[i] = "";
        }
    }

    private void unpackScalarInts(int[] iv) {
        status = iv[0];
        inGame = iv[1] != 0;
        writeSafe = iv[2] != 0;
        moviePlaying = iv[3] != 0;
        hostPaused = iv[4] != 0;
        saveBusy = iv[5] != 0;
        gameKind = iv[6] == GAME_AOI ? GAME_AOI : GAME_AOC;
        // Example: 7 becomes 3 and -2 becomes 0.
        activeParty = clamp(iv[7], 0, 3);
        seqActive = iv[8] != 0;
        seqTag = iv[9];
        seqStep = iv[10];
        seqCount = iv[11];
        presents = iv[12];
        saveCommits = iv[13];
        lastSaveAgeS = iv[14];
        // The clamp keeps unpackTrail within float index 389 whatever count arrives.
        trailCount = clamp(iv[15], 0, TRAIL_CAP);
        inputActive = iv[21] != 0;
    }

    private void unpackTrail(float[] fv) {
        for (int i = 0; i < trailCount; i++) {
            int b = 6 + i * 3;
            trailX[i] = fv[b];
            trailY[i] = fv[b + 1];
            trailZ[i] = fv[b + 2];
        }
    }

    private void unpackPins(int pinMask, float[] fv, String pinsText) {
        // A limit of -1 keeps empty lines, so "a\n\nc" gives slot 1 the default label "Pin 2" and
        // slot 2 the label "c".
        String[] lines = pinsText == null || pinsText.isEmpty() ? new String[0] : pinsText.split("\n", -1);
        for (int i = 0; i < PIN_CAP; i++) {
            pinActive[i] = (pinMask & (1 << i)) != 0;
            int pb = 390 + i * 3;
            pinX[i] = fv[pb];
            pinY[i] = fv[pb + 1];
            pinZ[i] = fv[pb + 2];
            String name = i < lines.length && lines[i] != null ? lines[i].trim() : "";
            // Labels are filled for all eight slots whether or not the slot is active.
            pinLabels[i] = name.isEmpty() ? "Pin " + (i + 1) : name;
        }
    }

    private void unpackScalarFloats(float[] fv) {
        posX = fv[0];
        posY = fv[1];
        posZ = fv[2];
        yawDeg = fv[3];
        fps = fv[4];
        frameMs = fv[5];
    }

    private void recordFps(float sample) {
        // Zero, negative or NaN samples are dropped, so a stalled or missing frame rate never
        // enters the low-fps statistic.
        if (sample <= 0f || Float.isNaN(sample)) {
            return;
        }
        // Once full, the ring overwrites its oldest sample and the count stays at 64.
        fpsHist[fpsHistHead] = sample;
        fpsHistHead = (fpsHistHead + 1) % FPS_CAP;
        if (fpsHistCount < FPS_CAP) {
            fpsHistCount++;
        }
    }

    public static String tabName(int t) {
        // Any value other than the two tabs gives an empty name.
        return t == TAB_TACTICAL ? "PAD" : (t == TAB_LEDGER ? "STATUS" : "");
    }
}
