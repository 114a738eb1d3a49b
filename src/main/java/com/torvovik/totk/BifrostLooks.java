/*
 * Maps a projected game state to a colour look and turns look changes into API commands, with no
 * Android types involved. fromState copies CompanionState into State, and Feed.want picks a row of
 * LOOKS by game family and a column by low health, open menu or base. Feed.poll debounces that
 * choice and decides when to send a display, pulse or clear, under a sliding one-second rate limit
 * and mutes set by result(). hue and scaleIntensity are pure colour and brightness helpers. Feed
 * does no locking of its own; BifrostBridge holds the feed's lock around its calls.
 */
package com.torvovik.totk;

import com.torvovik.totk.companion.CompanionState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stick LEDs show for a game state, and the commands that tell
 * Bifrost about it.
 *
 * <p>Kept free of Android types.
 */
final class BifrostLooks {
    static final int API_VERSION = 1;
    /** Bifrost's package and its external API receiver. */
    static final String PACKAGE = "com.moonbench.bifrost";

    static final String RECEIVER = "com.moonbench.bifrost.external.ExternalApiReceiver";

    /**
     * Result codes the receiver may set on an ordered broadcast; result() treats any non-zero code
     * outside these like a refusal.
     */
    static final int RESULT_ACCEPTED = 0;
    static final int RESULT_VALIDATION = -3;
    static final int RESULT_RATE_LIMITED = -5;
    /**
     * The initial result code of an ordered broadcast: no receiver set another
     * one. Muted for the full {@link Feed#MUTE_MS}.
     */
    static final int RESULT_UNHANDLED = 7001;
    /** Bifrost refuses third-party LED control until the player opts in. */
    static final int RESULT_DISABLED = -1;

    /* Bifrost's external API actions. */
    static final String ACTION_DISPLAY = "com.moonbench.bifrost.api.ACTION_DISPLAY";
    static final String ACTION_PULSE = "com.moonbench.bifrost.api.ACTION_PULSE";
    static final String ACTION_CLEAR = "com.moonbench.bifrost.api.ACTION_CLEAR";

    /* Game families; each selects a row of LOOKS. */
    static final int TOTK = 0;
    static final int BOTW = 1;
    static final int BOTW_NO_SLATE = 2;
    static final int HWAOC = 3;

    /* Columns of a LOOKS row. */
    static final int BASE = 0;
    static final int OPEN = 1;
    static final int LOW = 2;

    /**
     * One shared look ends every row, so low health looks the same in all game families.
     */
    private static final Look LOW_HEARTS = new Look("low-hearts", hue(0xff2a1a),
            110, true, 80, "PULSE", 0.8f, 255);

    /**
     * Indexed as LOOKS[family][column]; rows follow the family constants and columns follow BASE,
     * OPEN and LOW, so both orders must match. Base looks pass their colour through hue(), while
     * open looks use the raw value.
     */
    static final Look[][] LOOKS = {
            // Tears of the Kingdom.
            {new Look("purah-pad", hue(0x57dfbf), 77, false, 60, "BREATH", 0.10f, 150),
            new Look("purah-pad-open", 0xd4ea74, 77, false, 60, "STATIC", 0.50f, 255),
            LOW_HEARTS},
            // Breath of the Wild.
            {new Look("sheikah-slate", hue(0x66d8fa), 77, false, 60, "BREATH", 0.10f, 150),
            new Look("sheikah-slate-open", 0xa6ebff, 77, false, 60, "STATIC", 0.50f, 255),
            LOW_HEARTS},
            // Breath of the Wild while the slate is not owned.
            {new Look("slate-inactive", hue(0xff9b3d), 77, false, 60, "BREATH", 0.10f, 150),
            new Look("slate-inactive-open", 0xffb870, 77, false, 60, "STATIC", 0.50f, 255),
            LOW_HEARTS},
            // Hyrule Warriors: Age of Imprisonment.
            {new Look("sheikah-blue", 0x0060ff, 82, false, 60, "BREATH", 0.10f, 160),
            new Look("sheikah-blue-open", 0x3888ff, 85, false, 60, "STATIC", 0.50f, 255),
            LOW_HEARTS},
    };

    private BifrostLooks() {}

    /** The parts of the game state the looks depend on. */
    final static class State {
        /**
         * These defaults match clear(): the tablet counts as owned until the state says otherwise,
         * and -1 marks unknown life.
         */
        boolean inGame, open, tablet = true;
        int life = -1, maxLife = -1;

