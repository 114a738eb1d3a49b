package com.torvovik.totk.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Settings {

    /** One control: key, tab, default, values (no values: numeric 0..100). */
    static final class Option {
        final String key;
        final String tab;
        final String fallback;
        final String[] values;  /* null = numeric 0..100 */

        Option(String key, String tab, String fallback, String... values) {
            this.key = key;
            this.tab = tab;
            this.fallback = fallback;
            this.values = values.length == 0 ? null : values;
        }

        int index(String v) {
            return values == null ? -1 : Arrays.asList(values).indexOf(v);
        }

        boolean slider() {
            return values == null;
        }

        boolean valid(String v) {
            if (v == null) return false;
            if (values != null) return Arrays.asList(values).contains(v);
            try {
                int number = Integer.parseInt(v);
                if (number >= 0 && number <= 100) return true;
            } catch (NumberFormatException e) {}
            return false;
        }
    }

    static final String AYN = "AYN";
    /** System property holding the gamepad style; "1" means Xbox layout. */
    static final String AYN_STYLE_PROPERTY = "persist.sys.gamepad.type";
    static final String AYN_STYLE_XBOX = "1";
    static final String CONTROLS = "controls";
    static final String CUSTOM = "custom", PERFORMANCE = "performance", PICTURE = "picture",
            SCREEN = "screen";
    static final String[] PRESETS = {"light", "balanced", "smooth", "60fps"};
    /** "auto" plus the selectable game languages. */
    static final String[] LANGUAGES = {"auto", "en-US", "ja", "de", "fr", "es",
            "it", "nl", "ru", "ko", "zh-Hans", "zh-Hant", "pt-BR"};
    /** Every menu option, in menu order. */
    static final Option[] OPTIONS = {
            /* performance */
            new Option("frame_rate", PERFORMANCE, "30",
                    "30", "40", "60", "unlimited"),
            new Option("frame_gen", PERFORMANCE, "off", "off", "on", "lsfg"),
            new Option("render_res", PERFORMANCE, "game",
                    "game", "1280x720", "1152x648", "960x540"),
            new Option("latency", PERFORMANCE, "balanced",
                    "responsive", "balanced", "smoothest"),
            new Option("gpu_feed", PERFORMANCE, "off", "off", "on"),

            /* picture */
            new Option("upscaler", PICTURE, "off", "off", "fsr", "sgsr"),
            new Option("sharpness_fsr", PICTURE, "20"),
            new Option("sharpness_sgsr", PICTURE, "50"),
            new Option("aa", PICTURE, "fxaa", "fxaa", "smaa", "off"),
            new Option("shadows", PICTURE, "high", "high", "medium", "low"),

            /* screen */
            new Option("console_mode", SCREEN, "handheld", "handheld", "docked"),
            new Option("native_hud", SCREEN, "off", "off", "on"),
            new Option("overlay", SCREEN, "off", "off", "fps", "full"),
            new Option("overlay_pos", SCREEN, "tr", "tl", "tr", "bl", "br"),
            new Option("second_screen", SCREEN, "on", "off", "on"),
            new Option("duo_map", SCREEN, "north", "north", "rotate"),
            new Option("duo_left", SCREEN, "quests", "quests", "powers"),

            /* controls */
            new Option("buttons", CONTROLS, "nintendo", "nintendo", "xbox"),
            new Option("audio_latency", CONTROLS, "balanced", "low", "balanced", "safe"),
            new Option("rumble", CONTROLS, "100", "0", "25", "50", "75", "100"),
            new Option("motion", CONTROLS, "on", "on", "off"),
            new Option("game_language", CONTROLS, "auto", LANGUAGES),
    };

    /** Keys a preset sets; a null value leaves that key unchanged. */
    private static final String[] PRESET_KEYS = {
            "frame_rate", "frame_gen", "render_res", "latency", "upscaler", "aa", "shadows"
    };
    private static final String[][] PRESET_VALUES = {
            /* light   */ {"30", "off", "960x540", "balanced", "off", "fxaa", "high"},
            /* balance */ {"30", "off", "game", "balanced", "off", "fxaa", "high"},
            /* smooth  */ {"30", "on", "1152x648", null, "off", "fxaa", "high"},
            /*  60fps  */ {"60", "off", "game", "balanced", "off", "fxaa", "high"},
    };

    private final Map<String, String> values = new LinkedHashMap<>();

    /* Device maker and gamepad style, used for the face-button line. */
    private String deviceMaker = "";
    private String controllerStyle = "";

    /** 60 fps hysteresis is written only on Snapdragon 8 Elite class parts. */
    private final boolean fps60Hysteresis;

    Settings(Map<String, ?> saved, String soc) {
        fps60Hysteresis = "Snapdragon 8 Elite class".equals(socClass(soc));
        for (Option option : OPTIONS) {
            Object raw = saved == null ? null : saved.get(option.key);
            values.put(option.key, raw instanceof String && option.valid((String) raw)
                    ? (String) raw : option.fallback);
        }
        /* Frame generation runs the game at 30 */
        if (frameGen()) values.put("frame_rate", "30");
        /* the SoC's default when no gpu_feed value was saved */
        if (saved == null || !saved.containsKey("gpu_feed"))
            values.put("gpu_feed", gpuFeedDefault(soc));
    }

    /** value / 10^places as plain text with at least one decimal: 50/2 -> "0.5", 100/2 -> "1.0". */
    private static String decimal(int value, int places) {
        BigDecimal scaled = BigDecimal.valueOf(value).movePointLeft(places).stripTrailingZeros();
        return (scaled.scale() < 1 ? scaled.setScale(1) : scaled).toPlainString();
    }

    /**
     * Face-button mapping: "position" for the Xbox preference or an AYN device
     * whose gamepad reports the Xbox style, "label" otherwise.
     */
    static String faceButtons(String preference, String deviceMaker, String style) {
        if ("xbox".equals(preference)) return "position";
        boolean aynXbox = AYN.equals(deviceMaker == null ? "" : deviceMaker.trim())
                && AYN_STYLE_XBOX.equals(style == null ? "" : style.trim());
        return aynXbox ? "position" : "label";
    }

    /** First run: defaults plus the preset for this SoC. */
    static Settings firstRun(String soc) {
        Settings settings = new Settings(null, soc);
        settings.applyPreset(profile(soc));
        return settings;
    }

    /** "on" and "lsfg" both generate frames. */
    static boolean generates(String mode) {
        return "on".equals(mode) || "lsfg".equals(mode);
    }

    /** On by default only on Snapdragon 8 Elite class parts. */
    static String gpuFeedDefault(String soc) {
        return "Snapdragon 8 Elite class".equals(socClass(soc)) ? "on" : "off";
    }

    private static void line(StringBuilder out, String line) {
        out.append(line).append('\n');
    }

    /** Fixed lines written when frame generation is on. */
    private static final String[] FRAMEGEN_BLOCK = {
            "TOTK_FPS60=0", "TOTK_FRAMEGEN=locked",
            "TOTK_REALTIME=1", "TOTK_FRAME_LAG=0",
            "TOTK_FPS_AUTO=0",
            "DM_PRESENT_HZ=60", "DM_PRESENT_INTERVAL=game",
            "TOTK_PRESENT_SLOTS=1",
            "TOTK_VK_PRESENT=ahb",
            "TOTK_ACQUIRE_SLACK=0", "TOTK_ACQUIRE_CLOCK=0",
            "TOTK_PACE=0", "TOTK_ASYNC_REPLAY=0",
    };

    private boolean matches(int preset) {
        for (int i = 0; i < PRESET_KEYS.length; i++) {
            if (PRESET_VALUES[preset][i] != null
                    && !PRESET_VALUES[preset][i].equals(values.get(PRESET_KEYS[i])))
                return false;
        }
        return true;
    }

    static Option option(String key) {
        for (Option option : OPTIONS) if (option.key.equals(key)) return option;
        throw new IllegalArgumentException(key);
    }

    static String presetValue(String preset, String key) {
        int p = Arrays.asList(PRESETS).indexOf(preset), k = Arrays.asList(PRESET_KEYS).indexOf(key);
        return p < 0 || k < 0 ? null : PRESET_VALUES[p][k];
    }

    /** Preset for the SoC; unknown parts get the lightest one. */
    static String profile(String soc) {
        switch (socToken(soc)) {
            case "SM8550": case "QCM8550": case "QCS8550": return "balanced";
            case "SM8750": case "CQ8725S":                  return "60fps";
            default:                                        return "light";
        }
    }

    /** Is there a known profile for this part at all? */
    static boolean profileKnown(String soc) {
        return socClass(soc) != null;
    }

    static String socClass(String soc) {
        switch (socToken(soc)) {
            case "SM8550": case "QCM8550": case "QCS8550":
                return "Snapdragon 8 Gen 2 class";
            case "SM7750": case "CQ7790S": case "CQ7790M":
                return "Snapdragon 7 Gen 4 class";
            case "SM8750": case "CQ8725S":
                return "Snapdragon 8 Elite class";
            default:
                return null;
        }
    }

    /** The part token of SOC_MODEL: upper case, cut at the first '-' or space. */
    static String socToken(String soc) {
        String upper = soc == null ? "" : soc.trim().toUpperCase(Locale.ROOT);
        int cut = upper.indexOf('-');
        if (cut >= 0) upper = upper.substring(0, cut);
        cut = upper.indexOf(' ');
        return cut >= 0 ? upper.substring(0, cut) : upper;
    }

    /**
     * Writes the content to a sibling ".tmp" file, syncs it, then moves it
     * over the target; the temporary file is deleted on failure.
     */
    static void writeAtomic(File directory, String name, String content) throws IOException {
        File target = new File(directory, name);
        File staging = new File(directory, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(staging)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            staging.delete();
            throw e;
        }
        try {
            Files.move(staging.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            staging.delete();
            throw e;
        }
    }

    static final String HEADER =
            "# Generated by the TotK Native menu (Graphics, Controls & audio) on every change and at game start.\n"
                    + "# Do not edit: the menu overwrites it. Developer overrides belong in <game>/totk.env, which is read after this file.\n";

    void applyPreset(String preset) {
        int row = Arrays.asList(PRESETS).indexOf(preset);
        if (row < 0) return;  /* custom or unknown: nothing to apply */
        for (int i = 0; i < PRESET_KEYS.length; i++)
            if (PRESET_VALUES[row][i] != null)
                values.put(PRESET_KEYS[i], PRESET_VALUES[row][i]);
    }

    /** Resets one tab to its defaults; performance and picture take the SoC's preset. */
    void defaults(String tab, String soc) {
        for (Option option : OPTIONS) if (option.tab.equals(tab))
            values.put(option.key, option.fallback);
        if (tab.equals(PERFORMANCE) || tab.equals(PICTURE)) {
            int row = Arrays.asList(PRESETS).indexOf(profile(soc));
            for (int i = 0; i < PRESET_KEYS.length; i++)
                if (PRESET_VALUES[row][i] != null && option(PRESET_KEYS[i]).tab.equals(tab))
                    values.put(PRESET_KEYS[i], PRESET_VALUES[row][i]);
        }
        if (frameGen()) values.put("frame_rate", "30");
        if (tab.equals(PERFORMANCE)) values.put("gpu_feed", gpuFeedDefault(soc));
    }

    /** Records the device maker and gamepad style used for the face-button line. */
    Settings device(String manufacturer, String controllerStyle) {
        deviceMaker = manufacturer == null ? "" : manufacturer;
        this.controllerStyle = controllerStyle == null ? "" : controllerStyle;
        return this;
    }

    /** The env file text for the given locale, without a data directory. */
    String env(String locale) {
        return env(locale, null);
    }

    /**
     * The env file text. TOTK_DATA_DIR is written only for an absolute path
     * without line breaks or NUL characters.
     */
    String env(String locale, String dataDirectory) {
        StringBuilder out = new StringBuilder(HEADER);
        if (dataDirectory != null && dataDirectory.startsWith("/")
                && dataDirectory.indexOf('\n') < 0 && dataDirectory.indexOf('\r') < 0
                && dataDirectory.indexOf('\0') < 0)
            line(out, "TOTK_DATA_DIR=" + dataDirectory);
        boolean gen = frameGen();
        boolean uncapped = "40".equals(get("frame_rate"));
        boolean unlimited = "unlimited".equals(get("frame_rate"));
        if (gen) {
            for (String fixed : FRAMEGEN_BLOCK) line(out, fixed);
            if ("lsfg".equals(get("frame_gen"))) line(out, "TOTK_FRAMEGEN_ENGINE=lsfg");
        } else {
            boolean sixty = "60".equals(get("frame_rate"));
            /* every rate but 30 runs on the 60 path */
            line(out, "TOTK_FPS60=" + (sixty || uncapped || unlimited ? "1" : "0"));
            if (uncapped) {
                line(out, "TOTK_UNCAPPED=1");
                line(out, "TOTK_UNCAPPED_HZ=40");
                line(out, "TOTK_UNCAPPED_INTERVAL=1");
                line(out, "TOTK_REALTIME=1");
                line(out, "TOTK_FRAME_LAG=0");
                line(out, "TOTK_FPS_AUTO=0");
                line(out, "TOTK_PACE=0");
                line(out, "TOTK_PRESENT_SLOTS=auto");
                line(out, "TOTK_ACQUIRE_SLACK=0");
                line(out, "TOTK_ACQUIRE_CLOCK=0");
                line(out, "TOTK_FRAME_RATE_HINT=1");
                line(out, "TOTK_FRAME_RATE_HINT_HZ=120");
            }
            if (unlimited) {
                line(out, "TOTK_UNCAPPED=1");
                line(out, "TOTK_UNCAPPED_HZ=120");
                line(out, "TOTK_UNCAPPED_INTERVAL=1");
                line(out, "TOTK_REALTIME=1");
                line(out, "TOTK_FRAME_LAG=0");
                line(out, "TOTK_FPS_AUTO=0");
                line(out, "TOTK_PACE=0");
                line(out, "TOTK_PRESENT_SLOTS=0");
                line(out, "TOTK_ACQUIRE_SLACK=0");
                line(out, "TOTK_ACQUIRE_CLOCK=0");
                line(out, "TOTK_FRAME_RATE_HINT=1");
                line(out, "TOTK_FRAME_RATE_HINT_HZ=max");
            }
            if (sixty) line(out, "TOTK_GPU_TIME=hardware");
            if (sixty && fps60Hysteresis) {
                line(out, "TOTK_FPS60_HYSTERESIS=1");
                line(out, "TOTK_FRAME_LAG=1");
            }
            if ("on".equals(get("gpu_feed"))) {
                line(out, "TOTK_VK_SPLIT_PASS_DRAWS=512");
                line(out, "TOTK_ADPF_GPU=1");
            }
        }
        String res = get("render_res");
        if (!res.equals("game")) line(out, "TOTK_RENDER_RES=" + res);

        if (!gen && !uncapped && !unlimited) {
            /* latency choice as its index: 0 responsive, 1 balanced, 2 smoothest */
            line(out, "TOTK_ACQUIRE_SLACK="
                    + Arrays.asList("responsive", "balanced", "smoothest")
                    .indexOf(get("latency")));
        }

        String upscaler = get("upscaler");
        line(out, "TOTK_POST_SCALE=" + upscaler);
        if (upscaler.equals("fsr"))
            line(out, "TOTK_POST_SHARPNESS=" + decimal(number("sharpness_fsr"), 2));
        /* the menu's 0..100 is scaled by 4 for SGSR */
        if (upscaler.equals("sgsr"))
            line(out, "TOTK_POST_SGSR_SHARPNESS=" + decimal(number("sharpness_sgsr") * 4, 2));

        /* SMAA replaces FXAA */
        switch (get("aa")) {
            case "off":
                line(out, "TOTK_FXAA=0");
                break;
            case "smaa":
                line(out, "TOTK_FXAA=0");
                line(out, "TOTK_POST_AA=smaa");
                break;
            default:
                break;
        }

        switch (get("shadows")) {
            case "medium": line(out, "TOTK_SHADOW_RES=288"); break;
            case "low": line(out, "TOTK_SHADOW_RES=256"); break;
            default: break;
        }

        line(out, "TOTK_OPERATION_MODE=" + get("console_mode"));
        line(out, "TOTK_NATIVE_UI=" + (get("native_hud").equals("on") ? "1" : "0"));
        line(out, "TOTK_OVERLAY=" + get("overlay"));
        line(out, "TOTK_OVERLAY_POS=" + get("overlay_pos"));
        line(out, "TOTK_COMPANION=" + (get("second_screen").equals("on") ? "1" : "0"));
        /* Only the non-default state is written. */
        if (get("duo_map").equals("rotate"))
            line(out, "TOTK_DUO_MAP_ROTATE=1");
        if (get("duo_left").equals("powers"))
            line(out, "TOTK_DUO_LEFT_PANEL=powers");
        line(out, "TOTK_FACE_BUTTONS=" + faceButtons(get("buttons"), deviceMaker, controllerStyle));

        line(out, "TOTK_AUDIO_PREFILL_MS=" + (get("audio_latency").equals("low") ? "10"
                : get("audio_latency").equals("safe") ? "40" : "20"));

        int rumble = number("rumble");
        line(out, "TOTK_RUMBLE=" + (rumble > 0 ? "1" : "0"));
        if (rumble > 0) line(out, "TOTK_RUMBLE_GAIN=" + decimal(rumble, 2));

        line(out, "TOTK_GYRO=" + (get("motion").equals("on") ? "1" : "0"));

        String language = get("game_language");
        if (!language.equals("auto")) line(out, "TOTK_LANG=" + language);
        else if (locale != null && locale.matches("[A-Za-z0-9-]{1,35}"))
            line(out, "TOTK_LOCALE=" + locale);
        return out.toString();
    }

    boolean frameGen() {
        return generates(get("frame_gen"));
    }

    String get(String key) {
        return values.get(option(key).key);
    }

    /** Latency is fixed under frame generation and at 40 or unlimited. */
    boolean latencyLocked() {
        return frameGen() || "40".equals(get("frame_rate"))
                || "unlimited".equals(get("frame_rate"));
    }

    int number(String key) {
        return Integer.parseInt(get(key));
    }

    String preset() {
        for (int i = 0; i < PRESETS.length; i++) if (matches(i)) return PRESETS[i];
        return CUSTOM;
    }

    void set(String key, String value) {
        if (!option(key).valid(value)) return;
        values.put(key, value);
        /* Frame generation needs a 30 rate; any other rate turns it off */
        if (key.equals("frame_rate") && !value.equals("30"))
            values.put("frame_gen", "off");
        if (key.equals("frame_gen") && generates(value))
            values.put("frame_rate", "30");
    }

    String sharpnessKey() {
        String upscaler = get("upscaler");
        switch (upscaler) {
            case "fsr": return "sharpness_fsr";
            case "sgsr": return "sharpness_sgsr";
            default: return null;
        }
    }

    void step(String key, int delta) {
        Option option = option(key);
        String next;
        if (option.slider()) {
            int v = Math.max(0, Math.min(100, number(key) + 5 * delta));
            next = String.valueOf(v);
        } else {
            int count = option.values.length;
            next = option.values[(option.index(get(key)) + delta % count + count) % count];
        }
        set(key, next);
    }

    Map<String, String> values() {
        return values;
    }
}
