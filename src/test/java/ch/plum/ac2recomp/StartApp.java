package ch.plum.ac2recomp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start command (see README): MainActivity under Robolectric with the
 * intent extras given as -Dextra.NAME=VALUE ("true"/"false" become booleans),
 * an optional game folder linked in with -Dstart.game=DIR, the main looper run
 * for -Dstart.seconds (3), the window saved as target/start.png, and the
 * runtime stand-in's status and log tail printed. Not part of the test run.
 */
@Config(qualifiers = "w1200dp-h540dp-land-mdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        for (String k : System.getProperties().stringPropertyNames()) {
            if (!k.startsWith("extra.")) continue;
            String v = System.getProperty(k), name = k.substring(6);
            if (v.equals("true") || v.equals("false")) intent.putExtra(name, Boolean.parseBoolean(v));
            else intent.putExtra(name, v);
        }
        String game = System.getProperty("start.game");
        if (game != null) {
            File dst = gameDirFor(intent);
            dst.getParentFile().mkdirs();
            Files.createSymbolicLink(dst.toPath(), new File(game).getAbsoluteFile().toPath());
        }
        launch(intent);
        surfaceReady();
        long end = System.currentTimeMillis()
                + 1000L * Integer.parseInt(System.getProperty("start.seconds", "3"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("window: " + png.getAbsolutePath());
        System.out.println("status: " + MainActivity.nativeStatus());
        System.out.println("log tail:\n" + MainActivity.nativeLogTail());
    }
}
