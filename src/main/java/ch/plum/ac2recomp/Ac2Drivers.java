package ch.plum.ac2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds user-installed GPU drivers for the Vulkan path.
 *
 * Each driver lives in its own folder:
 *   files/drivers/<id>/
 *
 * Two formats are accepted on import:
 *   - a driver pack: a .zip whose contents include a Vulkan .so. Contents are
 *     unpacked as-is.
 *   - a bare .so, imported as a one-file driver.
 */
final class Ac2Drivers {

    private static final String TAG = "Ac2Drivers";
    static final String PREF = "driver_custom";
    private static final long MAX_DRIVER_BYTES = 512L << 20;
    private static final int EM_AARCH64 = 0xB7;
    private static final String NAME_FILE = ".packname";

    // .so files that can sit beside the real Vulkan library in a pack but are
    // never the driver itself. We exclude them and cross-check the survivor
    // against its ELF machine type.
    private static final String[] NOT_THE_DRIVER = {
            "libhook", "libadrenotools", "libglesv2", "libegl", "libglesv1"
    };

    static final class Entry {
        final String id;
        /** Human-readable pack name — read from the pack's .packname file when
         *  present, otherwise the folder name. This is what the picker shows. */
        final String name;
        final File dir;
        final String lib;
        Entry(String id, String name, File dir, String lib) {
            this.id = id; this.name = name; this.dir = dir; this.lib = lib;
        }
    }

    private final File root;

    Ac2Drivers(File filesDir) {
        root = new File(filesDir, "drivers");
    }

    private File root() {
        // A failed mkdirs is only logged. listFiles then returns null and list() returns nothing.
        if (!root.exists() && !root.mkdirs()) {
            Log.w(TAG, "cannot create " + root);
        }
        return root;
    }

