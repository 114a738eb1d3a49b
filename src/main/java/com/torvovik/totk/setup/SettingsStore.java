package com.torvovik.totk.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.torvovik.totk.companion.PresentationController;

import java.io.IOException;
import java.util.Map;

/** SharedPreferences for the menu plus the settings.env file written from them. */
final class SettingsStore {

    static final String ENV = "settings.env";
    private static final String PREFS = "settings", INITIALIZED = "initialized",
            SKIP_MENU = "skip_menu";

    private SettingsStore() {}

    /** The device's gamepad style property, or "" when it cannot be read. */
    static String controllerStyle() {
        try {
            // SystemProperties is reached by reflection; any failure gives "", which faceButtons
            // treats as not the Xbox style.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, Settings.AYN_STYLE_PROPERTY, "");
            return value instanceof String ? (String) value : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String soc() {
        return Build.SOC_MODEL;
    }

    /** The system's current language in BCP-47, null when none is set. */
    static String locale() {
        LocaleList locales = LocaleList.getDefault();
        return locales.isEmpty() ? null : locales.get(0).toLanguageTag();
    }

    static Settings load(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the first load applies the SoC preset; saving sets INITIALIZED, so later loads read
        // the stored values instead.
        if (!prefs.getBoolean(INITIALIZED, false)) {
            Settings settings = Settings.firstRun(soc());
            save(context, settings);
            return settings;
        }
        // getAll also returns the INITIALIZED and SKIP_MENU booleans; Settings reads only option
        // keys and replaces non-String or invalid values with defaults.
        return new Settings(prefs.getAll(), soc());
    }

    static void save(Context context, Settings settings) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> value : settings.values().entrySet())
            editor.putString(value.getKey(), value.getValue());
        // apply() writes asynchronously; the env file below is built from the in-memory settings,
        // not read back from the preferences.
        editor.putBoolean(INITIALIZED, true).apply();
        // The returned failure reason is not used here, so the preferences stay saved even when
        // the file write fails.
        writeEnv(context, settings);
    }

    /** Whether the menu is skipped at launch (persisted, default true). */
    static void skipMenu(Context context, boolean skip) {
        prefs(context).edit().putBoolean(SKIP_MENU, skip).apply();
    }

    static boolean skipMenu(Context context) {
        return prefs(context).getBoolean(SKIP_MENU, true);
    }

    /** The persisted second-screen choice, as read by PresentationController. */
    static int secondScreen(Context context) {
        return PresentationController.deviceSecondScreen(context);
    }

    static boolean secondaryDisplay(Context context) {
        return secondScreen(context) == 1;
    }

    /**
     * Writes settings.env into the app's files directory.
     * @return null on success, otherwise the failure reason
     */
    static String writeEnv(Context context, Settings settings) {
        try {
            // Must run before env(), which reads the maker and style for the face-button line.
            settings.device(Build.MANUFACTURER, controllerStyle());
            Settings.writeAtomic(context.getFilesDir(), ENV,
                    settings.env(locale(), StorageLocation.envValue(context)));
            return null;
        } catch (IOException | SecurityException e) {
            Log.w("TotkMenu", "settings.env not written", e);
            String message = e.getMessage();
            // A failure never returns null, which callers read as success.
            return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
        }
    }
}
