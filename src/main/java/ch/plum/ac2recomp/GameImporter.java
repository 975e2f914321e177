package ch.plum.ac2recomp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the user's game files into the app's game folder, from a folder
 * picked with ACTION_OPEN_DOCUMENT_TREE or from a zip, and tells whether
 * the game is there.
 *
 * Imports run on a worker thread; progress goes to the listener, and
 * cancel() stops the running import at the next block.
 */
final class GameImporter {

    interface Progress { void onProgress(String file, long done, long total, long bytesPerSecond); }

    static final class Result {
        final boolean ok;
        final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    private static final String EXE = "AssassinsCreedIIGame.exe";
    /** Written after a good import; refreshLauncher trusts it instead of hashing. */
    private static final String MARKER = ".import-ok";
    /** At most this often a progress report, besides one per file. */
    private static final long REPORT_NS = 200_000_000L;

    private final ContentResolver resolver;
    private final File gameDir;
    private final Progress progress;
    private volatile boolean cancelled;
    private final byte[] buf = new byte[1 << 20];
    /* done: bytes read (of the files, or of the zip); written: bytes written */
    private long done, total, written, t0, lastReport;
    /* the file being written, and the executable if this import wrote it */
    private File current, exe;

    /** One file below the picked folder. */
    private static final class Doc {
        final String id, path;
        final long size;
        Doc(String id, String path, long size) { this.id = id; this.path = path; this.size = size; }
    }

    GameImporter(ContentResolver resolver, File gameDir, Progress progress) {
        this.resolver = resolver;
        this.gameDir = gameDir;
        this.progress = progress;
    }

    /** Copies every file below the picked folder into the game folder,
     *  with its path relative to that folder. The sizes are summed first. */
    Result importTree(Uri tree) {
        try {
            begin(0);
            List<Doc> docs = new ArrayList<>();
            total = list(tree, DocumentsContract.getTreeDocumentId(tree), "", docs);
            for (Doc d : docs) {
                report(d.path, true);
                File out = new File(gameDir, d.path);
                out.getParentFile().mkdirs();
                try (InputStream in = resolver.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
                    if (in == null) throw new IOException("cannot open " + d.path);
                    copy(new Counting(in), out, d.path);
                }
            }
            return finish(docs.size());
        } catch (Exception e) {
            return failed(e);
        }
    }

    /** Unpacks a zip into the game folder; size is the zip's length, or
     *  -1 when unknown. A zip with the game under one top folder lands
     *  with that folder's contents at the game folder's root. */
    Result importZip(Uri zip, long size) {
        try {
            begin(size);
            String top = null;
            boolean oneTop = true, exeUnderTop = false;
            int n = 0;
            try (InputStream raw = resolver.openInputStream(zip)) {
                if (raw == null) throw new IOException("cannot open " + zip);
                ZipInputStream zin = new ZipInputStream(new Counting(raw));
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    String name = e.getName();
                    File out = new File(gameDir, name);
                    if (!inside(out))
                        throw new IOException("zip entry outside the game folder: " + name);
                    int slash = name.indexOf('/');
                    if (slash < 0) {
                        oneTop = false;
                    } else {
                        String first = name.substring(0, slash);
                        if (top == null) top = first;
                        else if (!top.equals(first)) oneTop = false;
                        if (name.equals(first + "/" + EXE)) exeUnderTop = true;
                    }
                    if (e.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    report(name, true);
                    out.getParentFile().mkdirs();
                    copy(zin, out, name);
                    n++;
                }
            }
            if (oneTop && exeUnderTop) {
                /* renamed first, so a child named like the top folder can move up */
                File moved = new File(gameDir, ".import-top");
                if (!new File(gameDir, top).renameTo(moved))
                    throw new IOException("cannot move " + top + " up");
                moveInto(moved, gameDir);
                moved.delete();
            }
            return finish(n);
        } catch (Exception e) {
            return failed(e);
        }
    }

    /** Stops the running import; it returns a failed Result that says so. */
    void cancel() {
        cancelled = true;
    }

    /** The game is present: the executable and at least one .forge data
     *  file anywhere below the game folder. */
    static boolean installed(File gameDir) {
        return new File(gameDir, EXE).isFile() && hasForge(gameDir);
    }

