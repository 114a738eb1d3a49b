package com.torvovik.totk.setup;

/**
 * Build-time constants describing the game this app is built for.
 */
public final class GameBuild {

    /**
     * Must equal the "game" field of install.json, or installed() reports false.
     */
    public static final String  GAME       = "hwaoc";
    public static final String  TITLE      = "Hyrule Warriors: Age of Calamity";
    public static final String  TITLE_ID   = "01002B00111A2000";
    /**
     * Names the per-version folders under extracted/, rewritten/, game-data/ and shaders/. It must
     * also equal install.json's "version", so changing it makes an older install read as not
     * installed.
     */
    public static final String  VERSION    = "hwaoc130";
    public static final String  VERSION_LABEL = "1.3.0";
    public static final String  APP        = "AoC Native";

    public static final String  BIFROST_LOOKS = "HWAOC";

    /** The companion the launcher takes its art from. */
    public static final String  COMPANION = "warriors";

    public static final boolean DIRECT_BOOT = true;

    /** Whether the setup stage runs on the device. */
    public static final boolean ONDEVICE_SETUP = false;

    /** The mod manager named for this title, or "none". */
    public static final String  MOD_MANAGER = "none";

    /** Whether the tablet is optional. */
    public static final boolean TABLET_CAN_BE_MISSING = false;

    public static final int    SEL         = -18320;
    /** Save directory name, or "" when there is none. */
    public static final String SAVE_SLOT_DIR = "";
    /** File name the title carries its saves in. */
    public static final String SAVE_SLOT_FILE = "svdt";
    /** Save snapshot names to probe. */
    public static final String SAVE_SLOT_NAMES = "svdt";
    /** Save picture name, or "" when there is none. */
    public static final String SAVE_PICTURE = "";

    /**
     * InstallState keeps its own ROMFS_SIZE with the same value. installed() compares romfs.bin
     * exactly against that copy, so change both together.
     */
    public static final long    ROMFS_SIZE = 11719230892L;

    /** Page tint. */
    public static final int     SURFACE_HUE = 8;

    /** Brand accent, stored as a signed ARGB int. */
    public static final int     ACCENT     = -2078648;

    public static final String  EMBLEM     = "calamity_crest";

    /** Release sources: package id, repository, tag prefix, asset prefix. */
    public static final String[][] RELEASES = {
            {"com.example.hwaoc", "https://github.com/example-dev/hwaoc-android", "hwaoc-v", "AoC-Native-"},
            {"com.example.hwaoc.dev", "https://github.com/example-dev/hwaoc-android", "hwaoc-v", "AoC-Native-"},
    };

    /**
     * Constants only; never instantiated.
     */
    private GameBuild() {}
}
