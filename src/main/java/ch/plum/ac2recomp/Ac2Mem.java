/*
 * Finds a guest memory arena inside the current process and reads, writes and scans it through
 * /proc/self/mem. open() first scans /proc/self/maps for an aligned arena whose PE header sits
 * IMAGE_BASE_FALLBACK bytes in. Failing that, it locates the PE image mapping directly and derives
 * the base from it, then reads the real image base from the PE optional header. Guest addresses
 * are 32-bit values widened unsigned and added to arenaBase. All file I/O is serialized on ioLock
 * because seeks and transfers share one file position. The search methods walk guestWindows() in
 * 64 KiB chunks, each read first as one block.
 */
package ch.plum.ac2recomp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Guest memory reader/writer.
 *
 *  Opens /proc/self/mem and reads/writes guest memory directly.  Guest
 *  addresses are offsets from the arena base; the guest PE image is
 *  expected IMAGE_BASE_FALLBACK bytes into the arena. */
final class Ac2Mem {
    private static final String TAG = "Ac2Mem";
    static final int  IMAGE_BASE_FALLBACK = 0x00400000;          // guest-PE fallback if header parse fails
    /**
     * 2 MiB step between arena base candidates.
     */
    private static final long ARENA_ALIGN = 2L << 20;            // candidate arena alignment
    /**
     * 64 MiB; readMaps drops anything smaller.
     */
    private static final long ARENA_MIN   = 64L << 20;           // smaller mappings are not the arena

    /**
     * peekI32 returns a signed int widened to long, so this sentinel lies outside every value a
     * successful read can give.
     */
    static final long FAIL = Long.MIN_VALUE;

    private RandomAccessFile memFile;
    /**
     * Stays -1 until open() succeeds; ready() needs it positive.
     */
    private long arenaBase = -1;
    private int imageBase = IMAGE_BASE_FALLBACK;
    /**
     * Shared four-byte buffer for peekI32 and pokeI32, touched only while holding ioLock.
     */
    private final byte[] scratch = new byte[4];
    private final Object ioLock = new Object();

    boolean ready() { return memFile != null && arenaBase > 0; }
    int imageBase() { return imageBase; }

    // -- init / discovery -------------------------------------------------

    boolean open() {
        synchronized (ioLock) {
            // Repeated calls return at once after success; a file opened during a failed attempt
            // is kept, so a retry only redoes discovery.
            if (ready()) return true;
            if (memFile == null) {
                try { memFile = new RandomAccessFile("/proc/self/mem", "rw"); }
                catch (Throwable t) { Log.w(TAG, "no /proc/self/mem: " + t); return false; }
            }
            long base = scanMaps();
            if (base <= 0) {
                long imgHost = findImage();
                // A fixed offset turns the image address into an arena base, e.g. an image at
                // 0x7f00400000 gives base 0x7f00000000.
                if (imgHost > 0) base = imgHost - IMAGE_BASE_FALLBACK;
            }
            if (base <= 0) return false;
            arenaBase = base;
            // Must follow the assignment above, since readImageBase returns the fallback while
            // arenaBase is not positive.
            imageBase = readImageBase();
            Log.i(TAG, String.format("arena %x imageBase %08x", arenaBase, imageBase));
            return true;
        }
    }

    /** Find the guest arena by parsing /proc/self/maps.  For each large
     *  mapping, tries ARENA_ALIGN-aligned candidates starting one step below
     *  its rounded-down start, looking for a PE header IMAGE_BASE_FALLBACK
     *  bytes into the candidate; stops once candidate + 32 MiB passes the
     *  mapping's end. */
    private long scanMaps() {
        List<long[]> regions = new ArrayList<>();
        if (!readMaps(regions)) return -1;
        for (long[] r : regions) {
            // E.g. a mapping at 0x7f12345000 rounds down to 0x7f12200000, so scanning starts one
            // step lower at 0x7f12000000.
            long begRounded = r[0] & ~(ARENA_ALIGN - 1);
            long off = begRounded > ARENA_ALIGN ? begRounded - ARENA_ALIGN : 0;
            // The right side simplifies to off + 32 MiB <= end, so a candidate needs at least 32
            // MiB of the mapping above it.
            while (off < r[1] && off + (36L << 20) <= r[1] + IMAGE_BASE_FALLBACK) {
                if (verify(off)) return off;
                off += ARENA_ALIGN;
            }
        }
        return -1;
    }

