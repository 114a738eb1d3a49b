/*
 * Renders a game companion screen from snapshots that SnapshotPoller pushes through changed() and
 * onGameState(). onDraw shows either a status screen (waiting, loading, unsupported) or one of
 * three pages: adventure, inventory and map. The adventure page becomes a fixed 1240×1080 card
 * when the view's shape allows it. Each draw rebuilds `targets`, the hit rectangles tagged with
 * integer codes, and `buttonRequests`. onTouchEvent picks the topmost target on ACTION_DOWN, and
 * activate() runs its code on ACTION_UP unless the touch turned into a drag. Sizes go through dp()
 * on `unit`, colours are re-read from AssetStore every frame, and Motion supplies fades, page
 * slides and animation timing. `assets` exists only between attach and detach.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionView extends View implements SnapshotPoller.Listener, CompanionScreen {
    private static final int RED = 0xffec4a34;
    private static final int TEAL = 0xff00ffc3;
    private static final int TEAL_TEXT = 0xffa8fbe6;
    private static final int DISC = 0xff1b1a14;
    private static final int PANE = 0x7d000000;
    private static final int HEART_FULL = 0xffe7796b, HEART_EXTRA = 0xffead375, HEART_CRACKED = 0xff462e35;
    /**
     * Logical size of the card drawn by ready(). All card coordinates are in this space and are
     * scaled uniformly by readyScale and offset by readyX/readyY to fit and centre in the view.
     */
    static final float READY_W = 1240f, READY_H = 1080f;
    /**
     * Target codes that activate() dispatches: 0–2 pages, 20/21 map and menu buttons, 30–34 card
     * controls, 100–107 inventory categories, 200–203 map layer tabs and recenter, and CODE_ACTION
     * plus an index into buttonRequests. Item slots use 1000 plus the index, and jumps to an item
     * use CODE_JUMP + category*1000 + selection.
     */
    private static final int CODE_CARD_CLOSE = 33, CODE_MINIMAP = 34;
    private static final int CODE_ACTION = 300, CODE_JUMP = 10000;
    /**
     * Indexed by page number (0 adventure, 1 inventory, 2 map), like PAGE_NAMES, PAGE_SYMBOLS and
     * PAGE_DECOR below.
     */
    private static final String[] PAGE_KEYS = {"adventure", "inventory", "map"};
    /**
     * Layer names as they appear in the player's "layer" field; a map layer tab with code 200+i
     * selects LAYERS[i].
     */
    private static final String[] LAYERS = {"Ground", "Sky", "UnderGround"};
    /**
     * Glyphs drawn when a category icon bitmap is missing, indexed in the same order as
     * Snapshot.CATEGORIES. Indices 0–2 are weapons, bows and shields, which the equipment rows and
     * gear cards also use.
     */
    private static final String[] CATEGORY_SYMBOLS =
        {"⚔", "➶", "◇", "♙", "❋", "♨", "⬡", "✦"};
    private static final String[] CATEGORY_NAMES =
        {"Weapons", "Bows & Arrows", "Shields", "Armor", "Materials", "Food", "Zonai Devices", "Key Items"};
    private static final String[] PAGE_NAMES = {"Adventure", "Inventory", "Map"};
    private static final String[] PAGE_SYMBOLS = {"✥", "▦", "◇"};
    /**
     * Sage ids matched against the "id" of each entry in the snapshot's "sages" array; this order
     * fixes the row and column order on screen.
     */
    private static final String[] SAGE_IDS = {"Wind", "Fire", "Water", "Electric", "Soul"};
    /**
     * Item fields shown in the detail panel, in this display order; itemDetail() skips any field
     * the item lacks.
     */
    private static final String[] ITEM_STATS = {"count", "life", "fuseLife", "heal", "level", "time", "price"};

    /**
     * Each pane value is only ever 0 or 1, flipped by a tap on the pane or by a vertical swipe
     * over it in onTouchEvent.
     */
    private int leftPane, rightPane;   /* which face is showing: hearts/sages, armor/meal */
    private static final int CODE_LEFT_PANE = 30, CODE_RIGHT_PANE = 31;
    private static final int CODE_COMPASS = 32;
    private boolean compassOpen;
    private static final String[] LAYER_ICONS =
        {"layer_ground", "layer_sky", "layer_depths"};
    private static final String[] LAYER_SYMBOLS = {"▱", "☁", "▽"};
    private static final String[] PAGE_DECOR = {"page_adventure", "page_inventory", "page_map"};

    /**
     * Created in onAttachedToWindow and nulled on detach; onDraw draws nothing while it is null.
     */
    private AssetStore assets;

    private final SnapshotPoller poller;
    private final ScaleGestureDetector scaleDetector;
    private MapRenderer map;
    private MapRenderer minimap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    /**
     * Rebuilt on every draw in drawing order. Touch lookup walks it from the end, so a target
     * added later wins where boxes overlap. When the page tabs are drawn they are entries 0–2.
     */
    private final ArrayList<Target> targets = new ArrayList<>();
    /**
     * Latest snapshot from the poller; the waiting placeholder keeps draw code free of null checks
     * before the first update.
     */
    private Snapshot data = Snapshot.waiting();
    private int page;
    private int category;
    /**
     * Vertical scroll of the current page in pixels. Each page draw recomputes scrollMax and
     * clamps scroll into 0..scrollMax.
     */
    private float scroll, scrollMax;
    /**
     * Index into the current category's item list, or -1 for none. The inventory draw resets any
     * out-of-range value to 0 when the list has items.
     */
    private int selection = -1;
    private final RectF content = new RectF();
    private final RectF mapBounds = new RectF();
    /**
     * Screen area of the item detail text, recorded during the inventory draw so that drags
     * starting inside it scroll the detail instead of the grid.
     */
    private final RectF detailBounds = new RectF();
    private float detailScroll, detailScrollMax;
    private float density = getResources().getDisplayMetrics().density;
    private float fontScale;
    /**
     * Pixels per layout unit; textUnit also folds in the user's font scale and is used by text()
     * and wrap().
     */
    private float unit, textUnit;
    private float lastX, lastY, downX, downY;
    private boolean dragging;
    /**
     * Code of the target under the finger at ACTION_DOWN, or -1; it only fires on ACTION_UP if no
     * drag began.
     */
    private int pressed = -1;
    private boolean stale;
    private boolean readyShown;
    /**
     * Set by a jump into the inventory so the next inventory draw scrolls the chosen slot to the
     * middle of the grid; cleared after that draw.
     */
    private boolean revealSelected;
    /**
     * Offset and scale that map card coordinates to view pixels, recomputed at the start of each
     * ready() call.
     */
    private float readyX, readyY, readyScale = 1f;
    /**
     * Screen-space boxes of the two card panes, used to route vertical swipes; emptied while the
     * card ignores input.
     */
    private final RectF leftPaneHit = new RectF(), rightPaneHit = new RectF();
    /**
     * Requests captured for the action buttons drawn this frame; a button's target code is
     * CODE_ACTION plus its index here.
     */
    private final ArrayList<ItemActions.Request> buttonRequests = new ArrayList<>();
    /**
     * Action state read once per draw, so every button and message in a frame reflects the same
     * phase.
     */
    private ItemActions.State actionView;
    private final Motion motion = new Motion();
    private long frameNow;
    private int gameStatus = 0;
    private boolean gameMenu;
    /**
     * Recording of the page being left, played back while the slide animation moves it out.
     */
    private final Picture outgoing = new Picture();
    /** Posted to redraw when the next animation frame is due. */
    private final Runnable frame = this::invalidate;
    private boolean outgoingRecorded;
    private boolean categoryBar;
    /**
     * Tint for category icons, cached and rebuilt only when INK differs from
     * categorySelectedColor.
     */
    private ColorFilter categorySelectedTint;
    private int categorySelectedColor;
    /**
     * Theme colours, reloaded from AssetStore at the start of every onDraw; these initial values
     * match the fallbacks passed there.
     */
    private int INK = 0xffe9e5d5;
    private int MUTED = 0xffaaa997;
    private int GOLD = 0xffdcc08a;
    private int GREEN = 0xff77d7b1;
    private int PANEL = 0xc015211e;
    private int CURSOR = 0xffeee8cc;
    private int BACKGROUND = 0xff0d1a18;
    private int ACCENT_DIM = 0xff405247;

    public CompanionView(Context context, DataSource source) {
        super(context);
        // scaledDensity over density gives the user's font scale; unit starts at density until the
        // first size change computes the real value.
        fontScale = getResources().getDisplayMetrics().scaledDensity / density;
        unit = density;
        textUnit = density * fontScale;
        poller = new SnapshotPoller(source, this);
        setBackgroundColor(0xff0d1a18);
        setFocusable(false);
        setContentDescription("Purah Pad companion: Adventure, Inventory, Map");
        // Pinch zoom is handled only on the map page; returning false elsewhere leaves the gesture
        // unconsumed.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (page != 2 || map == null) return false;
                map.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /**
     * Assets, both renderers and polling exist only while attached. The redraw callback given to
     * AssetStore lets it trigger an invalidate.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        assets = new AssetStore(getContext(), this::invalidate);
        map = new MapRenderer(assets, unit);
        minimap = new MapRenderer(assets, unit);
        poller.start();
    }

    /**
     * Stops polling and drops any pending frame runnable before closing assets, so no callback
     * redraws with a null store.
     */
    @Override protected void onDetachedFromWindow() {
        poller.stop();
        removeCallbacks(frame);
        if (assets != null) {
            assets.close();
            assets = null;
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updatePanelUnit(width, height);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePanelUnit(getWidth(), getHeight());
        invalidate();
    }

    /** Derives the layout unit from the view size and the display density. */
    private void updatePanelUnit(int width, int height) {
        // Density and font scale are re-read here because a configuration change can alter them.
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getDisplayMetrics().scaledDensity / density;
        // The unit is the shorter side divided by 700, kept between 0.55×density and density. A
        // 1080×2000 view at density 2.625 gives 1080/700 = 1.543, inside 1.444..2.625. A 600×400
        // view gives 0.571 and is raised to 1.444.
        float next = Math.max(0.55f * density, Math.min(density, Math.min(width, height) / 700f));
        unit = next;
        textUnit = fontScale * next;
        // The renderers exist only after attach; the minimap also gets the new unit, although
        // ready() swaps in its own value while drawing the card.
        if (map != null) {
            map.setUnit(next);
            minimap.setUnit(unit);
        }
    }

    /**
     * Poller callback. It stores the snapshot, lets Motion choose the view to show, and only while
     * content is shown feeds the life value and the x/z position and heading into the heart and
     * marker animations.
     */
    @Override public void changed(Snapshot next, boolean nextStale) {
        data = next;
        stale = nextStale;
        long now = SystemClock.uptimeMillis();
        motion.show(Motion.view(next.status, nextStale, gameStatus), now);
        if (motion.view() == Motion.CONTENT) {
            if (next.player.has("life")) motion.life(next.player.optInt("life"), now);
            motion.target(next.coordinate(0), next.coordinate(2), next.player.optDouble("heading", Double.NaN), now);
        }
        // Keeps the accessibility description in step with status, staleness and current page.
        setContentDescription("Purah Pad, " + next.status + (nextStale ? ", loading; last known data" : "")
            + ", " + PAGE_NAMES[page]);
        invalidate();
    }

    /** Updates the shown view when the game's status or menu state changes. */
    @Override public void onGameState(CompanionState state) {
        // Ignores updates that change neither status nor menu flag, so repeated states cause no
        // redraw.
        if (state.status == gameStatus && state.menuOpen == gameMenu) return;
        gameStatus = state.status;
        gameMenu = state.menuOpen;
        motion.show(Motion.view(data.status, stale, gameStatus), SystemClock.uptimeMillis());
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn between detach and the next attach, while assets is null.
        if (assets == null) return;
        // Targets and button requests are rebuilt by the page drawing below, so last frame's boxes
        // and requests never linger.
        targets.clear();
        buttonRequests.clear();
        actionView = poller.actions.state();
        frameNow = SystemClock.uptimeMillis();
        INK = assets.color("text", 0xffe9e5d5);
        MUTED = assets.color("textDim", 0xffaaa997);
        GOLD = assets.color("gold", 0xffdcc08a);
        GREEN = assets.color("accent", 0xff77d7b1);
        PANEL = assets.color("panel", 0xc015211e);
        CURSOR = assets.color("cursor", 0xffeee8cc);
        BACKGROUND = assets.color("background", 0xff0d1a18);
        ACCENT_DIM = assets.color("accentDim", 0xff405247);
        float width = getWidth(), height = getHeight();
        // Compact screens under 400 layout units tall get a 10-unit margin instead of 22.
        float margin = dp(height < dp(400) ? 10 : 22), header = dp(52);
        paint.setColor(BACKGROUND);
        canvas.drawRect(0, 0, width, height, paint);
        assets.decor(canvas, "background", rect(0, 0, width, height), unit);
        assets.decor(canvas, "background_pattern", rect(0, 0, width, height), unit);
        assets.decor(canvas, "vignette", rect(0, 0, width, height), unit);
        // The card layout replaces the adventure page only when content is shown and the view's
        // shape passes readyLayout().
        readyShown = page == 0 && motion.view() == Motion.CONTENT && readyLayout(getWidth(), getHeight());
        if (!readyShown) {
            // Corner decorations are min(24% of width, 45% of height) wide, with heights from each
            // image's aspect ratio. For a 1000×800 view, deco is 240 and the left one is 240/0.9 ≈
            // 267 tall when the default aspect is used.
            float deco = Math.min(width * 0.24f, height * 0.45f),
                leftH = deco / assets.decorAspect("deco_left", 0.9f),
                rightH = deco / assets.decorAspect("deco_right", 0.7f);
            assets.decor(canvas, "deco_left", rect(0, height - leftH, deco, height), unit);
            assets.decor(canvas, "deco_right", rect(width - deco, height - rightH, width, height), unit);
            assets.decor(canvas, "footer", rect(margin, height - dp(1), width - margin, height), unit);
        }
        float alpha = motion.fade(frameNow);
        // Status screens skip tabs and pages. They clear scrollMax and the recorded outgoing page
        // so a later slide cannot replay an old picture, then still schedule frames for the
        // loading animation.
        if (motion.view() != Motion.CONTENT) {
            content.set(margin, margin, width - margin, height - margin);
            // An offscreen layer is only needed to apply partial alpha during a fade; at full
            // opacity a plain save is enough.
            int layer = alpha < 1 ? canvas.saveLayerAlpha(0, 0, width, height, Math.round(alpha * 255)) : canvas.save();
            if (content.height() > 0) stateView(canvas, motion.view());
            canvas.restoreToCount(layer);
            scrollMax = 0;
            outgoingRecorded = false;
            schedule();
            return;
        }
        if (readyShown) content.set(0, 0, width, height);
        else {
            // Three page tabs, each at most 128 units wide or a third of the inner width, centred
            // horizontally.
            float gap = dp(6), tabWidth = Math.min(dp(128), (width - margin * 2) / 3f),
                tabStart = (width - tabWidth * 3) / 2f;
            for (int i = 0; i < 3; i++) {
                tab(canvas, assets.pageIcon(PAGE_KEYS[i]), PAGE_SYMBOLS[i], rect(tabStart + tabWidth * i, gap, tabStart + tabWidth * (i + 1), gap + header), i, page == i);
            }
            if (!assets.decor(canvas, "header_line", rect(margin, dp(64), width - margin, dp(65)), unit))
                divider(canvas, margin, width - margin, dp(64));
            // Page content starts below the tab row and header line.
            content.set(margin, dp(78), width - margin, height - dp(22));
        }
        if (content.height() <= 0) return;
        int layer = alpha < 1 ? canvas.saveLayerAlpha(content, Math.round(alpha * 255)) : canvas.save();
        canvas.clipRect(content);
        float progress = motion.slide(frameNow);
        // During a slide the recorded old page moves out by progress × width while the new page
        // comes in from the other side. At progress 0.25 the old page is shifted by
        // -0.25×direction and the new one by 0.75×direction.
        if (progress < 1 && outgoingRecorded) {
            float direction = content.width() * motion.slideDirection();
            canvas.save();
            canvas.translate(-direction * progress, 0);
            canvas.drawPicture(outgoing);
            canvas.restore();
            canvas.translate(direction * (1 - progress), 0);
        } else outgoingRecorded = false;
        drawPage(canvas, page);
        canvas.restoreToCount(layer);
        schedule();
    }

    /**
     * The card check is repeated here because setPage() also calls this method to record the page
     * being left.
     */
    private void drawPage(Canvas canvas, int index) {
        if (index == 0) {
            if (readyLayout(getWidth(), getHeight())) ready(canvas);
            else adventure(canvas);
        }
        else if (index == 1) inventory(canvas);
        else fullMap(canvas);
    }

    /**
     * Hearts animate only on the adventure page and the map marker on any page but the inventory.
     * Motion returns 0 for the next display frame, a positive delay in milliseconds, or a negative
     * value when no redraw is due.
     */
    private void schedule() {
        boolean contentShown = motion.view() == Motion.CONTENT,
            animateHearts = contentShown && page == 0,
            animateMap = contentShown && page != 1;
        long next = motion.nextFrame(frameNow, animateHearts, animateMap);
        // Only one delayed frame is kept pending at a time.
        removeCallbacks(frame);
        if (next == 0) postInvalidateOnAnimation();
        else if (next > 0) postDelayed(frame, next);
    }

    private void stateView(Canvas canvas, int view) {
        boolean unsupported = view == Motion.UNSUPPORTED, loading = view == Motion.LOADING;
        // "Starting" is shown while loading and the snapshot status is not "ready"; otherwise
        // loading reads "Loading".
        boolean waking = loading && !"ready".equals(data.status);
        String title = unsupported ? "Unsupported game build"
            : loading ? (waking ? "Starting" : "Loading")
            : "Waiting for a save";
        String body = unsupported ? "The companion cannot read this game version. Your game remains on the main screen."
            : waking ? "Starting the adventure. Load a save on the main screen to connect your Purah Pad."
            : loading ? "Your Purah Pad returns as soon as the game is back."
            : "Choose Continue or load a save on the main screen. Your inventory and map will appear here.";
        float width = Math.min(content.width() - dp(48), dp(500)),
            x = content.centerX() - width / 2,
            markHeight = loading ? dp(52) : 0;
        // Under 400 layout units tall a compact layout is used: a small spinner beside the title
        // and a shorter body for the waiting case.
        if (getHeight() < dp(400)) {
            if (loading) loadingMark(canvas, x + dp(14), content.top + dp(28), dp(10));
            text(canvas, title, x + (loading ? dp(36) : 0), content.top + dp(35), 20, INK, width - (loading ? dp(36) : 0));
            String compactBody = unsupported || loading
                ? body : "Load a supported save on the main screen to connect the companion.";
            wrap(canvas, compactBody, x, content.top + dp(48), width, 13, MUTED, 3);
            return;
        }
        // The title block is vertically centred, shifted up by half the spinner height while
        // loading.
        float titleTop = content.centerY() - dp(20) - markHeight / 2;
        Bitmap logo = assets.ui("logo");
        if (logo != null) {
            // The logo keeps its aspect ratio within the width and height caps. An 800×200 logo
            // with caps 380 and 160 gets height min(160, 380×200/800 = 95) = 95 and width 380.
            float maxWidth = Math.min(width, dp(380)),
                maxHeight = Math.min(dp(160), titleTop - content.top),
                naturalWidth = logo.getWidth(), naturalHeight = logo.getHeight(),
                logoHeight = Math.min(maxHeight, maxWidth * naturalHeight / naturalWidth),
                logoWidth = naturalWidth * logoHeight / naturalHeight;
            paint.setColor(0xffffffff);
            canvas.drawBitmap(logo, null, rect(content.centerX() - logoWidth / 2, titleTop - logoHeight,
                content.centerX() + logoWidth / 2, titleTop), paint);
        } else {
            text(canvas, "THE LEGEND OF ZELDA", x, titleTop - dp(22), 15, GOLD, width);
            text(canvas, "TEARS OF THE KINGDOM", x, titleTop + dp(10), 25, INK, width);
        }
        if (loading) {
            loadingMark(canvas, content.centerX(), titleTop + dp(48), dp(16));
            titleTop += markHeight;
        }
        assets.decor(canvas, "title_plate",
            rect(x - dp(12), titleTop + dp(32), x + width + dp(12), titleTop + dp(78)), unit);
        text(canvas, title, x, titleTop + dp(62), 23, INK, width);
        wrap(canvas, body, x, titleTop + dp(82), width, 15, MUTED, 4);
    }

    private void loadingMark(Canvas canvas, float centerX, float top, float radius) {
        // Dots sit on a circle starting at the top. Each dot's alpha drops by 36 for every step it
        // trails the current step, down to a floor of 40, and the current dot is drawn larger. A
        // dot three steps behind gets alpha 255 − 108 = 147.
        int step = Motion.loadingStep(frameNow);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < Motion.LOADING_STEPS; i++) {
            int distance = Math.floorMod(step - i, Motion.LOADING_STEPS);
            double angle = Math.PI * 2 * i / Motion.LOADING_STEPS - Math.PI / 2;
            // Masking with 0x00ffffff keeps GOLD's RGB and replaces its alpha with the computed
            // value.
            paint.setColor(GOLD & 0x00ffffff | (Math.max(40, 255 - distance * 36) << 24));
            canvas.drawCircle(centerX + (float) Math.cos(angle) * radius, top + (float) Math.sin(angle) * radius,
                radius * (distance == 0 ? 0.2f : 0.15f), paint);
        }
    }

    /** Draws the fixed-size Purah Pad card, scaled to fit the view. */
    private void ready(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // The card scales uniformly to fit. A 1920×1080 view gives scale min(1.548, 1) = 1, readyX
        // = (1920 − 1240)/2 = 340 and readyY = 0.
        readyScale = Math.min(width / READY_W, height / READY_H);
        readyX = (width - READY_W * readyScale) / 2;
        readyY = (height - READY_H * readyScale) / 2;
        scrollMax = 0;
        scroll = 0;
        // Remembers where this card's targets start so they can be removed again if the game is
        // busy.
        int firstTarget = targets.size();
        JSONObject actionState = Snapshot.object(data.root, "actionState");
        // A cutscene is an "event" reason in actionState, and the pause menu only counts outside a
        // cutscene.
        boolean cutscene = "event".equals(actionState.optString("reason", ""));
        boolean menuOpen = !cutscene && (gameMenu || actionState.optBoolean("pauseMenu"));
        String layer = data.player.optString("layer", "Ground");
        canvas.save();
        canvas.translate(readyX, readyY);
        canvas.scale(readyScale, readyScale, 0, 0);
        disc(canvas, 620, 464, 404, 0xff12110c);
        // The minimap is temporarily drawn round with a fixed unit in card space, then restored so
        // the adventure page draws it normally.
        minimap.setUnit(3.2f);
        minimap.round = true;
        marker(minimap);
        minimap.draw(canvas, rect(220, 64, 1020, 864), data, true);
        minimap.round = false;
        minimap.setUnit(unit);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(0x80000000);
        canvas.drawCircle(620, 464, 407, paint);
        paint.setStrokeWidth(3);
        paint.setColor((INK & 0x00ffffff) | 0xc0000000);
        canvas.drawCircle(620, 464, 401, paint);
        paint.setStyle(Paint.Style.FILL);
        // Tapping the central square of the map disc opens the full map page.
        hit(320, 164, 920, 764, CODE_MINIMAP);
        disc(canvas, 620, 66, 28, DISC);
        label(canvas, "N", 620, 77, 30, INK, Paint.Align.CENTER, 0);
        JSONObject player = data.player;
        dial(canvas, 300, 82, assets.ui("poe"), "◈",
            player.has("poes") ? number(player, "poes") : "—", "");
        dial(canvas, 940, 82, assets.ui("stamina_ring"), "◯",
            capacity(player, "maxStamina"), extraCapacity(player, "extraStamina"));
        // Finds the nearest lightroot in the Depths or the nearest shrine elsewhere; the
        // lower-left dial shows its distance and opens the compass card.
        Waypoint point = nearest(layer);
        dial(canvas, 300, 829, assets.ui("UnderGround".equals(layer) ? "marker_lightroot" : "marker_shrine"), "◇",
            point != null ? distance(point.distance) : "—", "");
        hit(252, 781, 348, 877, CODE_COMPASS);
        dial(canvas, 940, 829, assets.ui("battery"), "▭",
            capacity(player, "maxEnergy"), extraCapacity(player, "extraEnergy"));
        JSONObject pouch = Snapshot.object(data.root, "pouch");
        JSONArray weapons = Snapshot.array(pouch, "weapons"),
            bows = Snapshot.array(pouch, "bows"),
            shields = Snapshot.array(pouch, "shields"),
            arrows = Snapshot.array(pouch, "arrows");
        int weapon = equippedIndex(weapons), bow = equippedIndex(bows),
            shield = equippedIndex(shields);
        // Each gear card jumps to its category in the inventory. With nothing equipped, jump()
        // encodes selection 999, which the inventory draw treats as out of range and replaces with
        // the first item.
        gearCard(canvas, 16, 16, shields, shield, "Shield", "cat_shields", true, false, jump(2, shield));
        gearCard(canvas, 1040, 16, bows, bow, "Bow", "cat_bows", true, false, jump(1, bow));
        gearCard(canvas, 1040, 872, weapons, weapon, "Weapon", "cat_weapons", false, true, jump(0, weapon));
        String ability = player.optString("ability", "None");
        cardFrame(canvas, 16, 872);
        Bitmap abilityIcon = assets.ui("ability_" + ability);
        if (abilityIcon != null) image(canvas, abilityIcon, 60, 900, 156, 996, 255);
        else label(canvas, "✥", 108, 970, 60, MUTED, Paint.Align.CENTER, 0);
        label(canvas, assets.label("abilities", ability, abilityName(ability)), 108, 1036, 26, INK,
            Paint.Align.CENTER, 168);
        int arrowIndex = equippedIndex(arrows);
        // With no equipped arrow, the first arrow entry stands in.
        if (arrowIndex < 0 && arrows.length() > 0) arrowIndex = 0;
        drop(canvas, 1132, 300, true);
        JSONObject arrow = arrows.optJSONObject(Math.max(0, arrowIndex));
        if (arrow != null) {
            image(canvas, assets.icon(arrow.optString("name")), 1092, 244, 1172, 324, 255);
            numeral(canvas, "×" + number(arrow, "count"), 1132, 358, 30, INK);
            // The arrow is addressed as index bows.length() + arrowIndex in category 1, so arrows
            // count after all bows.
            hit(1048, 206, 1216, 394, jump(1, bows.length() + arrowIndex));
        } else label(canvas, "No arrows", 1132, 310, 22, MUTED, Paint.Align.CENTER, 136);
        drop(canvas, 1132, 776, false);
        // Math.max keeps the read in range when nothing is equipped. The fuse is still forced
        // empty in that case by the weapon >= 0 check.
        JSONObject weaponItem = weapons.optJSONObject(Math.max(0, weapon));
        String fuse = weapon >= 0 && weaponItem != null ? weaponItem.optString("fuse", "") : "";
        // optString returns the text "null" for a JSON null, so that value also counts as no fuse.
        boolean hasFuse = !fuse.isEmpty() && !"null".equals(fuse);
        /* The word sits above the fuse icon. */
        label(canvas, "Fuse", 1132, 734, 20, MUTED, Paint.Align.CENTER, 0);
        if (hasFuse) {
            image(canvas, assets.icon(fuse), 1100, 742, 1164, 806, 255);
            if (weaponItem.has("fuseLife")) numeral(canvas, number(weaponItem, "fuseLife"), 1132, 836, 26, INK);
            hit(1048, 686, 1216, 874, jump(0, weapon));
        } else {
            image(canvas, assets.ui("ability_OneTouchBond"), 1108, 750, 1156, 798, 80);
            label(canvas, "None", 1132, 830, 20, MUTED, Paint.Align.CENTER, 0);
        }
        int life = player.optInt("life", -1), maxLife = player.optInt("maxLife", -1);
        // Critical only when maxLife is present; lowHearts works in quarter hearts.
        boolean critical = player.has("maxLife") && lowHearts(life, maxLife);
        paint.setColor(PANE);
        canvas.drawRect(16, 232, 200, 700, paint);
        // The pane's edge stripe turns red only when the hearts face is showing and life is
        // critical.
        paint.setColor(leftPane == 0 && critical ? RED : TEAL);
        canvas.drawRect(16, 232, 22, 700, paint);
        pagerDots(canvas, 206, 252, leftPane);
        if (leftPane == 0) heartsPane(canvas, critical);
        else sagesPane(canvas);
        // The pane is both a tap target that flips its face and, through leftPaneHit, a swipe
        // region in view coordinates.
        hit(16, 232, 200, 700, CODE_LEFT_PANE);
        onScreen(leftPaneHit, 16, 232, 200, 700);

        image(canvas, assets.ui("rupee"), 90, 720, 126, 776, 255);
        // image() draws nothing for a missing bitmap, so the rupee glyph is drawn in that case.
        if (assets.ui("rupee") == null) label(canvas, "◆", 108, 764, 40, GREEN, Paint.Align.CENTER, 0);
        numeral(canvas, number(player, "rupees"), 108, 830, 36, INK);
        paint.setColor(PANE);
        canvas.drawRect(1032, 422, 1224, 658, paint);
        paint.setColor(TEAL);
        canvas.drawRect(1218, 482, 1224, 658, paint);
        // The level title plate uses decor scale 1.5 in card space; a plain dark rectangle is
        // drawn if the decor is not available.
        if (!assets.decor(canvas, "title_plate", rect(1044, 428, 1216, 478), 1.5f)) {
            paint.setColor(0xff15140f);
            canvas.drawRect(1044, 428, 1216, 478, paint);
        }
        String levelName = "UnderGround".equals(layer) ? "Depths" : "Sky".equals(layer) ? "Sky" : "Surface";
        label(canvas, levelName, 1130, 464, 30, TEAL_TEXT, Paint.Align.CENTER, 160);
        paint.setColor((INK & 0x00ffffff) | 0x50000000);
        canvas.drawRect(1048, 482, 1208, 483, paint);
        pagerDots(canvas, 1016, 604, rightPane);
        if (rightPane == 0) armorPane(canvas);
        else mealPane(canvas);
        hit(1032, 422, 1224, 658, CODE_RIGHT_PANE);
        onScreen(rightPaneHit, 1032, 422, 1224, 658);

        label(canvas, coordinates(), 620, 914, 28, INK, Paint.Align.CENTER, 760);
        paint.setColor((INK & 0x00ffffff) | 0x50000000);
        canvas.drawRect(216, 944, 1024, 945, paint);
        commandBar(canvas);
        if (compassOpen && !cutscene && !menuOpen) compassCard(canvas, layer, point);
        // While a cutscene plays or the menu is open, the card is dimmed and every target it added
        // is removed. When the menu is open, a banner is shown and the command bar is drawn again
        // on top, which also adds its four targets back.
        if (cutscene || menuOpen) {
            /* The card stays visible but does not take input while the game is busy. */
            targets.subList(firstTarget, targets.size()).clear();
            leftPaneHit.set(0, 0, 0, 0);
            rightPaneHit.set(0, 0, 0, 0);
            paint.setColor(0x90000000);
            canvas.drawRect(0, 0, READY_W, READY_H, paint);
            if (menuOpen) {
                paint.setColor(0xf0000000);
                canvas.drawRect(0, 424, READY_W, 504, paint);
                paint.setColor(INK);
                canvas.drawRect(0, 424, READY_W, 427, paint);
                canvas.drawRect(0, 501, READY_W, 504, paint);
                label(canvas, "Purah Pad open on the main screen", 620, 475, 32, 0xfffffee4, Paint.Align.CENTER, 1100);
                commandBar(canvas);
            }
        }
        canvas.restore();
    }

    private void dial(Canvas canvas, float centerX, float centerY, Bitmap symbol,
                      String fallback, String value, String extra) {
        // Dial layout: a 41-unit disc holding the icon or fallback glyph, the value 76 units below
        // the centre and any extra capacity in gold 28 units lower still.
        disc(canvas, centerX, centerY, 41, DISC);
        if (symbol != null) image(canvas, symbol, centerX - 28, centerY - 28, centerX + 28, centerY + 28, 255);
        else label(canvas, fallback, centerX, centerY + 12, 34, MUTED, Paint.Align.CENTER, 0);
        numeral(canvas, value, centerX, centerY + 76, 34, INK);
        numeral(canvas, extra, centerX, centerY + 104, 24, GOLD);
    }

    private void disc(Canvas canvas, float centerX, float centerY, float radius, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor((INK & 0x00ffffff) | 0x99000000);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Outlined text centred on centerX: a translucent black stroke of width size/7 is drawn first
     * and the fill on top. The size is used raw because it runs in scaled card space.
     */
    private void numeral(Canvas canvas, String value, float centerX, float baseline, float size, int color) {
        if (value == null || value.isEmpty()) return;
        paint.setTypeface(assets.typeface(value));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float left = centerX - paint.measureText(value) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 7);
        paint.setColor(0xc0000000);
        canvas.drawText(value, left, baseline, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(value, left, baseline, paint);
    }

    private String coordinates() {
        // Shown as signed whole numbers in the root locale; -1234.6 becomes "-1235". Any
        // non-finite axis shows the unavailable text instead.
        double x = data.coordinate(0), y = data.coordinate(1), z = data.coordinate(2);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return "Position unavailable";
        return String.format(Locale.ROOT, "%+.0f  %+.0f  %+.0f", x, y, z);
    }

    /**
     * Maps a card rectangle to view pixels. With readyX 340, readyY 0 and scale 1, (16, 232)
     * becomes (356, 232).
     */
    private void onScreen(RectF out, float left, float top, float right, float bottom) {
        out.set(readyX + left * readyScale, readyY + top * readyScale,
            readyX + right * readyScale, readyY + bottom * readyScale);
    }

    /**
     * Card targets are stored in view coordinates because touch events arrive unscaled.
     */
    private void hit(float left, float top, float right, float bottom, int code) {
        RectF bounds = new RectF();
        onScreen(bounds, left, top, right, bottom);
        targets.add(new Target(bounds, code));
    }

    /**
     * Full scale for a durability bar: the item's own maxLife if present, else the largest "life"
     * in its list, never below 1.
     */
    private static double durabilityScale(JSONArray items, JSONObject selected) {
        if (selected.has("maxLife")) return selected.optDouble("maxLife", 1);
        double maximum = 1;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) maximum = Math.max(maximum, item.optDouble("life", 0));
        }
        return maximum;
    }

    /** Formats seconds as minutes and seconds. */
    private static String duration(double time) {
        // Negative or fractional seconds are truncated toward zero and clamped; 125.7 gives
        // "02:05".
        long seconds = Math.max(0, (long) time);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A short connector line leaves the disc upward (from y−72 to y−92) or downward (from y+72 to
     * y+96), then a 72-unit disc is drawn over its base.
     */
    private void drop(Canvas canvas, float x, float y, boolean up) {
        paint.setColor((INK & 0x00ffffff) | 0x50000000);
        paint.setStrokeWidth(3);
        canvas.drawLine(x, up ? y - 72 : y + 72, x, up ? y - 92 : y + 96, paint);
        disc(canvas, x, y, 72, 0xe01b1a14);
    }

    static boolean lowHearts(int life, int maxLife) {
        // Life counts quarter hearts, and the threshold is the larger of 4 quarters or a quarter
        // of maxLife rounded up. For maxLife 40, (40+3)/4 = 10, so life 10 or less is low. For
        // maxLife 12 the threshold is 4.
        return life >= 0 && maxLife > 0 && life <= Math.max(4, (maxLife + 3) / 4);
    }

    /**
     * Uses the animated marker position and heading from Motion, or hides the marker when no
     * position has been seen.
     */
    private void marker(MapRenderer renderer) {
        if (motion.markerKnown())
            renderer.marker(motion.markerX(frameNow), motion.markerZ(frameNow), motion.heading(frameNow));
        else renderer.noMarker();
    }

    private Waypoint nearest(String layer) {
        // The distance uses only x and z; a non-finite position means there is no nearest
        // waypoint.
        double x = data.coordinate(0), z = data.coordinate(2);
        if (!Double.isFinite(x) || !Double.isFinite(z)) return null;
        String type = "UnderGround".equals(layer) ? "lightroot" : "shrine";
        Waypoint best = null;
        JSONArray markers = assets.markers;
        for (int i = 0; i < markers.length(); i++) {
            JSONObject marker = markers.optJSONObject(i);
            // Markers without a "layer" field match any layer, because the default passed to
            // optString is the layer being searched.
            if (marker == null || !type.equals(marker.optString("type", ""))
                || !layer.equals(marker.optString("layer", layer))) continue;
            double dx = marker.optDouble("x", Double.NaN) - x,
                dz = marker.optDouble("z", Double.NaN) - z,
                distance = Math.hypot(dx, dz);
            if (Double.isFinite(distance) && (best == null || distance < best.distance)) {
                if (best == null) best = new Waypoint();
                best.distance = distance;
                // Bearing in degrees: 0 when the marker lies toward decreasing z and 90 toward
                // increasing x. compassCard draws that bearing as up and right on screen.
                best.bearing = Math.toDegrees(Math.atan2(dx, -dz));
                best.label = marker.optString("label", "");
            }
        }
        return best;
    }

    /**
     * Under 1000 the value is rounded to whole metres (742.3 gives "742 m"); otherwise it is shown
     * with one decimal in km (1530 gives "1.5 km").
     */
    private static String distance(double meters) {
        return meters < 1000 ? Math.round(meters) + " m"
            : String.format(Locale.ROOT, "%.1f km", meters / 1000);
    }

    /**
     * The arrow is a four-point path: the tip is 84 units along the bearing, the wings are 34
     * units sideways and 44 back, and the notch is 22 back, all around the disc centre.
     */
    private void compassCard(Canvas canvas, String layer, Waypoint point) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xd8000000);
        canvas.drawCircle(620, 464, 400, paint);
        String name = "UnderGround".equals(layer) ? "Nearest Lightroot" : "Nearest shrine";
        label(canvas, name, 620, 330, 30, 0xffbba778, Paint.Align.CENTER, 560);
        if (point == null) label(canvas, "Not known here", 620, 474, 30, MUTED, Paint.Align.CENTER, 560);
        else {
            label(canvas, assets.label("places", point.label, ""), 620, 376, 32, INK,
                Paint.Align.CENTER, 600);
            double angle = Math.toRadians(point.bearing);
            float dx = (float) Math.sin(angle), dy = (float) -Math.cos(angle);
            path.reset();
            path.moveTo(620 + dx * 84, 464 + dy * 84);
            path.lineTo(620 - dy * 34 - dx * 44, 464 + dx * 34 - dy * 44);
            path.lineTo(620 - dx * 22, 464 - dy * 22);
            path.lineTo(620 + dy * 34 - dx * 44, 464 - dx * 34 - dy * 44);
            path.close();
            paint.setColor(TEAL);
            canvas.drawPath(path, paint);
            numeral(canvas, distance(point.distance), 620, 610, 44, INK);
        }
        label(canvas, "Tap to close", 620, 680, 22, MUTED, Paint.Align.CENTER, 0);
        // Added after the minimap target over the same square, so the reverse search in
        // onTouchEvent closes the card instead of opening the map.
        hit(220, 64, 1020, 864, CODE_CARD_CLOSE);
    }

    /**
     * Four 172-unit boxes at a 188-unit pitch. Codes 1 and 2 switch pages; 20 and 21 are sent to
     * the game through activate(). The page buttons are drawn brighter.
     */
    private void commandBar(Canvas canvas) {
        String[] labels = {"Inventory", "Map", "− Map", "+ Menu"};
        int[] codes = {1, 2, 20, 21};
        for (int i = 0; i < labels.length; i++) {
            float left = 252 + i * 188, right = left + 172;
            RectF box = rect(left, 956, right, 1060);
            if (!assets.decor(canvas, "tab", box, 1.5f)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff15140f);
                canvas.drawRect(box, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor((INK & 0x00ffffff) | (i < 2 ? 0x90000000 : 0x50000000));
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.FILL);
            label(canvas, labels[i], left + 86, 1019, 30, i < 2 ? INK : MUTED,
                Paint.Align.CENTER, 160);
            hit(left, 956, right, 1060, codes[i]);
        }
    }

    private void cardFrame(Canvas canvas, float left, float top) {
        RectF rect = rect(left, top, left + 184, top + 192);
        if (!assets.decor(canvas, "slot", rect, 1.5f)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xd0121110);
            canvas.drawRect(rect, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor((INK & 0x00ffffff) | 0x50000000);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * "large" moves the icon down and the durability bar to the top. "breaking" swaps the name for
     * a warning once durability is under 5.
     */
    private void gearCard(Canvas canvas, float left, float top, JSONArray list, int index,
                          String empty, String icon, boolean large, boolean breaking, int code) {
        cardFrame(canvas, left, top);
        JSONObject item = index < 0 ? null : list.optJSONObject(index);
        float center = left + 92, iconTop = top + (large ? 34 : 16);
        if (item == null) {
            image(canvas, assets.ui(icon), center - 32, top + 50, center + 32, top + 114, 96);
            label(canvas, empty, center, top + 156, 24, MUTED, Paint.Align.CENTER, 168);
        } else {
            String name = item.optString("name");
            Bitmap smallIcon = assets.icon(name);
            if (smallIcon != null) image(canvas, smallIcon, center - 44, iconTop, center + 44,
                iconTop + 88, 255);
            else label(canvas, "◇", center, iconTop + 64, 56, GOLD, Paint.Align.CENTER, 0);
            double life = item.optDouble("life", Double.NaN);
            boolean warn = Double.isFinite(life) && life < 5;
            if (Double.isFinite(life)) bar(canvas, left + 16, top + (large ? 16 : 172), 152, life,
                durabilityScale(list, item), warn ? RED : INK);
            if (breaking && warn) label(canvas, "Breaking!", center, iconTop + 122, 28, 0xffff4530,
                Paint.Align.CENTER, 168);
            else twoLines(canvas, assets.itemName(name), center, iconTop + 116, 168, 22, INK);
        }
        hit(left, top, left + 184, top + 192, code);
    }

    /**
     * Fill fraction is value/max(1, maximum), clamped to 0..1; 12 of 40 fills 30% of the width.
     */
    private void bar(Canvas canvas, float x, float y, float width, double value, double maximum, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((INK & 0x00ffffff) | 0x40000000);
        canvas.drawRect(x, y, x + width, y + 8, paint);
        paint.setColor(color);
        canvas.drawRect(x, y, x + width * (float) Math.max(0, Math.min(1, value / Math.max(1, maximum))),
            y + 8, paint);
    }

    private void pagerDots(Canvas canvas, float x, float y, int selected) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 2; i++) {
            paint.setColor(i == selected ? INK : (INK & 0x00ffffff) | 0x40000000);
            canvas.drawRect(x, y + i * 22, x + 10, y + i * 22 + 10, paint);
        }
    }

    private void heartsPane(Canvas canvas, boolean critical) {
        label(canvas, "Hearts", 111, 274, 28, INK, Paint.Align.CENTER, 168);
        JSONObject player = data.player;
        if (!player.has("maxLife")) {
            label(canvas, "—", 111, 470, 34, MUTED, Paint.Align.CENTER, 0);
            return;
        }
        // Cells are hearts: quarters of max plus temporary life rounded up, capped at 60.
        int max = Math.max(0, player.optInt("maxLife", 0)),
            life = Math.max(0, player.optInt("life", 0)),
            temporary = Math.max(0, player.optInt("extraLife", 0)),
            breaking = Math.max(0, player.optInt("breakLife", 0)),
            cells = Math.min(60, (max + temporary + 3) / 4),
            columns = 4;
        float size = 40;
        // Columns run from 4 to 8, taking the first count whose rows fit. For 40 cells, 4 columns
        // need 10 rows of 40 (400), and 5 columns need 8 rows of 33.2 (265.6), which fits. The
        // 60-cell cap always fits by 6 columns.
        for (; columns <= 8; columns++) {
            size = Math.min(40, 166f / columns);
            /* Use the fewest columns whose rows fit in 336 px. */
            if ((cells + columns - 1) / columns * size <= 336) break;
        }
        // Centres the grid within the pane's 166-unit interior, which starts at x = 28.
        float left = 28 + (166 - columns * size) / 2;
        for (int i = 0; i < cells; i++) {
            float x = left + (i % columns) * size, y = 296 + (i / columns) * size,
                inset = size * 0.08f;
            heartCell(canvas, rect(x + inset, y + inset, x + size - inset, y + size - inset),
                i, max, life, temporary, breaking);
        }
        numeral(canvas, hearts(life) + " / " + hearts(max), 111, 678, 28,
            critical ? RED : INK);
    }

    private static String hearts(int quarters) {
        // Quarter hearts become whole hearts plus a fraction glyph: 13 gives "3¼", 2 gives "½" and
        // 0 gives "0".
        int clamped = Math.max(0, quarters);
        String[] suffix = {"", "¼", "½", "¾"};
        return clamped / 4 == 0 && clamped % 4 != 0 ? suffix[clamped % 4]
            : clamped / 4 + suffix[clamped % 4];
    }

    private void sagesPane(Canvas canvas) {
        label(canvas, "Sages", 111, 274, 28, INK, Paint.Align.CENTER, 168);
        JSONArray sages = Snapshot.array(data.root, "sages");
        for (int i = 0; i < SAGE_IDS.length; i++) {
            JSONObject sage = null;
            // Every entry is scanned without stopping, so a later entry with the same id replaces
            // an earlier one.
            for (int j = 0; j < sages.length(); j++) {
                JSONObject candidate = sages.optJSONObject(j);
                if (candidate != null && SAGE_IDS[i].equals(candidate.optString("id"))) sage = candidate;
            }
            float rowTop = 298 + i * 78;
            boolean joined = sage != null && sage.optBoolean("joined");
            Bitmap icon = assets.ui("sage_" + SAGE_IDS[i]);
            if (icon != null) image(canvas, icon, 32, rowTop, 88, rowTop + 56,
                joined ? 255 : 80);
            else label(canvas, "◇", 60, rowTop + 44, 40, joined ? GREEN : MUTED, Paint.Align.CENTER, 0);
            double cooldown = sage == null ? 0 : sage.optDouble("cooldown", 0);
            // Status priority: not joined, then cooldown seconds, then summoned, else "Away".
            String status = !joined ? "—" : cooldown > 0 ? Math.round(cooldown) + "s"
                : sage.optBoolean("summoned") ? "With you" : "Away";
            label(canvas, status, 96, rowTop + 38, 22,
                !joined ? MUTED : cooldown > 0 ? GOLD : sage.optBoolean("summoned") ? TEAL_TEXT : INK,
                Paint.Align.LEFT, 96);
        }
    }

    private void armorPane(Canvas canvas) {
        label(canvas, assets.label("ui", "armor", "Armor"), 1128, 516, 24, INK, Paint.Align.CENTER, 170);
        JSONArray armor = data.items(3);
        int worn = 0;
        // Shows at most three equipped pieces in list order.
        for (int i = 0; i < armor.length() && worn < 3; i++) {
            JSONObject piece = armor.optJSONObject(i);
            if (piece == null || !piece.optBoolean("equipped")) continue;
            float x = 1046 + worn * 56;
            Bitmap icon = assets.icon(piece.optString("name"));
            if (icon != null) image(canvas, icon, x, 540, x + 52, 592, 255);
            else label(canvas, "◇", x + 26, 580, 34, GOLD, Paint.Align.CENTER, 0);
            worn++;
        }
        // "None" means the pouch was read and nothing is worn; "—" means the pouch is missing from
        // the snapshot.
        if (worn == 0) label(canvas, data.root.optJSONObject("pouch") != null ? "None" : "—", 1128, 576, 22,
            MUTED, Paint.Align.CENTER, 170);
    }

    private void mealPane(Canvas canvas) {
        label(canvas, "Meal", 1128, 516, 24, INK, Paint.Align.CENTER, 170);
        JSONObject meal = Snapshot.object(data.player, "cookBuff");
        // A meal buff is shown only when the buff object has an "id" or "type".
        if (!meal.has("id") && !meal.has("type")) {
            label(canvas, "None", 1128, 576, 22, MUTED, Paint.Align.CENTER, 170);
            return;
        }
        String type = meal.optString("type");
        Bitmap icon = assets.ui("effect_" + type);
        if (icon != null) image(canvas, icon, 1046, 534, 1090, 578, 255);
        else label(canvas, "✦", 1068, 570, 34, GOLD, Paint.Align.CENTER, 0);
        label(canvas, type.isEmpty() ? "Meal effect" : assets.label("effects", type, AssetStore.humanize(type)),
            1098, 562, 20, GOLD, Paint.Align.LEFT, 112);
        label(canvas, "Lv " + meal.optInt("level") + " · " + duration(meal.optDouble("time")), 1128, 620, 24,
            INK, Paint.Align.CENTER, 170);
    }

    private void tab(Canvas canvas, Bitmap icon, String fallback, RectF rect, int code, boolean selected) {
        // Category tabs draw as flat icons over the bar decor only when inventory() managed to
        // draw that bar; otherwise they get the ordinary tab background.
        boolean categoryTab = code >= 100 && code < 108 && categoryBar;
        if (categoryTab) {
            if (selected && !assets.decor(canvas, "tab_selected", rect, unit)) {
                paint.setColor(GOLD);
                canvas.drawRect(rect.left, rect.bottom - dp(3), rect.right, rect.bottom, paint);
            }
        } else if (!assets.decor(canvas, selected ? "tab_selected" : "tab", rect, unit)) {
            paint.setColor(selected ? 0x80546654 : 0x40101916);
            canvas.drawRect(rect, paint);
            if (selected) {
                paint.setColor(CURSOR);
                canvas.drawRect(rect.left, rect.bottom - dp(3), rect.right, rect.bottom, paint);
            }
        }
        float side = Math.min(dp(30), rect.height() - dp(14)), centerX = rect.centerX(),
            top = rect.centerY() - side / 2;
        RectF area = rect(centerX - side / 2, top, rect.centerX() + side / 2, rect.centerY() + side / 2);
        String decor = code < 3 ? PAGE_DECOR[code]
            : code >= 200 && code < 203 ? LAYER_ICONS[code - 200] : "";
        // Category icons are always drawn tinted with SRC_IN. Dark ink is used for unselected tabs
        // on the bar and INK for all other cases.
        if (code >= 100 && code < 108 && icon != null) {
            // The filter is rebuilt only when the theme's INK changes.
            if (categorySelectedTint == null || categorySelectedColor != INK) {
                categorySelectedColor = INK;
                categorySelectedTint = new PorterDuffColorFilter(INK, PorterDuff.Mode.SRC_IN);
            }
            paint.setColor(0xffffffff);
            paint.setColorFilter(categoryTab && !selected ? CATEGORY_INK : categorySelectedTint);
            canvas.drawBitmap(icon, null, area, paint);
            paint.setColorFilter(null);
        } else if (!assets.decor(canvas, decor, area, unit))
            icon(canvas, icon, area, fallback, selected ? INK : categoryTab ? 0xff26241b : MUTED);
        targets.add(new Target(rect, code));
    }

    private void adventure(Canvas canvas) {
        // At 600 layout units or wider, status and equipment sit left and the map right; narrower
        // views stack the map block below.
        boolean wide = content.width() >= dp(600);
        float gap = dp(24);
        float leftWidth = wide ? content.width() * 0.54f : content.width(),
            rightWidth = wide ? content.width() - leftWidth - gap : content.width(),
            rightX = wide ? content.left + leftWidth + gap : content.left,
            panelX = content.left + dp(12), panelWidth = leftWidth - dp(24),
            half = panelWidth / 2, centerX = panelX + half;

        // Column counts use the same pitches as hearts(), wheels() and cells() (22, 28 and 25
        // units), so the heights computed here match what those methods draw.
        int heartColumns = Math.max(1, (int) (panelWidth / dp(22))),
            heartCells = Math.min(60, (Math.max(0, data.player.optInt("maxLife"))
                + Math.max(0, data.player.optInt("extraLife")) + 3) / 4),
            wheelColumns = Math.max(1, (int) ((half - dp(8)) / dp(28))),
            cellColumns = Math.max(1, (int) (half / dp(25)));
        // Each block's height is its row count times the row pitch, with at least one row. The
        // meter row is the taller of the stamina and energy grids.
        float heartHeight = dp(Math.max(1, (heartCells + heartColumns - 1) / heartColumns) * 22),
            meterHeight = Math.max(
                dp(Math.max(1, (capacityCount("maxStamina", "extraStamina") + wheelColumns - 1) / wheelColumns) * 24),
                dp(Math.max(1, (capacityCount("maxEnergy", "extraEnergy") + cellColumns - 1) / cellColumns) * 18)),
            statusHeight = dp(72) + (heartHeight + meterHeight),
            weaponWidth = Math.min(dp(106), (panelWidth - dp(16)) / 3),
            weaponHeight = weaponWidth + dp(58),
            leftHeight = statusHeight + weaponHeight + dp(112) + dp(32),
            mapSize = Math.min(rightWidth - dp(16), dp(296)),
            armor = Math.min(dp(92), (rightWidth - dp(24)) / 3),
            rightHeight = mapSize + armor + dp(160);
        // All heights are known before drawing, so scrollMax can be set and scroll clamped before
        // anything is translated.
        float extent = wide ? Math.max(leftHeight, rightHeight) : rightHeight + (leftHeight + gap);
        scrollMax = Math.max(0, extent - content.height());
        scroll = Math.min(scroll, scrollMax);
        canvas.save();
        canvas.clipRect(content);
        // Content is drawn shifted by -scroll, but targets are stored unshifted and corrected
        // after drawing.
        canvas.translate(0, -scroll);
        float y = content.top + dp(10);
        hearts(canvas, panelX, y, panelWidth);
        y += heartHeight + dp(16);
        wheels(canvas, panelX, y, half - dp(8));
        cells(canvas, centerX, y, half);
        y += meterHeight + dp(15);
        Bitmap rupee = assets.ui("rupee");
        icon(canvas, rupee, rect(panelX, y, panelX + dp(20), y + dp(24)), "◆", GREEN);
        text(canvas, number(data.player, "rupees"), panelX + dp(28), y + dp(20), 21, INK, half - dp(32));
        Bitmap poes = assets.ui("poe");
        icon(canvas, poes, rect(centerX, y, centerX + dp(20), y + dp(24)), "◈", GREEN);
        text(canvas, number(data.player, "poes"), centerX + dp(28), y + dp(20), 21, INK, half - dp(32));
        // y restarts from the precomputed status height, so the equipment row's position does not
        // depend on the flow above.
        y = content.top + statusHeight;
        divider(canvas, panelX, panelX + panelWidth, y);
        y += dp(16);
        // The first arrow entry's count is shown in the bow slot.
        JSONArray arrows = Snapshot.array(Snapshot.object(data.root, "pouch"), "arrows");
        JSONObject arrow = arrows.optJSONObject(0);
        for (int i = 0; i < 3; i++) {
            JSONArray items = Snapshot.array(Snapshot.object(data.root, "pouch"), Snapshot.CATEGORIES[i]);
            int active = -1;
            JSONObject item = null;
            for (int j = 0; j < items.length(); j++) {
                JSONObject candidate = items.optJSONObject(j);
                if (candidate != null && candidate.optBoolean("equipped")) {
                    active = j;
                    item = candidate;
                    break;
                }
            }
            // Slots 0–2 are weapon, bow and shield, each jumping to its inventory category; -1
            // means none equipped.
            equipment(canvas, item, CATEGORY_SYMBOLS[i], panelX + i * (weaponWidth + dp(8)), y,
                weaponWidth, i == 1 && arrow != null ? "×" + number(arrow, "count") : "", jump(i, active));
        }
        y += weaponHeight;
        divider(canvas, panelX, panelX + panelWidth, y);
        y += dp(18);
        String ability = data.player.optString("ability", "None");
        Bitmap abilityIcon = assets.ui("ability_" + ability);
        icon(canvas, abilityIcon, rect(panelX, y, panelX + dp(40), y + dp(40)), "✥", GREEN);
        text(canvas, assets.label("abilities", ability, abilityName(ability)), panelX + dp(52), y + dp(27),
            19, INK, panelWidth - dp(52));
        JSONArray sages = Snapshot.array(data.root, "sages");
        float sageTop = y + dp(58), sageWidth = panelWidth / SAGE_IDS.length;
        for (int i = 0; i < SAGE_IDS.length; i++) {
            // An empty object stands in for a missing sage, so the optBoolean and optDouble calls
            // below read false and 0.
            JSONObject sage = new JSONObject();
            for (int j = 0; j < sages.length(); j++) {
                JSONObject candidate = sages.optJSONObject(j);
                if (candidate != null && SAGE_IDS[i].equals(candidate.optString("id"))) sage = candidate;
            }
            boolean joined = sage.optBoolean("joined");
            // Sages not yet joined are drawn through a layer at alpha 70.
            int wash = canvas.saveLayerAlpha(rect(panelX + i * sageWidth, sageTop,
                panelX + (i + 1) * sageWidth, sageTop + dp(42)), joined ? 255 : 70);
            Bitmap sageIcon = assets.ui("sage_" + SAGE_IDS[i]);
            icon(canvas, sageIcon, rect(panelX + i * sageWidth + dp(6), sageTop,
                panelX + i * sageWidth + dp(38), sageTop + dp(32)), "◇", GREEN);
            if (sage.optBoolean("summoned")) {
                paint.setColor(GOLD);
                canvas.drawCircle(panelX + i * sageWidth + dp(40), sageTop + dp(3), dp(3), paint);
            }
            if (sage.optDouble("cooldown", 0) > 0)
                text(canvas, Math.round(sage.optDouble("cooldown")) + "s",
                    panelX + i * sageWidth, sageTop + dp(42), 10, GOLD, sageWidth);
            canvas.restoreToCount(wash);
        }
        JSONObject meal = Snapshot.object(data.player, "cookBuff");
        if (meal.has("id") || meal.has("type")) {
            String mealType = meal.optString("type");
            Bitmap mealIcon = assets.ui("effect_" + mealType);
            icon(canvas, mealIcon, rect(panelX, sageTop + dp(48), panelX + dp(20), sageTop + dp(68)), "✦", GOLD);
            String title = (mealType.isEmpty() ? "Meal effect" : assets.label("effects", mealType, AssetStore.humanize(mealType)))
                + " " + meal.optInt("level") + " · " + duration(meal.optDouble("time"));
            text(canvas, title, panelX + dp(28), sageTop + dp(65), 12, GOLD, panelWidth - dp(28));
        }

        // In narrow mode the map starts below the left column's full height plus the gap.
        float mapTop = wide ? content.top + dp(6) : content.top + leftHeight + gap;
        marker(minimap);
        minimap.draw(canvas, rect(rightX + rightWidth / 2 - mapSize / 2, mapTop,
            rightX + rightWidth / 2 + mapSize / 2, mapTop + mapSize), data, true);
        text(canvas, coordinates(), rightX + dp(12), mapTop + mapSize + dp(26),
            14, INK, rightWidth - dp(24));
        float actionWidth = (rightWidth - dp(32)) / 2, actionY = mapTop + mapSize + dp(40);
        button(canvas, "− Map", rect(rightX + dp(12), actionY, rightX + dp(12) + actionWidth, mapTop + mapSize + dp(88)), 20, false);
        button(canvas, "+ Menu", rect(rightX + dp(20) + actionWidth, actionY, rightX + rightWidth - dp(12), mapTop + mapSize + dp(88)), 21, false);

        y = mapTop + mapSize + dp(110);
        divider(canvas, rightX + dp(12), rightX + rightWidth - dp(12), y - dp(10));
        JSONArray armorItems = data.items(3);
        int worn = 0;
        // Centres up to three armor cells with their two 8-unit gaps.
        float armorStart = rightX + (rightWidth - armor * 3 - dp(16)) / 2;
        for (int i = 0; i < armorItems.length() && worn < 3; i++) {
            JSONObject item = armorItems.optJSONObject(i);
            if (item != null && item.optBoolean("equipped")) {
                // Jumps use the index in the armor list, not the worn count, so the inventory
                // selects the right entry.
                equipment(canvas, item, "◇", armorStart + worn * (armor + dp(8)), y, armor, "", jump(3, i));
                worn++;
            }
        }
        if (worn == 0) text(canvas, data.root.optJSONObject("pouch") != null ? "No equipped armor" : "Equipment unavailable",
            rightX + dp(12), y + dp(34), 13, MUTED, rightWidth - dp(24));
        canvas.restore();
        /* The page tabs are the first three targets and do not scroll. */
        for (int i = 3; i < targets.size(); i++) targets.get(i).box.offset(0, -scroll);
        scrollIndicator(canvas);
    }

    private int capacityCount(String maxKey, String extraKey) {
        // One unit per started 1000 of the base value plus one per started 1000 of extra, capped
        // at 32. maxStamina 2500 and extra 1000 give 3 + 1 = 4.
        return (int) Math.min(32, Math.ceil(Math.max(0, data.player.optDouble(maxKey, 0)) / 1000)
            + Math.ceil(Math.max(0, data.player.optDouble(extraKey, 0)) / 1000));
    }

    private void hearts(Canvas canvas, float left, float top, float panelWidth) {
        int maximum = Math.max(0, data.player.optInt("maxLife", 0)),
            current = Math.max(0, data.player.optInt("life", 0)),
            breaking = Math.max(0, data.player.optInt("breakLife", 0)),
            extra = Math.max(0, data.player.optInt("extraLife", 0));
        if (!data.player.has("maxLife")) {
            text(canvas, "Health unavailable", left, top + dp(18), 14, MUTED, panelWidth);
            return;
        }
        // Hearts are 18-unit icons on a 22-unit pitch, wrapping at as many columns as fit in the
        // panel.
        int columns = Math.max(1, (int) (panelWidth / dp(22))),
            shown = Math.min(60, (maximum + extra + 3) / 4);
        for (int i = 0; i < shown; i++) {
            float x = left + (i % columns) * dp(22), y = top + (i / columns) * dp(22);
            heartCell(canvas, rect(x, y, x + dp(18), y + dp(18)), i, maximum, current, extra, breaking);
        }
    }

    private void heartCell(Canvas canvas, RectF rect, int index, int maximum, int current,
                           int extra, int breaking) {
        // Cells at or beyond maximum show temporary hearts filled from maximum+extra; earlier
        // cells fill from current life. With current 30, cell 7 covers quarters 28–31 and gets
        // fill 2, a half heart.
        boolean extraOnly = index * 4 >= maximum;
        int source = extraOnly ? maximum + extra : current,
            fill = Math.max(0, Math.min(4, source - index * 4));
        // A regular heart is cracked when it reaches into the top `breaking` quarters of maximum.
        // With maximum 40 and breaking 6 the limit is 34: cell 8 (quarters 32–35) is cracked and
        // cell 7 is not.
        boolean damaged = !extraOnly && index * 4 + 4 > maximum - breaking;
        float pulse = motion.heartScale(index, frameNow);
        canvas.save();
        // The pulse scales around the cell centre; canvas.restore undoes it.
        if (pulse != 1) canvas.scale(pulse, pulse, rect.centerX(), rect.centerY());
        heart(canvas, rect, 0xff404941);
        if (fill > 0) {
            canvas.save();
            // A partial heart is drawn by clipping the full heart to fill/4 of its width.
            canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * fill / 4f,
                rect.bottom);
            heart(canvas, rect, extraOnly ? HEART_EXTRA : HEART_FULL);
            canvas.restore();
        }
        if (damaged) {
            Bitmap cracked = assets.ui("heart_broken");
            if (cracked != null) {
                paint.setColor(0xffffffff);
                paint.setColorFilter(HEART_BROKEN);
                canvas.drawBitmap(cracked, null, rect, paint);
                paint.setColorFilter(null);
            } else {
                float left = rect.left, top = rect.top, step = rect.width() / 18;
                heart(canvas, rect, HEART_CRACKED);
                paint.setColor(0xffa45660);
                paint.setStrokeWidth(1.5f * step);
                canvas.drawLine(left + 9 * step, top + 3 * step, left + 6 * step, top + 9 * step, paint);
                canvas.drawLine(left + 6 * step, top + 9 * step, left + 11 * step,
                    top + 14 * step, paint);
            }
        }
        canvas.restore();
    }

    /**
     * SRC_IN tints keep the bitmap's alpha shape and replace its colour.
     */
    private static final ColorFilter HEART_RED =
        new PorterDuffColorFilter(HEART_FULL, PorterDuff.Mode.SRC_IN);
    private static final ColorFilter HEART_GOLD =
        new PorterDuffColorFilter(HEART_EXTRA, PorterDuff.Mode.SRC_IN);
    private static final ColorFilter HEART_EMPTY =
        new PorterDuffColorFilter(0xff657369, PorterDuff.Mode.SRC_IN);
    private static final ColorFilter HEART_BROKEN =
        new PorterDuffColorFilter(0xffa45660, PorterDuff.Mode.SRC_IN);
    private static final ColorFilter CATEGORY_INK =
        new PorterDuffColorFilter(0xff26241b, PorterDuff.Mode.SRC_IN);

    private void heart(Canvas canvas, RectF rect, int color) {
        // The bitmap is chosen by the colour constant. The cracked colour always takes the vector
        // path below, even when a bitmap exists.
        Bitmap asset = assets.ui(color == HEART_EXTRA ? "heart_yellow"
            : color == HEART_FULL ? "heart" : "heart_empty");
        if (asset != null && color != HEART_CRACKED) {
            paint.setColor(0xffffffff);
            paint.setColorFilter(color == HEART_FULL ? HEART_RED
                : color == HEART_EXTRA ? HEART_GOLD : HEART_EMPTY);
            canvas.drawBitmap(asset, null, rect, paint);
            paint.setColorFilter(null);
            return;
        }
        float left = rect.left, top = rect.top, width = rect.width(), height = rect.height();
        path.reset();
        // Vector fallback: two cubic curves run from the bottom point at 90% height, out past each
        // side and back to a dip at 22% height.
        path.moveTo(left + width / 2, top + height * 0.9f);
        path.cubicTo(left - width * 0.4f, top + height * 0.3f,
            left + width * 0.1f, top - height * 0.3f, left + width / 2, top + height * 0.22f);
        path.cubicTo(left + width * 0.9f, top - height * 0.3f,
            left + width * 1.4f, top + height * 0.3f, left + width / 2, top + height * 0.9f);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    static boolean readyLayout(int width, int height) {
        if (width <= 0 || height <= 0) return false;
        float ratio = width / (float) height;
        // Requires width/height between 0.9 and 2 and a shorter side of at least 480 px. 1920×1080
        // (ratio 1.78) passes; a 1080×2340 portrait view (0.46) does not.
        return ratio >= 0.9f && ratio <= 2f && Math.min(width, height) >= 480;
    }

    private static String capacity(JSONObject player, String key) {
        // "—" when the field is missing; otherwise the value is shown in wheels of 1000.
        return player.has(key) ? wheels(player.optDouble(key, 0)) : "—";
    }

    private static String extraCapacity(JSONObject player, String key) {
        double value = player.optDouble(key, 0);
        // Shown with a leading "+" only when positive; zero or missing extra gives an empty
        // string, which numeral() skips.
        return value > 0 ? "+" + wheels(value) : "";
    }

    private static String wheels(double value) {
        double wheels = Math.max(0, value) / 1000;
        // Whole counts print without decimals: 3000 gives "3" and 2500 gives "2.5".
        return wheels == Math.rint(wheels) ? String.valueOf((long) wheels)
            : String.format(Locale.ROOT, "%.1f", wheels);
    }

    private void wheels(Canvas canvas, float left, float top, float width) {
        if (!data.player.has("maxStamina")) {
            text(canvas, "—", left, top + dp(18), 14, MUTED, width);
            return;
        }
        double wheels = Math.max(0, data.player.optDouble("maxStamina", 0)) / 1000,
            extra = Math.max(0, data.player.optDouble("extraStamina", 0)) / 1000;
        // The first ceil(max/1000) wheels are base stamina and the rest are extra, up to
        // capacityCount's cap of 32.
        int solid = (int) Math.ceil(wheels), shown = capacityCount("maxStamina", "extraStamina"),
            columns = Math.max(1, (int) (width / dp(28)));
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < shown; i++) {
            float x = left + dp(11) + (i % columns) * dp(28),
                y = top + dp(11) + (i / columns) * dp(24);
            RectF body = rect(x - dp(10), y - dp(10), x + dp(10), y + dp(10));
            assets.decor(canvas, "gauge_stamina_empty", body, unit);
            int color = i < solid ? assets.color("stamina", GREEN) : GOLD;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor((color & 0x00ffffff) | 0x40000000);
            canvas.drawOval(body, paint);
            paint.setStyle(Paint.Style.FILL);
            // The fraction for this wheel: with maxStamina 2500, wheel 2 gets 2.5 − 2 = 0.5 and
            // draws a 180° arc from the top.
            double amount = i < solid ? wheels - i : extra - (i - solid);
            float sweep = (float) Math.min(1, amount);
            // Partial wheels always use the vector arc; the decor is tried only for full ones.
            if (sweep < 1 || !assets.decor(canvas,
                i < solid ? "gauge_stamina" : "gauge_stamina_extra", body, unit)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(color);
                canvas.drawArc(body, -90, 360 * sweep, false, paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (shown == 0) text(canvas, "0 wheels", left, top + dp(18), 12, MUTED, width);
    }

    private void cells(Canvas canvas, float left, float top, float width) {
        if (!data.player.has("maxEnergy")) {
            text(canvas, "—", left, top + dp(18), 14, MUTED, width);
            return;
        }
        double cells = Math.max(0, data.player.optDouble("maxEnergy", 0)) / 1000,
            extra = Math.max(0, data.player.optDouble("extraEnergy", 0)) / 1000;
        // Same split as the wheels: ceil(max/1000) base cells followed by extra cells.
        int solid = (int) Math.ceil(cells), shown = capacityCount("maxEnergy", "extraEnergy"),
            columns = Math.max(1, (int) (width / dp(25)));
        for (int i = 0; i < shown; i++) {
            float x = left + (i % columns) * dp(25), y = top + dp(5) + (i / columns) * dp(18);
            RectF rect = rect(x, y, x + dp(20), y + dp(12));
            if (!assets.decor(canvas, "gauge_battery_empty", rect, unit)) {
                paint.setColor(0xff4a5a4d);
                canvas.drawRect(rect, paint);
                canvas.drawRect(x + dp(20), y + dp(4), x + dp(22), y + dp(8), paint);
            }
            // With maxEnergy 1500, cell 1 gets fraction 0.5 and the fill is clipped to half its
            // width.
            float fraction = (float) Math.min(1, i < solid ? cells - i : extra - (i - solid));
            int save = canvas.save();
            canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * fraction, rect.bottom);
            if (!assets.decor(canvas, i < solid ? "gauge_battery" : "gauge_battery_extra", rect, unit)) {
                Bitmap battery = assets.ui("battery");
                if (battery != null) icon(canvas, battery, rect, "", GREEN);
                else {
                    paint.setColor(i < solid ? assets.color("energy", GREEN) : GOLD);
                    canvas.drawRect(x + dp(2), y + dp(2), x + dp(18), y + dp(10), paint);
                }
            }
            canvas.restoreToCount(save);
        }
        if (shown == 0) text(canvas, "0 cells", left, top + dp(18), 12, MUTED, width);
    }

    private void fullMap(Canvas canvas) {
        float x = content.left, tabHeight = dp(50), tab = Math.min(dp(82), content.width() / 4f);
        // With automatic layers the tabs follow the player's layer; a layer tab tap in activate()
        // turns that off and pins map.layer.
        String activeLayer = map.automaticLayer ? data.player.optString("layer", "Ground") : map.layer;
        for (int i = 0; i < LAYERS.length; i++) {
            tab(canvas, assets.ui(LAYER_ICONS[i]), LAYER_SYMBOLS[i],
                rect(x + i * tab, content.top, x + (i + 1) * tab, content.top + tabHeight), 200 + i, LAYERS[i].equals(activeLayer));
        }
        // The follow tab shows map.following as its selected state, and a tap recentres the map.
        tab(canvas, assets.ui("map_player"), "⌖",
            rect(content.right - tab, content.top, content.right, content.top + tabHeight), 203, map.following);
        String name = activeLayer.equals("UnderGround") ? "Depths" : activeLayer;
        text(canvas, name, content.left + dp(8), content.top + tabHeight + dp(30), 24, INK, content.width() * 0.5f);
        String coordinates = coordinates();
        // Measures with the same size and typeface that text() will use, so the coordinates end 8
        // units from the right edge.
        paint.setTypeface(assets.typeface(coordinates));
        paint.setTextSize(textUnit * 11);
        float width = Math.min(paint.measureText(coordinates), content.width() * 0.55f - dp(8));
        text(canvas, coordinates, content.right - dp(8) - width, content.top + tabHeight + dp(28), 11, MUTED, width);
        /* Reserve the title and coordinate rows above the map. */
        mapBounds.set(content.left, content.top + tabHeight + dp(46), content.right, content.bottom);
        marker(map);
        map.draw(canvas, mapBounds, data, false);
        scrollMax = 0;
    }

    private void inventory(Canvas canvas) {
        float margin = dp(8), height = dp(50);
        // Eight category tabs in one row at 440 units or wider, otherwise two rows of four.
        int columns = content.width() >= dp(440) ? 8 : 4;
        float width = (content.width() - (columns - 1) * margin) / columns;
        int rows = 8 / columns;
        // The bar decor's success switches every category tab into flat icon styling in tab().
        categoryBar = assets.decor(canvas, "tab_bar",
            rect(content.left, content.top, content.right, content.top + height * rows), unit);
        for (int i = 0; i < 8; i++) {
            int row = i / columns, column = i % columns;
            float left = content.left + column * (width + margin), top = content.top + row * (height + margin);
            tab(canvas, assets.ui("cat_" + Snapshot.CATEGORIES[i]), CATEGORY_SYMBOLS[i],
                rect(left, top, left + width, top + height), 100 + i, category == i);
        }
        float top = content.top + rows * (height + margin) + dp(30);
        text(canvas, assets.label("ui", Snapshot.CATEGORIES[category], CATEGORY_NAMES[category]),
            content.left + dp(8), top, 25, INK, content.width());
        divider(canvas, content.left, content.right, top + dp(12));
        top += dp(28);

        JSONArray items = data.items(category);
        // Out-of-range selections, including -1 after a category change and 999 from a jump, fall
        // back to the first item.
        if (items.length() > 0 && (selection < 0 || selection >= items.length())) {
            selection = 0;
            detailScroll = 0;
        }
        JSONObject selected = items.optJSONObject(selection);
        boolean twoPane = content.width() >= dp(600);
        // A first itemActions pass with a null canvas only measures the action area; it draws
        // nothing and adds no targets or requests. The panel height is capped at 55% of content
        // with actions and 38% without.
        float detailWidth = twoPane ? Math.min(dp(340), content.width() * 0.38f) : content.width(),
            actionReserve = selected == null ? 0
                : itemActions(null, 0, 0, detailWidth - dp(36), selected, selection),
            detailHeight = Math.min(dp(218) + actionReserve,
                content.height() * (actionReserve > 0 ? 0.55f : 0.38f));
        // Wide views put the grid left and the detail panel right; narrow views stack the panel
        // below the grid.
        RectF gridBounds = twoPane
            ? rect(content.left, top, content.right - detailWidth - dp(24), content.bottom)
            : rect(content.left, top, content.right, content.bottom - detailHeight - dp(12));
        RectF panelBounds = twoPane
            ? rect(gridBounds.right + dp(24), top, content.right, content.bottom)
            : rect(content.left, gridBounds.bottom + dp(12), content.right, content.bottom);
        RectF itemDetail = new RectF(panelBounds);
        // The action area takes the bottom of the panel, but the detail text keeps at least 56
        // units.
        if (actionReserve > 0) itemDetail.bottom = Math.max(panelBounds.top + dp(56),
            panelBounds.bottom - actionReserve);
        detailBounds.set(itemDetail);
        if (!assets.softDecor(canvas, "info_panel", panelBounds, unit))
            panel(canvas, panelBounds);

        JSONObject pouch = data.root.optJSONObject("pouch");
        // Tells an empty category apart from a pouch missing from the snapshot; category 1 also
        // counts its arrows list.
        boolean pouchRead = pouch != null && (pouch.optJSONArray(Snapshot.CATEGORIES[category]) != null
            || category == 1 && pouch.optJSONArray("arrows") != null);
        double maximum = 1;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) maximum = Math.max(maximum, item.optDouble("life", 0));
        }
        float gap = dp(6), columnWidth = dp(88);
        // Columns are how many 88-unit columns fit, from 1 to 6. A 600 px grid at unit 1.5 gives
        // (600 − 18 + 12)/132 = 4; cells are then min(177, (600 − 18 − 36)/4) = 136.5 px.
        int gridColumns = Math.max(1, Math.min(6, (int) ((gridBounds.width() - gap * 2 + margin) / columnWidth)));
        float cellSize = Math.min(dp(118), (gridBounds.width() - gap * 2 - margin * (gridColumns - 1)) / gridColumns),
            gridRows = (items.length() + gridColumns - 1) / gridColumns,
            step = cellSize + margin;
        scrollMax = Math.max(0, gridRows * step + gap * 2 - gridBounds.height());
        // After a jump the selected row is centred: its top offset minus half the free height,
        // clamped just below.
        if (revealSelected && selection >= 0)
            scroll = selection / gridColumns * step + gap
                - (gridBounds.height() - cellSize) / 2;
        revealSelected = false;
        scroll = Math.max(0, Math.min(scrollMax, scroll));
        canvas.save();
        canvas.clipRect(gridBounds);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            int row = i / gridColumns, column = i % gridColumns;
            float left = gridBounds.left + gap + column * step,
                cellTop = gridBounds.top + gap + row * step - scroll;
            RectF rect = rect(left, cellTop, left + cellSize, cellTop + cellSize);
            // Cells entirely outside the grid are skipped, so they get neither drawing nor a
            // target.
            if (rect.bottom < gridBounds.top || rect.top > gridBounds.bottom) continue;
            slot(canvas, rect);
            String name = item.optString("name");
            Bitmap icon = assets.icon(name);
            icon(canvas, icon, rect(left + dp(9), cellTop + dp(5), left + cellSize - dp(9),
                cellTop + cellSize - dp(10)), "◇", GOLD);
            if (item.has("count")) text(canvas, "×" + number(item, "count"), left + dp(7),
                cellTop + cellSize - dp(10), 14, INK, cellSize - dp(14));
            if (item.optBoolean("equipped")) equipped(canvas, rect);
            String fuse = item.optString("fuse", "");
            if (!fuse.isEmpty() && !"null".equals(fuse)) {
                Bitmap fuseIcon = assets.icon(fuse);
                icon(canvas, fuseIcon, rect(left + cellSize - dp(31), cellTop + cellSize - dp(34),
                    left + cellSize - dp(5), cellTop + cellSize - dp(8)), "+", GREEN);
            }
            // Items without maxLife are measured against the largest life in the category.
            if (item.has("life")) meter(canvas, left + dp(8), cellTop + cellSize - dp(6), cellSize - dp(16),
                item.optDouble("life", 0), item.optDouble("maxLife", maximum),
                item.optDouble("life", 0) < 5 ? 0xffdc806b : INK);
            if (i == selection && !assets.decor(canvas, "slot_selected", rect, unit)) {
                paint.setColor(CURSOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The target covers only the visible part of a cell; a partly scrolled-out cell is
            // tappable only where it shows.
            RectF visible = new RectF(rect);
            if (visible.intersect(gridBounds)) targets.add(new Target(visible, 1000 + i));
        }
        canvas.restore();

        if (selected != null) {
            itemDetail(canvas, actionReserve > 0
                    ? rect(itemDetail.left, itemDetail.top, itemDetail.right, itemDetail.bottom - dp(8))
                    : itemDetail,
                selected);
            if (actionReserve > 0) {
                divider(canvas, panelBounds.left + dp(18), panelBounds.right - dp(18), itemDetail.bottom);
                itemActions(canvas, panelBounds.left + dp(18), itemDetail.bottom, panelBounds.width() - dp(36), selected, selection);
            }
        } else {
            detailScrollMax = 0;
            detailScroll = 0;
            wrap(canvas, pouchRead ? "No items in this category" : "Pouch temporarily unavailable",
                panelBounds.left + dp(18), panelBounds.top + dp(20), panelBounds.width() - dp(36), 16, MUTED, 4);
        }
        scrollIndicator(canvas);
    }

    private float itemActions(Canvas canvas, float x, float y, float width, JSONObject item, int index) {
        // Returns the height used below y. With a null canvas it only measures; the inventory
        // calls it that way first to reserve space, then again to draw.
        JSONArray actions = item.optJSONArray("actions");
        if (actions == null) return 0;
        JSONObject result = Snapshot.object(data.root, "actionState");
        String key = data.itemCategory(category, index), itemName = item.optString("name");
        // Actions are only sendable when slot, partition, pouch generation and name are all known;
        // each request captures them as they are in this snapshot.
        int requestSlot = item.optInt("slot", -1),
            requestPartition = data.root.optInt("partition", -1);
        long pouchGeneration = data.root.optLong("pouchGen", -1);
        boolean slotRead = requestSlot >= 0 && requestPartition >= 0 && pouchGeneration >= 0
            && !itemName.isEmpty();
        ItemActions.State state = actionView;
        // A finished result is reported only when its request's category is this one, with arrows
        // counting as category 1.
        boolean finished = (state.phase == ItemActions.Phase.DONE
            || state.phase == ItemActions.Phase.REFUSED
            || state.phase == ItemActions.Phase.FAILED) && state.request != null
            && (state.request.category.equals(Snapshot.CATEGORIES[category])
            || category == 1 && state.request.category.equals("arrows"));
        if (actions.length() == 0 && !finished) return 0;
        boolean enabledAny = false;
        StringBuilder openChoices = new StringBuilder();
        // Disabled actions that need the inventory open are gathered into one hint, for example
        // "equip or eat".
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            if (action.optBoolean("enabled")) enabledAny = true;
            else if ("openInventory".equals(action.optString("reason"))) {
                if (openChoices.length() > 0) openChoices.append(" or ");
                openChoices.append(actionLabel(action.optString("id")).toLowerCase(Locale.ROOT));
            }
        }
        String resultReason = result.optString("reason", "");
        // When the last result failed and nothing is enabled, its reason is shown once as the
        // status line and not repeated for each action.
        boolean statusFailed = actions.length() > 0 && result.has("ok") && !result.optBoolean("ok")
            && !enabledAny;
        boolean showSelectionHint = !statusFailed && openChoices.length() > 0;
        String statusLine = statusFailed ? reasonText(resultReason, "")
            : showSelectionHint ? "Open the inventory (+) to " + openChoices : null;
        float yOffset = y + dp(12);
        float gap = dp(8), height = touch();
        if (statusLine != null) {
            float top = yOffset + dp(8);
            // The status box is as tall as the wrapped text measured with a null canvas plus 6
            // units, and at least 36 units.
            RectF status = rect(x, yOffset, x + width,
                Math.max(wrap(null, statusLine, x + dp(12), top, width - dp(24), 14, GOLD, 3) + dp(6),
                    yOffset + dp(36)));
            if (canvas != null) {
                paint.setColor(GOLD);
                canvas.drawRect(status.left, status.top + dp(4), status.left + dp(3), status.bottom - dp(4), paint);
                wrap(canvas, statusLine, x + dp(12), top, width - dp(24), 14, GOLD, 3);
            }
            yOffset = status.bottom + gap;
        }

        float rowX = x, rowY = yOffset;
        boolean busy = state.busy();
        boolean includeMenu = showSelectionHint;
        // When the open-inventory hint is shown, a "+ Menu" button is placed first and the action
        // indices shift by one.
        for (int i = 0; i < actions.length() + (includeMenu ? 1 : 0); i++) {
            boolean menu = includeMenu && i == 0;
            JSONObject action = menu ? null : actions.optJSONObject(i - (includeMenu ? 1 : 0));
            if (!menu && action == null) continue;
            String actionKey = menu ? "" : action.optString("id");
            String label = menu ? "+ Menu" : actionLabel(actionKey);
            // Marks the button whose request is still running for this same item; it gets a
            // spinner and extra width.
            boolean current = !menu && busy
                && state.request.action.equals(actionKey)
                && state.request.sameItem(key, requestSlot, itemName);
            paint.setTypeface(assets.typeface(label));
            paint.setTextSize(textUnit * 14);
            // Width is the label plus 36 units (64 with a spinner), at least max(88 units, touch
            // height) and at most the row width. A button that would overflow starts a new row
            // unless it is already first in its row.
            float desired = Math.max(dp(88), height), measured = Math.min(width,
                Math.max(desired, paint.measureText(label) + dp(current ? 64 : 36)));
            if (rowX > x && rowX + measured > x + width + 1) {
                rowX = x;
                rowY += height + gap;
            }
            RectF button = rect(rowX, rowY, rowX + measured, rowY + height);
            rowX += measured + gap;
            if (canvas != null) {
                boolean enabled = menu || action.optBoolean("enabled") && slotRead;
                int code;
                // Only enabled, sendable actions get a code while nothing is busy and the data is
                // fresh; their request goes into buttonRequests at the code's offset. Every other
                // button gets -1 and no target.
                if (menu) code = stale ? -1 : 21;
                else if (enabled && !busy && !stale) {
                    code = CODE_ACTION + buttonRequests.size();
                    buttonRequests.add(new ItemActions.Request(actionKey, key, requestSlot,
                        itemName, requestPartition, pouchGeneration));
                } else code = -1;
                actionButton(canvas, label, button, code,
                    menu || current || (enabled && !busy), current);
            }
        }
        if (actions.length() + (includeMenu ? 1 : 0) > 0) rowY += height;

        // Explains each disabled action, except reasons already covered by the status line or the
        // inventory hint.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null || action.optBoolean("enabled")) continue;
            String reason = action.optString("reason", ""), actionKey = action.optString("id");
            if (statusFailed && reason.equals(resultReason)) continue;
            if (showSelectionHint && reason.equals("openInventory")) continue;
            rowY = wrap(canvas, actionLabel(actionKey) + ": "
                + reasonText(reason, actionLabel(actionKey).toLowerCase(Locale.ROOT)),
                x, rowY + dp(6), width, 12, MUTED, 3);
        }
        if (enabledAny && !slotRead)
            rowY = wrap(canvas, "Waiting for the item's details from the game",
                x, rowY + dp(6), width, 12, MUTED, 2);
        // When another item's action is still running, it names that action and item so the user
        // knows what is pending.
        if (busy && actions.length() > 0
            && !state.request.sameItem(key, requestSlot, itemName))
            rowY = wrap(canvas, "Waiting for the game: " + actionLabel(state.request.action) + " "
                + assets.itemName(state.request.actor), x, rowY + dp(6), width, 12, MUTED, 2);
        if (finished) {
            boolean done = state.phase == ItemActions.Phase.DONE;
            boolean sameItem = state.request.sameItem(key, requestSlot, itemName);
            String changed = sameItem ? "" : " · " + assets.itemName(state.request.actor);
            // When the finished action was on a different item, that item's name is appended to
            // the message.
            String message = done
                ? "✓ " + actionDone(state.request.action) + changed
                : "✕ " + (state.phase == ItemActions.Phase.REFUSED ? "Refused: " : "Didn't work: ")
                + reasonText(state.reason, actionLabel(state.request.action).toLowerCase(Locale.ROOT))
                + changed;
            rowY = wrap(canvas, message, x, rowY + dp(8), width, 13,
                done ? GREEN : 0xffdc806b, 3);
        }
        // The 14-unit pad after the last row is part of the returned height.
        return rowY + dp(14) - y;
    }

    private static String actionLabel(String id) {
        // ACTION_IDS, ACTION_LABELS and ACTION_DONE are parallel arrays; unknown ids fall back to
        // a humanized id.
        for (int i = 0; i < ACTION_IDS.length; i++) if (ACTION_IDS[i].equals(id)) return ACTION_LABELS[i];
        return AssetStore.humanize(id);
    }

    private static String actionDone(String id) {
        for (int i = 0; i < ACTION_IDS.length; i++) if (ACTION_IDS[i].equals(id)) return ACTION_DONE[i];
        return "Done";
    }

    private static String reasonText(String reason, String action) {
        // Reasons map to short messages. "openInventory" includes the action name passed in, and
        // unknown reasons are humanized.
        switch (reason == null ? "" : reason) {
            case "teardown": return "The game closed";
            case "aiming": return "Not while aiming";
            case "timeout": case "noAnswer": return "No response from the game";
            case "fullHearts": return "Your hearts are already full";
            case "notNow": case "": return "Not possible right now";
            case "cannotHold": return "This can't be held";
            case "saving": return "The game is saving";
            case "busy": return "Another action is still running";
            case "menu": return "Close the game menu first";
            case "unsupported": return "Not supported on this game build";
            case "event": return "In a cutscene";
            case "stale": return "The game isn't running right now";
            case "title": return "Load a save first";
            case "noArrows": return "No arrows left";
            case "weaponLocked": return "Weapons can't be changed right now";
            case "noEffect": return "Nothing happened";
            case "noBattery": return "You don't have the battery yet";
            case "loading": return "Wait for loading to finish";
            case "notAvailableYet": return "Not available from the companion yet";
            case "noPlayer": return "Link isn't in the world right now";
            case "notAiming": return "Aim your bow to fuse";
            case "notEdible": return "This can't be eaten";
            case "gameRefused": return "The game didn't allow it";
            case "infoPending": return "Reading the item's details";
            case "invalid": return "The request was not valid";
            case "batteryFull": return "Your battery is already full";
            case "noStock": return "None left";
            case "openInventory": return "Open the inventory (+) to " + action;
            case "itemMoved": return "The item moved; try again";
            default: return AssetStore.humanize(reason);
        }
    }


    /** Action ids as reported by the game; the arrays below hold display copy. */
    private static final String[] ACTION_IDS =
        {"equip", "unequip", "eat", "drink", "use", "hold", "takeOut", "fuseArrow"};

    /** Human button labels. */
    private static final String[] ACTION_LABELS =
        {"Equip", "Unequip", "Eat", "Drink", "Use", "Hold", "Take out", "Fuse to arrows"};

    /** Confirmation after a successful action. */
    private static final String[] ACTION_DONE =
        {"Equipped", "Unequipped", "Eaten", "Drunk", "Used", "Now holding it", "Taken out", "Fused to arrows"};

    @Override public int page() {
        return page;
    }

    @Override public void setPage(int newPage) {
        // When the page really changes while content is shown, the old page is recorded into
        // `outgoing` for the slide. Scroll and selection are reset and a full snapshot is
        // requested either way.
        int clamped = Math.max(0, Math.min(2, newPage));
        if (clamped != page && assets != null && actionView != null
            && motion.view() == Motion.CONTENT && content.height() > 0) {
            /* Recording the old page adds targets and requests; keep the current ones. */
            ArrayList<Target> savedTargets = new ArrayList<>(targets);
            ArrayList<ItemActions.Request> savedButtons =
                new ArrayList<>(buttonRequests);
            frameNow = SystemClock.uptimeMillis();
            Canvas recording = outgoing.beginRecording(getWidth(), getHeight());
            drawPage(recording, page);
            outgoing.endRecording();
            targets.clear();
            targets.addAll(savedTargets);
            buttonRequests.clear();
            buttonRequests.addAll(savedButtons);
            outgoingRecorded = true;
            motion.slide(page, clamped, SystemClock.uptimeMillis());
        }
        page = clamped;
        scroll = 0;
        selection = -1;
        poller.requestFull();
        invalidate();
    }

    @Override public View view() { return this; }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Status screens swallow touches and clear any pending press or drag.
        if (motion.view() != Motion.CONTENT) {
            pressed = -1;
            dragging = false;
            return true;
        }
        // The scale detector sees every event, so a pinch on the map page works alongside the
        // switch below.
        scaleDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                pressed = -1;
                // Searches from the last target drawn. Targets past the first three must also lie
                // inside the content area, so scrolled-out boxes cannot be pressed.
                for (int i = targets.size() - 1; i >= 0; i--) {
                    /* The first three targets are the page tabs outside the content area. */
                    if (!targets.get(i).box.contains(x, y)
                        || (i >= 3 && !content.contains(x, y))) continue;
                    pressed = targets.get(i).code;
                    break;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 8 units from the down point makes the touch a drag, which
                // cancels its tap.
                if (Math.hypot(x - downX, y - downY) > dp(8)) dragging = true;
                // Drags are routed by where they started: map panning, detail scrolling on the
                // inventory, or page scrolling elsewhere. The map page has no page scroll.
                if (dragging && !scaleDetector.isInProgress() && content.contains(downX, downY)) {
                    if (page == 2 && mapBounds.contains(downX, downY)) map.pan(x - lastX, y - lastY);
                    else if (page == 1 && detailBounds.contains(downX, downY))
                        detailScroll = Math.max(0, Math.min(detailScrollMax, detailScroll - (y - lastY)));
                    else if (page != 2) scroll = Math.max(0, Math.min(scrollMax, scroll - (y - lastY)));
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && pressed >= 0) {
                    activate(pressed);
                    performClick();
                    return true;
                }
                // On the card, a vertical swipe of over 40 units that started on a pane flips that
                // pane's face; a swipe elsewhere does nothing.
                if (readyShown && dragging && Math.abs(y - downY) > dp(40)
                    && Math.abs(y - downY) > Math.abs(x - downX)) {
                    if (leftPaneHit.contains(downX, downY)) leftPane = 1 - leftPane;
                    else if (rightPaneHit.contains(downX, downY)) rightPane = 1 - rightPane;
                    else return true;
                    invalidate();
                    return true;
                }
                // On the inventory, a mostly horizontal swipe of over 80 units changes category: a
                // swipe left goes to the next one and a swipe right to the previous (adding 7 mod
                // 8), so a right swipe from 0 gives 7.
                if (page == 1 && Math.abs(x - downX) > dp(80)
                    && Math.abs(x - downX) > Math.abs(y - downY) * 1.5f) {
                    category = (category + (x < downX ? 1 : 7)) % 8;
                    selection = -1;
                    scroll = 0;
                    poller.requestFull();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                return true;
            // A second finger marks the touch as a drag so a pinch never fires a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = true;
                return true;
            default:
                return true;
        }
    }

    private void activate(int code) {
        // Order matters: jump codes (10000 and up) must be tested before item codes (1000 and up),
        // which they would also match.
        if (code < 3) setPage(code);
        else if (code == CODE_LEFT_PANE) leftPane = (leftPane + 1) % 2;
        else if (code == CODE_RIGHT_PANE) rightPane = (rightPane + 1) % 2;
        else if (code == CODE_COMPASS) compassOpen = !compassOpen;
        else if (code == CODE_CARD_CLOSE) compassOpen = false;
        else if (code == CODE_MINIMAP) setPage(2);
        else if (code == 20 || code == 21) {
            // − Map and + Menu are forwarded to the poller as an action, with a different argument
            // for each button.
            poller.action(1, code == 20 ? 11 : 10);
        }
        else if (code >= CODE_JUMP) {
            setPage(1);
            // Decodes a jump: 10000 + 3×1000 + 5 gives category 3 and selection 5. A 999 selection
            // is corrected by the next inventory draw.
            category = (code - CODE_JUMP) / 1000;
            selection = (code - CODE_JUMP) % 1000;
            detailScroll = 0;
            revealSelected = true;
        }
        else if (code >= 1000) {
            selection = code - 1000;
            detailScroll = 0;
        }
        else if (code >= CODE_ACTION && code < CODE_ACTION + buttonRequests.size()) {
            poller.actions.tap(buttonRequests.get(code - CODE_ACTION));
        }
        else if (code >= 200 && code <= 202) {
            map.layer = LAYERS[code - 200];
            map.automaticLayer = false;
        } else if (code == 203) {
            map.recenter();
        } else if (code >= 100 && code < 108) {
            category = code - 100;
            scroll = 0;
            selection = -1;
            poller.requestFull();
        }
        invalidate();
    }

    private void itemDetail(Canvas canvas, RectF bounds, JSONObject item) {
        canvas.save();
        canvas.clipRect(bounds);
        // The detail is drawn shifted by detailScroll inside its clip; its height at the end sets
        // detailScrollMax.
        canvas.translate(0, -detailScroll);
        float left = bounds.left + dp(18), textWidth = bounds.width() - dp(36);
        float bottom = bounds.top + dp(16);
        String itemName = item.optString("name");
        bottom = wrap(canvas, assets.itemName(itemName), left, bottom, textWidth, 22, INK, 3) + dp(12);
        divider(canvas, left, left + textWidth, bottom);
        bottom += dp(14);
        String description = assets.itemDescription(itemName);
        if (!description.isEmpty())
            bottom = wrap(canvas, description, left, bottom, textWidth, 14, INK, 60) + dp(16);
        String fuse = item.optString("fuse", "");
        boolean hasFuse = !fuse.isEmpty() && !"null".equals(fuse);
        for (String stat : ITEM_STATS) {
            if (!item.has(stat)) continue;
            // When the item has a fuse, its durability is drawn as part of the fuse block, not as
            // a plain stat row.
            if (stat.equals("fuseLife") && hasFuse) bottom = fuseDetail(canvas, item, fuse, left, bottom, textWidth);
            else {
                String statLabel = stat.equals("life") ? "Durability"
                    : stat.equals("fuseLife") ? "Fuse durability"
                    : stat.equals("heal") ? "Recovery (¼ ♥)"
                    : stat.equals("count") ? "Quantity"
                    : stat.equals("level") ? "Effect level"
                    : stat.equals("time") ? "Duration"
                    : stat.equals("price") ? "Price"
                    : AssetStore.humanize(stat);
                String statIconName = stat.equals("heal") ? "heart" : stat.equals("price") ? "rupee"
                    : stat.equals("life") ? "cat_" + Snapshot.CATEGORIES[Math.min(category, 2)]
                    : stat.equals("fuseLife") ? "ability_OneTouchBond" : "stat_" + stat;
                Bitmap statIcon = assets.ui(statIconName);
                icon(canvas, statIcon, rect(left, bottom, left + dp(20), bottom + dp(20)),
                    stat.equals("life") ? "◇" : stat.equals("time") ? "◷" : "", GOLD);
                String statValue = stat.equals("time") ? duration(item.optDouble("time", 0))
                    : number(item, stat);
                bottom = Math.max(bottom + dp(27),
                    wrap(canvas, statLabel + "  " + statValue, left + dp(28), bottom,
                        textWidth - dp(28), 13, INK, 3)) + dp(5);
            }
        }
        // A fuse with no durability field is still listed after the stats.
        if (hasFuse && !item.has("fuseLife")) bottom = fuseDetail(canvas, item, fuse, left, bottom, textWidth);
        JSONObject materialEffect = item.optJSONObject("effect");
        // The effect is either an object with "type" and "value" or a plain string naming the
        // type.
        String effectName = materialEffect != null ? materialEffect.optString("type")
            : item.optString("effect", "");
        if (!effectName.isEmpty()) {
            Bitmap effectIcon = assets.ui("effect_" + effectName);
            icon(canvas, effectIcon, rect(left, bottom, left + dp(22), bottom + dp(22)), "✦", GOLD);
            String effect = assets.label("effects", effectName, AssetStore.humanize(effectName));
            bottom = Math.max(bottom + dp(28),
                wrap(canvas, effect + (materialEffect == null ? "" : "  " + materialEffect.optString("value")),
                    left + dp(30), bottom, textWidth - dp(30), 13, GOLD, 4)) + dp(8);
        }
        // The content bottom is in unscrolled coordinates, so the excess past the bounds plus 16
        // units of padding is the scroll range.
        detailScrollMax = Math.max(0, bottom - bounds.bottom + dp(16));
        canvas.restore();
    }

    private float fuseDetail(Canvas canvas, JSONObject item, String fuse, float left, float top, float textWidth) {
        Bitmap fuseIcon = assets.icon(fuse);
        icon(canvas, fuseIcon, rect(left, top + dp(3), left + dp(34), top + dp(37)), "+", GOLD);
        float bottom = wrap(canvas, assets.itemName(fuse), left + dp(44), top, textWidth - dp(44), 13, INK, 3);
        if (item.has("fuseLife"))
            bottom = wrap(canvas, "Fuse durability  " + number(item, "fuseLife"), left + dp(44), bottom + dp(3),
                textWidth - dp(44), 12, MUTED, 3);
        // The block is at least 42 units tall, covering the 34-unit icon, with 8 units added
        // after.
        return Math.max(top + dp(42), bottom) + dp(8);
    }

    private void scrollIndicator(Canvas canvas) {
        if (scrollMax <= 0) return;
        // The thumb is h²/(scrollMax + h) tall, at least 24 units. With h = 600 and scrollMax =
        // 400 it is 360, and its top moves across the remaining 240 px in proportion to scroll.
        float height = content.height(),
            thumb = Math.max(dp(24), height * height / (scrollMax + height)),
            top = content.top + (height - thumb) * scroll / scrollMax;
        assets.decor(canvas, "scrollbar_track",
            rect(content.right - dp(4), content.top, content.right, content.bottom), unit);
        if (!assets.decor(canvas, "scrollbar_thumb",
            rect(content.right - dp(4), top, content.right, top + thumb), unit)) {
            paint.setColor(GOLD);
            canvas.drawRect(content.right - dp(3), top, content.right, top + thumb, paint);
        }
    }

    private void equipment(Canvas canvas, JSONObject item, String fallback, float left, float top,
                           float cell, String side, int code) {
        RectF rect = rect(left, top, left + cell, top + cell);
        slot(canvas, rect);
        if (item == null) icon(canvas, null, rect(left + cell * 0.25f, top + cell * 0.25f,
                left + cell * 0.75f, top + cell * 0.75f), fallback, MUTED);
        else {
            String name = item.optString("name");
            icon(canvas, assets.icon(name), rect(left + dp(8), top + dp(8), left + cell - dp(8), top + cell - dp(8)),
                "◇", GOLD);
            equipped(canvas, rect);
            if (!side.isEmpty()) text(canvas, side, left + dp(6), top + cell - dp(8), 12, INK, cell - dp(12));
            wrap(canvas, assets.itemName(name), left, top + cell + dp(5), cell, 11, INK, 2);
            // The target reaches below the cell to cover the name and is at least one touch height
            // tall.
            targets.add(new Target(rect(left, top, left + cell, Math.max(top + cell + dp(30), top + touch())), code));
        }
    }

    private static int equippedIndex(JSONArray items) {
        // Returns the first equipped entry, or -1 when none is equipped.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optBoolean("equipped")) return i;
        }
        return -1;
    }

    private void equipped(Canvas canvas, RectF rect) {
        RectF badge = rect(rect.right - dp(22), rect.top + dp(4), rect.right - dp(4), rect.top + dp(22));
        text(canvas, "◆", badge.left, badge.bottom - dp(2), 13, INK, badge.width());
    }

    private void divider(Canvas canvas, float left, float right, float dividerY) {
        if (!assets.decor(canvas, "divider", rect(left, dividerY, right, dividerY + dp(1)), unit)) {
            paint.setColor(ACCENT_DIM);
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(left, dividerY, right, dividerY, paint);
        }
    }

    private void slot(Canvas canvas, RectF rect) {
        // The slot decor is drawn at alpha 165; a translucent fill is drawn when it is missing,
        // and the thin outline is drawn in both cases.
        if (!assets.decor(canvas, "slot", rect, unit, 165)) {
            paint.setColor(0x7c1c241f);
            canvas.drawRect(rect, paint);
        }
        paint.setColor((INK & 0x00ffffff) | 0x50000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.7f));
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void panel(Canvas canvas, RectF rect) {
        if (assets.decor(canvas, "window", rect, unit)) return;
        paint.setColor(PANEL);
        canvas.drawRect(rect, paint);
    }

    private void meter(Canvas canvas, float left, float top, float width, double value, double maximum, int color) {
        RectF track = rect(left, top, left + width, top + dp(3));
        paint.setColor(0xff18211b);
        canvas.drawRect(track, paint);
        // Reuses the track rectangle, narrowed to the fraction value/max(1, maximum) clamped to
        // 0..1.
        track.right = left + width * (float) Math.max(0, Math.min(1, value / Math.max(1, maximum)));
        paint.setColor(color);
        canvas.drawRect(track, paint);
    }

    private void button(Canvas canvas, String label, RectF rect, int code, boolean emphasis) {
        if (!assets.decor(canvas, emphasis ? "tab_selected" : "tab", rect, unit)) {
            paint.setColor(emphasis ? 0xff355e4d : PANEL);
            canvas.drawRect(rect, paint);
            paint.setColor(emphasis ? GREEN : ACCENT_DIM);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        text(canvas, label, rect.left + dp(10), rect.centerY() + dp(5), 13, INK, rect.width() - dp(20));
        targets.add(new Target(rect, code));
    }

    private void actionButton(Canvas canvas, String label, RectF rect, int code, boolean enabled,
                              boolean busy) {
        /* Disabled buttons are drawn translucent. */
        int group = canvas.saveLayerAlpha(rect, enabled ? 255 : 120);
        if (!assets.decor(canvas, busy ? "tab_selected" : enabled ? "title_plate" : "tab", rect, unit)) {
            paint.setColor(busy ? 0xff355e4d : PANEL);
            canvas.drawRect(rect, paint);
            paint.setColor(busy ? GREEN : ACCENT_DIM);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setTypeface(assets.typeface(label));
        paint.setTextSize(textUnit * 14);
        // The label is centred, but never starts left of textX, which leaves 44 units for the
        // spinner when busy.
        float textX = rect.left + dp(busy ? 44 : 14), available = rect.right - dp(14) - textX,
            measured = Math.min(paint.measureText(label), available),
            clippedX = Math.max(textX, rect.centerX() - measured / 2);
        if (busy) {
            float iconRadius = dp(9), centerX = rect.left + dp(24), centerY = rect.centerY(),
                phase = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor((INK & 0x00ffffff) | 0x40000000);
            canvas.drawCircle(centerX, centerY, iconRadius, paint);
            paint.setColor(GOLD);
            canvas.drawArc(rect(centerX - iconRadius, centerY - iconRadius, centerX + iconRadius,
                centerY + iconRadius), phase, 100, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            postInvalidateOnAnimation();
        }
        text(canvas, label, clippedX, rect.centerY() + textUnit * 5, 14, INK, rect.right - dp(10) - clippedX);
        canvas.restoreToCount(group);
        // Buttons with code -1 are drawn but never get a target.
        if (code >= 0) targets.add(new Target(rect, code));
    }

    private void icon(Canvas canvas, Bitmap bitmap, RectF rect, String fallback, int color) {
        if (bitmap != null) {
            paint.setColor(0xffffffff);
            canvas.drawBitmap(bitmap, null, rect, paint);
        } else text(canvas, fallback, rect.left + rect.width() * 0.15f, rect.top + rect.height() * 0.78f,
            Math.min(26, rect.height() / textUnit * 0.8f), color, rect.width());
    }

    private void image(Canvas canvas, Bitmap bitmap, float left, float top, float right, float bottom,
                       int alpha) {
        if (bitmap == null) return;
        // The alpha goes into the paint colour because drawBitmap uses the paint's alpha.
        paint.setColor(((alpha & 0xff) << 24) | 0xffffff);
        canvas.drawBitmap(bitmap, null, rect(left, top, right, bottom), paint);
    }

    private void text(Canvas canvas, String value, float x, float baseline, float size, int color, float width) {
        // A null canvas makes this a no-op, which is what lets wrap() and itemActions() run as
        // measuring passes.
        if (canvas == null) return;
        if (value == null || width <= 0) return;
        value = value.replace('\n', ' ');
        paint.setTypeface(assets.typeface(value));
        paint.setTextSize(size * textUnit);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        if (paint.measureText(value) > width)
            value = value.substring(0, paint.breakText(value, true, Math.max(0, width - paint.measureText("…")), null)) + "…";
        canvas.drawText(value, x, baseline, paint);
    }

    private void label(Canvas canvas, String value, float x, float baseline, float size, int color,
                       Paint.Align alignment, float width) {
        // Unlike text(), the size is used unscaled because labels are drawn in card space. A width
        // of 0 disables truncation, and the alignment offset is applied to the truncated width.
        if (value == null || value.isEmpty()) return;
        value = value.replace('\n', ' ');
        paint.setTypeface(assets.typeface(value));
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        if (width > 0 && paint.measureText(value) > width) {
            int accepted = paint.breakText(value, true,
                Math.max(0, width - paint.measureText("…")), null);
            value = value.substring(0, accepted) + "…";
        }
        float drawWidth = paint.measureText(value);
        if (alignment == Paint.Align.CENTER) x -= drawWidth / 2;
        else if (alignment == Paint.Align.RIGHT) x -= drawWidth;
        canvas.drawText(value, x, baseline, paint);
    }

    private void twoLines(Canvas canvas, String value, float x, float baseline, float width, float size, int color) {
        if (value == null) value = "";
        value = value.replace('\n', ' ');
        paint.setTypeface(assets.typeface(value));
        paint.setTextSize(size);
        for (int line = 0; line < 2 && !value.isEmpty(); line++) {
            int count = paint.breakText(value, true, width, null);
            if (count <= 0) break;
            // The first line breaks at the last space that fits. The second line gets all the
            // remaining text and label() ellipsizes it.
            int breakAt = count < value.length() && line == 0 ? value.lastIndexOf(' ', count) : -1;
            if (breakAt <= 0) breakAt = count;
            label(canvas, line == 1 ? value : value.substring(0, breakAt), x,
                baseline + line * size * 1.15f, size, color, Paint.Align.CENTER, width);
            value = line == 1 ? "" : value.substring(breakAt).trim();
        }
    }

    private float wrap(Canvas canvas, String value, float x, float top, float width, float size,
                       int color, int limit) {
        if (value == null) value = "";
        // Markup tags are stripped and newlines flattened before measuring.
        value = value.replaceAll("<[^>]+>", "").replace('\n', ' ');
        paint.setTypeface(assets.typeface(value));
        paint.setTextSize(size * textUnit);
        float bottom = top;
        for (int line = 0; line < limit && !value.isEmpty(); line++) {
            int count = paint.breakText(value, true, width, null);
            if (count == 0) break;
            int breakAt = count >= value.length() ? -1 : value.lastIndexOf(' ', count);
            // Breaks at the last space unless that space is in the first half of the fitting
            // characters, in which case the line is cut at the fit point.
            if (breakAt <= count / 2) breakAt = count;
            String part = value.substring(0, breakAt);
            // The last allowed line receives all remaining text, so text() ellipsizes it instead
            // of dropping it.
            text(canvas, line == limit - 1 ? value : part, x, top + size * textUnit, size, color, width);
            // Lines advance by 1.35 × size × textUnit; size 14 at textUnit 2 gives 37.8 px per
            // line. The return value is the y just below the last line.
            top += size * textUnit * 1.35f;
            bottom = top;
            value = value.substring(breakAt).stripLeading();
        }
        return bottom;
    }

    private static String number(JSONObject object, String key) {
        // Missing, null or non-numeric values show "—"; others are rounded with grouping, so 12345
        // gives "12,345".
        if (!object.has(key) || object.isNull(key)) return "—";
        double value = object.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%,.0f", value) : "—";
    }

    private static String abilityName(String value) {
        switch (value) {
            case "AutoBuilder": return "Autobuild";
            case "ReverseRecorder": return "Recall";
            case "CeilingClipper": return "Ascend";
            case "UltraHand": return "Ultrahand";
            case "OneTouchBond": return "Fuse";
            case "None": return "None";
            default: return AssetStore.humanize(value);
        }
    }

    private static int jump(int category, int selection) {
        // A selection below zero is encoded as 999, which the inventory treats as out of range.
        return CODE_JUMP + category * 1000 + (selection < 0 ? 999 : selection);
    }

    private float dp(float value) {
        return value * unit;
    }

    /** Minimum height of a touch target. */
    private float touch() {
        // The larger of 48 layout units and 44 density-independent pixels, so targets stay
        // tappable when the unit shrinks.
        return Math.max(dp(48), density * 44);
    }

    private RectF rect(float left, float top, float right, float bottom) {
        return new RectF(left, top, right, bottom);
    }

    private static final class Target {
        final RectF box;
        final int code;

        Target(RectF box, int code) {
            // Copies the rectangle, so the scroll offset applied later moves only this target's
            // box.
            this.box = new RectF(box);
            this.code = code;
        }
    }

    /**
     * Mutable result filled in by nearest(): the straight-line x/z distance, the bearing in
     * degrees and the marker's label key.
     */
    private static final class Waypoint {
        double distance;
        double bearing;
        String label = "";
    }

}
