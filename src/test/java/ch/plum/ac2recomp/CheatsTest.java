package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Cheats in game: the CHT chip, the sheet and what its rows write into guest memory. */
public class CheatsTest extends AppTestBase {

    // Player objects, built at free guest addresses of the stand-in's arena.
    static final int BHV = 0x02000000, ENT = 0x02000100, AI = 0x02000200, HP = 0x02000300,
            WORLD = 0x02000400, COMPS = 0x02000500, SERVICES = 0x02000600, INV = 0x02000700,
            ITEM = 0x02000800;
    static final int GOD = 0, MONEY = 1, MARK = 2, GO = 3;

    Ac2Mem mem;

    static int k(String name) {
        return (int) getStatic(Ac2Cheats.class, name);
    }

    /** The game running, and guest memory open from the test's side. */
    void play() throws Exception {
        launchInGame(null);
        mem = new Ac2Mem();
        assertTrue("arena found", mem.open());
    }

    /** The player's health service alone, as the game keeps it. */
    void health(int hp) {
        mem.pokeI32(HP, k("VT_PLAYER_HEALTH"));
        mem.pokeI32(HP + k("HEALTH_HP"), hp);
        mem.pokeI32(HP + k("HEALTH_MAX"), 900);
        mem.pokeI32(HP + k("HEALTH_UNIT"), 100);
    }

    /** The player: behaviour, entity at (x, 2, z) with world and components, AI services with
     *  the health service, and an inventory holding a florin item. */
    void player(float x, float z, int hp, int florins) {
        health(hp);
        mem.pokeI32(BHV, k("VT_BHV_ASSASSIN"));
        mem.pokeI32(BHV + k("BHV_ENTITY"), ENT);
        mem.pokeI32(BHV + k("BHV_AI"), AI);
        mem.pokeI32(BHV + 0x40, INV);
        mem.pokeI32(BHV + 0x44, 1 << 16);
        mem.pokeI32(INV, ITEM);
        mem.pokeI32(ITEM + k("INV_TYPE"), k("FLORIN_TYPE"));
        mem.pokeI32(ITEM + k("INV_VALUE"), florins);
        pos(x, 2f, z);
        mem.pokeI32(ENT + k("ENT_WORLD"), WORLD);
        mem.pokeI32(ENT + k("ENT_COMPONENTS"), COMPS);
        mem.pokeI32(ENT + k("ENT_COMPONENTS") + 4, 1 << 16);
        mem.pokeI32(COMPS, BHV);
        mem.pokeI32(AI + k("AI_SERVICES"), SERVICES);
        mem.pokeI32(AI + k("AI_SERVICES") + 4, 1 << 16);
        mem.pokeI32(SERVICES, HP);
    }

    void pos(float x, float y, float z) {
        mem.pokeF32(ENT + k("ENT_POS"), x);
        mem.pokeF32(ENT + k("ENT_POS") + 4, y);
        mem.pokeF32(ENT + k("ENT_POS") + 8, z);
    }

    String posNow() {
        int p = ENT + k("ENT_POS");
        return Float.intBitsToFloat((int) mem.peekI32(p)) + " " + Float.intBitsToFloat((int) mem.peekI32(p + 4))
                + " " + Float.intBitsToFloat((int) mem.peekI32(p + 8));
    }

    int hp() {
        return (int) mem.peekI32(HP + k("HEALTH_HP"));
    }

    int florins() {
        return (int) mem.peekI32(ITEM + k("INV_VALUE"));
    }

    View pad() {
        return (View) get(activity, "touchPad");
    }

    Ac2CheatSheet sheet() {
        return (Ac2CheatSheet) get(activity, "cheatSheet");
    }

    /** Taps the CHT chip where the touch pad draws it. */
    void tapChip() {
        touch(pad(), (float) get(pad(), "chCx"), (float) get(pad(), "chCy"), 50);
    }

    void tapRow(int row, long holdMs) {
        RectF r = ((RectF[]) get(sheet(), "hit"))[row];
        touch(sheet(), r.centerX(), r.centerY(), holdMs);
    }

