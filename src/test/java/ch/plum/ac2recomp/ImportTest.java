/*
 * Drives each game-import path of the launcher under Robolectric and checks what ends up in the
 * game folder. Sources are a folder or zip served by TreeProvider and chosen through the IMPORT
 * page, a zip path given in the import_zip extra, and a loopback HTTP server for import_url. Each
 * test waits on the launcher's private fields (importing, ready, detail, notice, totalBytes),
 * which it reads by reflection. It then compares the copied files byte for byte with the source
 * and checks whether the .import-ok marker is present. Latches hold a copy at a chosen point so
 * that progress and cancel can be seen while a transfer is under way.
 */
package ch.plum.ac2recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Game import: folder and zip pickers, the import_zip and import_url
 *  extras, cancel, and CHECK AGAIN. */
public class ImportTest extends AppTestBase {

    /**
     * Each test gets fresh source folders and zip files, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String EXE = "AssassinsCreedIIGame.exe", FORGE = "DataPC/DataPC.forge";

    @Test
    public void pickedFolderIsCopiedWithProgress() throws Exception {
        File src = tmp.newFolder("pc");
        writeGame(src, false);
        TreeProvider.serve(src);
        // The latch stays closed until the progress state below has been seen, and only then is it
        // opened.
        TreeProvider.gate = new CountDownLatch(1);
        launch(null);
        pick("A_FOLDER", TreeProvider.tree());
        // counted before copying, then the first file under way
        waitFor("progress", () -> (long) get(launcher(), "totalBytes") == 1024 + 4096
                && !((String) get(launcher(), "transferFile")).isEmpty());
        TreeProvider.gate.countDown();
        // Once the gate opens, the import has to run to the end before the ready detail appears.
        waitForReadyDetail();
        File g = gameDirFor(new Intent());
        assertArrayEquals(bytes(new File(src, EXE)), bytes(new File(g, EXE)));
        assertArrayEquals(bytes(new File(src, FORGE)), bytes(new File(g, FORGE)));
        // A folder import leaves the marker behind once both files are in place.
        assertTrue(new File(g, ".import-ok").isFile());
    }

    @Test
    public void pickedZipWithTopFolderLandsAtTheRoot() throws Exception {
        File src = tmp.newFolder("dl");
        // Both entries sit under the single top folder AC2/, so this zip checks that the top
        // folder is stripped on extraction.
        byte[] z = zip(game("AC2/"));
        write(new File(src, "game.zip"), z);
        TreeProvider.serve(src);
        launch(null);
        pick("A_ZIP", TreeProvider.document("game.zip"));
        waitForReadyDetail();
        File g = gameDirFor(new Intent());
        assertTrue(new File(g, EXE).isFile() && new File(g, FORGE).isFile());
        assertFalse(new File(g, "AC2").exists());
        // progress ran against the size the picker reported
        assertEquals((long) z.length, (long) get(launcher(), "totalBytes"));
    }

    /** import_zip: a flat zip installs; an entry leaving the game folder,
     *  or a zip without the executable or without .forge data, fails, and
     *  no marker survives. */
    @Test
    public void zipExtraInstallsOrFailsWithoutMarker() throws Exception {
        // Each case has its own game_dir, so files and markers from one case cannot satisfy
        // another.
        File good = launchZip("flat", zip(game("")), false);
        assertTrue(new File(good, EXE).isFile() && new File(good, ".import-ok").isFile());
        waitForReadyDetail();

        // The entry ../escape.txt would resolve to the game folder's parent, which is where the
        // assertion below looks for it.
        Object[] slip = {"../escape.txt", new byte[1], EXE, new byte[1]};
        // An old marker is planted first, so the check further down shows that a failed import
        // removes it.
        File bad = launchZip("slip", zip(slip), true);
        assertTrue(((String) get(launcher(), "notice")).contains("../escape.txt"));
        assertFalse(new File(bad.getParentFile(), "escape.txt").exists());
        assertFalse(new File(bad, ".import-ok").exists());

        // This zip has .forge data but no executable, so the notice has to name the executable and
        // the launcher must not become ready.
        File none = launchZip("nogame", zip(FORGE, new byte[8]), false);
        assertTrue(((String) get(launcher(), "notice")).contains(EXE));
        assertFalse(new File(none, ".import-ok").exists());
        assertFalse((boolean) get(launcher(), "ready"));

        File noData = launchZip("nodata", zip(EXE, new byte[8]), false);
        assertTrue(((String) get(launcher(), "notice")).contains(".forge"));
        assertFalse(new File(noData, ".import-ok").exists());
    }

