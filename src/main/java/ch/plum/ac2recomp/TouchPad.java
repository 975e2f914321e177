/*
 * Draws an on-screen gamepad and turns multitouch input into a controller snapshot: a button bit
 * mask, two trigger values and two stick axis pairs, pushed to a Listener only when a value
 * changes. Buttons, the stick and the chips are placed in a fixed 1220-unit-tall design space, and
 * applyGeometry converts them to pixels whenever the size, the mode or a placement changes.
 * onTouchEvent binds each pointer to a button, the floating left stick or the freelook area, then
 * calls report and invalidate. Each button keeps separate GAME and MENU placement sets, which
 * stashPlacements and loadPlacements move in and out of the live fields, so the current set must
 * be stashed before gameMode flips. The gear chip opens an editor whose touches go to editTouch
 * instead; its DONE action saves both sets and the stick as JSON in shared preferences, and
 * loadLayout reads that JSON back.
 */
package ch.plum.ac2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-screen touch gamepad. Reports button bits, triggers and both sticks
 * to a {@link Listener}; includes an in-place layout editor with separate
 * GAME and MENU placements.
 */
public class TouchPad extends View {

    /**
     * Bit values ORed into the buttons argument of onPad. Bits 10 and 11 are not assigned, so no
     * button ever sets them.
     */
    static final int DUP    = 1 << 0, DDOWN  = 1 << 1,
                     DLEFT  = 1 << 2, DRIGHT = 1 << 3,
                     START  = 1 << 4, BACK   = 1 << 5,
                     LS     = 1 << 6, RS     = 1 << 7,
                     LB     = 1 << 8, RB     = 1 << 9,
                     A      = 1 << 12, B      = 1 << 13,
                     X      = 1 << 14, Y      = 1 << 15;
    /**
     * Negative markers for the two triggers. report recognises them and sets lt or rt to 255 while
     * the button is held, so they never reach the bit mask.
     */
    static final int LT = -1, RT = -2;

    /** Design space: a 1220-unit-tall canvas. Width is whatever the View
     *  happens to be; the scale is height / DH. */
    private static final float DH    = 1220f;

    // Stick - bottom-left corner.
    private static final float ST_CX  = 480f, ST_CY = 890f;
    /**
     * Factory stick centre, base radius and knob radius in design units. factoryPlacements copies
     * them back into the stAx fields, and setSelSize keeps the knob at 0.4 of the base radius when
     * the stick is resized.
     */
    private static final float ST_R   = 190f, ST_KNOB = 76f;

    // Neutral ramp
    private static final int INK          = 0xFF141212;
    private static final int PAPER        = 0xFFF4F1EC;
    private static final int PAPER_DIM    = 0xFFCAC6C1;
    private static final int TEXT         = 0xFFF4F1EC;  // default HUD text

    // Red ramp - pressed state + primary accents
    private static final int RED_BRIGHT   = 0xFFBE443C;
    private static final int RED_MID      = 0xFF8A2D23;
    private static final int RED_DEEP     = 0xFF5F2019;
    private static final int RED_HOT      = 0xFFA20000;
    private static final int RED_LABEL    = 0xFFFFFFFF;  // white label on red bg
    private static final int RED_CHEVRON  = 0xFF8E1B12;  // chevron on a pressed plate

    private static final int HUD_WHITE    = 0xFFF4F1EC;

    // Per-bit disc tint on the face buttons.
    private static final int TINT_HEAD    = 0xFF6E662B;
    private static final int TINT_LEGS    = 0xFF264A27;
    private static final int TINT_EMPTY   = 0xFF68221E;
    private static final int TINT_NONE    = 0xFF434343;
    private static final int TINT_ARMED   = 0xFF293754;

    // Icon/caption arrangement on plate buttons.
    private static final int ARR_NONE = 0, ARR_ABOVE = 1, ARR_LEFT = 2;

    // Item-glyph ids; each indexes ICON_ART.
    private static final int I_NONE = 0, I_VIAL = 1, I_BLADE = 2, I_SWORD = 3,
                             I_FIST = 4, I_HOOD = 5, I_PALM = 6, I_BOOT = 7,
                             I_PAUSE = 8, I_MAP = 9, I_CAM = 10, I_TARGET = 11,
                             I_RUN = 12, I_SACK = 13;

    // Base btn layout in design space. Each btn keeps a GAME placement and
    // a MENU placement (the optional last argument; null = same as GAME).
    private final Btn[] btns = new Btn[] {
        //          id      label  menu   bit   icon            kind
        new Btn("lock",     "LOCK-ON", null,  LT,     I_TARGET,  Kind.RECT,    620f,   88f,  380f, 104f,  0, ARR_LEFT, true, null),
        new Btn("cam",      "CAM",     "TAB \u2039", LB,      I_CAM,     Kind.RING,    920f,   88f,    0f,   0f, 46f, ARR_NONE, false, at(138f,  772f,  0f,   0f, 62f)),
        new Btn("pause",    "PAUSE",   null,  START,  I_PAUSE,   Kind.RECT,    1150f,  88f,  190f,  96f,  0, ARR_LEFT, false, at(2380f, 190f,   210f, 100f, 0f)),
        new Btn("map",      "MAP",     null,  BACK,   I_MAP,     Kind.RECT,    1380f,  88f,  190f,  96f,  0, ARR_LEFT, true, null),
        new Btn("inv",      "INV",     "TAB \u203a", RB,     I_SACK,    Kind.RING,    1610f,  88f,    0f,   0f, 46f, ARR_NONE, false, at(138f,  906f,  0f,   0f, 62f)),
        new Btn("profile",  "PROFILE", null,  RT,     I_RUN,     Kind.RING,    2380f,  340f,   0f,   0f, 56f, ARR_NONE, true, null),
        new Btn("fists",    "FISTS",   null,  DDOWN,  I_FIST,    Kind.OCT,     400f,   330f,  210f, 116f,  0, ARR_ABOVE, true, null),
        new Btn("sword",    "SWORD",   null,  DRIGHT, I_SWORD,   Kind.OCT,     650f,   330f,  210f, 116f,  0, ARR_ABOVE, true, null),
        new Btn("blade",    "BLADE",   null,  DLEFT,  I_BLADE,   Kind.OCT,     400f,   505f,  210f, 116f,  0, ARR_ABOVE, true, null),
        new Btn("meds",     "MEDS",    null,  DUP,    I_VIAL,    Kind.OCT,     650f,   505f,  210f, 116f,  0, ARR_ABOVE, true, null),
        new Btn("head",     "",        null,  Y,      I_HOOD,    Kind.RING,    2210f,  420f,   0f,   0f, 70f, ARR_NONE, true, null),
        new Btn("punch",    "",        null,  X,      I_FIST,    Kind.RING,    2360f,  570f,   0f,   0f, 66f, ARR_NONE, true, null),
        new Btn("gentle",   "",        "BACK", B,      I_PALM,    Kind.RING,    2060f,  570f,   0f,   0f, 66f, ARR_NONE, false, at(2050f, 960f,  0f,  0f, 80f)),
        new Btn("feet",     "",        "SELECT", A,    I_BOOT,    Kind.RING,    2210f,  720f,   0f,   0f, 66f, ARR_NONE, false, at(2300f, 880f,  0f,  0f,100f)),
    };

    /**
     * Packs a MENU placement in the same [ax, ay, w, h, rad] order that Btn uses for its sets.
     * Rings read only rad, so their w and h are passed as zero.
     */
    private static float[] at(float ax, float ay, float w, float h, float rad) {
        return new float[] { ax, ay, w, h, rad };
    }

    /**
     * Receives each changed snapshot from report, which runs after touch events and from the
     * posted decay callback.
     */
    private final Listener   listener;
    /**
     * Holds the sprint switch, the GAME/MENU choice and the saved layout JSON. Every write goes
     * through apply.
     */
    private final SharedPreferences store;
    /**
     * fill, line and text are shared by every drawing helper, so each helper sets its own colour,
     * stroke width and shader before drawing. A shader left on fill would tint the next shape
     * drawn with it.
     */
    private final Paint      fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint      line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint      text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface   cond = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * Scratch path and rectangle reused by every drawing call. Helpers reset the path before
     * building a new shape.
     */
    private final Path       path = new Path();
    private final RectF      r    = new RectF();

    /**
     * Pixels per design unit. It stays 1 until onSizeChanged first runs applyGeometry, so the
     * pixel fields are unset before then.
     */
    private float    s = 1f;
    /**
     * autoRun mirrors the sprint preference. fastRun is the current hold-to-run state, which
     * report folds into rt.
     */
    private boolean        autoRun = true, fastRun;     // hold-to-run on the stick
    /**
     * Lets report log only the transitions of fastRun, not every snapshot.
     */
    private boolean loggedRun;    // last fast-run state we traced

    /**
     * Stick placement in design units. The editor changes it, saveLayout stores it under s:left,
     * and applyGeometry scales it into the pixel fields below.
     */
    private float stAx = ST_CX, stAy = ST_CY, stAr = ST_R, stAk = ST_KNOB;
    private float stCx, stCy, stR, stKnob;              // live stick geometry (device px)
    /**
     * Id of the finger steering the stick, or -1 when no finger is on it. stickX0 and stickY0 keep
     * that finger's touch-down point, which report uses as the stick origin, so the stick centres
     * wherever the finger lands.
     */
    private int   stickPointer = -1;
    private float stickX, stickY, stickX0, stickY0;

    // Cheat chip hooks; null = chip hidden. cheatsOn reports whether cheats are active.
    private Runnable         onCheats;
    /**
     * Read on each draw of the cheat chip to choose its highlighted colours. It may be null.
     */
    private BooleanSupplier  cheatsOn;

    // Up-deflection thresholds with hysteresis for hold-to-run.
    private static final float RUN_ON  = 0.78f;
    /**
     * The gap between RUN_ON and RUN_OFF stops fastRun from flickering. Pushing up to 0.80 turns
     * it on, and it stays on at 0.70 until the deflection drops below 0.62.
     */
    private static final float RUN_OFF = 0.62f;

    private static final String SPRINT_KEY = "sprint";

    /**
     * One callback carries the whole controller state: the button mask, the triggers as 0 or 255,
     * and the axes in -32767..32767 with right and up positive.
     */
    public interface Listener {
        /** Fired whenever the pad state changes. */
        void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
    }