    /** SHA-256 of a file, lowercase hex. */
    static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[1 << 16];
            int k;
            while ((k = in.read(b)) > 0)
                md.update(b, 0, k);
        }
        StringBuilder s = new StringBuilder(64);
        for (byte x : md.digest())
            s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }

    /* ---------------- internals ---------------- */

    /** An import starts: no marker survives it unless it succeeds. */
    private void begin(long total) {
        gameDir.mkdirs();
        new File(gameDir, MARKER).delete();
        this.total = total;
        done = written = 0;
        current = exe = null;
        t0 = System.nanoTime();
        lastReport = 0;
    }

    /** Lists the files below a folder into out; returns their summed size. */
    private long list(Uri tree, String docId, String rel, List<Doc> out) throws IOException {
        long sum = 0;
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor c = resolver.query(kids, new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE},
                null, null, null)) {
            if (c == null) throw new IOException("cannot list " + (rel.isEmpty() ? "the folder" : rel));
            while (c.moveToNext()) {
                if (cancelled) throw new IOException("cancelled");
                String path = rel + c.getString(1);
                if (Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    sum += list(tree, c.getString(0), path + "/", out);
                } else {
                    long size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(new Doc(c.getString(0), path, size));
                    sum += size;
                }
            }
        }
        // still counting: a total of 0
        progress.onProgress(rel, 0, 0, 0);
        return sum;
    }

    private void copy(InputStream in, File out, String name) throws IOException {
        current = out;
        if (out.getName().equals(EXE)) exe = out;
        try (FileOutputStream fo = new FileOutputStream(out)) {
            int k;
            while ((k = in.read(buf)) > 0) {
                if (cancelled) throw new IOException("cancelled");
                fo.write(buf, 0, k);
                written += k;
                report(name, false);
            }
        }
        if (cancelled) throw new IOException("cancelled");
        current = null;
    }

    private void report(String file, boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastReport < REPORT_NS) return;
        lastReport = now;
        long ns = Math.max(1, now - t0);
        progress.onProgress(file, done, total, (long) (done * 1e9 / ns));
    }

    /** The import went through: it counts only when the game is installed. */
    private Result finish(int files) throws IOException {
        if (!new File(gameDir, EXE).isFile())
            return new Result(false, "Import failed: no " + EXE + " in the imported files");
        if (!hasForge(gameDir))
            return new Result(false, "Import failed: no .forge data files in the imported files");
        new FileOutputStream(new File(gameDir, MARKER)).close();
        return new Result(true, String.format(Locale.US, "Import done: %d files, %.2f GB",
                files, written / 1e9));
    }

    /** What is left of a cancelled or failed import never counts as installed. */
    private Result failed(Exception e) {
        if (current != null) current.delete();
        if (exe != null) exe.delete();
        if (cancelled)
            return new Result(false, "Import cancelled");
        android.util.Log.e(MainActivity.TAG, "game import failed", e);
        return new Result(false, "Import failed: " + e.getMessage());
    }

    /** True when f resolves to a location below the game folder. */
    private boolean inside(File f) throws IOException {
        String b = gameDir.getCanonicalPath();
        if (!b.endsWith(File.separator))
            b += File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    /** Moves src's children into dst, merging folders that exist in both. */
    private static void moveInto(File src, File dst) throws IOException {
        File[] l = src.listFiles();
        if (l == null) return;
        for (File c : l) {
            File to = new File(dst, c.getName());
            if (c.isDirectory() && to.isDirectory()) {
                moveInto(c, to);
                c.delete();
            } else {
                if (to.exists()) Ac2Drivers.deleteTree(to);
                if (!c.renameTo(to)) throw new IOException("cannot move " + c.getName());
            }
        }
    }

    private static boolean hasForge(File dir) {
        File[] l = dir.listFiles();
        if (l != null)
            for (File f : l)
                if (f.isDirectory() ? hasForge(f) : f.getName().endsWith(".forge"))
                    return true;
        return false;
    }

    /** Counts the bytes read into done. */
    private final class Counting extends FilterInputStream {
        Counting(InputStream in) { super(in); }

        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) done++;
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            int k = super.read(b, off, len);
            if (k > 0) done += k;
            return k;
        }
    }
}
