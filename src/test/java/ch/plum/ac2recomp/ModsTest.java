/*
 * Exercises the mod manager end to end under Robolectric. Each test seeds mods into a catalog
 * under the app's external user folder, launches the activity through the base class, and checks
 * three things: the manager dialog's rows, the launcher's mod-count label and the deployed overlay
 * folder. Picker results are fed back with receiveResult, as a file URI for single files and as a
 * tree URI from the nested TreeProvider for folders. The helpers reach the manager's dialog and
 * row list through the activity's modManager and walk view trees by exact visible text. They
 * assume each row's first child is an info group whose first child is the name TextView.
 */
package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ModsTest extends AppTestBase {

    /** MODS lists what is installed; ADD FILE and ADD FOLDER picks become
     *  mods; the MODS button counts them; a Nexus mod opens on Nexus. */
    @Test
    public void managerListsAndAddsFileAndFolderMods() throws Exception {
        // The catalog is seeded before launch so the manager has one installed mod to list. Its
        // row subtitle is expected to show 1 B for the one-byte entry "A" and #132 for the id
        // passed here.
        new Ac2ModCatalog(userDir()).importLocalFile(
                zip("pre.zip", "DataPC/a.bin", "A"), "Essentials", 132);
        launch(null);
        tapLauncher("A_MODS");
        assertTrue(manager().isShowing());
        assertEquals(Arrays.asList("Essentials"), names());
        assertNotNull(find(row("Essentials"), "1 B  ·  Nexus #132"));

        click("+ File");
        // + File must have started a picker for a result, and its request code is what routes the
        // chosen URI back to the file-mod handler.
        ShadowActivity.IntentForResult pf = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_MOD_FILE, pf.requestCode);
        File ct = new File(tmp(), "God Mode.ct");
        AppTestBase.write(ct, "<CheatTable/>".getBytes(StandardCharsets.UTF_8));
        // The picked file comes back as a plain file URI, and the mod is expected to be named
        // after the file without its .ct extension.
        shadowOf(activity).receiveResult(pf.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(ct)));
        // The new row is awaited rather than asserted at once, since the import is not expected to
        // finish by the time receiveResult returns.
        waitFor("file mod", () -> names().contains("God Mode"));

        click("+ Folder");
        ShadowActivity.IntentForResult pd = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_MOD_FOLDER, pd.requestCode);
        File folder = new File(tmp(), "Hud Fix");
        // Five zero bytes, so the folder mod's row must read 5 B.
        AppTestBase.write(new File(folder, "DataPC/hud.bin"), new byte[5]);
        shadowOf(activity).receiveResult(pd.intent, Activity.RESULT_OK,
                new Intent().setData(TreeProvider.treeOver(folder)));
        waitFor("folder mod", () -> names().contains("Hud Fix"));
        // Here the import order and the alphabetical order of the three names coincide, so this
        // does not tell which of the two the manager sorts by.
        assertEquals(Arrays.asList("Essentials", "God Mode", "Hud Fix"), names());
        assertNotNull(find(row("Hud Fix"), "5 B"));
        // One seeded mod plus the two picked ones make the launcher count 3.
        assertTrue(launcherTexts().contains(S.f(R.string.btn_mods_active, 3)));

        // The Nexus button on a row with a Nexus id opens a second dialog, the hub, on top of the
        // manager instead of replacing it.
        find(row("Essentials"), "Nexus ▸").performClick();
        idle();
        Dialog hub = ShadowDialog.getLatestDialog();
        assertNotSame(manager(), hub);
        assertTrue(hub.isShowing());
        assertNotNull(find(hub.getWindow().getDecorView(), "Nexus Browser"));
    }

    /** Switching a mod off and on and removing one move the count, and the
     *  next PLAY redeploys just what is left. */
    @Test
    public void disableEnableRemoveFollowCountAndDeploy() throws Exception {
        // Both mods are imported and deployed before launch. Only changes made in the manager can
        // then make the next PLAY redeploy.
        Ac2ModCatalog pre = new Ac2ModCatalog(userDir());
        pre.importLocalFile(zip("alpha.zip", "DataPC/alpha.bin", "a"), null, -1);
        pre.importLocalFile(zip("beta.zip", "DataPC/beta.bin", "b"), null, -1);
        pre.deploy();
        Intent i = new Intent();
        // Game files are written for this intent before launch so PLAY can actually start the game
        // later in the test.
        writeGame(gameDirFor(i), true);
        launch(i);
        surfaceReady();
        tapLauncher("A_MODS");

        // Turning alpha off drops the count to 1, and turning it back on restores 2, so toggling
        // must update the launcher label each time.
        switchOf("alpha").performClick();
        idle();
        assertTrue(launcherTexts().contains(S.f(R.string.btn_mods_active, 1)));
        switchOf("alpha").performClick();
        idle();
        assertTrue(launcherTexts().contains(S.f(R.string.btn_mods_active, 2)));
        find(row("beta"), "Remove").performClick();
        idle();
        assertEquals(Arrays.asList("alpha"), names());
        assertTrue(launcherTexts().contains(S.f(R.string.btn_mods_active, 1)));

        click("Close");
        // The log position is marked so that only messages from this PLAY are checked.
        String m = mark();
        tapLauncher("A_PLAY");
        waitFor("game started", AppTestBase::started);
        // Exactly one overlay file shows that the removed beta was left out and the re-enabled
        // alpha was deployed.
        assertTrue(logSince(m).contains("overlay: 1 files"));
        assertTrue(new File(userDir(), "overlay/DataPC/alpha.bin").isFile());
    }

    /** PLAY with undeployed mods: the overlay is built before nativeStart,
     *  a later mod winning on the same path, and the runtime counts it. */
    @Test
    public void playDeploysChangedModsBeforeStart() throws Exception {
        Ac2ModCatalog pre = new Ac2ModCatalog(userDir());
        // first.zip brings two paths and second.zip brings one that overlaps, so the overlay holds
        // 2 distinct files, and the later import's "second" must win on shared.txt.
        pre.importLocalFile(zip("first.zip", "DataPC/shared.txt", "first", "DataPC/one.txt", "1"), null, -1);
        pre.importLocalFile(zip("second.zip", "DataPC/shared.txt", "second"), null, -1);
        String m = mark();
        launchInGame(null);
        assertTrue(logSince(m).contains("overlay: 2 files"));
        assertEquals("second", new String(Files.readAllBytes(
                new File(userDir(), "overlay/DataPC/shared.txt").toPath()), StandardCharsets.UTF_8));
        // A new catalog over the same folder must see nothing left to deploy, which shows the
        // deployed state is kept on disk and not only in the earlier object.
        assertFalse(new Ac2ModCatalog(userDir()).needsDeploy());
    }

    /** A deploy that fails (a file where a later mod needs a folder) is
     *  logged and the game starts anyway, without retrying in a loop. */
    @Test
    public void failedDeployStillStarts() throws Exception {
        Ac2ModCatalog pre = new Ac2ModCatalog(userDir());
        // file.zip puts a plain file at DataPC, so dir.zip's DataPC/x.bin has no folder to go into
        // and the deploy fails.
        pre.importLocalFile(zip("file.zip", "DataPC", "f"), null, -1);
        pre.importLocalFile(zip("dir.zip", "DataPC/x.bin", "x"), null, -1);
        launchInGame(null);
        // Reaching the started state after launchInGame shows that a failed deploy does not block
        // the game start.
        assertTrue(started());
    }

    /** import_mod installs and deploys a local zip (entries that would leave
     *  the mod folder are dropped); open_mods shows it in the manager. */
    @Test
    public void importModExtraAndOpenMods() throws Exception {
        // The second entry climbs two levels up from wherever the mod is unpacked. The test
        // expects it to be skipped while tex.bin is installed and deployed.
        File z = zip("Sharp Textures.zip", "DataPC/tex.bin", "t", "../../escape.txt", "x");
        // Both extras in one intent: the import must run before the manager opens, or the list
        // would be empty.
        launch(new Intent().putExtra("import_mod", z.getAbsolutePath())
                .putExtra("open_mods", true));
        assertTrue(manager().isShowing());
        assertEquals(Arrays.asList("Sharp Textures"), names());
        assertTrue(new File(userDir(), "overlay/DataPC/tex.bin").isFile());
        assertFalse(new File(userDir(), "escape.txt").exists());
        assertTrue(launcherTexts().contains(S.f(R.string.btn_mods_active, 1)));
    }

    /** An nxm:// link, at start or in a new intent, opens the manager with
     *  the Nexus hub on top (the download itself: NexusTest). */
    @Test
    public void nxmLinkOpensManagerAndHub() {
        // The query carries key, expires and user_id, but this test only checks which dialogs
        // open, not the download.
        Uri nxm = Uri.parse("nxm://assassinscreedii/mods/132/files/77?key=k&expires=9&user_id=1");
        launch(new Intent(Intent.ACTION_VIEW, nxm));
        assertTrue(manager().isShowing());
        Dialog hub = ShadowDialog.getLatestDialog();
        assertNotSame(manager(), hub);
        assertNotNull(find(hub.getWindow().getDecorView(), "Nexus Browser"));

        // Both dialogs are dismissed first so the second link must open them again rather than
        // find them still showing.
        hub.dismiss();
        manager().dismiss();
        idle();
        // newIntent delivers the link to the already running activity, and the latest dialog must
        // then be a new hub instance.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, nxm));
        idle();
        assertTrue(manager().isShowing());
        assertNotSame(hub, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /* ---- helpers ---- */

    private File userDir() {
        // Resolves to the same folder on every call, so catalogs created in tests and by the
        // activity read and write the same mods.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "user");
    }

    private static File tmp() {
        // mkdirs on every call keeps the folder present even after a previous test cleaned the
        // cache, and repeated calls are harmless.
        File d = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-src");
        d.mkdirs();
        return d;
    }

    /** A zip in a temp folder with (path, content) pairs. */
    private static File zip(String name, String... entries) throws IOException {
        // entries alternate path and content, so an odd count throws
        // ArrayIndexOutOfBoundsException at entries[k + 1]. Content is UTF-8, so "A" is one byte.
        File f = new File(tmp(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int k = 0; k < entries.length; k += 2) {
                z.putNextEntry(new ZipEntry(entries[k]));
                z.write(entries[k + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    private Dialog manager() {
        // The dialog is reached through the activity's modManager and its dlg member, the same
        // object list() reads its rows from.
        return (Dialog) get(get(activity, "modManager"), "dlg");
    }

    private LinearLayout list() {
        return (LinearLayout) get(get(activity, "modManager"), "list");
    }

    /** Mod names as the manager lists them. */
    private List<String> names() {
        // One name per list child in display order. list() is read again on each pass, so a list
        // the manager rebuilt is still seen.
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list().getChildCount(); k++)
            out.add(nameOf(list().getChildAt(k)));
        return out;
    }

    private static String nameOf(View row) {
        // Depends on the row layout: the first child is the info group, and that group's first
        // child is the name TextView.
        View info = ((ViewGroup) row).getChildAt(0);
        return ((TextView) ((ViewGroup) info).getChildAt(0)).getText().toString();
    }

    private View row(String name) {
        // Returns the first row whose name matches exactly. A missing name fails with an
        // AssertionError naming it, not a null pointer later.
        for (int k = 0; k < list().getChildCount(); k++)
            if (nameOf(list().getChildAt(k)).equals(name)) return list().getChildAt(k);
        throw new AssertionError("no row " + name);
    }

    private View switchOf(String name) {
        ViewGroup r = (ViewGroup) row(name);
        // Only direct children of the row are checked, so a Switch nested inside a sub-group would
        // not be found.
        for (int k = 0; k < r.getChildCount(); k++)
            if (r.getChildAt(k) instanceof android.widget.Switch) return r.getChildAt(k);
        throw new AssertionError("no switch in " + name);
    }

    private void click(String text) {
        // Searches only the manager's window, so launcher buttons with the same text are never
        // hit. idle() afterwards lets the click's posted work run.
        View b = find(manager().getWindow().getDecorView(), text);
        assertNotNull(text, b);
        b.performClick();
        idle();
    }

    private static View find(View v, String text) {
        // Depth-first and exact match, so the first matching TextView wins. It returns null when
        // nothing matches, which callers either assert on or hit as a NullPointerException on
        // performClick.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), text);
                if (f != null) return f;
            }
        return null;
    }

    /** A tree provider over local folders, answering the document URIs the
     *  SAF folder picker hands out; document ids are absolute paths. A plain
     *  ContentProvider: Robolectric calls the query form DocumentsProvider
     *  refuses. File contents are registered with the resolver, as a
     *  ParcelFileDescriptor needs java.io opened to reflection. */
    public static class TreeProvider extends android.content.ContentProvider {
        /**
         * Must be the authority both in the ProviderInfo and in every built URI, or the resolver
         * would not route queries here.
         */
        static final String AUTH = "ch.plum.ac2recomp.test.tree";

        static Uri treeOver(File dir) throws IOException {
            ProviderInfo pi = new ProviderInfo();
            pi.authority = AUTH;
            // The provider is created under AUTH before any URI is handed out, so the app's first
            // query already finds it.
            Robolectric.buildContentProvider(TreeProvider.class).create(pi);
            // The folder's absolute path becomes the tree's document id, which query() turns back
            // into a File.
            Uri tree = DocumentsContract.buildTreeDocumentUri(AUTH, dir.getAbsolutePath());
            register(tree, dir);
            return tree;
        }

        private static void register(Uri tree, File dir) throws IOException {
            // Recursive: for each regular file, its bytes are read now and registered under its
            // document URI, so files changed on disk afterwards are not seen. listFiles returns
            // null on a non-directory, which would throw here.
            for (File f : dir.listFiles())
                if (f.isDirectory())
                    register(tree, f);
                else
                    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, f.getAbsolutePath()),
                            new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            // Document ids are absolute paths, so the id from either a tree or a document URI maps
            // straight to a File.
            File doc = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(projection);
            // A children URI ends in /children and lists the folder's entries; any other URI
            // answers with one row for the document itself.
            for (File f : uri.getPath().endsWith("/children") ? doc.listFiles() : new File[] {doc}) {
                MatrixCursor.RowBuilder r = c.newRow();
                r.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
                r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
                // Folders get the directory MIME type so the app descends into them; every other
                // file is reported as generic binary.
                r.add(Document.COLUMN_MIME_TYPE,
                        f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return c;
        }

        /**
         * Only query is used, so the remaining members answer with null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
