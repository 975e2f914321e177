/*
 * Draws a launcher with three pages on one custom View, using Canvas calls: a main status page, a
 * data-import page and a scrollable settings grid. The activity pushes state in through the
 * package-level methods (setReady, importStarted/importProgress/importFinished, show*), and each
 * of them updates fields and invalidates the view. Drawing and input share a hit map. Each frame
 * clears it, and the page painters register every rect they draw through place(). Touches,
 * directional focus and key clicks are then resolved against the last drawn frame and handed out
 * through the Actions callbacks. Settings are plain strings in SharedPreferences, cycled through
 * fixed value lists, or for the driver through a list built from the installed drivers.
 */
package ch.plum.ac2recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Locale;

/**
 * Launcher screen, drawn entirely on one custom View with Canvas calls:
 * cached gradients, rewound paths, one reusable TextPaint.
 *
 * Every method runs on the UI thread; the activity provides the callbacks.
 */
final class Launcher {

    /**
     * Callbacks the launcher hands user actions to. The launcher only decides when to call them
     * and never inspects their effects, except through the query methods it reads back while
     * drawing.
     */
    interface Actions {
        void play();
        void recheck();
        void openMods();
        void importFolder();
        void importZip();
        void cancelImport();
        void editPadLayout();
        void quit();
        void copyLog();
        /**
         * Read by ensurePanelLayouts only when the panel layouts are rebuilt, so a changed path
         * shows up after refreshTexts() or refreshPage() marks the panel dirty.
         */
        String dataPath();
        /** Clear the JIT cache. */
        void clearJitCache();
        /** Human-readable size of that cache, or empty/null if unknown. */
        String jitCacheInfo();
        /** The interface language changed - the activity re-applies it. */
        void onLanguageChanged(String lang);
        /** Currently enabled mods, for the button label. */
        int activeModCount();
        /** Add a vendor GPU driver. */
        void installDriver();
        /** Delete every installed vendor driver. */
        void removeDrivers();
        /** Installed vendor drivers: ids and display names, index-aligned. */
        String[] installedDriverIds();
        /**
         * Read separately from installedDriverIds() and memoized on its own. driverLabels() and
         * driverKeys() each size their arrays from their own list.
         */
        String[] installedDriverNames();
    }

    /* ---- palette ---- */
    private static final int RED_HOT  = 0xffbe443c;
    private static final int RED      = 0xff8a2d23;
    private static final int RED_DEEP = 0xff5f2019;
    private static final int RED_LITE = 0xffe85b4b;
    private static final int BONE     = 0xfff4f1ec;
    private static final int DIM      = 0xffa9a49b;
    /**
     * Package-visible so other screens can reuse the launcher's highlight colour. Inside this
     * class it marks status text, the caret, chevrons and primary outlines.
     */
    static final int ACCENT = RED_HOT;

    /**
     * Tone used when data is present (tile check mark, the "found" headline). ACCENT is the tone
     * for the missing or disabled state.
     */
    private static final int OK = 0xff93d07a;

    /**
     * Only one page is drawn per frame. onDraw picks the painter from this value, and every page
     * other than PAGE_MAIN gets the darker backdrop and the BACK button.
     */
    private static final int PAGE_MAIN = 0, PAGE_IMPORT = 1, PAGE_SETTINGS = 2;

    /* action codes */
    private static final int A_NONE = -1, A_PLAY = 0, A_SETTINGS = 1, A_MODS = 2,
                             A_IMPORT = 3, A_EXIT = 4, A_BACK = 5, A_FOLDER = 6,
                             A_ZIP = 7, A_CANCEL = 8, A_CHECK = 9;
    /** Per-setting rows start here, in SETTING_KEYS order. */
    private static final int A_SET_BASE = 20;
    /**
     * Utility rows on the settings page. They sit above A_SET_BASE + SETTING_KEYS.length (28), so
     * activate() never takes them for a setting row.
     */
    private static final int A_JIT = 40, A_LAYOUT = 43, A_DRIVER_INSTALL = 44, A_DRIVER_REMOVE = 45;
    private static final int A_COPYLOG = 41;
    private static final int A_IMPORT_SHORT = 42;
    /**
     * One more than the highest action code (45), so every action code is a valid index into the
     * per-action arrays in Surface.
     */
    private static final int A_COUNT   = 46;

    /**
     * Fixed tag labels drawn as chips under the path panel on the main and import pages.
     * chipsHeight() and drawChips() iterate them in this order.
     */
    private static final String[] CHIPS = {"AssassinsCreedIIGame.exe", ".forge", "DataPC", "Saves"};

    /* ---- state ---- */
    private final Activity activity;
    /**
     * Source and sink of every setting value. get() reads it, and cycleSetting() writes the next
     * value back.
     */
    private final SharedPreferences prefs;
    private final Actions act;

    /**
     * PAGE_MAIN on start. Changed only by importStarted, importFinished and the show* methods.
     */
    private int page = PAGE_MAIN;
    /**
     * Whether game data was found. It enables PLAY, picks the headline and tile texts, and selects
     * which button pair the main page shows.
     */
    private boolean ready;
    /**
     * True between importStarted() and importFinished(). While set, showImport() does nothing and
     * the import page shows progress and CANCEL instead of the pickers.
     */
    private boolean importing;
    /**
     * Fraction 0..1 of the import. drawImport clamps it again before sizing the bar.
     */
    private float progress;
    private long totalBytes, doneBytes, rate;
    /**
     * File name currently being copied. It is kept non-null so drawImport can test isEmpty()
     * safely.
     */
    private String transferFile = "";
    private String detail = "";
    /**
     * One-line message that takes priority over the ready and waiting texts on the main page and
     * replaces "saved" on the settings page. An empty string means none.
     */
    private String notice = "";

    private final Surface view;
    /**
     * The same object as view, exposed as a plain View for the activity to install as its content.
     */
    final View root;

    /* Shown on the settings page; lazy-JIT builds are marked. */
    private final String versionName;

    /* Memos for the settings page, so driver lists and the JIT cache size
     * are not queried every frame. */
    private String[] drvIds, drvNames;
    /**
     * A separate flag is needed because an empty string is a valid loaded result: jitInfoCached()
     * turns a null answer into "" and must not ask again.
     */
    private boolean jitInfoLoaded;
    private String jitInfo;

    /**
     * Builds the view immediately, so the launcher can be attached as soon as it is constructed.
     * Any failure to read the package version leaves versionName as the bare suffix or an empty
     * string.
     */
    Launcher(Activity activity, SharedPreferences prefs, Actions act) {
        this.activity = activity;
        this.prefs = prefs;
        this.act = act;
        String vn = "";
        try {
            vn = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // For example, a version name "1.2" in a lazy-JIT build becomes "1.2 · LAZY JIT", which
        // the settings page prints as "v1.2 · LAZY JIT".
        this.versionName = MainActivity.nativeIsLazyJit() ? vn + " \u00b7 LAZY JIT" : vn;
        view = new Surface(activity);
        root = view;
    }

    /* ================= lifecycle from the activity ================= */

    void refreshTexts() {
        // Marks both text memos stale so the next frame rebuilds the panel layouts with the
        // current language strings.
        view.textDirty = true;
        view.panelDirty = true;
        view.invalidate();
    }

    /**
     * Called by the activity after a data check. A null detail is stored as "" so drawMain can
     * call length() and isEmpty() without null checks.
     */
    void setReady(boolean ready, String detail) {
        this.ready = ready;
        if (detail != null) {
            this.detail = detail;
        } else {
            this.detail = "";
        }
        // A new check result supersedes any earlier import message, so the status line falls back
        // to the ready or waiting text.
        this.notice = "";
        view.textDirty = true;
        view.invalidate();
    }

    /**
     * Resets every progress field before the first importProgress() call and switches to the
     * import page, even if the user was elsewhere.
     */
    void importStarted() {
        importing = true;
        progress = 0f;
        totalBytes = doneBytes = rate = 0;
        transferFile = "";
        page = PAGE_IMPORT;
        view.invalidate();
    }

    /**
     * Called repeatedly during the copy. Each call replaces the previous numbers rather than
     * accumulating them.
     */
    void importProgress(String file, long done, long total, long bps) {
        transferFile = file != null ? file : "";
        doneBytes = done;
        totalBytes = total;
        rate = bps;
        // With an unknown total (0 or less) the bar keeps its last fraction. For example, done
        // 1.5e9 of total 6e9 gives (double) 0.25; the division is done in double to keep precision
        // on multi-gigabyte counts.
        if (total > 0) {
            progress = (float) ((double) done / total);
        }
        view.invalidate();
    }

    /**
     * Returns to the main page with msg as the status notice. A null msg clears the notice.
     */
    void importFinished(boolean ok, String msg) {
        importing = false;
        progress = 0f;
        if (ok) {
            // A failed import leaves ready as it was, so existing data stays playable.
            ready = true;
        }
        notice = msg != null ? msg : "";
        page = PAGE_MAIN;
        view.textDirty = true;
        view.invalidate();
    }

    /**
     * Only the notice changes; page and focus stay as they are.
     */
    void setStatusNotice(String msg) {
        notice = msg != null ? msg : "";
        view.invalidate();
    }

    /**
     * Clearing focusedAction lets onDraw pick the default focus again (PLAY if shown, else the
     * first placed button).
     */
    void showMain() {
        page = PAGE_MAIN;
        view.focusedAction = A_NONE;
        view.invalidate();
    }

    void showImport() {
        // While copying, the import page is already showing from importStarted(), and the pickers
        // must not be offered.
        if (importing) return;
        page = PAGE_IMPORT;
        view.focusedAction = A_NONE;
        view.invalidate();
    }

    /**
     * Every visit starts scrolled to the top.
     */
    void showSettings() {
        page = PAGE_SETTINGS;
        view.focusedAction = A_NONE;
        view.settingsScroll = 0f;
        invalidateCaches();  // fresh driver list and JIT info per visit
        view.invalidate();
    }

    /** Rebuild texts and panels and drop the memos, so changed drivers or
     *  cache sizes show up. */
    void refreshPage() {
        // Unlike refreshTexts(), this also drops the driver and JIT memos, so labels that depend
        // on installed drivers or cache size are re-queried on the next frame.
        view.textDirty = true;
        view.panelDirty = true;
        invalidateCaches();
        view.invalidate();
    }

    /* ---- Settings are stored as plain strings. The driver value is
     *      "auto" | "turnip" | "system" | "c:<id>"; an old "custom" maps to
     *      the first installed driver. ---- */
    static final String[] SETTING_KEYS = {"lang", "driver", "res", "gfx", "fps", "touch", "sprint", "log"};
    /**
     * Index-aligned with SETTING_KEYS, and so with the row actions A_SET_BASE + index.
     */
    static final int[] SETTING_LABELS = {
            R.string.set_lang, R.string.set_driver, R.string.set_res, R.string.set_gfx,
            R.string.set_fps, R.string.set_touch, R.string.set_sprint, R.string.set_log};
    /** Value keys; the first one is the default. Driver labels resolve
     *  dynamically (built-ins + installed vendor drivers). */
    static final String[] SETTING_VALS = {
            "English|German|French|Italian|Spanish", "auto|turnip|system",
            "native|900|720|540", "ingame|high|medium|low",
            "30|60", "auto|on|off", "on|off", "0|1"};
    /** Value LABELS per key (index-matched); 0 = self-describing language names. */
    static final int[] SETTING_VAL_LABELS = {
            0, R.string.set_driver_vals, R.string.set_res_vals,
            R.string.set_gfx_vals, R.string.set_fps_vals,
            R.string.set_touch_vals, R.string.set_sprint_vals, R.string.set_log_vals};
    /**
     * Index-aligned with the stored language values in SETTING_VALS[0]. Used as labels because
     * SETTING_VAL_LABELS[0] is 0.
     */
    static final String[] LANG_NAMES = {"English", "Deutsch", "Français", "Italiano", "Español"};

    /**
     * Returns the stored string for a setting key. When nothing is stored, it returns the first
     * entry of that key's value list: "fps" gives "30", "touch" gives "auto".
     */
    static String get(SharedPreferences p, String key) {
        // A never-stored language comes from S.defaultLang() instead of the first list entry, so
        // the check uses contains() before reading.
        if (key.equals("lang") && !p.contains("lang")) {
            return S.defaultLang();
        }
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            if (SETTING_KEYS[i].equals(key)) {
                // The value list is split on every call. The result is not validated, so an
                // outdated stored value is returned as is, and callers must cope with values
                // missing from the list.
                return p.getString(key, SETTING_VALS[i].split("\\|")[0]);
            }
        }
        // Unknown keys yield an empty string rather than null.
        return "";
    }