    /** All usable installed drivers. */
    List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        File[] dirs = root().listFiles();
        if (dirs == null) return out;
        // Case-insensitive ordering keeps the picker order independent of the file system's
        // listing order.
        Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            File lib = pickLib(d);
            // The id is the top-level folder, but dir is the library's own parent. That parent may
            // be a nested subfolder of the pack.
            if (lib != null) out.add(new Entry(d.getName(), packName(d), lib.getParentFile(), lib.getName()));
        }
        return out;
    }

    Entry find(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Entry e : list()) if (e.id.equals(id)) return e;
        return null;
    }

    /** The selected driver entry, or null when none or an unknown one is selected. */
    Entry selected(SharedPreferences p) {
        return find(p.getString(PREF, ""));
    }

    /** Imports a Content-Resolver URI (zip pack or bare .so). Returns the new id, or null. */
    String importUri(Context ctx, Uri uri) {
        String name = displayName(ctx, uri);
        String id = slugOf(name);
        // The slug is empty when the name has no ASCII letters or digits.
        if (id.isEmpty()) id = "driver";
        File dest = new File(root(), id);
        // Importing a file whose name gives the same slug replaces the existing driver folder.
        deleteTree(dest);
        if (!dest.mkdirs()) {
            Log.w(TAG, "cannot create " + dest);
            return null;
        }
        try {
            // Remember the pack's own name (without the .zip/.so suffix) so the
            // picker shows something readable even under a slugged folder id.
            try (FileOutputStream nf = new FileOutputStream(new File(dest, NAME_FILE))) {
                nf.write(stripExt(name).getBytes(StandardCharsets.UTF_8));
            }
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".zip")) {
                if (!unpack(ctx, uri, dest)) {
                    deleteTree(dest);
                    return null;
                }
            } else {
                // A non-.so name gets a generated name that ends in .so, so collect finds it. The
                // name also contains "vulkan", so it earns the score bonus.
                String fileName = lower.endsWith(".so")
                        ? name.replace('/', '_').replace('\\', '_')
                        : "libvulkan_" + id + ".so";
                File out = new File(dest, fileName);
                try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                     FileOutputStream fo = new FileOutputStream(out)) {
                    // A zero-byte or unopenable source counts as a failed import.
                    if (in == null || copy(in, fo) <= 0) {
                        deleteTree(dest);
                        return null;
                    }
                }
            }
            // Every import is checked here. Only arm64 ELFs survive pickLib, so a pack without one
            // is removed.
            File lib = pickLib(dest);
            if (lib == null) {
                Log.w(TAG, "no Vulkan library in " + name);
                deleteTree(dest);
                return null;
            }
            Log.i(TAG, "installed " + id + " -> " + lib.getAbsolutePath());
            return id;
        } catch (Exception e) {
            Log.e(TAG, "import failed", e);
            deleteTree(dest);
            return null;
        }
    }

    boolean remove(String id) {
        return id != null && deleteTree(new File(root(), id));
    }

    /** Reads an installed pack's display name (file contents, falling back to
     *  the folder name). Reads at most 256 bytes. */
    private static String packName(File dir) {
        File f = new File(dir, NAME_FILE);
        if (f.isFile()) {
            try {
                // The read is capped at 256 bytes, so the int cast cannot overflow.
                byte[] buf = new byte[(int) Math.min(f.length(), 256)];
                int n = 0;
                try (FileInputStream in = new FileInputStream(f)) {
                    int got;
                    while (n < buf.length && (got = in.read(buf, n, buf.length - n)) > 0) n += got;
                }
                String s = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                if (!s.isEmpty()) return s;
            } catch (Exception ignored) { /* fall through to folder name */ }
        }
        // This falls back to the slugged folder name, with underscores shown as spaces.
        return dir.getName().replace('_', ' ');
    }

    /** Display-name form of a file name: drop a trailing .zip / .so. */
    private static String stripExt(String name) {
        String low = name.toLowerCase(Locale.ROOT);
        String base = name;
        if (low.endsWith(".zip")) base = name.substring(0, name.length() - 4);
        else if (low.endsWith(".so")) base = name.substring(0, name.length() - 3);
        return base.trim();
    }

    /** Picks the Vulkan driver library inside an unpacked driver folder. */
    private static File pickLib(File root) {
        List<File> all = new ArrayList<>();
        collect(root, all, 0);
        File best = null;
        long bestScore = Long.MIN_VALUE;
        for (File f : all) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            boolean excluded = false;
            for (String bad : NOT_THE_DRIVER) {
                // The prefix test also excludes variants such as libegl_foo.so, not just the exact
                // names.
                if (n.equals(bad + ".so") || n.startsWith(bad)) { excluded = true; break; }
            }
            if (excluded) continue;
            // Machine-type sanity check: a real driver is an aarch64 ELF. This
            // rejects other builds even when they aren't on the list above.
            if (!isArm64(f)) {
                Log.w(TAG, "skipping " + f.getName() + ": not an arm64 ELF");
                continue;
            }
            long score = f.length();
            // Name bonuses of 2^40 and 2^41 dwarf any file size, since every file is capped at 512
            // MiB (2^29). A name match therefore always beats a larger unnamed file. Example: a 10
            // MB libvulkan_x.so scores 2^40 + 10 MB and wins over a 400 MB libfoo.so.
            if (n.contains("vulkan")) score += 1L << 40;
            // This ranks above the "vulkan" bonus, and the two add up. A name containing both
            // "turnip" and "vulkan" scores 3 * 2^40 plus its size.
            if (n.contains("freedreno") || n.contains("turnip") || n.contains("adreno")) score += 1L << 41;
            if (score > bestScore) { bestScore = score; best = f; }
        }
        return best;
    }

    /** True if the file has an ELF header whose machine type is aarch64. Bounded read. */
    private static boolean isArm64(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // The first 20 bytes cover the magic through e_machine. Shorter files cannot be
            // checked, so they are rejected.
            if (raf.length() < 20) return false;
            byte[] h = new byte[20];
            raf.readFully(h);
            if (h[0] != 0x7F || h[1] != 'E' || h[2] != 'L' || h[3] != 'F') return false;
            // Bytes 18–19 hold the ELF e_machine field, read here as little-endian.
            int machine = (h[18] & 0xFF) | ((h[19] & 0xFF) << 8);
            return machine == EM_AARCH64;
        } catch (Exception e) {
            return false;
        }
    }

    private static void collect(File dir, List<File> out, int depth) {
        // The depth cap bounds recursion for deeply nested packs.
        if (depth > 6) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.isDirectory()) collect(f, out, depth + 1);
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".so")) out.add(f);
        }
    }

    private static String displayName(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : "driver";
    }

    static String slugOf(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        if (s.endsWith(".so")) s = s.substring(0, s.length() - 3);
        if (s.endsWith(".zip")) s = s.substring(0, s.length() - 4);
        StringBuilder b = new StringBuilder();
        // The 40-character cap applies before underscores are collapsed, so the final slug can be
        // shorter.
        for (int i = 0; i < s.length() && b.length() < 40; i++) {
            char c = s.charAt(i);
            b.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        // Runs of underscores collapse and edge underscores go. Example: "Turnip v24.1.zip"
        // becomes "turnip_v24_1".
        return b.toString().replaceAll("_+", "_").replaceAll("^_|_$", "");
    }

    /** Unpacks a zip stream into dst, guarding against zip-slip and bombs. */
    private static boolean unpack(Context ctx, Uri uri, File dst) throws IOException {
        long total = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            while ((e = zin.getNextEntry()) != null) {
                String rel = e.getName().replace('\\', '/');
                // Empty, absolute or ".."-containing entries are skipped silently rather than
                // failing the whole pack.
                if (rel.isEmpty() || rel.startsWith("/") || rel.contains("..")) continue;
                File out = new File(dst, rel);
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) continue;
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        fo.write(buf, 0, n);
                        total += n;
                        // The limit applies to the running total across all entries. The exception
                        // reaches importUri's catch, which deletes the partial folder.
                        if (total > MAX_DRIVER_BYTES) throw new IOException("pack too large");
                    }
                }
            }
        }
        // A pack that yields no bytes at all counts as a failed import.
        return total > 0;
    }

    private static long copy(InputStream in, FileOutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
            if (total > MAX_DRIVER_BYTES) throw new IOException("driver too large");
        }
        return total;
    }

    static boolean deleteTree(File f) {
        // This returns false for a missing path, so remove() reports false for an unknown id.
        if (f == null || !f.exists()) return false;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete();
    }
}
