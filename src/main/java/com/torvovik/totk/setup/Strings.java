/*
 * Holds the English text shown by the setup and launcher screens, as fixed constants plus static
 * helpers that build sentences from codes, counts, sizes and times. The helpers lean on a few
 * shared formatters: byte counts go through bytes(), timestamps through date(), slot counts
 * through slotCount(), and error codes through error(), saveError() and folderProblem(), which
 * other helpers such as moveFailed reuse. Several constants are concatenated from GAME_VERSION or
 * a URL constant when the class is initialised, while others spell the same values out literally.
 * The class keeps no mutable state and cannot be instantiated, so every helper is a pure function
 * of its arguments and of the Settings or ModImport values passed in.
 */
package com.torvovik.totk.setup;

import com.torvovik.totk.UpdateRules;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** User-facing English text. */
final class Strings {

    // App identity and disclaimers.
    static final String APP = "AoC Native";
    static final String SUBTITLE = "UNOFFICIAL ANDROID PORT";
    static final String LEGAL =
            "You must own the game. Your files stay on this device; nothing is uploaded.";
    static final String PROJECT_ROW = "Project";
    /**
     * setupFormat, the route and files texts and the setup errors read this constant. ABOUT_TEXT,
     * INSTALLED_CHIP and DATA_TEXT spell the same version out literally, so changing it here
     * leaves those strings as they are.
     */
    static final String GAME_VERSION = "1.3.0";
    /**
     * Serves as the fallback in projectUrl when no release matches. projectText also compares its
     * url argument against this exact string to decide whether to add the "Based on" line, so the
     * two methods depend on this value staying identical.
     */
    static final String ORIGIN_URL = "https://origin-dev.example/totk-android";
    static final String ABOUT = "About";
    static final String ABOUT_HINT = "Version, open-source licences";
    static final String ABOUT_TEXT =
            "An unofficial port that runs Hyrule Warriors: Age of Calamity 1.3.0 natively on "
                    + "Android handhelds from your own game files. It is not affiliated with or "
                    + "endorsed by Nintendo.";
    static final String NOTHING_UPLOADED = "Nothing is uploaded";

    /**
     * HOLD ends with a space and HOLD_THEN has spaces on both sides, so a caller can splice button
     * names between them without adding its own spacing, e.g. HOLD + a + HOLD_THEN + b.
     */
    static final String HOLD = "Yes \u00b7 press ";
    static final String HOLD_THEN = " then ";
    static final String CANCEL = "Cancel";
    static final String CANCELLING = "Cancelling\u2026";
    static final String BACK = "Back";
    static final String CHOOSE_STATE = "Choose";
    static final String CHANGE_FILES = "Change files";
    static final String UPDATE = "Update";
    static final String DELETE = "Delete";
    /**
     * Past-tense confirmation that pairs with the DELETE action and the DELETE_CONFIRM_* texts
     * further down.
     */
    static final String DELETED = "Imported data deleted.";
    static final String NEVER = "never";
    static final String INSTALL = "Install";

    static final String SETUP_TITLE = "Set up your game";
    static final String BUILD = "Build";
    static final String IMPORTING = "Importing\u2026";
    static final String EXPORTING = "Exporting\u2026";
    static final String CHECKING = "Checking\u2026";
    static final String SYNCING = "Syncing\u2026";
    static final String RESTORING = "Restoring\u2026";
    static final String DELETING = "Deleting\u2026";
    static final String STARTING = "Starting\u2026";

    // Setup splash.
    static final String WELCOME_TITLE = "Prepare your game";
    /**
     * The space figure and the preparation times are fixed text. The same numbers appear again in
     * SETUP_STORAGE_LEAD, ROUTE_*_BODY and prepareEstimate, so changing one estimate means editing
     * each of those places.
     */
    static final String WELCOME_BODY =
            "This app contains no game data. Point it at your own dump of the game and it "
                    + "builds everything it needs here on the device. Plan for about 19 GB of free "
                    + "space. Preparing a decrypted dump takes roughly 2\u20133 minutes; XCI/NSP "
                    + "around 15 minutes, plus time copying from an SD card. Times vary by device "
                    + "and storage.";
    static final String WELCOME_DATA_HINT = "Graphics driver, unfinished imports";
    static final String STEPS = "Steps";
    static final String STEP_PREPARE = "Prepare";
    static final String STEP_ROUTE = "What you have";
    /**
     * Shown when no route has been picked yet; it reads the same as the fallback branch of
     * routeName, which is written out separately.
     */
    static final String STEP_ROUTE_NONE = "A decrypted dump, or game files and keys";
    static final String STEP_STORAGE = "Storage";
    static final String STEP_STORAGE_TEXT = "Internal storage, an SD card or a folder";
    static final String STEP_FILES = "Choose your files";
    static final String STEP_FILES_TEXT = "From this device or an SD card";
    static final String STEP_GRAPHICS = "Choose graphics";
    static final String STEP_GRAPHICS_TEXT = "Pick a preset, start playing";
    static final String BEGIN = "Begin setup";
    static final String CONTINUE_SETUP = "Continue setup";
    static final String DECIDE_LATER = "Decide later";
    static final String DECIDE_LATER_HINT = "Nothing is copied until you choose";
    static final String SETUP_AGAIN_ROW = "Set up again on another storage";
    static final String SETUP_AGAIN_HINT = "Starts a new setup; the card's copy is left alone";
    static final String INSTALLED = "Installed game";
    static final String INSTALLED_CHIP = "Game 1.3.0 installed";
    static final String OUT_OF_DATE = "Out of date";
    static final String NOT_INSTALLED = "Not installed";
    /**
     * The prompt ends with a space so ALT_DECRYPTED_LINK can be appended directly. This pair
     * offers the keys-and-containers route, and the ALT_CONTAINERS pair below offers the decrypted
     * route in the same way.
     */
    static final String ALT_DECRYPTED = "Have an XCI/NSP and your keys instead? ";
    static final String ALT_DECRYPTED_LINK = "Use game files and keys";
    static final String ALT_CONTAINERS = "Have a decrypted RomFS and ExeFS instead? ";
    static final String ALT_CONTAINERS_LINK = "Use a decrypted dump";
    static final String BEGIN_HINT = "Pick what you have, then choose your files";
    static final String CHANGE_FILES_HINT = "Pick other files or the other route";
    static final String RESUME = "Resume";
    static final String RESUME_HINT = "Continue from the last finished step";
    /**
     * Resume picks up from the last finished step, which is why RESUME_HINT, RERUN_HINT and
     * INTERRUPTED_BODY all promise that finished steps are kept.
     */
    static final String RESUME_TIP = "If the app closes, setup continues from the last finished step.";
    static final String RERUN = "Run setup again";
    static final String RERUN_HINT = "Choose your files again; finished steps are kept";
    static final String RERUN_TEXT =
            "Opens setup again to pick different files. Steps that are already finished and "
                    + "still match are kept.";

    // Project credits, shown in Project and About.
    static final String UPSTREAM_ROW = "MacNativeGames";
    static final String UPSTREAM_URL = "https://upstream-dev.example/MacNativeGames";
    static final String ANDROID_PORT_ROW = "Android port";
    static final String ANDROID_PORT_URL = "https://port-dev.example/MacNativeGames";
    /**
     * Built from UPSTREAM_URL when the class is initialised, so changing that URL constant also
     * changes this line. The middle dot separates the name from the link; ANDROID_PORT_BY below
     * follows the same pattern.
     */
    static final String UPSTREAM_BY =
            "upstream-dev \u00b7 " + UPSTREAM_URL;
    static final String ANDROID_PORT_BY =
            "port-dev \u00b7 " + ANDROID_PORT_URL;

    // Setup choices and game-directory information.
    static final String FOLDER_TITLE = "Save folder";
    static final String STORAGE_TITLE = "Where to keep the game data";
    static final String STORAGE = "Storage";
    static final String STORAGE_ROW = "Storage";
    static final String STORAGE_HINT = "Where the game data is kept";
    /**
     * Describes the move order of copying, checking again in the new place, and only then removing
     * the old copy. STORAGE_LEAD, MOVE_TIP, MIGRATE_BODY and MIGRATE_NOW_HINT repeat the same
     * promise, so all of them need to stay consistent with each other.
     */
    static final String STORAGE_TEXT =
            "Where the imported game data lives. Internal storage is the app's own "
                    + "storage: the fastest place, and nothing else on the device can "
                    + "change it. An SD card frees room on the device. A folder you choose "
                    + "(on internal storage or a card) needs All files access. Moving copies "
                    + "everything, checks it again in the new place, and only then removes "
                    + "the old copy. Saves always stay on the device.";
    static final String STORAGE_LEAD =
            "Internal storage is fastest: the game starts and loads new areas quicker "
                    + "from it. Moving takes a while; the data is checked again in the new "
                    + "place before the old copy is removed.";
    static final String INTERNAL_STORAGE = "Internal storage";
    static final String SD_CARD = "SD card";
    static final String FOLDER_CARD = "A folder you choose";
    static final String FOLDER_CARD_LINE = "On internal storage or the SD card";
    static final String PICK_FOLDER = "Choose a folder";
    static final String FOLDER_CHANGE = "Choose another folder";
    static final String FOLDER_CHANGE_HINT = "The current folder keeps its copy";
    static final String FOLDER_REPLACE = "Replace the folder's copy";
    static final String FOLDER_REPLACE_HINT =
            "Upload this device's saves; the folder's copy is backed up here first";
    static final String FOLDER_CONFLICT = "Needs a choice";
    static final String SETUP_STORAGE_TITLE = "Where should the game go?";
    /**
     * The size figure matches WELCOME_BODY, and the closing sentence points to the Game data
     * screen named by GAME_DATA.
     */
    static final String SETUP_STORAGE_LEAD =
            "The game data needs about 19 GB. Internal storage is fastest; an SD card "
                    + "keeps the device free. You can move it later from Game data.";
    static final String INTERNAL_OLD = "Internal storage (old location)";
    static final String MOVE_TIP =
            "If the app closes, the game data stays where it was; start the move "
                    + "again from Game data.";
    /**
     * Shown instead of a move when setup has not finished; MOVE_TIP covers the other case, where a
     * move started and the app closed.
     */
    static final String MOVE_PARTIAL = "Finish setup before moving the game data.";
    static final String MIGRATE_TITLE = "Moving game data to faster storage";
    static final String MIGRATE_BODY =
            "AoC Native now keeps the game data in its own internal storage, which "
                    + "loads faster. Your installed game is still in the old location and "
                    + "stays playable there until the move has finished and been checked. "
                    + "Saves are not affected.";
    static final String MIGRATE_NOW = "Move now";
    static final String MIGRATE_NOW_HINT =
            "Takes a few minutes; the copy is checked before the old one is removed";
    static final String MIGRATE_LATER = "Not now";
    static final String MIGRATE_LATER_HINT =
            "Keep it where it is; you can move it later from Game data";
    /**
     * Ends with a colon and a space so a value, such as one of the bytes() results, can be
     * appended right after it.
     */
    static final String NEED = "Still needed: ";
    static final String NOT_ENOUGH = "Not enough space";
    static final String NOT_AVAILABLE = "not available";

