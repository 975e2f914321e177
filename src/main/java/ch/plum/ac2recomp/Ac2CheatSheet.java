package ch.plum.ac2recomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.Locale;

/**
 * In-game cheat overlay over {@link Ac2Cheats}, drawn in the touch pad's
 * look. One chamfered plate per cheat with its state, live value and
 * status; a tap uses the cheat, a long press dumps what was resolved for
 * it, CLOSE leaves.
 */
final class Ac2CheatSheet extends View {

    /** Same design space as the touch pad: the scale is height / DH. */
    private static final float DH = 1220f;

    // The touch pad's palette.
    private static final int TEXT       = 0xFFF4F1EC;
    private static final int PAPER_DIM  = 0xFFCAC6C1;
    private static final int RED_BRIGHT = 0xFFBE443C;
    private static final int RED_MID    = 0xFF8A2D23;
    private static final int RED_DEEP   = 0xFF5F2019;
    private static final int RED_LABEL  = 0xFFFFFFFF;  // white label on red bg

    private final Ac2Cheats cheats;
    private final Runnable  onClose;
    private final Paint     fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint     line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint     text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface  cond = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private final Path      path = new Path();

    private float s = 1f;
    // Row plates in device px, one per cheat, in list order; set on size change.
    private RectF[] hit = new RectF[0];
    private final RectF closeHit = new RectF();

    // The row under the finger (-1 none), and whether its long press already fired.
    private int     downRow = -1;
    private boolean downClose, longFired;

    private final Runnable longPress = this::longPress;

    Ac2CheatSheet(Context c, Ac2Cheats cheats, Runnable onClose) {
        super(c);
        this.cheats = cheats;
        this.onClose = onClose;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        text.setTypeface(cond);
        text.setTextAlign(Paint.Align.CENTER);
        setHapticFeedbackEnabled(true);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        s = h / DH;
        // A panel up to 1500 units wide, centred; CLOSE sits at its top right and the rows share
        // the height below the header, at most 196 units each.
        float pw = Math.min(w - s * 120f, s * 1500f);
        float x0 = (w - pw) * .5f, x1 = x0 + pw;
        closeHit.set(x1 - s * 210f, s * 56f, x1, s * 146f);
        int n = cheats.cheats().size();
        float top = s * 236f, gap = s * 22f;
        float rh = Math.min(s * 196f, (s * (DH - 40f) - top) / Math.max(1, n) - gap);
        hit = new RectF[n];
        for (int i = 0; i < n; i++) {
            float y = top + i * (rh + gap);
            hit[i] = new RectF(x0, y, x1, y + rh);
        }
    }

    private int rowAt(float x, float y) {
        for (int i = 0; i < hit.length; i++) if (hit[i].contains(x, y)) return i;
        return -1;
    }

