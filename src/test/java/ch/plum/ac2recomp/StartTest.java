package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTestBase {

    /** No game data: the launcher says so and offers the import. */
    @Test
    public void launcherOffersImportWithoutGameData() {
        launch(null);
        assertFalse((boolean) get(launcher(), "ready"));
        assertEquals(S.t(R.string.need_game), get(launcher(), "detail"));
        drawLauncher();
        assertFalse(((android.graphics.RectF[]) get(launcherView(), "hit"))[action("A_IMPORT")].isEmpty());
    }

    /** With the game in place, autostart reaches nativeStart with the exe's path. */
    @Test
    public void autostartReachesTheRuntime() throws Exception {
        Intent i = new Intent().putExtra("autostart", true);
        writeGame(gameDirFor(i), true);
        String m = mark();
        launch(i);
        surfaceReady();
        waitFor("game started", AppTestBase::started);
        assertTrue(logSince(m).contains("start exe="
                + new java.io.File(gameDirFor(i), "AssassinsCreedIIGame.exe").getAbsolutePath()));
    }
}