    // Saves.
    static final String SAVES = "Saves";
    static final String SAVES_TEXT =
            "The game saves on this device. Export makes a zip you can keep "
                    + "anywhere; Import replaces these slots with a save set from a "
                    + "zip or folder (this works with exports of this app and common "
                    + "save tools).";
    static final String SAVES_NONE = "No saves yet";
    static final String SAVES_EXPORT = "Export saves";
    static final String SAVES_EXPORT_HINT = "A zip with all your save slots";
    static final String SAVES_IMPORT = "Import saves";
    /**
     * The middle dot joins the source hint and the backup promise into one line, the same
     * separator the helpers below use between parts of a line.
     */
    static final String SAVES_IMPORT_HINT = "From a zip or a folder \u00b7 your saves are backed up first";
    static final String SAVES_SYNC = "Sync now";
    static final String SAVES_SYNC_HINT = "Copy the newest saves between this device and the folder";
    static final String IMPORT_FROM = "Import saves from";
    static final String IMPORT_ZIP = "A zip file";
    static final String IMPORT_ZIP_HINT = "An export of this app or a save tool's zip";
    static final String IMPORT_TREE = "A folder";
    static final String IMPORT_TREE_HINT =
            "A folder with svdt (e.g. from JKSV or Checkpoint)";
    static final String SAVES_BACKUPS = "Backups";
    static final String SAVES_BACKUPS_HINT = "Made before every import, restore or folder update";
    /**
     * The number of backups kept is fixed text here; nothing in this class reads or limits that
     * count. backupCount only formats whatever number it is given.
     */
    static final String BACKUPS_TEXT =
            "The ten newest copies of your saves, made automatically before an "
                    + "import, a restore or an update from the save folder. Restoring "
                    + "one backs up the current saves first.";
    static final String RESTORE_TITLE = "Restore this backup?";
    static final String RESTORE = "Restore";
    static final String RESTORE_HINT = "Replace the current saves with this backup";
    static final String DELETE_BACKUP_TITLE = "Delete this backup?";
    static final String DELETE_BACKUP = "Delete the backup";
    static final String BACKUP_DELETED = "Backup deleted";
    /**
     * Chip shown after an import has been checked but before anything is replaced; REPLACE_SAVES
     * and KEEP_SAVES are the two choices that follow it.
     */
    static final String IMPORT_CHIP = "Checked \u00b7 nothing changed yet";
    static final String REPLACE_SAVES = "Replace my saves";
    static final String REPLACE_SAVES_HINT = "Import this save set";
    static final String KEEP_SAVES = "Keep my saves";
    static final String KEEP_SAVES_HINT = "Nothing is changed";
    static final String SAVES_FOLDER = "Save folder";
    static final String SAVES_FOLDER_HINT =
            "Keeps a copy in a folder you choose, e.g. on an SD card";
    /**
     * Spells out the sync rules for the save folder: push after each save, pull newer saves before
     * the game starts after a backup, and never delete when the folder is missing. PULLED, PUSHED,
     * PULL_LATER and the CONFLICT_* texts report these outcomes.
     */
    static final String FOLDER_TEXT =
            "The game keeps saving on this device; after every save, and when you "
                    + "return here, the saves are also copied to the folder you pick. "
                    + "When the folder has newer saves (from another device), they are "
                    + "brought back before the game starts, after a backup. Nothing is "
                    + "ever deleted when the folder is missing.";
    static final String FOLDER_TURN_OFF = "Turn off the save folder";
    static final String FOLDER_TURN_OFF_HINT = "The folder and its files are left as they are";
    static final String FOLDER_TURNED_OFF = "Save folder turned off \u00b7 its files are left as they are";
    static final String FOLDER_OFF = "Off";
    static final String FOLDER_ROW_FACT = "Folder";
    static final String FOLDER_UNAVAILABLE = "Save folder unavailable";
    /**
     * FOLDER_INCOMPLETE_SHORT is the shortened chip for the same state, and folderSummary reports
     * it from the state code "incomplete".
     */
    static final String FOLDER_INCOMPLETE =
            "Save folder incomplete, kept your saves. The folder's newest copy does not match "
                    + "its list of files (it may be half copied or edited).";
    static final String LAST_SYNCED = "Last synced";
    static final String NEWEST_FACT = "Newest";
    static final String SLOTS_FACT = "Slots";
    static final String THIS_DEVICE = "This device";
    static final String THE_FOLDER = "Save folder";
    static final String SYNCED = "Saves are in sync";
    static final String PULLED = "Saves updated from the folder";
    static final String PUSHED = "Saves copied to the folder";
    static final String PULL_LATER = "The folder has newer saves; close the game to bring them in";
    static final String CONFLICT_TITLE = "Your saves changed in two places";
    /**
     * Both sides are said to be backed up before one is replaced, matching the "mirror" reason
     * code that reason() turns into a backup label.
     */
    static final String CONFLICT_LEAD =
            "This device and your save folder both have saves the other one "
                    + "doesn't. Choose which to keep; the other copy is backed up "
                    + "first and stays under Backups.";
    static final String CONFLICT_CHIP = "Both copies changed";
    static final String KEEP_THIS = "Keep these";
    static final String KEEP_CURRENT = "Keep the current saves";
    static final String FOLDER_INCOMPLETE_SHORT = "Incomplete \u00b7 kept your saves";

    // Files and routes.
    static final String FILES_TITLE = "Choose your files";
    static final String DETECTED = "Detected";
    static final String ROUTE_TITLE = "What do you have?";
    /**
     * Because GAME_VERSION is a compile-time constant, this concatenation is one as well. Classes
     * that read it get the finished text built into them when they are compiled, and the same
     * holds for the other version-built constants below.
     */
    static final String ROUTE_BODY =
            "Both routes need version " + GAME_VERSION + ". Pick the one that matches your files.";
    static final String ROUTE_DECRYPTED = "RomFS + ExeFS dump";
    static final String ROUTE_DECRYPTED_BODY =
            "Decrypted files, e.g. from nxdumptool or hactool: the " + GAME_VERSION + " RomFS "
                    + "(one file or its split parts) and the ExeFS files main, "
                    + "sdk, subsdk0. No keys needed. About 2\u20133 minutes to prepare; "
                    + "copying from an SD card can take longer.";
    static final String ROUTE_CONTAINERS = "XCI / NSP + update + keys";
    /**
     * Only the update version follows GAME_VERSION; the base game version is written literally, as
     * it is in FILES_LEAD_CONTAINERS and ROLE_BASE.
     */
    static final String ROUTE_CONTAINERS_BODY =
            "The base game 1.0.0 as XCI or NSP, the " + GAME_VERSION + " update NSP, "
                    + "and the prod.keys from your own console. Decryption happens "
                    + "on the device. About 15 minutes to prepare, plus SD-card "
                    + "copy time.";
    static final String FILES_LEAD_DECRYPTED =
            "Both must be version " + GAME_VERSION + ". Every file is checked before anything is written.";
    static final String FILES_LEAD_CONTAINERS =
            "The base game 1.0.0, the " + GAME_VERSION + " update and your keys. Every file is "
                    + "checked before anything is written.";
    static final String ROLE_ROMFS = "RomFS image";
    static final String ROLE_ROMFS_HINT = "romfs.bin, or all of its split parts";
    static final String ROLE_EXEFS = "ExeFS";
    static final String ROLE_EXEFS_HINT = "The folder with main, sdk and subsdk0";
    static final String ROLE_BASE = "Base game 1.0.0";
    static final String ROLE_BASE_HINT = "XCI or NSP";
    /**
     * Reads e.g. "Update 1.3.0" while GAME_VERSION holds 1.3.0.
     */
    static final String ROLE_UPDATE = "Update " + GAME_VERSION;
    static final String ROLE_UPDATE_HINT = "NSP";
    static final String ROLE_KEYS = "Keys";
    static final String ROLE_KEYS_HINT = "prod.keys from your console";
    static final String NOT_PICKED = "Not chosen";
    static final String PICK_FILE = "Choose a file";
    static final String PICK_OR_FOLDER = "or a whole folder (X)";
    static final String PICK_OR_FILES = "or pick the three files (X)";
    static final String PICK_FILES = "Choose files";
    static final String PICKER_MISSING = "No document picker is available on this device.";
    /**
     * Starts with a comma and ends with a colon and a space, so it goes between a name and the
     * ordered list of split parts.
     */
    static final String JOIN_ORDER = ", joined in this order: ";
    static final String MISSING_START_HINT = "Insert the card with the game data";
    static final String CANT_OPEN = "Can't open \u2014 choose again";
    static final String FIX_MARKED = "Choose a different file where a red mark is shown.";
    /**
     * Same wording as error("library"), which writes the sentence out again instead of reading
     * this constant, so both places need editing together.
     */
    static final String NO_LIBRARY = "The setup component is missing from this build, so files cannot be checked.";

    // Driver picker.
    static final String DRIVER_BUNDLED_SHORT = "Bundled Turnip driver";
    /**
     * Ends with a middle dot and a space so the chosen driver's file name can follow it;
     * LSFG_IMPORTED below works the same way.
     */
    static final String DRIVER_CUSTOM_SHORT = "Custom driver \u00b7 ";
    static final String DRIVER_BAD =
            "That file is not a Vulkan driver: pick a Turnip .zip "
                    + "(AdrenoTools) or its .so (64-bit ARM).";
    /**
     * The size and entry limits quoted here are fixed text; no code in this class reads or
     * enforces them, so they have to be kept in step with the check by hand.
     */
    static final String DRIVER_ZIP_BAD =
            "That zip has no usable driver. Its meta.json must name an existing "
                    + "libraryName, or it must contain exactly one .so (64-bit ARM, up to "
                    + "128 MiB; at most 256 entries).";
    static final String DRIVER = "Graphics driver";
    static final String DRIVER_TEXT =
            "The Vulkan driver the game uses. The bundled Mesa Turnip build is "
                    + "tested with this app. Pick a Turnip .zip (AdrenoTools format) "
                    + "or a 64-bit ARM .so; only the driver library is copied into the "
                    + "game folder and used instead.";
    static final String DRIVER_RESET_HINT = "Removes the custom driver file";
    static final String DRIVER_RESET_ROW = "Use the bundled driver";
    static final String LSFG_ROW = "Lossless Scaling DLL";
    static final String LSFG_HINT = "Your own Lossless.dll, for the Lossless Scaling frame generation";
    static final String LSFG_TEXT =
            "Optional. Frame generation can use the Lossless Scaling engine "
                    + "(LSFG 3.1) instead of the built-in interpolation. It needs "
                    + "Lossless.dll from your own purchased copy of Lossless Scaling "
                    + "(the file is in its Steam folder); the app does not include it. "
                    + "The file is copied into the app's private storage and only read. "
                    + "Then choose Lossless Scaling under Graphics \u2192 Performance "
                    + "\u2192 Frame generation.";
    /**
     * Shown while frame generation asks for the DLL but none is imported; the fallback it
     * describes is the built-in interpolation.
     */
    static final String LSFG_NEEDS_DLL =
            "Import Lossless.dll under Game data; until then the built-in "
                    + "interpolation is used";
    static final String LSFG_IMPORTED = "Imported \u00b7 ";
    static final String LSFG_NONE = "Not imported";
    static final String LSFG_RESET_HINT = "Deletes the imported file";
    static final String LSFG_RESET_ROW = "Remove the Lossless Scaling DLL";
    /**
     * Error text for a picked file that was not accepted as a DLL; LSFG_TEXT explains where the
     * right file comes from.
     */
    static final String LSFG_BAD =
            "That file is not a Windows DLL: pick Lossless.dll from your "
                    + "own copy of Lossless Scaling.";
    static final String DRIVER_BUNDLED = "Bundled";
    static final String DRIVER_HINT = "The bundled Turnip build, or a Turnip .zip / .so you choose";