    private boolean readMaps(List<long[]> out) {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                int sp = ln.indexOf(' ');
                int dash = ln.indexOf('-');
                // The character after the first space is the first permission flag; '-' there
                // means the mapping is not readable, so it is skipped along with malformed lines.
                if (sp <= 0 || dash <= 0 || dash > sp || sp + 1 >= ln.length()
                        || ln.charAt(sp + 1) == '-') continue;
                try {
                    long b = Long.parseLong(ln.substring(0, dash), 16);
                    long e = Long.parseLong(ln.substring(dash + 1, sp), 16);
                    // Only mappings of at least ARENA_MIN bytes are kept as regions.
                    if (e - b < ARENA_MIN) continue;      // skip small mappings
                    out.add(new long[]{b, e});
                } catch (NumberFormatException ignore) {}
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "maps: " + t);
            return false;
        }
    }

    /** Find the first /proc/self/maps mapping of at least 4 MiB that starts
     *  with a 32-bit i386 PE header. */
    private long findImage() {
        List<long[]> regions = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                int sp = ln.indexOf(' ');
                int dash = ln.indexOf('-');
                if (sp <= 0 || dash <= 0 || dash > sp || sp + 1 >= ln.length()
                        || ln.charAt(sp + 1) == '-') continue;
                try {
                    long b = Long.parseLong(ln.substring(0, dash), 16);
                    long e = Long.parseLong(ln.substring(dash + 1, sp), 16);
                    // Reuses the 4 MiB fallback value as a size threshold.
                    if (e - b < IMAGE_BASE_FALLBACK) continue;
                    regions.add(new long[]{b, e});
                } catch (NumberFormatException ignore) {}
            }
        } catch (Throwable t) { Log.w(TAG, "findImage maps: " + t); return -1; }

        // isPe caps e_lfanew at 0x300, so every byte it checks, up to e_lfanew + 25, stays inside
        // these 1024 bytes.
        byte[] head = new byte[1024];
        for (long[] r : regions) {
            if (!readAt(r[0], head, 0, head.length)) continue;
            if (!isPe(head)) continue;
            Log.i(TAG, String.format("image @ %x mapping %x..%x", r[0], r[0], r[1]));
            return r[0];
        }
        return -1;
    }

    /** Checks MZ sig, sane e_lfanew, PE sig, machine i386, 1..96 sections
     *  and a PE32 optional header magic. */
    private static boolean isPe(byte[] h) {
        if (h[0] != 'M' || h[1] != 'Z') return false;
        int elfanew = u32(h, 60);
        if (elfanew < 0x40 || elfanew > 0x300) return false;
        if (h[elfanew + 0] != 'P' || h[elfanew + 1] != 'E'
                || h[elfanew + 2] != 0 || h[elfanew + 3] != 0) return false;
        // Machine field 0x014C, stored little-endian.
        if ((h[elfanew + 4] & 0xFF) != 0x4C || (h[elfanew + 5] & 0xFF) != 0x01) return false;
        int nSec = (h[elfanew + 6] & 0xFF) | ((h[elfanew + 7] & 0xFF) << 8);
        if (nSec < 1 || nSec > 96) return false;
        // Optional header starts after the 4-byte signature and 20-byte file header; 0x10B is the
        // PE32 magic.
        return (h[elfanew + 24] & 0xFF) == 0x0B && (h[elfanew + 25] & 0xFF) == 0x01;
    }

    private boolean verify(long off) {
        long imgHost = off + IMAGE_BASE_FALLBACK;
        byte[] b = new byte[4];
        if (!readAt(imgHost, b, 0, 2)) return false;
        if (b[0] != 'M' || b[1] != 'Z') return false;
        if (!readAt(imgHost + 0x3C, b, 0, 4)) return false;
        int elfanew = u32(b, 0);
        // Reads straight from memory rather than a fixed buffer, so a wider e_lfanew range than
        // isPe's is accepted.
        if (elfanew < 0x40 || elfanew > 0x1000) return false;
        if (!readAt(imgHost + elfanew, b, 0, 4)) return false;
        return b[0] == 'P' && b[1] == 'E' && b[2] == 0 && b[3] == 0;
    }

    private int readImageBase() {
        if (arenaBase <= 0) return IMAGE_BASE_FALLBACK;
        long imgHost = arenaBase + IMAGE_BASE_FALLBACK;
        byte[] b = new byte[4];
        if (!readAt(imgHost + 0x3C, b, 0, 4)) return IMAGE_BASE_FALLBACK;
        int elfanew = u32(b, 0);
        // Optional header at e_lfanew + 24; ImageBase lies 28 bytes into a PE32 optional header.
        if (!readAt(imgHost + elfanew + 24 + 28, b, 0, 4)) return IMAGE_BASE_FALLBACK;
        int ib = u32(b, 0);
        // Values at or below 0x10000 give way to the fallback.
        return ib > 0x10000 ? ib : IMAGE_BASE_FALLBACK;
    }

    // -- read/write -------------------------------------------------------

    long peekI32(int va) {
        if (!ready()) return FAIL;
        synchronized (ioLock) {
            // Masking keeps addresses such as 0x80000000 positive, landing 2 GiB above arenaBase
            // rather than below it.
            if (!readAt(arenaBase + (va & 0xFFFFFFFFL), scratch, 0, 4)) return FAIL;
            // A stored 0xFFFFFFFF comes back as -1, not FAIL.
            return u32(scratch, 0);
        }
    }

    boolean pokeI32(int va, int dword) {
        if (!ready()) return false;
        synchronized (ioLock) {
            // Bytes go out little-endian, the same order u32 reads them in.
            scratch[0] = (byte) dword;
            scratch[1] = (byte) (dword >>> 8);
            scratch[2] = (byte) (dword >>> 16);
            scratch[3] = (byte) (dword >>> 24);
            return writeAt(arenaBase + (va & 0xFFFFFFFFL), scratch, 0, 4);
        }
    }

    boolean pokeF32(int va, float v) { return pokeI32(va, Float.floatToRawIntBits(v)); }

    /**
     * Fills buf from index 0 and returns n on success, -1 on any failure or bad length.
     */
    int read(int va, byte[] buf, int n) {
        if (!ready() || n <= 0 || n > buf.length) return -1;
        return readAt(arenaBase + (va & 0xFFFFFFFFL), buf, 0, n) ? n : -1;
    }

    /** Guest address ranges covered by host mappings, sorted by start. */
    List<long[]> guestWindows() {
        List<long[]> out = new ArrayList<>();
        if (!ready()) return out;
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                int sp = ln.indexOf(' '), dash = ln.indexOf('-');
                if (sp <= 0 || dash <= 0 || dash > sp
                        || (sp + 1 < ln.length() && ln.charAt(sp + 1) == '-')) continue;
                long b, e;
                try {
                    b = Long.parseLong(ln.substring(0, dash), 16);
                    e = Long.parseLong(ln.substring(dash + 1, sp), 16);
                } catch (NumberFormatException ignore) { continue; }
                long g0 = Math.max(b, arenaBase);
                // Clips each mapping to the 4 GiB guest range; a mapping wholly outside it gives
                // g1 below g0 and is dropped by the size test.
                long g1 = Math.min(e, arenaBase + 0x100000000L) - 4;
                // Stored as guest offsets; windows of 4096 bytes or less are left out.
                if (g1 - g0 > 4096) out.add(new long[]{g0 - arenaBase, g1 - arenaBase});
            }
        } catch (Throwable t) { Log.w(TAG, "guestWindows: " + t); }
        java.util.Collections.sort(out, (a, b) -> Long.compare(a[0], b[0]));
        return out;
    }

    int[] findI32(int value, int cap) {
        if (!ready() || cap <= 0) return new int[0];
        // Starts with at most 256 slots and doubles on demand, never past cap.
        int[] out = new int[Math.min(cap, 256)];
        int n = 0;
        byte[] buf = new byte[65536 + 4];
        for (long[] w : guestWindows()) {
            for (long va = w[0]; va < w[1]; va += 65536) {
                int take = (int) Math.min(buf.length, w[1] - va);
                // A chunk that cannot be read whole is skipped entirely, so its matches are lost
                // rather than partly reported.
                int got = read((int) va, buf, take);
                if (got != take) continue;
                // Only dwords starting inside the current 64 KiB are tested; with the 4-byte step
                // they never straddle the next chunk.
                int lim = (int) Math.min(65536, w[1] - va);
                for (int i = 0; i + 4 <= lim; i += 4) if (u32(buf, i) == value) {
                    if (n == out.length) {
                        if (n >= cap) return Arrays.copyOf(out, n);
                        out = Arrays.copyOf(out, Math.min(cap, n * 2));
                    }
                    // Window offset plus index is the guest address, narrowed back to 32 bits.
                    out[n++] = (int) va + i;
                    if (n >= cap) return Arrays.copyOf(out, n);
                }
            }
        }
        return Arrays.copyOf(out, n);
    }

    HashMap<Integer, Integer> findAny(int[] values, int maxValues) {
        HashMap<Integer, Integer> out = new HashMap<>();
        if (!ready() || values.length == 0) return out;
        // Duplicate values collapse in the set, so each distinct value is reported at most once.
        Set<Integer> want = new HashSet<>(values.length * 2);
        for (int v : values) want.add(v);
        byte[] buf = new byte[65536 + 4];
        for (long[] w : guestWindows()) {
            for (long va = w[0]; va < w[1]; va += 65536) {
                int take = (int) Math.min(buf.length, w[1] - va);
                int got = read((int) va, buf, take);
                if (got != take) continue;
                int lim = (int) Math.min(65536, w[1] - va);
                for (int i = 0; i + 4 <= lim; i += 4) {
                    int v = u32(buf, i);
                    // Only the lowest address found for each value is kept.
                    if (want.contains(v) && !out.containsKey(v)) {
                        out.put(v, (int) va + i);
                        // The test runs after a put, so a maxValues of zero or less still returns
                        // one hit.
                        if (out.size() >= maxValues) return out;
                    }
                }
            }
        }
        return out;
    }

    int[] findVec(float x, float y, float z, int cap) {
        if (!ready() || cap <= 0) return new int[0];
        int ex = Float.floatToRawIntBits(x), ey = Float.floatToRawIntBits(y),
            ez = Float.floatToRawIntBits(z);
        // Results are capped at 64 entries even when cap is larger, by the return a few lines
        // below.
        int[] out = new int[Math.min(cap, 64)];
        int n = 0;
        byte[] buf = new byte[65536 + 12];
        for (long[] w : guestWindows()) {
            for (long va = w[0]; va < w[1]; va += 65536) {
                int take = (int) Math.min(buf.length, w[1] - va);
                int got = read((int) va, buf, take);
                if (got != take) continue;
                // Every start in the chunk is tried; a triple near its end runs into the 8 bytes
                // read past it.
                int lim = (int) Math.min(65536 + 8, w[1] - va);
                // The 4-byte step means only dword-aligned triples are found.
                for (int i = 0; i + 12 <= lim; i += 4) {
                    if (u32(buf, i) == ex && u32(buf, i+4) == ey && u32(buf, i+8) == ez) {
                        if (n == out.length) return Arrays.copyOf(out, n);
                        out[n++] = (int) va + i;
                        if (n >= cap) return Arrays.copyOf(out, n);
                    }
                }
            }
        }
        return Arrays.copyOf(out, n);
    }

    private boolean readAt(long off, byte[] buf, int o, int n) {
        synchronized (ioLock) {
            // Any failure, such as an unmapped page or end of file, yields false; callers already
            // holding ioLock re-enter the lock here.
            try { memFile.seek(off); memFile.readFully(buf, o, n); return true; }
            catch (Throwable t) { return false; }
        }
    }

    private boolean writeAt(long off, byte[] buf, int o, int n) {
        synchronized (ioLock) {
            try { memFile.seek(off); memFile.write(buf, o, n); return true; }
            catch (Throwable t) { return false; }
        }
    }

    /**
     * Little-endian assembly; the top byte sets the sign of the int.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o+1] & 0xFF) << 8)
             | ((b[o+2] & 0xFF) << 16) | ((b[o+3] & 0xFF) << 24);
    }
}