    /** CANCEL while the .forge file is half copied, from a folder and from
     *  a zip: nothing is left that counts as installed, and a relaunch
     *  offers the import again. */
    @Test
    public void cancelStopsTheImport() throws Exception {
        File src = tmp.newFolder("pc");
        writeGame(src, false);
        Object[] entries = game("");
        // Index 3 holds the .forge entry's bytes; 65536 bytes of random data make this entry most
        // of the zip, so the stall at the zip's halfway byte lands inside it.
        entries[3] = new byte[1 << 16];
        new java.util.Random(1).nextBytes((byte[]) entries[3]); // does not shrink in the zip
        write(new File(src, "game.zip"), zip(entries));
        TreeProvider.serve(src);
        launch(null);
        File g = gameDirFor(new Intent());
        Uri zip = TreeProvider.document("game.zip");
        // Two cases run: a folder tree whose .forge document is the stream that stalls, and a zip
        // whose picked Uri is also the stream.
        for (Uri[] u : new Uri[][] {{TreeProvider.tree(), DocumentsContract
                .buildDocumentUriUsingTree(TreeProvider.tree(), "root/" + FORGE)}, {zip, zip}}) {
            CountDownLatch halfway = new CountDownLatch(1), gate = new CountDownLatch(1);
            byte[] b = bytes(u[1] == zip ? new File(src, "game.zip") : new File(src, FORGE));
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(u[1],
                    () -> new ByteArrayInputStream(b) { // halts halfway until the gate opens
                        @Override public synchronized int read(byte[] o, int off, int len) {
                            int half = b.length / 2;
                            // Reads are clipped at half, so some read starts exactly there. For
                            // the 4096-byte .forge file, half is 2048: a read asking for 8192
                            // bytes from 0 returns 2048, and the next read signals halfway and
                            // waits.
                            if (pos == half) {
                                halfway.countDown();
                                try {
                                    gate.await(20, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    // Returning -1 makes an interrupted reader look like the end
                                    // of the stream.
                                    return -1;
                                }
                            }
                            return super.read(o, off, pos < half ? Math.min(len, half - pos) : len);
                        }
                    });
            pick(u[0] == zip ? "A_ZIP" : "A_FOLDER", u[0]);
            assertTrue(halfway.await(20, TimeUnit.SECONDS));
            // CANCEL is tapped while the reader is stalled; the gate opens only afterwards, so the
            // copy resumes after cancel has been requested.
            tapLauncher("A_CANCEL");
            gate.countDown();
            waitFor("import ended", () -> !(boolean) get(launcher(), "importing"));
            assertEquals("Import cancelled", get(launcher(), "notice"));
            assertEquals(getStatic(Launcher.class, "PAGE_MAIN"), get(launcher(), "page"));
            assertFalse((boolean) get(launcher(), "ready"));
            for (String f : new String[] {EXE, FORGE, ".import-ok"})
                assertFalse(f, new File(g, f).exists());
            assertFalse(GameImporter.installed(g));
        }
        // A fresh activity re-reads the folder from disk, which shows that nothing left behind
        // counts as installed.
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(S.t(R.string.need_game), get(launcher(), "detail"));
    }

    @Test
    public void importUrlAutostartNeedsTheExecutableHash() throws Exception {
        File src = tmp.newFolder("web");
        writeGame(src, false);
        // The manifest lists each file's path and size, separated by a tab, and is served next to
        // the files.
        write(new File(src, "manifest.txt"), (EXE + "\t1024\n" + FORGE + "\t4096\n").getBytes());
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/game/", ex -> {
            // substring(6) drops "/game/", so /game/DataPC/DataPC.forge maps to
            // src/DataPC/DataPC.forge. A missing file gets a 404, with -1 meaning no body.
            File f = new File(src, ex.getRequestURI().getPath().substring(6));
            byte[] b = f.isFile() ? bytes(f) : null;
            ex.sendResponseHeaders(b != null ? 200 : 404, b != null ? b.length : -1);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            Intent i = new Intent().putExtra("autostart", true).putExtra("import_url",
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/game");
            File g = gameDirFor(i);
            write(new File(g, ".import-ok"), new byte[0]);  // left by an earlier import
            launch(i);
            surfaceReady();
            // the served executable is not the game's: no start, and the launcher says so
            waitFor("exe check", () -> S.t(R.string.exe_wrong).equals(get(launcher(), "detail")));
            // Both files are downloaded, yet the test executable's hash does not match, so the
            // game must not start and the earlier marker must be gone.
            assertFalse(started());
            assertFalse(new File(g, ".import-ok").exists());
            assertArrayEquals(bytes(new File(src, EXE)), bytes(new File(g, EXE)));
            assertArrayEquals(bytes(new File(src, FORGE)), bytes(new File(g, FORGE)));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void checkAgainHashesUnlessMarked() throws Exception {
        // The synthetic executable cannot pass the hash check, so without a marker CHECK AGAIN has
        // to report exe_wrong.
        launch(null);
        File g = gameDirFor(new Intent());
        writeGame(g, false);
        tapLauncher("A_CHECK");
        waitFor("exe check", () -> S.t(R.string.exe_wrong).equals(get(launcher(), "detail")));
        assertFalse((boolean) get(launcher(), "ready"));
        // With the marker present, CHECK AGAIN accepts the folder without the hash.
        write(new File(g, ".import-ok"), new byte[0]);
        tapLauncher("A_CHECK");
        waitForReadyDetail();
    }

    /* ---- helpers ---- */

    /** IMPORT, then a picker button, and the picker's answer. */
    private void pick(String button, Uri answer) {
        tapLauncher("A_IMPORT");
        tapLauncher(button);
        // This takes the picker intent the launcher started and answers it with RESULT_OK and the
        // Uri as data, as a document picker would.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(answer));
    }

    /** Launches with import_zip on a zip in its own game_dir; returns that
     *  folder once the import ended. */
    private File launchZip(String dir, byte[] zip, boolean oldMarker) throws IOException {
        // The previous activity is destroyed so that each zip case starts from a fresh launch with
        // its own extras.
        if (controller != null) controller.pause().stop().destroy();
        Intent i = new Intent().putExtra("game_dir", dir);
        File g = gameDirFor(i);
        if (oldMarker) write(new File(g, ".import-ok"), new byte[0]);
        File z = tmp.newFile(dir + ".zip");
        write(z, zip);
        launch(i.putExtra("import_zip", z.getAbsolutePath()));
        // When importing turns false, the import has ended in success, failure or cancel, and the
        // marker and notice can be checked.
        waitFor("import ended", () -> !(boolean) get(launcher(), "importing"));
        return g;
    }

    /** Ready, with the game folder's size as refreshLauncher shows it. */
    private void waitForReadyDetail() {
        // The expected text is built the same way the launcher builds it: dirSize / 1e9 gives
        // gigabytes, so the 5120-byte test game yields 5.12e-6 for ready_detail to format.
        File g = activity.gameDir();
        waitFor("ready", () -> (boolean) get(launcher(), "ready")
                && S.f(R.string.ready_detail, MainActivity.dirSize(g) / 1e9)
                        .equals(get(launcher(), "detail")));
    }

    /** The test game's files as zip entries below prefix. */
    private Object[] game(String prefix) throws IOException {
        File g = tmp.newFolder();
        writeGame(g, false);
        return new Object[] {prefix + EXE, bytes(new File(g, EXE)),
                prefix + FORGE, bytes(new File(g, FORGE))};
    }

    /**
     * Arguments alternate between an entry name and its bytes; an odd count throws on the missing
     * bytes.
     */
    private static byte[] zip(Object... nameThenBytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int k = 0; k < nameThenBytes.length; k += 2) {
                z.putNextEntry(new ZipEntry((String) nameThenBytes[k]));
                z.write((byte[]) nameThenBytes[k + 1]);
            }
        }
        return b.toByteArray();
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }
}