    // Settings and graphics.
    static final String MAIN_MENU = "MAIN MENU";
    static final String CONTROLS = "Controls & audio";
    static final String GRAPHICS = "Graphics";
    static final String TAB_PICTURE = "Picture";
    static final String TAB_PERFORMANCE = "Performance";
    static final String TAB_SCREEN = "Screen";
    static final String PLAY_WITHOUT_ART = "Play without it";
    static final String CHOOSE_GRAPHICS = "Choose graphics";
    static final String START_GAME = "Start game";
    static final String START_HINT = "Continue from your saves";
    static final String START_ANYWAY = "Start anyway";
    static final String START_ANYWAY_HINT = "Play with the settings saved last time";
    static final String SHORTCUT_SETTINGS = "Settings";
    static final String SKIP_MENU = "Open the game directly next time";
    static final String KEEP = "Keep the data";
    static final String WORKS_WITH = "Works with";
    static final String RECOMMENDED = "Recommended for this device";
    static final String RECOMMENDED_SHORT = "Recommended";
    /**
     * The lightest preset is the one presetName calls "Light"; this line explains why it is
     * preselected when a device has no recommendation.
     */
    static final String UNTESTED_DEFAULT = "Default for untested devices: the lightest preset";
    static final String TAKES_EFFECT = "Takes effect when you start the game. Change it any time from this menu.";
    /**
     * Describes a cycle through three overlay states, named the same as the overlay values that
     * valueName formats: Off, FPS and Full.
     */
    static final String CHORD_HINT = "Cycles Off \u2192 FPS \u2192 Full until the game closes.";
    static final String FASTEST = "fastest";
    static final String LOOKS_GOOD = "Looks good";
    static final String NEEDS_SETUP = "Finish setup first";
    static final String NEEDS_ACCESS = "Needs All files access";
    static final String NEEDS_SECOND_SCREEN = "Needs Second screen on";
    /**
     * Names the two upscalers that upscalerName maps from its ids.
     */
    static final String NEEDS_UPSCALER = "Needs an upscaler (FSR 1 or Snapdragon GSR)";
    static final String EXTERNAL_ONLY = "External display \u00b7 companion off";
    static final String SECOND_DETECTED = "Second screen detected";
    static final String SECOND_READY = "Second screen ready";

    // Second-screen art.
    static final String COMPANION_ROW = "Second-screen art";
    static final String COMPANION_HINT = "Map, inventory and shortcut pictures for the lower display";
    static final String COMPANION_TEXT =
            "Pictures for the second-screen companion (map, inventory, shortcuts), "
                    + "generated on this device from your game data. Optional: the "
                    + "game runs without them. Setup skips them without a built-in "
                    + "second screen; you can build them here.";
    static final String PREPARE_ART = "Prepare second-screen art";
    static final String ART_DECLINE_HINT = "Start now \u00b7 don't ask again for this install";
    static final String P_BACK = "Back";
    static final String P_START = "Start game";
    static final String RETRY = "Retry";
    static final String RETRY_HINT = "Save the settings again, then start the game";
    static final String P_QUIT = "Quit";
    static final String P_SELECT = "Select";
    static final String P_CHOOSE = "Choose";
    static final String P_INSTALL = "Install";
    static final String P_CHANGE = "Change";
    static final String P_OPEN = "Open";
    static final String P_CANCEL = "Cancel";
    static final String P_CANCEL_AGAIN = "Press again to cancel";
    static final String P_DELETE = "Delete";
    static final String P_RESTORE = "Restore";
    static final String P_OTHER_PICK = "Other way";
    static final String P_PLAY_WITHOUT_ART = "Play without second-screen art";
    static final String P_ADJUST = "Adjust";
    static final String P_DEFAULTS = "Defaults";
    static final String P_PLAY_NOW = "Play now";

    // Setup safety and report.
    static final String ERROR_TITLE = "Setup stopped";
    /**
     * The step count is fixed text and is not computed from the stage list.
     */
    static final String SETUP_COMPLETE = "Setup complete \u00b7 step 6 of 6";
    static final String DONE_TITLE = "Ready to play";
    static final String PREPARING_TITLE = "Preparing the game";
    static final String KEEPS_GOING = "Keeps going with the screen off";
    static final String SHARE_DETAILS = "Share details";
    static final String SHARE_DETAILS_BUSY = "Preparing details\u2026";
    /**
     * The hint asks for details to be shared before Resume, so the logs of the stopped run are
     * included.
     */
    static final String SHARE_DETAILS_HINT = "Share details before Resume to include the logs";
    static final String SHARE_DETAILS_MISSING = "No app is available to share text.";

    // Notifications.
    static final String CHANNEL = "Setup progress";
    static final String NOTIFY_RUNNING = "Setting up AoC Native";
    static final String NOTIFY_DONE = "AoC Native is ready";
    static final String NOTIFY_FAILED = "AoC Native setup stopped";
    static final String NOTIFY_MOVING = "Moving AoC Native game data";
    static final String NOTIFY_MOVED = "Game data moved";
    static final String NOTIFY_MOVE_FAILED = "Moving the game data stopped";

    // Settings grid and footer.
    static final String ALL_SET = "Everything needed is here. Press + or Install.";
    static final String REBUILD = "Rebuild";
    static final String MISSING_CHIP = "Game data not available";
    static final String GAME_STOPPED_CHIP = "The game stopped";
    static final String SAVE_FAILED_CHIP = "Settings not saved";
    static final String SAVE_FAILED_TITLE = "Could not save your settings";
    static final String CHECKING_SAVES = "Checking the saves\u2026";
    static final String INTERRUPTED_TITLE = "Setup was interrupted";
    static final String INTERRUPTED_BODY =
            "The app was closed while setting up. Finished steps are kept; resume to continue.";
    static final String BUILD_SHADERS = "Build shaders";
    static final String BUILD_SHADERS_HINT = "Needed to start the game \u00b7 takes a few minutes";
    /**
     * SEED_NEEDED explains a missing seed while setup is still going; SEED_UNUSABLE is the refusal
     * at start time. Both point to BUILD_SHADERS.
     */
    static final String SEED_NEEDED =
            "The game draws nothing without its shader seed, which was never built or did not "
                    + "finish. Build shaders to finish setup.";
    static final String SEED_UNUSABLE =
            "The game was not started: its shader seed is missing or empty, so it would show a "
                    + "black screen. Build shaders, then start the game.";
    static final String STOPPING = "Stopping the second-screen art\u2026";
    static final String EXTRAS_RUNNING =
            "The game is ready. The second-screen art is still being prepared \u2014 "
                    + "play without it now and build it later from Game data, or wait here.";
    static final String ART_OFFER_TITLE = "Prepare your second screen?";
    static final String ART_OFFER_BODY =
            "This device has a built-in second screen, but its map, inventory and "
                    + "shortcut pictures aren't prepared. Building took about 15 seconds on a "
                    + "Pocket Duo; other devices may take longer. The game starts when it's ready.";
    static final String CLOSE_GAME = "Close the game";
    static final String CLOSING_GAME = "Closing the game\u2026";
    static final String CLOSE_GAME_TIMEOUT =
            "The game did not finish closing. Return to the game and close it, then try again.";
    static final String WAITING_SAVE = "Waiting for the game to finish saving\u2026";
    /**
     * The waiting period is fixed text; nothing here measures or enforces it.
     */
    static final String SAVE_WAIT_TIMEOUT =
            "The game is still saving after 30 seconds. It was not closed. Let it finish "
                    + "saving, then try again.";