    /**
     * Sets up the shared paints, then reads the saved mode before loadLayout and loadPlacements,
     * because both copy placements for whichever mode is current. Pixel geometry waits for
     * onSizeChanged.
     */
    public TouchPad(Context c, Listener l) {
        super(c);
        listener = l;
        store    = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTypeface(cond);
        text.setTextAlign(Paint.Align.CENTER);
        setHapticFeedbackEnabled(true);
        // This must come before loadLayout, because the final loadPlacements chooses the GAME or
        // MENU set by this flag.
        gameMode = store.getBoolean(MODE_KEY, true);
        loadSprint();
        loadIconArt(c.getAssets());
        loadLayout();
        // The Btn constructor fills the live fields from GAME values. In MENU mode, this call is
        // what switches them to the MENU set when no saved layout exists.
        loadPlacements();   // also with no saved layout
    }

    /** GAME vs MENU placement set; toggled from the mode chip. */
    private static final String MODE_KEY = "touch_game_mode";
    /**
     * Field initializers run before the constructor body, which then overwrites this value from
     * preferences.
     */
    private boolean gameMode = true;

    /**
     * Only the exact string off disables hold-to-run. A missing key counts as on.
     */
    private void loadSprint() {
        autoRun = !"off".equals(store.getString(SPRINT_KEY, "on"));
    }

    /** Item-glyph id -> asset path. I_NONE has no art. */
    private static final String[] ICON_ART = {
        null,
        "pad/Icon_Weapon_Bandage_v03_Map_32x64.png",
        "pad/weapon_HiddenBlade_Map_128x128.png",
        "pad/weapon_Scimitar_Map_128x128.png",
        "pad/weapon_Fist_Map_128x128.png",
        "pad/PC_icon_head_Map_32x32.png",
        "pad/PC_icon_openhand_Map_32x32.png",
        "pad/PC_icon_feet_Map_32x32.png",
        "pad/PC_icon_pause_Map_32x32.png",
        "pad/PC_icon_map_Map_32x32.png",
        "pad/PC_icon_centercamera_Map_32x32.png",
        "pad/PC_icon_targetlock_Map_32x32.png",
        "pad/PC_icon_highprofile_Map_32x32.png",
        "pad/PC_icon_weaponwheel_Map_32x32.png",
    };
    /**
     * Holds only the glyphs whose asset opened and decoded. icon() draws nothing for an id without
     * an entry, which includes I_NONE.
     */
    private final Map<Integer, Bitmap> iconArt
        = new HashMap<>();

