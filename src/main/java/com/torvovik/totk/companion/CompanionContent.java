/*
 * Decides from compile-time flags whether a companion screen can be shown and which
 * CompanionScreen to build. Both paths need the native library to report enabled first; with
 * WARRIORS set, available answers true at once and create builds the Warriors view, checking DUO
 * before WARRIORS.
 */
package com.torvovik.totk.companion;

import android.content.Context;

/** Chooses the companion UI for this game. */
public final class CompanionContent {
    public static final boolean TABLET_CAN_BE_MISSING = false;
    static final boolean DUO = false;
    static final boolean WARRIORS = true;

    private CompanionContent() {
    }

    public static boolean available(Context context) {
        if (!CompanionNative.isEnabled()) {
            return false;
        }
        if (WARRIORS) {
            return true;
        }
        if (!DUO) {
            return AssetStore.available(context);
        }
        if (!DuoSurfaceView.available()) {
            return false;
        }
        // prepare only starts a background unpack, so true can be returned before the duo assets
        // are on disk.
        DuoSurfaceView.prepare(context);
        return true;
    }

    static CompanionScreen create(Context context, DataSource source, int page) {
        CompanionScreen screen;
        if (DUO) {
            screen = new DuoSurfaceView(context);
        } else if (WARRIORS) {
            screen = new WarriorsCompanionView(context, source);
        } else {
            screen = new CompanionView(context, source);
        }
        screen.setPage(page);
        return screen;
    }
}