    // Labels, values and explanations.
    static final String IN_USE = "IN USE";
    static final String DETAILS = "Details: ";
    static final String ART_OFFER_FAILED =
            "The second-screen art wasn't prepared. Start game offers to try again or play without it.";
    static final String ART_PREPARE_HINT = "Build from your imported game data, then play";
    static final String ART_SKIPPED = "skipped";
    static final String SHADERS_TEXT =
            "The seed of translated GPU shaders generated from your game data. The "
                    + "game needs it: without it nothing is drawn. Building takes a few "
                    + "minutes.";
    static final String SHADERS_HINT = "Required: the game's GPU shaders, prepared from your game data";
    static final String GAME_DATA = "Game data";
    static final String DATA_TEXT =
            "The game data imported from your own files: rewritten game code, the game's data "
                    + "image and its index, fonts and the shader seed, plus optional second-screen "
                    + "art. The import was checked against the pinned digests of version 1.3.0.";
    static final String SHADERS_ROW = "Shaders";
    static final String GAME_RESOLUTION = "Game targets";
    static final String LICENCES_ROW = "Open-source licences";
    static final String LICENCES_HINT = "Turnip, Noto Sans, hactool and the other components";
    static final String LICENCES_TEXT = "The licence texts of every open-source component shipped in this app.";
    static final String LICENSES = "Open-source licences";
    static final String ACCESS_ROW = "All files access";
    static final String ACCESS_HINT = "Optional \u00b7 open your game files directly, keep game data in any folder";
    static final String DIAG_ON = "On";
    static final String DIAG_OFF = "off";
    static final String VERSION_ROW = "Version";
    static final String UPDATES = "Updates";
    static final String UPDATE_CHECK = "Check for updates when the game starts";
    /**
     * A privacy promise about the update check; the check itself is not done in this class.
     */
    static final String UPDATE_PRIVACY =
            "Only asks GitHub for the latest version number. "
                    + "Nothing about you or your game is sent. You choose when to "
                    + "install.";
    static final String MODS_ROW = "Mods";
    /**
     * Lists the order in which a mods folder is chosen: the env setting, the game folder, the
     * import, then the shared folder. This matches the env, game, private and shared codes that
     * modsFrom names, in the same order.
     */
    static final String MODS_TEXT =
            "Game files that replace or add to your game data. They are copied into the "
                    + "app's private storage and used from the next start. IPS patches of the "
                    + "game's main program are checked and applied; code modules (subsdk files, "
                    + "as UltraCam and other exlaunch mods ship them) are not loaded, so a mod "
                    + "that needs one may misbehave. If the game stops at start after an import, "
                    + "totk.log names the file; remove the imported mods here. The game uses one "
                    + "mods folder, the first of: TOTK_ROMFS_MODS in totk.env, mods/hwaoc130 in "
                    + "the game folder, the import, mods/hwaoc130 in the app's shared folder. This "
                    + "page shows the one it will use.";
    /**
     * Explains that a new import replaces the mods imported earlier; MODS_REMOVE_HINT adds that a
     * mods folder placed by hand is not touched.
     */
    static final String MODS_BODY =
            "Pick the folder or zip that has a romfs folder inside: none's merged "
                    + "folder, or one mod as it was downloaded. It replaces the mods imported "
                    + "before. To use several mods together, merge them with none first.";
    static final String MODS_FROM = "Import mods from";
    static final String MODS_FILES = "Game files";
    static final String MODS_MODULES = "Code modules";
    static final String MODS_MODULES_NOTE = "not loaded by this port";
    static final String MODS_PATCHES = "Code patches";
    static final String MODS_PATCHES_NOTE = "checked and applied at start";
    static final String MODS_LAYOUT = "Listed by";
    static final String MODS_SOURCE = "Imported from";
    static final String MODS_REMOVE = "Remove the imported mods";
    static final String MODS_IMPORTED = "Imported mods";
    static final String MODS_HINT = "A none merge, or a mod's folder with romfs inside";
    static final String MODS_IMPORTING = "Importing mods\u2026";
    static final String MODS_REMOVE_HINT = "A mods folder placed by hand is not touched";
    static final String MODS_REMOVED = "Imported mods removed";
    static final String MODS_REMOVING = "Removing mods\u2026";
    static final String MODS_NOT_REMOVED = "Some mod files could not be removed";
    static final String MODS_OFF = "Off in totk.env";
    static final String MODS_NONE = "None";
    static final String MODS_USED = "Used from";
    static final String MODS_TREE = "A folder";
    static final String MODS_TREE_HINT =
            "The folder that holds romfs, for example none's merged";
    static final String MODS_ZIP = "A zip file";
    static final String MODS_ZIP_HINT = "A zip with a romfs folder inside";
    static final String ACCESS_TITLE = "Allow All files access?";
    static final String ACCESS_TEXT =
            "With All files access, AoC Native opens the files you pick directly "
                    + "instead of through the file picker (faster, and large files can "
                    + "be read in parallel), and it can keep the game data in a folder "
                    + "you choose. It is optional: without it everything works through "
                    + "the file picker. Android opens its settings page; switch on "
                    + "\"Allow access to manage all files\", then come back.";
    static final String ACCESS_ALLOW = "Open the settings";
    static final String ACCESS_SKIP = "Not now";
    static final String ACCESS_ALLOW_HINT = "Turn on \"Allow access to manage all files\" for AoC Native";
    static final String ACCESS_SKIP_HINT = "Keep using the file picker";
    static final String ACCESS_ON = "Allowed";
    static final String ACCESS_OFF = "Off \u00b7 Allow";
    static final String ACCESS_FIX_ROW = "Allow All files access";
    static final String ACCESS_FIX_HINT = "The game data is in a folder that needs it";
    static final String ACCESS_LOST_CHIP = "All files access is off";
    static final String ACCESS_START_HINT = "Allow All files access to continue";
    /**
     * UPDATE_MENU_BODY is worded for the menu, and UPDATE_GAME_BODY for a prompt shown while the
     * game is paused.
     */
    static final String UPDATE_MENU_BODY =
            "Download and install the new version? Your saves and game data will "
                    + "be kept. A network connection is needed to download.";
    static final String UPDATE_GAME_BODY =
            "The game is paused. Your saves and game data stay on this device.";
    static final String UPDATE_CLOSE_HINT =
            "Close the game safely, then download and install";
    static final String UPDATE_NEXT_HINT = "Ask in the menu next launch, even offline";
    static final String UPDATE_NEXT_TIME = "Next time";
    static final String UPDATE_NOW = "Update now";
    static final String UPDATE_ALLOW = "Allow app updates";
    static final String UPDATE_ALLOW_BODY =
            "Android needs permission for AoC Native to install its own update. "
                    + "Enable \u201cAllow from this source\u201d, then return here to "
                    + "continue. You will still confirm the installation.";
    /**
     * The docked and handheld caps are fixed text and match the two modes described in
     * optionText("console_mode").
     */
    static final String DIAG_DOCKED_RES = "Docked \u00b7 up to 1920 \u00d7 1080";
    static final String DIAG_HANDHELD_RES = "Handheld \u00b7 up to 1280 \u00d7 720";
    static final String DIAG_NATIVE = "panel resolution";
    static final String DIAG_REAL = "real";
    static final String DIAG_ENLARGED = "enlarged";
    static final String DIAG_GENERATED = "generated";
    static final String DIAG_GAME = "Game";
    static final String IN_USE_STATE = "In use";
    static final String DIAG_MAIN_QUEST = "Main quest";
    static final String DIAG_POWERS = "Powers";
    static final String DIAG_NO_SECOND = "No second display on this device right now";
    static final String DIAG_DYNAMIC = "game chooses";
    static final String DIAG_ACTS_AS_A_LABEL = "A is A";
    static final String DIAG_ACTS_AS_A_POS = "acts as A";
    static final String DIAG_NORTH = "N";
    static final String DIAG_OFF_SWITCH = "Off";
    static final String DIAG_PLAIN = "plain";
    static final String DIAG_SCREEN = "screen";
    static final String DIAG_SCREEN_SHORT = "Screen";
    /**
     * Sample caption text used only to show how on-screen text looks.
     */
    static final String DIAG_HUD_TEXT = "Sample caption 123";
    static final String GPU_COST = "GPU cost";
    static final String SOUND_BUFFER = "Sound buffer";
    static final String STRENGTH = "Strength";
    static final String ADDED_LATENCY = "Added latency";
    static final String LOCKED_FRAMEGEN = "Set by frame generation";
    static final String WAITING = "waiting";

    // Setup progress and status.
    static final String STAGE_CHECK = "Checking files";
    static final String STAGE_CODE = "Game code";
    static final String STAGE_ROMFS = "Game data";
    static final String STAGE_INDEX = "Data index";
    static final String STAGE_FONTS = "Fonts";
    static final String STAGE_SHADERS = "Shaders";
    static final String STAGE_COMPANION = "Second-screen art";
    static final String STAGE_MOVE = "Moving game data";
    /**
     * Also the prefix doneIn puts in front of every elapsed-time note.
     */
    static final String DONE = "done";
    static final String FAILED = "Failed";
    static final String VERIFIED = "verified";
    static final String SKIPPED = "not prepared";
    /**
     * size() returns MEASURING for exactly -1 and SIZE_UNKNOWN for any other negative byte count.
     */
    static final String MEASURING = "measuring\u2026";
    static final String SIZE_UNKNOWN = "size unknown";
    static final String NOT_BUILT = "Not built";
    static final String NOT_PREPARED = "Not prepared";
    static final String DELETE_ROW = "Delete imported data";
    /**
     * DELETE_TEXT and DELETE_CONFIRM_BODY list the same things that are kept; the size figure
     * appears in both this hint and the confirm body.
     */
    static final String DELETE_HINT = "About 18 GB; saves, settings and the driver are kept";
    static final String DELETE_TEXT =
            "Removes the imported game data from this device. Saves, menu settings and a custom "
                    + "driver stay. To play again you will need your files and to run setup again.";
    static final String DELETE_CONFIRM_TITLE = "Delete imported data?";
    static final String DELETE_CONFIRM_BODY =
            "This removes the imported game data (about 18 GB). Saves, settings and the custom "
                    + "driver are kept. To play again you will need your files and to run setup again.";
    static final String OPTIONAL = "optional";
    static final String READY = "Ready";
    static final String SAVES_UPDATED = "Saves updated from your save folder";
    static final String MOVING_TITLE = "Moving game data";
    static final String KEEP_BACKUP = "Keep it";
    static final String WHILE_PLAYING = "Change while playing";
    static final String WHEN_STARTS = "when the game starts";
    static final String PICKED = "Chosen";
    static final String YOUR_SAVES = "Your saves";
    static final String SHADERS_NONE = "Shaders not built";
    static final String APPLIES = "Applies";
    static final String ART_NOT_NEEDED = "Not needed on this device";
    static final String ART_NOT_NEEDED_HINT =
            "No built-in second screen \u00b7 you can still prepare the art";
    static final String ONE_SCREEN = "One screen";
    static final String STATUS_FACT = "Status";

    /**
     * All members are static, so the private constructor stops the class from being instantiated.
     */
    private Strings() {}

    /**
     * Example: setupFormat(3, "decrypted") gives "Install format 3 · decrypted route · game
     * 1.3.0". An empty route drops the middle part entirely, and a null route throws a
     * NullPointerException at isEmpty().
     */
    static String setupFormat(int format, String route) {
        return "Install format " + format
            + (route.isEmpty() ? "" : " \u00b7 " + route + " route")
            + " \u00b7 game " + GAME_VERSION;
    }

    static String version(String name, long code) {
        // Builds a line such as "App n (7)" from the version name and the numeric version code.
        return "App " + name + " (" + code + ")";
    }

    // Names the first thing still to do for the imported game data.
    static String dataSummary(
            String location, boolean shadersCurrent, boolean bothStale,
            boolean artOutOfDate, boolean shadersBuilt) {
        // The flags are tested in a fixed priority, and the first one that fires names the single
        // thing shown. Missing shaders win over stale shaders, which win over both being stale,
        // then art out of date; when none fire, the art-not-prepared text is used. Example:
        // shadersBuilt true, shadersCurrent true, bothStale false, artOutOfDate true gives
        // "Internal storage · verified · second-screen art out of date". The word "verified"
        // appears on every result.
        return location + " \u00b7 verified \u00b7 "
            + (!shadersBuilt ? "shaders not built"
                : !shadersCurrent ? "rebuild shaders"
                : bothStale ? "rebuild shaders or companion art"
                : artOutOfDate ? "second-screen art out of date" : "second-screen art not prepared");
    }

