/*
 * Memory cheats poll guest memory from a daemon worker thread about every 100 ms, plus the time
 * each tick takes. The worker finds the player's behaviour object by scanning for its vtable word,
 * follows fixed offsets to the entity, AI, human and health objects, and walks outward from the
 * player to find the florin inventory item. Each tick it re-resolves when due, handles mark, go
 * and probe requests that the UI thread raises through volatile flags, then rewrites hit points or
 * florins for toggles that are on. It publishes the live values on each Cheat and calls the
 * listener. Toggle states and the marked spot are kept in SharedPreferences and read back in the
 * constructor.
 */
package ch.plum.ac2recomp;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Memory cheats for the running game: resolves the player's objects in guest
// memory and rewrites the held values on every tick.
final class Ac2Cheats {
    private static final String TAG = "Ac2Cheats";

    /**
     * The kind selects tickHealth or tickMoney for a toggle, and -1 marks cheats that have no
     * memory target.
     */
    static final int KIND_HEALTH = 0;
    static final int KIND_MONEY = 1;
    /**
     * The action decides what tap and dump do: TOGGLE flips the cheat on or off, while MARK and GO
     * only raise a request for the worker.
     */
    static final int ACT_TOGGLE = 0, ACT_MARK = 1, ACT_GO = 2;

    // game object layout
    private static final int VT_PLAYER_HEALTH = 0x01e0c1a8; // vtable of the player's health service
    private static final int VT_BHV_ASSASSIN  = 0x01e07898; // vtable of the player's assassin behaviour
    /**
     * The position is three floats x, y, z at +0, +4 and +8 from this offset.
     */
    private static final int ENT_POS        = 0x40;
    /**
     * A non-pointer word here makes playerStill and resolve treat the entity as not live.
     */
    private static final int ENT_WORLD      = 108;
    private static final int ENT_COMPONENTS = 0x74;
    /**
     * Offsets inside the behaviour object of the pointers to its entity, AI and human objects.
     */
    private static final int BHV_ENTITY = 8, BHV_AI = 16, BHV_HUMAN = 24;
    private static final int AI_SERVICES = 0x30;
    /**
     * HEALTH_MAX is what god mode copies into HEALTH_HP, while HEALTH_UNIT is only logged.
     */
    private static final int HEALTH_HP = 0x58, HEALTH_MAX = 0x5c, HEALTH_UNIT = 0x64;
    /**
     * An inventory item holds its type word at +8 and its value at +16, and florins are the items
     * of type 1.
     */
    private static final int FLORIN_TYPE = 1, INV_TYPE = 8, INV_VALUE = 16;

    /**
     * While a player is known the pointers are re-resolved every second, and while none is found
     * the search is retried every three seconds.
     */
    private static final int RESOLVE_MS = 1000;
    private static final int RESOLVE_RETRY_MS = 3000;
    /**
     * The money search keeps at most 400 queued objects, and with depth 3 only objects at depths 0
     * and 1 add children.
     */
    private static final int BFS_MAX = 400, BFS_DEPTH = 3;
    /**
     * Array scans stop after 512 elements, and each element is a 4-byte guest pointer.
     */
    private static final int ARR_MAX = 512, ARR_STRIDE = 4;
    private static final int TICK_MS = 100;

    private static final String PREF_SPOT = "cheat2_spot";
    /**
     * Prefixed to the cheat id, e.g. "cheat2_on_god".
     */
    private static final String PREF_ON = "cheat2_on_";

    interface Listener { void onCheats(); }

    static final class Cheat {
        final String id, label, note;
        final int action;
        final int kind;
        /**
         * tickMoney writes this value every tick while the toggle is on, and tickHealth writes the
         * pool maximum instead.
         */
        final int hold;
        volatile boolean on;
        // resolved target address
        volatile int abs;
        /**
         * This is the last value read back at the target, and Long.MIN_VALUE means there is no
         * target.
         */
        volatile long live = Long.MIN_VALUE;
        volatile String status = "";
        /**
         * Set by the tick methods when the target address is unknown, and cleared on a tap or once
         * the target is found.
         */
        volatile boolean failed;

        Cheat(String id, String label, String note, int action, int kind, int hold) {
            this.id = id; this.label = label; this.note = note;
            this.action = action; this.kind = kind; this.hold = hold;
        }
    }

