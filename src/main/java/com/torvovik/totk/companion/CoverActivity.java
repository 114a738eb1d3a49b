package com.torvovik.totk.companion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * A black full-screen window over the panel, in its own task. Only the instance launched with the
 * prepared token on the prepared display stays; any other finishes at once.
 */
public final class CoverActivity extends Activity {
    static final String EXTRA_TOKEN = "com.torvovik.totk.companion.COVER_TOKEN";

    /** Callbacks for the controller, all on the main thread. */
    interface Listener {
        void topResumedChanged(long activeToken, boolean top);
        void attached();
        void finished(long activeToken);
        void refused(long activeToken);
    }

    private static long preparedToken;
    private static int preparedDisplay = -1;
    private static Listener preparedListener;
    private static CoverActivity live;
    private long token;
    private Listener listener;
    private boolean top;

    /** Called before the start, so the new instance can tell it is the expected one. */
    static void prepare(int displayId, long token, Listener l) {
        preparedToken = token;
        preparedDisplay = displayId;
        preparedListener = l;
    }

    /** Finishes the cover with this token, or drops it if it has not arrived yet. */
    static void cancel(long token) {
        if (token == 0) return;
        if (preparedToken == token) preparedToken = 0;
        CoverActivity c = live;
        if (c != null && c.token == token) c.finish();
    }

    static boolean isTopResumed(long token) {
        CoverActivity c = live;
        return token != 0 && c != null && c.token == token && c.top;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        token = getIntent().getLongExtra(EXTRA_TOKEN, 0);
        // A missing or stale token, or a launch that landed on another display, must not cover
        // anything: the start is refused instead.
        if (token == 0 || token != preparedToken || getDisplay().getDisplayId() != preparedDisplay) {
            Listener l = preparedListener;
            finish();
            if (l != null) l.refused(token);
            return;
        }
        listener = preparedListener;
        live = this;
        PresentationController.immersive(getWindow(), false);
        View black = new View(this);
        black.setBackgroundColor(0xFF000000);
        setContentView(black);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) listener.attached();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);
        top = isTopResumed;
        if (listener != null) listener.topResumedChanged(token, isTopResumed);
    }

    @Override
    protected void onDestroy() {
        if (live == this) live = null;
        // A recreated cover keeps its token; only a real finish ends it.
        if (listener != null && isFinishing()) {
            if (preparedToken == token) preparedToken = 0;
            listener.finished(token);
        }
        super.onDestroy();
    }
}
