/*
 * Checks the touch layout editor by sending synthetic touches to TouchPad views. Results are read
 * from two places: the layout JSON saved in the launcher preferences, and the button state the
 * game logs. Points are given in design units where the pad's height is 1220, so the same
 * coordinates hit the same control at any view size. Editing is checked when opened from the
 * settings row, the pad_edit extra and the in-game gear chip. Back is checked to discard edits
 * both before and during play.
 */
package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The touch layout editor: settings row, pad_edit extra, gear chip. */
public class PadEditorTest extends AppTestBase {

    /**
     * Format of the game's input log text. Filling in a button constant gives the exact line
     * expected while only that button is held.
     */
    private static final String PRESSED = " buttons=0x%04x lt=0";

    private TouchPad pad() {
        return (TouchPad) get(activity, "touchPad");
    }

    /** A one-finger gesture through the given points, in design units. */
    private static void touch(TouchPad p, float... xy) {
        // s converts design units to pixels. For a pad 610 pixels high, s is 0.5, so the design
        // point 1000,600 becomes pixel 500,300.
        float s = p.getHeight() / 1220f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is DOWN and later ones are MOVE, with event times 0, 2, 4 ms after t
            // as i steps by two.
            int a = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, a, xy[i] * s, xy[i + 1] * s, 0);
            p.dispatchTouchEvent(e);
            // At the last point the same event is sent again as UP, so a single point makes a tap
            // and several make a drag.
            e.setAction(MotionEvent.ACTION_UP);
            if (i == xy.length - 2) p.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** Taps the editor toolbar: 0 DONE, 1 SIZE-, 2 SIZE+, 3 HIDE, 4 RESET. */
    private static void toolbar(TouchPad p, int i) {
        // tbRect holds the toolbar rectangles in pixels; dividing their centres by s turns them
        // back into design units for touch().
        RectF r = ((RectF[]) get(p, "tbRect"))[i];
        float s = p.getHeight() / 1220f;
        touch(p, r.centerX() / s, r.centerY() / s);
    }

    private String layout() {
        // Stays null until DONE saves a layout, which the Back tests rely on.
        return activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("touch_layout_v1", null);
    }

    /** Opened from the settings row, drag, SIZE+ and HIDE, DONE
     *  saves and the in-game pad uses it; the gear chip reopens the
     *  editor in game and RESET restores the factory layout. */
    @Test
    public void editedLayoutIsSavedAndUsedInGame() throws Exception {
        writeGame(gameDirFor(new Intent()), true);
        launch(null);
        tapLauncher("A_SETTINGS");
        tapLauncher("A_LAYOUT");
        TouchPad ed = (TouchPad) get(activity, "layoutEditor");
        assertTrue(ed.isEditMode());
        // Drags SWORD from its factory spot at 650,330 through a midpoint to 1000,600.
        touch(ed, 650, 330, 800, 450, 1000, 600);          // SWORD to 1000,600
        // SIZE+ acts on the control just dragged, and its size is stored as the entry's third
        // value.
        toolbar(ed, 2);                                    // SIZE+
        // A tap on MEDS selects it, so the following HIDE hides MEDS and not SWORD.
        touch(ed, 650, 505);                               // MEDS
        toolbar(ed, 3);                                    // HIDE
        toolbar(ed, 0);                                    // DONE
        // DONE closes the editor by clearing the activity's layoutEditor.
        assertNull(get(activity, "layoutEditor"));
        JSONObject o = new JSONObject(layout());
        JSONArray sword = o.getJSONArray("g:sword");
        // Each control is a JSON array of x, y, size and more, with index 5 as its shown flag.
        // Positions are compared within one design unit.
        assertEquals(1000, sword.getDouble(0), 1);
        assertEquals(600, sword.getDouble(1), 1);
        assertEquals(226.8, sword.getDouble(2), 0.1);
        assertFalse(o.getJSONArray("g:meds").getBoolean(5));

        tapLauncher("A_BACK");
        surfaceReady();
        tapLauncher("A_PLAY");
        waitFor("game started", AppTestBase::started);
        String m = mark();
        // SWORD at its new spot must send D-pad right, and a tap on the hidden MEDS must not send
        // D-pad up.
        touch(pad(), 1000, 600);                           // SWORD: D-pad right
        touch(pad(), 650, 505);                            // hidden MEDS
        String log = logSince(m);
        assertTrue(log, log.contains(String.format(PRESSED, TouchPad.DRIGHT)));
        assertFalse(log, log.contains(String.format(PRESSED, TouchPad.DUP)));

        // The gear chip sits 66 design units left of the right edge and 96 above the bottom. The
        // width in design units is width times 1220 over height.
        touch(pad(), pad().getWidth() * 1220f / pad().getHeight() - 66, 1220 - 96); // gear
        assertTrue(pad().isEditMode());
        // RESET followed by DONE saves the factory layout, so SWORD and MEDS answer again at their
        // original spots.
        toolbar(pad(), 4);                                 // RESET
        toolbar(pad(), 0);                                 // DONE
        assertFalse(pad().isEditMode());
        m = mark();
        touch(pad(), 650, 330);
        touch(pad(), 650, 505);
        log = logSince(m);
        assertTrue(log, log.contains(String.format(PRESSED, TouchPad.DRIGHT)));
        assertTrue(log, log.contains(String.format(PRESSED, TouchPad.DUP)));
        // The saved layout now holds SWORD back at x 650.
        assertEquals(650, new JSONObject(layout()).getJSONArray("g:sword").getDouble(0), 1);
    }

    /** Back leaves the editor without saving: pre-game (pad_edit extra)
     *  and in game. */
    @Test
    public void backCancelsUnsavedEdits() throws Exception {
        // pad_edit opens the editor straight after launch, without the settings row.
        Intent i = new Intent().putExtra("pad_edit", true);
        writeGame(gameDirFor(i), true);
        launch(i);
        TouchPad ed = (TouchPad) get(activity, "layoutEditor");
        touch(ed, 650, 330, 1000, 600);
        // Back closes the editor without writing any layout to the preferences.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(get(activity, "layoutEditor"));
        assertNull(layout());

        surfaceReady();
        tapLauncher("A_PLAY");
        waitFor("game started", AppTestBase::started);
        // The gear reopens the editor during play, and the drag that follows is then discarded by
        // Back.
        touch(pad(), pad().getWidth() * 1220f / pad().getHeight() - 66, 1220 - 96); // gear
        touch(pad(), 650, 330, 1000, 600);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(pad().isEditMode());
        String m = mark();
        touch(pad(), 650, 330);
        // SWORD still answers at its factory spot, so the in-game edit was not applied either.
        assertTrue(logSince(m).contains(String.format(PRESSED, TouchPad.DRIGHT)));
        assertNull(layout());
    }
}
