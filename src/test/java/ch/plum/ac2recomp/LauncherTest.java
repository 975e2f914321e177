package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher before play: settings, GPU drivers, JIT cache and log,
 *  gamepad/keyboard navigation. */
public class LauncherTest extends AppTestBase {

    /** Launcher with the game in place, on the settings page. */
    private void settings(Intent i) throws IOException {
        writeGame(gameDirFor(i), true);
        launch(i);
        tapLauncher("A_SETTINGS");
    }

    /** PLAY from the settings page; the runtime's log from the mark on. */
    private String play(String mark) {
        tapLauncher("A_BACK");
        surfaceReady();
        tapLauncher("A_PLAY");
        waitFor("game started", AppTestBase::started);
        return logSince(mark);
    }

    /** The text the launcher draws in one frame, '|' after each piece. */
    private String screen() {
        return String.join("|", launcherTexts()) + "|";
    }

    /** No text the launcher draws is cut with an ellipsis, but for the
     *  game folder's path. */
    private void assertNothingCut() {
        String path = activity.gameDir().getAbsolutePath();
        for (String t : launcherTexts()) {
            int cut = t.indexOf('\u2026');
            assertTrue(t, cut < 0 || path.contains(t.substring(0, cut)));
        }
    }

    private String notice() {
        return (String) get(launcher(), "notice");
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** Drags the settings rows by dy (negative: up, to the lower rows). */
    private void dragSettings(float dy) {
        dragSettings(300f, dy);
    }

    /** The same drag, from x. */
    private void dragSettings(float x, float dy) {
        long t = SystemClock.uptimeMillis();
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, a, x,
                    a == MotionEvent.ACTION_DOWN ? 250f : 250f + dy, 0);
            launcherView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** A file with an ELF header for the given e_machine. */
    private static byte[] elf(int machine) {
        byte[] b = new byte[64];
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F';
        b[18] = (byte) machine;
        return b;
    }

    private File file(String name, String zipEntry, byte[] data) throws IOException {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            if (zipEntry == null) {
                o.write(data);
            } else {
                ZipOutputStream z = new ZipOutputStream(o);
                z.putNextEntry(new ZipEntry(zipEntry));
                z.write(data);
                z.finish();
            }
        }
        return f;
    }

    /** ADD, and the picker answers with the file. */
    private void addDriver(File f) {
        tapLauncher("A_DRIVER_INSTALL");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        waitFor("driver import", () -> !notice().equals(S.t(R.string.driver_importing)));
    }

    /** Every row cycles forward (right chevron, body) and back
     *  (left chevron) and persists; the language row switches the texts,
     *  German labels fitting on every page;
     *  PLAY hands the values over, an env extra winning over its pref. */
    @Test
    public void settingsRowsCycleAndReachTheGame() throws Exception {
        String[][] vals = {{"English", "German"}, {"auto", "turnip"}, {"native", "900"},
                {"ingame", "high"}, {"30", "60"}, {"auto", "on"}, {"on", "off"}, {"0", "1"}};
        String m = mark();
        settings(new Intent().putExtra("env", "AC_GRAPHICS=low"));
        RectF[] hit = (RectF[]) get(launcherView(), "hit");
        for (int k = 0; k < 8; k++) {
            if (k == 5 || k == 7) dragSettings(k == 5 ? -300f : 300f);
            String key = Launcher.SETTING_KEYS[k];
            tapSettingChevron(k, false);
            assertEquals(vals[k][1], prefs().getString(key, null));
            if (k == 0) {
                assertTrue(screen().contains("|EINSTELLUNGEN|Sprache|Deutsch|"));
                dragSettings(-300f);
                assertNothingCut();                            // settings page, all rows
                dragSettings(300f);
                tapLauncher("A_BACK");
                assertNothingCut();                            // main page
                tapLauncher("A_IMPORT_SHORT");
                assertNothingCut();                            // import page
                tapLauncher("A_BACK");
                tapLauncher("A_SETTINGS");
            }
            tapSettingChevron(k, true);
            assertEquals(vals[k][0], prefs().getString(key, null));
            if (k == 0) assertTrue(screen().contains("|SETTINGS|Language|English|"));
            RectF r = hit[action("A_SET_BASE") + k];
            tapLauncherAt(r.left + 20, r.centerY() - (float) get(launcherView(), "settingsScroll"));
            assertEquals(vals[k][1], prefs().getString(key, null));
        }
        String log = play(m);
        for (String env : new String[] {"AC_LANGUAGE=German", "AC_VK_DRIVER=turnip",
                "AC_RESOLUTION=900", "AC_GRAPHICS=low", "TM_MAX_FPS=60"})
            assertTrue(env, log.contains("env " + env + "\n"));
        assertFalse(log.contains("AC_GRAPHICS=high"));
    }