    /** Drop the memos: the next read must see the new state. */
    void invalidateCaches() {
        // Nulls and the loaded flag make the next *Cached() call go back to the Actions queries.
        drvIds = null;
        drvNames = null;
        jitInfoLoaded = false;
        jitInfo = null;
    }

    /**
     * Memoized so the settings page, which redraws every frame, queries installed drivers once per
     * visit or refresh instead of once per frame.
     */
    private String[] driverIdsCached() {
        if (drvIds == null) drvIds = act.installedDriverIds();
        return drvIds;
    }

    private String[] driverNamesCached() {
        if (drvNames == null) drvNames = act.installedDriverNames();
        return drvNames;
    }

    /**
     * A null answer is stored as "", which drawSettingRow treats as "size unknown" and shows the
     * plain label for.
     */
    private String jitInfoCached() {
        if (!jitInfoLoaded) {
            jitInfo = act.jitCacheInfo();
            if (jitInfo == null) jitInfo = "";
            jitInfoLoaded = true;
        }
        return jitInfo;
    }

    /** Full cycle of driver value keys: built-ins then installed vendor ids. */
    private String[] driverKeys() {
        // Example: two installed ids "a" and "b" give {"auto", "turnip", "system", "c:a", "c:b"}.
        // Stored driver values use exactly this "c:" form.
        String[] ids = driverIdsCached();
        String[] k = new String[3 + ids.length];
        k[0] = "auto";
        k[1] = "turnip";
        k[2] = "system";
        for (int i = 0; i < ids.length; i++) k[3 + i] = "c:" + ids[i];
        return k;
    }

    /** Labels for driverKeys(), index-aligned: built-ins from strings.xml,
     *  vendor entries show the driver's own name. */
    private String[] driverLabels() {
        // The built-in labels come from the string list at positions 0..2. Entries from index 3
        // take the installed driver names in order.
        String[] base = S.list(R.string.set_driver_vals);
        String[] names = driverNamesCached();
        String[] l = new String[3 + names.length];
        for (int i = 0; i < l.length; i++) {
            // If the string list has fewer than three entries, the missing built-in labels are
            // empty strings, so the arrays stay aligned with driverKeys().
            l[i] = i < 3 ? (i < base.length ? base[i] : "") : names[i - 3];
        }
        return l;
    }

    /**
     * Maps the stored value of setting idx to its display label by position in the value list. The
     * language labels come from LANG_NAMES; other settings take their string list; the driver
     * takes the dynamic lists.
     */
    private String valueLabel(int idx) {
        String cur = get(prefs, SETTING_KEYS[idx]);
        String[] vals, labels;
        if (SETTING_KEYS[idx].equals("driver")) {
            vals = driverKeys();
            labels = driverLabels();
            // A plain "custom" value carries no id: show the first installed vendor entry.
            if ("custom".equals(cur)) cur = vals.length > 3 ? vals[3] : cur;
        } else {
            vals = SETTING_VALS[idx].split("\\|");
            labels = SETTING_VAL_LABELS[idx] == 0
                    ? LANG_NAMES : S.list(SETTING_VAL_LABELS[idx]);
        }
        // Bounded by both arrays, so a label list shorter than the value list cannot throw. Values
        // past the last label fall through to the fallback.
        for (int i = 0; i < vals.length && i < labels.length; i++) {
            if (vals[i].equals(cur)) {
                return labels[i];
            }
        }
        // A stored value not in the list shows the first label, the one for the default. With no
        // labels at all, the raw stored value is shown.
        return labels.length > 0 ? labels[0] : cur;
    }

    /** Step through the setting's value list, wrapping around. */
    private void cycleSetting(int idx, boolean backwards) {
        // Cycles through the same value list valueLabel() reads, so the shown label always moves
        // with the stored value.
        String[] vals;
        if (SETTING_KEYS[idx].equals("driver")) {
            vals = driverKeys();
        } else {
            vals = SETTING_VALS[idx].split("\\|");
        }
        String cur = get(prefs, SETTING_KEYS[idx]);
        // Maps a legacy "custom" to the first installed vendor entry before searching, so stepping
        // starts from the entry the row displays.
        if ("custom".equals(cur) && vals.length > 3) cur = vals[3];
        int at = 0;
        for (int i = 0; i < vals.length; i++) {
            // Without a match, 'at' stays 0 and stepping starts from the first value.
            if (vals[i].equals(cur)) at = i;
        }
        // Wraps at both ends. For fps {"30", "60"} stored as "60", forward gives (1 + 1) % 2 = 0,
        // i.e. "30". Backwards from index 0 of a three-value list gives (0 - 1 + 3) % 3 = 2.
        int next = backwards ? (at - 1 + vals.length) % vals.length : (at + 1) % vals.length;
        // apply() writes asynchronously, but the in-memory preferences already return the new
        // value, so the invalidate below redraws with it.
        prefs.edit().putString(SETTING_KEYS[idx], vals[next]).apply();
        /* A language change is handed to the activity to re-apply. */
        if (SETTING_KEYS[idx].equals("lang")) {
            // No invalidate here: the activity re-applies the language and is expected to refresh
            // the texts.
            act.onLanguageChanged(vals[next]);
        } else {
            view.invalidate();
        }
    }

    /**
     * Routes an action code to page changes or Actions callbacks. tx and ty must already be in the
     * coordinates of rowPrevHit (scrolled canvas on the settings page) for the direction test.
     */
    private void activate(int action, float tx, float ty) {
        // Setting rows cycle their value; the direction depends on whether the touch hit the left
        // chevron zone.
        if (action >= A_SET_BASE && action < A_SET_BASE + SETTING_KEYS.length) {
            int idx = action - A_SET_BASE;
            cycleSetting(idx, view.backwardsAt(action, tx, ty));
            return;
        }
        switch (action) {
            case A_PLAY:
                // PLAY is only placed when ready, but the check guards the key path too.
                if (ready) act.play();
                break;
            case A_SETTINGS:
                showSettings();
                break;
            case A_MODS:
                act.openMods();
                break;
            case A_IMPORT:
            case A_IMPORT_SHORT:
                showImport();
                break;
            case A_EXIT:
                act.quit();
                break;
            case A_BACK:
                back();
                break;
            case A_FOLDER:
                act.importFolder();
                break;
            case A_ZIP:
                act.importZip();
                break;
            case A_CANCEL:
                act.cancelImport();
                break;
            case A_CHECK:
                act.recheck();
                break;
            case A_JIT:
                act.clearJitCache();
                break;
            case A_COPYLOG:
                act.copyLog();
                break;
            case A_LAYOUT:
                act.editPadLayout();
                break;
            case A_DRIVER_INSTALL:
                act.installDriver();
                break;
            case A_DRIVER_REMOVE:
                confirmRemoveDrivers();
                break;
        }
    }

    /**
     * Asks before deleting drivers. The count in the message is the memoized id list, which
     * refreshPage() or a new settings visit renews.
     */
    private void confirmRemoveDrivers() {
        /* Nothing installed: no confirmation needed. */
        String[] ids = driverIdsCached();
        // With nothing installed, removeDrivers() is still called directly, without a dialog.
        if (ids.length == 0) {
            act.removeDrivers();
            return;
        }
        // The dialog is shown on the hosting activity. Only the positive button calls
        // removeDrivers(); cancel just dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(S.t(R.string.set_driver_remove))
                .setMessage(S.f(R.string.driver_remove_confirm, ids.length))
                .setPositiveButton(S.t(R.string.driver_remove_yes),
                        (d, w) -> act.removeDrivers())
                .setNegativeButton(S.t(R.string.btn_cancel), null)
                .show();
    }

    /** @return true if a sub-page was closed */
    boolean back() {
        // The activity can call this for its back key: a sub-page returns to main and reports
        // true, and on the main page false lets the caller handle it.
        if (page != PAGE_MAIN) {
            showMain();
            return true;
        }
        return false;
    }

    /** Quartic ease-out on a value clamped to 0..1. */
    private static float easeOut(float value) {
        // Clamping keeps negative or overlong times valid. For example easeOut(0.5) = 1 - 0.5^4 =
        // 0.9375, so most of the motion happens early.
        float v = Math.max(0f, Math.min(1f, value));
        return 1f - (float) Math.pow(1f - v, 4.0);
    }

    /* ============================== SURFACE ============================== */

    private final class Surface extends View {

        /* ---- animation clock ---- */
        private long startedAt;

        /* ---- background art (four panels) ---- */
        private Bitmap[] art;

        /* ---- cached size-dependent gradients ---- */
        private LinearGradient shadeH, shadeV, shadeSub;
        /**
         * Size the three shade gradients were built for. Both start at 0, so the first frame of
         * any real size builds them.
         */
        private int shadeWidth, shadeHeight;
        /**
         * Shared by all painters. Each one that sets a shader resets it to null afterwards,
         * because later fills rely on a plain colour.
         */
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        /**
         * Scratch paint for single-line text. configure() fully resets typeface, size, colour,
         * spacing and style before each use, so callers may measure right after drawing.
         */
        private final TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        private final Paint.FontMetrics fm = new Paint.FontMetrics();
        /**
         * Shared by cutRect, the button sweep and the check mark. A Path returned by cutRect is
         * overwritten by the next rewind, so it must be drawn first.
         */
        private final Path path = new Path();
        /**
         * Scratch rect. Several painters pass it to drawCentered or drawBitmap before setting it
         * again.
         */
        private final RectF rr = new RectF();

        /* ---- hit map (screen coordinates) ---- */
        private final RectF[] hit = new RectF[A_COUNT];
        /**
         * Chevron zones for setting rows, in the same scrolled coordinates as their row rects.
         * Cleared each frame, so only rows drawn in the last frame can be hit.
         */
        private final RectF[] rowPrevHit = new RectF[A_COUNT];
        private final RectF[] rowNextHit = new RectF[A_COUNT];

        /* ---- per-button highlight level, eased towards its target every
         * frame in drawButton(); plus the cached sweep gradient per button. ---- */
        private final float[] pressLevel = new float[A_COUNT];
        /**
         * Sweep gradient per button, reused while the button's left and right edges match
         * pressGradL and pressGradR.
         */
        private final LinearGradient[] pressGrads = new LinearGradient[A_COUNT];
        private final float[] pressGradL = new float[A_COUNT];
        private final float[] pressGradR = new float[A_COUNT];

        /**
         * Actions placed this frame, in drawing order. actionAt returns the first that contains a
         * point, and moveFocus and the default focus scan only this list.
         */
        private int activeCount;
        private final int[] active = new int[A_COUNT];
        /**
         * pressedAction is the touch under a finger and drops to A_NONE when it slides off.
         * focusedAction persists for keys and is set by a touch down too.
         */
        private int pressedAction = A_NONE;
        private int focusedAction = A_NONE;

