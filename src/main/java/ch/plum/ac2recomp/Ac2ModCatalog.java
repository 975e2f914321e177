package ch.plum.ac2recomp;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The installed mods of one user profile.
 *
 *   <user>/mods/<id>/          one folder per mod, laid out like the game folder
 *   <user>/mods/catalog.json   name, Nexus mod id, enabled flag; array order is load order
 *   <user>/mods/deployed.json  what the last deploy put into the overlay
 *   <user>/overlay/            the enabled mods merged in order, laid out like the
 *                              game folder (a later mod wins on the same path)
 *   <user>/downloads/          archives the Nexus hub downloads
 *
 * A .zip is unpacked into its mod folder; any other file is a one-file mod.
 */
final class Ac2ModCatalog {

    private static final String TAG = "Ac2ModCatalog";

    static final class Mod {
        final String id;
        final String name;
        /** Nexus mod id, or -1 for a mod not from Nexus. */
        final int nexusId;
        boolean enabled;
        Mod(String id, String name, int nexusId, boolean enabled) {
            this.id = id; this.name = name; this.nexusId = nexusId; this.enabled = enabled;
        }
    }

    private final File userDir;
    private final File modsDir;
    private final File catalogFile;
    private final File recordFile;
    private final List<Mod> mods = new ArrayList<>();
    /** What a failed deploy could not reach: not retried until the mods change,
     *  so startGame goes on without it instead of deploying in a loop. */
    private List<String> failedPlan;

    Ac2ModCatalog(File userDir) {
        this.userDir = userDir;
        modsDir = new File(userDir, "mods");
        catalogFile = new File(modsDir, "catalog.json");
        recordFile = new File(modsDir, "deployed.json");
        load();
    }

    File getDownloadsDir() { return new File(userDir, "downloads"); }

    private File overlayDir() { return new File(userDir, "overlay"); }

    /** The installed mods in load order. */
    synchronized List<Mod> list() { return new ArrayList<>(mods); }

    synchronized int activeModCount() {
        int n = 0;
        for (Mod m : mods) if (m.enabled) n++;
        return n;
    }

    /** Bytes the mod takes in its folder. */
    long sizeOf(Mod m) {
        File d = new File(modsDir, m.id);
        return d.isDirectory() ? MainActivity.dirSize(d) : 0;
    }

    synchronized void setEnabled(String id, boolean on) {
        for (Mod m : mods)
            if (m.id.equals(id)) m.enabled = on;
        save();
    }

    synchronized void remove(String id) {
        for (int i = 0; i < mods.size(); i++)
            if (mods.get(i).id.equals(id)) {
                mods.remove(i);
                Ac2Drivers.deleteTree(new File(modsDir, id));
                break;
            }
        save();
    }

    /** Adds a mod from a local file: a .zip is unpacked, a folder copied,
     *  anything else becomes a one-file mod. Without a name the file's name
     *  without its extension is used. The new mod is enabled and goes last. */
    synchronized void importLocalFile(File src, String name, int sourceModId) throws IOException {
        String fileName = src.getName();
        if (name == null) {
            int dot = fileName.lastIndexOf('.');
            name = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        File dir = new File(modsDir, freeId(slug(name)));
        if (!dir.mkdirs())
            throw new IOException("cannot create " + dir);
        try {
            if (src.isDirectory())
                copyTree(src, dir);
            else if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip"))
                unzip(src, dir);
            else
                copyFile(src, new File(dir, fileName));
            // A zip that yields nothing (not a zip, or only unsafe entries) adds no mod.
            if (countFiles(dir) == 0)
                throw new IOException("no files in " + fileName);
        } catch (IOException e) {
            Ac2Drivers.deleteTree(dir);
            throw e;
        }
        mods.add(new Mod(dir.getName(), name, sourceModId, true));
        save();
        Log.i(TAG, "imported " + fileName + " as " + dir.getName());
    }

    /** Rebuilds the overlay from the enabled mods, in order, and records it. */
    synchronized void deploy() throws IOException {
        List<String> plan = plan();
        File ov = overlayDir();
        Ac2Drivers.deleteTree(ov);
        for (Mod m : mods)
            if (m.enabled)
                copyTree(new File(modsDir, m.id), ov);
        JSONArray rec = new JSONArray();
        for (String s : plan) rec.put(s);
        writeText(recordFile, rec.toString());
        Log.i(TAG, "deployed " + activeModCount() + " mods into " + ov);
    }

    /** True when the enabled mods' files differ from what the last deploy recorded. */
    synchronized boolean needsDeploy() {
        List<String> plan = plan();
        if (plan.equals(failedPlan))
            return false;
        List<String> done = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(readText(recordFile));
            for (int i = 0; i < a.length(); i++) done.add(a.getString(i));
        } catch (IOException | JSONException e) {
            // no record yet: only an empty plan counts as deployed
        }
        return !plan.equals(done);
    }

