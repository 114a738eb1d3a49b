package com.torvovik.totk.companion;

import android.view.View;

/** A second-screen UI surface. */
public interface CompanionScreen {
    /**
     * DuoSurfaceView ignores setPage and always reports page -1.
     */
    View view();
    int page();
    void setPage(int page);

    /** Receive the newest game observation. */
    void onGameState(CompanionState state);
}