    static String folderSummary(String state, String name) {
        // Turning null into "" lets the equals calls below run without a null check on each one.
        if (state == null) {
            state = "";
        }
        // Only the four known state codes get their own text. Any other state, including "" from a
        // null state, falls through to the last return, which shows the folder name.
        if (state.equals("incomplete")) {
            return "save folder incomplete";
        }
        if (state.equals("unavailable")) {
            return "save folder unavailable";
        }
        if (state.equals("conflict")) {
            return "save folder needs a choice";
        }
        if (state.equals("off")) {
            return "save folder off";
        }
        // For example, folderSummary("ok", "Saves") gives "save folder Saves".
        return "save folder " + name;
    }

    static String folderValue(String name, long syncedMillis) {
        // Only a positive time is formatted through date(). Zero or a negative time gives "not
        // synced yet" rather than date()'s "never", so date() is never reached with those values
        // here.
        return name + " \u00b7 " + (syncedMillis > 0 ? "synced " + date(syncedMillis) : "not synced yet");
    }

    // Extra delay the chosen frame pacing adds to input.
    static String addedLatency(String option, String mode) {
        // For the frame_gen option, mode is the frame-generation value and the answer depends on
        // Settings.generates(mode). The 33 ms figure is one frame at 30 fps (1000 / 30 ≈ 33). For
        // any other option, mode is the latency mode: responsive, balanced, and everything else,
        // including the smoothest mode and unknown values, which falls to the last line.
        if (option.equals("frame_gen")) {
            return Settings.generates(mode) ? "\u2248 33 ms" : "none";
        }
        if (mode.equals("responsive")) {
            return "lowest";
        }
        if (mode.equals("balanced")) {
            return "low";
        }
        return "up to one more frame";
    }

    static String latencyConstraint(Settings settings) {
        // The literal is placed first in equals, so a null from settings.get does not throw. The
        // 40 fps check runs before the unlimited one, and any other frame rate gives the
        // frame-generation reason.
        if ("40".equals(settings.get("frame_rate"))) {
            return "Fixed for 40 fps";
        }
        if ("unlimited".equals(settings.get("frame_rate"))) {
            return "Fixed for Unlimited";
        }
        return "Set by frame generation";
    }

    /**
     * Under 90 s, including zero and negative input, the text is one minute. Up to an hour, 30 is
     * added before the integer division so the result rounds to the nearest minute: 150 s gives
     * (150 + 30) / 60 = 3. From an hour up, minutes are cut off rather than rounded: 3725 s gives
     * "about 1 h 02 min left". Locale.US keeps the digits ASCII.
     */
    static String eta(long seconds) {
        if (seconds < 90) return "about 1 minute left";
        if (seconds < 3600) return "about " + ((seconds + 30) / 60) + " minutes left";
        return String.format(Locale.US, "about %d h %02d min left",
                seconds / 3600, seconds % 3600 / 60);
    }

    static String build(String build) {
        // Null and empty both become "unknown", so callers can pass a missing build string
        // straight through.
        return build != null && !build.isEmpty() ? build : "unknown";
    }

    /**
     * Uses decimal units (powers of 1000), and any negative count prints as "?". Gigabytes keep
     * one decimal while MB and kB are whole numbers: 19_000_000_000 gives "19.0 GB", 1_234_567
     * gives "1 MB", 999 gives "999 B". Locale.US fixes the decimal point whatever the device
     * locale is.
     */
    static String bytes(long count) {
        if (count < 0) return "?";
        if (count >= 1_000_000_000L) return String.format(Locale.US, "%.1f GB", count / 1E09);
        if (count >= 1_000_000L) return String.format(Locale.US, "%.0f MB", count / 1E06);
        if (count >= 1000L) return String.format(Locale.US, "%.0f kB", count / 1000.0);
        return count + " B";
    }

    static String rate(double bytesPerSecond) {
        // The cast drops the fractional part before formatting, so 12_000_000.9 bytes per second
        // shows as "12 MB/s". A negative rate shows as "?/s".
        return bytes((long) bytesPerSecond) + "/s";
    }