        void clear() {
            inGame = open = false;
            tablet = true;
            life = maxLife = -1;
        }
    }

    /**
     * Copy the companion state into {@code state}. Returns false, leaving it
     * cleared, when there is no state or the game is not running.
     */
    static boolean fromState(CompanionState companion, State state) {
        // Clearing first means a false return leaves the defaults, never values from an earlier
        // read.
        state.clear();
        if (companion == null || !companion.inGame)
            return false;
        state.inGame = true;
        state.open = companion.menuOpen;
        state.tablet = companion.tabletOwned;
        state.life = companion.life;
        state.maxLife = companion.maxLife;
        return true;
    }

    /**
     * Fully saturate an RGB colour: the grey part is removed and the rest
     * stretched to full range. A neutral colour becomes white.
     */
    static int hue(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;

        // The smallest channel is the grey part. For example 0x806040: depth 64 leaves 64, 32 and
        // 0, strength is 64, and the result is 255, 127, 0, that is 0xff7f00; integer division
        // rounds each channel down.
        int depth = Math.min(r, Math.min(g, b));
        r -= depth;
        g -= depth;
        b -= depth;
        int strength = Math.max(r, Math.max(g, b));
        return strength == 0 ? 0xffffff
                : (r * 255 / strength << 16) | (g * 255 / strength << 8) | (b * 255 / strength);
    }

    /*
     * Hysteresis instead of a single threshold: low health starts at or below
     * lowOn and ends only at or above lowOff.
     */
    static int lowOn(int max) {
        // Examples: max 12 gives lowOn 4 and lowOff 8; max 40 gives 10 and 14. For any max up to
        // 16 lowOn is 4, and lowOff is capped at max.
        return Math.max(4, (max + 3) / 4);
    }

    static int lowOff(int max) {
        return Math.min(max, lowOn(max) + 4);
    }

    /** The one place brightness turns into wire intensity. */
    static int scaleIntensity(int intensity, float screen) {
        // The input is clamped to 0..255 first. A negative or non-finite screen means unknown and
        // returns it unscaled, and a screen at or below 0.001 gives 0.
        int wire = Math.max(0, Math.min(255, intensity));
        if (!Float.isFinite(screen) || screen < 0f)
            return wire;
        if (screen <= 0.001f)
            return 0;

        // Perceptual curve with a small floor so a dim screen still shows a colour.
        float apparent = (float) Math.pow(Math.min(1f, screen), 0.85);
        return Math.max(1, Math.min(255, Math.round(wire * (apparent * 0.92f + 0.08f))));
    }

    /** A colour and effect the strip can show. */
    static final class Look {
        final String name;
        final int color;
        final int intensity;
        final boolean flicker;
        final int priority;
        /**
         * The classic fields are the effect, speed and intensity used with the public effect set;
         * intensity and flicker are used otherwise.
         */
        final String classicEffect;
        final float classicSpeed;
        final int classicIntensity;

        Look(String name, int rgb, int intensity, boolean flicker, int priority, String classicEffect,
                float classicSpeed, int classicIntensity) {
            this.name = name;
            // A full alpha byte is ORed in, so the colour extras carry an opaque ARGB int.
            this.color = 0xff000000 | rgb;
            this.intensity = intensity;
            this.flicker = flicker;
            this.priority = priority;
            this.classicEffect = classicEffect;
            this.classicSpeed = classicSpeed;
            this.classicIntensity = classicIntensity;
        }
    }

    /** One API request, kept free of Intent. */
    final static class Command {
        final String action;
        final boolean wantsResult;
        /**
         * A LinkedHashMap keeps insertion order, so apiVersion, put by the constructor, is always
         * the first extra and the Intent receives them in the order they were put.
         */
        final Map<String, Object> extras = new LinkedHashMap<>();

        Command(String action, boolean wantsResult) {
            this.action = action;
            this.wantsResult = wantsResult;
            extras.put("apiVersion", API_VERSION);
        }

        @Override
        public String toString() {
            // Prints the text after the last dot plus the extras, e.g. ACTION_CLEAR{apiVersion=1,
            // requestId=clear} for a clear.
            int dot = action.lastIndexOf('.');
            return action.substring(dot + 1) + extras;
        }
    }

