/*
 * Checks Settings' in-memory model and its env output with plain JUnit. Saved values are validated
 * when loaded; set and step keep frame rate, frame generation and latency consistent with each
 * other. Presets and per-tab defaults follow the SoC string, and env renders KEY=value lines after
 * a fixed header. GEN2, ELITE and OTHER are three SoC ids that the tests expect to behave
 * differently. with() builds a Settings as if loaded from saved pairs. env() checks and strips the
 * header, then splits the text into lines so a test can look for single entries. writeAtomic is
 * checked for replacing a file and leaving no temporary file behind.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final String GEN2 = "SM8550", ELITE = "SM8750-AB", OTHER = "MT6989";

    private static Settings with(String soc, Object... pairs) {
        Map<String, Object> saved = new HashMap<>();
        // Pairs alternate key then value. Values stay Objects so that a test can save a wrong
        // type, such as the int for shadows below.
        for (int i = 0; i < pairs.length; i += 2) saved.put((String) pairs[i], pairs[i + 1]);
        return new Settings(saved, soc);
    }

    private static List<String> env(Settings settings, String locale, String dataDir) {
        // Every rendered text must start with the header; otherwise the split would merge header
        // text into the first line.
        String text = settings.env(locale, dataDir);
        assertTrue(text.startsWith(Settings.HEADER));
        return Arrays.asList(text.substring(Settings.HEADER.length()).split("\n"));
    }

    @Test
    public void savedValuesAreCheckedAndFrameGenerationRunsAt30() {
        // The unlisted rate 45 reads back as 30, and the int 3 for shadows reads as high, while
        // the valid strings rumble 75 and aa smaa come back unchanged.
        Settings s = with(GEN2, "frame_rate", "45", "shadows", 3, "rumble", "75", "aa", "smaa");
        assertEquals("30", s.get("frame_rate"));
        assertEquals("high", s.get("shadows"));
        assertEquals("75", s.get("rumble"));
        assertEquals("smaa", s.get("aa"));
        // No saved gpu_feed: the SoC decides; a saved one is kept.
        assertEquals("off", s.get("gpu_feed"));
        assertEquals("on", with(ELITE).get("gpu_feed"));
        assertEquals("off", with(ELITE, "gpu_feed", "off").get("gpu_feed"));
        // Once lsfg frame generation is saved, a saved rate of 60 still reads as 30.
        assertEquals("30", with(GEN2, "frame_rate", "60", "frame_gen", "lsfg").get("frame_rate"));
    }

    @Test
    public void presetsFollowTheSocAndAreRecognised() {
        // A padded lower-case model string with a suffix gets balanced, while a null SoC falls
        // back to light like an unknown one.
        assertEquals("balanced", Settings.firstRun(" qcs8550 v2").preset());
        assertEquals("60fps", Settings.firstRun(ELITE).preset());
        assertEquals("light", Settings.firstRun(OTHER).preset());
        assertEquals("light", Settings.firstRun(null).preset());
        // profileKnown is asked about model ids on its own, apart from the preset: CQ7790M has a
        // profile, OTHER has none.
        assertTrue(Settings.profileKnown("CQ7790M"));
        assertFalse(Settings.profileKnown(OTHER));
        // smooth leaves latency alone; any change off a preset reads as custom.
        Settings s = Settings.firstRun(OTHER);
        s.set("latency", "smoothest");
        assertEquals(Settings.CUSTOM, s.preset());
        s.applyPreset("smooth");
        assertEquals("smooth", s.preset());
        assertEquals("smoothest", s.get("latency"));
        assertEquals("30", s.get("frame_rate"));
        // Applying CUSTOM changes no values, so the settings still match smooth.
        s.applyPreset(Settings.CUSTOM);
        assertEquals("smooth", s.preset());
    }

    @Test
    public void setAndStepKeepRateAndFrameGenerationTogether() {
        Settings s = with(OTHER);
        // Setting 60 clears the plain frame_gen value on; choosing lsfg afterwards pulls the rate
        // back to 30 and locks latency.
        s.set("frame_gen", "on");
        s.set("frame_rate", "60");
        assertEquals("off", s.get("frame_gen"));
        s.set("frame_gen", "lsfg");
        assertEquals("30", s.get("frame_rate"));
        assertTrue(s.latencyLocked());
        // An unlisted aa value reads as fxaa, and 101 for a 0..100 slider reads as 20, not clamped
        // to 100.
        s.set("aa", "msaa");
        s.set("sharpness_fsr", "101");
        assertEquals("fxaa", s.get("aa"));
        assertEquals("20", s.get("sharpness_fsr"));
        // Lists wrap both ways; sliders move by 5 within 0..100.
        s.step("overlay_pos", -1);
        assertEquals("tl", s.get("overlay_pos"));
        s.step("overlay_pos", -1);
        assertEquals("br", s.get("overlay_pos"));
        // Stepping up from 30 gives 40, and lsfg is turned off because it only runs at 30.
        s.step("frame_rate", 1);
        assertEquals("40", s.get("frame_rate"));
        assertEquals("off", s.get("frame_gen"));
        // Slider steps clamp instead of wrapping: 3 - 5 stops at 0, and 98 + 5 stops at 100.
        s.set("sharpness_fsr", "3");
        s.step("sharpness_fsr", -1);
        assertEquals("0", s.get("sharpness_fsr"));
        s.set("sharpness_fsr", "98");
        s.step("sharpness_fsr", 1);
        assertEquals("100", s.get("sharpness_fsr"));
    }

    @Test
    public void defaultsResetOneTabToTheSocPreset() {
        Settings s = with(ELITE, "frame_rate", "40", "gpu_feed", "off", "aa", "off",
                "upscaler", "fsr", "motion", "off", "overlay", "full");
        // The performance reset sets rate 60 and gpu_feed on for ELITE but leaves the picture
        // setting aa at off.
        s.defaults(Settings.PERFORMANCE, ELITE);
        assertEquals("60", s.get("frame_rate"));
        assertEquals("on", s.get("gpu_feed"));
        assertEquals("off", s.get("aa"));
        s.defaults(Settings.PICTURE, ELITE);
        assertEquals("fxaa", s.get("aa"));
        assertEquals("off", s.get("upscaler"));
        assertEquals("off", s.get("motion"));
        // The controls reset turns motion back on but keeps overlay at full, so overlay is not
        // among the values this tab resets.
        s.defaults(Settings.CONTROLS, ELITE);
        assertEquals("on", s.get("motion"));
        assertEquals("full", s.get("overlay"));
    }

    @Test
    public void envLinesForTheDefaultThirtyPath() throws Exception {
        // An exact, ordered list: any line added, dropped or moved on the default 30 fps path
        // fails the test. With game_language auto, the caller's locale is passed through as
        // TOTK_LOCALE.
        List<String> lines = env(with(OTHER, "game_language", "auto"), "de-DE", "/data/game");
        assertEquals(Arrays.asList("TOTK_DATA_DIR=/data/game", "TOTK_FPS60=0", "TOTK_ACQUIRE_SLACK=1",
                "TOTK_POST_SCALE=off", "TOTK_OPERATION_MODE=handheld", "TOTK_NATIVE_UI=0",
                "TOTK_OVERLAY=off", "TOTK_OVERLAY_POS=tr", "TOTK_COMPANION=1",
                "TOTK_FACE_BUTTONS=label", "TOTK_AUDIO_PREFILL_MS=20", "TOTK_RUMBLE=1",
                "TOTK_RUMBLE_GAIN=1.0", "TOTK_GYRO=1", "TOTK_LOCALE=de-DE"), lines);
        // A relative or multi-line data dir and an odd locale are left out.
        List<String> odd = env(with(OTHER), "de DE", "data/game");
        assertFalse(odd.contains("TOTK_LOCALE=de DE") || odd.get(0).startsWith("TOTK_DATA_DIR"));
        assertFalse(env(with(OTHER), null, "/a\n/b").get(0).startsWith("TOTK_DATA_DIR"));

        File dir = folder.getRoot();
        // The second write replaces the first, and the .tmp name used along the way is gone
        // afterwards.
        Settings.writeAtomic(dir, "settings.env", "old");
        Settings.writeAtomic(dir, "settings.env", "new");
        assertEquals("new", new String(Files.readAllBytes(new File(dir, "settings.env").toPath()),
                StandardCharsets.UTF_8));
        assertFalse(new File(dir, "settings.env.tmp").exists());
    }

    @Test
    public void envLinesFollowRateFrameGenerationAndChoices() {
        List<String> sixty = env(with(ELITE, "frame_rate", "60", "render_res", "960x540",
                "upscaler", "sgsr", "sharpness_sgsr", "55", "aa", "smaa", "shadows", "low",
                "buttons", "xbox", "rumble", "25", "motion", "off", "game_language", "ja",
                "duo_map", "rotate", "audio_latency", "safe"), "en-US", null);
        // Slider values are converted, not copied: sgsr sharpness 55 shows as 2.2, and rumble 25
        // shows as gain 0.25.
        for (String line : new String[] {"TOTK_FPS60=1", "TOTK_GPU_TIME=hardware",
                "TOTK_FPS60_HYSTERESIS=1", "TOTK_FRAME_LAG=1", "TOTK_VK_SPLIT_PASS_DRAWS=512",
                "TOTK_RENDER_RES=960x540", "TOTK_POST_SCALE=sgsr", "TOTK_POST_SGSR_SHARPNESS=2.2",
                "TOTK_FXAA=0", "TOTK_POST_AA=smaa", "TOTK_SHADOW_RES=256", "TOTK_DUO_MAP_ROTATE=1",
                "TOTK_FACE_BUTTONS=position", "TOTK_AUDIO_PREFILL_MS=40", "TOTK_RUMBLE_GAIN=0.25",
                "TOTK_GYRO=0", "TOTK_LANG=ja"}) {
            assertTrue(line, sixty.contains(line));
        }
        // A fixed game language is sent as TOTK_LANG and then the device locale is not sent.
        assertFalse(sixty.contains("TOTK_LOCALE=en-US"));
        // The same 60 fps choice on GEN2 lacks the hysteresis line, so that line depends on the
        // SoC.
        assertFalse(env(with(GEN2, "frame_rate", "60"), null, null).contains("TOTK_FPS60_HYSTERESIS=1"));

        List<String> forty = env(with(OTHER, "frame_rate", "40", "upscaler", "fsr", "rumble", "0"), null, null);
        // At 40 fps the FPS60 path is on with the uncapped rate set to 40; the fsr slider at its
        // default reads 0.2, and rumble 0 switches rumble off.
        assertTrue(forty.containsAll(Arrays.asList("TOTK_FPS60=1", "TOTK_UNCAPPED_HZ=40",
                "TOTK_PRESENT_SLOTS=auto", "TOTK_POST_SHARPNESS=0.2", "TOTK_RUMBLE=0")));
        assertFalse(forty.contains("TOTK_ACQUIRE_SLACK=1") || forty.contains("TOTK_GPU_TIME=hardware"));
        assertTrue(env(with(OTHER, "frame_rate", "unlimited"), null, null)
                .contains("TOTK_FRAME_RATE_HINT_HZ=max"));

        // lsfg on ELITE turns FPS60 off, locks frame generation and names the engine, and it also
        // drops the GPU hint and acquire slack lines.
        List<String> gen = env(with(ELITE, "frame_gen", "lsfg"), null, null);
        assertTrue(gen.containsAll(Arrays.asList("TOTK_FPS60=0", "TOTK_FRAMEGEN=locked",
                "TOTK_FRAMEGEN_ENGINE=lsfg")));
        assertFalse(gen.contains("TOTK_ADPF_GPU=1") || gen.contains("TOTK_ACQUIRE_SLACK=1"));
        // A plain frame_gen of on never names the lsfg engine.
        assertFalse(env(with(OTHER, "frame_gen", "on"), null, null).contains("TOTK_FRAMEGEN_ENGINE=lsfg"));

        // An AYN pad in Xbox style maps by position even with the Nintendo choice.
        assertTrue(env(with(OTHER).device(" AYN ", "1"), null, null).contains("TOTK_FACE_BUTTONS=position"));
        // The same device with flag 0 keeps the label mapping.
        assertTrue(env(with(OTHER).device("AYN", "0"), null, null).contains("TOTK_FACE_BUTTONS=label"));
    }
}