        /* ---- memos: text layouts only rebuild when their input changes ---- */
        boolean textDirty = true;    // page/language/content changed
        /**
         * Cleared only by ensurePanelLayouts. drawImport also reads it to rebuild its note, before
         * drawPathPanel clears it later in the same frame.
         */
        boolean panelDirty = true;   // panel texts changed
        private StaticLayout detailLayout, panelPathLayout, panelNoteLayout, panelPathLayout2,
                panelNoteLayout2, importNoteLayout, settingsNoteLayout;
        /**
         * Text the detail layout was built from. Together with detailWidth it decides whether
         * drawMain must re-wrap.
         */
        private String detailKey = "";
        /**
         * Unit the panel layouts were built with. -1 forces the first build.
         */
        private float panelUnit = -1f;
        private int detailWidth = -1, panelWidth = -1, importWidth = -1, settingsWidth = -1;

        /* ---- settings scroll ---- */
        private float settingsScroll, settingsMaxScroll;
        /**
         * Screen-space band of the scrolled rows, written each frame by drawSettings. actionAt
         * rejects touches outside it, and moveFocus scrolls rows into it.
         */
        private float settingsViewTop, settingsViewBottom;
        /**
         * Cache keys of the settings note: top position, width and text. Any change rebuilds the
         * layout.
         */
        private float settingsNoteTop = -1f;
        private String settingsNoteText = "";
        /**
         * Finger y and scroll offset at ACTION_DOWN. A drag sets the scroll to scrollFromValue
         * minus the finger travel since then.
         */
        private float scrollFromY, scrollFromValue;
        private boolean scrollDragging;

        /**
         * Created once. font() maps a numeric weight onto these three.
         */
        private final Typeface fHead = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        private final Typeface fMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        private final Typeface fSans = Typeface.create("sans-serif", Typeface.NORMAL);

        /**
         * Pre-allocates every rect, so onDraw and the input code can call set/setEmpty/contains
         * without null checks.
         */
        Surface(Activity context) {
            super(context);
            for (int i = 0; i < A_COUNT; i++) {
                hit[i] = new RectF();
                rowPrevHit[i] = new RectF();
                rowNextHit[i] = new RectF();
            }
            setBackgroundColor(Color.BLACK);
            // Focusable in touch mode too, so DPAD and Enter keys reach onKeyDown even after a
            // touch.
            setFocusable(true);
            setFocusableInTouchMode(true);
            setClickable(true);
            setContentDescription("Assassin's Creed II launcher");
        }

        /**
         * The clock is the base for the slideshow, the HUD growth and the glitch schedule, which
         * all start over from here.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            /* (Re)start the animation clock. */
            startedAt = SystemClock.uptimeMillis();
            // Takes focus so key events arrive without the user touching first.
            requestFocus();
        }

