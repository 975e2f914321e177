/*
 * Checks the running game's input and lifecycle handling. Each test launches MainActivity into
 * play with launchInGame, calls mark(), then drives the activity through real view dispatch,
 * InputManager listeners, system-service shadows and lifecycle calls. It compares the runtime's
 * log lines written after the mark, filtered by a regex in lines(), with expected strings built by
 * pad() and freed(). Settings in the "launcher" SharedPreferences are written before launchInGame
 * when they must apply at start, or mid-test when read at the next stroke or device change.
 * advance() and idle() run the main looper so delayed and posted work happens before an assertion.
 */
package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** In game: touch, touch pad, gamepads, keyboard, callbacks and lifecycle,
 *  as the runtime stand-in receives them. */
public class InGameTest extends AppTestBase {

    /**
     * Pointer sources for ev(); ev gives a MOUSE event a mouse tool type and anything else a
     * finger.
     */
    static final int TOUCH = InputDevice.SOURCE_TOUCHSCREEN, MOUSE = InputDevice.SOURCE_MOUSE;

    /** A tap is move, press after the hold time, release; a drag
     *  holds the button; mouse buttons, hover and wheel pass through. */
    @Test
    public void touchOnTheSurfaceIsTheMouse() throws Exception {
        // The log positions below imply a game view of 960 by 540 px: x=480 maps to 0.500 and x=96
        // to 0.100.
        launchInGame(null);
        View g = view("gameView");
        // Taken after launch, so startup lines stay out of every lines(m, ...) call below.
        String m = mark();
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, TOUCH, 0, 0, 480, 270));
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, TOUCH, 0, 0, 480, 270));
        // Straight after a quick tap only the move is logged; the press has not happened yet.
        assertEquals(List.of("mouse 0.500 0.500 buttons=0 wheel=0"), lines(m, "mouse .*"));
        // Runs the looper 140 ms. The full list below then holds the press and release from the
        // first tap, the second and third lines.
        advance(140);
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, TOUCH, 0, 0, 240, 135));
        advance(80);
        // The finger stays down across the move, so 720/960 = 0.750 is logged with buttons=1.
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, TOUCH, 0, 0, 720, 405));
        advance(80);
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, TOUCH, 0, 0, 720, 405));
        // A mouse press passes its button straight through: secondary is buttons=2 at 96/960 =
        // 0.100, with no hold delay.
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, MOUSE, 0,
                MotionEvent.BUTTON_SECONDARY, 96, 54));
        g.dispatchGenericMotionEvent(ev(MotionEvent.ACTION_HOVER_MOVE, MOUSE, 0, 0, 864, 486));
        // AXIS_VSCROLL -1 is logged as wheel=-1 at the last hover position, 0.900.
        g.dispatchGenericMotionEvent(ev(MotionEvent.ACTION_SCROLL, MOUSE, 0, 0, 864, 486,
                MotionEvent.AXIS_VSCROLL, -1));
        assertEquals(List.of("mouse 0.500 0.500 buttons=0 wheel=0",
                "mouse 0.500 0.500 buttons=1 wheel=0", "mouse 0.500 0.500 buttons=0 wheel=0",
                "mouse 0.250 0.250 buttons=0 wheel=0", "mouse 0.250 0.250 buttons=1 wheel=0",
                "mouse 0.750 0.750 buttons=1 wheel=0", "mouse 0.750 0.750 buttons=0 wheel=0",
                "mouse 0.100 0.100 buttons=2 wheel=0", "mouse 0.900 0.900 buttons=0 wheel=0",
                "mouse 0.900 0.900 buttons=0 wheel=-1"), lines(m, "mouse .*"));
    }

    /** Buttons, LOCK-ON/PROFILE triggers, the stick with
     *  hold-to-run, and a camera flick reach the touch slot. */
    @Test
    public void touchPadDrivesItsSlot() throws Exception {
        // A 1220x540 dp screen gives the pad the 20:9 shape its design coordinates assume.
        RuntimeEnvironment.setQualifiers("w1220dp-h540dp"); // 20:9, the pad's design width
        launchInGame(null);
        View tp = view("touchPad");
        assertEquals(View.VISIBLE, tp.getVisibility());
        String m = mark();
        tapPad(tp, 620, 88);     // LOCK-ON
        tapPad(tp, 2380, 340);   // PROFILE
        tapPad(tp, 2060, 570);   // B
        tapPad(tp, 650, 505);    // MEDS: D-pad up
        // Pushes 380 design units up, twice the 190 radius used in the next test. This is full
        // deflection, so ly=32767, and hold-to-run sets rt=255.
        padDrag(tp, 480, 890, 480, 890 - 2 * 190, 50); // stick pushed far forward
        // A 200-unit diagonal flick up and right within 16 ms logs rx=ry=32767, then a zero line
        // on release.
        padDrag(tp, 1800, 600, 1800 + 200, 600 - 200, 16); // camera flick
        // Every press line is followed by an all-zero line from its release.
        assertEquals(List.of(pad(0, 0, 255, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0, 0, 255, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0x2000, 0, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0x0001, 0, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0, 0, 255, 0, 32767, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0, 0, 0, 0, 0, 32767, 32767), pad(0, 0, 0, 0, 0, 0, 0, 0)),
                lines(m, "pad .*"));
    }

    /** Hold-to-run: on from 0.78 up, off below 0.62, never with sprint off. */
    @Test
    public void holdToRunHasHysteresisAndTheSprintSetting() throws Exception {
        launchInGame(null);
        View tp = view("touchPad");
        // Stick radius in design units; each ly below is the fraction of r times 32767.
        float r = 190;
        String m = mark();
        padEvent(tp, MotionEvent.ACTION_DOWN, 480, 890, 0);
        // Trace: 0.7 is below the 0.78 on-threshold, so rt=0. 0.9 turns run on, rt=255. Back at
        // 0.7, run stays on because it is still above 0.62. At 0.6 it drops, rt=0.
        for (float up : new float[] {.7f, .9f, .7f, .6f})
            padEvent(tp, MotionEvent.ACTION_MOVE, 480, 890 - up * r, 0);
        padEvent(tp, MotionEvent.ACTION_UP, 480, 890, 0);
        // Written mid-test; the next stroke already sees it, as the full push then logs rt=0.
        activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString("sprint", "off").commit();
        padDrag(tp, 480, 890, 480, 890 - 2 * r, 50);
        List<String> rt = new ArrayList<>();
        for (String l : lines(m, "pad .*"))
            rt.add(l.replaceAll(".* rt=(\\d+) .* ly=(\\d+) .*", "$1/$2"));
        // Math.round(.7*32767) is 22937 and Math.round(.6*32767) is 19660, matching the stick's
        // integer scaling.
        assertEquals(List.of("0/" + (int) Math.round(.7 * 32767), "255/" + (int) Math.round(.9 * 32767),
                "255/" + (int) Math.round(.7 * 32767), "0/" + (int) Math.round(.6 * 32767), "0/0",
                "0/32767", "0/0"), rt);
    }

    /** The GAME/MENU chip switches placements and game-only controls; the
     *  mode persists into the next session. */
    @Test
    public void gameMenuChipSwitchesPlacements() throws Exception {
        // Committed before launch so the session starts in MENU mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .edit().putBoolean("touch_game_mode", false).commit(); // MENU from a past session
        launchInGame(null);
        View tp = view("touchPad");
        String m = mark();
        tapPad(tp, 138, 772);    // CAM at its MENU place: LB
        tapPad(tp, 620, 88);     // LOCK-ON is game-only: nothing
        padDrag(tp, 1800, 600, 2000, 400, 16); // no camera zone in MENU
        // The chip tap itself logs no pad line; the expected list has only the CAM, CAM and
        // LOCK-ON pairs.
        tapPad(tp, 138, 610);    // chip: GAME
        tapPad(tp, 920, 88);     // CAM at its GAME place: LB
        tapPad(tp, 620, 88);     // LOCK-ON: LT
        assertEquals(List.of(pad(0, 0x0100, 0, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0x0100, 0, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0),
                pad(0, 0, 255, 0, 0, 0, 0, 0), pad(0, 0, 0, 0, 0, 0, 0, 0)), lines(m, "pad .*"));
        // The default passed is false, so a true here proves the GAME choice was written.
        assertTrue(activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getBoolean("touch_game_mode", false));
    }

    /** Built-in pads take slots first; keys, D-pad, triggers, sticks
     *  and hat reach the slot; removal frees it; the touch pad hides on auto. */
    @Test
    public void gamepadsTakeSlotsBuiltInFirst() throws Exception {
        // Ids 5 and 6 both become pads. The non-external Handheld gets slot 0 ahead of the
        // external pad, which gets slot 1.
        addDevice(5, "Ext Pad", true, false);
        addDevice(6, "Handheld", false, false);
        addDevice(9, "uinput-fpc", false, false); // never a pad
        launchInGame(null);
        // Under the default touch setting the pad hides while any gamepad is present.
        assertEquals(View.GONE, view("touchPad").getVisibility());
        String m = mark();
        int gp = InputDevice.SOURCE_GAMEPAD;
        // Device 5 feeds slot 1. A is 0x1000, D-pad left adds 0x0004, R2 sets rt=255, and
        // releasing A leaves 0x0004.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5, gp);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5, gp);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2, 5, gp);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5, gp);
        // Device 6 feeds slot 0. X 0.5 gives lx=16384. Y -1 gives ly=32767, as Android's Y axis
        // points down. Z 1 gives rx=32767 and RZ 0.5 gives ry=-16383. Brake gives lt=255. Hat
        // right plus hat up gives buttons 0x0009.
        activity.dispatchGenericMotionEvent(ev(MotionEvent.ACTION_MOVE,
                InputDevice.SOURCE_JOYSTICK, 6, 0, 0, 0, MotionEvent.AXIS_X, .5f,
                MotionEvent.AXIS_Y, -1, MotionEvent.AXIS_Z, 1, MotionEvent.AXIS_RZ, .5f,
                MotionEvent.AXIS_BRAKE, 1, MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_HAT_Y, -1));
        removeDevice(5);
        // Slot 1 is freed, but the handheld remains, so the pad stays hidden.
        assertEquals(View.GONE, view("touchPad").getVisibility());
        removeDevice(6);
        // With no gamepad left, the pad shows again and takes slot 0, the last expected line.
        assertEquals(View.VISIBLE, view("touchPad").getVisibility());
        assertEquals(List.of(pad(1, 0x1000, 0, 0, 0, 0, 0, 0), pad(1, 0x1004, 0, 0, 0, 0, 0, 0),
                pad(1, 0x1004, 0, 255, 0, 0, 0, 0), pad(1, 0x0004, 0, 255, 0, 0, 0, 0),
                pad(0, 0x0009, 255, 0, 16384, 32767, 32767, -16383),
                freed(1), freed(0), pad(0, 0, 0, 0, 0, 0, 0, 0)), lines(m, "pad .*"));
    }

    /** The touch setting: off never shows the pad, on shows it beside a
     *  gamepad, auto only without one. */
    @Test
    public void touchSettingDecidesWhenThePadShows() throws Exception {
        SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // Committed before launch, so the first layout already uses "off".
        p.edit().putString("touch", "off").commit();
        String m = mark();
        launchInGame(null);
        View tp = view("touchPad");
        // Even so, slot 0 is connected at launch: the first expected line is pad 0.
        assertEquals(View.GONE, tp.getVisibility());
        p.edit().putString("touch", "on").commit();
        // Under "on" the pad shows beside the new gamepad, which logs slot 1.
        addDevice(5, "Ext Pad", true, false);
        assertEquals(View.VISIBLE, tp.getVisibility());
        p.edit().putString("touch", "auto").commit();
        // Under "auto" a second gamepad hides the pad. Slot 0 is freed and then connected again.
        addDevice(6, "Ext Pad 2", true, false);
        assertEquals(View.GONE, tp.getVisibility());
        assertEquals(List.of(pad(0, 0, 0, 0, 0, 0, 0, 0), pad(1, 0, 0, 0, 0, 0, 0, 0), freed(0),
                pad(0, 0, 0, 0, 0, 0, 0, 0)), lines(m, "pad .*"));
    }

    /** The keyboard button opens the soft keyboard; typed text,
     *  Backspace and Enter arrive as key pairs with Shift; hardware keys
     *  map to VKs without repeats, and Back from a keyboard is Escape. */
    @Test
    public void keyboardReachesTheRuntime() throws Exception {
        launchInGame(null);
        View sink = view("textSink");
        // Focusing the sink and showing the soft keyboard are both checked just below.
        view("kbdButton").performClick();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(sink.isFocused());
        String m = mark();
        // An InputConnection taken directly from the sink, so text arrives as the keyboard app
        // would send it.
        InputConnection ic = sink.onCreateInputConnection(new EditorInfo());
        // "Hi!" becomes Shift+H (0x48), i (0x49) and Shift+1 (0x31), each as a down/up pair.
        ic.commitText("Hi!", 1);
        // Deleting one character before the cursor arrives as Backspace, 0x08.
        ic.deleteSurroundingText(1, 0);
        // The DONE editor action arrives as Enter, 0x0d.
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the main looper for a second before the hardware keys are sent.
        advance(1000);
        int kb = InputDevice.SOURCE_KEYBOARD;
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 1, kb);
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1,
                1, 0, 1, 0, 0, kb)); // auto-repeat: dropped
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 1, kb);
        // Back from a keyboard source is logged as Escape, 0x1b.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, kb);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1, kb);
        assertEquals(Arrays.asList(("key 0x10 down,key 0x48 down,key 0x48 up,key 0x10 up,"
                + "key 0x49 down,key 0x49 up,key 0x10 down,key 0x31 down,key 0x31 up,"
                + "key 0x10 up,key 0x08 down,key 0x08 up,key 0x0d down,key 0x0d up,"
                + "key 0x70 down,key 0x70 up,key 0x1b down,key 0x1b up").split(",")),
                lines(m, "key .*"));
    }

    /** Rumble on the touch slot vibrates the phone; pause/resume
     *  and surface loss pause and resume the runtime. */
    @Test
    public void rumbleAndLifecycleReachTheRuntime() throws Exception {
        launchInGame(null);
        Vibrator v = activity.getSystemService(Vibrator.class);
        // Rumble on slot 0 with no gamepad attached reaches the phone's vibrator, expected to run
        // for 1500 ms.
        MainActivity.onRumble(0, 1000, 65535);
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(1500, shadowOf(v).getMilliseconds());
        // All-zero strength cancels the vibration.
        MainActivity.onRumble(0, 0, 0);
        assertTrue(shadowOf(v).isCancelled());
        String m = mark();
        controller.pause();
        controller.resume();
        // A real Surface over a SurfaceTexture, so the activity can hand it on.
        Surface sf = new Surface(new SurfaceTexture(false));
        SurfaceHolder h = holder(sf);
        // Losing the surface logs "pause" then "surface cleared".
        activity.surfaceDestroyed(h);
        // A new surface logs "surface set" then "resume", closing the expected list.
        activity.surfaceChanged(h, 1, 1920, 1080);
        sf.release();
        assertEquals(List.of("pause", "resume", "pause", "surface cleared", "surface set", "resume"),
                lines(m, "pause|resume|surface .*"));
    }

    /** Night mode, a smallest-width and a density change keep the running
     *  game's activity, with its controls; an activity recreated while the
     *  game runs gets them back. */
    @Test
    public void configurationChangesKeepTheGameControls() throws Exception {
        launchInGame(null);
        MainActivity before = activity;
        // Each change below copies the previous Configuration, so the three changes stack.
        Configuration c = new Configuration(activity.getResources().getConfiguration());
        c.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(c);
        c = new Configuration(c);
        c.smallestScreenWidthDp = 400;
        controller.configurationChange(c);
        c = new Configuration(c);
        c.densityDpi = 320;
        controller.configurationChange(c);
        // Same instance: none of the three changes recreated the activity.
        assertTrue(before == controller.get());
        assertEquals(View.VISIBLE, view("touchPad").getVisibility());
        assertEquals(View.VISIBLE, view("kbdButton").getVisibility());
        String m = mark();
        // Tapping B proves the pad still sends to its slot after the changes, not only that it is
        // visible.
        tapPad(view("touchPad"), 2060, 570);   // B
        assertEquals(pad(0, 0x2000, 0, 0, 0, 0, 0, 0), lines(m, "pad .*").get(0));
        // Builds a new activity while the game runs; the checks below show it restores the pad,
        // the keyboard button and B's mapping.
        controller.recreate();
        activity = controller.get();
        assertTrue(before != activity);
        assertEquals(View.VISIBLE, view("touchPad").getVisibility());
        assertEquals(View.VISIBLE, view("kbdButton").getVisibility());
        m = mark();
        tapPad(view("touchPad"), 2060, 570);
        assertEquals(pad(0, 0x2000, 0, 0, 0, 0, 0, 0), lines(m, "pad .*").get(0));
    }

    /** Rumble: a pad's own vibrator, else the phone for slot 0 or touch. */
    @Test
    public void rumblePicksTheDevice() throws Exception {
        // "on" keeps the touch pad beside gamepads, so it takes the slot after the two pads.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .edit().putString("touch", "on").commit();
        // Handheld id 5 is built in and has a vibrator, so it takes slot 0. Ext Pad id 6 has none
        // and takes slot 1.
        addDevice(5, "Handheld", false, true);
        addDevice(6, "Ext Pad", true, false);
        launchInGame(null);
        Vibrator v = activity.getSystemService(Vibrator.class);
        MainActivity.onRumble(0, 65535, 0); // the handheld's own
        MainActivity.onRumble(1, 65535, 0); // a pad without one
        // Neither slot reached the phone: slot 0 used the handheld's vibrator, and slot 1 is
        // neither slot 0 nor touch.
        assertFalse(shadowOf(v).isVibrating());
        MainActivity.onRumble(2, 65535, 0); // the touch pad
        // Slot 2 is the touch pad, so it vibrates the phone.
        assertTrue(shadowOf(v).isVibrating());
    }

    /** Extras: game_dir, user, dxvk_conf, unlock and env's frame target
     *  take effect; moderate heat (from before PLAY, then as it changes)
     *  caps 120 fps at 60; exit_on_background ends the process when the
     *  surface goes. */
    @Test
    public void extrasThermalCapAndExitOnBackground() throws Exception {
        // dxvk_conf's ';'-separated entries are written one per line to <user>/dxvk.conf, as the
        // file check below shows.
        Intent i = new Intent().putExtra("game_dir", "side").putExtra("user", "u2")
                .putExtra("dxvk_conf", "dxgi.maxFrameRate=60;d3d9.samplerAnisotropy=8")
                .putExtra("unlock", true).putExtra("env", "TM_MAX_FPS=120")
                .putExtra("exit_on_background", true);
        // With the screen locked and "unlock" set, the activity must show over the lock screen and
        // turn the screen on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setKeyguardLocked(true);
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // Heat set before launch, so the cap applies from the first frame.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        String m = mark();
        launchInGame(i);
        File ext = activity.getExternalFilesDir(null), conf = new File(ext, "u2/dxvk.conf");
        assertEquals(List.of("env TM_MAX_FPS=120", "env DXVK_CONFIG_FILE=" + conf,
                "start game=" + new File(ext, "side"), "start user=" + new File(ext, "u2")),
                lines(m, "env (DXVK|TM).*|start (game|user)=.*"));
        assertEquals("dxgi.maxFrameRate=60\nd3d9.samplerAnisotropy=8",
                new String(java.nio.file.Files.readAllBytes(conf.toPath()), "UTF-8"));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // Changes after launch. LIGHT lifts the cap ("max fps 0") and SEVERE caps again. CRITICAL
        // adds no line because the cap is already 60.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        // Delivers the thermal listener callbacks before the log is read.
        idle();
        assertEquals(List.of("max fps 60", "max fps 0", "max fps 60"), lines(m, "max fps .*"));
        // With exit_on_background, losing the game surface kills the process.
        activity.surfaceDestroyed(((SurfaceView) view("gameView")).getHolder());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Heat never caps a target of 60 or less. */
    @Test
    public void thermalCapOnlyAboveSixty() throws Exception {
        // Marked before launch, so a cap set at start would also be caught.
        String m = mark();
        launchInGame(null);
        PowerManager pm = activity.getSystemService(PowerManager.class);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        idle();
        assertEquals(List.of(), lines(m, "max fps .*"));
    }

    /* ---- helpers ---- */

    View view(String name) {
        // Casts whatever get returns for that name on the current activity.
        return (View) get(activity, name);
    }

    /** A holder with a real Surface, as Android hands it over. */
    static SurfaceHolder holder(Surface sf) {
        // Overrides only getSurface, so the activity receives the given real Surface.
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return sf;
            }
        };
    }

    static void advance(long ms) {
        // Runs tasks due within ms on the main looper, letting delayed work such as the touch hold
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The runtime's log lines after the mark that match regex. */
    static List<String> lines(String mark, String regex) {
        List<String> r = new ArrayList<>();
        // String.matches needs the whole line to match, so "mouse .*" keeps only mouse lines.
        for (String l : logSince(mark).split("\n"))
            if (l.matches(regex)) r.add(l);
        return r;
    }

    static String pad(int slot, int buttons, int lt, int rt, int lx, int ly, int rx, int ry) {
        // The runtime's pad log format, with buttons as four hex digits: B is 0x2000.
        return String.format("pad %d connected=1 buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
                slot, buttons, lt, rt, lx, ly, rx, ry);
    }

    static String freed(int slot) {
        // A released slot: connected=0 and every value zero.
        return pad(slot, 0, 0, 0, 0, 0, 0, 0).replace("connected=1", "connected=0");
    }

    /** One-pointer event at uptime now; extra axis/value pairs follow x, y. */
    static MotionEvent ev(int action, int source, int device, int buttons, float x, float y,
                          float... axes) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        // The tool type tells mouse input apart from finger touches on the same view.
        pp.toolType = source == MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        // Axis ids come as floats in the varargs and are cast back to int; an odd trailing value
        // would overrun the array.
        for (int i = 0; i < axes.length; i += 2) pc.setAxisValue((int) axes[i], axes[i + 1]);
        long t = SystemClock.uptimeMillis();
        // One pointer with both times now. Device id and source let the activity route the event
        // to a slot.
        return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, buttons, 1, 1, device, 0, source, 0);
    }

    /** A touch on the pad at design units (the pad scales by height / 1220). */
    static void padEvent(View tp, int action, float ux, float uy, long dt) {
        // Converts design units to pixels: with a 610 px tall pad s=0.5, so B at (2060, 570)
        // becomes (1030, 285).
        float s = tp.getHeight() / 1220f;
        long t = SystemClock.uptimeMillis();
        // The event time is dt after the down time, so a drag's speed can be set.
        MotionEvent e = MotionEvent.obtain(t, t + dt, action, ux * s, uy * s, 0);
        tp.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Down and up at the same point and the same time.
     */
    static void tapPad(View tp, float ux, float uy) {
        padEvent(tp, MotionEvent.ACTION_DOWN, ux, uy, 0);
        padEvent(tp, MotionEvent.ACTION_UP, ux, uy, 0);
    }

    /**
     * One move dt after the down, then the up at the same end point and time.
     */
    static void padDrag(View tp, float x0, float y0, float x1, float y1, long dt) {
        padEvent(tp, MotionEvent.ACTION_DOWN, x0, y0, 0);
        padEvent(tp, MotionEvent.ACTION_MOVE, x1, y1, dt);
        padEvent(tp, MotionEvent.ACTION_UP, x1, y1, dt);
    }

    void key(int action, int code, int device, int source) {
        long t = SystemClock.uptimeMillis();
        // Repeat 0, no meta state, with the device and source given so gamepad and keyboard keys
        // map to the right slot or VK.
        activity.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0, device, 0, 0, source));
    }

    /** A gamepad attaches, as InputManager reports it. */
    static void addDevice(int id, String name, boolean external, boolean vibrator) {
        // Sources gamepad and joystick; external and vibrator decide slot order and rumble
        // routing.
        InputDevice d = new InputDevice.Builder().setId(id).setName(name).setExternal(external)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setHasVibrator(vibrator).build();
        // The device is added to the shadow first, so listeners that look it up by id find it.
        shadowOf(inputManager()).addInputDevice(d);
        // Each registered listener is called as the system would, then idle() runs work they
        // posted.
        for (InputManager.InputDeviceListener l : deviceListeners()) l.onInputDeviceAdded(id);
        idle();
    }

    static void removeDevice(int id) {
        // Removed before listeners are told, so a lookup by id no longer finds the device.
        shadowOf(inputManager()).removeInputDevice(id);
        for (InputManager.InputDeviceListener l : deviceListeners()) l.onInputDeviceRemoved(id);
        idle();
    }

    static InputManager inputManager() {
        return (InputManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
    }

    static List<InputManager.InputDeviceListener> deviceListeners() {
        List<InputManager.InputDeviceListener> r = new ArrayList<>();
        // Reads the listener entries held by InputManagerGlobal and unwraps each entry's
        // mListener.
        for (Object o : (List<?>) get(InputManagerGlobal.getInstance(), "mInputDeviceListeners"))
            r.add((InputManager.InputDeviceListener) get(o, "mListener"));
        return r;
    }
}