    // Held past the long-press timeout: dump the row's target instead of tapping it.
    private void longPress() {
        if (downRow < 0) return;
        longFired = true;
        cheats.dump(cheats.cheats().get(downRow));
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRow = rowAt(x, y);
                downClose = closeHit.contains(x, y);
                longFired = false;
                if (downRow >= 0) postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the row drops the press and its long press.
                if (downRow >= 0 && rowAt(x, y) != downRow) {
                    removeCallbacks(longPress);
                    downRow = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (downClose && closeHit.contains(x, y)) {
                    onClose.run();
                } else if (downRow >= 0 && !longFired && rowAt(x, y) == downRow) {
                    cheats.tap(cheats.cheats().get(downRow));
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                downRow = -1;
                downClose = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                downRow = -1;
                downClose = false;
                invalidate();
                break;
        }
        // The sheet covers the game: no touch goes through it.
        return true;
    }

    // --------------------------------------------------------------
    // DRAW
    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xE6090807);   // the game dimmed behind
        float x0 = hit.length > 0 ? hit[0].left : s * 60f;
        text.setTextSize(s * 60f);
        text.setColor(TEXT);
        drawTracked(c, "CHEATS", x0, s * 124f, s * 6f, 0f);
        // Memory line: attached with the guest image base, or not yet.
        boolean mem = cheats.hasMemory();
        text.setTextSize(s * 28f);
        text.setColor(mem ? PAPER_DIM : RED_BRIGHT);
        drawTracked(c, mem ? String.format(Locale.US, "GUEST MEMORY ATTACHED \u00b7 IMAGE %08X",
                cheats.imageBase()) : "NO GUEST MEMORY", x0, s * 186f, s * 2.4f, 0f);
        closeChip(c);
        List<Ac2Cheats.Cheat> list = cheats.cheats();
        for (int i = 0; i < hit.length && i < list.size(); i++) row(c, list.get(i), hit[i], i == downRow);
    }

    // One cheat: label and note on the left; state chip, live value and status on the right.
    private void row(Canvas c, Ac2Cheats.Cheat ch, RectF q, boolean pressed) {
        boolean toggle = ch.action == Ac2Cheats.ACT_TOGGLE;
        boolean on = toggle && ch.on;
        path.reset();
        chamfer(path, q.left, q.top, q.right, q.bottom, Math.min(s * 22f, q.height() * .3f));
        if (on || pressed) {
            fill.setShader(new LinearGradient(0f, q.top, 0f, q.bottom,
                new int[] { RED_DEEP, RED_MID }, null, Shader.TileMode.CLAMP));
        } else {
            fill.setShader(null);
            fill.setColor(0xE61A1614);
        }
        c.drawPath(path, fill);
        fill.setShader(null);
        // Failed rows (target not resolved) get a heavier red edge.
        line.setStrokeWidth(Math.max(1.2f, (ch.failed ? 3.2f : 1.4f) * s));
        line.setColor(ch.failed ? RED_BRIGHT : 0xCCE9E5DE);
        c.drawPath(path, line);

        float pad = s * 36f, top = q.centerY() - s * 4f, bottom = q.centerY() + s * 42f;
        // GO stays dimmed until a spot has been marked.
        boolean dim = ch.action == Ac2Cheats.ACT_GO && !cheats.hasSpot();
        text.setTextSize(s * 48f);
        text.setColor(on ? RED_LABEL : dim ? PAPER_DIM : TEXT);
        drawTracked(c, ch.label, q.left + pad, top, s * 3f, 0f);
        text.setTextSize(s * 26f);
        text.setColor(on ? RED_LABEL : PAPER_DIM);
        drawTracked(c, ch.note, q.left + pad, bottom, s * 2f, 0f);

        float right = q.right - pad;
        if (toggle) right = stateChip(c, on, right, top - s * 12f) - s * 24f;
        long live = ch.live;
        if (live != Long.MIN_VALUE) {
            text.setTextSize(s * 34f);
            text.setColor(on ? RED_LABEL : TEXT);
            drawTracked(c, ch.abs != 0 ? String.format(Locale.US, "%d @%08X", live, ch.abs)
                    : Long.toString(live), right, top, s * 2f, 1f);
        }
        // A failed row without a status of its own is waiting for the game to make its target.
        String st = ch.status;
        if (st.isEmpty() && ch.failed) st = "WAITING FOR GAME";
        if (!st.isEmpty()) {
            text.setTextSize(s * 28f);
            text.setColor(on ? RED_LABEL : ch.failed ? RED_BRIGHT : TEXT);
            drawTracked(c, st, q.right - pad, bottom, s * 2.2f, 1f);
        }
    }

    // ON/OFF chip right-aligned at right, centred on cy; returns its left edge.
    private float stateChip(Canvas c, boolean on, float right, float cy) {
        float w = s * 124f, h = s * 60f;
        path.reset();
        chamfer(path, right - w, cy - h * .5f, right, cy + h * .5f, s * 14f);
        fill.setColor(on ? RED_BRIGHT : 0x8C090807);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1.1f, 1.3f * s));
        line.setColor(on ? 0xE6F4F1EC : 0x80F4F1EC);
        c.drawPath(path, line);
        text.setTextSize(s * 30f);
        text.setColor(on ? RED_LABEL : TEXT);
        drawTracked(c, on ? "ON" : "OFF", right - w * .5f, cy + s * 11f, s * 2.4f, .5f);
        return right - w;
    }

    private void closeChip(Canvas c) {
        RectF q = closeHit;
        path.reset();
        chamfer(path, q.left, q.top, q.right, q.bottom, s * 16f);
        fill.setShader(null);
        fill.setColor(downClose ? RED_MID : 0x8C090807);
        c.drawPath(path, fill);
        line.setStrokeWidth(Math.max(1.2f, 1.4f * s));
        line.setColor(0x80F4F1EC);
        c.drawPath(path, line);
        text.setTextSize(s * 32f);
        text.setColor(downClose ? RED_LABEL : TEXT);
        drawTracked(c, "CLOSE", q.centerX(), q.centerY() + s * 11f, s * 2.4f, .5f);
    }

    /**
     * Letter-spaced caption. anchor places x: 0 at its left edge, .5 at its centre, 1 at its
     * right edge. Text align is CENTER, so each glyph is drawn at its own centre.
     */
    private void drawTracked(Canvas c, String t, float x, float baseline, float track, float anchor) {
        float w = 0f;
        for (int i = 0; i < t.length(); i++) w += text.measureText(t, i, i + 1) + (i > 0 ? track : 0f);
        x -= w * anchor;
        for (int i = 0; i < t.length(); i++) {
            float g = text.measureText(t, i, i + 1);
            c.drawText(t, i, i + 1, x + g * .5f, baseline, text);
            x += g + track;
        }
    }

    /** Rectangle with all four corners cut by c. */
    private static void chamfer(Path out, float x0, float y0, float x1, float y1, float c) {
        out.moveTo(x0 + c, y0); out.lineTo(x1 - c, y0); out.lineTo(x1, y0 + c);
        out.lineTo(x1, y1 - c); out.lineTo(x1 - c, y1); out.lineTo(x0 + c, y1);
        out.lineTo(x0, y1 - c); out.lineTo(x0, y0 + c); out.close();
    }
}