    static String date(long millis) {
        // Zero or negative times give the same word as the NEVER constant, written here as a
        // literal. The pattern prints the day without padding, the abbreviated month, the
        // four-digit year and 24-hour time, in the default time zone. Locale.UK fixes the English
        // month names. A new formatter is made on each call because SimpleDateFormat instances are
        // not safe to share between threads.
        if (millis <= 0) return "never";
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK).format(new Date(millis));
    }

    static String detected(String device, String chip, int screens) {
        // Each part has its own fallback. A null device becomes "Untested device"; a null, empty
        // or "unknown" chip (in any case) becomes "unknown chip"; screens 1 and 2 have their own
        // texts and any other count gives "one screen". Example: detected(null, "", 0) gives
        // "Untested device (unknown chip) · one screen".
        return (device == null ? "Untested device" : device) + " ("
                + (chip == null || chip.isEmpty() || chip.equalsIgnoreCase("unknown") ? "unknown chip" : chip)
                + ") \u00b7 "
                + (screens == 1 ? "dual screen" : screens == 2 ? "external display, companion off" : "one screen");
    }

    static String moved(String target) {
        return "Game data moved to " + target + ".";
    }

    static String moveFailed(String code, String target) {
        // Known codes get move-specific text. "busy" reuses error("game_running") and "access"
        // reuses folderProblem("access"), and every other code goes to error(), which gives its
        // generic text for codes it does not know. The sentence naming where the data still is
        // gets appended every time: moveFailed("no_space", "SD card") gives "Not enough free space
        // on the new storage. The game data is still on SD card."
        String message = "cancelled".equals(code) ? "Moving was cancelled."
                : "no_space".equals(code) ? "Not enough free space on the new storage."
                : "busy".equals(code) ? error("game_running")
                : "access".equals(code) ? folderProblem("access")
                : "not_available".equals(code) ? "The new storage is not available."
                : error(code);
        return message + " The game data is still on " + target + '.';
    }

    static String modsError(String code, String detail) {
        // A switch on a String throws a NullPointerException for a null code. detail is shown
        // verbatim for the path, size and count problems and for unknown codes, while the other
        // cases ignore it.
        switch (code) {
            case "bad_path", "duplicate" -> {
                return "That archive cannot be used: " + detail;
            }
            case "no_romfs" -> {
                return "No romfs folder was found in it: pick the folder, or a zip "
                        + "of the folder, that holds romfs.";
            }
            case "several" -> {
                return "It holds more than one mod (several romfs folders). "
                        + "Merge them with none and import the merge.";
            }
            case "bad_zip" -> {
                return "That file is not a zip archive that can be read.";
            }
            case "only_modules" -> {
                return "It holds only code modules, which this port does not load.";
            }
            case "too_big", "too_many" -> {
                return "That is more than the import takes: " + detail;
            }
            case "no_space" -> {
                return "Not enough free storage for these mods.";
            }
            default -> {
                return "The mods were not imported: " + detail;
            }
        }
    }

    static String modsFrom(String from) {
        // Turns a mods-source code into the words used in modsRow, modsUsed and modsUnused. An
        // unknown code gives "", so those lines just lose the source name.
        switch (from) {
            case "env" -> {
                return "totk.env";
            }
            case "game" -> {
                return "game folder";
            }
            case "private" -> {
                return "imported";
            }
            case "shared" -> {
                return "shared folder";
            }
            default -> {
                return "";
            }
        }
    }

    static String modsLayout(String layout) {
        // Only "manifest" has its own wording; every other layout, known or not, is described as
        // the files under romfs.
        switch (layout) {
            case "manifest" -> {
                return "manifest.tsv";
            }
            default -> {
                return "the files under romfs";
            }
        }
    }

    static String modsProblem(String problem) {
        // Apart from the one named problem, any other code, unknown or not, gives the generic
        // unreadable text. Both texts send the reader to the same log file.
        switch (problem) {
            case "romfs_not_folder" -> {
                return "romfs there is not a folder: the game stops at start (totk.log)";
            }
            default -> {
                return "cannot be read: the game stops at start (totk.log)";
            }
        }
    }

    static String saveFailed(String reason) {
        // reason is placed directly before a full stop, so a reason that already ends with one
        // shows two.
        return "Could not save your settings: " + reason + ". " +
                "Starting now would use the settings saved last time (or the " +
                "defaults), not the ones shown in the menu.";
    }

    static String accessLost(String location) {
        // location is inserted as written, e.g. the name of the folder or the storage.
        return "Game data is in " + location + ", and AoC Native no longer has "
                + "All files access. Allow it again to play, or set up again elsewhere.";
    }

    static String moveInterrupted(String location) {
        return "Moving was interrupted. The game data is on " + location + ".";
    }

    static String folderProblem(String problem) {
        // null becomes "" so the switch does not throw; "" and any other unknown code give the
        // last, generic explanation.
        switch (problem == null ? "" : problem) {
            case "access" -> {
                return "Choosing a folder needs All files access.";
            }
            case "volume_root" -> {
                return "Choose a folder on the storage, not the whole storage.";
            }
            case "private" -> {
                return "That folder is the app's own storage; choose Internal storage instead.";
            }
            case "android_folder" -> {
                return "Folders inside Android can't hold the game data. Choose another folder.";
            }
            default -> {
                return "That folder can't be used directly. Choose one on internal storage "
                        + "or the SD card, starting from the storage's top level.";
            }
        }
    }

    static String exported(String target) {
        return "Saves exported to " + target;
    }

    static String importFound(int slots) {
        // For example, importFound(3) gives "Found 3 slots" and importFound(1) gives "Found 1
        // slot".
        return "Found " + slotCount(slots);
    }

    static String importLead(String name, long newestMillis, int current) {
        // The middle sentence depends on how many saves the device has now. With 0 it says there
        // are none; with 1 it uses "is" and "it"; above 1 it uses "are" and "them". Example with
        // current 2: "Your current 2 slots are backed up first; you can restore them from
        // Backups." A newestMillis of zero or less shows "never" through date().
        return "From " + name + " \u00b7 newest save " + date(newestMillis) + ". "
                + (current == 0 ? "This device has no saves yet."
                : "Your current " + slotCount(current)
                + (current == 1 ? " is" : " are")
                + " backed up first; you can restore " + (current == 1 ? "it" : "them")
                + " from Backups.")
                + " The whole save set is replaced.";
    }

    static String imported(int slots, boolean previousBackedUp) {
        // Only exactly one slot is singular, so 0 gives "0 slots imported". The backup note is
        // added only when previousBackedUp is true.
        return (slots == 1 ? "1 slot imported" : slots + " slots imported")
                + (previousBackedUp ? " \u00b7 previous saves backed up" : "");
    }

    static String reason(String code) {
        // The three codes match the three causes named in BACKUPS_TEXT: restore, import and folder
        // update. Any other code gets the plain "Backup" label.
        switch (code) {
            case "restore" -> {
                return "Before a restore";
            }
            case "import" -> {
                return "Before an import";
            }
            case "mirror" -> {
                return "Before a save folder update";
            }
            default -> {
                return "Backup";
            }
        }
    }

    static String backupCount(int count) {
        // Zero gets its own words; any other count except 1, negative ones included, uses the
        // plural form with the number.
        if (count == 0) return "none yet";
        if (count == 1) return "1 backup";
        return count + " backups";
    }

    static String slotCount(int slots) {
        // Shared by importFound, importLead, side, savesSummary and restoreBody, so a change here
        // reaches every slot count shown.
        return slots == 1 ? "1 slot" : slots + " slots";
    }

    static String slotTitle(int index) {
        // index is zero-based, so index 0 is shown as "Slot 1".
        return "Slot " + (index + 1);
    }

    static String side(int slots, long newestMillis, String note) {
        // A null or empty note is left out together with its separator. Example: side(2, t, "")
        // gives "2 slots · newest " followed by date(t).
        return slotCount(slots) + " \u00b7 newest " + date(newestMillis)
                + (note != null && !note.isEmpty() ? " \u00b7 " + note : "");
    }

    static String savesSummary(int slots, long newestMillis, String folder) {
        // With no slots the newest date is left out entirely instead of showing "never". The
        // folder text is always appended after a middle dot.
        return (slots == 0 ? "No saves yet" : slotCount(slots) + " \u00b7 newest " + date(newestMillis))
                + " \u00b7 " + folder;
    }

    static String restoreBody(long createdMillis, int slots) {
        // Math.max clamps a negative slot count to 0, so the text reads "0 slots" instead of a
        // negative number.
        return "The saves from " + date(createdMillis) + " (" + slotCount(Math.max(0, slots))
                + ") replace the current ones, which are backed up first.";
    }

    static String deleteBackupBody(long createdMillis) {
        return "The backup from " + date(createdMillis) + " is removed from this device.";
    }

    static String restored(boolean current) {
        // The longer text is used when the current saves were backed up before the restore.
        return current ? "Backup restored \u00b7 previous saves backed up" : "Backup restored";
    }

    static String saveError(String code, String detail) {
        // null becomes "" and, like any other unmatched code, reaches the generic line after the
        // switch. For "corrupt", only a null detail is left out; any other detail follows a colon.
        // The 128 MB and 500-file limits are fixed text here.
        switch (code == null ? "" : code) {
            case "corrupt" -> {
                return "The saves are damaged or do not match their list of files"
                        + (detail == null ? "." : ": " + detail);
            }
            case "game_running" -> {
                return error("game_running");
            }
            case "huge_file" -> {
                return "It contains a file far larger than any save file, so it was not imported.";
            }
            case "no_saves" -> {
                return "No Hyrule Warriors: Age of Calamity saves found. A save set has a svdt file.";
            }
            case "not_zip" -> {
                return "That file is not a zip archive.";
            }
            case "symlink" -> {
                return "This dump contains links, which a save set never has, so it was not imported.";
            }
            case "too_big" -> {
                return "This is larger than 128 MB, so it is not a Hyrule Warriors: Age of Calamity save set.";
            }
            case "too_many" -> {
                return "This has more than 500 files, so it is not a Hyrule Warriors: Age of Calamity save set.";
            }
            case "traversal", "absolute" -> {
                return "This dump has file names that point outside its folder, so it was not imported.";
            }
            case "unavailable" -> {
                return "The folder or file can no longer be opened (access was removed, or its card is out).";
            }
        }
        // Every case above returns, so only unmatched codes get here. A null or empty detail ends
        // the sentence with a full stop instead of a colon.
        return "Reading or writing the saves failed" + (detail == null || detail.isEmpty() ? "." : ": " + detail);
    }

    static String files(int count) {
        return count == 1 ? "1 file" : count + " files";
    }

    static String parts(int count, long bytes) {
        // Always uses the plural "files", whatever the count. Example: parts(3, 4_000_000_000L)
        // gives "3 files · 4.0 GB".
        return count + " files \u00b7 " + bytes(bytes);
    }

    static String error(String code) {
        // The main table of setup error texts, also reached through moveFailed and saveError. null
        // becomes "" and, like any unknown code, gets the generic text at the end. "game_running"
        // hands over to gameRunning with "Installing" as the operation.
        switch (code == null ? "" : code) {
            case "game_lock" -> {
                return "Could not check the game's lock. The error details "
                        + "below explain why; nothing was changed.";
            }
            case "game_running" -> {
                return gameRunning("Installing");
            }
            case "library" -> {
                return "The setup component is missing from this build, "
                        + "so files cannot be checked.";
            }
            case "hash_mismatch" -> {
                // The game title comes from GameBuild.TITLE and the version from GAME_VERSION, so
                // the sentence follows both of them.
                return "A file does not match " + GameBuild.TITLE + " " + GAME_VERSION + ". "
                        + "Make sure the dump is complete (all split parts, "
                        + "update applied), then choose it again.";
            }
            case "unsupported_version" -> {
                // GAME_VERSION is used four times here, so all of the version mentions change
                // together.
                return "This is not version " + GAME_VERSION + ". Only " + GAME_VERSION + " is supported: choose "
                        + "the " + GAME_VERSION + " update, or a RomFS/ExeFS dump made with the "
                        + GAME_VERSION + " update applied.";
            }
            case "bad_keys" -> {
                return "These keys cannot decrypt your game. Use the "
                        + "prod.keys dumped from your own console with firmware "
                        + "at least as new as the " + GAME_VERSION + " update.";
            }
            case "no_space" -> {
                return "Not enough free space. Free up storage, then resume.";
            }
            case "io" -> {
                return "Reading or writing a file failed. If your files are "
                        + "on an SD card or USB drive, keep it connected, "
                        + "then resume.";
            }
            case "missing_input" -> {
                return "Something is missing. Choose every requested file, then resume.";
            }
            case "not_available" -> {
                return "Not available on this device.";
            }
            case "permission" -> {
                return "This app can no longer open some of your chosen files "
                        + "(access was removed, or they were moved, renamed or are on "
                        + "a removed card). Choose them again below.";
            }
            case "cancelled" -> {
                return "Setup was cancelled. Finished steps are kept; "
                        + "resume when you are ready.";
            }
        }
        // Reached by every code not listed above, including "" from a null code.
        return "Something unexpected went wrong. Resume to retry; if it keeps "
                + "failing, report it with the details below.";
    }

    static String gameLockError(String detail) {
        return "Could not check or close the game: " + detail;
    }

    static String gameRunning(String operation) {
        // operation starts its own sentence, so it needs a capital letter, as in
        // gameRunning("Installing").
        return "AoC Native's game is still running in the background. "
                + operation + " needs it closed.";
    }

    static String gameStopped(String reason) {
        // reason comes first and is followed by a space, so it should be a complete sentence
        // ending with its own full stop.
        return reason + " Your saves are kept; progress since the last save is lost. "
                + "Details are in totk.log.";
    }

    static String doneIn(long seconds) {
        // Zero or negative elapsed time gives just "done". Under 120 s the seconds are shown; from
        // 120 s up, adding 30 before dividing rounds to the nearest minute: 119 gives "done · 119
        // s" and 150 gives "done · 3 min".
        if (seconds <= 0) return DONE;
        return DONE + " \u00b7 " + (seconds < 120 ? seconds + " s"
                : ((seconds + 30) / 60) + " min");
    }

    static String size(long bytes) {
        // -1 is checked first and means the size is still being measured; any other negative means
        // it is unknown. Only non-negative sizes reach bytes().
        if (bytes == -1) return MEASURING;
        if (bytes < 0) return SIZE_UNKNOWN;
        return bytes(bytes);
    }

    static String storageLine(long used, long total) {
        // Both values go through bytes(), so storageLine(5_000_000_000L, 64_000_000_000L) gives
        // "5.0 GB of 64.0 GB".
        return bytes(used) + " of " + bytes(total);
    }

    static String storageShort(long missing) {
        // missing is the shortfall in bytes, formatted through bytes().
        return "Free up " + bytes(missing) + " more.";
    }

    static String storageValue(String name, long free) {
        return name + " \u00b7 " + bytes(free) + " free";
    }

    static String volumeLine(long free, long needed) {
        return bytes(free) + " free \u00b7 needs " + bytes(needed);
    }

    static String updateAvailable(String version) {
        // APP is followed by a char space, so updateAvailable("x") gives "AoC Native x is
        // available".
        return APP + ' ' + version + " is available";
    }

    static String library(boolean present) {
        return "Setup library " + (present ? "present" : "missing");
    }

    static String shadersReady(int shaders) {
        // The %,d pattern with Locale.US groups thousands with commas: 12345 gives "12,345 shaders
        // ready". variants() below formats its count the same way and is used by rebuilt().
        return String.format(Locale.US, "%,d shaders ready", shaders);
    }

    static String variants(int variants) {
        return String.format(Locale.US, "%,d shaders", variants);
    }

    static String modsRow(ModImport.Active active) {
        // The checks run in a fixed order: off, then a reported problem, then nothing imported,
        // then the summary. active.problem is read with isEmpty, so it must not be null. Example:
        // 120 files, 3_400_000 bytes, one module, source "private" gives "120 files · 3 MB · 1
        // code module not loaded · imported".
        if (active.off) return MODS_OFF;
        if (!active.problem.isEmpty()) {
            return "Not usable \u00b7 " + modsFrom(active.from);
        }
        if (!active.any()) return MODS_NONE;
        return modsState(active.summary.files, active.summary.bytes,
                active.summary.modules.size()) + " \u00b7 " + modsFrom(active.from);
    }

    static String missingVolume(String volume) {
        // volume is the display name of the storage that holds the game data.
        return "Game data is on " + volume + ", which isn't available. "
                + "Insert the card, or set up again on another storage.";
    }

    static String modsState(int files, long bytes, int modules) {
        // The module part is left out when there are none, and the word is plural for any count
        // other than 1, e.g. modsState(4, 2_000, 2) gives "4 files · 2 kB · 2 code modules not
        // loaded".
        return files + " files \u00b7 " + bytes(bytes)
                + (modules == 0 ? ""
                : " \u00b7 " + modules + " code module" + (modules == 1 ? "" : "s")
                + " not loaded");
    }

    static String modsUsed(String from, File root) {
        // A null root leaves only the source name; otherwise the path is shown as the File holds
        // it.
        return modsFrom(from) + (root == null ? "" : " \u00b7 " + root.getPath());
    }

    static String modsUnused(String from) {
        // The "env" source gets its own reason; any other source is named through modsFrom, e.g.
        // modsUnused("game") gives "not used: the game folder's mods come first".
        return "not used: " + (from.equals("env")
                ? "totk.env sets TOTK_ROMFS_MODS"
                : "the " + modsFrom(from) + "'s mods come first");
    }

    static String controlsSummary(Settings settings) {
        // The button layout and the language are turned into display names, while the audio
        // latency value is shown raw, as settings.get returns it.
        return valueName("buttons", settings.get("buttons")) + " layout \u00b7 "
                + languageName(settings.get("game_language"))
                + " \u00b7 audio " + settings.get("audio_latency");
    }

    static String graphicsSummary(Settings settings) {
        // When frame generation is on, its fixed text replaces the frame rate. A render_res of
        // "game" gets words, and any other value has each "x" replaced by a spaced multiplication
        // sign. The upscaler part is left out when it is "off". Example: preset light, frame_rate
        // "30", render_res "960x540", upscaler "off" gives "Light · 30 fps · 960 × 540".
        String fps = settings.frameGen() ? "30 \u2192 60 generated"
                : valueName("frame_rate", settings.get("frame_rate"));
        String resolution = settings.get("render_res").equals("game") ? "game resolution"
                : settings.get("render_res").replace("x", " \u00d7 ");
        String upscaler = settings.get("upscaler").equals("off") ? ""
                : " \u00b7 " + upscalerName(settings.get("upscaler"));
        return presetName(settings.preset()) + " \u00b7 " + fps + " \u00b7 " + resolution + upscaler;
    }

    static String presetName(String id) {
        // Four preset ids have names, and any other id reads "Custom". presetCaption and
        // presetText switch on the same ids, so adding a preset means updating all three.
        switch (id) {
            case "light" -> {
                return "Light";
            }
            case "balanced" -> {
                return "Balanced";
            }
            case "smooth" -> {
                return "Smooth";
            }
            case "60fps" -> {
                return "60 fps";
            }
            default -> {
                return "Custom";
            }
        }
    }

    static String presetChip(String id) {
        return "Preset: " + presetName(id);
    }

    static String presetCaption(String id) {
        // The numbers in these captions are fixed text that should match what presetText describes
        // for each preset.
        switch (id) {
            case "balanced" -> {
                return "30 fps \u00b7 game size";
            }
            case "smooth" -> {
                return "30 \u2192 60 generated";
            }
            case "60fps" -> {
                return "60 fps \u00b7 game size";
            }
            case "light" -> {
                return "30 fps \u00b7 960 \u00d7 540";
            }
            default -> {
                return "your own mix";
            }
        }
    }

    static String presetText(String id) {
        // The render sizes quoted here match presetCaption for the light preset; the other presets
        // describe their sizes only here.
        switch (id) {
            case "balanced" -> {
                return "The game as it was made: 30 fps at the game's own resolution with full shadows.";
            }
            case "smooth" -> {
                return "The game runs at 30 fps and frame generation adds an in-between picture, "
                        + "so the screen shows 60. The 3D scene is drawn at 1152 \u00d7 648 to leave "
                        + "room for it.";
            }
            case "60fps" -> {
                return "The game itself runs at 60 fps at its own resolution. Needs a fast GPU; "
                        + "busy areas can dip below 60.";
            }
            case "light" -> {
                return "For lighter GPUs: the game runs at 30 fps and draws its 3D scene at "
                        + "960 \u00d7 540 with full shadows. The coolest and longest-lasting choice.";
            }
            default -> {
                return "Your own combination of the options below. Pick a preset to start from "
                        + "one of the tested mixes.";
            }
        }
    }

    static String upscalerName(String id) {
        // The id is compared literal-first, so null is accepted; null, "off" and any unknown id
        // all read "Off".
        if ("fsr".equals(id)) return "FSR 1";
        if ("sgsr".equals(id)) return "Snapdragon GSR";
        return "Off";
    }

    static String shadowRes(String quality) {
        // Only "high" and "medium" are matched; every other quality, including unknown ones, reads
        // as the smallest shadow map.
        if (quality.equals("high")) return "full shadow map";
        if (quality.equals("medium")) return "shadow map 288";
        return "shadow map 256";
    }

    static String languageName(String code) {
        // Each listed code maps to a fixed display name. Any other code is returned unchanged, so
        // a newly added language shows its raw code until a case is added here.
        switch (code) {
            case "auto" -> {
                return "Device language";
            }
            case "de" -> {
                return "Deutsch";
            }
            case "en-US" -> {
                return "English";
            }
            case "es" -> {
                return "Espa\u00f1ol";
            }
            case "fr" -> {
                return "Fran\u00e7ais";
            }
            case "it" -> {
                return "Italiano";
            }
            case "ja" -> {
                return "\u65E5\u672C\u8A9E";
            }
            case "ko" -> {
                return "\uD55C\uAD6D\uC5B4";
            }
            case "nl" -> {
                return "Nederlands";
            }
            case "pt-BR" -> {
                return "Portugu\u00EAs (Brasil)";
            }
            case "ru" -> {
                return "\u0420\u0443\u0441\u0441\u043A\u0438\u0439";
            }
            case "zh-Hans" -> {
                return "\u7B80\u4F53\u4E2D\u6587";
            }
            case "zh-Hant" -> {
                return "\u7E41\u9AD4\u4E2D\u6587";
            }
            default -> {
                return code;
            }
        }
    }

    // Display name of an option's value; unknown options get the value capitalised.
    static String valueName(String option, String value) {
        // Most two-way cases test for one value and treat everything else as the other choice,
        // e.g. for rumble "0" is Off and any other value gets a percent sign ("75" gives "75 %").
        // game_language and upscaler reuse languageName and upscalerName, so each option has one
        // table of names.
        switch (option) {
            case "duo_left" -> {
                return value.equals("powers") ? "Powers" : "Quest details";
            }
            case "gpu_feed" -> {
                return value.equals("on") ? "On" : "Off";
            }
            case "overlay" -> {
                if (value.equals("fps")) return "FPS";
                if (value.equals("full")) return "Full";
                return "Off";
            }
            case "rumble" -> {
                return value.equals("0") ? "Off" : value + " %";
            }
            case "overlay_pos" -> {
                // Only three corners are matched by code, so any other value, including unknown
                // ones, is shown as the bottom-right corner.
                switch (value) {
                    case "bl" -> {
                        return "Bottom left";
                    }
                    case "tl" -> {
                        return "Top left";
                    }
                    case "tr" -> {
                        return "Top right";
                    }
                    default -> {
                        return "Bottom right";
                    }
                }
            }
            case "frame_rate" -> {
                return value.equals("unlimited") ? "Unlimited" : value + " fps";
            }
            case "aa" -> {
                if (value.equals("fxaa")) return "Game (FXAA)";
                if (value.equals("smaa")) return "SMAA";
                return "Off";
            }
            case "buttons" -> {
                return value.equals("xbox") ? "Xbox" : "Nintendo";
            }
            case "frame_gen" -> {
                if (value.equals("lsfg")) return "Lossless Scaling";
                if (value.equals("on")) return "Interpolation";
                return "Off";
            }
            case "render_res" -> {
                return value.equals("game") ? "Game default" : value.replace("x", " \u00d7 ");
            }
            case "game_language" -> {
                return languageName(value);
            }
            case "upscaler" -> {
                return upscalerName(value);
            }
            case "duo_map" -> {
                return value.equals("rotate") ? "Rotate with camera" : "North up";
            }
            default -> {
                // The empty-string guard stops charAt(0) from throwing
                // StringIndexOutOfBoundsException. Otherwise the first character is upper-cased:
                // "medium" gives "Medium".
                if (value.isEmpty()) return value;
                return Character.toUpperCase(value.charAt(0)) + value.substring(1);
            }
        }
    }

    static String optionLabel(String option) {
        // optionLabel, optionHint and optionText switch over the same option keys, so a new option
        // needs a case in all three. Here an unknown key returns the key itself as its label.
        switch (option) {
            case "duo_left" -> {
                return "Left panel";
            }
            case "sharpness_fsr", "sharpness_sgsr" -> {
                return "Sharpness";
            }
            case "native_hud" -> {
                return "Native HUD";
            }
            case "gpu_feed" -> {
                return "Keep the GPU busy";
            }
            case "overlay" -> {
                return "Performance overlay";
            }
            case "motion" -> {
                return "Motion controls";
            }
            case "rumble" -> {
                return "Rumble";
            }
            case "overlay_pos" -> {
                return "Overlay position";
            }
            case "frame_rate" -> {
                return "Frame rate";
            }
            case "latency" -> {
                return "Latency";
            }
            case "aa" -> {
                return "Anti-aliasing";
            }
            case "buttons" -> {
                return "Button layout";
            }
            case "audio_latency" -> {
                return "Audio latency";
            }
            case "frame_gen" -> {
                return "Frame generation";
            }
            case "console_mode" -> {
                return "Console mode";
            }
            case "render_res" -> {
                return "Render resolution";
            }
            case "game_language" -> {
                return "Game language";
            }
            case "second_screen" -> {
                return "Second screen";
            }
            case "upscaler" -> {
                return "Upscaler";
            }
            case "duo_map" -> {
                return "Second screen map";
            }
            case "shadows" -> {
                return "Shadows";
            }
            default -> {
                return option;
            }
        }
    }

    static String optionHint(String option) {
        // Unknown keys get an empty hint, unlike optionLabel, which returns the key.
        switch (option) {
            case "duo_left" -> {
                return "Quest details, or the powers with On/Off switches";
            }
            case "sharpness_fsr", "sharpness_sgsr" -> {
                return "Applies to the upscaler";
            }
            case "native_hud" -> {
                return "Draws menus and text at the panel's own resolution";
            }
            case "gpu_feed" -> {
                return "Feeds work earlier \u00b7 more power and heat";
            }
            case "overlay" -> {
                return "Frame rate and frame time while you play";
            }
            case "motion" -> {
                return "Aiming by tilting the device or controller";
            }
            case "rumble" -> {
                return "Vibration strength \u00b7 Off";
            }
            case "overlay_pos" -> {
                return "Corner of the screen";
            }
            case "frame_rate" -> {
                return "Unlimited varies; best with a high-refresh screen, but may run hotter and use more battery.";
            }
            case "latency" -> {
                return "Responsive \u00b7 Balanced \u00b7 Smoothest";
            }
            case "aa" -> {
                return "Smooths jagged edges";
            }
            case "buttons" -> {
                return "Which face button is the Switch's A";
            }
            case "audio_latency" -> {
                return "Low \u00b7 Balanced \u00b7 Safe";
            }
            case "frame_gen" -> {
                return "Shows an extra picture between two real ones";
            }
            case "console_mode" -> {
                return "Docked uses the game's larger TV resolution";
            }
            case "render_res" -> {
                return "Size of the 3D scene before upscaling";
            }
            case "game_language" -> {
                return "Text and voices in the game";
            }
            case "second_screen" -> {
                return "Map, inventory and shortcuts on the lower display";
            }
            case "upscaler" -> {
                return "Off \u00b7 FSR 1 \u00b7 Snapdragon GSR";
            }
            case "duo_map" -> {
                return "North up, or turning with the camera";
            }
            case "shadows" -> {
                return "Lower saves GPU time in busy areas";
            }
            default -> {
                return "";
            }
        }
    }

    static String optionText(String option) {
        // Long explanations per option key; unknown keys get "". The two sharpness keys share one
        // text, as they do in the label and hint tables.
        switch (option) {
            case "duo_left" -> {
                return "What the panel left of the second screen's minimap shows. Quest details: the main quest and a side quest with the distance to where they lead, then the powers (the Sages in Tears of the Kingdom, the Champions in Breath of the Wild), swiping between them. Powers: only the powers, each with an On/Off switch. In Tears of the Kingdom a switch summons or dismisses the sage, as the game's Key Items menu does. In Breath of the Wild it turns that Champion's power off or on, which the game itself never offers: a power you turn off stays off in that save until you turn it on again there, so use Turn all on before playing the save elsewhere. The switches are not offered yet in either game: they wait for a check on a device. Holding the panel on the second screen changes this for the current game only.";
            }
            case "sharpness_fsr", "sharpness_sgsr" -> {
                return "How much detail the upscaler restores after enlarging the picture. Too high makes edges shimmer.";
            }
            case "native_hud" -> {
                return "Draws the game's menus, map and text at the screen's own resolution instead of enlarging them from the game's size, so text is sharper. Handheld only: docked mode always uses the game's HUD.";
            }
            case "gpu_feed" -> {
                return "Sends smaller batches of work to the GPU earlier and asks Android for clocks that keep up. A little more GPU and CPU clock means more power and heat. On by default on devices where it was measured to help (Snapdragon 8 Elite class); has no effect with frame generation.";
            }
            case "overlay" -> {
                return "A small readout in the corner of the screen. \u201cFPS\u201d shows the frame rate only; \u201cFull\u201d adds frame time, the render and output resolution, the upscaler and a frame-time graph.";
            }
            case "motion" -> {
                return "The game's motion controls (aiming the bow, some puzzles) from the controller's gyroscope when it has one, otherwise from this device's. The game's own options can still turn motion aiming off.";
            }
            case "rumble" -> {
                return "The game's rumble on the controller's motors when it has its own, otherwise on this device's vibration motor. Off gives the game no rumble at all.";
            }
            case "overlay_pos" -> {
                return "Which corner of the screen the performance overlay sits in.";
            }
            case "frame_rate" -> {
                return "How often the game itself updates. 30 fps is what the game was made for. 40 fps is a middle ground: Smoothest on 120 Hz displays; on 60 Hz it is uneven. The app requests 120 Hz but cannot override your display settings. 40, 60 and Unlimited turn frame generation off. 60 fps doubles the work for the processor and GPU; busy areas may drop below it. Unlimited lets the frame rate vary up to the game clock's 120 fps safety ceiling. It may run hotter and use more battery, and is best with a high-refresh screen. The app requests the display's highest supported refresh rate; Android may keep a lower mode.";
            }
            case "latency" -> {
                return "How many finished pictures may wait for the screen. Responsive shows each one as soon as possible; Smoothest keeps one more in reserve to hide uneven frames, at up to one more frame of input delay.";
            }
            case "aa" -> {
                return "Smooths stair-stepped edges. Game (FXAA) is the game's own filter; SMAA finds more edges and keeps textures sharper for a little more GPU time; Off is crispest but shows the steps.";
            }
            case "buttons" -> {
                return "Nintendo: every button does what its label says, so A is A. Xbox: buttons act by position like on a Switch, so the right-hand button is A even though it is labelled B. Choose Xbox for gamepads with Xbox labels.";
            }
            case "audio_latency" -> {
                return "How much sound is queued before it plays. Low reacts fastest; Safe avoids crackling on busy systems and wireless headphones.";
            }
            case "frame_gen" -> {
                return "Draws an in-between picture from two real frames, so the screen updates 60 times a second while the game itself runs at 30. Motion looks smoother; input feels about one frame later. Lossless Scaling makes that picture with the LSFG engine from your own Lossless.dll (import it under Game data); the app does not include it.";
            }
            case "console_mode" -> {
                return "Handheld runs the game as on a Switch held in your hands. Docked makes it believe it is connected to a TV: it draws at its larger docked resolution and needs more GPU time.";
            }
            case "render_res" -> {
                return "The size the game draws its 3D scene at before it is enlarged to fill the screen. Smaller is faster and softer. Game default lets the game choose, as on the console.";
            }
            case "game_language" -> {
                return "The language of the game's text and voices. Device language follows this device's first language when the game has it, and falls back to English otherwise.";
            }
            case "second_screen" -> {
                return "On handhelds with a second display, shows the map, inventory and shortcuts on it while you play. Needs the second-screen art prepared during setup.";
            }
            case "upscaler" -> {
                return "How the picture is enlarged to the screen. FSR 1 is AMD's edge-aware upscaler; Snapdragon GSR is Qualcomm's, made for Adreno GPUs. Off uses plain filtering.";
            }
            case "duo_map" -> {
                return "How the round minimap on the second screen turns. North up keeps north at the top; only your arrow turns. Rotate with camera turns the map so that the way you look is up, like the game's own rotating minimap. In Tears of the Kingdom it turns with Link's facing instead (the camera's direction is not read yet), which matches while he runs. Holding the minimap on the second screen changes it for the current game only.";
            }
            case "shadows" -> {
                return "The resolution of the shadow maps. Lower saves GPU time where many shadows are on screen; their edges get softer and blockier.";
            }
            default -> {
                return "";
            }
        }
    }

    static String buffer(int milliseconds) {
        // Example: buffer(40) gives "40 ms queued".
        return milliseconds + " ms queued";
    }

    static String waiting(int pictures) {
        // Only exactly one picture is singular; 0 gives "0 pictures may wait".
        return pictures == 1 ? "1 picture may wait" : pictures + " pictures may wait";
    }

    static String prepareEstimate(String route) {
        // The route is compared literal-first, so null and unknown routes are accepted and get the
        // combined estimate for both routes. These figures repeat WELCOME_BODY and the
        // ROUTE_*_BODY texts.
        if ("decrypted".equals(route)) {
            return "About 2\u20133 min \u00b7 longer when copying from an SD card";
        }
        if ("containers".equals(route)) {
            return "About 15 min, plus SD-card copy time";
        }
        return "About 2\u20133 min decrypted, or 15 min XCI/NSP, plus SD-card copy time";
    }

    static String routeName(String route) {
        // Same route codes and the same literal-first null handling as prepareEstimate; the
        // fallback text matches STEP_ROUTE_NONE.
        if ("containers".equals(route)) return "Game files and keys";
        if ("decrypted".equals(route)) return "Decrypted dump";
        return "A decrypted dump, or game files and keys";
    }

    static String stage(String stage) {
        // null becomes "" for the switch and is returned as "" from the default. "code" and
        // "exefs" both show as game code, and any unknown stage code is returned unchanged.
        switch (stage == null ? "" : stage) {
            case "companion" -> {
                return "Second-screen art";
            }
            case "code", "exefs" -> {
                return "Game code";
            }
            case "move" -> {
                return "Moving game data";
            }
            case "fonts" -> {
                return "Fonts";
            }
            case "index" -> {
                return "Data index";
            }
            case "romfs" -> {
                return "Game data";
            }
            case "inspect" -> {
                return "Checking files";
            }
            case "shaders" -> {
                return "Shaders";
            }
            default -> {
                return stage == null ? "" : stage;
            }
        }
    }

    static String stageDone(String stage) {
        // Returns null for every stage without a finished note, so callers must check for null
        // before showing it. Unlike stage(), this switch is not guarded, and a null stage throws.
        switch (stage) {
            case "code" -> {
                return "Rewritten for Android and verified";
            }
            case "fonts" -> {
                return "Noto Sans in all six font slots";
            }
            case "index" -> {
                return "Built and verified";
            }
            case "romfs" -> {
                return "Copied and checked block by block";
            }
            default -> {
                return null;
            }
        }
    }

    static String rebuildTitle(String target, boolean rebuilding, boolean outdated) {
        // Any target other than "shaders" is treated as the second-screen art. For the art,
        // outdated takes priority over rebuilding.
        if (target.equals("shaders")) {
            return rebuilding ? "Rebuilding shaders" : "Building shaders";
        }
        if (outdated) return "Updating second-screen art";
        if (rebuilding) return "Rebuilding the second-screen art";
        return "Preparing the second-screen art";
    }

    static String rebuildNote(String target, boolean rebuilding, boolean outdated) {
        // Follows the same target test and the same priority as rebuildTitle, so the title and the
        // note always describe the same case.
        if (target.equals("shaders")) {
            if (rebuilding) {
                return "Rebuilding shaders. The current shaders stay in use until the new seed "
                        + "is complete; cancelling keeps them.";
            }
            return "Building shaders. The game needs them to draw anything; Start game is "
                    + "offered once they are done.";
        }
        if (outdated) {
            return "The second-screen art was made by an earlier version of the app; this "
                    + "version makes it again (item names, icons). Play now stops the update and "
                    + "starts the game with the current art; it is offered again next time.";
        }
        if (rebuilding) {
            return "Rebuilding the second-screen art. Play now stops the rebuild and starts the "
                    + "game with the current art; nothing is lost.";
        }
        return "Preparing the second-screen art. Play without it stops this and starts the "
                + "game; build it later from Game data.";
    }

    static String rebuilt(String target, int variants) {
        // The shader count goes through variants(), giving e.g. "Shaders ready · 12,345 shaders".
        if (target.equals("shaders")) {
            return "Shaders ready \u00b7 " + variants(variants);
        }
        return "Second-screen art ready";
    }

    static String projectText(String url) {
        // Lines are separated by \n. The "Based on" line is added only when url is not exactly
        // ORIGIN_URL, so the fallback from projectUrl leaves it out.
        return "Source code, issues and releases: " + url + "."
                + (url.equals(ORIGIN_URL) ? "" : "\nBased on TotK Native (" + ORIGIN_URL + ").")
                + "\nBuilt on MacNativeGames by upstream-dev and on port-dev's Android port of it.";
    }

    static String projectUrl(String version) {
        // Looks the version up in GameBuild.RELEASES through UpdateRules.release. When that
        // returns null, ORIGIN_URL is used; otherwise the release's repository is returned, and
        // that value then decides in projectText whether the extra line appears.
        UpdateRules.Release release = UpdateRules.release(version, GameBuild.RELEASES);
        if (release == null) {
            return ORIGIN_URL;
        }
        return release.repository;
    }
}