    /**
     * Decides what the strip shows and what Bifrost is told, once per poll.
     * Sends a display when the look changes and as a heartbeat, pulses on
     * entering the game and on opening or closing the menu, and a clear when
     * there is no game left. Commands are rate limited over a sliding second,
     * and muted for a while after Bifrost refuses one.
     */
    final static class Feed {
        static final long POLL_MS = 125L;
        static final long HEARTBEAT_MS = 500L;
        static final long GAP_MS = 300L;
        static final long PULSE_GAP_MS = 200L;
        static final long ENTRY_PULSE_DELAY_MS = 600L;
        static final long MUTE_MS = 30_000L;
        /** Mute after Bifrost reports rate limiting. */
        static final long RATE_MUTE_MS = 2_000L;
        /** Polls a new look has to persist before it is shown. */
        static final int DEBOUNCE_POLLS = 2;
        static final int COMMANDS_PER_SECOND = 4;
        /** Leaves one command per second for a pulse. */
        static final int DISPLAYS_PER_SECOND = 3;

        /** -1 until the first poll. */
        private long epoch = -1L;
        private final int game;
        /**
         * Not final: result() switches it on after a validation error, and nothing switches it
         * back.
         */
        private boolean classic;
        /**
         * low is the hysteresis flag kept by want(); candidate and candidateCount track the
         * debounce, and shown is the look last accepted for display.
         */
        private boolean low;
        private Look candidate;
        private int candidateCount;
        private Look shown;
        /**
         * Asks for a display at the next chance, regardless of the heartbeat.
         */
        private boolean dirty;
        /**
         * Starting at MIN_VALUE/2 keeps now minus these from overflowing and lets the first
         * heartbeat and pulse-gap checks pass.
         */
        private long lastDisplay = Long.MIN_VALUE / 2;
        private long lastPulse = Long.MIN_VALUE / 2;
        /**
         * Time of the last life drop, 0 until one happens; display() sends it only when positive.
         */
        private long burstAt;
        /**
         * A four-slot ring of the times of counted commands, which are displays and clears but not
         * pulses. sentCount indexes it modulo 4 and stays between 4 and 7 once it has wrapped.
         */
        private final long[] sent = new long[4];
        private int sentCount;
        /**
         * Nothing is muted until result() sets a time.
         */
        private long mutedUntil = Long.MIN_VALUE;
        private boolean wasOpen;
        /**
         * entryPulseAt is when the delayed entry pulse is due, -1 when none is pending. sawNoGame
         * records a no-game poll since the last stop or shown look, which makes the next look
         * count as entering the game.
         */
        private long entryPulseAt = -1L;
        private boolean sawNoGame;
        private String muteReason = "";
        /** Screen brightness, 0..1; -1 = unknown (send the base intensity). */
        private float screenLevel = -1f;
        /** Life at the previous poll, or -1. */
        private int lastLife = -1;
        /** True while the strip is lit by us and therefore needs a clear. */
        private boolean active;

        Feed(int game, boolean classic) {
            this.game = game;
            this.classic = classic;
        }

        boolean classic() {
            return classic;
        }

        /** Non-empty only while a mute is actually in force. */
        String muteReason(long now) {
            return now < mutedUntil ? muteReason : "";
        }