        /** Restart the animation clock whenever the window becomes visible again. */
        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Returning to the foreground replays the intro timing and starts the frame loop
            // again, since onDraw only keeps posting frames while shown.
            if (visibility == VISIBLE) {
                startedAt = SystemClock.uptimeMillis();
                invalidate();
            }
        }

        /* ---------------- assets ---------------- */

        private void ensureArt() {
            // Loads the four panels once, on the first frame that draws the backdrop.
            if (art != null) return;
            art = new Bitmap[4];
            String[] names = {"launcher/art1.jpg", "launcher/art2.jpg",
                              "launcher/art3.jpg", "launcher/art4.jpg"};
            for (int i = 0; i < names.length; i++) {
                // try-with-resources closes each asset stream. A panel that fails to open or
                // decode stays null, which drawSlide skips.
                try (InputStream in = activity.getAssets().open(names[i])) {
                    art[i] = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                    // a missing panel is simply skipped when drawing
                }
            }
        }

        /* ---------------- metrics ---------------- */

        /** Pixels per design unit: the density, scaled by the view height
         *  against a 360 dp reference and clamped to 0.8..2.2. */
        private float unit() {
            // Example: density 2 and a 900 px tall view give 900 / 2 / 360 = 1.25, so u = 2.5. A
            // 500 px view at density 2 gives 0.69, clamped to 0.8, so u = 1.6.
            float dp = getResources().getDisplayMetrics().density;
            // max(1, height) avoids a zero scale before layout.
            float scale = Math.max(0.8f, Math.min(2.2f, Math.max(1f, getHeight()) / dp / 360f));
            return dp * scale;
        }

        /**
         * Weights 700 and up use the condensed bold face, 500..699 the medium face, anything lower
         * the regular face.
         */
        private Typeface font(int weight) {
            if (weight >= 700) return fHead;
            if (weight >= 500) return fMedium;
            return fSans;
        }

        private void configure(TextPaint p, float sp, int weight, int color,
                               float trackingDp, float u) {
            // Sizes are in design units times u, so text scales with the view height like the rest
            // of the layout.
            p.setTypeface(font(weight));
            p.setTextSize(sp * u);
            p.setColor(color);
            /* Tracking is given in design units; Android wants multiples of the font size. */
            p.setLetterSpacing(sp > 0f ? trackingDp / sp : 0f);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Replaces the alpha byte of argb and keeps its colour. For example alpha 0.5 gives
         * round(127.5) = 128; out-of-range alphas clamp to 0..255.
         */
        private static int withAlpha(int argb, float alpha) {
            int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
            return (a << 24) | (argb & 0x00ffffff);
        }

        /**
         * Centers the font's ascent-plus-descent box in [top, top + height]. With top 0, height
         * 40, ascent 30 and descent 10, the slack is 0 and the baseline lands at 30.
         */
        private float baselineOf(float top, float height, Paint p) {
            p.getFontMetrics(fm);
            float ascent = -fm.ascent, descent = fm.descent;
            return top + (height - (ascent + descent)) / 2f - fm.ascent;
        }

        /**
         * Rectangle with its bottom-right corner cut diagonally by 'cut'. It returns the shared
         * path, so the result is only valid until the next path rewind.
         */
        private Path cutRect(RectF r, float cut) {
            path.rewind();
            path.moveTo(r.left, r.top);
            path.lineTo(r.right, r.top);
            path.lineTo(r.right, r.bottom - cut);
            path.lineTo(r.right - cut, r.bottom);
            path.lineTo(r.left, r.bottom);
            path.close();
            return path;
        }

        /**
         * Records a hit rect and appends the action to the active list. The rects are in the
         * coordinates of the canvas the element is drawn on.
         */
        private void place(int action, float l, float t, float r, float b) {
            hit[action].set(l, t, r, b);
            // The active list holds A_COUNT entries. Extra placements in one frame are ignored for
            // lookup, but their rects are still set.
            if (activeCount < active.length) active[activeCount++] = action;
        }

        /**
         * Single line truncated at maxWidth with an ellipsis. A maxWidth of 0 or less disables
         * truncation.
         */
        private void drawClippedText(Canvas c, String text, float x, float y, float h,
                float sp, int weight, int color, float tracking, float u, float maxWidth) {
            if (text == null) return;
            configure(tp, sp, weight, color, tracking, u);
            String vis = text;
            // breakText counts how many characters fit in the width left after the ellipsis. For
            // example, with 100 px allowed and a 10 px ellipsis, the prefix fitting 90 px is kept.
            if (maxWidth > 0 && tp.measureText(text) > maxWidth) {
                float ell = tp.measureText("\u2026");
                int n = tp.breakText(text, true, Math.max(0f, maxWidth - ell), null);
                vis = text.substring(0, Math.max(0, n)) + "\u2026";
            }
            c.drawText(vis, x, baselineOf(y, h, tp), tp);
        }

        /** Text that shrinks before it gets truncated with an ellipsis. */
        private void drawFitText(Canvas c, String text, float x, float y, float h,
                float sp, float minSp, int weight, int color, float tracking, float u,
                float maxWidth) {
            // Both size and tracking shrink together, so the letter gaps keep their proportion to
            // the glyphs.
            if (text == null) return;
            float size = sp;
            configure(tp, size, weight, color, tracking, u);
            // Steps of 0.25 down to minSp. From 15.5 to 11 that is at most 18 steps; a too-long
            // text still gets the ellipsis after the loop.
            while (size > minSp && tp.measureText(text) > maxWidth) {
                size = Math.max(minSp, size - 0.25f);
                // Rescales the tracking by the ratio of the new size to the old one.
                tracking = tracking * size / (size + 0.25f);
                configure(tp, size, weight, color, tracking, u);
            }
            String vis = text;
            if (maxWidth > 0 && tp.measureText(text) > maxWidth) {
                float ell = tp.measureText("\u2026");
                int n = tp.breakText(text, true, Math.max(0f, maxWidth - ell), null);
                vis = text.substring(0, Math.max(0, n)) + "\u2026";
            }
            c.drawText(vis, x, baselineOf(y, h, tp), tp);
        }

        /**
         * No truncation or null check: callers pass text that fits or is known to be non-null.
         */
        private void drawLine(Canvas c, String text, float x, float y, float h, float sp,
                              int weight, int color, float tracking, float u) {
            configure(tp, sp, weight, color, tracking, u);
            c.drawText(text, x, baselineOf(y, h, tp), tp);
        }

        /** Draws the text centered and truncates hard with an ellipsis - used
         *  for button labels so they cannot overflow the button. */
        private void drawCentered(Canvas c, String text, RectF bounds, float sp, int weight,
                                  int color, float tracking, float u, float padding) {
            // Unlike drawClippedText there is no null check, and the ellipsis is applied even when
            // the padding leaves a zero width.
            configure(tp, sp, weight, color, tracking, u);
            float maxWidth = Math.max(0f, bounds.width() - 2f * padding);
            String vis = text;
            if (tp.measureText(text) > maxWidth) {
                float ell = tp.measureText("\u2026");
                int n = tp.breakText(text, true, Math.max(0f, maxWidth - ell), null);
                vis = text.substring(0, Math.max(0, n)) + "\u2026";
            }
            // Centering uses the width of the truncated text, so an ellipsized label stays
            // centered.
            float x = bounds.centerX() - tp.measureText(vis) / 2f;
            c.drawText(vis, x, baselineOf(bounds.top, bounds.height(), tp), tp);
        }

        /** Like drawCentered, but shrinks the text down to minSp before
         *  truncating it. */
        private void drawCenteredFit(Canvas c, String text, RectF bounds, float sp, float minSp,
                                     int weight, int color, float tracking, float u, float padding) {
            // Shrinks in 0.25 steps without touching tracking, then ellipsizes if even minSp is
            // too wide.
            if (text == null) return;
            float maxWidth = Math.max(0f, bounds.width() - 2f * padding);
            float size = sp;
            configure(tp, size, weight, color, tracking, u);
            while (size > minSp && tp.measureText(text) > maxWidth) {
                size = Math.max(minSp, size - 0.25f);
                configure(tp, size, weight, color, tracking, u);
            }
            String vis = text;
            if (tp.measureText(vis) > maxWidth) {
                float ell = tp.measureText("\u2026");
                int n = tp.breakText(text, true, Math.max(0f, maxWidth - ell), null);
                vis = text.substring(0, Math.max(0, n)) + "\u2026";
            }
            float x = bounds.centerX() - tp.measureText(vis) / 2f;
            c.drawText(vis, x, baselineOf(bounds.top, bounds.height(), tp), tp);
        }

        /** Wrapping text, up to maxLines lines (ellipsis optional). */
        private StaticLayout wrap(String text, float sp, int weight, int color,
                                  float tracking, float u, int width, int maxLines) {
            // A fresh paint per layout, because a StaticLayout keeps the paint it was built with
            // for drawing, and the shared tp is reconfigured constantly.
            TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
            configure(p, sp, weight, color, tracking, u);
            // Width is at least 1 so an empty or collapsed column cannot make the builder fail.
            // Ellipsize END applies only with a positive maxLines.
            return StaticLayout.Builder
                    .obtain(text != null ? text : "", 0, text != null ? text.length() : 0, p,
                            Math.max(1, width))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(0f, 1f)
                    .setMaxLines(maxLines)
                    .setEllipsize(maxLines > 0 ? TextUtils.TruncateAt.END : null)
                    .build();
        }

        /**
         * StaticLayout draws at its own origin. The save/translate/restoreToCount pair places it
         * and leaves the canvas transform unchanged.
         */
        private void drawStatic(Canvas c, StaticLayout layout, float x, float y) {
            int save = c.save();
            c.translate(x, y);
            layout.draw(c);
            c.restoreToCount(save);
        }

        /* ============================ drawing ============================ */

        private void drawBackdrop(Canvas c, long now) {
            // Crossfading slideshow of the art panels, then the fixed shades, plus a darker veil
            // on sub-pages.
            int w = getWidth(), h = getHeight();
            c.drawColor(Color.BLACK);
            ensureArt();

            // Clamped so a clock set later than 'now' cannot give negative times.
            long t = Math.max(0, now - startedAt);
            int n = art != null ? art.length : 0;
            if (n > 0) {
                // Each panel holds 6.5 s, and the first 1.3 s of each slot fades in over the
                // previous one. For example, t = 14000 gives slot 2, panel 2, phase 1000: panel 1
                // is drawn below panel 2 at alpha easeOut(1000 / 1300) ≈ 0.997.
                long hold = 6500, fade = 1300;
                int idx = (int) (t / hold);
                int cur = idx % n;
                long phase = t % hold;
                // A slow zoom. Since phase stays under 6500, zoom reaches at most about 1.04 +
                // 0.12 × 0.59 ≈ 1.11.
                float zoom = 1.04f + 0.12f * Math.min(1f, phase / 11000f);
                // No fade in the very first slot (idx 0), because there is no earlier panel yet.
                if (idx > 0 && phase < fade) {
                    int prev = (cur + n - 1) % n;
                    // The outgoing panel is drawn at 1.15, close to the zoom it ended its own slot
                    // at.
                    drawSlide(c, art[prev], 1f, 1.15f);
                    drawSlide(c, art[cur], easeOut(phase / (float) fade), zoom);
                } else {
                    drawSlide(c, art[cur], 1f, zoom);
                }
                /* One sweeping flash per slide change. */
                if (idx > 0 && phase < 950) {
                    // The flash band, 40% of the width, crosses from -0.25w to 1.25w during the
                    // first 950 ms of each new slot. Its gradient is built each time because bx
                    // moves every frame.
                    float f = easeOut(phase / 950f);
                    float band = w * 0.40f;
                    float bx = -0.25f * w + f * (w * 1.5f);
                    fillPaint.setShader(new LinearGradient(bx - band / 2f, 0, bx + band / 2f, 0,
                            new int[]{0, withAlpha(0xffff463c, 0.42f), 0}, null, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, fillPaint);
                    fillPaint.setShader(null);
                }
            }

            // The horizontal and vertical shades are drawn on every page to keep text readable
            // over the art.
            ensureShades(w, h);
            fillPaint.setShader(shadeH);
            c.drawRect(0, 0, w, h, fillPaint);
            fillPaint.setShader(shadeV);
            c.drawRect(0, 0, w, h, fillPaint);
            fillPaint.setShader(null);
            /* Sub-pages: push the art further back. */
            if (page != PAGE_MAIN) {
                // A flat dark veil plus the left-weighted shadeSub gradient.
                fillPaint.setColor(withAlpha(0xff000000, 0.42f));
                c.drawRect(0, 0, w, h, fillPaint);
                fillPaint.setShader(shadeSub);
                c.drawRect(0, 0, w, h, fillPaint);
                fillPaint.setShader(null);
            }
        }

        /**
         * Draws a bitmap scaled to cover the whole view (like center-crop), then zoomed and
         * centered.
         */
        private void drawSlide(Canvas c, Bitmap b, float alpha, float zoom) {
            if (b == null || b.isRecycled() || alpha <= 0f) return;
            float sx = getWidth() / (float) b.getWidth();
            float sy = getHeight() / (float) b.getHeight();
            // For example, a 2000x1000 view and a 1600x1000 bitmap give sx 1.25 and sy 1. The
            // larger one, 1.25, fills both axes, and zoom enlarges it from there.
            float s = Math.max(sx, sy) * zoom;
            float tw = b.getWidth() * s, th = b.getHeight() * s;
            rr.set((getWidth() - tw) / 2f, (getHeight() - th) / 2f,
                    (getWidth() + tw) / 2f, (getHeight() + th) / 2f);
            // Alpha is restored to 255 afterwards because bmpPaint is shared between slides.
            bmpPaint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
            c.drawBitmap(b, null, rr, bmpPaint);
            bmpPaint.setAlpha(255);
        }

        /**
         * The gradients span the view size, so they are rebuilt only when width or height changes.
         */
        private void ensureShades(int w, int h) {
            if (shadeWidth == w && shadeHeight == h) return;
            shadeWidth = w;
            shadeHeight = h;
            shadeH = new LinearGradient(0, 0, w, 0, new int[]{
                    withAlpha(0xff000000, 0.90f), withAlpha(0xff000000, 0.66f),
                    withAlpha(0xff000000, 0.18f), withAlpha(0xff000000, 0.08f)},
                    new float[]{0f, 0.38f, 0.62f, 1f}, Shader.TileMode.CLAMP);
            shadeV = new LinearGradient(0, 0, 0, h, new int[]{
                    withAlpha(0xff000000, 0.58f), 0, 0, withAlpha(0xff000000, 0.70f)},
                    new float[]{0f, 0.2f, 0.62f, 1f}, Shader.TileMode.CLAMP);
            shadeSub = new LinearGradient(0, 0, w * 0.72f, 0, new int[]{
                    withAlpha(0xff000000, 0.86f), withAlpha(0xff000000, 0.52f), 0},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
        }

        /* --------------- header (brand band + exit/back) --------------- */

        private void drawHeader(Canvas c, float left, float right, float top, float u, long now) {
            // The brand band and title are laid out in a 44-unit tall strip starting at 'top'.
            float bandH = 44f * u;

            /* Vertical brand band with a red gradient. */
            fillPaint.setShader(new LinearGradient(left, top, left, top + bandH, new int[]{
                    RED_LITE, RED_HOT, RED_DEEP}, new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
            // The band's gradient is built per frame; only its colours are fixed.
            c.drawRect(left, top + 1f * u, left + 3.5f * u, top + bandH, fillPaint);
            fillPaint.setShader(null);
            /* its shadow */
            fillPaint.setColor(withAlpha(0xff000000, 0.30f));
            c.drawRect(left + 4.5f * u, top + 1f * u, left + 6.5f * u, top + bandH, fillPaint);

            /* [ASSASSIN'S CREED II] - every fragment measured and chained. */
            float sx = left + 16f * u, bh = bandH;
            // The title is drawn in pieces with different colours and sizes. Each piece is
            // measured with the same configure() arguments so the next one starts exactly where it
            // ends.
            drawLine(c, "[", sx, top, bh, 26f, 500, RED_LITE, 0f, u);
            // drawLine does not return a width, so the paint is reconfigured identically just to
            // measure.
            configure(tp, 26f, 500, RED_LITE, 0f, u);
            sx += tp.measureText("[");
            drawLine(c, "ASSASSIN'S CREED ", sx, top, bh, 25f, 700, BONE, 0.8f, u);
            configure(tp, 25f, 700, BONE, 0.8f, u);
            sx += tp.measureText("ASSASSIN'S CREED ");
            drawLine(c, "II", sx, top, bh, 25f, 700, RED_LITE, 0.8f, u);
            configure(tp, 25f, 700, RED_LITE, 0.8f, u);
            sx += tp.measureText("II");
            drawLine(c, "]", sx, top, bh, 26f, 500, RED_LITE, 0f, u);

            /* top-right action: exit on the main page, back on sub-pages */
            RectF r = new RectF(right - 100f * u, top + 8f * u, right, top + 38f * u);
            // One slot serves both purposes: EXIT on the main page, BACK elsewhere. Only the one
            // drawn is placed in the hit map.
            boolean goBack = page != PAGE_MAIN;
            int action = goBack ? A_BACK : A_EXIT;
            // Registered in screen coordinates, which is why actionAt and moveFocus treat A_BACK
            // apart from the scrolled settings rows.
            place(action, r.left, r.top, r.right, r.bottom);
            drawButton(c, action, r, goBack ? S.t(R.string.btn_back) : S.t(R.string.btn_exit),
                    BUTTON_GHOST, true, u, now);
        }

        /** Thin rule under the header that grows in after the clock starts. */
        private void drawHud(Canvas c, float left, float right, float y, float u, long now) {
            // The value is 0 until 500 ms after the clock starts and reaches 1 at 1500 ms, since
            // easeOut clamps. The accent segment stops at 44 units while the thin line spans the
            // full width.
            float wave = easeOut((now - startedAt - 500) / 1000f);
            float fill = (right - left) * wave;
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(0xffffffff, 0.16f));
            c.drawRect(left, y, left + fill, y + u, fillPaint);
            fillPaint.setColor(ACCENT);
            c.drawRect(left, y, left + Math.min(fill, 44f * u), y + 2f * u, fillPaint);
        }

        /* --------------- tactical button --------------- */

        private void drawButton(Canvas c, int action, RectF r, String label, int kind,
                                boolean enabled, float u, long now) {
            // Draws a cut-corner button whose red sweep grows with its eased highlight level. The
            // primary style stays highlighted while enabled, even without focus.
            boolean primary = enabled && kind == BUTTON_PRIMARY;
            // A button lights up when it is touched, has key focus, or is an enabled primary.
            boolean pressed = enabled && (pressedAction == action || focusedAction == action || primary);
            /* The highlight level eases towards its target every frame. */
            float target = pressed ? 1f : 0f;
            // The step is a fixed fraction per frame, about 0.135 of the remaining gap (1 -
            // e^(-16/110)). From 0, the level passes 0.5 after five frames (1 - 0.865^5 ≈ 0.52),
            // so the speed follows the frame rate.
            float amount = 1f - (float) Math.exp(-16f / 110f);
            pressLevel[action] += (target - pressLevel[action]) * amount;

            // The corner cut is capped at a quarter of the height so short buttons keep a usable
            // shape.
            float cut = Math.min(9f * u, r.height() * 0.25f);
            // box is the shared path. It is filled before the sweep rewinds that path.
            Path box = cutRect(r, cut);

            /* base fill + highlight sweep */
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xb2080808);
            c.drawPath(box, fillPaint);
            float level = pressLevel[action];
            // Below 0.002 the sweep would be invisible, so its path and gradient are skipped.
            if (level > 0.002f) {
                float sweepX = r.left + r.width() * level;
                float diag = r.height() * 0.30f * level;
                // Overwrites the button shape in the shared path. The outline below calls cutRect
                // again for that reason.
                path.rewind();
                path.moveTo(r.left, r.top);
                path.lineTo(sweepX, r.top);
                path.lineTo(sweepX + diag, r.top + r.height() / 3f);
                path.lineTo(sweepX, r.top + 2f * r.height() / 3f);
                path.lineTo(sweepX, r.bottom);
                path.lineTo(r.left, r.bottom);
                path.close();
                // The gradient spans the button's full width, so it is rebuilt when the button
                // moves horizontally or changes width.
                if (pressGrads[action] == null || pressGradL[action] != r.left || pressGradR[action] != r.right) {
                    pressGrads[action] = new LinearGradient(r.left, 0, r.right, 0, new int[]{
                            RED_DEEP, RED, RED_HOT}, null, Shader.TileMode.CLAMP);
                    pressGradL[action] = r.left;
                    pressGradR[action] = r.right;
                }
                fillPaint.setShader(pressGrads[action]);
                c.drawPath(path, fillPaint);
                fillPaint.setShader(null);
                /* Primary: slow white pulse over the sweep. */
                if (kind == BUTTON_PRIMARY) {
                    // A slow pulse of 0..7% white with a 2.6 s period, only on primary buttons.
                    float pulse = 0.5f + 0.5f * (float) Math.sin(now / 1300.0 * Math.PI);
                    fillPaint.setColor(withAlpha(0xffffffff, 0.07f * pulse));
                    c.drawPath(path, fillPaint);
                }
            }

            /* outline */
            int line = !enabled ? withAlpha(0xffffffff, 0.12f) :
                    focusedAction == action ? withAlpha(BONE, 0.85f) :
                    primary ? withAlpha(ACCENT, 0.72f) : withAlpha(0xffffffff, 0.24f);
            // Stroke style is switched back to FILL afterwards, because later painters expect
            // linePaint in fill mode.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, u));
            linePaint.setColor(line);
            c.drawPath(cutRect(r, cut), linePaint);
            linePaint.setStyle(Paint.Style.FILL);

            int color = !enabled ? DIM : BONE;
            int arrowColor = pressed ? BONE : withAlpha(ACCENT, 0.50f);
            // The brackets slide inward from 9 to 15 units when pressed. Each bracket sits
            // centered in a 16-unit box at that inset.
            float inset = (pressed ? 15f : 9f) * u;
            rr.set(r.left + inset - 8f * u, r.top, r.left + inset + 8f * u, r.bottom);
            drawCentered(c, "[", rr, 22f, 400, arrowColor, 0f, u, 0);
            rr.set(r.right - inset - 8f * u, r.top, r.right - inset + 8f * u, r.bottom);
            drawCentered(c, "]", rr, 22f, 400, arrowColor, 0f, u, 0);

            /* Centered label; labels that are too long shrink down to 10.5. */
            float labelSp = 13.5f, labelTracking = 2.2f;
            // Leaves 24 units on each side for the brackets, matching the padding given to
            // drawCentered below.
            float availLabel = Math.max(1f, r.width() - 48f * u);
            configure(tp, labelSp, 500, color, labelTracking, u);
            // Shrinks by 0.5 steps from 13.5 down to 10.5 (at most six steps), with tracking
            // scaled in proportion. Anything still too wide is ellipsized by drawCentered.
            while (tp.measureText(label) > availLabel && labelSp > 10.5f) {
                labelSp = Math.max(10.5f, labelSp - 0.5f);
                labelTracking = 2.2f * labelSp / 13.5f;
                configure(tp, labelSp, 500, color, labelTracking, u);
            }
            drawCentered(c, label, r, labelSp, 500, color, labelTracking, u, 24f * u);
        }

        /* --------------- tile (status card) --------------- */

        private void drawTile(Canvas c, RectF r, String value, String detail, boolean ok,
                              float u, long now) {
            // Status card: green tone with a check mark when ok, accent tone with a pulsing dot
            // otherwise.
            int tone = ok ? OK : ACCENT;
            float cut = 8f * u;
            Path box = cutRect(r, cut);

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x8c050505);
            c.drawPath(box, fillPaint);
            fillPaint.setColor(withAlpha(tone, 0.14f));
            c.drawPath(box, fillPaint);

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, u));
            linePaint.setColor(withAlpha(tone, 0.28f));
            c.drawPath(cutRect(r, cut), linePaint);
            linePaint.setStyle(Paint.Style.FILL);

            /* left bar */
            fillPaint.setColor(tone);
            // Solid bar in the full tone, while the fill and outline above use the same tone
            // faded.
            c.drawRect(r.left, r.top, r.left + 3f * u, r.bottom, fillPaint);
            /* status ring; checkmark when OK, pulsing dot otherwise */
            float cx = r.left + 24f * u, cy = r.centerY();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1.5f * u);
            linePaint.setColor(withAlpha(tone, 0.65f));
            c.drawCircle(cx, cy, 9.5f * u, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            if (ok) {
                /* checkmark (OK) */
                linePaint.setColor(tone);
                linePaint.setStrokeWidth(2.2f * u);
                // Round caps only for the check mark. They are reset to BUTT afterwards because
                // linePaint is shared.
                linePaint.setStrokeCap(Paint.Cap.ROUND);
                linePaint.setStyle(Paint.Style.STROKE);
                path.rewind();
                path.moveTo(cx - 5f * u, cy);
                path.lineTo(cx - 1f * u, cy + 4f * u);
                path.lineTo(cx + 6f * u, cy - 5f * u);
                c.drawPath(path, linePaint);
                linePaint.setStrokeCap(Paint.Cap.BUTT);
            } else {
                // Pulse between 0.25 and 1 with a 1.4 s period. The outer halo uses a quarter of
                // that alpha.
                float pulse = 0.25f + 0.75f * (0.5f + 0.5f * (float) Math.sin(now / 700.0 * Math.PI));
                fillPaint.setColor(withAlpha(tone, pulse));
                c.drawCircle(cx, cy, 3.5f * u, fillPaint);
                fillPaint.setColor(withAlpha(tone, 0.25f * pulse));
                c.drawCircle(cx, cy, 6.5f * u, fillPaint);
            }
            fillPaint.setStyle(Paint.Style.FILL);

            // Text starts right of the 9.5-unit status ring centered 24 units in. tileMax keeps 12
            // units of right margin.
            float tx = r.left + 45f * u;
            float tileMax = r.right - tx - 12f * u;
            // The small caption above, then the large value in the tile tone. Both shrink before
            // truncating.
            drawFitText(c, value, tx, r.top + 9f * u, 10f * u, 9.5f, 7.5f, 500, withAlpha(BONE, 0.62f), 1.3f, u, tileMax);
            drawFitText(c, detail, tx, r.top + 24f * u, 20f * u, 15.5f, 11f, 700, tone, 1.4f, u, tileMax);
        }

        /* --------------- status line with blinking caret --------------- */

        private void drawStatus(Canvas c, float x, float y, float width, String text,
                                float u, long now) {
            // Prints the prompt marker, the text cut hard at the available width (no ellipsis),
            // and a blinking caret right after it.
            drawLine(c, ">", x, y, 18f * u, 12f, 600, ACCENT, 0f, u);
            configure(tp, 12f, 600, ACCENT, 0f, u);
            float tx = x + tp.measureText(">") + 6f * u;

            // Leaves 16 units after the text for the caret.
            float available = Math.max(0f, width - (tx - x) - 16f * u);
            String vis = text;
            configure(tp, 12f, 500, BONE, 1.4f, u);
            // tp still holds the text style from the configure above, so breakText measures with
            // the font that drawLine uses.
            if (tp.measureText(vis) > available) {
                int n = tp.breakText(vis, true, available, null);
                vis = vis.substring(0, Math.max(0, n));
            }
            drawLine(c, vis, tx, y, 18f * u, 12f, 500, BONE, 1.4f, u);
            /* caret, fading in and out over 1.04 s */
            float measured = tp.measureText(vis);
            // Triangle fade with a 1.04 s period: alpha is 0 at the period start, 1 at its middle,
            // back to 0 at its end.
            float ph = (now % 1040) / 1040f;
            float alpha = ph < 0.5f ? ph * 2f : (1f - ph) * 2f;
            fillPaint.setColor(withAlpha(ACCENT, alpha));
            c.drawRect(tx + measured + 4f * u, y + 3.5f * u,
                       tx + measured + 10f * u, y + 14.5f * u, fillPaint);
        }

        /** Headline glitch: every 6.5 s, for 220 ms, the line jitters with a red ghost. */
        private void drawGlitch(Canvas c, String text, float x, float y, float h, float sp,
                                int weight, int color, float tracking, float u, long now) {
            // Starts 2.4 s after the clock. In each 6.5 s cycle the first 220 ms glitch, and
            // nothing is drawn offset before that.
            long t = now - startedAt - 2400;
            boolean glitching = t >= 0 && (t % 6500) < 220;
            float shift = 0f;
            // The sign flips every 55 ms ((t % 6500) / 55 is even for 0..54, odd for 55..109, and
            // so on), so one glitch has four jitter steps.
            if (glitching) shift = ((t % 6500) / 55 % 2 == 0 ? -5f : 4f) * u;
            if (glitching) {
                drawLine(c, text, x + shift * 1.4f, y, h, sp, weight, ACCENT, tracking, u);
            }
            // The main copy moves slightly the other way. With shift 0 it is drawn at x.
            drawLine(c, text, x - shift * 0.4f, y, h, sp, weight, color, tracking, u);
        }

        /* --------------- main page --------------- */

        private void drawMain(Canvas c, float left, float right, float contentTop,
                              float contentBottom, float u, long now) {
            // Two columns split 54/46 of the space left after the gap. The left holds tiles,
            // headline, status, detail and buttons; the right holds utility buttons, the path
            // panel and chips.
            float columnGap = 26f * u;
            float available = Math.max(1f, right - left - columnGap);
            float leftW = available * 1.08f / 2f;
            float rightW = available * 0.92f / 2f;
            float rightLeft = left + leftW + columnGap;

            /* The headline shrinks on short screens. */
            float screenHdp = getHeight() / u;
            // getHeight() / u is 360 whenever unit() does not clamp, so 38 is the usual size. Only
            // below about 288 dp tall does the 0.8 clamp kick in: a 240 dp view gives 240 / 0.8 =
            // 300, so 31.
            float headlineSp = screenHdp < 300f ? 26f : (screenHdp < 340f ? 31f : 38f);
            float tileH = 52f * u;
            float buttonH = 42f * u;
            // Estimated height of the left column, used only to center it. With the 38 headline it
            // comes to 180 + 76 = 256 units.
            float leftBlock = tileH + 10f * u + (headlineSp * 2f) * u + 10f * u
                    + 18f * u + 8f * u + 30f * u + 10f * u + buttonH;
            /* Centered vertically; on overflow anchored at the top. */
            float blockTop = contentTop + Math.max(0f, (contentBottom - contentTop - leftBlock) / 2f);

            // Two tiles split the left column with an 8-unit gap.
            float tileW = (leftW - 8f * u) / 2f;
            RectF tile1 = new RectF(left, blockTop, left + tileW, blockTop + tileH);
            drawTile(c, tile1, S.t(R.string.tile_data), ready ? S.t(R.string.tile_detected) : S.t(R.string.tile_not_found),
                    ready, u, now);
            RectF tile2 = new RectF(left + tileW + 8f * u, blockTop, left + leftW, blockTop + tileH);
            // Anything but "off", including "auto", counts as touch enabled.
            boolean touchOn = !"off".equals(get(prefs, "touch"));
            drawTile(c, tile2, S.t(R.string.tile_touch), touchOn ? S.t(R.string.tile_enabled) : S.t(R.string.tile_disabled),
                    touchOn, u, now);

            float y = blockTop + tileH + 10f * u;
            drawGlitch(c, ready ? S.t(R.string.head_data) : S.t(R.string.head_files), left, y, headlineSp * u, headlineSp, 700, BONE, 0.2f, u, now);
            y += headlineSp * u;
            drawLine(c, ready ? S.t(R.string.head_found) : S.t(R.string.head_missing),
                    left, y, headlineSp * u, headlineSp, 700, ready ? OK : ACCENT, 0.2f, u);
            y += headlineSp * u + 10f * u;

            String line;
            // Priority: an active import, then any notice, then the ready or waiting text.
            if (importing) line = S.t(R.string.status_importing);
            else if (!notice.isEmpty()) line = notice;
            else if (ready) line = S.t(R.string.ready_play);
            else line = S.t(R.string.wait_data);
            drawStatus(c, left, y, leftW, line, u, now);
            y += 18f * u + 8f * u;

            String d = detail;
            // While data is missing, a detail longer than 110 characters is swapped for the setup
            // hint to keep the two-line block readable.
            if (!ready && d.length() > 110) d = S.t(R.string.setup_hint);
            if (!d.isEmpty()) {
                int width = Math.max(1, Math.round(leftW - 4f * u));
                // Re-wrapped only when the text or the column width changes.
                if (detailLayout == null || !d.equals(detailKey) || detailWidth != width) {
                    detailLayout = wrap(d, 10f, 500, 0xffc9c3b9, 0.5f, u, width, 2);
                    detailKey = d;
                    detailWidth = width;
                }
                drawStatic(c, detailLayout, left, y);
            }
            // Reserves the detail's two-line space even when it is empty, so the buttons stay put.
            y += 8f * u + 30f * u + 10f * u;

            /* action row */
            float bw = (leftW - 8f * u) / 2f;
            // The two buttons share the left column. The second one takes the remaining width up
            // to x3.
            float x1 = left, x2 = left + bw + 8f * u, x3 = left + leftW;
            // Ready shows SETTINGS and primary PLAY; not ready shows primary IMPORT and CHECK
            // AGAIN, so PLAY has no hit rect then.
            if (ready) {
                place(A_SETTINGS, x1, y, x1 + bw, y + buttonH);
                drawButton(c, A_SETTINGS, hit[A_SETTINGS], S.t(R.string.btn_settings), BUTTON_NORMAL, true, u, now);
                place(A_PLAY, x2, y, x3, y + buttonH);
                drawButton(c, A_PLAY, hit[A_PLAY], S.t(R.string.btn_play), BUTTON_PRIMARY, true, u, now);
            } else {
                place(A_IMPORT, x1, y, x1 + bw, y + buttonH);
                drawButton(c, A_IMPORT, hit[A_IMPORT], S.t(R.string.btn_import), BUTTON_PRIMARY, true, u, now);
                place(A_CHECK, x2, y, x3, y + buttonH);
                drawButton(c, A_CHECK, hit[A_CHECK], S.t(R.string.btn_check_again), BUTTON_NORMAL, true, u, now);
            }


            /* Utility row: mods + the import entry point, widths capped. */
            float ubw = Math.max(1f, Math.min(128f * u, (rightW - 8f * u) / 2f));
            // Pinned to the top right of the content. Each button is at most 128 units wide and at
            // least 1 px.
            float uy = contentTop + 14f * u;
            RectF imp = new RectF(right - ubw, uy, right, uy + 34f * u);
            place(A_IMPORT_SHORT, imp.left, imp.top, imp.right, imp.bottom);
            drawButton(c, A_IMPORT_SHORT, imp, S.t(R.string.btn_import_short), BUTTON_GHOST, true, u, now);
            RectF mods = new RectF(imp.left - ubw - 8f * u, uy, imp.left - 8f * u, uy + 34f * u);
            // Queried every frame so the label follows mod changes without a refresh. Zero active
            // mods shows the plain label.
            int activeMods = act.activeModCount();
            String modsLabel = activeMods > 0
                    ? S.f(R.string.btn_mods_active, activeMods) : S.t(R.string.btn_mods);
            place(A_MODS, mods.left, mods.top, mods.right, mods.bottom);
            drawButton(c, A_MODS, mods, modsLabel, BUTTON_GHOST, true, u, now);

            // The chips hug the bottom edge, and the path panel sits 8 units above them.
            float tagsH = chipsHeight(rightW, u);
            float tagsTop = contentBottom - tagsH;
            drawPathPanel(c, rightLeft, tagsTop - 8f * u, rightW, u, now);
            drawChips(c, rightLeft, tagsTop, rightW, u);
        }

        /* --------------- import page --------------- */

        private void drawImport(Canvas c, float left, float right, float contentTop,
                                float contentBottom, float u, long now) {
            // Same two-column split as the main page. The left holds the headline, the info note
            // and either progress or the pickers.
            float columnGap = 26f * u;
            float available = Math.max(1f, right - left - columnGap);
            float leftW = available * 1.08f / 2f;
            float rightW = available * 0.92f / 2f;
            float rightLeft = left + leftW + columnGap;

            // Only two headline sizes here, 31 below 340 design units of height and 38 otherwise.
            float headlineSp = getHeight() / u < 340f ? 31f : 38f;
            drawGlitch(c, S.t(R.string.import_title1), left, contentTop, headlineSp * u, headlineSp, 700, BONE, 0.2f, u, now);
            drawLine(c, S.t(R.string.import_title2), left, contentTop + headlineSp * u,
                    headlineSp * u, headlineSp, 700, ACCENT, 0.2f, u);
            float y = contentTop + headlineSp * 2f * u + 14f * u;

            int noteW = Math.max(1, Math.round(leftW - 24f * u));
            // Rebuilt when panelDirty is set, on first use, or when the note width changes.
            if (panelDirty || importNoteLayout == null || importWidth != noteW) {
                importNoteLayout = wrap(S.t(R.string.import_info),
                        10.5f, 500, BONE, 0.4f, u, noteW, 5);
                importWidth = noteW;
            }
            // The note box grows with the wrapped text height plus 8 units of padding top and
            // bottom.
            RectF note = new RectF(left, y, left + leftW, y + importNoteLayout.getHeight() + 16f * u);
            fillPaint.setColor(0xb2080808);
            c.drawPath(cutRect(note, 10f * u), fillPaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, u));
            linePaint.setColor(withAlpha(0xffffffff, 0.14f));
            c.drawPath(cutRect(note, 10f * u), linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(ACCENT, 0.90f));
            c.drawRect(note.left, note.top + 4f * u, note.left + 2.5f * u, note.bottom - 4f * u, fillPaint);
            drawStatic(c, importNoteLayout, note.left + 12f * u, note.top + 8f * u);

            y = note.bottom + 14f * u;
            float bh = 42f * u;
            float bw = (leftW - 8f * u) / 2f;
            // While copying: a progress bar, byte counts, the current file and CANCEL in place of
            // the pickers.
            if (importing) {
                /* progress */
                float barH = 8f * u;
                fillPaint.setColor(withAlpha(0xffffffff, 0.14f));
                c.drawRect(left, y, left + leftW, y + barH, fillPaint);
                fillPaint.setColor(ACCENT);
                // progress is clamped to 0..1 so the bar never spills out of its track.
                c.drawRect(left, y, left + leftW * Math.min(1f, Math.max(0f, progress)), y + barH, fillPaint);
                String m;
                // Decimal units with a fixed US locale, e.g. 1.5e9 of 6e9 bytes at 42e6 B/s prints
                // "1.50 / 6.00 GB · 42 MB/s". Without a total, a counting message is shown.
                if (totalBytes > 0) {
                    m = String.format(Locale.US, "%.2f / %.2f GB \u00b7 %.0f MB/s",
                            doneBytes / 1e9, totalBytes / 1e9, rate / 1e6);
                } else {
                    m = S.t(R.string.status_counting);
                }
                drawLine(c, m, left, y + 6f * u + 6f * u, 18f * u, 11f, 500, BONE, 1, u);
                if (!transferFile.isEmpty()) {
                    drawClippedText(c, transferFile, left, y + 34f * u + 4f * u, 10f * u, 10.5f, 400,
                            DIM, 0.3f, u, leftW - 4f * u);
                }
                // Placed below the text lines, 54 units under the bar top.
                place(A_CANCEL, left, y + 54f * u, left + bw, y + 54f * u + bh);
                drawButton(c, A_CANCEL, hit[A_CANCEL], S.t(R.string.btn_cancel), BUTTON_NORMAL, true, u, now);
            } else {
                place(A_FOLDER, left, y, left + bw, y + bh);
                drawButton(c, A_FOLDER, hit[A_FOLDER], S.t(R.string.btn_pick_folder), BUTTON_PRIMARY, true, u, now);
                place(A_ZIP, left + bw + 8f * u, y, left + leftW, y + bh);
                drawButton(c, A_ZIP, hit[A_ZIP], S.t(R.string.btn_pick_zip), BUTTON_NORMAL, true, u, now);
            }

            float chipsH = chipsHeight(rightW, u);
            float tagsTop = contentBottom - chipsH;
            drawPathPanel(c, rightLeft, tagsTop - 8f * u, rightW, u, now);
            drawChips(c, rightLeft, tagsTop, rightW, u);
        }

        /* --------------- settings page --------------- */

        /** The rows in display order: one per setting, then the utility rows
         *  (the JIT row only in lazy-JIT builds). */
        private int[] settingRows() {
            /* Single source of row set and order for drawing and the click map. */
            int[] util = null;
            // Each utility row code maps onto its fixed label in drawSettingRow.
            if (MainActivity.nativeIsLazyJit()) util = new int[]{A_LAYOUT, A_JIT, A_COPYLOG, A_DRIVER_INSTALL, A_DRIVER_REMOVE};
            else util = new int[]{A_LAYOUT, A_COPYLOG, A_DRIVER_INSTALL, A_DRIVER_REMOVE};
            // Setting rows come first as A_SET_BASE + i, so drawSettingRow can tell them apart by
            // index.
            int[] rows = new int[SETTING_KEYS.length + util.length];
            for (int i = 0; i < SETTING_KEYS.length; i++) rows[i] = A_SET_BASE + i;
            System.arraycopy(util, 0, rows, SETTING_KEYS.length, util.length);
            return rows;
        }

        /**
         * Draws a two-column grid of setting and utility rows plus a note in a clipped, scrollable
         * viewport, with a scroll bar and a fixed status line underneath.
         */
        private void drawSettings(Canvas c, float left, float right, float contentTop,
                                  float contentBottom, float u, long now) {
            float w = Math.max(1f, right - left);
            drawLine(c, S.t(R.string.settings_title), left, contentTop, 16f * u, 14f, 700, BONE, 1.2f, u);
            float y = contentTop + 34f * u;

            int[] rowActions = settingRows();
            int n = rowActions.length;
            int cols = 2;
            // Rounded-up row count per column, e.g. 13 rows give 7, so the first column gets seven
            // and the second six.
            int rows = (n + cols - 1) / cols;
            float colGap = 10f * u;
            float rowH = 38f * u;
            float colW = (w - colGap) / cols;
            // The note sits 10 units under the last grid row. Each row takes 38 units plus an
            // 8-unit gap.
            float noteY = y + rows * ((rowH) + 8f * u) + 10f * u;

            /* Rows + note scroll; the status line stays fixed at the bottom edge. */
            int wrapWidth = Math.max(1, Math.round(w - 4f * u));
            String noteText = S.t(R.string.settings_note);
            // Rebuilt on first use, a width change, a moved note or a new language text.
            if (settingsNoteLayout == null || settingsWidth != wrapWidth
                    || settingsNoteTop != noteY || !noteText.equals(settingsNoteText)) {
                settingsNoteLayout = wrap(noteText, 10f, 500,
                        0xffc9c3b9, 0.4f, u, wrapWidth, 3);
                settingsWidth = wrapWidth;
                settingsNoteTop = noteY;
                settingsNoteText = noteText;
            }
            // The bottom 26 units stay outside the viewport for the status and version line.
            float viewTop = y, viewBottom = contentBottom - 26f * u;
            // Scrollable height from the first row to the note's end. maxScroll is what exceeds
            // the viewport, 0 if everything fits.
            float contentH = (noteY + settingsNoteLayout.getHeight()) - viewTop;
            settingsMaxScroll = Math.max(0f, contentH - Math.max(1f, viewBottom - viewTop));
            // The scroll is re-clamped every frame, since a rotation or text change can shrink the
            // content under an existing offset.
            if (settingsScroll > settingsMaxScroll) settingsScroll = settingsMaxScroll;
            if (settingsScroll < 0f) settingsScroll = 0f;
            settingsViewTop = viewTop;
            settingsViewBottom = viewBottom;

            // Rows are drawn and placed in unscrolled coordinates under this translate. The touch
            // and focus code add or subtract settingsScroll to match.
            c.save();
            c.clipRect(left, viewTop, right, viewBottom);
            c.translate(0f, -settingsScroll);
            for (int i = 0; i < n; i++) {
                // Filled column-major: with 7 rows, i = 0..6 fill the left column and i = 7..12
                // the right.
                int col = i / rows, row = i % rows;
                if (col >= cols) break;
                float rx = left + col * (colW + colGap), ry = y + row * (rowH + 8f * u);
                rr.set(rx, ry, rx + colW, ry + rowH);
                int action = rowActions[i];
                // Stored before the scroll is applied, so hit[] for these rows is in canvas
                // coordinates, not screen coordinates.
                place(action, rr.left, rr.top, rr.right, rr.bottom);
                drawSettingRow(c, i, action, rr, u);
            }
            drawStatic(c, settingsNoteLayout, left, noteY);
            c.restore();

            /* Scroll indicator: only while there is something to scroll. */
            if (settingsMaxScroll > 0.5f) {
                float trackH = Math.max(1f, viewBottom - viewTop);
                // The thumb is proportional to the visible share, but at least 44 units tall so it
                // stays grabbable to the eye.
                float thumbH = Math.max(44f * u, trackH * (trackH / Math.max(1f, contentH)));
                float frac = settingsScroll / settingsMaxScroll;
                float thumbY = viewTop + (trackH - thumbH) * frac;
                float tx = right - 2.6f * u;
                fillPaint.setColor(withAlpha(BONE, 0.10f));
                c.drawRoundRect(tx, viewTop, tx + 1.6f * u, viewBottom, 1f, 1f, fillPaint);
                fillPaint.setColor(withAlpha(ACCENT, 0.55f));
                c.drawRoundRect(tx, thumbY, tx + 1.6f * u, thumbY + thumbH, 1f, 1f, fillPaint);
            }

            // A notice replaces the saved line. It is clipped to leave 130 units for the version
            // text on the right.
            if (notice.isEmpty()) {
                drawLine(c, S.t(R.string.settings_saved),
                        left, contentBottom - 14f * u, 14f * u, 9.5f, 600, ACCENT, 1.4f, u);
            } else {
                drawClippedText(c, notice, left, contentBottom - 14f * u, 14f * u, 9.5f, 600,
                        ACCENT, 1.4f, u, Math.max(1f, w - 130f * u));
            }
            // Right-aligned by a fixed 120-unit offset, not by measuring.
            drawLine(c, "v" + versionName, right - 120f * u, contentBottom - 12f * u,
                    12f * u, 9.5f, 500, withAlpha(DIM, 200 / 255f), 1f, u);
        }

        /**
         * idx is the row's position in settingRows(), which equals the setting index for the first
         * SETTING_KEYS.length rows.
         */
        private void drawSettingRow(Canvas c, int idx, int action, RectF r, float u) {
            fillPaint.setColor(0xa6080808);
            c.drawPath(cutRect(r, u * 7f), fillPaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, u * 0.7f));
            linePaint.setColor(withAlpha(0xffffffff, 0.13f));
            c.drawPath(cutRect(r, 7f * u), linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            /* focus / press accent bar */
            boolean focus = focusedAction == action || pressedAction == action;
            // The accent bar brightens and a red wash covers the row when it has focus or is
            // pressed.
            fillPaint.setColor(withAlpha(ACCENT, focus ? 0.42f : 0.20f));
            c.drawRect(r.left, r.top + 5f * u, r.left + 2f * u, r.bottom - 5f * u, fillPaint);
            if (focus) {
                fillPaint.setColor(withAlpha(RED, 0.16f));
                c.drawRect(r, fillPaint);
            }

            String label;
            // Utility labels are matched by action code. Any other utility code falls to the
            // copy-log label.
            if (idx < SETTING_KEYS.length) label = S.t(SETTING_LABELS[idx]);
            else if (action == A_LAYOUT) label = S.t(R.string.set_layout);
            else if (action == A_DRIVER_INSTALL) label = S.t(R.string.set_driver_install);
            else if (action == A_DRIVER_REMOVE) label = S.t(R.string.set_driver_remove);
            else if (action == A_JIT) {
                // Uses the memoized cache size. An empty answer shows the label without a size.
                String js = jitInfoCached();
                label = js != null && !js.isEmpty()
                        ? S.f(R.string.btn_clear_jit_size, js) : S.t(R.string.btn_clear_jit);
            }
            else label = S.t(R.string.btn_copy_log);

            float lx = r.left + 12f * u;
            if (idx < SETTING_KEYS.length) {
                /* label left ; prev value next */
                float vw = Math.min(178f * u, r.width() * 0.56f);
                // The value area takes at most 178 units or 56% of the row, right-aligned with a
                // 4-unit margin.
                float vx = r.right - vw - 4f * u;
                // Chevron boxes are at most 28 units and a fifth of the value area wide.
                float arrowW = Math.min(28f * u, vw * 0.20f);
                RectF prev = new RectF(vx, r.top + 4f * u, vx + arrowW, r.bottom - 4f * u);
                RectF next = new RectF(r.right - 4f * u - arrowW, r.top + 4f * u, r.right - 4f * u, r.bottom - 4f * u);
                float labelMax = vx - lx - 8f * u;
                drawFitText(c, label, lx, r.top, r.height(), 12.5f, 9.5f, 500, BONE, 0.4f, u, labelMax);
                /* The value gets the slot between the chevrons. */
                RectF box = new RectF(prev.right + u * 2f, r.top, next.left - u * 2f, r.bottom);
                // The value shrinks to 9.5 before being ellipsized.
                drawCenteredFit(c, valueLabel(idx), box, 12.5f, 9.5f, 600,
                        BONE, 0.3f, u, 2f * u);
                drawCentered(c, "\u2039", prev, 22f, 500, RED_LITE, 0f, u, 0);
                drawCentered(c, "\u203a", next, 22f, 500, RED_LITE, 0f, u, 0);
                /* Chevron hit zones are wider than the glyphs and span the full row height. */
                float grab = u * 5f;
                // Wider than the glyph box by 5 units on each side and full row height, in the
                // same unscrolled coordinates as the row. Only the left zone is consulted.
                rowPrevHit[action].set(prev.left - grab, r.top, prev.right + grab, r.bottom);
                rowNextHit[action].set(next.left - grab, r.top, next.right + grab, r.bottom);
            } else {
                drawLine(c, label, lx, r.top, r.height(), 12.5f, 500, BONE, 0.4f, u);
                // Utility rows show a fixed action word in an accent box at the right end.
                RectF box = new RectF(r.right - 84f * u, r.top, r.right - 10f * u, r.bottom);
                String actionLabel = action == A_LAYOUT ? "EDIT  ›"
                        : action == A_DRIVER_INSTALL ? "ADD  ›"
                        : action == A_DRIVER_REMOVE ? "CLEAR  ›" : "RUN  ›";
                drawCentered(c, actionLabel, box, 12.5f, 700,
                        ACCENT, 0.25f, u, 3f * u);
            }
        }

        /**
         * Builds the four wrapped texts of the path panel. pw leaves room for the 16-unit left
         * inset, the 38-unit number column and right padding.
         */
        private void ensurePanelLayouts(float w, float u) {
            int pw = Math.max(1, Math.round(w - 16f * u - 14f * u - 38f * u));
            // Skipped unless dirty or the width changed, or u moved by 0.01 or more, e.g. after a
            // height change.
            if (!panelDirty && panelWidth == pw && Math.abs(panelUnit - u) < 0.01f) return;
            panelPathLayout = wrap(S.t(R.string.panel_path1), 13f, 700,
                    BONE, 0.2f, u, pw, 2);
            panelNoteLayout = wrap(S.t(R.string.panel_note1),
                    10.5f, 500, DIM, 0.6f, u, pw, 3);
            /* The second entry shows the actual data path. */
            panelPathLayout2 = wrap(act.dataPath(),
                    12f, 700, BONE, 0.2f, u, pw, 3);
            panelNoteLayout2 = wrap(S.t(R.string.panel_note2),
                    10.5f, 500, DIM, 0.6f, u, pw, 3);
            panelWidth = pw;
            panelUnit = u;
            panelDirty = false;
        }

        /**
         * Tag line (11 units), a 1-unit gap, the path text, another gap and the note, but never
         * shorter than the 31-unit number.
         */
        private float entryHeight(StaticLayout path, StaticLayout note, float u) {
            return Math.max(31f * u, 11f * u + u + path.getHeight() + u + note.getHeight());
        }

        /**
         * Mirrors the vertical steps of drawPathPanel: 10 top, 13 title, 8 gap, entry, 8 gap,
         * entry, 14 bottom. Changing one requires changing the other.
         */
        private float panelHeight(float u) {
            return 10f * u + 13f * u + 8f * u
                    + entryHeight(panelPathLayout, panelNoteLayout, u) + 8f * u
                    + entryHeight(panelPathLayout2, panelNoteLayout2, u) + 14f * u;
        }

        private void drawPathEntry(Canvas c, float left, float y, float width,
                                   String number, String tag,
                                   StaticLayout path, StaticLayout note, float u) {
            // Text starts 38 units right of the large number.
            float x = left + 38f * u;
            drawLine(c, number, left, y, 31f * u, 26f, 700,
                    withAlpha(0xffffffff, 0.32f), 0f, u);
            drawLine(c, tag, x, y, 11f * u, 9f, 500, ACCENT, 2.4f, u);
            float py = y + 11f * u + u;
            drawStatic(c, path, x, py);
            drawStatic(c, note, x, py + path.getHeight() + u);
        }

        /**
         * The panel is positioned by its bottom edge and grows upward by the height of its wrapped
         * entries.
         */
        private void drawPathPanel(Canvas c, float left, float bottom, float width, float u, long now) {
            ensurePanelLayouts(width, u);
            float height = panelHeight(u);
            rr.set(left, bottom - height, left + width, bottom);

            fillPaint.setColor(0xc0050505);
            c.drawPath(cutRect(rr, 12f * u), fillPaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1f, u));
            linePaint.setColor(withAlpha(0xffffffff, 0.16f));
            c.drawPath(cutRect(rr, 12f * u), linePaint);
            linePaint.setStyle(Paint.Style.FILL);

            // Accent edge bar pulsing between alpha 0.35 and 1 with a 3.2 s period.
            float pulse = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(now / 1600.0 * Math.PI));
            fillPaint.setColor(withAlpha(ACCENT, pulse));
            c.drawRect(left, rr.top, left + 3f * u, bottom, fillPaint);

            float contentLeft = left + 16f * u;
            // The caller passes contentWidth, but the entry layouts were wrapped to pw from
            // ensurePanelLayouts.
            float contentWidth = width - 30f * u;
            float y = rr.top + 10f * u;
            drawLine(c, S.t(R.string.panel_title), contentLeft,
                    y, 13f * u, 10.5f, 500, 0xffd5cfc6, 2.4f, u);
            y += 13f * u + 8f * u;

            drawPathEntry(c, contentLeft, y, contentWidth, "01",
                    S.t(R.string.panel_rec), panelPathLayout, panelNoteLayout, u);
            y += entryHeight(panelPathLayout, panelNoteLayout, u) + 8f * u;

            drawPathEntry(c, contentLeft, y, contentWidth, "02",
                    S.t(R.string.panel_private),
                    panelPathLayout2, panelNoteLayout2, u);
        }

        /**
         * Simulates drawChips' wrapping without drawing, so the caller can place the chips flush
         * with the bottom before drawing them.
         */
        private float chipsHeight(float width, float u) {
            float x = 0f;
            float rows = 1f;
            for (String chip : CHIPS) {
                configure(tp, 10.5f, 500, 0xffcfc9c0, 0.8f, u);
                float chipW = tp.measureText(chip) + 16f * u;
                // A chip starts a new row only if it is not first in its row, so one oversize chip
                // still takes a row alone.
                if (x > 0 && x + chipW > width) {
                    rows++;
                    x = 0f;
                }
                x += 5f * u + chipW;
            }
            // Rows of 18 units with 5-unit gaps, e.g. two rows give 2 × 18 + 5 = 41 units.
            return rows * 18f * u + (rows - 1f) * 5f * u;
        }

        /**
         * Uses the same style, widths and wrapping rule as chipsHeight, so the result fills the
         * height reserved for it.
         */
        private void drawChips(Canvas c, float left, float top, float width, float u) {
            float x = left, y = top;
            for (String chip : CHIPS) {
                configure(tp, 10.5f, 500, 0xffcfc9c0, 0.8f, u);
                float chipW = tp.measureText(chip) + 16f * u;
                // Wraps against the left edge in absolute coordinates, the same test chipsHeight
                // makes relative to 0.
                if (x > left && x + chipW > left + width) {
                    x = left;
                    y += 18f * u + 5f * u;
                }
                rr.set(x, y, x + chipW, y + 18f * u);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0x66000000);
                c.drawRect(rr, fillPaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(Math.max(1f, u * 0.7f));
                linePaint.setColor(withAlpha(0xffffffff, 0.20f));
                c.drawRect(rr, linePaint);
                linePaint.setStyle(Paint.Style.FILL);
                drawCentered(c, chip, rr, 10.5f, 500, 0xffcfc9c0, 0.8f, u, 7f * u);
                x += chipW + 5f * u;
            }
        }

        /* ============================ frame ============================ */

        @Override
        protected void onDraw(Canvas c) {
            // One clock value and one unit per frame, so every animation and layout in the frame
            // agrees.
            long now = SystemClock.uptimeMillis();
            float u = unit();
            // The hit map is rebuilt by drawing. Any action not drawn this frame has an empty rect
            // and cannot be hit or focused.
            activeCount = 0;
            for (int i = 0; i < A_COUNT; i++) {
                hit[i].setEmpty();
                rowPrevHit[i].setEmpty();
                rowNextHit[i].setEmpty();
            }

            // Screen margins: 26 units on both sides, 12 at the top and 14 at the bottom.
            float left = 26f * u, right = getWidth() - 26f * u;
            float top = 12f * u;
            float bottom = getHeight() - 14f * u;

            drawBackdrop(c, now);
            drawHeader(c, left, right, top, u, now);
            float hudY = top + 50f * u;
            drawHud(c, left, right, hudY, u, now);

            // The page content starts 10 units below the HUD rule.
            float contentTop = hudY + 10f * u;
            if (page == PAGE_SETTINGS) {
                drawSettings(c, left, right, contentTop, bottom, u, now);
            } else if (page == PAGE_IMPORT) {
                drawImport(c, left, right, contentTop, bottom, u, now);
            } else {
                drawMain(c, left, right, contentTop, bottom, u, now);
            }

            /* First focus on the main page: the play button if shown, else
             * the first placed action. */
            if (focusedAction == A_NONE && activeCount > 0 && page == PAGE_MAIN) {
                // Runs after drawing, so the hit map already holds this frame's buttons. It only
                // applies on the main page.
                focusedAction = hit[A_PLAY].isEmpty() ? active[0] : A_PLAY;
            }

            /* Keep animating while visible. */
            if (isShown()) postInvalidateOnAnimation();
        }

        /* ============================ input ============================ */

        private int actionAt(float x, float y) {
            /* On the settings page the back button is in screen coordinates
             * and checked before the scrolled rows. */
            if (page == PAGE_SETTINGS) {
                // The width test skips the rect when BACK was not placed this frame.
                RectF back = hit[A_BACK];
                if (back != null && back.width() > 0f && back.contains(x, y)) {
                    return A_BACK;
                }
            }
            /* Inside the settings viewport the rows sit in a scrolled canvas -
             * the stored rects are canvas-y, the touch arrives in screen-y. */
            if (page == PAGE_SETTINGS) {
                // Touches on the status strip or header, outside the viewport, hit nothing, even
                // if a scrolled row's rect extends there.
                if (y < settingsViewTop || y > settingsViewBottom) return A_NONE;
                y += settingsScroll;
            }
            // Scans in placement order and returns the first containing rect.
            for (int i = 0; i < activeCount; i++) {
                RectF r = hit[active[i]];
                if (r.contains(x, y)) return active[i];
            }
            return A_NONE;
        }

        /** True when the point lies in the row's left-chevron zone (cycle backwards). */
        boolean backwardsAt(int action, float tx, float ty) {
            // The range check keeps invalid codes such as A_NONE from indexing the array.
            if (action < 0 || action >= A_COUNT) return false;
            RectF prev = rowPrevHit[action];
            if (prev != null && !prev.isEmpty() && prev.contains(tx, ty)) return true; // tapped the left arrow
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // A down both presses and focuses the action under the finger. It also records
                // where a possible scroll drag begins.
                case MotionEvent.ACTION_DOWN: {
                    int newAction = actionAt(e.getX(), e.getY());
                    pressedAction = newAction;
                    focusedAction = newAction;
                    scrollFromY = e.getY();
                    // The drag is measured against the scroll at touch down, so later moves are
                    // absolute, not incremental.
                    scrollFromValue = settingsScroll;
                    scrollDragging = false;
                    invalidate();
                    return true;
                }
                // Moving more than 6 units vertically on a scrollable settings page turns the
                // gesture into a scroll and cancels the press.
                case MotionEvent.ACTION_MOVE:
                    /* Settings page scrolls by dragging - a finger that MOVES
                     * is a scroll gesture, everything else only tracks the
                     * press to cancel on leaving the row. */
                    if (page == PAGE_SETTINGS && settingsMaxScroll > 0.5f
                            && Math.abs(e.getY() - scrollFromY) > unit() * 6f) {
                        // Once dragging, the gesture stays a scroll until the finger lifts, even
                        // if it moves back inside the threshold.
                        scrollDragging = true;
                        pressedAction = A_NONE;
                        // Dragging the finger down (positive travel) lowers the offset, so the
                        // content follows the finger. The result is clamped to
                        // 0..settingsMaxScroll.
                        float next = scrollFromValue - (e.getY() - scrollFromY);
                        settingsScroll = Math.max(0f, Math.min(settingsMaxScroll, next));
                        invalidate();
                        return true;
                    }
                    // Outside a drag, sliding off the pressed action drops the press, so lifting
                    // elsewhere does not activate it.
                    if (!scrollDragging && pressedAction != A_NONE
                            && actionAt(e.getX(), e.getY()) != pressedAction) {
                        pressedAction = A_NONE;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The end of a drag never activates anything.
                    if (scrollDragging) {
                        scrollDragging = false;
                        pressedAction = A_NONE;
                        invalidate();
                        return true;
                    }
                    // Activation requires lifting over the same action that was pressed.
                    int down = pressedAction;
                    pressedAction = A_NONE;
                    invalidate();
                    // actionAt takes screen y, while activate needs canvas y on the settings page
                    // for the chevron test.
                    if (down != A_NONE && actionAt(e.getX(), e.getY()) == down) {
                        /* The chevron zones of the settings rows are in scrolled canvas coordinates. */
                        activate(down, e.getX(), page == PAGE_SETTINGS ? e.getY() + settingsScroll : e.getY());
                        return true;
                    }
                    return false;
                // Returns false and drops the press without activating anything.
                case MotionEvent.ACTION_CANCEL:
                    pressedAction = A_NONE;
                    invalidate();
                    return false;
            }
            return super.onTouchEvent(e);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent e) {
            // DPAD moves focus and the confirm keys click. Other keys go to the default handling.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:  moveFocus(-1, 0); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: moveFocus(+1, 0); return true;
                case KeyEvent.KEYCODE_DPAD_UP:    moveFocus(0, -1); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:  moveFocus(0, +1); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_SPACE:
                    // Held keys do not repeat the click, so a long press cycles a setting only
                    // once.
                    if (e.getRepeatCount() == 0) performClick();
                    return true;
            }
            return super.onKeyDown(keyCode, e);
        }

        /** Directional focus (gamepad / controller): pick the nearest action
         *  in the direction; sideways offset counts double. */
        private void moveFocus(float dx, float dy) {
            // Starts from the focused rect's center, or the view center if nothing is focused or
            // its rect is empty.
            if (activeCount == 0) return;
            RectF cur = focusedAction != A_NONE ? hit[focusedAction] : null;
            // Settings rows are placed in the scrolled canvas, the header's BACK on the screen:
            // both are compared on the screen.
            float sy = page == PAGE_SETTINGS ? settingsScroll : 0f;
            // Settings rows are shifted up by the scroll, while BACK stays in screen coordinates.
            float cx = cur != null && !cur.isEmpty() ? cur.centerX() : getWidth() / 2f;
            float cy = cur != null && !cur.isEmpty()
                    ? cur.centerY() - (focusedAction != A_BACK ? sy : 0f) : getHeight() / 2f;
            int best = A_NONE;
            float bestScore = Float.MAX_VALUE;
            for (int i = 0; i < activeCount; i++) {
                int action = active[i];
                if (action == focusedAction) continue;
                RectF r = hit[action];
                // The candidate's offset from the current center, also in screen coordinates.
                float ox = r.centerX() - cx, oy = r.centerY() - (action != A_BACK ? sy : 0f) - cy;
                float dn = ox * dx + oy * dy;   // distance along the direction
                // Only candidates at least 1 px ahead in the pressed direction qualify.
                if (dn <= 1f) continue;         // behind / beside us
                float across = Math.abs(ox * dy - oy * dx);
                // Example, pressing right: a button 100 ahead and 30 to the side scores 100 + 60 =
                // 160, beating one 60 ahead and 80 to the side at 60 + 160 = 220.
                float score = dn + across * 2f;
                if (score < bestScore) {
                    bestScore = score;
                    best = action;
                }
            }
            if (best != A_NONE) {
                focusedAction = best;
                if (page == PAGE_SETTINGS && best != A_BACK) {
                    // Rows sit in the scrolled canvas: scroll just enough to show the focused one,
                    // clamped as a drag is.
                    RectF r = hit[best];
                    // A row above the viewport scrolls up until its top is visible, one below
                    // scrolls down until its bottom is. A row already visible keeps the current
                    // offset.
                    float s = Math.max(Math.min(settingsScroll, r.top - settingsViewTop),
                            r.bottom - settingsViewBottom);
                    settingsScroll = Math.max(0f, Math.min(settingsMaxScroll, s));
                }
                invalidate();
            }
        }

        @Override
        public boolean performClick() {
            // The accessibility and click-listener side runs first via super. Without focus
            // nothing is activated.
            super.performClick();
            // Activates at the focused rect's right end, outside a settings row's left-chevron
            // zone, so a key press steps forward; the click always reports handled.
            if (focusedAction != A_NONE) {
                RectF r = hit[focusedAction];
                activate(focusedAction, r.right, r.centerY());
                return true;
            }
            return true;
        }

        @Override
        protected void drawableStateChanged() {
            // When the view first gains focus before any key or touch has chosen an action, the
            // first placed action takes focus so a key press has a target.
            super.drawableStateChanged();
            if (isFocused() && focusedAction == A_NONE && activeCount > 0) {
                focusedAction = active[0];
                invalidate();
            }
        }
    }

    /* ---- button styles ---- */
    private static final int BUTTON_NORMAL = 0, BUTTON_PRIMARY = 1, BUTTON_GHOST = 2;

}