    /** A finger down and up at a view's point, sent through the window like a real touch. */
    void touch(View v, float x, float y, long holdMs) {
        int[] o = new int[2];
        v.getLocationInWindow(o);
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + o[0], y + o[1], 0);
        root.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        MotionEvent up = MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x + o[0], y + o[1], 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** The captions a view draws, one per run of glyphs on a baseline, each led by its
     *  colour as #AARRGGBB. */
    static List<String> drawn(View v) {
        List<String> runs = new ArrayList<>();
        float[] last = {Float.NaN, 0f};
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String t, int s, int e, float x, float y, Paint p) {
                String col = String.format("#%08X ", p.getColor());
                int n = runs.size() - 1;
                if (n >= 0 && y == last[0] && x > last[1] && runs.get(n).startsWith(col))
                    runs.set(n, runs.get(n) + t.substring(s, e));
                else
                    runs.add(col + t.substring(s, e));
                last[0] = y;
                last[1] = x;
            }
        };
        v.draw(c);
        return runs;
    }

    String sheetText() {
        idle();
        return String.join("\n", drawn(sheet()));
    }

    void waitSheet(String text) {
        waitFor("sheet showing " + text, () -> sheetText().contains(text));
    }

    void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        resetProcessState();
        play();
    }

    /** The chip opens the sheet in game, Back closes it, the chip lights while a toggle is on. */
    @Test
    public void chipOpensSheetAndLightsWhileAToggleIsOn() throws Exception {
        play();
        assertTrue(drawn(pad()).contains("#FFF4F1EC CHT"));
        tapChip();
        assertEquals(View.VISIBLE, sheet().getVisibility());
        String t = sheetText();
        assertTrue(t, t.contains("GUEST MEMORY ATTACHED \u00b7 IMAGE 00400000"));
        assertTrue(t, t.contains("GOD MODE") && t.contains("FLORINS") && t.contains("MARK SPOT")
                && t.contains("GO TO SPOT") && t.contains("CLOSE"));
        tapRow(GOD, 50);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, sheet().getVisibility());
        assertTrue(drawn(pad()).contains("#FFFFFFFF CHT"));
    }

    /** GOD MODE holds health at its maximum while on, leaves it when off, and stays on
     *  into the next launch. */
    @Test
    public void godModeHoldsHealthAndPersists() throws Exception {
        play();
        player(30f, 40f, 50, 0);
        tapChip();
        tapRow(GOD, 50);
        waitFor("health at max", () -> hp() == 900);
        mem.pokeI32(HP + k("HEALTH_HP"), 10);
        waitFor("health held", () -> hp() == 900);
        waitSheet("900 @");
        tapRow(GOD, 50);
        mem.pokeI32(HP + k("HEALTH_HP"), 10);
        waitSheet("10 @");
        assertEquals(10, hp());
        tapRow(GOD, 50);
        restart();
        player(30f, 40f, 50, 0);
        waitFor("health held after restart", () -> hp() == 900);
    }

    /** FLORINS holds the purse at 999999. */
    @Test
    public void florinsHeldAt999999() throws Exception {
        play();
        player(30f, 40f, 50, 120);
        tapChip();
        tapRow(MONEY, 50);
        waitFor("florins set", () -> florins() == 999999);
        mem.pokeI32(ITEM + k("INV_VALUE"), 5);
        waitFor("florins held", () -> florins() == 999999);
        waitSheet("999999 @");
    }

    /** GO before a mark asks for one; MARK SPOT saves the position, which survives a
     *  restart, and GO TO SPOT writes it back. */
    @Test
    public void markSpotAndGoBack() throws Exception {
        play();
        tapChip();
        tapRow(GO, 50);
        waitSheet("MARK A SPOT FIRST");
        player(30f, 40f, 50, 0);
        waitSheet("50 @");
        tapRow(MARK, 50);
        waitSheet("SPOT SAVED");
        restart();
        player(-75.5f, 12f, 50, 0);
        tapChip();
        waitSheet("50 @");
        tapRow(GO, 50);
        waitFor("player back at the spot", () -> posNow().equals("30.0 2.0 40.0"));
        waitSheet("THERE");
    }

    /** With no player in memory the toggles wait and write nothing; a long press dumps
     *  what was found. */
    @Test
    public void withoutPlayerTogglesWaitAndLongPressDumps() throws Exception {
        play();
        health(50);
        tapChip();
        tapRow(GOD, 50);
        tapRow(MONEY, 50);
        waitFor("both rows waiting", () -> sheetText().split("WAITING FOR GAME", -1).length == 3);
        tapRow(MARK, 600);
        waitSheet("NO POSITION YET");
        assertEquals(50, hp());
        player(30f, 40f, 50, 120);
        waitFor("florins held", () -> florins() == 999999);
        tapRow(MONEY, 600);
        waitSheet("LOGGED");
        assertTrue(ShadowLog.getLogsForTag("Ac2Cheats").stream()
                .anyMatch(l -> l.msg.equals(String.format("florins object %08x value 999999", ITEM))));
    }
}