    /** Deploys when needed; a failure is logged, the game starts without it. */
    synchronized void ensureDeployedQuiet() {
        try {
            if (needsDeploy())
                deploy();
        } catch (Exception e) {
            Log.e(TAG, "mod deploy failed", e);
            failedPlan = plan();
        }
    }

    /** "12.3 MB" style size for the download progress and the mod list. */
    static String formatBytes(long n) {
        if (n < 1000) return n + " B";
        if (n < 1000L * 1000) return String.format(Locale.US, "%.1f KB", n / 1e3);
        if (n < 1000L * 1000 * 1000) return String.format(Locale.US, "%.1f MB", n / 1e6);
        return String.format(Locale.US, "%.2f GB", n / 1e9);
    }

    // ------------------------------------------------------------ internals

    /** One line per file a deploy would copy: mod, path, size, time. */
    private List<String> plan() {
        List<String> out = new ArrayList<>();
        for (Mod m : mods)
            if (m.enabled)
                listFiles(new File(modsDir, m.id), m.id + "/", out);
        return out;
    }

    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        java.util.Arrays.sort(kids);
        for (File f : kids) {
            if (f.isDirectory())
                listFiles(f, prefix + f.getName() + "/", out);
            else
                out.add(prefix + f.getName() + ":" + f.length() + ":" + f.lastModified());
        }
    }

    private void load() {
        if (!catalogFile.isFile()) return;
        try {
            JSONArray a = new JSONObject(readText(catalogFile)).getJSONArray("mods");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                mods.add(new Mod(o.getString("id"), o.optString("name", o.getString("id")),
                        o.optInt("nexus", -1), o.optBoolean("enabled", true)));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read " + catalogFile, e);
        }
    }

    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (Mod m : mods)
                a.put(new JSONObject().put("id", m.id).put("name", m.name)
                        .put("nexus", m.nexusId).put("enabled", m.enabled));
            writeText(catalogFile, new JSONObject().put("v", 1).put("mods", a).toString(1));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot write " + catalogFile, e);
        }
    }

    /** A folder name from the mod name, made as driver ids are. */
    private static String slug(String name) {
        String s = Ac2Drivers.slugOf(name);
        return s.isEmpty() ? "mod" : s;
    }

    /** A folder name from the mod name, made unique among the mods. */
    private String freeId(String slug) {
        String id = slug;
        for (int n = 2; new File(modsDir, id).exists(); n++)
            id = slug + "_" + n;
        return id;
    }

    /** Unpacks a zip into dst; entries that would land outside dst are skipped. */
    private static void unzip(File zip, File dst) throws IOException {
        String base = dst.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dst, e.getName().replace('\\', '/'));
                if (!out.getCanonicalPath().startsWith(base)) {
                    Log.w(TAG, "skipping " + e.getName() + ": outside the mod folder");
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    copy(zin, fo);
                }
            }
        }
    }

    private static void copyTree(File src, File dst) throws IOException {
        File[] kids = src.listFiles();
        if (kids == null) return;
        dst.mkdirs();
        for (File f : kids) {
            if (f.isDirectory())
                copyTree(f, new File(dst, f.getName()));
            else
                copyFile(f, new File(dst, f.getName()));
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream fo = new FileOutputStream(dst)) {
            copy(in, fo);
        }
    }

    private static void copy(InputStream in, FileOutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    private static int countFiles(File dir) {
        List<String> l = new ArrayList<>();
        listFiles(dir, "", l);
        return l.size();
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    private static void writeText(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