    /** A zip pack from the picker is installed, selected, named in
     *  the driver row, and handed to the game as the custom driver. */
    @Test
    public void driverPackIsInstalledAndReachesTheGame() throws Exception {
        settings(new Intent());
        addDriver(file("Turnip v24.zip", "lib/libvulkan_freedreno.so", elf(0xB7)));
        String s = screen();
        assertTrue(s, s.contains("|GPU driver|Turnip v24|"));
        assertTrue(s, s.contains("|GPU driver installed: Turnip v24|"));
        String log = play(mark());
        File dir = new File(activity.getFilesDir(), "drivers/turnip_v24/lib");
        assertTrue(log, log.contains("env AC_VK_DRIVER=custom\n"
                + "env AC_VK_DRIVER_DIR=" + dir.getAbsolutePath() + "/\n"
                + "env AC_VK_DRIVER_LIB=libvulkan_freedreno.so\n"));
    }

    /** Driver pack rules: no arm64 library, no install; a bare .so installs;
     *  CLEAR asks, then removes all and falls back to auto. */
    @Test
    public void badPacksAreRefusedAndClearRemovesAll() throws Exception {
        settings(new Intent());
        addDriver(file("x86 pack.zip", "libvulkan_x86.so", elf(0x3E)));
        assertEquals(S.t(R.string.driver_bad_pack), notice());
        assertEquals("auto", Launcher.get(prefs(), "driver"));
        addDriver(file("libvulkan_adreno.so", null, elf(0xB7)));
        assertEquals("c:libvulkan_adreno", Launcher.get(prefs(), "driver"));
        dragSettings(-300f);
        tapLauncher("A_DRIVER_REMOVE");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove all 1 installed GPU drivers?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("auto", Launcher.get(prefs(), "driver"));
        assertEquals(0, new File(activity.getFilesDir(), "drivers").list().length);
        assertTrue(screen().contains("|GPU driver|Auto|"));
        assertEquals("GPU drivers removed: 1", notice());
    }

    /** The JIT row shows the cache size and RUN empties it; COPY LOG
     *  puts the runtime's last log lines on the clipboard. */
    @Test
    public void jitCacheIsClearedAndLogCopied() throws Exception {
        launchInGame(null); // the runtime keeps its log in the user folder
        File user = new File(activity.getExternalFilesDir(null), "user");
        controller.pause().stop().destroy();
        resetProcessState();
        for (String n : new String[] {"a.bin", "b.bin", "sub/c.bin"})
            write(new File(user, "jit-cache/" + n), new byte[200_000]);
        launch(null);
        tapLauncher("A_SETTINGS");
        assertTrue(screen().contains("|Clear JIT cache · 0.6 MB|RUN  ›|"));
        tapLauncher("A_JIT");
        String s = screen();
        assertTrue(s, s.contains("|Clear JIT cache|RUN  ›|") && s.contains("|JIT cache cleared: 3 files|"));
        assertFalse(new File(user, "jit-cache/sub/c.bin").exists());
        tapLauncher("A_COPYLOG");
        String clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("start user=" + user.getAbsolutePath() + "\n"));
        assertTrue(clip, clip.endsWith("jit cache cleared: 3 files\n"));
        assertEquals(S.t(R.string.log_copied), notice());
    }

    /** D-pad moves the focus, the settings page scrolling to it;
     *  A/Start/Enter click, a row stepping forward; B steps back (out of
     *  the layout editor too), EXIT quits. */
    @Test
    public void gamepadDrivesTheLauncher() throws Exception {
        writeGame(gameDirFor(new Intent()), true);
        launch(null);
        shadowOf(activity).setCurrentFocus(launcherView());
        key(KeyEvent.KEYCODE_DPAD_LEFT);                      // PLAY -> SETTINGS
        key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(screen().contains("|BACK|SETTINGS|"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                     // -> Touch layout
        key(KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(get(activity, "layoutEditor") != null);
        key(KeyEvent.KEYCODE_BUTTON_B);                       // leaves the editor
        key(KeyEvent.KEYCODE_DPAD_LEFT);                      // -> GPU driver
        View v = launcherView();
        RectF[] hit = (RectF[]) get(v, "hit");
        for (int k = 2; k < 7; k++) {                          // Resolution .. Hold to run
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            int f = (int) get(v, "focusedAction");
            assertEquals(action("A_SET_BASE") + k, f);
            float top = hit[f].top - (float) get(v, "settingsScroll");
            assertTrue(top >= (float) get(v, "settingsViewTop")
                    && top + hit[f].height() <= (float) get(v, "settingsViewBottom"));
            if (k == 2) key(KeyEvent.KEYCODE_BUTTON_A);        // steps forward: native -> 900
        }
        assertEquals("900", prefs().getString("res", null));
        // a drag that starts between the columns leaves no focus; DOWN then goes from the
        // screen's centre to the next row below it, in view as it is
        dragSettings(hit[action("A_SET_BASE")].right + 2f, -300f);
        assertEquals(action("A_NONE"), (int) get(v, "focusedAction"));
        float scroll = (float) get(v, "settingsScroll");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        int f = (int) get(v, "focusedAction");
        assertEquals(scroll, (float) get(v, "settingsScroll"), 0f);
        assertTrue(hit[f].top - scroll > v.getHeight() / 2f);
        key(KeyEvent.KEYCODE_BUTTON_B);                       // leaves the settings page
        assertTrue(screen().contains("|EXIT|"));
        for (int k : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP})                      // PLAY -> MODS -> IMPORT -> EXIT
            key(k);
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** One press and release, with the launcher's hit map current. */
    private void key(int code) {
        drawLauncher();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }
}
