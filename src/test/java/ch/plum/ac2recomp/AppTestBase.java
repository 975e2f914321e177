package ch.plum.ac2recomp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps for tests that drive MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The game runs once per process; every test starts in the launcher. */
    @Before
    public void resetProcessState() throws Exception {
        Field f = MainActivity.class.getDeclaredField("started");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    @After
    public void closeActivity() {
        if (controller != null) controller.pause().stop().destroy();
        surfaceHolder.getSurface().release();
    }

    /** MainActivity started, resumed and visible with the intent's extras. */
    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent()).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launch with a game folder (and marker) in place, hand over the
     *  surface, PLAY, and wait for nativeStart. */
    protected MainActivity launchInGame(Intent intent) throws IOException {
        Intent i = intent != null ? intent : new Intent();
        writeGame(gameDirFor(i), true);
        launch(i);
        surfaceReady();
        tapLauncher("A_PLAY");
        waitFor("game started", () -> started());
        return activity;
    }

    static boolean started() {
        return (boolean) getStatic(MainActivity.class, "started");
    }

    /** The game folder MainActivity will use for this intent. */
    static File gameDirFor(Intent i) {
        String sub = i.getStringExtra("game_dir");
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                sub != null ? sub : "AssassinsCreed2");
    }

    /** A game folder: an executable with a minimal i386 PE header, one
     *  .forge data file, and the import marker when asked. */
    static void writeGame(File dir, boolean marker) throws IOException {
        new File(dir, "DataPC").mkdirs();
        byte[] exe = new byte[1024];
        exe[0] = 'M'; exe[1] = 'Z';
        exe[0x3c] = (byte) 0x80;                     // e_lfanew
        exe[0x80] = 'P'; exe[0x81] = 'E';
        exe[0x84] = 0x4c; exe[0x85] = 0x01;           // i386
        exe[0x86] = 1;                                // one section
        exe[0x94] = (byte) 0xe0;                      // optional header size
        exe[0x98] = 0x0b; exe[0x99] = 0x01;           // PE32
        exe[0x98 + 28 + 2] = 0x40;                    // ImageBase 0x00400000
        write(new File(dir, "AssassinsCreedIIGame.exe"), exe);
        write(new File(dir, "DataPC/DataPC.forge"), new byte[4096]);
        if (marker) write(new File(dir, ".import-ok"), new byte[0]);
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    /** The game view's holder, with a Surface as a device would have. */
    protected final SurfaceHolder surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    /** The game surface as Android hands it over. */
    protected void surfaceReady() {
        activity.surfaceChanged(surfaceHolder, 1, 1920, 1080);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds; fails after 20 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Puts a unique line in the runtime stand-in's log; logSince reads
     *  what came after it. */
    static String mark() {
        String m = UUID.randomUUID().toString();
        MainActivity.nativeSetEnv("TEST_MARK", m);
        return m;
    }

    static String logSince(String mark) {
        String t = MainActivity.nativeLogTail();
        int i = t.lastIndexOf("env TEST_MARK=" + mark);
        return i < 0 ? t : t.substring(i);
    }

    /* ---- the Canvas-drawn launcher ---- */

    protected Object launcher() {
        return get(activity, "launcher");
    }

    protected View launcherView() {
        return (View) get(launcher(), "view");
    }

    /** Draws the launcher once, so its hit map is current. */
    protected void drawLauncher() {
        View v = launcherView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

    /** The texts the launcher draws in one frame (button labels, and the
     *  lines of wrapped texts). */
    protected java.util.List<String> launcherTexts() {
        java.util.List<String> out = new java.util.ArrayList<>();
        View v = launcherView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                out.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y,
                    android.graphics.Paint paint) {
                out.add(text.subSequence(start, end).toString());
                super.drawText(text, start, end, x, y, paint);
            }
        });
        return out;
    }

    static int action(String name) {
        return (int) getStatic(Launcher.class, name);
    }

    /** Taps a launcher action by its Launcher constant name (A_PLAY, ...). */
    protected void tapLauncher(String actionName) {
        drawLauncher();
        RectF r = ((RectF[]) get(launcherView(), "hit"))[action(actionName)];
        if (r.isEmpty()) fail(actionName + " is not on the launcher's page");
        tapLauncherAt(r.centerX(), r.centerY() - settingsScroll());
    }

    /** Taps a settings row's left (backwards) or right chevron. */
    protected void tapSettingChevron(int settingIdx, boolean backwards) {
        drawLauncher();
        RectF r = ((RectF[]) get(launcherView(), backwards ? "rowPrevHit" : "rowNextHit"))
                [action("A_SET_BASE") + settingIdx];
        if (r.isEmpty()) fail("setting row " + settingIdx + " is not shown");
        tapLauncherAt(r.centerX(), r.centerY() - settingsScroll());
    }

    private float settingsScroll() {
        return (int) get(launcher(), "page") == (int) getStatic(Launcher.class, "PAGE_SETTINGS")
                ? (float) get(launcherView(), "settingsScroll") : 0f;
    }

    protected void tapLauncherAt(float x, float y) {
        View v = launcherView();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /* ---- reflection on private state ---- */

    static Object get(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object getStatic(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
