package com.torvovik.totk.companion;

import android.hardware.display.DeviceProductInfo;
import android.view.Display;

/** Tells a built-in second panel from an external display, by each display's product info. */
final class DisplayClass {
    /** Screen classes: a single screen, a built-in second panel, or only an external display. */
    static final int ONE = 0, BUILT_IN = 1, EXTERNAL = 2;

    private DisplayClass() {
    }

    /** One present display; the sink type is -1 and the PnP id null without product info. */
    static final class Screen {
        final int displayId;
        final boolean eligible;
        final int connectionToSinkType;
        final String manufacturerPnpId;

        Screen(int displayId, boolean eligible, int connectionToSinkType, String manufacturerPnpId) {
            this.displayId = displayId;
            this.eligible = eligible;
            this.connectionToSinkType = connectionToSinkType;
            this.manufacturerPnpId = manufacturerPnpId;
        }
    }

    static int classify(Screen[] screens, String mainPnp) {
        if (select(screens, mainPnp) != Display.INVALID_DISPLAY) return BUILT_IN;
        for (Screen s : screens) if (s.eligible) return EXTERNAL;
        return ONE;
    }

    /** The first eligible built-in panel's display id, or INVALID_DISPLAY when there is none. */
    static int select(Screen[] screens, String mainPnp) {
        for (Screen s : screens) if (s.eligible && builtIn(s, mainPnp)) return s.displayId;
        return Display.INVALID_DISPLAY;
    }

    /**
     * A panel that does not report its connection counts as built in only when it comes from the
     * main display's maker; an unknown maker proves nothing, so it stays external.
     */
    private static boolean builtIn(Screen s, String mainPnp) {
        if (s.connectionToSinkType == DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN) return true;
        return s.connectionToSinkType <= DeviceProductInfo.CONNECTION_TO_SINK_UNKNOWN
                && s.manufacturerPnpId != null && s.manufacturerPnpId.equals(mainPnp);
    }
}