        /**
         * One poll. Returns what to put on the wire; empty is the common case.
         * A new look has to hold for {@link #DEBOUNCE_POLLS} polls before it is
         * shown.
         */
        List<Command> poll(long now, State state) {
            List<Command> out = new ArrayList<>(2);
            // The first poll's time becomes the epoch that phaseSeconds is measured from.
            if (epoch < 0)
                epoch = now;
            Look want = want(state);
            if (want == null)
                sawNoGame = true;
            // Debounce: a look seen on two polls in a row is shown, about 125 ms after it first
            // appeared; a different look for a single poll restarts the count.
            if (want != candidate) {
                candidate = want;
                candidateCount = 1;
            } else if (candidateCount < DEBOUNCE_POLLS)
                candidateCount++;
            boolean entered = false;
            boolean menuToggled = false;
            if (candidate != shown && candidateCount >= DEBOUNCE_POLLS) {
                // An entry pulse needs no look shown before and a no-game poll since the last
                // stop, so the first look after starting into a running game gets none. A menu
                // pulse needs the new look's open flag to differ from the last recorded one.
                boolean first = shown == null;
                boolean stopped = first && sawNoGame;
                shown = candidate;
                dirty = true;
                // When the look goes to null no pulse is chosen and wasOpen keeps its value.
                if (shown != null) {
                    boolean open = state.open;
                    entered = stopped;
                    menuToggled = !entered && open != wasOpen;
                    wasOpen = open;
                    sawNoGame = false;
                }
                if (entered)
                    entryPulseAt = now + ENTRY_PULSE_DELAY_MS;
            }
            // A life drop between two in-game polls records a burst and forces a display even
            // without a look change; classic mode ignores drops.
            int life = state != null && state.inGame ? state.life : -1;
            if (!classic && shown != null && life >= 0 && lastLife >= 0 && life < lastLife) {
                burstAt = now;
                dirty = true;
            }
            lastLife = life;
            // While muted the state above is still tracked, so the look is current when the mute
            // ends, but nothing is sent.
            if (now < mutedUntil)
                return out;

            // With no game the only command is a clear, and only if something lit the strip.
            if (shown == null) {
                if (active && room(now, COMMANDS_PER_SECOND))
                    out.add(clear(now));
                return out;
            }

            // With a look shown and no change, a display goes out every 500 ms as a heartbeat, but
            // never within 300 ms of the last counted command and never when three counted
            // commands went out in the last second.
            boolean due = dirty || now - lastDisplay >= HEARTBEAT_MS;
            if ((due && now - lastSent() >= GAP_MS) && room(now, DISPLAYS_PER_SECOND))
                out.add(display(now));
            // Pulses need active, which a display added just above sets, so a pulse can follow the
            // first display in the same poll. The entry pulse wins over a menu pulse.
            if (!classic && active) {
                if (entryPulseAt >= 0L && now >= entryPulseAt) {
                    entryPulseAt = -1L;
                    pulse(now, "STATIC", out);
                } else if (menuToggled)
                    pulse(now, "PULSE", out);
            }
            return out;
        }

        /**
         * Bifrost's answer to a display. A validation error switches to the
         * public effects; anything else that is not accepted mutes the feed for
         * a while.
         */
        void result(long now, int code) {
            if (code == RESULT_ACCEPTED)
                return;
            // Only the first validation error switches to the classic set; once classic, a
            // validation error falls through and mutes like any refusal.
            if (code == RESULT_VALIDATION && !classic) {
                classic = true;
                dirty = true;
                return;
            }
            // A refused display leaves the strip not known to be lit, so stop() will send no
            // clear; dirty makes the display go out again once the mute ends.
            active = false;
            dirty = true;
            if (code == RESULT_RATE_LIMITED) {
                mutedUntil = now + RATE_MUTE_MS;
                muteReason = "Bifrost is rate limiting";
                return;
            }
            mutedUntil = now + MUTE_MS;
            muteReason = code == RESULT_DISABLED ? "\"Allow third-party LED control\" is off in Bifrost"
                    : code == RESULT_UNHANDLED ? "Bifrost did not take the command"
                    : "Bifrost refused the command (" + code + ")";
        }

        Look shown() {
            return shown;
        }

        /** Forgets the shown look and clears the strip if we lit it. */
        List<Command> stop(long now) {
            List<Command> out = new ArrayList<>(1);
            // Resets the debounce and life tracking so a later start begins afresh, but keeps
            // classic, the mute and the rate window.
            shown = null;
            candidate = null;
            candidateCount = 0;
            low = false;
            lastLife = -1;
            sawNoGame = false;
            dirty = false;
            entryPulseAt = -1L;
            // The clear is skipped if four counted commands went out within the last second, yet
            // active is cleared either way.
            if (active && room(now, COMMANDS_PER_SECOND))
                out.add(clear(now));
            active = false;
            return out;
        }

        /** A pulse for a touch, while a look is shown and nothing is muted. */
        List<Command> touch(long now) {
            List<Command> out = new ArrayList<>(1);
            // Touch pulses are not counted in the rate window; only the 200 ms pulse gap limits
            // them.
            if (!classic && active && shown != null && now >= mutedUntil)
                pulse(now, "PULSE", out);
            return out;
        }

        /**
         * @param screen the screen brightness, 0..1, or any negative value when it
         *               could not be read. Marks the shown look for a resend when
         *               the level moves by a visible step.
         */
        void setScreenBrightness(float screen) {
            // Non-finite or negative input becomes -1. Example: from 0.50, a reading of 0.53 is
            // ignored and 0.54 is taken; drift is measured from the last level taken, not from the
            // previous reading.
            float next = Float.isFinite(screen) && screen >= 0f ? Math.min(1f, screen) : -1f;
            boolean changed = (next < 0f) != (screenLevel < 0f)
                    || Math.abs(next - screenLevel) >= 0.04f;
            if (changed) {
                screenLevel = next;
                if (shown != null)
                    dirty = true;
            }
        }