    private final Ac2Mem mem = new Ac2Mem();
    private final Listener listener;
    private final SharedPreferences prefs;
    /**
     * Filled only in the constructor here, so the worker and the UI thread iterate it without
     * locking.
     */
    private final List<Cheat> cheats = new ArrayList<>();

    private volatile boolean running;
    private Thread worker;

    // resolved pointers, guest addresses, 0 while unknown; volatile, as dump() reads them on the
    // UI thread
    private volatile int player;
    private volatile int entity;
    private volatile int health;   // health service of the ai object
    private volatile int ai;
    private volatile int human;
    private volatile int florins;
    /**
     * Read and written only by the worker thread, which is why it needs no volatile.
     */
    private long nextResolve;

    /**
     * The worker clears each flag before acting on it, so a tap that arrives during handling is
     * served on the next tick.
     */
    private volatile boolean markRequested, goRequested;
    /**
     * This field is always replaced with a new array and never changed in place, so readers on
     * either thread see a consistent triple.
     */
    private volatile float[] spot;
    /**
     * Zero means no move is in progress, and any other value is the deadline for rewriting the
     * spot each tick.
     */
    private long goUntil;

    Ac2Cheats(SharedPreferences prefs, Listener listener) {
        this.prefs = prefs;
        this.listener = listener;

        cheats.add(new Cheat("god", "GOD MODE", "HEALTH HELD AT THE POOL MAXIMUM", ACT_TOGGLE, KIND_HEALTH, 900));
        cheats.add(new Cheat("money", "FLORINS", "HELD AT 999999", ACT_TOGGLE, KIND_MONEY, 999999));
        cheats.add(new Cheat("mark", "MARK SPOT", "TAP TO REMEMBER THIS POSITION", ACT_MARK, -1, 0));
        cheats.add(new Cheat("go", "GO TO SPOT", "TAP TO STAND THERE AGAIN", ACT_GO, -1, 0));

        String s = prefs.getString(PREF_SPOT, "");
        if (!s.isEmpty()) {
            // The spot is stored as "x y z" and split on whitespace or commas, so "12.50 3.00
            // -7.25" gives three floats. Fewer than three parts, or a bad number, leaves spot
            // null.
            String[] t = s.trim().split("[\\s,]+");
            if (t.length >= 3) {
                try { spot = new float[]{Float.parseFloat(t[0]), Float.parseFloat(t[1]), Float.parseFloat(t[2])}; }
                catch (NumberFormatException ignored) {}
            }
        }
        for (Cheat c : cheats) {
            // Only toggles are persisted, because mark and go have no lasting state.
            if (c.action == ACT_TOGGLE) c.on = prefs.getBoolean(PREF_ON + c.id, false);
        }
    }

    List<Cheat> cheats() { return cheats; }
    boolean hasMemory() { return mem.ready(); }
    int imageBase() { return mem.imageBase(); }
    boolean hasSpot() { return spot != null; }

    /**
     * This reports a toggle that is switched on even when its target has not been resolved.
     */
    boolean active() {
        for (Cheat c : cheats) if (c.action == ACT_TOGGLE && c.on) return true;
        return false;
    }

    void attach() { mem.open(); }