    /**
     * Decodes each listed asset once, at construction. A null decode result is skipped like a
     * missing file.
     */
    private void loadIconArt(AssetManager am) {
        for (int id = 0; id < ICON_ART.length; id++) {
            String name = ICON_ART[id];
            if (name == null) continue;
            try (InputStream in = am.open(name)) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                if (bm != null) iconArt.put(id, bm);
            } catch (IOException e) {
                // missing art: the button is drawn without an icon
            }
        }
    }

    /** Force a redraw after external label prefs change. */
    void refreshLabels() { invalidate(); }

    /** Re-read the saved pad layout after another screen saves it. */
    void reloadLayout() { loadLayout(); loadPlacements(); applyGeometry(); invalidate(); }

    /**
     * Example: a 1080-pixel-tall view gives s = 1080 / 1220 ≈ 0.885, so a ring of radius 66
     * becomes about 58 px. Extra width only adds room on the right.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Scale is driven by HEIGHT; wider screens just extend the right edge.
        s = h / DH;
        applyGeometry();
        layoutToolbar();
    }

    /** Convert the design-space anchors of the active mode to device px. */
    private void applyGeometry() {
        // Rings use rad for both half-extents, while plates and octagons halve w and h. Example:
        // the 190×96 pause plate at s = 0.885 gets hw ≈ 84 px and hh ≈ 42.5 px.
        for (Btn b : btns) {
            b.cx = b.ax * s; b.cy = b.ay * s;
            if (b.kind == Kind.RING) { b.hw = b.rad * s; b.hh = b.rad * s; }
            else { b.hw = b.w * .5f * s; b.hh = b.h * .5f * s; }
        }
        stCx = stAx * s; stCy = stAy * s; stR = stAr * s; stKnob = stAk * s;
        // Gear chip bottom-right; cheat chip just above it.
        gearCx = getWidth() - s * 66f;
        gearCy = s * DH - s * 96f;
        gearR  = s * 44f;
        chCx = gearCx;
        // The cheat chip's centre sits 2.55 gear radii above the gear's centre. With gearR = 44s
        // that is about 112s, which leaves about 30s between the two chips' edges.
        chCy = gearCy - gearR * 2.55f;
        chR  = gearR * 0.86f;                 // slightly smaller than gear.
        // GAME/MENU chip on the left edge.
        modeCx = s * 138f;
        modeCy = s * 610f;
        modeW  = s * 168f;
        modeH  = s * 132f;
        // Default stroke width. Every drawing helper overwrites it, so no drawing step relies on
        // this value.
        line.setStrokeWidth(Math.max(1.6f, 2.0f * s));
    }

    /**
     * Hidden buttons, and GAME-only buttons in MENU mode, are neither hit-tested nor reported.
     * Drawing also skips them, except in the editor.
     */
    private boolean shows(Btn b) { return b.visible && (gameMode || !b.gameOnly); }

    private boolean inStickZone(float x, float y) {
        // Touch zone is a bit larger than the drawn stick.
        float dx = x - stCx, dy = y - stCy;
        // Example: with stR = 168 px, a touch up to about 244 px from the centre starts the stick.
        float rr = stR * 1.45f;
        return dx * dx + dy * dy <= rr * rr;
    }

    // Freelook grab area: right part of the screen, GAME mode only.
    private boolean inCameraZone(float x, float y) {
        // The bounds are design units scaled by s, so the area starts at x = 1520 and spans y
        // 200..1080 on any screen width.
        return gameMode && x >= s * 1520f && y >= s * 200f && y <= s * 1080f;
    }

    /**
     * Scans btns in array order and returns the first visible match, so where hit areas overlap
     * the earlier entry wins. Rings get a circle of 1.24 times their radius with a floor of 64
     * design units; other kinds get a rectangle slightly larger than the drawn one.
     */
    private Btn hit(float x, float y) {
        for (Btn b : btns) {
            if (!shows(b)) continue;
            float dx = x - b.cx, dy = y - b.cy;
            if (b.kind == Kind.RING) {
                // Example at s = 1: rad 46 gives 57 from the 1.24 factor, so the 64 floor applies;
                // rad 70 gives 86.8.
                float rr = Math.max(b.hw * 1.24f, s * 64f);
                if (dx * dx + dy * dy <= rr * rr) return b;
            } else if (Math.abs(dx) <= b.hw * 1.06f && Math.abs(dy) <= b.hh * 1.12f) {
                return b;
            }
        }
        return null;
    }

    private float gearCx, gearCy, gearR, chCx, chCy, chR,
                  modeCx, modeCy, modeW, modeH;

    private boolean inGear(float x, float y) {
        float dx = x - gearCx, dy = y - gearCy;
        // Accepts touches out to 1.35 gear radii, beyond the drawn chip.
        float rr = gearR * 1.35f;
        return dx * dx + dy * dy <= rr * rr;
    }

    /** Hook the chip to the cheat-overlay toggle. */
    void setCheatChip(Runnable open, BooleanSupplier active) {
        onCheats = open;
        cheatsOn = active;
        invalidate();
    }

    private boolean inCheatChip(float x, float y) {
        // With no hook installed the chip never captures a touch, so the touch goes on to the
        // buttons, the stick or the camera area.
        if (onCheats == null) return false;
        float dx = x - chCx, dy = y - chCy;
        float rr = chR * 1.45f;
        return dx * dx + dy * dy <= rr * rr;
    }

    private boolean inModeChip(float x, float y) {
        float hw = modeW * .5f, hh = modeH * .5f;
        // A plain rectangle test over the whole chip, so tapping either half toggles the mode.
        return Math.abs(x - modeCx) <= hw && Math.abs(y - modeCy) <= hh;
    }

    /**
     * Reached only from normal touch handling, never while the editor is open.
     */
    private void toggleGameMode() {
        // Stash the layout for the mode we are LEAVING, flip, then load into the new one.
        stashPlacements();
        gameMode = !gameMode;
        loadPlacements();
        applyGeometry();
        // Releasing held pointers matters because shows() may now exclude a button that was being
        // held.
        reset();                                   // release any held btns/stick
        store.edit().putBoolean(MODE_KEY, gameMode).apply();
        performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Copy live placements into the slot belonging to the CURRENT mode. */
    private void stashPlacements() {
        // The flag decides whether gSet or mSet receives the live values, so this must run before
        // gameMode changes.
        for (Btn b : btns) {
            float[] a = gameMode ? b.gSet : b.mSet;
            a[0] = b.ax; a[1] = b.ay; a[2] = b.w; a[3] = b.h; a[4] = b.rad;
        }
    }

    /** Pull the saved placements for the CURRENT mode into the live geometry. */
    private void loadPlacements() {
        // The inverse of stashPlacements. Only design-space values change, so callers follow it
        // with applyGeometry to update the pixel fields.
        for (Btn b : btns) {
            float[] a = gameMode ? b.gSet : b.mSet;
            b.ax = a[0]; b.ay = a[1]; b.w = a[2]; b.h = a[3]; b.rad = a[4];
        }
    }

    /** MENU-mode label override, if any. */
    private String labelFor(Btn b) { return !gameMode && b.menuLabel != null ? b.menuLabel : b.label; }

    /**
     * The editor takes over all touches when open. Otherwise a down event tries the gear, cheat
     * and mode chips (first finger only), then the buttons, the stick zone and the camera area.
     * Moves update the stick and the camera velocity, and ups release whatever that pointer held.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (editMode) return editTouch(e);
        // idx and id describe the pointer behind a down or up event. ACTION_MOVE walks every
        // pointer instead.
        int act = e.getActionMasked(), idx = e.getActionIndex(), id = e.getPointerId(idx);
        if (act == MotionEvent.ACTION_DOWN) loadSprint();   // pick up pref changes
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = e.getX(idx), y = e.getY(idx);
                // The gear opens the editor only as the first finger of a gesture. A second finger
                // landing on it during play is treated as an ordinary touch.
                if (act == MotionEvent.ACTION_DOWN && inGear(x, y)) {
                    setEditMode(true);                    // gear = edit pad
                    return true;
                }
                if (act == MotionEvent.ACTION_DOWN && inCheatChip(x, y)) {
                    onCheats.run();                       // chip = cheat overlay
                    return true;
                }
                if (act == MotionEvent.ACTION_DOWN && inModeChip(x, y)) {
                    toggleGameMode();                     // chip = GAME/MENU
                    return true;
                }
                // When the first finger claims nothing, returning false tells Android this view
                // does not want the gesture, so its later events go elsewhere.
                Btn b = hit(x, y);
                // A button already held by another finger is ignored. The extra finger neither
                // takes it over nor falls through to the stick.
                if (b != null && b.pointer < 0) {
                    b.pointer = id;
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                } else if (b == null && stickPointer < 0 && inStickZone(x, y)) {
                    // The touch-down point becomes the stick origin, so the axes start at zero
                    // however far from the drawn centre the finger lands.
                    stickPointer = id; stickX = stickX0 = x; stickY = stickY0 = y;
                } else if (b == null && camPointer < 0 && inCameraZone(x, y)) {
                    camPointer = id; camX = x; camY = y; camDy = 0f; camDx = 0f;
                    // camLast gives the first move a time base for its velocity.
                    camLast = e.getEventTime();
                } else if (act == MotionEvent.ACTION_DOWN) {
                    // First touch hit no control: let the event pass through.
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Every pointer is scanned because one MOVE event carries the positions of all
                // fingers.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    if (pid == stickPointer) {
                        stickX = e.getX(i); stickY = e.getY(i);
                    } else if (pid == camPointer) {
                        // Per-event velocity, low-pass smoothed.
                        float dt = Math.max(8f, e.getEventTime() - camLast);
                        // dt is floored at 8 ms so closely spaced events cannot produce huge
                        // velocities. Example: 12 px in 10 ms gives 1.2 px/ms, which is a full
                        // right-stick deflection before smoothing.
                        float vx = (e.getX(i) - camX) / dt;
                        float vy = (e.getY(i) - camY) / dt;
                        // Each event keeps half of the old velocity and adds half of the new one.
                        // A steady 1.2 px/ms drag gives 0.6, then 0.9, then 1.05 over three
                        // events.
                        camDx = 0.5f * camDx + 0.5f * vx;
                        camDy = 0.5f * camDy + 0.5f * vy;
                        camX = e.getX(i); camY = e.getY(i);
                        camLast = e.getEventTime();
                    }
                }
                break;
            }
            // CANCEL clears every pointer through reset, then falls into the next case only to
            // break out. This skips the per-pointer release.
            case MotionEvent.ACTION_CANCEL:
                reset();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (act == MotionEvent.ACTION_CANCEL) break;
                if (id == stickPointer) stickPointer = -1;
                if (id == camPointer)   { camPointer = -1; camDy = 0f; camDx = 0f; }
                // Releases any button bound to the lifted finger.
                for (Btn b : btns) if (b.pointer == id) b.pointer = -1;
                break;
            }
        }
        // The snapshot is rebuilt after every event. report itself drops snapshots that have not
        // changed.
        report();
        invalidate();
        return true;
    }

    /**
     * Releases the stick, the camera and every button, then pushes the resulting neutral snapshot.
     * report clears fastRun because no stick pointer remains.
     */
    void reset() {
        camPointer = -1; stickPointer = -1; camDy = 0f; camDx = 0f;
        for (Btn b : btns) b.pointer = -1;
        report(); invalidate();
    }

    /**
     * Rounds an axis value and limits it to -32767..32767. Example: 0.5 × 32767 = 16383.5 rounds
     * to 16384, and 1.3 × 32767 clamps to 32767.
     */
    private static int clamp(float v) {
        return Math.max(-32767, Math.min(32767, Math.round(v)));
    }

    // Last pushed snapshot; the listener only fires on CHANGE.
    private int lastButtons;
    private int lastLt;
    private int lastRt;
    private int lastLx;
    private int lastLy;
    private int lastRx;
    private int lastRy;

    /**
     * Set when the editor grabs a selection. Dragging then moves the selection by the finger's
     * motion instead of snapping its centre to the finger.
     */
    private float grabDx, grabDy;  // grab offset, keeps the btn under the finger

    // Camera flick state: finger id (-1 = none), last position and
    // smoothed velocity in px/ms.
    private int camPointer = -1;
    private float camX, camY, camDx, camDy;
    private long camLast;

    /**
     * Builds the whole snapshot from scratch on each call: held visible buttons, the floating
     * stick with hold-to-run, and the camera velocity. The listener is called only when a value
     * differs from the last one pushed. While the camera finger rests, the decay loop is kept
     * running.
     */
    private void report() {
        int buttons = 0, lt = 0, rt = 0, lx = 0, ly = 0, rx = 0, ry = 0;
        for (Btn b : btns) {
            if (b.pointer >= 0 && shows(b)) {
                if      (b.bit == LT) lt = 255;
                else if (b.bit == RT) rt = 255;
                else                  buttons |= b.bit;
            }
        }
        if (stickPointer >= 0) {
            // Offsets are divided by the drawn radius and, if longer than 1, rescaled to the unit
            // circle so diagonals cannot exceed full deflection. Example: stR = 168 px and a drag
            // of (84, -84) give (0.5, -0.5) with length 0.71, so lx = 16384 and ly = 16384.
            float dx = (stickX - stickX0) / stR;
            float dy = (stickY - stickY0) / stR;
            float len = (float) Math.hypot(dx, dy);
            if (len > 1f) { dx /= len; dy /= len; }
            lx =  clamp(dx * 32767f);
            ly =  clamp(-dy * 32767f);   // screen-down -> stick-down

            // Hold-to-run: pull RT while the stick is pushed well forward.
            if (autoRun && gameMode) {
                // -dy is "up" in stick terms.
                float up = -dy;
                // Example: pushing the stick straight up by 0.8 turns fastRun on. It turns off
                // only when the up deflection falls below 0.62 or the finger lifts. MENU mode, or
                // the sprint preference being off, forces it off.
                if (!fastRun && up >= RUN_ON) fastRun = true;
                else if (fastRun && up < RUN_OFF) fastRun = false;
            } else fastRun = false;
        } else {
            fastRun = false;
        }
        // Hold-to-run sets full trigger whether or not the RT button itself is held.
        if (fastRun) rt = 255;
        // Log fast-run edges only.
        if (fastRun != loggedRun) {
            loggedRun = fastRun;
            Log.d("TouchPad", "fast run " + (fastRun ? "on" : "off") + " rt=" + rt);
        }
        // Freelook camera: smoothed velocity scaled to the axis range;
        // Y inverted so drag-up = look-up.
        if (camPointer >= 0) {
            // Example: a smoothed camDx of 0.6 px/ms is half of CAM_FULL_SCALE, so rx = 16384.
            // Anything above 1.2 px/ms clamps to full scale.
            rx = clamp((camDx / CAM_FULL_SCALE) * 32767f);
            ry = clamp((-camDy / CAM_FULL_SCALE) * 32767f);
        }

        // All seven values are compared, so a change in any one fires exactly one callback
        // carrying the full state.
        if (buttons != lastButtons || lt != lastLt || rt != lastRt ||
            lx != lastLx   || ly != lastLy    || rx != lastRx  || ry != lastRy) {
            lastButtons = buttons; lastLt = lt; lastRt = rt;
            lastLx = lx; lastLy = ly; lastRx = rx; lastRy = ry;
            listener.onPad(buttons, lt, rt, lx, ly, rx, ry);
        }

        // Keep decaying the camera velocity while the finger rests.
        if (camPointer >= 0 && (camDx != 0 || camDy != 0)) {
            // Removing first keeps at most one decay pending. decay calls report, which posts it
            // again until the velocity reaches zero or the finger lifts.
            removeCallbacks(decay);
            postDelayed(decay, 40);
        }
    }

    // Velocity (px/ms) that maps to a full-scale right-stick deflection.
    private static final float CAM_FULL_SCALE = 1.2f;

    // Eases the camera velocity toward zero every 40 ms while the finger rests.
    private final Runnable decay = () -> {
        // Stops once the camera finger lifts, since every release path already zeroes the
        // velocity.
        if (camPointer < 0) return;
        // Each tick keeps 60 percent of the velocity. From 1.0 px/ms it is 0.028 after seven ticks
        // and 0.017 after eight, when both parts are below 0.02 and snap to zero, about 320 ms
        // after the finger stops.
        camDx *= 0.6f;
        camDy *= 0.6f;
        if (Math.abs(camDx) < 0.02f && Math.abs(camDy) < 0.02f) { camDx = 0; camDy = 0; }
        report();
    };

    // --------------------------------------------------------------
    // DRAW
    private float trackedWidth(Paint p, String t, float track) {
        // Sums the advance width of each character plus one track gap between neighbours. For the
        // three letters of MAP, that is three widths plus two tracks.
        float w = 0f;
        for (int i = 0; i < t.length(); i++) {
            w += p.measureText(t, i, i + 1);
            if (i > 0) w += track;
        }
        return w;
    }
    private void drawTracked(Canvas c, String t, float cx, float baseline, float track) {
        // Draws one character at a time, each centred in its own slot, starting where the whole
        // tracked run is centred on cx. This relies on the centre alignment set on text in the
        // constructor.
        float x = cx - trackedWidth(text, t, track) * .5f;
        for (int i = 0; i < t.length(); i++) {
            float w = text.measureText(t, i, i + 1);
            c.drawText(t, i, i + 1, x + w * .5f, baseline, text);
            x += w + track;
        }
    }

    // Feathered shadow behind a caption: four translucent black chamfered passes.
    private void scrim(Canvas c, float cx, float baseline, float w, float h) {
        // Draws four layered chamfered boxes; pass i extends 3 + 7i design units beyond the text
        // (3, 10, 17 and 24). The middle is covered by all four translucent fills and the edges by
        // fewer, which gives a soft fade.
        final int[] ramp = { 0x14, 0x1E, 0x2E, 0x40 };   // outside -> core
        for (int i = ramp.length - 1; i >= 0; i--) {
            float pad = s * (3f + 7f * i);
            float x0 = cx - w * .5f - pad, x1 = cx + w * .5f + pad;
            float y0 = baseline - h * .78f - pad * .45f,
                  y1 = baseline + h * .24f + pad * .45f;
            path.reset();
            chamfer(path, x0, y0, x1, y1, s * 12f);
            fill.setShader(null);
            // Shifting the value into the top byte leaves the colour channels at zero, giving
            // translucent black.
            fill.setColor(ramp[i] << 24);
            c.drawPath(path, fill);
        }
    }

    /**
     * Sets the text size. If the tracked width exceeds maxW, the size and tracking shrink by the
     * same factor, and text keeps the fitted size. Example: 300 px wide against maxW 200 gives k ≈
     * 0.667 and a 200 px result.
     */
    private float fittedWidth(String t, float size, float maxW, float track) {
        text.setTextSize(size);
        float w = trackedWidth(text, t, track);
        if (w > maxW) { float k = maxW / w; text.setTextSize(size * k); w = trackedWidth(text, t, track * k); }
        return w;
    }
    /**
     * Repeats the fitting in fittedWidth so the drawn caption matches the width measured for its
     * scrim. The colour is set here because scrim does not touch text.
     */
    private void drawCaption(Canvas c, String t, float cx, float baseline, float size, float maxW, float track, int col) {
        text.setTextSize(size);
        float w = trackedWidth(text, t, track);
        if (w > maxW) { float k = maxW / w; text.setTextSize(size * k); track *= k; }
        text.setColor(col);
        drawTracked(c, t, cx, baseline, track);
    }

    // Item glyph: icon art fitted into a square of side 2.3u around (cx, cy).
    private void icon(Canvas c, int id, float cx, float cy, float u) {
        // Ids with no loaded art draw nothing.
        Bitmap art = iconArt.get(id);
        if (art == null) return;
        float half = u * 1.15f;
        // Fits the art into a square of side 2.3u, keeping its aspect ratio. Example: 32×64 art
        // with u = 10 gives k = min(23/32, 23/64) ≈ 0.36, so it is drawn 11.5 wide and 23 tall.
        float k = Math.min((2f * half) / art.getWidth(), (2f * half) / art.getHeight());
        float w = art.getWidth() * k, h = art.getHeight() * k;
        r.set(cx - w * .5f, cy - h * .5f, cx + w * .5f, cy + h * .5f);
        fill.setShader(null);
        fill.setAlpha(0xFF);
        c.drawBitmap(art, null, r, fill);
    }

    /** Rectangle with all four corners cut by c. */
    private void chamfer(Path out, float x0, float y0, float x1, float y1, float c) {
        // Traces eight points clockwise from the top edge, cutting each corner diagonally by c.
        out.moveTo(x0 + c, y0); out.lineTo(x1 - c, y0); out.lineTo(x1, y0 + c);
        out.lineTo(x1, y1 - c); out.lineTo(x1 - c, y1); out.lineTo(x0 + c, y1);
        out.lineTo(x0, y1 - c); out.lineTo(x0, y0 + c); out.close();
    }

    // Vertical red ramp shader for pressed fills.
    private Shader redRamp(float top, float bottom) {
        // The gradient runs top to bottom from deep to bright red, with its middle stop at 42
        // percent.
        return new LinearGradient(0f, top, 0f, bottom,
            new int[] { RED_DEEP, RED_MID, RED_BRIGHT },
            new float[] { 0f, .42f, 1f }, Shader.TileMode.CLAMP);
    }

    // ---- PLATE btn (chamfered rect) ----
    private void plate(Canvas c, Btn b) {
        // A pressed plate gets a shadow, red trail copies, a red body and a diamond marker on its
        // right edge. At rest it gets a dark body with inset outlines. The icon and caption are
        // placed according to arrange.
        String lb = labelFor(b);
        boolean on = b.pointer >= 0;
        // press eases between 0 and 1 in animating(), shrinking the plate by up to 3 percent while
        // it is held.
        float k = 1f - 0.03f * b.press;
        float x0 = b.cx - b.hw * k, y0 = b.cy - b.hh * k, x1 = b.cx + b.hw * k, y1 = b.cy + b.hh * k;
        // The chamfer is the smaller of 42 percent of the half height and 20 percent of the half
        // width. For the pause plate at s = 1 that is min(20.16, 19) = 19.
        float ch = Math.min(b.hh * .42f, b.hw * .20f);

        // Drop shadow.
        fill.setShader(null);
        path.reset(); chamfer(path, x0 - 6f * s, y0 - 6f * s, x1 + 6f * s, y1 + 6f * s, ch + 2f * s);
        fill.setColor(on ? 0x4D090807 : 0x38090807);
        c.drawPath(path, fill);
        if (on) {
            // Three faint red trail copies offset to the left while pressed.
            for (int i = 2; i >= 0; i--) {
                // The offsets are (-8, 8), (-27, 1) and (-46, -6) design units, scaled by s. The
                // body drawn afterwards covers the part that overlaps the plate.
                float ox = (-46f + 19f * i) * s, oy = (-6f + 7f * i) * s;
                path.reset(); chamfer(path, x0 + ox, y0 + oy, x1 + ox, y1 + oy, ch);
                // A new gradient is built for each copy because its span follows that copy's
                // shifted top and bottom.
                fill.setShader(new LinearGradient(0, y0 + oy, 0, y1 + oy, new int[] { 0x4D8E1B12, 0x4DA81E12 },
                    new float[] { 0f, 1f }, Shader.TileMode.CLAMP));
                c.drawPath(path, fill); fill.setShader(null);
                line.setStrokeWidth(Math.max(1f, 1.2f * s));
                line.setColor(0x73C0301E);              // translucent ghost outline
                c.drawPath(path, line);
            }
        }

        // Body - red ramp on press, dark neutral at rest.
        r.set(x0, y0, x1, y1);
        path.reset();
        chamfer(path, x0, y0, x1, y1, ch);
        if (on) {
            fill.setShader(redRamp(y0, y1));
            c.drawPath(path, fill);
            fill.setShader(null);
            line.setStrokeWidth(Math.max(2f, 2.4f * s));
            line.setColor(0xB3000000);
            c.drawPath(path, line);
            path.reset();
            chamfer(path, x0 + 2.4f * s, y0 + 2.4f * s, x1 - 2.4f * s, y1 - 2.4f * s, ch);
            line.setStrokeWidth(Math.max(1f, 1.2f * s)); line.setColor(0x47FFFFFF);
            c.drawPath(path, line);
            // Top edge line.
            line.setStrokeWidth(Math.max(1f, 1.2f * s));
            line.setColor(0x59000000);
            c.drawLine(x0 + ch, y0 + 1.5f * s, x1 - ch, y0 + 1.5f * s, line);
        } else {
            fill.setColor(0xA8141212);
            c.drawPath(path, fill);
            line.setStrokeWidth(Math.max(2.2f, 2.6f * s));
            line.setColor(0xD9000000);
            c.drawPath(path, line);
            path.reset();
            chamfer(path, x0 + 2.4f * s, y0 + 2.4f * s, x1 - 2.4f * s, y1 - 2.4f * s, ch);
            line.setStrokeWidth(Math.max(1.1f, 1.4f * s)); line.setColor(0x9EF2EEE7);
            c.drawPath(path, line);
            path.reset();
            chamfer(path, x0 + 7f * s, y0 + 7f * s, x1 - 7f * s, y1 - 7f * s, ch * .7f);
            line.setStrokeWidth(Math.max(1f, 1.2f * s)); line.setColor(0x26FFFFFF);
            c.drawPath(path, line);
        }
        // ARR_LEFT: icon on the left, caption beside it; otherwise icon
        // centred with the caption below the plate.
        int capCol = on ? RED_LABEL : TEXT;
        // ARR_LEFT puts the icon 34 units in from the left edge and centres the caption between 62
        // units in from the left and 14 units in from the right. Other arrangements centre the
        // icon and put the caption 22 units below the plate.
        if (b.arrange == ARR_LEFT) {
            float iu = b.hh * .56f * k;
            float cxI = x0 + s * 34f;
            icon(c, b.icon, cxI, b.cy, iu);
            text.setTypeface(cond);
            float capS = s * 27f;
            float capMax = b.hw * 1.36f;
            float tracking = s * 2.2f;
            // Example at s = 1 for the pause plate, with x0 = 1055 and x1 = 1245: capX = (62 +
            // 1055 + 1245 − 14) / 2 = 1174.
            float capX = (s * 62f + x0 + x1 - s * 14f) * .5f;
            float capBase = b.cy + s * 9f;
            // The fitted width sizes the scrim first, and drawCaption then fits the caption to the
            // same size.
            float capW = fittedWidth(lb, capS, capMax, tracking);
            scrim(c, capX, capBase, capW, capS);
            drawCaption(c, lb, capX, capBase, capS, capMax, tracking, capCol);
        } else {
            float iu = b.hh * .44f * k;
            icon(c, b.icon, b.cx, b.cy - s * 2f, iu);
            text.setTypeface(cond);
            float capS = s * 24f;
            float capMax = b.hw * 1.50f;
            float tracking = s * 2f;
            float capW = fittedWidth(lb, capS, capMax, tracking);
            scrim(c, b.cx, y1 + s * 22f, capW, capS);
            drawCaption(c, lb, b.cx, y1 + s * 22f, capS, capMax, tracking, capCol);
        }
        if (on) {
            // The marker sits 2 units inside the right edge, on the vertical centre.
            chevron(c, x1 - s * 2f, b.cy);
        }
    }

    // Outlined diamond.
    private void hollow(Canvas c, float cx, float cy, float d, int col) {
        // A stroked diamond with half-diagonal d, used as the mark on the stick knob.
        path.reset();
        path.moveTo(cx, cy - d);
        path.lineTo(cx + d, cy);
        path.lineTo(cx, cy + d);
        path.lineTo(cx - d, cy);
        path.close();
        line.setColor(col);
        line.setStrokeWidth(Math.max(1.2f, s * 1.6f));
        c.drawPath(path, line);
    }

    // Small filled diamond marking a pressed plate.
    private void chevron(Canvas c, float x, float y) {
        // A filled diamond with an 11-unit half-diagonal, centred on (x, y).
        float d = s * 11f;
        path.reset();
        path.moveTo(x, y - d);
        path.lineTo(x + d, y);
        path.lineTo(x, y + d);
        path.lineTo(x - d, y);
        path.close();
        fill.setShader(null);
        fill.setColor(RED_CHEVRON);
        c.drawPath(path, fill);
    }

    // ---- Octagon btn (wide chamfer) ----
    private void octagon(Canvas c, Btn b) {
        // Press handling matches plate. The chamfer is 30 percent of the half height, a darker
        // inner panel is added, and the caption always sits 26 units below the shape.
        String lb = labelFor(b);
        boolean on = b.pointer >= 0;
        float k = 1f - 0.03f * b.press;
        float x0 = b.cx - b.hw * k, y0 = b.cy - b.hh * k, x1 = b.cx + b.hw * k, y1 = b.cy + b.hh * k;
        float ch = b.hh * .30f;                              // wide octagon chamfer
        fill.setShader(null);
        // Drop shadow.
        path.reset(); chamfer(path, x0 - 5f * s, y0 - 5f * s, x1 + 5f * s, y1 + 5f * s, ch + 2f * s);
        fill.setColor(0x33090807);
        c.drawPath(path, fill);
        r.set(x0, y0, x1, y1);
        path.reset(); chamfer(path, x0, y0, x1, y1, ch);
        fill.setColor(on ? 0xD1200B06 : 0xC7141212);
        c.drawPath(path, fill);
        // Outer rim + inner ring.
        line.setStrokeWidth(Math.max(2.4f, 2.8f * s));
        line.setColor(on ? 0xF2A20002 : 0xE6000000);
        c.drawPath(path, line);
        path.reset(); chamfer(path, x0 + 2.6f * s, y0 + 2.6f * s, x1 - 2.6f * s, y1 - 2.6f * s, ch);
        line.setStrokeWidth(Math.max(1.1f, 1.4f * s));
        line.setColor(on ? 0x99FFD9CF : 0x9EF2EEE7);
        c.drawPath(path, line);
        // Inner darkened panel.
        path.reset(); chamfer(path, x0 + 15f * s, y0 + 10f * s, x1 - 15f * s, y1 - 10f * s, ch * .5f);
        fill.setColor(0x5C000000);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1f, 1.1f * s));
        line.setColor(0x21F4F1EC);
        c.drawPath(path, line);
        // Icon + caption.
        float iu = b.hh * .66f * k;
        icon(c, b.icon, b.cx, b.cy, iu);
        text.setTypeface(cond);
        float capS = s * 26f;
        float capMax = b.hw * 1.34f;
        float tracking = s * 2.2f;
        float capW = fittedWidth(lb, capS, capMax, tracking);
        scrim(c, b.cx, y1 + s * 26f, capW, capS);
        drawCaption(c, lb, b.cx, y1 + s * 26f, capS, capMax, tracking, on ? RED_LABEL : 0xF2F4F1EC);
    }

    // ---- RING btn - round button with a per-bit disc tint ----
    private static int discFor(int bit) {
        // Only the four face bits get a coloured disc. Every other ring button uses the grey tint.
        switch (bit) {
            case A:      return TINT_LEGS;
            case B:      return TINT_EMPTY;
            case X:      return TINT_ARMED;
            case Y:      return TINT_HEAD;
            default:     return TINT_NONE;
        }
    }
    /**
     * At rest the disc uses the tint from discFor; pressed, it turns near-black and its thick rim
     * turns red. When a caption shares the disc, the icon is raised above it.
     */
    private void ring(Canvas c, Btn b) {
        String lb = labelFor(b);
        boolean on = b.pointer >= 0;
        float rad = b.hw * (1f - 0.03f * b.press);
        int tint = discFor(b.bit);

        fill.setShader(null);
        line.setStrokeWidth(Math.max(3f, 3.6f * s));
        line.setColor(0x73000000);
        c.drawCircle(b.cx, b.cy, 1.6f * s + rad, line);
        fill.setColor(0xA8100C08);
        c.drawCircle(b.cx, b.cy, rad, fill);
        // Disc fill - per-btn tint.
        fill.setColor(on ? 0xC4000000 : (0xFFFFFF & tint) | 0xB8000000);
        c.drawCircle(b.cx, b.cy, rad - 1f * s, fill);
        line.setStrokeWidth(Math.max(1.2f, 1.6f * s));
        line.setColor(0x73000000);
        c.drawCircle(b.cx, b.cy, rad - 9.5f * s, line);
        // The rim width scales with the radius: rad 66 at s = 1 gives 7.59. A floor of 5.5 px
        // applies to small rings.
        line.setStrokeWidth(Math.max(5.5f, 0.115f * rad));
        line.setColor(on ? 0xF2A20002 : 0xD9E9E5DE);
        c.drawCircle(b.cx, b.cy, rad - 0.058f * rad, line);
        line.setStrokeWidth(Math.max(1.1f, 1.3f * s));
        line.setColor(on ? 0x40FFFFFF : 0x4D000000);
        c.drawCircle(b.cx, b.cy, rad - 0.13f * rad, line);
        if (b.icon != I_NONE) {
            // Lift the icon when a caption shares the disc.
            boolean cap = !lb.isEmpty();
            // With a caption, the icon moves up by 22 percent of the radius and shrinks from 0.66
            // to 0.52 of it. This leaves room for the caption, whose baseline is 0.58 radii below
            // the centre.
            float gy = cap ? -rad * 0.22f : 0f;
            icon(c, b.icon, b.cx, b.cy + gy, rad * (cap ? 0.52f : 0.66f));
        }
        if (lb.isEmpty()) return;
        text.setTypeface(cond);
        // The caption size is 26 percent of the radius with an 11 px floor, and its width is
        // limited to 1.26 radii.
        float capS = Math.max(11f, 0.26f * rad);
        float tracking = Math.max(1f, rad * 0.05f);
        float capMax = rad * 1.26f;
        float capW = fittedWidth(lb, capS, capMax, tracking);
        scrim(c, b.cx, b.cy + rad * .58f, capW, capS);
        drawCaption(c, lb, b.cx, b.cy + rad * .58f, capS, capMax, tracking, on ? RED_LABEL : TEXT);
    }

    // ---- Left stick: chamfered base, crosshair, 8 tick diamonds and a round knob ----
    private void stick(Canvas c, float cx, float cy, float R, float knob, boolean live, float kx, float ky, boolean run) {
        // kx and ky give the knob centre. live brightens the outlines, and run adds the red ring.
        float ch = R * .42f;
        fill.setShader(null);
        path.reset();
        chamfer(path, cx - R, cy - R, cx + R, cy + R, ch);
        fill.setColor(0x0EF4F1EC);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(2.4f, 2.8f * s));
        line.setColor(0x59000000);
        c.drawPath(path, line);
        line.setStrokeWidth(Math.max(1.2f, 1.5f * s));
        line.setColor(live ? 0xE6F4F1EC : 0xB3F4F1EC);
        c.drawPath(path, line);
        path.reset();
        chamfer(path, cx - R * .62f, cy - R * .62f, cx + R * .62f, cy + R * .62f, ch * .62f);
        line.setColor(live ? 0x73F4F1EC : 0x40F4F1EC);
        c.drawPath(path, line);
        // Crosshair: dark under-stroke, then light line.
        line.setStrokeWidth(Math.max(1.6f, 1.9f * s));
        line.setColor(0x40000000);
        c.drawLine(cx - R * .86f, cy, cx + R * .86f, cy, line);
        c.drawLine(cx, cy - R * .86f, cx, cy + R * .86f, line);
        line.setStrokeWidth(Math.max(1f, 1.1f * s));
        line.setColor(live ? 0x59F4F1EC : 0x3DF4F1EC);
        c.drawLine(cx - R * .86f, cy, cx + R * .86f, cy, line);
        c.drawLine(cx, cy - R * .86f, cx, cy + R * .86f, line);
        // Eight tick diamonds around the rim.
        fill.setColor(live ? 0x8CF4F1EC : 0x66F4F1EC);
        float d = 5.5f * s;
        for (int i = 0; i < 8; i++) {
            // Ticks sit every 45 degrees, starting on the positive x axis, at 84 percent of R.
            double a = i * Math.PI / 4.0;
            float tx = cx + (float) Math.cos(a) * R * .84f;
            float ty = cy + (float) Math.sin(a) * R * .84f;
            path.reset();
            path.moveTo(tx, ty - d);
            path.lineTo(tx + d, ty);
            path.lineTo(tx, ty + d);
            path.lineTo(tx - d, ty);
            path.close();
            line.setStrokeWidth(Math.max(1.4f, 1.7f * s));
            line.setColor(0x4D000000);
            c.drawPath(path, line);
            c.drawPath(path, fill);
        }
        // Knob.
        float kr = knob;
        line.setStrokeWidth(Math.max(3f, 3.6f * s));
        line.setColor(0x4D000000);
        c.drawCircle(kx, ky, kr, line);
        fill.setColor(0xBD100C08);
        c.drawCircle(kx, ky, kr, fill);
        line.setStrokeWidth(Math.max(6f, .16f * kr));
        line.setColor(0x8CEDE9E2);
        c.drawCircle(kx, ky, kr - .08f * kr, line);
        line.setStrokeWidth(Math.max(1f, 1.2f * s));
        line.setColor(0x73000000);
        c.drawCircle(kx, ky, .7f * kr, line);
        // The knob mark's half-diagonal is 0.24 of the knob radius.
        hollow(c, kx, ky, kr * .24f, live ? 0xCCF4F1EC : 0x99F4F1EC);
        if (run) {
            // Red ring while hold-to-run is engaged.
            line.setStrokeWidth(Math.max(3f, 3.4f * s));
            line.setColor(RED_BRIGHT);
            c.drawCircle(kx, ky, 1.18f * kr, line);
        }
    }

    // Knob position. While live, the base follows the touch-down point
    // (capped at 0.45R from the drawn centre) and the knob is offset from
    // it by the drag, capped at R.
    private float[] knobPos(boolean live, float cx, float cy,
                            float x0, float y0, float x, float y, float R) {
        // Example in px: centre 420, touch-down at 520 and R = 168 give lim = 75.6, so the base
        // moves to 495.6. A drag to 620 adds 100, which is below R, so the knob sits at 595.6.
        // When not live, the knob sits on the centre.
        float bx = cx, by = cy;
        if (live) {
            float ox = x0 - cx, oy = y0 - cy;
            float ol = (float) Math.hypot(ox, oy);
            float lim = .45f * R;
            if (ol > lim) { bx = cx + ox / ol * lim; by = cy + oy / ol * lim; }
            else { bx = x0; by = y0; }
        }
        float dx = live ? (x - x0) : 0f, dy = live ? (y - y0) : 0f;
        float len = (float) Math.hypot(dx, dy);
        // The drawn offset is capped at the same R that report divides by, so the knob reaches the
        // edge exactly at full deflection.
        if (len > R) { dx = dx / len * R; dy = dy / len * R; }
        return new float[] { bx + dx, by + dy };
    }

    // Action rhombus: a thin outline joining the four face-button centres,
    // drawn before the buttons so they sit on top. GAME mode only.
    private void actionRhombus(Canvas c) {
        // Finds the face buttons by bit, not by their place in btns. If any of the four is
        // missing, nothing is drawn.
        if (!gameMode) return;
        Btn head = null, right = null, feet = null, left = null;
        for (Btn b : btns) {
            if      (b.bit == Y) head = b;
            else if (b.bit == B) right = b;
            else if (b.bit == A) feet = b;
            else if (b.bit == X) left = b;
        }
        if (head == null || right == null || feet == null || left == null) return;
        path.reset();
        path.moveTo(head.cx, head.cy);
        path.lineTo(right.cx, right.cy);
        path.lineTo(feet.cx, feet.cy);
        path.lineTo(left.cx, left.cy);
        path.close();
        line.setShader(null);
        line.setStrokeWidth(Math.max(1.4f, 1.6f * s));
        line.setColor(0x4D000000);
        c.drawPath(path, line);
        line.setStrokeWidth(Math.max(1f, 1.1f * s));
        line.setColor(0x59F4F1EC);
        c.drawPath(path, line);
    }

    /**
     * Moves each press value 30 percent of the way to its target per frame, and snaps it once
     * within 0.02. From 0, a held button goes 0.3, 0.51, 0.66 and reaches 1 after about a dozen
     * frames. Returns true while any value moved, so onDraw asks for another frame.
     */
    private boolean animating() {
        boolean live = false;
        for (Btn b : btns) {
            float target = b.pointer >= 0 ? 1f : 0f;
            if (Math.abs(b.press - target) > 0.02f) {
                b.press += (target - b.press) * 0.30f; live = true;
            } else b.press = target;
        }
        return live;
    }

    // Freelook indicator - ring with diagonal ticks at the finger plus a
    // dot offset in the direction of the camera velocity.
    private void cameraGhost(Canvas c) {
        // Draws a 70-unit ring at the camera finger with ticks on the diagonals. A dot moves
        // off-centre in the direction of the drag.
        if (camPointer < 0) return;
        float rr = 70f * s;
        line.setStrokeWidth(Math.max(2.4f, 2.8f * s));
        line.setColor(0x73000000);
        c.drawCircle(camX, camY, rr, line);
        line.setStrokeWidth(Math.max(1.2f, 1.5f * s));
        line.setColor(0xB3F4F1EC);
        c.drawCircle(camX, camY, rr, line);
        // Four ticks at the 45-deg diagonals.
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * i / 2 + Math.PI / 4;
            float ix = (float) Math.cos(a), iy = (float) Math.sin(a);
            c.drawLine(camX + ix * rr * 1.1f, camY + iy * rr * 1.1f,
                       camX + ix * rr * 1.42f, camY + iy * rr * 1.42f, line);
        }
        float len = (float) Math.hypot(camDx, camDy);
        if (len > 0.02f) {
            // The dot's distance is 34 units per px/ms, capped at 0.6 of the ring radius. At s =
            // 1, a velocity of 1 px/ms gives 34, which is under the cap of 42.
            float k = Math.min(rr * .6f, 34f * len * s) / len;
            fill.setShader(null);
            fill.setColor(0xDDF4F1EC);
            c.drawCircle(camX + camDx * k, camY + camDy * k, 7f * s, fill);
        }
    }

    /**
     * Draw order matters: the rhombus goes under the buttons, the stick and camera marker above
     * them, then the chips, and the editor overlay last. animating() runs first so this frame uses
     * the updated press values.
     */
    @Override protected void onDraw(Canvas c) {
        if (animating()) postInvalidateOnAnimation();
        if (editMode) c.drawColor(0xFF000000);  // solid background while editing
        actionRhombus(c);
        for (Btn b : btns) {
            // In edit mode every btn is drawn so hidden ones stay grabbable.
            if (shows(b) || editMode) {
                if      (b.kind == Kind.RING) ring(c, b);
                else if (b.kind == Kind.OCT)  octagon(c, b);
                else                          plate(c, b);
            }
        }
        // With no finger on the stick, live is false and the knob is drawn at the centre.
        float[] st = knobPos(stickPointer >= 0, stCx, stCy, stickX0, stickY0, stickX, stickY, stR);
        stick(c, stCx, stCy, stR, stKnob, stickPointer >= 0, st[0], st[1], fastRun);
        cameraGhost(c);
        gearChip(c);
        cheatChip(c);
        modeChip(c);
        if (editMode) editChrome(c);
    }

    // ---- Mode chip: GAME/MENU switch ----
    private void modeChip(Canvas c) {
        // The chips are not drawn in the editor, where the toolbar takes their place.
        if (editMode) return;
        float hw = modeW * .5f, hh = modeH * .5f;
        float x0 = modeCx - hw, x1 = modeCx + hw;
        float mid = modeCy;
        fill.setShader(null);
        path.reset();
        chamfer(path, x0, modeCy - hh, x1, modeCy + hh, s * 16f);
        fill.setColor(0x8C090807);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1.2f, 1.4f * s));
        line.setColor(0x73F4F1EC);
        c.drawPath(path, line);
        for (int i = 0; i < 2; i++) {
            // The top half is GAME and the bottom half MENU. The half matching the current mode
            // gets the red fill and the white label.
            boolean active = (i == 0) == gameMode;
            float top = i == 0 ? modeCy - hh : mid;
            float bot = i == 0 ? mid : modeCy + hh;
            if (active) {
                path.reset();
                chamfer(path, x0 + 4f * s, top + 4f * s, x1 - 4f * s, bot - 4f * s, 13f * s);
                fill.setShader(new LinearGradient(0, top, 0, bot,
                    new int[] { RED_BRIGHT, RED_MID }, null, Shader.TileMode.CLAMP));
                c.drawPath(path, fill);
                fill.setShader(null);
            }

            text.setTypeface(cond);
            text.setTextSize(s * 24f);
            text.setColor(active ? RED_LABEL : TEXT);
            // The baseline sits 8 units below the half's centre so the label looks vertically
            // centred.
            drawTracked(c, i == 0 ? "GAME" : "MENU", modeCx, s * 8f + (top + bot) * .5f, Math.max(1f, s * 2.2f));
        }
    }

    // ---- CHEAT chip: above the gear; highlighted while cheats are active ----
    private void cheatChip(Canvas c) {
        if (editMode) return;
        // The highlight follows whatever the supplier returns at the moment of drawing.
        boolean ok = cheatsOn != null && cheatsOn.getAsBoolean();
        float cx = chCx, cy = chCy, R = chR;
        fill.setShader(null);
        path.reset();
        chamfer(path, cx - R, cy - R, cx + R, cy + R, R * .42f);
        fill.setColor(ok ? 0x998A2D23 : 0x4D090807);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1.1f, 1.3f * s));
        line.setColor(ok ? 0xE6C0301E : 0x80F4F1EC);
        c.drawPath(path, line);
        text.setTypeface(cond);
        text.setTextSize(R * .80f);
        text.setColor(ok ? RED_LABEL : TEXT);
        drawTracked(c, "CHT", cx, cy + R * .30f, Math.max(.5f, R * .05f));
    }

    // ---- Gear chip: bottom-right, opens the layout editor ----
    private void gearChip(Canvas c) {
        if (editMode) return;
        float cx = gearCx, cy = gearCy, R = gearR;
        fill.setShader(null);
        path.reset();
        chamfer(path, cx - R, cy - R, cx + R, cy + R, R * .42f);
        fill.setColor(0x4D090807);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1.2f, 1.4f * s));
        line.setColor(0x80F4F1EC);
        c.drawPath(path, line);
        // Gear glyph: ring, eight teeth, hub.
        line.setStrokeWidth(Math.max(3f, R * .26f));
        line.setColor(0xDFF4F1EC);
        c.drawCircle(cx, cy, R * .40f, line);
        line.setStrokeWidth(Math.max(3f, R * .24f));
        // The teeth are eight radial strokes every 45 degrees, running from 0.5 to 0.7 of R.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            float ix = (float) Math.cos(a), iy = (float) Math.sin(a);
            c.drawLine(cx + ix * R * .5f, cy + iy * R * .5f,
                       cx + ix * R * .7f, cy + iy * R * .7f, line);
        }
        fill.setColor(0xDFF4F1EC);
        c.drawCircle(cx, cy, R * .11f, fill);
    }

    // Layout editor: drag moves the selection, a second finger pinches its
    // size, and the toolbar offers DONE / SIZE- / SIZE+ / HIDE / RESET.
    private boolean editMode;
    boolean isEditMode() { return editMode; }

    /**
     * Runs after DONE has saved and closed the editor. cancelEdit does not run it.
     */
    void setOnEditFinished(Runnable r) { onEditFinished = r; }
    private Runnable onEditFinished;
    private Btn      selBtn;        // selected btn (null = none or the stick)
    private int      selStick = -1, editPointer = -1; // selected stick (0) and the dragging pointer
    /**
     * pinchDist is the finger spacing when the pinch began, and pinchBase is the selection size at
     * that moment. Later sizes scale by the current spacing divided by pinchDist.
     */
    private float    pinchDist, pinchBase;
    private int      pinchPointer = -1;

    /**
     * Any switch clears the selection and drag state and releases held controls, so no input stays
     * pressed across the change. The toolbar is laid out again on entry.
     */
    void setEditMode(boolean on) {
        if (editMode == on) return;
        editMode = on; selBtn = null; selStick = -1; pinchPointer = -1; editPointer = -1; reset();
        if (on) layoutToolbar();
        invalidate();
    }

    // ---- Editor toolbar: one centred row of chips near the bottom ----
    private static final String[] TB_LABEL = { "DONE", "SIZE-", "SIZE+", "HIDE", "RESET" };
    private final RectF[] tbRect     = new RectF[TB_LABEL.length];

    /**
     * Lays out five 150×86-unit chips with 12-unit gaps, 798 units in all. The row is centred
     * horizontally, with its top 116 units above the bottom edge.
     */
    private void layoutToolbar() {
        float chW = s * 150f, chH = s * 86f, gap = s * 12f;
        float total = chW * TB_LABEL.length + gap * (TB_LABEL.length - 1);
        float x = (getWidth() - total) * .5f;
        float y = getHeight() - s * 116f;
        for (int i = 0; i < TB_LABEL.length; i++) {
            if (tbRect[i] == null) tbRect[i] = new RectF();
            tbRect[i].set(x, y, x + chW, y + chH);
            x += chW + gap;
        }
    }

    /**
     * The index order matches TB_LABEL. Every action ends with applyGeometry, so size and reset
     * changes show at once.
     */
    private void toolbar(int i) {
        switch (i) {
            // Saving comes before leaving so the edited placements are written; saveLayout stashes
            // the live values first.
            case 0: saveLayout(); setEditMode(false);          // DONE = save + leave editor
                    if (onEditFinished != null) onEditFinished.run(); break;
            // Each press scales the size by 8 percent. With nothing selected, selSize is 0 and
            // setSelSize does nothing.
            case 1: setSelSize(selSize() / 1.08f); break;   // SIZE-
            case 2: setSelSize(selSize() * 1.08f); break;   // SIZE+
            // Flips the visibility of a selected button only; the stick cannot be hidden.
            case 3: if (selBtn != null) selBtn.visible = !selBtn.visible; break;   // HIDE toggle
            case 4: resetLayout(); break;                   // factory layout
        }
        applyGeometry(); invalidate();
    }

    // Size of the selection: ring radius, plate width or stick radius.
    private float selSize() {
        // A result of zero means nothing is selected, and editTouch uses it to refuse to start a
        // pinch.
        if (selBtn != null) return selBtn.kind == Kind.RING ? selBtn.rad : selBtn.w;
        if (selStick == 0)  return stAr;
        return 0f;
    }
    // Plates keep their aspect ratio when resized.
    private void setSelSize(float v) {
        // The stick radius is held to 70..280 units, and the knob is reset to 40 percent of it.
        if (selBtn != null) {
            // A ring's radius stays within 26..150 units. A plate's height scales by the same
            // ratio as its width, and each is then clamped. Example: a 210×116 plate at ×1.08
            // becomes 226.8×125.28.
            if (selBtn.kind == Kind.RING) selBtn.rad = Math.max(26f, Math.min(150f, v));
            else { float k = Math.max(1f, selBtn.w); selBtn.w = Math.max(90f, Math.min(460f, v));
                   selBtn.h = Math.max(50f, Math.min(300f, selBtn.h * selBtn.w / k)); }
        } else if (selStick == 0) { stAr = Math.max(70f, Math.min(280f, v)); stAk = stAr * .4f; }
    }
    /**
     * The caller passes design units. The centre is kept 40 units inside the left, top and right
     * edges, and no lower than 1180, which is 40 above the design height.
     */
    private void setSelCentre(float ax, float ay) {
        float wMax = (getWidth() / s) - 40f;
        ax = Math.max(40f, Math.min(wMax, ax));
        ay = Math.max(40f, Math.min(1180f, ay));
        if (selBtn != null) { selBtn.ax = ax; selBtn.ay = ay; }
        else if (selStick == 0) { stAx = ax; stAy = ay; }
    }

    /**
     * Unlike hit, this ignores visibility and mode, so hidden buttons can still be selected. It
     * pads every box by 12 units and picks the closest centre among overlapping candidates.
     */
    private Btn pick(float x, float y) {
        Btn best = null; float bestD = Float.MAX_VALUE, pad = 12f * s;
        for (Btn b : btns) {
            float dx = x - b.cx, dy = y - b.cy;
            if (Math.abs(dx) <= b.hw + pad && Math.abs(dy) <= b.hh + pad) {
                float d = dx * dx + dy * dy;
                if (d < bestD) { bestD = d; best = b; }
            }
        }
        return best;
    }

    // Returns 0 when (x, y) is on the stick, else -1.
    private int pickStick(float x, float y) {
        float dx = x - stCx, dy = y - stCy;
        // Selection uses the drawn radius, which is smaller than the 1.45R touch zone used in
        // play.
        if (dx * dx + dy * dy <= stR * stR) return 0;
        return -1;
    }

    /**
     * On the first finger, toolbar taps win; otherwise that finger selects and drags. A second
     * finger pinches the selection's size, and any release ends the drag. Geometry is refreshed
     * after every event.
     */
    private boolean editTouch(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex(), id = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // Toolbar chips take the first touch; otherwise fall through to selection.
                for (int i = 0; i < tbRect.length; i++) {
                    if (tbRect[i] != null && tbRect[i].contains(x, y)) {
                        performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        toolbar(i); return true;
                    }
                }
            // An ACTION_DOWN that missed the toolbar falls through to here to make a selection.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (editPointer < 0) {                   // select AND grab on first down
                    Btn b = pick(x, y);
                    if (b != null) { selBtn = b; selStick = -1;
                                     grabDx = b.cx - x; grabDy = b.cy - y; editPointer = id; }
                    else {
                        int st = pickStick(x, y);
                        if (st >= 0) { selStick = st; selBtn = null;
                                       grabDx = stCx - x; grabDy = stCy - y; }
                        else { selBtn = null; selStick = -1; }   // tap empty = deselect
                        // The finger becomes the drag pointer even on empty space. With nothing
                        // selected, setSelCentre then does nothing.
                        editPointer = id;
                    }
                    pinchPointer = -1;
                } else if (pinchPointer < 0 && e.getPointerCount() >= 2 && selSize() > 0f) {
                    pinchPointer = id;                   // SECOND finger = pinch size
                    // The spacing is measured from the pointer at index 0 to the new finger, with
                    // a floor of 1 so the later division never divides by zero.
                    pinchDist = Math.max(1f, (float) Math.hypot(e.getX(0) - x, e.getY(0) - y));
                    pinchBase = selSize();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch the selection stops moving and its size follows the spacing
                // ratio. Example: spacing that grows from 200 to 300 px turns a radius-66 ring
                // into 99.
                if (pinchPointer >= 0 && pinchDist > 1f) {
                    int other = -1;
                    // For ACTION_MOVE, x and y come from pointer index 0, so the spacing is
                    // measured to the first pointer with a different id.
                    for (int i = 0; i < e.getPointerCount(); i++) if (e.getPointerId(i) != id) { other = i; break; }
                    if (other >= 0) {
                        float d = (float) Math.hypot(e.getX(other) - x, e.getY(other) - y);
                        setSelSize(pinchBase * d / pinchDist);
                    }
                } else if (editPointer >= 0) setSelCentre((grabDx + x) / s, (grabDy + y) / s);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the pinch finger hands control back to dragging while the first finger
                // stays down.
                if (id == pinchPointer) pinchPointer = -1;
                if (id == editPointer)  editPointer = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pinchPointer = -1; editPointer = -1;
                break;
        }
        applyGeometry(); invalidate();
        return true;
    }

    // Editor overlay: grid, guide lines, selection boxes, toolbar and hint.
    private void editChrome(Canvas c) {
        // The toolbar rects may still be unset if the editor is drawn before any size change.
        if (tbRect[0] == null) layoutToolbar();
        line.setShader(null);
        // Fine grid (100) + coarse grid (500), in design units.
        line.setStrokeWidth(Math.max(1f, 1.0f * s));
        line.setColor(0x2E000000);
        // Fine lines run every 100 design units across the full width, and brighter lines every
        // 500.
        for (float gx = 100f; gx < getWidth() / s; gx += 100f) c.drawLine(gx * s, 0, gx * s, getHeight(), line);
        for (float gy = 100f; gy < DH; gy += 100f) c.drawLine(0, gy * s, getWidth(), gy * s, line);
        line.setColor(0x1AF4F1EC);
        for (float gx = 500f; gx < getWidth() / s; gx += 500f) c.drawLine(gx * s, 0, gx * s, getHeight(), line);
        for (float gy = 500f; gy < DH; gy += 500f) c.drawLine(0, gy * s, getWidth(), gy * s, line);
        // Vertical guide lines.
        line.setStrokeWidth(Math.max(1.4f, 1.6f * s));
        // These guides are fixed design coordinates, independent of the current placements.
        line.setColor(0x66BE443C);
        c.drawLine(276f * s, 0, 276f * s, getHeight(), line);
        c.drawLine(2448f * s, 0, 2448f * s, getHeight(), line);
        // Guide rectangles.
        line.setColor(0x40BE443C);
        c.drawRect(1709f * s, 72f * s, 2305f * s, 220f * s, line);
        c.drawRect(2080f * s, 792f * s, 2582f * s, 1194f * s, line);
        // Unselected buttons get plain boxes first, so the selected box and its tag draw on top.
        // Hidden buttons get red outlines.
        for (Btn b : btns) {
            if (b == selBtn) continue;                    // drawn on top below
            box(c, b.cx, b.cy, b.hw, b.hh, b.visible, false);
        }
        // The stick's box is drawn at 0.86 of its radius and is always marked visible.
        box(c, stCx, stCy, stR * 0.86f, stR * 0.86f, true, selStick == 0);
        if (selBtn != null) {
            box(c, selBtn.cx, selBtn.cy, selBtn.hw, selBtn.hh, selBtn.visible, true);
            boolean ring = selBtn.kind == Kind.RING;
            // Rings show their radius twice; plates show width × height in design units.
            editTag(c, selBtn.cx, selBtn.cy + selBtn.hh + 36f * s,
                selName(selBtn) + "  " + Math.round(ring ? selBtn.rad : selBtn.w)
                    + "\u00d7" + Math.round(ring ? selBtn.rad : selBtn.h));
        } else if (selStick >= 0) {
            editTag(c, stCx, stCy + stR + 36f * s, "STICK  R" + Math.round(stAr));
        }
        drawToolbar(c);
        text.setTypeface(cond);
        text.setTextSize(s * 28f);
        String tip = "DRAG TO MOVE \u00b7 PICK THEN SIZE \u00b1 \u00b7 HIDE \u00b7 DONE SAVES";
        float tipY = getHeight() - 226f * s;
        // If the hint is wider than 900 units, fittedWidth leaves the text size shrunk, and
        // drawTracked draws at that size.
        scrim(c, getWidth() * .5f, tipY, fittedWidth(tip, 28f * s, 900f * s, 2f * s), 34f * s);
        text.setColor(0xF2F4F1EC);
        drawTracked(c, tip, getWidth() * .5f, tipY, 2f * s);
    }

    // Name + size tag under the selection.
    private void editTag(Canvas c, float cx, float baseline, String tag) {
        text.setTypeface(cond);
        text.setTextSize(s * 26f);
        // As with the hint, the fitted size carries over to the drawTracked call below.
        float w = fittedWidth(tag, 26f * s, 460f * s, 2f * s);
        scrim(c, cx, baseline, w, 30f * s);
        text.setColor(0xF2F4F1EC);
        drawTracked(c, tag, cx, baseline, 2f * s);
    }

    /**
     * Buttons with no caption in the current mode fall back to a fixed name chosen by face bit,
     * and any others to their upper-cased id.
     */
    private String selName(Btn b) {
        String lb = labelFor(b);
        if (lb != null && !lb.isEmpty()) return lb;
        switch (b.bit) {
            case A:       return "FEET";
            case B:       return "GENTLE";
            case X:       return "PUNCH";
            case Y:       return "HEAD";
            default:               return b.id.toUpperCase(Locale.ROOT);
        }
    }

    private void box(Canvas c, float cx, float cy, float hw, float hh,
                     boolean visible, boolean sel) {
        // Selected boxes get more padding and thicker strokes. Hidden buttons get red outlines and
        // red corner brackets.
        float pad = s * (sel ? 10f : 4f);
        float x0 = cx - hw - pad, y0 = cy - hh - pad, x1 = cx + hw + pad, y1 = cy + hh + pad;
        path.reset();
        chamfer(path, x0, y0, x1, y1, 12f * s);
        line.setStrokeWidth(Math.max(1.2f, (sel ? 5.0f : 3.4f) * s));
        line.setColor(0x59000000);
        c.drawPath(path, line);
        line.setStrokeWidth(Math.max(1.2f, (sel ? 2.6f : 1.4f) * s));
        line.setColor(sel ? RED_BRIGHT : visible ? 0xE6F4F1EC : 0xE6BE443C);
        c.drawPath(path, line);
        // Corner brackets.
        float t = 20f * s;
        line.setColor(sel || visible ? TEXT : RED_BRIGHT);
        c.drawLine(x0, y0, x0 + t, y0, line); c.drawLine(x0, y0, x0, y0 + t, line);
        c.drawLine(x1, y0, x1 - t, y0, line); c.drawLine(x1, y0, x1, y0 + t, line);
        c.drawLine(x0, y1, x0 + t, y1, line); c.drawLine(x0, y1, x0, y1 - t, line);
        c.drawLine(x1, y1, x1 - t, y1, line); c.drawLine(x1, y1, x1, y1 - t, line);
    }

    // Toolbar chips; HIDE lights up while the selected btn is hidden.
    private void drawToolbar(Canvas c) {
        for (int i = 0; i < tbRect.length; i++) {
            RectF q = tbRect[i];
            // The HIDE chip turns red while the selected button is hidden.
            boolean hidden = (i == 3 && selBtn != null && !selBtn.visible);
            path.reset();
            chamfer(path, q.left, q.top, q.right, q.bottom, 14f * s);
            fill.setShader(null);
            fill.setColor(hidden ? 0xE67A2A22 : 0xE61A1614);
            c.drawPath(path, fill);
            line.setStrokeWidth(Math.max(1.6f, 2.0f * s));
            line.setColor(0x80000000);
            c.drawPath(path, line);
            line.setStrokeWidth(Math.max(1f, 1.2f * s));
            line.setColor(0xCCE9E5DE);
            c.drawPath(path, line);
            text.setTextSize(s * 30f);
            text.setColor(TEXT);
            drawTracked(c, TB_LABEL[i], q.centerX(), q.centerY() + 10f * s, 2.2f * s);
        }
    }

    /**
     * Writes version 2 of the format: each button gets g: and m: arrays of [ax, ay, w, h, rad,
     * visible], and the stick gets s:left as [ax, ay, r, knob]. Both of a button's arrays carry
     * the same visible flag.
     */
    private void saveLayout() {
        stashPlacements();   // capture the CURRENT mode's live placements
        try {
            JSONObject o = new JSONObject();
            o.put("v", 2);
            for (Btn b : btns) {
                o.put("g:" + b.id, new JSONArray().put(b.gSet[0]).put(b.gSet[1]).put(b.gSet[2]).put(b.gSet[3]).put(b.gSet[4]).put(b.visible));
                o.put("m:" + b.id, new JSONArray().put(b.mSet[0]).put(b.mSet[1]).put(b.mSet[2]).put(b.mSet[3]).put(b.mSet[4]).put(b.visible));
            }
            o.put("s:left", new JSONArray().put(stAx).put(stAy).put(stAr).put(stAk));
            store.edit().putString(LAYOUT_KEY, o.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * loadLayout tells the formats apart by the v field, not by this key.
     */
    private static final String LAYOUT_KEY = "touch_layout_v1";

    /** Restore saved positions. Also reads the older single-set ("b:") format
     *  into the GAME set. */
    private void loadLayout() {
        // Missing or empty JSON keeps the current sets. With v below 2, m: arrays are ignored and
        // MENU keeps its factory set. A b: array fills the GAME set when there is no g: array, and
        // visibility is read only from the GAME array.
        String j = store.getString(LAYOUT_KEY, null);
        if (j == null || j.isEmpty()) return;
        // An exception stops the read partway. Values already applied stay, and the final
        // loadPlacements is skipped.
        try {
            JSONObject o = new JSONObject(j);
            boolean twoSets = o.optInt("v", 1) >= 2;
            for (Btn b : btns) {
                JSONArray g = o.optJSONArray("g:" + b.id);
                JSONArray m = twoSets ? o.optJSONArray("m:" + b.id) : null;
                JSONArray legacy = o.optJSONArray("b:" + b.id);   // old single-set save
                if      (g != null) readSet(g, b.gSet);
                else if (legacy != null) readSet(legacy, b.gSet);
                if (m != null) readSet(m, b.mSet);
                JSONArray vis = g != null ? g : legacy;
                if (vis != null) b.visible = vis.optBoolean(5, true);
            }
            JSONArray l = o.optJSONArray("s:left");
            if (l != null) { stAx = (float) l.optDouble(0, stAx); stAy = (float) l.optDouble(1, stAy);
                             stAr = (float) l.optDouble(2, stAr); stAk = (float) l.optDouble(3, stAk); }
            loadPlacements();   // refresh live geometry for the CURRENT mode
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the first five slots and keeps the existing value for any missing or non-numeric
     * entry. The sixth entry, visibility, is read separately.
     */
    private static void readSet(JSONArray a, float[] into) {
        for (int i = 0; i < 5; i++) into[i] = (float) a.optDouble(i, into[i]);
    }

    /** Copy the factory anchors into both placement sets and unhide everything. */
    private void factoryPlacements() {
        // Restores the factory sets for both modes and the stick. Callers must still load the
        // placements and apply geometry.
        for (Btn b : btns) {
            System.arraycopy(b.fg, 0, b.gSet, 0, 5);
            System.arraycopy(b.fm, 0, b.mSet, 0, 5);
            b.visible = true;
        }
        stAx = ST_CX; stAy = ST_CY; stAr = ST_R; stAk = ST_KNOB;
    }

    /**
     * With the saved key removed, a later loadLayout finds nothing and the factory layout stays.
     */
    private void resetLayout() {   // factory layout; keeps edit open
        factoryPlacements();
        loadPlacements();
        store.edit().remove(LAYOUT_KEY).apply();
        applyGeometry(); invalidate();
    }

    /** Discard unsaved edits and leave the editor. */
    void cancelEdit() {
        // Factory placements go in first, so any button or stick value missing from the saved JSON
        // reverts to its default before loadLayout layers the last save on top. onEditFinished is
        // not run.
        if (!editMode) return;
        factoryPlacements();
        loadLayout();        // revert to the last saved layout
        loadPlacements();
        setEditMode(false);
        applyGeometry(); invalidate();
    }

    // ---- btn model ----
    private static final class Btn {
        final String label, id, menuLabel; // id = stable layout key; menuLabel = MENU-mode override (nullable)
        final Kind   kind;
        final int    bit, icon, arrange;   // arrange: ARR_LEFT = icon beside caption
        final boolean gameOnly;          // true = shown in GAME mode only
        final float[] fg = new float[5];     // factory GAME [ax ay w h rad]
        final float[] fm = new float[5];     // factory MENU
        // Saved (possibly edited) placements per mode.
        final float[] gSet = new float[5], mSet = new float[5];
        /**
         * loadPlacements and the editor write these fields, applyGeometry reads them, and
         * stashPlacements copies them back into the current mode's set.
         */
        float ax, ay, w, h, rad;             // live design-space placement for the current mode
        /**
         * Pixel centre and half-extents set by applyGeometry, and read by hit testing, drawing and
         * the editor.
         */
        float cx, cy, hw, hh;                // live device px
        boolean visible = true;              // hidden = not drawn, not hittable, excluded from report()
        int     pointer = -1;                // who's holding it
        float   press = 0f;                  // eased 0..1 press amount

        /**
         * Records the GAME placement as the factory one, which MENU also uses when menu is null.
         * Live fields start on the GAME values whatever the saved mode.
         */
        Btn(String id, String label, String menuLabel, int bit, int icon, Kind kind,
            float ax, float ay, float w, float h, float rad, int arrange, boolean gameOnly, float[] menu) {
            this.id = id; this.label = label; this.menuLabel = menuLabel;
            this.bit = bit; this.icon = icon; this.kind = kind; this.arrange = arrange; this.gameOnly = gameOnly;
            fg[0] = ax; fg[1] = ay; fg[2] = w; fg[3] = h; fg[4] = rad;
            // MENU placement defaults to the GAME one.
            float[] m = menu != null ? menu : fg;
            System.arraycopy(m, 0, fm, 0, 5);
            // Both saved sets start at factory; loadLayout may override them.
            System.arraycopy(fg, 0, gSet, 0, 5);
            System.arraycopy(m,  0, mSet, 0, 5);
            this.ax = ax; this.ay = ay; this.w = w; this.h = h; this.rad = rad;
        }
    }

    /**
     * RECT is drawn by plate, OCT by octagon and RING by ring. RING also switches hit testing and
     * sizing to use rad.
     */
    private enum Kind { RECT, RING, OCT }
}