        private long lastSent() {
            // Slot (sentCount-1) mod 4 holds the latest counted command; with none yet, the
            // far-past value lets the 300 ms gap check pass.
            return sentCount == 0 ? Long.MIN_VALUE / 2 : sent[(sentCount - 1) % sent.length];
        }

        private boolean room(long now, int limit) {
            // A command fits if fewer than limit were ever counted or the one limit places back is
            // over a second old. Example: sentCount 5, limit 3 checks slot 2, the third most
            // recent; the floor of 4 on sentCount keeps the index non-negative.
            return sentCount < limit
                    || now - sent[(sentCount - limit) % sent.length] > 1_000L;
        }

        private Command display(long now) {
            Look look = shown;
            Command out = new Command(ACTION_DISPLAY, true);
            int effectColor;
            String effect;
            float speed;
            // Non-classic displays always use one fixed effect at speed 0.5; classic ones take the
            // look's own effect, speed and intensity.
            effect = classic ? look.classicEffect : "PIPBOY";
            effectColor = look.color;
            speed = classic ? look.classicSpeed : 0.5f;
            out.extras.put("effect", effect);
            out.extras.put("color", effectColor);
            out.extras.put("colorRight", effectColor);
            int base = classic ? look.classicIntensity : look.intensity;
            // Only the intensity follows the screen; intensityScale states the 0..255 range it is
            // on.
            int wire = BifrostLooks.scaleIntensity(base, screenLevel);
            out.extras.put("intensity", wire);
            out.extras.put("intensityScale", 255);
            out.extras.put("speed", speed);
            out.extras.put("priority", look.priority);
            // Shown until a clear is sent.
            out.extras.put("until", "EXPLICIT_CLEAR");
            if (!classic) {
                // Seconds since the first poll, at least 0.001.
                float elapsed = Math.max(0.001f, (now - epoch) / 1_000f);
                out.extras.put("phaseSeconds", elapsed);
                out.extras.put("flickering", look.flicker);
                if (burstAt > 0L)
                    out.extras.put("burstWallMs", burstAt);
            }
            // The look's name doubles as the request id.
            out.extras.put("requestId", look.name);
            count(now);
            lastDisplay = now;
            dirty = false;
            active = true;
            return out;
        }

        private void pulse(long now, String kind, List<Command> out) {
            // Pulses are not counted in the rate window; this gap is their only limit.
            if (now - lastPulse < PULSE_GAP_MS)
                return;
            Command command = new Command(ACTION_PULSE, false);
            command.extras.put("pulseKind", kind);
            lastPulse = now;
            out.add(command);
        }

        private Command clear(long now) {
            Command out = new Command(ACTION_CLEAR, false);
            out.extras.put("requestId", "clear");
            count(now);
            active = false;
            dirty = false;
            return out;
        }

        private void count(long now) {
            // Writes the slot, then folds sentCount back by 4 on reaching 8, which leaves every
            // modulo-4 index unchanged.
            sent[sentCount % sent.length] = now;
            if (++sentCount >= sent.length * 2)
                sentCount -= sent.length;
        }

        /**
         * The look for a state, or null when there is no game. Low health wins
         * over an open menu.
         */
        Look want(State state) {
            // With no game the hysteresis resets, so coming back with low life starts fresh.
            if (state == null || !state.inGame) {
                low = false;
                return null;
            }
            // Without valid life, or with maxLife under 4, low keeps its value; between the
            // thresholds it keeps it too. With max 12, life 6 stays low after a drop to 4 but
            // stays normal after being at 9.
            if (state.life >= 0 && state.maxLife >= 4) {
                if (state.life <= lowOn(state.maxLife))
                    low = true;
                else if (state.life >= lowOff(state.maxLife))
                    low = false;
            }

            // Only the BOTW family switches rows when the tablet is not owned; the other families
            // ignore that flag.
            Look[] row = LOOKS[game == BOTW && !state.tablet ? BOTW_NO_SLATE : game];
            return row[low ? LOW : state.open ? OPEN : BASE];
        }
    }
}