    /**
     * The running check prevents a second worker, and the daemon flag keeps the thread from
     * holding the process open.
     */
    void start() {
        if (running) return;
        running = true;
        worker = new Thread(this::loop, "ac2-cheat");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Clearing running ends the loop at its next check, and the interrupt wakes a sleeping loop or
     * probe so it returns at once.
     */
    void stop() {
        running = false;
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    // ---- input from the UI thread ------------------------------------

    void tap(Cheat c) {
        // Mark only raises a flag, because the worker reads the position and saves it.
        if (c.action == ACT_MARK) { markRequested = true; return; }
        if (c.action == ACT_GO) {
            if (spot == null) { c.status = "MARK A SPOT FIRST"; return; }
            goRequested = true;
            return;
        }
        // Clearing failed and status hides stale text until the next tick refills them.
        c.on = !c.on;
        c.failed = false;
        c.status = "";
        prefs.edit().putBoolean(PREF_ON + c.id, c.on).apply();
    }

    // Write the resolved target to logcat.
    void dump(Cheat c) {
        // For mark and go, this logs the position and a 0x90-byte hex dump of the entity.
        if (c.action == ACT_MARK || c.action == ACT_GO) {
            float[] p = pos();
            if (p == null) c.status = "NO POSITION YET";
            else {
                Log.i(TAG, String.format("spot %.2f %.2f %.2f", p[0], p[1], p[2]));
                blob("entity", entity, 0x90);
                c.status = "LOGGED";
            }
            return;
        }
        if (!resolved(c)) { c.status = "WAITING FOR GAME"; return; }
        if (c.kind == KIND_HEALTH) {
            Log.i(TAG, String.format("health object %08x hp %d max %d per bar %d",
                    health, i32at(health + HEALTH_HP), i32at(health + HEALTH_MAX),
                    i32at(health + HEALTH_UNIT)));
            // the worker thread then logs which words of the resolved objects change
            probeRequested = true;
            c.status = "WATCHING";
        } else {
            Log.i(TAG, String.format("florins object %08x value %d", florins, i32at(florins + INV_VALUE)));
            c.status = "LOGGED";
        }
    }

    private boolean resolved(Cheat c) {
        if (!mem.ready()) return false;
        // Money is checked again in memory through moneyStill, but health only needs a nonzero
        // address.
        return c.kind == KIND_MONEY ? moneyStill(florins) : health != 0;
    }

    // ---- worker ------------------------------------------------------

    private void loop() {
        while (running) {
            // Catching Throwable keeps a single failed tick from ending the thread.
            try { tick(); } catch (Throwable t) { Log.w(TAG, "tick: " + t); }
            try { Thread.sleep(TICK_MS); } catch (InterruptedException e) { return; }
        }
    }

    private void tick() {
        // The listener is still called when memory cannot be opened, so the UI can show that
        // state.
        if (!mem.open()) { listener.onCheats(); return; }
        long now = System.currentTimeMillis();

        // Re-resolve on a timer, and at once when the player object has gone stale.
        if (player == 0) {
            if (now >= nextResolve) { resolve(); nextResolve = now + RESOLVE_RETRY_MS; }
        } else if (now >= nextResolve || !playerStill(player)) {
            resolve();
            nextResolve = now + RESOLVE_MS;
        }

        if (probeRequested) {
            probeRequested = false;
            // probe blocks this tick for up to PROBE_MS, so nothing is rewritten and the listener
            // is not called until it returns.
            probe();
        }

        if (markRequested) {
            markRequested = false;
            float[] p = pos();
            Cheat m = byId("mark");
            if (p != null) {
                spot = p;
                // Locale.US keeps '.' as the decimal point, which Float.parseFloat in the
                // constructor needs.
                String v = String.format(Locale.US, "%.2f %.2f %.2f", p[0], p[1], p[2]);
                prefs.edit().putString(PREF_SPOT, v).apply();
                if (m != null) m.status = "SPOT SAVED";
                Log.i(TAG, "spot saved at " + v);
            } else if (m != null) m.status = "NO POSITION YET";
        }
        if (goRequested) {
            goRequested = false;
            // For 1500 ms, about 15 ticks, the spot is written back every tick.
            goUntil = System.currentTimeMillis() + 1500;
        }
        if (goUntil != 0) {
            Cheat g = byId("go");
            if (System.currentTimeMillis() < goUntil && spot != null) {
                writePos(spot);
                if (g != null) g.status = "MOVING";
            } else {
                goUntil = 0;
                // Once the deadline passes, goUntil goes back to 0 and the status turns into
                // THERE.
                if (g != null) g.status = spot == null ? "" : "THERE";
            }
        }

        // Toggles that are off are still visited, so their live values and resolution state stay
        // current.
        for (Cheat c : cheats) {
            if (c.action != ACT_TOGGLE) continue;
            if (c.kind == KIND_HEALTH) tickHealth(c);
            else tickMoney(c);
        }
        listener.onCheats();
    }

    // Snapshot each resolved block, then for PROBE_MS log every 32-bit word
    // that changes.
    private static final int PROBE_MS = 12000;
    /**
     * 0x140 bytes, i.e. 80 words, per block.
     */
    private static final int PROBE_LEN = 0x140;

    private volatile boolean probeRequested;

    /**
     * Blocks that are not pointers or can't be read are left out. The rest are read again every 60
     * ms, and last is updated even after 400 lines have been logged, so each change is measured
     * against the newest value.
     */
    private void probe() {
        String[] names = {"player", "entity", "ai", "human", "health"};
        int[] addr = {player, entity, ai, human, health};
        byte[][] last = new byte[addr.length][];
        byte[][] now = new byte[addr.length][];
        int active = 0;
        for (int i = 0; i < addr.length; i++) {
            if (!guestPointer(addr[i])) continue;
            byte[] b = new byte[PROBE_LEN];
            byte[] c = new byte[PROBE_LEN];
            if (mem.read(addr[i], b, PROBE_LEN) != PROBE_LEN) {
                Log.i(TAG, "probe: " + names[i] + " unreadable");
                continue;
            }
            last[i] = b;
            now[i] = c;
            active++;
        }
        if (active == 0) { Log.i(TAG, "probe: nothing resolved"); return; }
        Log.i(TAG, String.format("probe: %d blocks, %d ms", active, PROBE_MS));
        long end = System.currentTimeMillis() + PROBE_MS;
        int logged = 0;
        while (running && System.currentTimeMillis() < end) {
            for (int i = 0; i < addr.length; i++) {
                if (last[i] == null) continue;
                if (mem.read(addr[i], now[i], PROBE_LEN) != PROBE_LEN) continue;
                for (int o = 0; o < PROBE_LEN; o += 4) {
                    int a = rd(last[i], o);
                    int b = rd(now[i], o);
                    if (a == b) continue;
                    if (logged < 400) {
                        Log.i(TAG, String.format("  %s+%03x %d -> %d", names[i], o, a, b));
                        logged++;
                    }
                    wr(last[i], o, b);
                }
            }
            try { Thread.sleep(60); } catch (InterruptedException e) { return; }
        }
        Log.i(TAG, "probe: done, " + logged + " changes");
    }

    private static int rd(byte[] b, int o) {
        // Little-endian: the bytes 78 56 34 12 give 0x12345678, and wr is the inverse.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static void wr(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }

    private void tickHealth(Cheat c) {
        // If the target is unknown and the toggle is off, the status is cleared, but a status set
        // while the toggle is on stays.
        if (health == 0) { c.abs = 0; c.live = Long.MIN_VALUE; c.failed = true; if (!c.on) c.status = ""; return; }
        int addr = health + HEALTH_HP;
        c.abs = addr;
        c.failed = false;
        if (c.on) {
            int max = i32at(health + HEALTH_MAX);
            // A max of zero or below, or -1 from a failed read, is not written.
            if (max > 0) mem.pokeI32(addr, max);
        }
        c.live = i32at(addr);
    }

    private void tickMoney(Cheat c) {
        if (florins == 0) { c.abs = 0; c.live = Long.MIN_VALUE; c.failed = true; if (!c.on) c.status = ""; return; }
        int addr = florins + INV_VALUE;
        c.abs = addr;
        c.failed = false;
        if (c.on) mem.pokeI32(addr, c.hold);
        c.live = i32at(addr);
    }

    private Cheat byId(String id) {
        for (Cheat c : cheats) if (c.id.equals(id)) return c;
        return null;
    }

    // Cheap check that the resolved player still looks alive: behaviour vtable,
    // entity pointer and the entity's world pointer.
    private boolean playerStill(int obj) {
        // A vtable mismatch means the memory no longer holds the behaviour object.
        if (i32at(obj) != VT_BHV_ASSASSIN) return false;
        int e = i32at(obj + BHV_ENTITY);
        if (!guestPointer(e)) return false;
        return guestPointer(i32at(e + ENT_WORLD));
    }

    // ---- resolution --------------------------------------------------

    private void resolve() {
        player = 0;
        entity = 0;
        ai = 0;
        human = 0;
        health = 0;
        int[] matches = mem.findI32(VT_BHV_ASSASSIN, 64);
        int best = -1;
        int bestCount = -1;
        for (int beh : matches) {
            int e = i32at(beh + BHV_ENTITY);
            if (!guestPointer(e)) {
                Log.i(TAG, String.format(" cand %08x no entity", beh));
                continue;
            }
            int wld = i32at(e + ENT_WORLD);
            if (!guestPointer(wld)) continue;
            // Only x and z are checked here, and y may be anything.
            float x = f32at(e + ENT_POS);
            float z = f32at(e + ENT_POS + 8);
            if (!isCoord(x) || !isCoord(z)) continue;
            // entities at the origin are not the player
            if (Math.hypot(x, z) < 1.0) continue;
            int[] comps = array(e + ENT_COMPONENTS);
            if (comps == null) continue;
            int count = comps[1];
            // the behaviour must be listed among its own entity's components;
            // the candidate with the most components wins
            if (!contains(comps[0], count, beh) || count <= bestCount) continue;
            best = beh;
            bestCount = count;
        }
        // bestCount, not best, tells if one was found: best may lie at 0x80000000 or above.
        if (bestCount < 0) return;
        player = best;
        entity = i32at(player + BHV_ENTITY);
        ai = i32at(player + BHV_AI);
        human = i32at(player + BHV_HUMAN);
        // health is one of the ai object's services
        health = findService(ai, VT_PLAYER_HEALTH);

        // The breadth-first search runs only when the old item no longer looks like florins.
        if (!moneyStill(florins)) florins = findMoney();
        if (player != loggedPlayer) {
            loggedPlayer = player;
            Log.i(TAG, String.format("player %08x entity %08x ai %08x health %08x florins %08x comps %d",
                    player, entity, ai, health, florins, bestCount));
        }
    }

    // logged once per player object so the log shows what was found
    private int loggedPlayer;

    // Returns the first service of the owner whose vtable is vt, or 0.
    private int findService(int ai, int vt) {
        // This returns the first match, and scans at most ARR_MAX services.
        if (!guestPointer(ai)) return 0;
        int[] a = array(ai + AI_SERVICES);
        if (a == null) return 0;
        int data = a[0];
        int n = Math.min(a[1], ARR_MAX);
        for (int i = 0; i < n; i++) {
            int p = i32at(data + i * ARR_STRIDE);
            if (guestPointer(p) && i32at(p) == vt) return p;
        }
        return 0;
    }

    // Breadth-first walk from the player object for an inventory array that
    // holds a florin item.
    private int findMoney() {
        int[] queue = new int[BFS_MAX];
        int[] depth = new int[BFS_MAX];
        int head = 0, tail = 0;
        queue[tail] = player;
        depth[tail++] = 0;
        while (head < tail) {
            int obj = queue[head];
            int d = depth[head++];
            // The 65 words from +0 to +0x100 of each object are each tried as an inventory array.
            for (int off = 0; off <= 0x100; off += 4) {
                int p = containerAt(obj, off, FLORIN_TYPE);
                if (p != 0) {
                    Log.i(TAG, String.format("florins: obj %08x +0x%02x = %d", obj, off, i32at(p + INV_VALUE)));
                    return p;
                }
            }
            // Objects at the last depth are searched but add no children.
            if (d + 1 >= BFS_DEPTH) continue;
            for (int off = 0; off <= 0x100 && tail < BFS_MAX; off += 4) {
                int p = i32at(obj + off);
                // seen covers every queued object, processed or not, so cycles and shared objects
                // are visited once.
                if (!guestPointer(p) || seen(queue, tail, p)) continue;
                queue[tail] = p;
                depth[tail++] = d + 1;
            }
        }
        return 0;
    }

    private static boolean seen(int[] queue, int count, int p) {
        for (int i = 0; i < count; i++) if (queue[i] == p) return true;
        return false;
    }

    // An array only counts if EVERY element is shaped like an inventory item
    // (type, value); returns the item of the wanted type, or 0.
    private int containerAt(int obj, int off, int wantType) {
        // With several florin items the last one is returned, because hit is overwritten.
        int[] a = array(obj + off);
        if (a == null) return 0;
        int count = a[1];
        // Counts outside 1..64 are rejected before any element is read.
        if (count < 1 || count > 64) return 0;
        int hit = 0;
        for (int i = 0; i < count; i++) {
            int it = i32at(a[0] + i * ARR_STRIDE);
            if (!guestPointer(it)) return 0;
            int t = i32at(it + INV_TYPE);
            int v = i32at(it + INV_VALUE);
            if (t < 0 || t > 0x40 || v < 0 || v > 20_000_000) return 0;
            if (t == wantType) hit = it;
        }
        return hit;
    }

    private boolean moneyStill(int item) {
        // This re-checks the pointer, the type and the value range, so an item that was freed or
        // reused is dropped.
        if (!guestPointer(item)) return false;
        if (i32at(item + INV_TYPE) != FLORIN_TYPE) return false;
        int v = i32at(item + INV_VALUE);
        return v >= 0 && v <= 20_000_000;
    }

    // ---- guest arrays ------------------------------------------------

    // {data, count}: the count sits in bits 16..29 of the second word
    private int[] array(int objAddr) {
        long d = mem.peekI32(objAddr);
        long p = mem.peekI32(objAddr + 4);
        // peekI32 signals an unreadable word with Ac2Mem.FAIL, so either half failing means no
        // array.
        if (d == Ac2Mem.FAIL || p == Ac2Mem.FAIL) return null;
        int data = (int) d;
        if (!guestPointer(data)) return null;
        // A second word of 0x00050000 gives a count of 5, and the top bits are masked, so
        // 0xC0030000 gives 3.
        int count = (int) ((p >>> 16) & 0x3fff);
        return new int[]{data, count};
    }

    private boolean contains(int dataAddr, int count, int value) {
        // The element count is capped at ARR_MAX, because a bogus count could otherwise scan far.
        int n = Math.min(count, ARR_MAX);
        for (int i = 0; i < n; i++) {
            if (i32at(dataAddr + i * ARR_STRIDE) == value) return true;
        }
        return false;
    }

    // ---- position ----------------------------------------------------

    private float[] pos() {
        // This needs both pointers, and returns null until resolve has succeeded.
        if (player == 0 || entity == 0) return null;
        float x = f32at(entity + ENT_POS);
        float y = f32at(entity + ENT_POS + 4);
        float z = f32at(entity + ENT_POS + 8);
        if (!isCoord(x) || !isCoord(y) || !isCoord(z)) return null;
        // an entity at exactly 0,0,0 has not been placed yet
        if (x == 0f && y == 0f && z == 0f) return null;
        return new float[]{x, y, z};
    }

    // Writes the entity's world position directly.
    private void writePos(float[] p) {
        if (entity == 0) return;
        // The three floats are written as separate pokes.
        mem.pokeF32(entity + ENT_POS, p[0]);
        mem.pokeF32(entity + ENT_POS + 4, p[1]);
        mem.pokeF32(entity + ENT_POS + 8, p[2]);
    }

    private static boolean isCoord(float v) {
        // Values of one million or more in magnitude are treated as garbage.
        return !Float.isNaN(v) && !Float.isInfinite(v) && Math.abs(v) < 1_000_000f;
    }

    private static boolean guestPointer(int v) {
        // Compared as unsigned, so -1 from a failed i32at (0xffffffff) is rejected, as are the
        // lowest 4 KiB and the top 64 KiB.
        long u = v & 0xffffffffL;
        return u >= 0x1000 && u < 0xffff0000L;
    }

    private int i32at(int addr) {
        long v = mem.peekI32(addr);
        // A failed read gives -1, which cannot be told apart from a real -1 in memory.
        return v == Ac2Mem.FAIL ? -1 : (int) v;
    }

    private float f32at(int addr) {
        long v = mem.peekI32(addr);
        // NaN so the coordinate checks reject unreadable memory
        return v == Ac2Mem.FAIL ? Float.NaN : Float.intBitsToFloat((int) v);
    }

    private void blob(String tag, int addr, int len) {
        byte[] buf = new byte[len];
        if (mem.read(addr, buf, len) != len) { Log.i(TAG, "  blob " + Integer.toHexString(addr) + " unreadable"); return; }
        // Each row holds up to 32 bytes as little-endian words, so 0x90 bytes gives four full rows
        // and one row of four words.
        for (int i = 0; i < len; i += 32) {
            StringBuilder sb = new StringBuilder(String.format("  %08x:", addr + i));
            for (int j = 0; j < 32 && i + j < len; j += 4) {
                sb.append(String.format(" %08x", (buf[i + j] & 0xff) | (buf[i + j + 1] & 0xff) << 8
                        | (buf[i + j + 2] & 0xff) << 16 | (buf[i + j + 3] & 0xff) << 24));
            }
            Log.i(TAG, sb.toString());
        }
    }
}
