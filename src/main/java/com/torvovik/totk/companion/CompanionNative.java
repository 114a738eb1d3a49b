/*
 * Loads the "totk" shared library once and wraps each native entry point in a guard on the shared
 * loaded flag. Each wrapper returns a fixed fallback when the library is absent, and clears loaded
 * if a call throws UnsatisfiedLinkError, so all later calls take the fallback without reaching
 * native code. The static wrappers serve direct callers. The DataSource overrides expose the same
 * natives to code that holds an instance, and return the same values as the interface defaults
 * where those exist.
 */
package com.torvovik.totk.companion;

/** Shared-library boundary required by the companion. */
public final class CompanionNative implements DataSource {
    /**
     * Set by the static initializer and cleared by any wrapper whose native call fails to link,
     * which also disables every other wrapper for the rest of the process.
     */
    private static boolean loaded;
    static {
        try {
            System.loadLibrary("totk");
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
        }
    }
    private static native boolean nativeEnabled();
    private static native void nativePage(int page);
    private static native boolean nativeState(long[] output);
    private static native boolean nativeCoverEnabled();
    private static native String nativeCoverSetting();
    private static native void nativeCoverLog(String message);
    /**
     * Unlike the private natives these four are public, so calling them directly skips the loaded
     * check; the DataSource methods below wrap them with it.
     */
    public static native String snapshot(int page);
    public static native boolean action(int code, int option);
    public static native int request(String kind, String category, int slot,
            String actor, int partition, long nonce);
    public static native String result(int ticket);
    private static native int warriorsLeftHudNative(byte[] rgba, int[] scratch);
    private static native void warriorsMinimapEnableNative(boolean on);
    private static native int warriorsMinimapNative(byte[] rgba, int[] scratch);
    private static native int warriorsMinimapCycleNative();
    private static native int warriorsObjectiveNative(byte[] rgba, int[] scratch);
    private static native int warriorsUiTexNative(byte[] rgba, int[] scratch, boolean force);
    /** Ask native code for the current top-left HUD. */
    public static int warriorsLeftHud(byte[] out, int[] records) {
        // A null buffer or fewer than four record slots returns 0 before native code sees the
        // arrays, the same value as a missing library.
        if (!loaded || out == null || records == null || records.length < 4) {
            return 0;
        }
        try {
            return warriorsLeftHudNative(out, records);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return 0;
        }
    }
    /** Enable or disable the native minimap. */
    public static void warriorsMinimapEnable(boolean enabled) {
        if (!loaded) {
            return;
        }
        try {
            warriorsMinimapEnableNative(enabled);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
        }
    }
    /** Ask native code for the current minimap. */
    public static int warriorsMinimap(byte[] out, int[] records) {
        // The minimap call needs at least five record slots, one more than the other image
        // readers.
        if (!loaded || out == null || records == null || records.length < 5) {
            return 0;
        }
        try {
            return warriorsMinimapNative(out, records);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return 0;
        }
    }
    /** Request the native minimap cycle. */
    public static int warriorsMinimapCycle() {
        if (!loaded) {
            return 0;
        }
        try {
            return warriorsMinimapCycleNative();
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return 0;
        }
    }
    /** Ask native code for the current objective. */
    public static int warriorsObjective(byte[] out, int[] records) {
        if (!loaded || out == null || records == null || records.length < 4) {
            return 0;
        }
        try {
            return warriorsObjectiveNative(out, records);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return 0;
        }
    }
    /** Read one UI texture. */
    public static int warriorsUiTex(byte[] out, int[] records, boolean fresh) {
        if (!loaded || out == null || records == null || records.length < 4) {
            return 0;
        }
        try {
            // The fresh argument is passed as the native force flag.
            return warriorsUiTexNative(out, records, fresh);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return 0;
        }
    }
    private static native void warriorsStreamModeNative(int mode, int slot);
    private static native int warriorsPinNative(int slot, int mode, String label);
    private static native boolean warriorsFireNative(int tier);
    private static native void warriorsAbortNative();
    private static native String warriorsDetailNative(int[] out, float[] map);
    /** Set a direct stream mode. */
    public static void warriorsStreamMode(int mode, int slot) {
        if (loaded) { try { warriorsStreamModeNative(mode, slot); } catch (UnsatisfiedLinkError error) { loaded = false; } }
    }
    @Override public int warriorsPin(int kind, int slot, String name) {
        // -1 matches the DataSource default, so callers see the same result with or without the
        // library.
        if (!loaded) { return -1; }
        try { return warriorsPinNative(kind, slot, name); } catch (UnsatisfiedLinkError error) { loaded = false; return -1; }
    }
    @Override public boolean warriorsFire(int slot) {
        if (!loaded) { return false; }
        try { return warriorsFireNative(slot); } catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }
    @Override public void warriorsAbort() {
        if (!loaded) { return; }
        try { warriorsAbortNative(); } catch (UnsatisfiedLinkError error) { loaded = false; }
    }
    @Override public String warriorsDetail(int[] request, float[] anchor) {
        if (!loaded) { return null; }
        try { return warriorsDetailNative(request, anchor); } catch (UnsatisfiedLinkError error) { loaded = false; return null; }
    }
    /** Checks only the cached native state. */
    public static boolean isEnabled() {
        if (!loaded) { return false; }
        try { return nativeEnabled(); }
        catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }

    /** Display preset for the in-game overlay; without the library a negative request yields 0. */
    public static int setOverlayMode(int requested) {
        if (!loaded) {
            // Without the library a negative request is clamped to 0 and any other value is echoed
            // back, so -2 yields 0 and 3 yields 3.
            return requested < 0 ? 0 : requested;
        }
        try {
            return CompanionNative.overlaySetModeNative(requested);
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            return requested < 0 ? 0 : requested;
        }
    }
    private static native int overlaySetModeNative(int requested);

    /** Like isEnabled, it checks only the cached native state. */
    public static boolean isCoverEnabled() {
        if (!loaded) { return false; }
        try { return nativeCoverEnabled(); }
        catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }
    public static String coverSetting() {
        if (!loaded) { return "unavailable"; }
        try { return nativeCoverSetting(); }
        catch (UnsatisfiedLinkError error) { loaded = false; return "unavailable"; }
    }
    public static boolean logCover(String fact) {
        if (!loaded) { return false; }
        // True only means the native call returned without a link error.
        try { nativeCoverLog(fact); return true; }
        catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }

    @Override public boolean enabled() { return isEnabled(); }
    @Override public void page(int page) {
        if (loaded) { try { nativePage(page); } catch (UnsatisfiedLinkError error) { loaded = false; } }
    }
    @Override public boolean state(long[] output) {
        if (!loaded) { return false; }
        try { return nativeState(output); } catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }
    @Override public String read(int page) {
        // Fallback snapshot with status "unsupported" and seq 0, so readers always get parseable
        // JSON.
        if (!loaded) { return "{\"schema\":1,\"seq\":0,\"status\":\"unsupported\"}"; }
        // loaded is cleared before the retry, so the recursive call takes the fallback branch and
        // recurses only once.
        try { return snapshot(page); } catch (UnsatisfiedLinkError error) { loaded = false; return read(page); }
    }
    @Override public boolean send(int code, int option) {
        if (!loaded) { return false; }
        try { return action(code, option); } catch (UnsatisfiedLinkError error) { loaded = false; return false; }
    }
    @Override public int submit(String kind, String category, int slot,
            String actor, int partition, long nonce) {
        // -3 is the same error the DataSource default submit returns.
        if (!loaded) { return -3; }
        try { return request(kind, category, slot, actor, partition, nonce); }
        catch (UnsatisfiedLinkError error) { loaded = false; return -3; }
    }
    @Override public String outcome(int ticket) {
        if (!loaded) { return null; }
        try { return result(ticket); } catch (UnsatisfiedLinkError error) { loaded = false; return null; }
    }
}
