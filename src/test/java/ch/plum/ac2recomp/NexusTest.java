package ch.plum.ac2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nexus.NexusServer;

/** The Nexus hub against the local API stand-in (stubs/nexus). */
public class NexusTest extends AppTestBase {

    /**
     * A fresh folder per test, deleted afterwards, so archives and the key file never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private NexusServer server;
    private File modsDir;
    /**
     * Set only by openHub; tests that launch without it leave this null.
     */
    private Dialog hub;

    @Before
    public void startServer() throws IOException {
        modsDir = tmp.newFolder("nexus");
        // Mod 501 gets two 16-byte archives, which is why its files sheet reports two files, while
        // 777 gets one.
        zip(new File(modsDir, "501/Eagle Cape.zip"), 16);
        zip(new File(modsDir, "501/Optional Hood.zip"), 16);
        zip(new File(modsDir, "777/Night Sky.zip"), 16);
        File keys = tmp.newFile("keys.txt");
        // A tab separates the key from the user name the server reports for it.
        Files.write(keys.toPath(), "good-key\tEzio\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which base() reads back afterwards.
        server = new NexusServer(modsDir, keys, 0).start();
        // Must come after start(), since base() needs the bound port.
        System.setProperty("ac2.nexus.api", base());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests do not send requests to a server that is already stopped.
        System.clearProperty("ac2.nexus.api");
    }

    /** Verify & Save shows the user and FREE, a bad key the server's message, Clear removes it. */
    @Test
    public void apiKeyTab() {
        View h = openHub();
        saveKey(h, "good-key");
        // The valid key shows the user name and the FREE tier from the server.
        assertTrue(screen(h).contains("Connected as Ezio  ·  FREE"));
        saveKey(h, "wrong-key");
        // A wrong key surfaces the server's own error text after "Invalid:".
        assertTrue(screen(h).contains("Invalid: Please provide a valid API Key"));
        click(button(h, "Clear"));
        assertTrue(screen(h).contains("No API key configured"));
        // Clear must also empty the stored key, not just the screen.
        assertEquals("", Ac2NexusModsClient.loadApiKey(activity));
    }

    /** Curated list on open; live feeds ask for a key, then list the server's mods per feed. */
    @Test
    public void discoverFeeds() {
        View h = openHub();
        // The curated list needs no key, so it is shown as soon as the hub opens.
        assertTrue(screen(h).contains("Parkour"));
        assertTrue(screen(h).contains("#132"));
        click(button(h, "Trending"));
        // Without a key, live feeds show a prompt and a button leading to the key tab instead of a
        // list.
        assertTrue(screen(h).contains("add your free Nexus API Key"));
        assertTrue(button(h, "Set API Key").isShown());

        saveKey(h, "good-key");
        // saveKey leaves the hub on the API Key tab, so Discover is selected again before the
        // feed.
        click(button(h, "Discover"));
        click(button(h, "Trending"));
        waitFor("trending", () -> screen(h).contains("2 mods loaded"));
        // Both feeds load the same two mods; only the order, as ranked by the server, differs
        // between Trending and New.
        assertTrue(screen(h).indexOf("Eagle Cape") < screen(h).indexOf("Night Sky"));
        click(button(h, "New"));
        waitFor("latest added", () -> screen(h).contains("2 mods loaded"));
        assertTrue(screen(h).indexOf("Night Sky") < screen(h).indexOf("Eagle Cape"));
    }

    /** Premium (set here) installs a file from the lookup's files sheet into the catalog. */
    @Test
    public void premiumInstallFromFilesSheet() {
        // Set before the key is saved so the verify step already reports PREMIUM.
        server.setPremium("Ezio", true);
        View h = openHub();
        saveKey(h, "good-key");
        assertTrue(screen(h).contains("Ezio  ·  PREMIUM"));
        click(button(h, "Discover"));
        // A bare id in the quick lookup opens the files sheet for that mod.
        View sheet = lookup(h, "501");
        waitFor("file list", () -> screen(sheet).contains("2 files available"));
        assertTrue(screen(sheet).contains("Eagle Cape  (#501)"));
        assertTrue(screen(sheet).contains("Optional Hood.zip"));
        click(button(sheet, "⬇ Install"));
        // A finished install closes the hub, so waiting for that avoids reading the catalog too
        // early.
        waitFor("hub closed", () -> !hub.isShowing());
        Ac2ModCatalog.Mod m = catalog().list().get(0);
        assertEquals(501, m.nexusId);
        assertEquals("Eagle Cape", m.name);
        assertEquals(1, catalog().activeModCount());
    }

    /** Free account: a file's download button (sheet from a Nexus URL) opens that file's page. */
    @Test
    public void freeAccountFileGoesToBrowser() {
        View h = openHub();
        saveKey(h, "good-key");
        click(button(h, "Discover"));
        // A full mod URL, even on another tab, must resolve to the same mod 501.
        View sheet = lookup(h, "https://www.nexusmods.com/assassinscreedii/mods/501?tab=posts");
        waitFor("file list", () -> screen(sheet).contains("Free account"));
        click(button(sheet, "Download in Browser"));
        // Free accounts are sent to the file's page, built from the mod id with tab=files and the
        // file id, and nothing is installed.
        assertEquals("https://www.nexusmods.com/assassinscreedii/mods/501?tab=files&file_id=1",
                shadowOf(webView(h)).getLastLoadedUrl());
        assertEquals(0, catalog().activeModCount());
    }

    /** An nxm:// link in the intent data, with a key, lands in the catalog. */
    @Test
    public void nxmIntentWithKeyDownloads() {
        // The key is stored before launch so the nxm link downloads with no UI step.
        Ac2NexusModsClient.saveApiKey(RuntimeEnvironment.getApplication(), "good-key", null);
        // expires is in epoch seconds, one hour from now.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nxm://assassinscreedii/mods/777/files/1?key=k7&expires=" + expires)));
        waitFor("nxm download", () -> catalog().activeModCount() == 1);
        Ac2ModCatalog.Mod m = catalog().list().get(0);
        assertEquals(777, m.nexusId);
        assertTrue(m.name.startsWith("Night Sky")); // the server's file name
    }

    /** Without a key an nxm:// link clicked in the browser prompts and opens the key tab. */
    @Test
    public void nxmInBrowserWithoutKeyPrompts() {
        View h = openHub();
        click(button(h, "Nexus Browser"));
        WebView w = webView(h);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,
                request("nxm://assassinscreedii/mods/501/files/1?key=a&expires=9999999999")));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("nxm:// requires a free Nexus API key"));
        // The visible Verify & Save button shows the hub switched to the key tab.
        assertTrue(button(h, "Verify & Save").isShown());
    }

    /** A download the browser hands over, with its cookies, lands in the catalog. */
    @Test
    public void browserDownloadWithCookies() {
        View h = openHub();
        click(button(h, "Nexus Browser"));
        // A path the server handles as a download of file 1 of mod 777.
        String url = base() + "/cdn/777/1/Night%20Sky.zip";
        // The server records the cookie of the last download, which shows the app passed on the
        // browser's session cookie.
        CookieManager.getInstance().setCookie(url, "nexus_session=s3cret");
        shadowOf(webView(h)).getDownloadListener()
                .onDownloadStart(url, "TestBrowser/1.0", "attachment", "application/zip", 0);
        waitFor("hub closed", () -> !hub.isShowing());
        assertTrue(server.lastDownloadCookie().contains("nexus_session=s3cret"));
        assertEquals(1, catalog().activeModCount());
    }

    /** Cancel stops a running download and leaves no file; a refused one shows the server's error. */
    @Test
    public void browserDownloadCancelAndRefusal() throws IOException {
        // A 512 KiB archive read under a 64 KiB throttle keeps the download running long enough
        // for Cancel to be tapped mid-transfer.
        zip(new File(modsDir, "900/Big Pack.zip"), 512 * 1024);
        server.throttle(64 * 1024);
        View h = openHub();
        click(button(h, "Nexus Browser"));
        shadowOf(webView(h)).getDownloadListener()
                .onDownloadStart(base() + "/cdn/900/1/x", "TestBrowser/1.0", "", "application/zip", 0);
        assertTrue(screen(h).contains("Downloading mod file..."));
        click(button(h, "Cancel"));
        waitFor("cancelled", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed: cancelled", ShadowToast.getTextOfLatestToast());
        // No partial file may remain in the downloads folder after a cancel.
        assertEquals(0, catalog().getDownloadsDir().list().length);

        shadowOf(webView(h)).getDownloadListener()
                .onDownloadStart(base() + "/cdn/900/7/x", "TestBrowser/1.0", "", "application/zip", 0);
        waitFor("refused", () -> "Download failed: File not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen(h).contains("Downloading mod file..."));
        assertTrue(hub.isShowing());
        assertEquals(0, catalog().activeModCount());
    }

    /** Free text in the quick lookup loads the site's search in the browser. */
    @Test
    public void quickLookupSearchesInBrowser() {
        View h = openHub();
        lookup(h, "eagle cape");
        // The free text is URL-encoded, with its space as %20, into the site's search query.
        String url = "https://www.nexusmods.com/assassinscreedii/search/?gsearch=eagle%20cape&gsearchtype=mods";
        assertEquals(url, shadowOf(webView(h)).getLastLoadedUrl());
        // The URL also appears in the shown text because the browser tab's address bar displays
        // it.
        assertTrue(screen(h).contains(url)); // the browser tab, with its address bar
    }

    // ------------------------------------------------------------ helpers

    private String base() { return "http://127.0.0.1:" + server.port(); }

    private View openHub() {
        // Every call launches the activity anew, and the hub is taken as the latest dialog right
        // after launch.
        launch(new Intent().putExtra("open_nexus", true));
        hub = ShadowDialog.getLatestDialog();
        return hub.getWindow().getDecorView();
    }

    private Ac2ModCatalog catalog() { return (Ac2ModCatalog) get(activity, "modCatalog"); }

    /** Types the key on the key tab and waits for Verify & Save's answer. */
    private void saveKey(View h, String key) {
        click(button(h, "API Key"));
        // Fills every shown EditText, which on the key tab is only the key field.
        for (EditText e : views(h, EditText.class))
            if (e.isShown()) e.setText(key);
        click(button(h, "Verify & Save"));
        // The key check runs in the background; the validating text vanishing marks its answer.
        waitFor("key checked", () -> !screen(h).contains("Validating API key..."));
    }

    /** Quick lookup on the Discover tab; the latest dialog afterwards (the files sheet, if any). */
    private View lookup(View h, String q) {
        for (EditText e : views(h, EditText.class))
            if (e.isShown()) e.setText(q);
        click(button(h, "Go"));
        // Without a files sheet, as for a free-text search, the latest dialog is the hub itself.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private WebView webView(View h) { return views(h, WebView.class).get(0); }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /** The shown button with this text. */
    private static Button button(View root, String text) {
        for (Button b : views(root, Button.class))
            if (b.isShown() && text.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + text + " in: " + screen(root));
    }

    /** All shown text, in layout order. */
    private static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(root, TextView.class))
            if (t.isShown()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    private static <T extends View> java.util.List<T> views(View v, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // Pre-order depth-first, root included, so results follow the layout order screen() relies
        // on.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, as a clicked link in the browser would produce.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A mod archive with one data file of this size. */
    private static void zip(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            ZipEntry e = new ZipEntry("DataPC/" + f.getName() + ".bin");
            // STORED entries must have size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            e.setMethod(ZipEntry.STORED);
            byte[] b = new byte[size];
            // Seeded with the size, so archives of the same size always have the same bytes.
            new java.util.Random(size).nextBytes(b);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(b);
            e.setSize(size);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(b);
            z.closeEntry();
        }
    }
}
