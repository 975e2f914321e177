/*
 * Hosts a native game runtime on Android. One activity shows a launcher until the game starts,
 * then renders the guest into a fullscreen SurfaceView and feeds it input through static native
 * calls. A start needs game files present, no import or mod deploy in flight, and a ready surface;
 * if the surface is not ready, surfaceChanged later runs the start that had to wait. Touch, mouse,
 * key and joystick events become normalized mouse positions, Windows virtual-key codes or per-slot
 * controller state (kept in slotDevice and pad) and go out through nativeMouse, nativeKey and
 * nativePad. A 300 ms poll copies native status and log text into an overlay, and a thermal
 * listener caps the guest frame rate and re-picks the display mode.
 */
package ch.plum.ac2recomp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Launcher and game host: the game renders into a fullscreen
 *  SurfaceView, and touch, mouse, keyboard and gamepad input is
 *  forwarded to the native runtime. */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    static {
        // Runs in the static initializer, so every native method below is bound before the class
        // can call any of them; a load failure surfaces when the class is first initialized.
        System.loadLibrary("acrecomp");
    }

    /* deviceId sentinels for controller slots that are not real devices */
    static final int NO_DEVICE = Integer.MIN_VALUE;
    /**
     * Stored in slotDevice for the on-screen touch pad, so it can hold a controller slot like a
     * real device; onRumble and the slot log line check for it and treat it apart from InputDevice
     * ids.
     */
    static final int TOUCH_DEVICE = -1000;
    /**
     * Number of controller slots; slotDevice and pad are sized to it, and onRumble drops any slot
     * outside 0 to 3.
     */
    static final int PADS = 4;

    /**
     * Sets a variable for the native side; startGame makes all of its calls before nativeStart, so
     * the values are in place when the runtime begins.
     */
    static native void nativeSetEnv(String name, String value);
    static native void nativeStart(String exePath, String gameDir, String userDir, String tempDir);
    static native void nativeSetSurface(Surface surface);
    /**
     * connected comes from slotDevice[slot] != NO_DEVICE, buttons is the key bits ORed with the
     * hat D-pad bits, triggers run 0 to 255 and the axes run -32767 to 32767, as produced by
     * axis().
     */
    static native void nativePad(int slot, boolean connected, int buttons,
                                 int lt, int rt, int lx, int ly, int rx, int ry);
    static native void nativePause(boolean paused);
    static native void nativeKey(int vk, boolean down);
    /**
     * x and y are fractions of the game view's size, buttons is a mask (1 primary, 2 secondary, 4
     * tertiary) and wheel is a rounded vertical scroll step count, 0 when there is no scroll.
     */
    static native void nativeMouse(float x, float y, int buttons, int wheel);
    /**
     * Polled every 300 ms; a result starting with "Stopped", "signal" or "Guest entry returned"
     * keeps the overlay on screen.
     */
    static native String nativeStatus();
    static native String nativeLogTail();
    static native int nativePresentCount();
    /**
     * The returned count is shown in the launcher notice after the jit-cache folder under userDir
     * is cleared.
     */
    static native int nativeClearJitCache(String dir);
    static native boolean nativeIsLazyJit();
    /**
     * poll only uses a result of exactly two entries, read as compiled and cached counts; any
     * other length is ignored.
     */
    static native long[] nativeJitStats();

    static final String TAG = "ACRecomp";
    /**
     * Compared by exact string equality with GameImporter.sha256 of the game executable, both in
     * refreshLauncher and after a web import, so its text form must match what that method
     * returns.
     */
    static final String EXE_SHA256 =
            "a4ba454b0e2a9190a42db631574b694cc0dbdcec750106c1b0364b70a6e4d17e";
    /**
     * Request codes for startActivityForResult. onActivityResult handles REQ_DRIVER and the two
     * mod codes first and returns; any other code takes the game import path, where REQ_TREE
     * selects importTree and everything else importZip.
     */
    static final int REQ_TREE = 11, REQ_ZIP = 12,
                     REQ_MOD_FILE = 13, REQ_MOD_FOLDER = 14, REQ_DRIVER = 15;
    /** Latest instance, for static callbacks such as rumble. */
    private static MainActivity current;

    /**
     * The "launcher" preferences, read through Launcher.get for lang, fps, touch, driver, res, gfx
     * and log.
     */
    private SharedPreferences prefs;
    private SurfaceView gameView;
    private TouchPad touchPad;
    private TextSink textSink;
    /**
     * Volatile because import threads clear it when they finish while the UI thread reads it; a
     * non-null value means an import is running, which blocks startGame and is what cancelImport
     * stops.
     */
    private volatile GameImporter importer;
    private TextView kbdButton;
    /**
     * Non-null only while the pre-game layout editor is open; it is a second TouchPad, separate
     * from the in-game pad, with a callback that does nothing.
     */
    private TouchPad layoutEditor;
    private Ac2CheatSheet cheatSheet;
    private Ac2Cheats cheats;
    private Ac2ModManagerDialog modManager;
    /**
     * Main-thread handler: background threads post their UI updates through it, and the touch
     * runnables and the poll loop are scheduled on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Touch taps are delayed: the press reaches the game 70 ms after the
    // finger goes down, and a release that comes earlier waits until the
    // press has been sent and held for that long.
    private static final int TOUCH_CLICK_HOLD_MS = 70;
    /**
     * Last normalized touch position; the delayed press and release runnables send these values,
     * so they use the finger's latest spot, not the spot where the touch began.
     */
    private float touchX, touchY;
    /**
     * touchDown turns true only once touchPress has actually sent button 1; touchUpPending records
     * a finger lifted before the press was sent or held long enough.
     */
    private boolean touchDown, touchUpPending;
    /**
     * Uptime at which the press was sent; ACTION_UP compares against it to see whether the 70 ms
     * hold has already elapsed.
     */
    private long touchDownAt;
    /**
     * Clears both flags and sends a button-up at the last position, ending a delayed click.
     */
    private final Runnable touchRelease = () -> {
        touchDown = false;
        touchUpPending = false;
        nativeMouse(touchX, touchY, 0, 0);
    };
    /**
     * If the finger is already up when the press fires, the release is scheduled another 70 ms
     * later, so the shortest tap still holds the button for 70 ms. Example: down at t=0 and up at
     * t=30 sets touchUpPending; the press goes out at 70 and the release at 140.
     */
    private final Runnable touchPress = () -> {
        touchDown = true;
        touchDownAt = android.os.SystemClock.uptimeMillis();
        nativeMouse(touchX, touchY, 1, 0);
        if (touchUpPending) ui.postDelayed(touchRelease, TOUCH_CLICK_HOLD_MS);
    };
    /**
     * Tracks onResume/onPause. Native is unpaused only when resumed and surfaceReady are both
     * true, so onResume and surfaceChanged each check the other.
     */
    private boolean resumed;
    private boolean surfaceReady;
    /**
     * Set when startGame runs before a surface exists; surfaceChanged clears it and calls
     * startGame again.
     */
    private boolean startPending;
    /**
     * 0 means no thermal cap, otherwise 60; kept even before the game starts so startGame can
     * apply it.
     */
    private int thermalCapFps;
    private InputManager.InputDeviceListener deviceListener;
    /**
     * Held in a field so that the same instance that was added can be removed in onDestroy.
     */
    private final PowerManager.OnThermalStatusChangedListener thermalListener = this::onThermal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        // Applies the language pref before any view is built; onLanguageChanged repeats this call
        // when the language changes.
        S.apply(this, Launcher.get(prefs, "lang"));
        // Keeps the display awake while this window is visible, even when input comes only from a
        // controller.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Root view. FrameLayout draws later children over earlier ones, so the stack from bottom
        // to top is game view, touch pad, cheat sheet, text sink, keyboard button, overlay, then
        // launcher.
        frame = new FrameLayout(this);

        gameView = new SurfaceView(this);
        gameView.getHolder().addCallback(this);
        gameView.setOnTouchListener((v, event) -> {
            // Before the game starts, or while the view has no size, touches are left unconsumed;
            // the size check also keeps the divisions below from dividing by zero.
            if (!started || v.getWidth() <= 0 || v.getHeight() <= 0)
                return false;
            // Positions are normalized to the view; for example x=540 in a 1080-wide view sends
            // 0.5.
            float nx = event.getX() / v.getWidth();
            float ny = event.getY() / v.getHeight();
            /* A hardware mouse: pass the normalized position and its
               button state straight through. */
            if ((event.getSource() & InputDevice.SOURCE_MOUSE)
                    == InputDevice.SOURCE_MOUSE) {
                int bs = event.getButtonState();
                // Maps Android button flags to the native mask; primary and secondary held
                // together give 3.
                int b = ((bs & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0)
                      | ((bs & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0)
                      | ((bs & MotionEvent.BUTTON_TERTIARY) != 0 ? 4 : 0);
                nativeMouse(nx, ny, b, 0);
                return true;
            }
            /* Touch: record the position always; the press and release
               go through the delayed runnables above. */
            touchX = nx;
            touchY = ny;
            int act = event.getActionMasked();
            // A new touch cancels any press or release still queued from the previous tap, so a
            // late release cannot cut the new touch short, and resets both flags.
            if (act == MotionEvent.ACTION_DOWN) {
                ui.removeCallbacks(touchPress);
                ui.removeCallbacks(touchRelease);
                touchDown = false;
                touchUpPending = false;
                /* Move the cursor first without a button held. */
                nativeMouse(nx, ny, 0, 0);
                // The button press goes out 70 ms after the finger lands, through touchPress.
                ui.postDelayed(touchPress, TOUCH_CLICK_HOLD_MS);
            } else if (act == MotionEvent.ACTION_MOVE) {
                // Before the delayed press has gone out, a move only moves the cursor; after it,
                // the move is a drag with button 1 held.
                nativeMouse(nx, ny, touchDown ? 1 : 0, 0);
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                // If the press went out at least 70 ms ago, release at once. Otherwise mark the
                // release pending: when the press was already sent, release 70 ms after the lift;
                // when it was not, touchPress schedules the release itself. Example: press at 70,
                // lift at 100, release at 170.
                if (touchDown && android.os.SystemClock.uptimeMillis() - touchDownAt >= TOUCH_CLICK_HOLD_MS) {
                    nativeMouse(nx, ny, 0, 0);
                } else {
                    touchUpPending = true;
                    if (touchDown)
                        ui.postDelayed(touchRelease, TOUCH_CLICK_HOLD_MS);
                }
            }
            // Once started, every touch event is consumed, including actions not handled above.
            return true;
        });
        /* Hover (mouse without a button held) moves the cursor; the wheel
           scrolls. */
        gameView.setOnGenericMotionListener((v, event) -> {
            // Only mouse-source events are handled here; everything else is left for
            // dispatchGenericMotionEvent.
            if (!started || (event.getSource() & InputDevice.SOURCE_MOUSE)
                    != InputDevice.SOURCE_MOUSE || v.getWidth() <= 0)
                return false;
            float nx = event.getX() / v.getWidth();
            float ny = event.getY() / v.getHeight();
            int act = event.getActionMasked();
            if (act == MotionEvent.ACTION_HOVER_MOVE
                    || act == MotionEvent.ACTION_HOVER_ENTER) {
                nativeMouse(nx, ny, 0, 0);
                return true;
            }
            if (act == MotionEvent.ACTION_SCROLL) {
                // The scroll amount is rounded to whole steps, so a 0.4 scroll rounds to 0 and is
                // dropped, while 1.0 sends a wheel of 1.
                int w = Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                if (w != 0) nativeMouse(nx, ny, 0, w);
                return true;
            }
            // Other generic mouse actions are not consumed.
            return false;
        });
        frame.addView(gameView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        touchPad = new TouchPad(this, (buttons, lt, rt, lx, ly, rx, ry) -> {
            // The touch pad takes a slot on first use; when all four slots are held by real pads,
            // its input is dropped.
            int slot = slotFor(TOUCH_DEVICE, true);
            if (slot < 0)
                return;
            /* slot state: buttons, dpad bits, lt, rt, lx, ly, rx, ry */
            pad[slot][0] = buttons;
            // The D-pad entry is zeroed here, so the touch pad's state travels only in the buttons
            // word.
            pad[slot][1] = 0;
            pad[slot][2] = lt;
            pad[slot][3] = rt;
            pad[slot][4] = lx;
            pad[slot][5] = ly;
            pad[slot][6] = rx;
            pad[slot][7] = ry;
            sendPad(slot);
        });
        // Hidden until updateTouchPad decides the pad should show.
        touchPad.setVisibility(View.GONE);
        frame.addView(touchPad, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // On a cheat change, repaints whichever view shows cheat state: the sheet if it is open,
        // else the touch pad's chip. The repaint is posted so it runs on the main thread whatever
        // thread calls back.
        cheats = new Ac2Cheats(prefs, () -> {
            if (cheatSheet != null && cheatSheet.getVisibility() == View.VISIBLE)
                ui.post(cheatSheet::invalidate);
            else
                ui.post(touchPad::invalidate);
        });
        // The sheet's close request is posted to the main thread and goes through closeCheats.
        cheatSheet = new Ac2CheatSheet(this, cheats, () -> ui.post(this::closeCheats));
        cheatSheet.setVisibility(View.GONE);
        frame.addView(cheatSheet, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The chip on the touch pad opens the cheat sheet, and cheats::active is passed along with
        // it.
        touchPad.setCheatChip(() -> ui.post(this::openCheats), cheats::active);
        /* Keyboard bridge: an invisible field feeds typed characters to the
           game through the same nativeKey path as hardware keys. Toggled by
           the keyboard button. */
        textSink = new TextSink(this, (vk, down) -> nativeKey(vk, down));
        // A 1x1 size keeps the field in the view tree without taking visible space.
        frame.addView(textSink, new FrameLayout.LayoutParams(1, 1));
        kbdButton = new TextView(this);
        kbdButton.setText("\u2328");
        kbdButton.setTextSize(22);
        kbdButton.setTextColor(Color.argb(170, 255, 255, 255));
        kbdButton.setPadding(28, 12, 28, 12);
        kbdButton.setOnClickListener(v -> textSink.toggle());
        // Shown only once the game runs: by startGame, or below when a recreated activity rejoins
        // a running game.
        kbdButton.setVisibility(View.GONE);
        frame.addView(kbdButton, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                android.view.Gravity.END | android.view.Gravity.TOP));
        // Static pointer used by onRumble; each new instance overwrites it.
        current = this;
        ((InputManager) getSystemService(INPUT_SERVICE))
                .registerInputDeviceListener(deviceListener =
                        new InputManager.InputDeviceListener() {
                            @Override
                            public void onInputDeviceAdded(int id) {
                                // A new device may flip the auto touch-pad mode, so visibility is
                                // rechecked first. A gamepad that arrives while the game runs gets
                                // a slot at once and sends its connected state.
                                updateTouchPad();
                                if (started && isGamepad(InputDevice.getDevice(id))) {
                                    int slot = slotFor(id, true);
                                    if (slot >= 0)
                                        sendPad(slot);
                                }
                            }

                            @Override
                            public void onInputDeviceRemoved(int id) {
                                // Frees the device's slot (sending a zeroed, disconnected state
                                // while running) before updateTouchPad, which may then bring the
                                // touch pad back in auto mode.
                                releaseSlot(id);
                                updateTouchPad();
                            }

                            @Override
                            public void onInputDeviceChanged(int id) {
                            }
                        }, ui);

        /* status overlay: native status line and log tail */
        LinearLayout box = new LinearLayout(this);
        // Status overlay: a title, the native status line, and a scrolling log tail below it that
        // takes the remaining height (weight 1).
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.rgb(4, 6, 10));
        box.setPadding(48, 36, 48, 24);

        TextView title = new TextView(this);
        title.setText("ASSASSIN'S CREED \u00b7 RECOMP");
        title.setTypeface(android.graphics.Typeface.create(
                android.graphics.Typeface.DEFAULT_BOLD,
                android.graphics.Typeface.BOLD_ITALIC));
        title.setTextColor(0xffbe443c);
        title.setTextSize(22);
        box.addView(title);

        status = new TextView(this);
        status.setTextColor(Color.rgb(200, 206, 216));
        status.setTextSize(15);
        status.setPadding(0, 12, 0, 12);
        box.addView(status);

        ScrollView sv = new ScrollView(this);
        log = new TextView(this);
        log.setTextColor(Color.rgb(170, 220, 170));
        log.setTypeface(android.graphics.Typeface.MONOSPACE);
        log.setTextSize(11);
        sv.addView(log);
        box.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        overlay = box;
        // Visible at creation only when the game is already running in this process.
        overlay.setVisibility(started ? View.VISIBLE : View.GONE);
        frame.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* Thermal load shedding: from the "moderate" thermal status up,
           guest frames are capped at 60 fps (see onThermal). */
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The initial onThermal call applies the current thermal status right away, instead of
        // waiting for the first change.
        if (pm != null) {
            pm.addThermalStatusListener(getMainExecutor(), thermalListener);
            onThermal(pm.getCurrentThermalStatus());
        }

        // Mods live under the user profile; driver packs go under the app's internal files
        // directory.
        modCatalog = new Ac2ModCatalog(userDir());
        drivers = new Ac2Drivers(getFilesDir());
        launcher = new Launcher(this, prefs, new Launcher.Actions() {
            @Override public void play() { startGame(); }
            @Override public void openMods() { openModManager(null); }
            @Override public int activeModCount() {
                return modCatalog != null ? modCatalog.activeModCount() : 0;
            }
            @Override public void importFolder() { pickFolder(); }
            @Override public void importZip() { pickZip(); }
            @Override public void cancelImport() {
                // The volatile field is read once into a local, because the import thread can
                // clear it between the null check and the cancel call.
                GameImporter im = importer;
                if (im != null) im.cancel();
            }
            @Override public void onLanguageChanged(String lang) {
                S.apply(MainActivity.this, lang);
                modManager = null; // rebuild in the new language on next open
                touchPad.refreshLabels();
                launcher.refreshTexts();
                refreshLauncher();
            }
            @Override public void clearJitCache() {
                // Clears the jit-cache folder under userDir and reports how many entries native
                // cleared, as its return value.
                int n = nativeClearJitCache(new File(userDir(), "jit-cache").getAbsolutePath());
                launcher.setStatusNotice(S.f(R.string.jit_cleared, n));
                launcher.refreshPage();
            }
            @Override public String jitCacheInfo() {
                File d = new File(userDir(), "jit-cache");
                // Size in decimal megabytes, e.g. 2,500,000 bytes gives "2.5 MB"; a missing or
                // empty cache gives an empty string.
                long b = d.isDirectory() ? dirSize(d) : 0;
                return b > 0 ? String.format(java.util.Locale.US, "%.1f MB", b / 1e6)
                             : "";
            }
            @Override public void copyLog() {
                String tail = readLogTail100(new File(userDir(), "ac2recomp.log"));
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null)
                    cm.setPrimaryClip(ClipData.newPlainText("AC2Recomp log", tail));
                launcher.setStatusNotice(S.t(R.string.log_copied));
            }
            @Override public String dataPath() { return gameDir().getAbsolutePath(); }
            @Override public void recheck() { refreshLauncher(); }
            @Override public void editPadLayout() { openPadEditor(); }
            @Override public void installDriver() { pickDriver(); }

            @Override public void removeDrivers() {
                // Counts only the packs that were actually removed, clears the custom id, and sets
                // the driver mode back to auto when it pointed at a custom pack ("c:" id or
                // "custom").
                int n = 0;
                for (Ac2Drivers.Entry e : drivers.list())
                    if (drivers.remove(e.id)) n++;
                prefs.edit().putString("driver_custom", "").apply();
                String mode = Launcher.get(prefs, "driver");
                if (mode.startsWith("c:") || mode.equals("custom"))
                    prefs.edit().putString("driver", "auto").apply();
                launcher.setStatusNotice(S.f(R.string.driver_removed, n));
                launcher.refreshPage();
            }

            @Override public String[] installedDriverIds() {
                // Both arrays are built from drivers.list() in its order, so the same index names
                // the same pack when the list has not changed between the two calls.
                java.util.List<Ac2Drivers.Entry> all = drivers.list();
                String[] ids = new String[all.size()];
                for (int i = 0; i < ids.length; i++) ids[i] = all.get(i).id;
                return ids;
            }
            @Override public String[] installedDriverNames() {
                java.util.List<Ac2Drivers.Entry> all = drivers.list();
                String[] names = new String[all.size()];
                for (int i = 0; i < names.length; i++) names[i] = all.get(i).name;
                return names;
            }
            @Override public void quit() {
                // Removes the task and then kills the process, ending the native runtime with it.
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        frame.addView(launcher.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        launcher.root.setVisibility(started ? View.GONE : View.VISIBLE);
        // Launcher on top; it is hidden once the game is running.
        if (started) { // a recreated activity rejoins the running game, as startGame set it up
            kbdButton.setVisibility(View.VISIBLE);
            // Slots and the cheat loop are set up again for the running game, because this new
            // instance starts with empty slot tables.
            assignPads();
            cheats.start();
        }

        setContentView(frame);
        immersive();
        // Starts the readiness check that fills in the launcher's status.
        refreshLauncher();
        /* --ez pad_edit true: open the touch layout editor;
           --ez unlock true: show over the keyguard and ask to dismiss it. */
        if (getIntent().getBooleanExtra("pad_edit", false))
            openPadEditor();
        if (getIntent().getBooleanExtra("unlock", false)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            android.app.KeyguardManager km =
                    (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null)
                km.requestDismissKeyguard(this, null);
        }

        /* --es env "K=V;K=V": deploy-time overrides, e.g. TM_MAX_FPS */
        String envs = getIntent().getStringExtra("env");
        // Each ";"-separated entry is split at its first '=': "A=1;B=x=y" sets A to "1" and B to
        // "x=y". Entries with no '=' or an empty key are skipped.
        if (envs != null)
            for (String kv : envs.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    nativeSetEnv(kv.substring(0, eq).trim(),
                                 kv.substring(eq + 1).trim());
            }
        /* --es dxvk_conf "key=v;key=v": write a DXVK config file in the
           user profile and point DXVK_CONFIG_FILE at it. */
        String dxvkConf = getIntent().getStringExtra("dxvk_conf");
        // Semicolons become newlines, so "a=1;b=2" is written as two lines; on any failure the
        // error is logged and DXVK_CONFIG_FILE is left unset.
        if (dxvkConf != null) {
            try {
                File up = userDir();
                up.mkdirs();
                File cf = new File(up, "dxvk.conf");
                try (java.io.FileOutputStream fo = new java.io.FileOutputStream(cf)) {
                    fo.write(dxvkConf.replace(';', '\n')
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                nativeSetEnv("DXVK_CONFIG_FILE", cf.getAbsolutePath());
            } catch (Exception e) {
                android.util.Log.e(TAG, "dxvk_conf", e);
            }
        }
        /* --es import_mod /path/file.zip: direct catalog import of a local
           mod file */
        String importMod = getIntent().getStringExtra("import_mod");
        // Runs on the UI thread: the file is imported with no name and id -1, then deployed; a
        // missing path or a failure only logs.
        if (importMod != null && !importMod.isEmpty()) {
            File mf = new File(importMod);
            if (mf.isFile()) {
                try {
                    modCatalog.importLocalFile(mf, null, -1);
                    modCatalog.deploy();
                    launcher.refreshPage();
                    android.util.Log.i(TAG, "import_mod ok: " + importMod);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "import_mod failed", e);
                }
            }
        }
        /* An nxm:// link in the intent data opens the mod manager on that
           download; it wins over the open_mods and open_nexus extras. */
        String nxm = extractNxmUri(getIntent());
        // Each choice is posted, so the mod manager opens after onCreate has finished building the
        // views.
        if (nxm != null) {
            ui.post(() -> openModManager(nxm));
        } else if (getIntent().getBooleanExtra("open_mods", false)) {
            ui.post(() -> openModManager(null));
        } else if (getIntent().getBooleanExtra("open_nexus", false)) {
            /* mod manager plus the Nexus browse dialog on top */
            ui.post(() -> {
                openModManager(null);
                // Each file the browse dialog downloads is imported with its name and id,
                // deployed, and shown in the mod manager (if it exists) and in the launcher.
                new Ac2NexusModsDialog(this, modCatalog.getDownloadsDir(),
                        isGermanLang(),
                        (f, nm, mid) -> {
                            try {
                                modCatalog.importLocalFile(f, nm, mid);
                                modCatalog.deploy();
                                if (modManager != null)
                                    modManager.refreshAll();
                                launcher.refreshPage();
                            } catch (Exception nx) {
                                android.util.Log.e(TAG, "nexus import", nx);
                            }
                        }).show();
            });
        }
        String url = getIntent().getStringExtra("import_url");
        // autostart applies to each import route below: after a verified web import, or directly
        // when the game is already installed.
        boolean autostart = getIntent().getBooleanExtra("autostart", false);
        // show_log or the "log" pref pins the status overlay.
        overlayPinned = getIntent().getBooleanExtra("show_log", false)
                || "1".equals(Launcher.get(prefs, "log"));
        String zipPath = getIntent().getStringExtra("import_zip");
        // Same import flow as the zip picker, but the size comes from File.length (0 for a missing
        // file) and the run time is logged.
        if (zipPath != null) {
            /* direct import of a local zip, without the Files picker */
            File zf = new File(zipPath);
            launcher.importStarted();
            GameImporter im = new GameImporter(getContentResolver(), gameDir(),
                    (file, done, total, bps) ->
                            ui.post(() -> launcher.importProgress(file, done, total, bps)));
            importer = im;
            new Thread(() -> {
                long t0 = android.os.SystemClock.elapsedRealtime();
                GameImporter.Result r = im.importZip(Uri.fromFile(zf), zf.length());
                // Cleared before the result is posted, so the launcher update and any following
                // startGame no longer see an import in flight.
                importer = null;
                android.util.Log.i(TAG, "import_zip " + zipPath + ": "
                        + (r.ok ? "ok" : "failed") + " in "
                        + ((android.os.SystemClock.elapsedRealtime() - t0) / 1000) + " s: "
                        + r.message);
                ui.post(() -> {
                    launcher.importFinished(r.ok, r.message);
                    if (r.ok) refreshLauncher();
                });
            }, "import").start();
        } else if (url != null) {
            // The web import runs importFrom on a plain thread; progress arrives through status
            // text, not the launcher's progress bar.
            status.setText("Importing game files from " + url + " ...");
            new Thread(() -> {
                String r = importFrom(url);
                // Web files are vouched for by the executable's hash alone, not by a marker.
                new File(gameDir(), ".import-ok").delete();
                boolean exeOk;
                try {
                    // Any failure to hash, such as a missing executable, counts as not verified,
                    // which blocks the autostart.
                    exeOk = EXE_SHA256.equals(GameImporter.sha256(
                            new File(gameDir(), "AssassinsCreedIIGame.exe")));
                } catch (Exception e) {
                    exeOk = false;
                }
                final boolean verified = exeOk;
                ui.post(() -> {
                    status.setText(r);
                    refreshLauncher();
                    if (autostart && verified)
                        startGame();
                });
            }).start();
        } else if (autostart && gameReady()) {
            // startGame may still defer, waiting for a surface or a mod deploy.
            startGame();
        }
        // Starts the 300 ms status loop, which reschedules itself until the activity is destroyed.
        poll();
    }

    /** Game directory (may be overridden by intent extras for
     *  side-by-side test profiles: --es game_dir id). */
    File gameDir() {
        // Only letters, digits, '_' and '-' are accepted as the sub-folder name; anything else,
        // such as "../x", falls back to the default name.
        String sub = getIntent().getStringExtra("game_dir");
        return new File(getExternalFilesDir(null),
                sub != null && sub.matches("[A-Za-z0-9_-]+") ? sub
                                                             : "AssassinsCreed2");
    }

    File userDir() {
        // Profile folder for saves, logs, the JIT cache, mods and dxvk.conf; the "user" extra
        // follows the same name rule as game_dir.
        String sub = getIntent().getStringExtra("user");
        return new File(getExternalFilesDir(null),
                sub != null && sub.matches("[A-Za-z0-9_-]+") ? sub : "user");
    }

    /** True when the game files are installed. */
    boolean gameReady() {
        return GameImporter.installed(gameDir());
    }

    /** Presence is synchronous; the executable identity check runs off
     *  the UI thread because it hashes the game binary. An .import-ok
     *  marker skips the hash. */
    void refreshLauncher() {
        // The directory is captured once, so the background check uses the same folder even if the
        // intent changes meanwhile.
        File g = gameDir();
        if (!gameReady()) {
            launcher.setReady(false, S.t(R.string.need_game));
            return;
        }
        launcher.setReady(true, S.t(R.string.checking));
        // Hashing the executable can be slow, so it runs on a worker thread and posts the result;
        // size is reported in decimal gigabytes (dirSize / 1e9).
        new Thread(() -> {
            boolean ok;
            String d;
            try {
                // A marker file written by a verified import stands in for the hash check.
                if (new File(g, ".import-ok").isFile()) {
                    ok = true;
                    d = S.f(R.string.ready_detail, dirSize(g) / 1e9);
                } else {
                    ok = EXE_SHA256.equals(
                            GameImporter.sha256(new File(g, "AssassinsCreedIIGame.exe")));
                    d = ok ? S.f(R.string.ready_detail, dirSize(g) / 1e9)
                           : S.t(R.string.exe_wrong);
                }
            } catch (Exception e) {
                // presence already verified; unreadable-now still plays
                ok = true;
                d = S.t(R.string.data_present);
            }
            final boolean fok = ok;
            final String fd = d;
            ui.post(() -> launcher.setReady(fok, fd));
        }).start();
    }

    /**
     * Recursive byte total. A missing path is neither a file nor listable, so it counts as 0, and
     * folders whose listing fails add nothing.
     */
    static long dirSize(File f) {
        if (f.isFile())
            return f.length();
        long n = 0;
        File[] l = f.listFiles();
        if (l != null)
            for (File c : l)
                n += dirSize(c);
        return n;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent reads (gameDir, userDir, env,
        // exit_on_background) use the new extras.
        setIntent(intent);
        String nxm = extractNxmUri(intent);
        // A link arriving while the game runs is ignored.
        if (nxm != null && !started)
            ui.post(() -> openModManager(nxm));
    }

    /** nxm:// URI from the intent's data, or null. */
    private static String extractNxmUri(Intent intent) {
        if (intent == null) return null;
        if (intent.getData() != null) {
            // The scheme check ignores case, but the original string is returned as it is.
            String s = intent.getData().toString();
            return s.toLowerCase(java.util.Locale.ROOT).startsWith("nxm://")
                    ? s : null;
        }
        return null;
    }

    private boolean isGermanLang() {
        return "German".equalsIgnoreCase(Launcher.get(prefs, "lang"));
    }

    /** Created lazily and reused until the language changes. */
    void openModManager(String pendingNxm) {
        // The Host callbacks send picker requests back to this activity, which routes their
        // results to the dialog in onActivityResult.
        if (modManager == null)
            modManager = new Ac2ModManagerDialog(this, modCatalog, isGermanLang(),
                    new Ac2ModManagerDialog.Host() {
                        @Override public void onPickModFile() { pickModFile(); }
                        @Override public void onPickModFolder() { pickModFolder(); }
                        @Override public void onModsChanged() { launcher.refreshPage(); }
                    });
        if (pendingNxm != null)
            modManager.showWithNxm(pendingNxm);
        else
            modManager.show();
    }

    void pickDriver() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"application/zip", "application/x-zip-compressed",
                              "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_DRIVER);
        } catch (Exception e) {
            launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage()));
        }
    }

    void pickModFile() {
        // Any file type is accepted; the mod manager decides what to do with the result.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            startActivityForResult(i, REQ_MOD_FILE);
        } catch (Exception e) {
            launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage()));
        }
    }

    void pickModFolder() {
        // Folder picker for a mod; read permission is requested on the returned tree URI.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_MOD_FOLDER);
        } catch (Exception e) {
            launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage()));
        }
    }

    void pickFolder() {
        // Folder import of the game files; failing to launch a picker ends the import state in the
        // launcher with an error.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_TREE);
        } catch (Exception e) {
            launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage()));
        }
    }

    void pickZip() {
        // Zip import of the game files, with the same MIME narrowing as the driver picker.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"application/zip", "application/x-zip-compressed",
                              "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_ZIP);
        } catch (Exception e) {
            launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // custom graphics driver pick (.zip from the SAF picker)
        if (req == REQ_DRIVER) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                Uri du = data.getData();
                launcher.setStatusNotice(S.t(R.string.driver_importing));
                new Thread(() -> {
                    // Unpacking runs off the UI thread; a null id means the pack was rejected. On
                    // success both prefs are written, and startGame resolves "c:" + id to the
                    // pack.
                    String id = drivers.importUri(MainActivity.this, du);
                    ui.post(() -> {
                        if (id != null) {
                            prefs.edit()
                                    .putString("driver_custom", id)
                                    .putString("driver", "c:" + id).apply();
                            Ac2Drivers.Entry e = drivers.find(id);
                            launcher.setStatusNotice(S.f(R.string.driver_installed,
                                    e != null ? e.name : id));
                        } else {
                            launcher.setStatusNotice(S.t(R.string.driver_bad_pack));
                        }
                        launcher.refreshPage();
                    });
                }, "driver-import").start();
            }
            return;
        }
        // mod import from the SAF picker (file or folder -> mod manager)
        if (req == REQ_MOD_FILE || req == REQ_MOD_FOLDER) {
            // Picked mod files are handed to the mod manager; results that arrive while it does
            // not exist are dropped.
            if (res == RESULT_OK && data != null && data.getData() != null
                    && modManager != null)
                if (req == REQ_MOD_FILE)
                    modManager.handlePickedFileUri(data.getData());
                else
                    modManager.handlePickedFolderUri(data.getData());
            return;
        }
        // From here on only game-import requests remain; a cancelled pick or an empty result
        // returns the launcher to its import block.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            // cancelled pick: back to the launcher's import block
            launcher.showImport();
            return;
        }
        Uri uri = data.getData();
        long zipSize = -1;
        // For a zip, the size is asked from the provider; it stays -1 when the provider has no
        // size column or the query fails.
        if (req == REQ_ZIP) {
            try (android.database.Cursor c = getContentResolver().query(
                    uri, new String[] {android.provider.OpenableColumns.SIZE},
                    null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0))
                    zipSize = c.getLong(0);
            } catch (Exception ignored) {
                // size stays unknown
            }
        }
        final long zs = zipSize;
        launcher.importStarted();
        GameImporter im = new GameImporter(getContentResolver(), gameDir(),
                (file, done, total, bps) ->
                        ui.post(() -> launcher.importProgress(file, done, total, bps)));
        importer = im;
        new Thread(() -> {
            // Runs on its own thread; progress callbacks are posted to the launcher on the main
            // thread.
            GameImporter.Result r = req == REQ_TREE
                    ? im.importTree(uri) : im.importZip(uri, zs);
            importer = null;
            ui.post(() -> {
                launcher.importFinished(r.ok, r.message);
                if (r.ok)
                    refreshLauncher();
            });
        }, "import").start();
    }

    /**
     * Reads base + "manifest.txt", one "path<TAB>size" per line (size optional, -1 if absent), and
     * downloads each file into gameDir. A file already on disk with exactly that length is
     * skipped, so a rerun resumes; entries without a size are downloaded every time. Only spaces
     * in the path are encoded (%20).
     */
    String importFrom(String base) {
        if (!base.endsWith("/"))
            base += "/";
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(
                new java.net.URL(base + "manifest.txt").openStream()))) {
            File dst = gameDir();
            dst.mkdirs();
            String line;
            long bytes = 0;
            int n = 0;
            while ((line = rd.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                String[] p = line.split("\t");
                String path = p[0];
                long size = p.length > 1 ? Long.parseLong(p[1]) : -1;
                File out = new File(dst, path);
                // Rejects entries that resolve outside the game folder, such as "../x", and ends
                // the whole import with that message.
                if (!isInside(dst, out))
                    throw new java.io.IOException("path outside game directory: " + path);
                if (out.isFile() && out.length() == size)
                    continue; /* resume: already imported */
                out.getParentFile().mkdirs();
                java.net.HttpURLConnection c =
                        (java.net.HttpURLConnection) new java.net.URL(
                                base + path.replace(" ", "%20")).openConnection();
                try (java.io.InputStream in = c.getInputStream();
                        FileOutputStream fo = new FileOutputStream(out)) {
                    // 1 MiB copy buffer; bytes counts only data downloaded in this run, not
                    // skipped files.
                    byte[] buf = new byte[1 << 20];
                    int k;
                    while ((k = in.read(buf)) > 0) {
                        fo.write(buf, 0, k);
                        bytes += k;
                    }
                }
                n++;
                // Sizes are shown in MiB (bytes >> 20), e.g. 3,145,728 bytes reads as "3 MB".
                String msg = "Imported " + path + " (" + (bytes >> 20) + " MB so far)";
                ui.post(() -> status.setText(msg));
            }
            return "Import done: " + n + " files, " + (bytes >> 20) + " MB";
        } catch (Exception e) {
            Log.e(TAG, "import failed", e);
            return "Import failed: " + e;
        }
    }

    /** True when f resolves to a location below base. */
    private static boolean isInside(File base, File f) throws java.io.IOException {
        // A trailing separator is added so that "/data/game2" does not pass as inside
        // "/data/game"; base itself also fails the check.
        String b = base.getCanonicalPath();
        if (!b.endsWith(File.separator))
            b += File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    /** Start the game exactly once: only with the game installed, no
        import or mod deploy running, and a surface handed to native. */
    void startGame() {
        // Called from the launcher, autostart, surfaceChanged and the deploy thread; these guards
        // let repeated calls return harmlessly.
        if (started || deploying || !gameReady()
                || importer != null) // an import in flight would collide
            return;
        // Without a configured surface, wait: surfaceChanged starts it.
        if (!surfaceReady) {
            startPending = true;
            return;
        }
        // Mods are deployed first on a worker thread. The finally block clears deploying and calls
        // startGame again even after a failure, so all the checks run afresh.
        if (modCatalog != null && modCatalog.needsDeploy()) {
            deploying = true;
            launcher.root.setVisibility(View.GONE);
            overlay.setVisibility(View.VISIBLE);
            status.setText(S.t(R.string.preparing_mods));
            new Thread(() -> {
                try {
                    modCatalog.ensureDeployedQuiet();
                } finally {
                    ui.post(() -> {
                        deploying = false;
                        startGame();
                    });
                }
            }, "ac2-mod-deploy").start();
            return;
        }
        // Set before any native call. It is static, so an activity recreated in the same process
        // sees a running game in onCreate.
        started = true;
        launcher.root.setVisibility(View.GONE);
        kbdButton.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        overlayPinned = overlayPinned
                || "1".equals(Launcher.get(prefs, "log"));

        /* Profile env: intent extras win, else the launcher prefs. Never
           override an explicit extra. */
        String envs = getIntent().getStringExtra("env");
        // Wrapping in ';' lets contains find a key even when it is the first entry:
        // "TM_MAX_FPS=60;X=1" becomes ";TM_MAX_FPS=60;X=1;".
        String explicitEnv = envs != null ? ";" + envs + ";" : "";
        if (!explicitEnv.contains(";TM_MAX_FPS="))
            nativeSetEnv("TM_MAX_FPS", Launcher.get(prefs, "fps"));
        /* Ask Android for a display mode matching the frame target before
           the native start. */
        requestRefreshRate(surfaceHolderSurface());
        // onThermal only calls native while the game runs, so a cap decided before the start is
        // applied here.
        if (thermalCapFps > 0)
            nativeSetMaxFps(thermalCapFps);
        if (!explicitEnv.contains(";AC_LANGUAGE="))
            nativeSetEnv("AC_LANGUAGE", Launcher.get(prefs, "lang"));
        // A "c:" mode whose pack is found selects the custom driver files. Otherwise only auto,
        // turnip and system pass through, and any other value, including a removed pack, becomes
        // auto.
        if (!explicitEnv.contains(";AC_VK_DRIVER=")) {
            String drv = Launcher.get(prefs, "driver");
            Ac2Drivers.Entry dc = drv.startsWith("c:")
                    ? drivers.find(drv.substring(2)) : null;
            if (dc != null) {
                // An installed custom driver pack overrides the driver mode.
                nativeSetEnv("AC_VK_DRIVER", "custom");
                // The driver directory is passed with a trailing slash.
                nativeSetEnv("AC_VK_DRIVER_DIR", dc.dir.getAbsolutePath() + "/");
                nativeSetEnv("AC_VK_DRIVER_LIB", dc.lib);
            } else {
                nativeSetEnv("AC_VK_DRIVER", drv.equals("auto") || drv.equals("turnip")
                                || drv.equals("system") ? drv : "auto");
            }
        }
        if (!explicitEnv.contains(";AC_RESOLUTION="))
            nativeSetEnv("AC_RESOLUTION", Launcher.get(prefs, "res"));
        if (!explicitEnv.contains(";AC_GRAPHICS="))
            nativeSetEnv("AC_GRAPHICS", Launcher.get(prefs, "gfx"));

        File user = userDir();
        // Scratch space lives in the app cache; both folders are created before native receives
        // their paths.
        File temp = new File(getCacheDir(), "temp");
        user.mkdirs();
        temp.mkdirs();
        status.setText("Starting AssassinsCreedIIGame.exe ...");
        // Slots are filled before nativeStart, so pads present at launch are connected from the
        // start.
        assignPads();
        nativeStart(new File(gameDir(), "AssassinsCreedIIGame.exe").getAbsolutePath(),
                gameDir().getAbsolutePath(), user.getAbsolutePath(),
                temp.getAbsolutePath());
        if (cheats != null)
            cheats.start();
    }

    /**
     * Static, so it outlives activity recreation within the process; the instance fields that
     * depend on it are rebuilt in onCreate.
     */
    private static boolean started;
    /**
     * True while the mod deploy thread runs; startGame returns early during that time.
     */
    private boolean deploying;
    private Launcher launcher;
    private Ac2ModCatalog modCatalog;
    private Ac2Drivers drivers;
    private TextView status, log;
    private View overlay;
    /**
     * Keeps the overlay visible after the first frame; set from the show_log extra or the "log"
     * pref.
     */
    private boolean overlayPinned;

    /** Hands the surface to native and marks it ready; a start that was
        waiting for the surface runs now. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new surface while running gets the frame-rate vote again.
        if (started)
            requestRefreshRate(holder.getSurface());
        Log.i(TAG, "surfaceChanged " + width + "x" + height);
        // The surface is handed to native before any pending start, so nativeStart always finds
        // one.
        nativeSetSurface(holder.getSurface());
        surfaceReady = true;
        if (startPending) {
            startPending = false;
            startGame();
        }
        // Unpauses only when the activity is also resumed; onResume covers the other order.
        if (started && resumed)
            nativePause(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * poll and onThermal pass 0 here to lift the cap.
     */
    static native void nativeSetMaxFps(int fps);

    /** The game view's Surface, or null before the view exists. */
    Surface surfaceHolderSurface() {
        return gameView != null ? gameView.getHolder().getSurface() : null;
    }

    /** The guest frame-rate target: TM_MAX_FPS from the intent env extra,
        else the launcher's fps pref, else 30. */
    int targetFps() {
        // The env extra wins over the pref; substring(11) skips "TM_MAX_FPS=", so " TM_MAX_FPS=
        // 90" gives 90. A malformed value falls through to the pref, and an unparseable pref gives
        // 30.
        String envs = getIntent().getStringExtra("env");
        if (envs != null)
            for (String kv : envs.split(";"))
                if (kv.trim().startsWith("TM_MAX_FPS="))
                    try {
                        return Integer.parseInt(kv.trim().substring(11).trim());
                    } catch (Exception ignored) {
                    }
        try {
            return Integer.parseInt(Launcher.get(prefs, "fps"));
        } catch (Exception e) {
            return 30;
        }
    }

    /** Thermal listener: from the moderate status up, guest frames are
        capped at 60 fps when the target is higher; below that the cap is
        lifted. Acts only when the cap changes; while running it also
        re-votes the display mode. */
    void onThermal(int status) {
        // Example: at moderate status a 120 fps target is capped at 60, while a 60 fps target gets
        // no cap, since 60 is not above 60.
        int cap = status >= PowerManager.THERMAL_STATUS_MODERATE
                && targetFps() > 60 ? 60 : 0;
        // Repeated callbacks with the same outcome do nothing, so native and the display are
        // touched only when the cap changes.
        if (cap == thermalCapFps)
            return;
        thermalCapFps = cap;
        Log.i(TAG, "thermal status " + status + ": frame cap "
                + (cap > 0 ? cap + " fps" : "off"));
        if (started) {
            nativeSetMaxFps(cap);
            requestRefreshRate(surfaceHolderSurface());
        }
    }

    /** Ask Android for the lowest display mode of the current resolution
        whose refresh rate still covers the frame target (within 1 Hz), and
        vote the target rate on the surface. */
    void requestRefreshRate(Surface surface) {
        // A target of 0 or below is treated as 120; the thermal cap then lowers it, for example
        // 120 becomes 60.
        int fps = targetFps();
        if (fps <= 0)
            fps = 120;
        if (thermalCapFps > 0)
            fps = Math.min(fps, thermalCapFps); // thermal cap wins
        try {
            @SuppressWarnings("deprecation")
            android.view.Display display = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode cur = display.getMode();
            android.view.Display.Mode best = null;
            android.view.Display.Mode[] modes = display.getSupportedModes();
            // Only modes at the current resolution are considered, and the slowest one within 1 Hz
            // of the target wins. With modes 60, 90 and 120: a target of 61 picks 60, 90 picks 90,
            // and 100 picks 120.
            for (android.view.Display.Mode m : modes) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight())
                    continue;
                float r = m.getRefreshRate();
                if (r + 1.0f < fps)
                    continue;
                if (best == null || r < best.getRefreshRate())
                    best = m;
            }
            if (best != null) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The window attributes are written only when the preferred mode id actually
                // differs.
                if (lp.preferredDisplayModeId != best.getModeId()) {
                    lp.preferredDisplayModeId = best.getModeId();
                    getWindow().setAttributes(lp);
                }
                Log.i(TAG, "display mode " + best.getModeId() + " ("
                        + best.getRefreshRate() + " Hz) for " + fps + " fps");
            }
            // Surface.setFrameRate exists from API 30; on older systems only the display mode vote
            // applies.
            if (surface != null && android.os.Build.VERSION.SDK_INT >= 30)
                surface.setFrameRate(fps,
                        Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        } catch (Exception e) {
            Log.w(TAG, "refresh rate", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a startGame during teardown waits for the next surface.
        surfaceReady = false;
        // --ez exit_on_background true: end the process when the surface
        // goes away while the game runs.
        if (getIntent().getBooleanExtra("exit_on_background", false)
                && started) {
            Log.i(TAG, "surface destroyed while running: exiting");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        if (started)
            nativePause(true);
        // Native is told the surface is gone; a start or resume needs surfaceChanged to hand over
        // a new one.
        nativeSetSurface(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is reapplied each time, and native resumes only if a surface is ready.
        resumed = true;
        immersive();
        if (started && surfaceReady)
            nativePause(false);
    }

    @Override
    protected void onPause() {
        // Cleared before pausing native, so a surfaceChanged arriving while paused does not
        // unpause it.
        resumed = false;
        if (started)
            nativePause(true);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Stops the cheat loop and drops both system listeners registered in onCreate; a null
        // cheatSheet makes openCheats, closeCheats and the sheet's key handling do nothing
        // afterwards.
        if (cheats != null)
            cheats.stop();
        ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(deviceListener);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null)
            pm.removeThermalStatusListener(thermalListener);
        cheatSheet = null;
        super.onDestroy();
    }


    /** Cheat sheet: chip tap. Attaches + starts the loop lazily so the
        launcher never runs cheat work. */
    void openCheats() {
        if (!started || cheatSheet == null)
            return; // pre-game or torn down: nothing to control
        // Attaching and starting happen on each open.
        cheats.attach();
        cheats.start();
        cheatSheet.setVisibility(View.VISIBLE);
        // Raised above later children such as the overlay and launcher, so the sheet receives
        // touches.
        frame.bringChildToFront(cheatSheet);
        cheatSheet.invalidate();
    }

    void closeCheats() {
        if (cheatSheet == null)
            return;
        cheatSheet.setVisibility(View.GONE);
        touchPad.invalidate(); // chip reflects the chosen state
    }

    /** Device id per controller slot (NO_DEVICE when free) and the slot's
        state: buttons, dpad bits, lt, rt, lx, ly, rx, ry. */
    private final int[] slotDevice = {NO_DEVICE, NO_DEVICE, NO_DEVICE, NO_DEVICE};
    /**
     * Per-slot state in the order buttons, D-pad bits, lt, rt, lx, ly, rx, ry; sendPad reads the
     * entries in that order.
     */
    private final int[][] pad = new int[PADS][8];

    /** Root view; also hosts the pre-game touch layout editor, which
        covers everything until it is saved or cancelled. */
    private FrameLayout frame;
    void openPadEditor() {
        // At most one editor, and only before the game runs.
        if (layoutEditor != null)
            return; // already open
        if (started)
            return; // only pre-game
        // The editor's pad callback does nothing, so editing never sends controller input.
        layoutEditor = new TouchPad(this, (buttons, lt, rt, lx, ly, rx, ry) -> {});
        layoutEditor.setOnEditFinished(() -> ui.post(this::closePadEditor));
        frame.addView(layoutEditor, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Focused so keys reach the editor rather than the launcher.
        layoutEditor.setFocusableInTouchMode(true);
        layoutEditor.requestFocus();
        layoutEditor.setEditMode(true);
    }

    void closePadEditor() {
        if (layoutEditor == null)
            return;
        frame.removeView(layoutEditor);
        layoutEditor = null;
        launcher.root.requestFocus(); // keys drive the launcher again
        // The in-game pad reloads, so it picks up a layout saved in the editor.
        touchPad.reloadLayout();
    }

    /** The pad shows when the prefs say on, or auto with no physical
        gamepad present; the touch slot follows the pad's visibility. */
    void updateTouchPad() {
        // The layout editor owns the screen: no other visibility churn.
        if (touchPad.isEditMode() || layoutEditor != null) {
            touchPad.setVisibility(View.VISIBLE);
            return;
        }
        // "on" forces the pad, "auto" shows it only when no gamepad is present, and any other
        // value hides it; nothing shows before the game starts.
        String mode = Launcher.get(prefs, "touch");
        boolean show = started
                && (mode.equals("on") || (mode.equals("auto") && !anyGamepad()));
        // Acts only on a visibility change: showing takes a slot and sends it, while hiding clears
        // the pad's pressed state and frees the slot.
        if (show && touchPad.getVisibility() != View.VISIBLE) {
            touchPad.setVisibility(View.VISIBLE);
            int slot = slotFor(TOUCH_DEVICE, true);
            if (slot >= 0)
                sendPad(slot);
        } else if (!show && touchPad.getVisibility() == View.VISIBLE) {
            touchPad.reset();
            touchPad.setVisibility(View.GONE);
            releaseSlot(TOUCH_DEVICE);
        }
    }

    /** Rumble request for a controller slot: the device's own vibrator
        where it has one, else the phone's for slot 0 or the touch pad. */
    static void onRumble(int slot, int low, int high) {
        // Static because native calls it; it goes through the latest instance and ignores slots
        // outside 0 to 3.
        MainActivity a = current;
        if (a == null || slot < 0 || slot >= PADS)
            return;
        int dev = a.slotDevice[slot];
        // Scales the stronger motor from 0..65535 to 0..255, e.g. 32768 gives 32768*255/65535 =
        // 127 in integer division; the product fits in an int.
        int amp = Math.min(255, Math.max(low, high) * 255 / 65535);
        Vibrator v = null;
        // Per-device vibrators exist from API 31; a device without a vibrator falls through to the
        // fallback below.
        if (dev != NO_DEVICE && dev != TOUCH_DEVICE && Build.VERSION.SDK_INT >= 31) {
            InputDevice d = InputDevice.getDevice(dev);
            if (d != null && d.getVibrator().hasVibrator())
                v = d.getVibrator();
        }
        // The phone's own vibrator is used only for slot 0 or for the touch pad's slot.
        if (v == null && (slot == 0 || dev == TOUCH_DEVICE))
            v = (Vibrator) a.getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator())
            return;
        // A zero request stops any rumble in progress.
        if (amp <= 0) {
            v.cancel();
            return;
        }
        try {
            // A 1500 ms one-shot at amplitude at least 1, since createOneShot rejects 0.
            v.vibrate(VibrationEffect.createOneShot(1500, Math.max(1, amp)));
        } catch (Exception e) {
            Log.w(TAG, "vibrate", e);
        }
    }

    void sendPad(int slot) {
        int[] s = pad[slot];
        // Keys and the hat D-pad are kept in separate entries and merged here, so a hat update
        // does not clear D-pad key bits, and the reverse.
        nativePad(slot, slotDevice[slot] != NO_DEVICE, s[0] | s[1], s[2], s[3], s[4], s[5], s[6],
                s[7]);
    }

    static boolean isGamepad(InputDevice d) {
        // Virtual devices are rejected, and so is anything without gamepad or joystick source
        // bits.
        if (d == null || d.isVirtual())
            return false;
        int src = d.getSources();
        if ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
            return false;
        /* "uinput*" pads and "gpio-keys" switches never take a slot. */
        String name = d.getName();
        if (name != null) {
            String n = name.toLowerCase(java.util.Locale.US);
            if (n.startsWith("uinput") || n.contains("gpio-keys"))
                return false;
        }
        return true;
    }

    int slotFor(int device, boolean create) {
        // device -1: the first occupied slot
        if (device == -1) {
            for (int i = 0; i < PADS; i++) if (slotDevice[i] != NO_DEVICE) return i;
        }
        for (int i = 0; i < PADS; i++)
            if (slotDevice[i] == device)
                return i;
        if (!create)
            return -1;
        // Takes the lowest free slot and zeroes its state. Example: slots {7, free, free, free}
        // and device 9 gives slot 1; with all four held it returns -1.
        for (int i = 0; i < PADS; i++)
            if (slotDevice[i] == NO_DEVICE) {
                slotDevice[i] = device;
                Arrays.fill(pad[i], 0);
                android.util.Log.i(TAG, "controller " + i + " = "
                        + (device == TOUCH_DEVICE ? "touch pad"
                                : InputDevice.getDevice(device)));
                return i;
            }
        return -1;
    }

    void releaseSlot(int device) {
        // Only looks up an existing slot, never creates one; an unknown device returns quietly.
        int i = slotFor(device, false);
        if (i < 0)
            return;
        // State is zeroed and the slot freed before sending, so native sees a disconnected pad
        // with no input held.
        Arrays.fill(pad[i], 0);
        slotDevice[i] = NO_DEVICE;
        if (started)
            sendPad(i);
    }

    boolean anyGamepad() {
        // Uses the same rules as isGamepad, so ignored pads such as uinput devices do not hide the
        // touch pad in auto mode.
        for (int id : InputDevice.getDeviceIds())
            if (isGamepad(InputDevice.getDevice(id)))
                return true;
        return false;
    }

    /** Give every gamepad present right now a slot, then send the state
        of each occupied slot. */
    void assignPads() {
        // Devices that already hold a slot keep it, because slotFor returns their existing slot.
        java.util.List<InputDevice> pads = new java.util.ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (isGamepad(d))
                pads.add(d);
        }
        // built-in pads take slots before external ones; the touch pad
        // takes what is left
        pads.sort((a, b) -> Boolean.compare(a.isExternal(), b.isExternal()));
        for (InputDevice d : pads)
            slotFor(d.getId(), true);
        // Run after the real pads are placed, so the touch pad gets a slot only if one is left and
        // auto mode still wants it.
        updateTouchPad();
        for (int i = 0; i < PADS; i++)
            if (slotDevice[i] != NO_DEVICE)
                sendPad(i);
    }

    /** Android gamepad key -> XInput button bits (xinput.h). Triggers
        travel separately as the LT/RT bytes; shoulders are the bumpers. */
    static int xinputBit(int key) {
        // 0 means the key is not a mapped pad button; L2 and R2 are handled as triggers in
        // dispatchKeyEvent before this is consulted.
        switch (key) {
        case KeyEvent.KEYCODE_BUTTON_A: return 0x1000;      // A
        case KeyEvent.KEYCODE_BUTTON_B: return 0x2000;      // B
        case KeyEvent.KEYCODE_BUTTON_X: return 0x4000;      // X
        case KeyEvent.KEYCODE_BUTTON_Y: return 0x8000;      // Y
        case KeyEvent.KEYCODE_BUTTON_L1: return 0x0100;     // LB
        case KeyEvent.KEYCODE_BUTTON_R1: return 0x0200;     // RB
        case KeyEvent.KEYCODE_BUTTON_THUMBL: return 0x0040; // LS click
        case KeyEvent.KEYCODE_BUTTON_THUMBR: return 0x0080; // RS click
        // Gamepads may send the D-pad as keys instead of HAT axes.
        case KeyEvent.KEYCODE_DPAD_UP: return 0x0001;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 0x0002;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 0x0004;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x0008;
        case KeyEvent.KEYCODE_BUTTON_START: return 0x0010;  // start
        case KeyEvent.KEYCODE_BUTTON_SELECT: return 0x0020; // back
        }
        return 0;
    }

    /** Android KEYCODE_* -> Windows VK for the keyboard bridge: letters,
        digits, F1-F12, arrows and a few editing keys; anything else is 0. */
    static int windowsKey(int keyCode) {
        // Relies on the Android keycode ranges being contiguous: KEYCODE_C gives 'C' (0x43) and
        // KEYCODE_F5 gives 0x70 + 4 = 0x74.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
            return 'A' + (keyCode - KeyEvent.KEYCODE_A);
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return '0' + (keyCode - KeyEvent.KEYCODE_0);
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return 0x70 + (keyCode - KeyEvent.KEYCODE_F1);
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER: return 0x0D;
        case KeyEvent.KEYCODE_ESCAPE: return 0x1B;
        case KeyEvent.KEYCODE_SPACE: return 0x20;
        case KeyEvent.KEYCODE_DEL: return 0x08;          // backspace
        case KeyEvent.KEYCODE_TAB: return 0x09;
        case KeyEvent.KEYCODE_DPAD_UP: return 0x26;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 0x28;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 0x25;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x27;
        case KeyEvent.KEYCODE_FORWARD_DEL: return 0x2E;  // delete
        }
        return 0;
    }

    /**
     * Converts -1..1 to signed 16-bit, clamped symmetrically: 1.0 gives 32767, 0.5 gives 16384
     * (16383.5 rounded), and 1.2 clamps to 32767.
     */
    static int axis(float v) {
        return Math.max(-32767, Math.min(32767, Math.round(v * 32767)));
    }

    /** Pre-game keys drive the launcher; in game, gamepad keys go to the
        controller slots and other keys to the keyboard bridge. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Key routing depends on phase: launcher navigation before the start, then the cheat
        // sheet, the touch-pad editor, controller slots and finally the keyboard bridge.
        int code = e.getKeyCode();
        // Volume keys always go to the system.
        if (code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN)
            return super.dispatchKeyEvent(e);
        if (!started) {
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            // A and Start click the focused launcher control.
            if (code == KeyEvent.KEYCODE_BUTTON_A
                    || code == KeyEvent.KEYCODE_BUTTON_START) {
                // Only the first down event clicks, so holding A does not click repeatedly; the up
                // and repeat events are still consumed.
                if (down && e.getRepeatCount() == 0) {
                    View f = getCurrentFocus();
                    if (f != null) f.performClick();
                }
                return true;
            }
            // Back closes the layout editor first, then steps back in the
            // launcher; with nothing left it sends the app to the background.
            if (code == KeyEvent.KEYCODE_BUTTON_B
                    || code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_ESCAPE) {
                if (down && e.getRepeatCount() == 0) {
                    if (layoutEditor != null) {
                        closePadEditor();
                    } else if (launcher.back()) {
                        // A nested launcher page owned the gesture.
                    } else if (code == KeyEvent.KEYCODE_BACK) {
                        // Only the system Back key backgrounds the app; B and Escape with nothing
                        // to close do nothing.
                        moveTaskToBack(true);
                    }
                }
                return true;
            }
            // Other keys, such as D-pad focus moves, take the normal view dispatch to navigate the
            // launcher.
            return super.dispatchKeyEvent(e);
        }
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // The cheat sheet swallows all keys while it is open.
        if (cheatSheet != null && cheatSheet.getVisibility() == View.VISIBLE)
        {
            // Every key is swallowed while the sheet is open; only a first press of B, Back or
            // Escape closes it.
            if ((code == KeyEvent.KEYCODE_BUTTON_B
                    || code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_ESCAPE)
                    && down && e.getRepeatCount() == 0)
                closeCheats(); // B/Back/Escape close
            return true;
        }
        // While the in-game pad is in edit mode, back keys cancel the edit instead of reaching the
        // game.
        if (touchPad != null && touchPad.isEditMode()
                && (code == KeyEvent.KEYCODE_BUTTON_B
                        || code == KeyEvent.KEYCODE_BACK
                        || code == KeyEvent.KEYCODE_ESCAPE)) {
            if (down && e.getRepeatCount() == 0)
                touchPad.cancelEdit();
            return true;
        }

        // Gamepad input: a gamepad button, or any key from a gamepad or
        // joystick source.
        InputDevice dev = e.getDevice();
        // The device's declared sources are ORed with the event's own source, so a key counts as
        // gamepad input if either side says so.
        int devSrc = (dev != null ? dev.getSources() : 0) | e.getSource();
        boolean gamepadCapable =
                KeyEvent.isGamepadButton(code)
                        || (devSrc & InputDevice.SOURCE_GAMEPAD)
                                == InputDevice.SOURCE_GAMEPAD
                        || (devSrc & InputDevice.SOURCE_JOYSTICK)
                                == InputDevice.SOURCE_JOYSTICK;
        // The first key from a new gamepad claims a slot. With all four taken the slot is -1 and
        // the key falls through to the keyboard path.
        int slot = gamepadCapable ? slotFor(e.getDeviceId(), true) : -1;
        if (slot >= 0) {
            int[] s = pad[slot];
            // Digital trigger keys set the trigger fully on (255) or off.
            if (code == KeyEvent.KEYCODE_BUTTON_L2) {
                s[2] = down ? 255 : 0;
                sendPad(slot);
                return true;
            }
            if (code == KeyEvent.KEYCODE_BUTTON_R2) {
                s[3] = down ? 255 : 0;
                sendPad(slot);
                return true;
            }
            int bit = xinputBit(code);
            // Back from a gamepad acts as its B button.
            if (code == KeyEvent.KEYCODE_BACK)
                bit = 0x2000; // gamepad B
            if (bit != 0) {
                if (down)
                    s[0] |= bit;
                else
                    s[0] &= ~bit;
                sendPad(slot);
                return true;
            }
        }
        // Back from a non-gamepad source acts as Escape.
        int vk = code == KeyEvent.KEYCODE_BACK ? 0x1B : windowsKey(code);
        if (vk != 0) {
            // one press = one character; auto-repeats would insert runs
            if (e.getRepeatCount() == 0 || !down)
                nativeKey(vk, down);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** Joystick motion: sticks, triggers (LTRIGGER/RTRIGGER or
        BRAKE/GAS) and the hat D-pad into the device's slot. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Before the start, joystick motion is left to the views, for example the launcher.
        if (!started)
            return super.dispatchGenericMotionEvent(e);

        // Only joystick move events feed a slot, and they claim one for a new device like key
        // presses do.
        int slot = ((e.getSource() & InputDevice.SOURCE_JOYSTICK)
                        == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE)
                ? slotFor(e.getDeviceId(), true) : -1;
        if (slot >= 0) {
            int[] s = pad[slot];
            s[4] = axis(e.getAxisValue(MotionEvent.AXIS_X));   // left stick x
            // Android Y grows downward, so a stick pushed fully up (AXIS_Y = -1) sends 32767.
            s[5] = axis(-e.getAxisValue(MotionEvent.AXIS_Y));   // left stick, up+
            s[6] = axis(e.getAxisValue(MotionEvent.AXIS_Z));   // right stick x
            s[7] = axis(-e.getAxisValue(MotionEvent.AXIS_RZ));  // right stick, up+
            // Pads report triggers on either the trigger axes or the brake/gas axes; the larger
            // reading wins.
            float lt = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    e.getAxisValue(MotionEvent.AXIS_BRAKE));
            float rt = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    e.getAxisValue(MotionEvent.AXIS_GAS));
            // Clamped to 0..1 and scaled, so 0.5 gives 128 (127.5 rounded).
            s[2] = Math.round(Math.max(0, Math.min(1, lt)) * 255);
            s[3] = Math.round(Math.max(0, Math.min(1, rt)) * 255);
            /* DPad from the hat axes; ORed with the key-path bits */
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Hat values past ±0.5 set the D-pad bits: up 1, down 2, left 4, right 8; e.g. hx =
            // -1, hy = 0 gives 4.
            s[1] = (hy > .5f ? 2 : 0) | (hy < -.5f ? 1 : 0) | (hx < -.5f ? 4 : 0)
                    | (hx > .5f ? 8 : 0);
            sendPad(slot);
            return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system UI can return when focus is lost, so immersive mode is reapplied when focus
        // comes back.
        if (hasFocus)
            immersive();
    }

    void immersive() {
        // Sticky immersive hides the status and navigation bars and lays the content out under
        // them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    void poll() {
        // Runs every 300 ms from onCreate on; before the start it only reschedules itself.
        ui.postDelayed(() -> {
            if (started) {
                String s = nativeStatus();
                /* Lazy JIT: before the first presented frame, show the
                   compiled/cached counts. */
                if (nativeIsLazyJit() && nativePresentCount() == 0) {
                    long[] st = nativeJitStats();
                    if (st != null && st.length == 2 && (st[0] > 0 || st[1] > 0)) {
                        String jit = String.format(java.util.Locale.US,
                                "Lazy JIT: %,d compiled · %,d cached", st[0], st[1]);
                        s = (s == null || s.isEmpty()) ? jit : s + "\n" + jit;
                    }
                }
                // An empty or null status leaves the previous text in place.
                if (s != null && !s.isEmpty())
                    status.setText(s);
                /* the overlay stays up when pinned, until the first
                   present, or once the guest has stopped */
                boolean stopped = s != null
                        && (s.startsWith("Stopped") || s.startsWith("signal")
                                || s.startsWith("Guest entry returned"));
                // Shown when pinned, when the guest has stopped, or while no frame has been
                // presented; otherwise hidden.
                boolean show = overlayPinned || stopped || nativePresentCount() == 0;
                overlay.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    // The log tail is fetched only while the overlay is visible.
                    String t = nativeLogTail();
                    if (t != null)
                        log.setText(t);
                }
            }
            // The loop ends once the activity is destroyed; until then it reschedules itself,
            // running or not.
            if (!isDestroyed())
                poll();
        }, 300);
    }

    /** Last 100 lines from the final 32 KB of the log file. */
    static String readLogTail100(File f) {
        // Returns a placeholder when no log file exists yet.
        if (!f.isFile())
            return "(no log yet)";
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            long len = raf.length();
            // Reads at most the last 32768 bytes: a 100,000-byte log is read from offset 67,232
            // onward, and a smaller one is read whole.
            int cap = (int) Math.min(len, 32768);
            raf.seek(len - cap);
            byte[] buf = new byte[cap];
            raf.readFully(buf);
            String[] lines = new String(buf,
                    java.nio.charset.StandardCharsets.UTF_8).split("\n");
            // Keeps up to the last 100 lines; the first line read may begin partway through a
            // line, since the read starts at a byte offset.
            int start = Math.max(0, lines.length - 100);
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < lines.length; i++)
                sb.append(lines[i]).append('\n');
            return sb.toString();
        } catch (Exception e) {
            // Read errors come back as text, so the caller always has something to copy.
            return "Log read error: " + e.getMessage();
        }
    }
}
