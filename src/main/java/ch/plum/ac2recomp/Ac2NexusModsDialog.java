package ch.plum.ac2recomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * In-app Nexus Mods hub for AC II:
 *
 * - "Entdecken" / Discover: curated essentials and, with a Nexus Personal API
 *   key, live feeds (Trending / Latest Updated / New) plus per-mod file lists.
 *   Premium accounts download files directly through the API.
 * - "Nexus Browser": an integrated WebView on the AC II mods site
 *   (https://www.nexusmods.com/assassinscreedii). Files the site hands to the
 *   WebView (e.g. Manual / Slow Download) are downloaded in-app; nxm:// links
 *   are resolved via the API.
 * - "API-Key": store / verify the user's Nexus Personal API key.
 *
 * Completed downloads are handed to the host via the callback.
 */
final class Ac2NexusModsDialog {

    /**
     * Implemented by the host and invoked from finishDownloadSuccess right after the hub is asked
     * to dismiss; sourceModId is -1 when a browser download starts before any mod id has been
     * seen.
     */
    interface DownloadCompleteCallback {
        /** Called on the UI thread with the downloaded local archive file. */
        void onFileDownloaded(File archiveFile, String suggestedName, int sourceModId);
    }

    private final Activity activity;
    /**
     * Every background result is posted through this handler, because views may only be touched on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by feed loads, thumbnail fetches, file-list lookups, key validation and downloads, so
     * at most three run at once and the rest wait in the queue; cleanup shuts it down.
     */
    private final ExecutorService netExec = Executors.newFixedThreadPool(3);
    private final DownloadCompleteCallback callback;
    private final File downloadsDir;
    /**
     * Screen density read once in the constructor; dp() multiplies by it.
     */
    private final float density;
    /**
     * Chooses the German argument in every tr() call.
     */
    private final boolean german;

    /**
     * Assigned by showInternal; dismissSafely and the dismiss listener act on this instance.
     */
    private Dialog dlg;
    /**
     * Set only in cleanup; posted callbacks check it so that they leave the views of a dismissed
     * hub alone.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    // view panels
    private int activeMode = 0; // 0 discover, 1 browser, 2 api key
    /**
     * Both arrays are indexed by mode (0 discover, 1 browser, 2 API key) and must be fully filled
     * by showInternal before selectMode runs, since it touches every slot.
     */
    private final Button[] modeBtns = new Button[3];
    private final View[] modeViews = new View[3];

    // discover page
    private EditText quickLookupEdit;
    private TextView discoverStatus;
    private LinearLayout discoverList;
    /**
     * Indexed the same way as feedIdx: 0 curated, 1 trending, 2 updated, 3 new.
     */
    private final Button[] feedBtns = new Button[4];
    private int shownFeed; // the feed last asked for; a late answer for another is dropped

    // browser page
    private WebView webView;
    private EditText urlBar;
    private ProgressBar webProgress;
    /**
     * Once true, selectMode no longer loads the default start page when the browser tab is shown.
     */
    private boolean webLoadedOnce = false;

    // account page
    private EditText apiKeyEdit;
    private TextView accountBadge;

    // download overlay
    private LinearLayout downloadOverlay;
    private TextView dlTitle, dlMeta;
    private ProgressBar dlBar;
    /**
     * Each download start replaces this with a fresh flag. The Cancel button and cleanup set
     * whichever flag is current, and that same instance is handed to downloadArchive.
     */
    private AtomicBoolean dlCancel;

    /**
     * Opaque ARGB colours that boxBg and styleBtn combine into fills, strokes and text colours.
     */
    private static final int COL_BG_PRIMARY = 0xFF332910;
    static final int COL_BG_PANEL   = 0xFF101520;
    static final int COL_BG_INSET   = 0xFF171E2E;
    private static final int COL_BG_BTN     = 0xFF1F283C;
    static final int COL_TEXT       = 0xFFECF0F6;
    static final int COL_MUTED      = 0xFF96A0B2;
    static final int COL_GOLD       = 0xFFFFC400;
    static final int COL_BORDER     = 0xFF35415C;
    private static final int COL_OK         = 0xFF78E68C;
    private static final int COL_ERR        = 0xFFFF6E5A;

    /**
     * Only stores its arguments and reads the density; no view is built until one of the show
     * methods runs.
     */
    Ac2NexusModsDialog(Activity activity, File downloadsDir, boolean german, DownloadCompleteCallback callback) {
        this.activity = activity;
        this.downloadsDir = downloadsDir;
        this.density = activity.getResources().getDisplayMetrics().density;
        this.german = german;
        this.callback = callback;
    }

    /**
     * Returns de when german is set, otherwise en; the caller builds both strings either way.
     */
    String tr(String de, String en) { return german ? de : en; }
    /**
     * Converts dp to pixels, rounded to the nearest pixel: with density 2.75, dp(12) is
     * round(33.0) = 33 and dp(1) is round(2.75) = 3.
     */
    int dp(int dp) { return Math.round(dp * density); }

    // ------------------------------------------------------------ entry points

    /** Open the full-screen Nexus Mods hub on its default Discover tab. */
    void show() { showInternal(null, 0); }

    /** Open Nexus Mods and immediately navigate the browser to an AC II mod's files page. */
    void showModId(int modId) {
        // Recorded up front so that a download the page starts before any page has finished
        // loading is still attributed to this mod.
        lastBrowsedModId = modId;
        final String url = "https://www.nexusmods.com/assassinscreedii/mods/" + modId + "?tab=files";
        // Opens straight onto the browser tab (mode 1) with the mod's files tab as the first page.
        showInternal(url, 1);
    }

    /** Open the hub and start a download from an nxm:// link. */
    void showAndHandleNxm(final String nxmUri) {
        // The hub is built first so that handleNxmUrl has the overlay to show and, when no key is
        // stored, the API-key panel to switch to.
        showInternal(null, 0);
        handleNxmUrl(nxmUri);
    }

    /**
     * Builds the whole view tree, shows the dialog, then picks the first panel. A non-null
     * initialBrowserUrl is loaded into the WebView; otherwise the curated feed is rendered.
     */
    private void showInternal(String initialBrowserUrl, int initialMode) {
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so the back key also dismisses the dialog and reaches cleanup through the
        // dismiss listener.
        dlg.setCancelable(true);

        FrameLayout outer = new FrameLayout(activity);
        // Rounded panel with a 2 dp gold stroke; the window background is made transparent further
        // down so that these corners stay visible.
        outer.setBackground(boxBg(COL_BG_PANEL, COL_GOLD, 10, 2));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));

        // ---- header row ----
        LinearLayout hdr = new LinearLayout(activity);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("★ NEXUS MODS · AC II");
        title.setTextColor(COL_GOLD);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setLetterSpacing(0.06f);
        hdr.addView(title);

        String[] modeLabels = new String[] {
            tr("Entdecken", "Discover"),
            "Nexus Browser",
            tr("API-Key", "API Key")
        };
        // Button i selects mode i; the first one gets a 14 dp left margin to set it apart from the
        // title.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            Button b = makeBtn(modeLabels[i], false);
            b.setOnClickListener(v -> selectMode(idx));
            hdr.addView(b, wrapLp(i == 0 ? 14 : 6));
            modeBtns[i] = b;
        }
        View spacer = new View(activity);
        // Zero width with weight 1 takes up all spare width, which pushes the Close button to the
        // right edge.
        hdr.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        Button closeBtn = makeBtn(tr("Schließen", "Close"), false);
        // Close goes through dismissSafely, so the dismiss listener and cleanup run just as they
        // do for the back key.
        closeBtn.setOnClickListener(v -> dismissSafely());
        hdr.addView(closeBtn, wrapLp(6));
        root.addView(hdr);

        View sep = new View(activity);
        // Gold with alpha 0x55 (about one third opaque), used as a faint divider.
        sep.setBackgroundColor(0x55FFC400);
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        sepLp.topMargin = dp(6); sepLp.bottomMargin = dp(6);
        root.addView(sep, sepLp);

        // ---- content stack (modes) ----
        FrameLayout stage = new FrameLayout(activity);
        // All three pages are built up front and stacked in one FrameLayout, with only the
        // selected one visible; this is also what creates webView before selectMode may load into
        // it.
        modeViews[0] = buildDiscoverPage();
        modeViews[1] = buildBrowserPage();
        modeViews[2] = buildAccountPage();
        for (int i = 0; i < 3; i++) {
            stage.addView(modeViews[i], new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Height 0 with weight 1 gives the stage all the height left below the header and the
        // divider.
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        outer.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ---- download progress overlay (shared) ----
        downloadOverlay = buildDownloadOverlay();
        // Added after root so that it draws on top of the panels and can cover them during a
        // download.
        outer.addView(downloadOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        dlg.setContentView(outer, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Every way of closing the dialog ends in cleanup.
        dlg.setOnDismissListener(d -> cleanup());
        dlg.show();
        // The window is only sized after show(); a null window is skipped, leaving the default
        // size.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Takes 95% of the screen width and 92% of its height; on a 1920×1080 display that is
            // 1824×994 pixels (993.6 rounded).
            dlg.getWindow().setLayout(Math.round(dm.widthPixels * 0.95f), Math.round(dm.heightPixels * 0.92f));
        }

        // present requested initial surface
        selectMode(initialMode);
        // selectMode has already run at this point, so with initialMode 1 and a fresh browser it
        // has issued the start-page load; the loadUrl here replaces it, and setting the flag keeps
        // later tab switches from reloading the start page.
        if (initialBrowserUrl != null && webView != null) {
            webLoadedOnce = true;
            webView.loadUrl(initialBrowserUrl);
            if (urlBar != null) urlBar.setText(initialBrowserUrl);
        } else {
            // Feed 0 is the local curated list, so opening the hub needs no key and no network
            // request.
            loadDiscoverFeed(0); // kick off a feed load on open
        }
    }

    /**
     * Shows only the chosen panel and restyles the three mode buttons so that the selected one
     * looks like an accent button.
     */
    private void selectMode(int idx) {
        activeMode = idx;
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == idx);
            modeViews[i].setVisibility(sel ? View.VISIBLE : View.GONE);
            styleBtn(modeBtns[i], sel);
        }
        // load the start page the first time the browser is shown
        if (idx == 1 && !webLoadedOnce && webView != null) {
            webLoadedOnce = true;
            // Default start page is the description tab of mod 132. The URL bar is filled in here
            // because onPageFinished only updates it once loading has finished.
            final String start = "https://www.nexusmods.com/assassinscreedii/mods/132?tab=description";
            webView.loadUrl(start);
            if (urlBar != null) urlBar.setText(start);
        }
    }

    // ============================================================== MODE 0: DISCOVER
    private View buildDiscoverPage() {
        // Feed buttons and a lookup field sit above a status line and a scrolling list that
        // renderModCards and loadDiscoverFeed refill.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        String[] feeds = new String[] {
            tr("★ Empfohlen", "★ Essentials"),
            "Trending",
            tr("Aktualisiert", "Updated"),
            tr("Neu", "New")
        };
        for (int i = 0; i < 4; i++) {
            final int fIdx = i;
            // Index 0 starts in accent style to match the curated feed that showInternal renders;
            // loadDiscoverFeed restyles all four on every call.
            Button fb = makeBtn(feeds[i], i == 0);
            fb.setOnClickListener(v -> loadDiscoverFeed(fIdx));
            top.addView(fb, wrapLp(i == 0 ? 0 : 4));
            feedBtns[i] = fb;
        }

        quickLookupEdit = new EditText(activity);
        quickLookupEdit.setHint(tr("Mod-ID, Nexus-Link oder Suche (z. B. 132 / Parkour)...",
                "Mod ID, Nexus URL, or search (e.g. 132 / Parkour)..."));
        quickLookupEdit.setHintTextColor(0xFF707C90);
        quickLookupEdit.setTextColor(COL_TEXT);
        quickLookupEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        quickLookupEdit.setSingleLine(true);
        quickLookupEdit.setBackground(boxBg(COL_BG_INSET, COL_BORDER, 6, 1));
        quickLookupEdit.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Width 0 with weight 1 lets the lookup field stretch across whatever the buttons leave
        // free.
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(0, dp(36), 1f);
        qLp.leftMargin = dp(8);
        top.addView(quickLookupEdit, qLp);

        Button goBtn = makeBtn(tr("Suchen", "Go"), true);
        goBtn.setOnClickListener(v -> onQuickLookup());
        top.addView(goBtn, wrapLp(6));
        col.addView(top);

        discoverStatus = new TextView(activity);
        discoverStatus.setTextColor(COL_MUTED);
        discoverStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
        discoverStatus.setPadding(dp(2), dp(6), dp(2), dp(6));
        col.addView(discoverStatus);

        ScrollView sv = new ScrollView(activity);
        // Makes the scroll content at least as tall as the viewport, so that a short list still
        // fills the area.
        sv.setFillViewport(true);
        discoverList = new LinearLayout(activity);
        discoverList.setOrientation(LinearLayout.VERTICAL);
        sv.addView(discoverList);
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        return col;
    }

    /**
     * Input that parses to a positive mod id opens that mod's file sheet; anything else becomes a
     * mod search in the embedded browser.
     */
    private void onQuickLookup() {
        String q = quickLookupEdit.getText().toString().trim();
        // Empty or blank input does nothing.
        if (q.isEmpty()) return;
        int id = Ac2NexusModsClient.parseModId(q);
        // For example, input from which parseModId gets 132 opens the sheet titled "Mod #132"
        // until the real name arrives.
        if (id > 0) {
            // direct mod id or link -> open its file list
            openModFilesSheet(id, "Mod #" + id);
        } else {
            // free-text search -> pre-navigate the integrated browser's search
            String url = "https://www.nexusmods.com/assassinscreedii/search/?gsearch="
                    + android.net.Uri.encode(q) + "&gsearchtype=mods";
            // On a first visit to the browser, selectMode issues the start-page load before the
            // flag is set, and the search load below replaces it.
            selectMode(1);
            webLoadedOnce = true;
            if (webView != null) webView.loadUrl(url);
            if (urlBar != null) urlBar.setText(url);
        }
    }

    /**
     * Shows feed feedIdx: index 0 is rendered straight from the local curated list, while the
     * others need a stored API key and are fetched on the pool.
     */
    private void loadDiscoverFeed(int feedIdx) {
        for (int i = 0; i < 4; i++) styleBtn(feedBtns[i], i == feedIdx);
        // Recorded before the request starts, so that the posted result can tell whether the user
        // has since picked another feed.
        shownFeed = feedIdx;
        if (feedIdx == 0) {
            discoverStatus.setText(tr("Empfohlene AC2-Mods — tippe auf einen Mod für Direkt-Download (Premium) oder In-App-Browser-Download (Free).",
                    "Curated AC2 essentials — tap any mod for Direct Download (Premium) or In-App Browser Download (Free)."));
            renderModCards(Ac2NexusModsClient.curatedEssentials(german));
            return;
        }
        final String key = Ac2NexusModsClient.loadApiKey(activity);
        // Without a key the list shows two buttons, one to the browser tab and one to the key tab,
        // instead of any cards.
        if (key.isEmpty()) {
            discoverStatus.setText(tr("Für Live-Feeds (Trending / Neu / Aktualisiert) bitte deinen kostenlosen Nexus API-Key hinterlegen — oder einfach den Tab „Nexus Browser“ ohne API-Key nutzen!",
                    "For live Trending/New/Updated feeds, add your free Nexus API Key — or switch to 'Nexus Browser' (no API key needed)!"));
            discoverList.removeAllViews();
            // convenient CTA path that needs no key
            LinearLayout cta = new LinearLayout(activity);
            cta.setOrientation(LinearLayout.HORIZONTAL);
            cta.setPadding(dp(8), dp(12), dp(8), dp(12));
            Button browserBtn = makeBtn(tr("Nexus Browser öffnen (ohne API-Key)", "Open Nexus Browser (No Key)"), true);
            browserBtn.setOnClickListener(v -> selectMode(1));
            Button keyBtn = makeBtn(tr("API-Key eintragen", "Set API Key"), false);
            keyBtn.setOnClickListener(v -> selectMode(2));
            cta.addView(browserBtn, wrapLp(0));
            cta.addView(keyBtn, wrapLp(8));
            discoverList.addView(cta);
            return;
        }
        // 1 maps to trending and 2 to latest_updated; any other non-zero index, such as 3, maps to
        // latest_added.
        final String which = (feedIdx == 1) ? "trending"
                : (feedIdx == 2) ? "latest_updated" : "latest_added";
        discoverStatus.setText(tr("Lade Nexus Mods (", "Loading Nexus Mods (") + which + ")...");
        // The old cards are cleared at once, so a stale list is never shown under the new loading
        // message.
        discoverList.removeAllViews();
        // The key is read on the UI thread and captured, so the request uses the key as stored
        // when the feed was tapped.
        netExec.execute(() -> {
            try {
                final List<Ac2NexusModsClient.ModCard> feed = Ac2NexusModsClient.fetchFeed(key, which);
                ui.post(() -> {
                    // Dropped if the hub has closed or another feed has been picked meanwhile;
                    // feedIdx is the value captured for this request.
                    if (closed.get() || shownFeed != feedIdx) return;
                    discoverStatus.setText(feed.size() + tr(" Mods von Nexus Mods geladen.", " mods loaded from Nexus Mods."));
                    renderModCards(feed);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed.get() || shownFeed != feedIdx) return;
                    // On failure only the status line changes, and the list stays empty after the
                    // earlier clear.
                    discoverStatus.setText(tr("Nexus-Fehler: ", "Nexus error: ") + e.getMessage());
                });
            }
        });
    }

    /**
     * Replaces the list with one card per entry, in the order given. Tapping the card or its
     * button opens that mod's file sheet.
     */
    private void renderModCards(List<Ac2NexusModsClient.ModCard> cards) {
        discoverList.removeAllViews();
        for (final Ac2NexusModsClient.ModCard mc : cards) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Mod 132 gets a gold border; every other card gets the normal border colour.
            row.setBackground(boxBg(COL_BG_INSET, mc.modId == 132 ? COL_GOLD : COL_BORDER, 8, 1));
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
            row.setFocusable(true); row.setClickable(true);

            // thumbnail loaded off-thread
            if (!mc.pictureUrl.isEmpty()) {
                // A thumbnail slot is only added when a picture URL is present; otherwise the text
                // takes the full width.
                final ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackgroundColor(0xFF0C0F14);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(dp(96), dp(54));
                tlp.rightMargin = dp(10);
                row.addView(thumb, tlp);
                // Each thumbnail is fetched on the shared pool, so image loads queue with other
                // network work. A null bitmap, or a hub closed meanwhile, leaves the grey slot as
                // it is.
                netExec.execute(() -> {
                    final Bitmap b = Ac2NexusModsClient.fetchThumbnail(mc.pictureUrl);
                    if (b != null && !closed.get()) ui.post(() -> thumb.setImageBitmap(b));
                });
            }

            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            TextView nm = new TextView(activity);
            // The version follows the name after two spaces only when it is non-empty; the line is
            // ellipsized at the end.
            nm.setText(mc.name + (mc.version.isEmpty() ? "" : ("  " + mc.version)));
            nm.setTextColor(COL_TEXT);
            nm.setTypeface(Typeface.DEFAULT_BOLD);
            nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.6f);
            nm.setSingleLine(true);
            nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(nm);
            if (!mc.summary.isEmpty()) {
                TextView sum = new TextView(activity);
                sum.setText(mc.summary);
                sum.setTextColor(COL_MUTED);
                sum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
                sum.setMaxLines(2);
                sum.setEllipsize(android.text.TextUtils.TruncateAt.END);
                info.addView(sum);
            }
            // Optional parts are appended only when present. For mod 132 with no author, zero
            // endorsements and no tag the line is just "#132"; an endorsement count of 5 would add
            // "  ·  ★ 5".
            StringBuilder meta = new StringBuilder("#").append(mc.modId);
            if (!mc.author.isEmpty()) meta.append("  ·  ").append(mc.author);
            if (mc.endorsements > 0) meta.append("  ·  ★ ").append(mc.endorsements);
            if (!mc.tag.isEmpty()) meta.append("  ·  [").append(mc.tag).append(']');
            TextView metaTv = new TextView(activity);
            metaTv.setText(meta.toString());
            metaTv.setTextColor(COL_GOLD);
            metaTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.2f);
            info.addView(metaTv);
            row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            Button open = makeBtn(tr("Dateien ▸", "Files ▸"), true);
            open.setOnClickListener(v -> openModFilesSheet(mc.modId, mc.name));
            row.addView(open, wrapLp(8));
            // The row and its button share the same action, so a tap anywhere on the card opens
            // the sheet.
            row.setOnClickListener(v -> openModFilesSheet(mc.modId, mc.name));

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rlp.bottomMargin = dp(6);
            discoverList.addView(row, rlp);
        }
    }

    // ---- per-mod file list sheet (Mod-Manager style) ----
    private void openModFilesSheet(final int modId, final String fallbackTitle) {
        // Remembered so that a browser download started from this mod is attributed to it.
        lastBrowsedModId = modId;
        final String key = Ac2NexusModsClient.loadApiKey(activity);
        // Without a key no file list can be fetched, so the mod's files tab is opened in the
        // browser instead.
        if (key.isEmpty()) {
            // route through the in-app browser which works without any API key
            final String url = "https://www.nexusmods.com/assassinscreedii/mods/" + modId + "?tab=files";
            selectMode(1);
            webLoadedOnce = true;
            if (webView != null) webView.loadUrl(url);
            if (urlBar != null) urlBar.setText(url);
            return;
        }
        // A separate dialog over the hub, with its own lifetime; posted results check
        // fdlg.isShowing() rather than the hub's closed flag.
        final Dialog fdlg = new Dialog(activity);
        fdlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(boxBg(COL_BG_PANEL, COL_GOLD, 10, 2));
        box.setPadding(dp(12), dp(10), dp(12), dp(10));

        final TextView head = new TextView(activity);
        // The caller's title stands in until the mod info arrives and replaces it.
        head.setText(fallbackTitle + "  (#" + modId + ")");
        head.setTextColor(COL_GOLD);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        box.addView(head);

        final TextView statusTv = new TextView(activity);
        statusTv.setText(tr("Lade Dateiliste von Nexus Mods...", "Loading file list from Nexus Mods..."));
        statusTv.setTextColor(COL_MUTED);
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        box.addView(statusTv);

        ScrollView sv = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Height 0 with weight 1 lets the file list fill the space between the status line and the
        // footer.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        svLp.topMargin = dp(8);
        box.addView(sv, svLp);

        LinearLayout foot = new LinearLayout(activity);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.END);
        Button browserBtn = makeBtn(tr("Im Nexus Browser öffnen", "Open in Nexus Browser"), false);
        // Closes the sheet and shows the same files tab in the embedded browser.
        browserBtn.setOnClickListener(v -> {
            fdlg.dismiss();
            String url = "https://www.nexusmods.com/assassinscreedii/mods/" + modId + "?tab=files";
            selectMode(1);
            webLoadedOnce = true;
            if (webView != null) webView.loadUrl(url);
            if (urlBar != null) urlBar.setText(url);
        });
        Button closeBtn = makeBtn(tr("Schließen", "Close"), false);
        closeBtn.setOnClickListener(v -> fdlg.dismiss());
        foot.addView(browserBtn, wrapLp(0));
        foot.addView(closeBtn, wrapLp(6));
        LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fLp.topMargin = dp(8);
        box.addView(foot, fLp);

        fdlg.setContentView(box, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fdlg.show();
        if (fdlg.getWindow() != null) {
            fdlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The sheet takes 86% by 82% of the screen, smaller than the hub's 95% by 92%, so the
            // hub shows around it.
            fdlg.getWindow().setLayout(Math.round(dm.widthPixels * 0.86f), Math.round(dm.heightPixels * 0.82f));
        }

        // Read from the cached account info once per sheet; every row button uses this snapshot.
        final boolean isPremium = Ac2NexusModsClient.cachedIsPremium(activity);
        netExec.execute(() -> {
            try {
                // Info and file list are fetched one after the other; an exception from either
                // skips the rendering and shows the error.
                Ac2NexusModsClient.ModCard info = Ac2NexusModsClient.fetchModInfo(key, modId);
                List<Ac2NexusModsClient.ModFile> files = Ac2NexusModsClient.fetchModFiles(key, modId);
                ui.post(() -> {
                    // Results are dropped if the sheet was closed before they arrived.
                    if (!fdlg.isShowing()) return;
                    // The header becomes, for example, "Name  v1.2  (#132)", with the " v" part
                    // left out when the version is empty.
                    head.setText(info.name + (info.version.isEmpty() ? "" : ("  v" + info.version))
                            + "  (#" + modId + ")");
                    // Shows the file count, followed by which download route the buttons below
                    // will take.
                    statusTv.setText(files.size() + tr(" Dateien verfügbar", " files available")
                            + (isPremium ? "  ·  Premium Direkt-Download aktiv" : tr("  ·  Free-Konto: Download über integrierten Nexus Browser", "  ·  Free account: downloads via built-in Nexus Browser")));
                    list.removeAllViews();
                    for (final Ac2NexusModsClient.ModFile mf : files) {
                        LinearLayout r = new LinearLayout(activity);
                        r.setOrientation(LinearLayout.HORIZONTAL);
                        r.setGravity(Gravity.CENTER_VERTICAL);
                        // Primary files are outlined in gold.
                        r.setBackground(boxBg(COL_BG_INSET, mf.isPrimary ? COL_GOLD : COL_BORDER, 6, 1));
                        r.setPadding(dp(8), dp(6), dp(8), dp(6));

                        LinearLayout col = new LinearLayout(activity);
                        col.setOrientation(LinearLayout.VERTICAL);
                        TextView fn = new TextView(activity);
                        fn.setText("[" + mf.categoryName + "] " + mf.name);
                        fn.setTextColor(COL_TEXT);
                        fn.setTypeface(Typeface.DEFAULT_BOLD);
                        fn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.8f);
                        col.addView(fn);
                        TextView fm = new TextView(activity);
                        // File name, formatted size and, when present, the version, separated by
                        // middle dots.
                        fm.setText(mf.fileName + "  ·  " + Ac2NexusModsClient.formatSizeKb(mf.sizeKb)
                                + (mf.version.isEmpty() ? "" : ("  ·  v" + mf.version)));
                        fm.setTextColor(COL_MUTED);
                        fm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.2f);
                        col.addView(fm);
                        r.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

                        // The label reflects the route taken on tap: a direct API download for
                        // Premium, otherwise the browser.
                        Button dl = makeBtn(isPremium ? tr("⬇ Installieren", "⬇ Install")
                                : tr("Im Browser laden", "Download in Browser"), true);
                        dl.setOnClickListener(v -> {
                            fdlg.dismiss();
                            if (isPremium) {
                                // Premium route: no nxm key or expiry is passed, and the mod's
                                // real name becomes the display name handed to the host.
                                startApiDownload(modId, mf.fileId, mf.fileName, info.name, null, null);
                            } else {
                                // route to the browser's Slow-Download flow
                                String url = "https://www.nexusmods.com/assassinscreedii/mods/"
                                        + modId + "?tab=files&file_id=" + mf.fileId;
                                selectMode(1);
                                webLoadedOnce = true;
                                if (webView != null) webView.loadUrl(url);
                                if (urlBar != null) urlBar.setText(url);
                            }
                        });
                        r.addView(dl, wrapLp(8));
                        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        rlp.bottomMargin = dp(5);
                        list.addView(r, rlp);
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (!fdlg.isShowing()) return;
                    // The error is shown in the sheet's status line in the error colour; the list
                    // stays empty.
                    statusTv.setText(tr("Fehler: ", "Error: ") + e.getMessage());
                    statusTv.setTextColor(COL_ERR);
                });
            }
        });
    }

    // ============================================================== MODE 1: BROWSER
    private View buildBrowserPage() {
        // Navigation bar, a tip line, a thin load-progress bar and the WebView, top to bottom.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);

        // nav bar
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);

        Button back = makeBtn("◀", false);
        // Back and forward only act when the WebView has history in that direction, and not at all
        // after cleanup has cleared webView.
        back.setOnClickListener(v -> { if (webView != null && webView.canGoBack()) webView.goBack(); });
        Button fwd = makeBtn("▶", false);
        fwd.setOnClickListener(v -> { if (webView != null && webView.canGoForward()) webView.goForward(); });
        Button par = makeBtn("#132 Parkour", true);
        par.setOnClickListener(v -> {
            // Sets the mod id directly, as the page is loaded without going through
            // shouldOverrideUrlLoading.
            lastBrowsedModId = 132;
            if (webView != null) webView.loadUrl("https://www.nexusmods.com/assassinscreedii/mods/132?tab=files");
        });
        Button home = makeBtn("AC II", false);
        home.setOnClickListener(v -> {
            if (webView != null) webView.loadUrl("https://www.nexusmods.com/assassinscreedii/mods/");
        });
        Button reload = makeBtn("↻", false);
        reload.setOnClickListener(v -> { if (webView != null) webView.reload(); });

        urlBar = new EditText(activity);
        urlBar.setHint("nexusmods.com/assassinscreedii/...");
        urlBar.setHintTextColor(0xFF707C90);
        urlBar.setTextColor(COL_TEXT);
        urlBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        urlBar.setSingleLine(true);
        urlBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlBar.setBackground(boxBg(COL_BG_INSET, COL_BORDER, 6, 1));
        urlBar.setPadding(dp(8), dp(4), dp(8), dp(4));
        Button go = makeBtn(tr("Öffnen", "Go"), true);
        go.setOnClickListener(v -> {
            // The URL bar accepts a mod id, a full http(s) URL, or free text, which becomes a mod
            // search.
            String u = urlBar.getText().toString().trim();
            if (u.isEmpty() || webView == null) return;
            // bare number / link -> treat as mod id
            int id = Ac2NexusModsClient.parseModId(u);
            // Input like "132" that parses to a positive id and does not start with "http" goes
            // straight to that mod's files tab.
            if (id > 0 && !u.startsWith("http")) {
                lastBrowsedModId = id;
                webView.loadUrl("https://www.nexusmods.com/assassinscreedii/mods/" + id + "?tab=files");
            } else if (u.startsWith("http://") || u.startsWith("https://")) {
                webView.loadUrl(u);
            } else {
                // Anything else is URI-encoded into the site's mod search, so that spaces and
                // symbols survive in the query.
                webView.loadUrl("https://www.nexusmods.com/assassinscreedii/search/?gsearch="
                        + android.net.Uri.encode(u) + "&gsearchtype=mods");
            }
        });

        nav.addView(back, wrapLp(0));
        nav.addView(fwd, wrapLp(4));
        nav.addView(par, wrapLp(4));
        nav.addView(home, wrapLp(4));
        nav.addView(reload, wrapLp(4));
        LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(0, dp(34), 1f);
        uLp.leftMargin = dp(6);
        nav.addView(urlBar, uLp);
        nav.addView(go, wrapLp(4));
        col.addView(nav);

        // info banner
        TextView info = new TextView(activity);
        info.setText(tr("Tipp: Auf Nexus einloggen und auf „Manual Download → Slow Download“ tippen — die App fängt .zip/.ct-Dateien automatisch ab & installiert sie direkt in den Mod Manager!",
                "Tip: Sign in on Nexus and tap 'Manual Download → Slow Download' — the app automatically catches .zip/.ct files and installs them straight into the Mod Manager!"));
        info.setTextColor(COL_GOLD);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.3f);
        info.setPadding(dp(2), dp(4), dp(2), dp(4));
        col.addView(info);

        // progress bar
        webProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Scaled 0 to 100 to match the percentage that onProgressChanged reports.
        webProgress.setMax(100);
        webProgress.setProgressTintList(ColorStateList.valueOf(COL_GOLD));
        webProgress.setVisibility(View.GONE);
        col.addView(webProgress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        // the actual web view
        webView = new WebView(activity);
        WebSettings ws = webView.getSettings();
        // JavaScript and DOM storage are turned on for the site's pages, along with wide-viewport
        // layout and pinch zoom without the on-screen zoom buttons.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies, third-party ones included, are accepted so that a sign-in made in the WebView
        // persists; the download listener later reads these cookies back.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                if (webProgress == null) return;
                // The bar is hidden once a page reports 100% and shown with the current value
                // below that.
                if (newProgress >= 100) webProgress.setVisibility(View.GONE);
                else { webProgress.setVisibility(View.VISIBLE); webProgress.setProgress(newProgress); }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String u = (request != null && request.getUrl() != null) ? request.getUrl().toString() : "";
                if (u.toLowerCase(Locale.ROOT).startsWith("nxm://")) {
                    handleNxmUrl(u);
                    // Returning true keeps the WebView from trying to load the nxm link itself;
                    // the API download takes over instead.
                    return true;
                }
                // remember the current mod id for the downloader
                int id = Ac2NexusModsClient.parseModId(u);
                // Only a positive id replaces the remembered one, so pages without a mod id keep
                // the last mod.
                if (id > 0) lastBrowsedModId = id;
                // false lets the WebView load every http(s) link itself.
                return false;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Keeps the URL bar in step with redirects and in-page navigation as well as typed
                // URLs.
                if (urlBar != null && url != null) urlBar.setText(url);
                int id = Ac2NexusModsClient.parseModId(url);
                if (id > 0) lastBrowsedModId = id;
            }
        });

        // Direct file downloads triggered from the site (e.g. "Slow Download" link,
        // manual archive links) come through here.
        webView.setDownloadListener((durl, ua, cd, mime, len) -> {
            // The cookies the WebView holds for the download URL are forwarded with the page's
            // user agent, so that the request carries the same session as the site.
            String cookies = CookieManager.getInstance().getCookie(durl);
            // No suggested name is given here, so the downloader picks one, and the finished
            // file's own name is shown to the host.
            startDirectUrlDownload(durl, cookies, ua, null, lastBrowsedModId);
        });

        col.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        return col;
    }

    // last mod id seen in the browser (used for downloads launched from the page)
    private int lastBrowsedModId = -1;

    // ============================================================== MODE 2: ACCOUNT / API
    private View buildAccountPage() {
        // Explanation text, a connection badge, a masked key field and Verify & Save, key-page and
        // Clear buttons, in a scroll view for small screens.
        ScrollView sv = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(8), dp(8), dp(8), dp(8));

        TextView head = new TextView(activity);
        head.setText(tr("Nexus Mods Personal API-Key (optional)", "Nexus Mods Personal API Key (Optional)"));
        head.setTextColor(COL_GOLD);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        col.addView(head);

        TextView explain = new TextView(activity);
        explain.setText(tr(
                "• Kostenloses Konto: Du brauchst KEINEN API-Key für den integrierten Nexus Browser (Manual/Slow Download wird automatisch installiert). Mit API-Key funktionieren zusätzlich Trending-/Update-Feeds & nxm:// Links.\n"
              + "• Premium-Konto: Mit API-Key laden Mods per 1-Klick direkt aus der App.\n"
              + "• Dein Schlüssel bleibt lokal auf deinem Gerät gespeichert.",
                "• Free account: No API key needed for the built-in Nexus Browser (Manual/Slow Download auto-installs). A free key unlocks live feeds & nxm:// links.\n"
              + "• Premium account: Enables 1-tap full-speed direct downloads.\n"
              + "• Your key stays strictly local on your device."));
        explain.setTextColor(COL_MUTED);
        explain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f);
        explain.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        eLp.topMargin = dp(6);
        col.addView(explain, eLp);

        accountBadge = new TextView(activity);
        accountBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        accountBadge.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bLp.topMargin = dp(10);
        col.addView(accountBadge, bLp);
        // Filled from the stored key and cached user info as the page is built.
        refreshAccountBadge();

        apiKeyEdit = new EditText(activity);
        apiKeyEdit.setHint(tr("Nexus Personal API Key hier einfügen...", "Paste your Nexus Personal API Key here..."));
        apiKeyEdit.setHintTextColor(0xFF707C90);
        apiKeyEdit.setTextColor(COL_TEXT);
        apiKeyEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        apiKeyEdit.setSingleLine(true);
        // The password variation masks the key as it is typed or pasted.
        apiKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefilled with the stored key, which is empty when none is saved.
        apiKeyEdit.setText(Ac2NexusModsClient.loadApiKey(activity));
        apiKeyEdit.setBackground(boxBg(COL_BG_INSET, COL_BORDER, 6, 1));
        apiKeyEdit.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams kLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        kLp.topMargin = dp(10);
        col.addView(apiKeyEdit, kLp);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button save = makeBtn(tr("Prüfen & Speichern", "Verify & Save"), true);
        save.setOnClickListener(v -> verifyAndSaveApiKey());
        Button howto = makeBtn(tr("API-Key-Seite im Browser", "Open API-Key Page"), false);
        // Opens the Nexus API-key settings page in the embedded browser, where the user can copy
        // the key after signing in.
        howto.setOnClickListener(v -> {
            selectMode(1);
            webLoadedOnce = true;
            if (webView != null) webView.loadUrl("https://next.nexusmods.com/settings/api-keys");
            if (urlBar != null) urlBar.setText("https://next.nexusmods.com/settings/api-keys");
        });
        Button clear = makeBtn(tr("Entfernen", "Clear"), false);
        clear.setOnClickListener(v -> {
            apiKeyEdit.setText("");
            // Clearing stores an empty key with no user info and updates the badge at once,
            // without any network call.
            Ac2NexusModsClient.saveApiKey(activity, "", null);
            refreshAccountBadge();
        });
        row.addView(save, wrapLp(0));
        row.addView(howto, wrapLp(8));
        row.addView(clear, wrapLp(8));
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rLp.topMargin = dp(10);
        col.addView(row, rLp);

        sv.addView(col);
        return sv;
    }

    /**
     * Rebuilds the badge from the stored key and the cached user name and Premium flag, without
     * any network access.
     */
    private void refreshAccountBadge() {
        // Guards calls made before the account page exists.
        if (accountBadge == null) return;
        final String key = Ac2NexusModsClient.loadApiKey(activity);
        final String userName = Ac2NexusModsClient.cachedUserName(activity);
        boolean prem = Ac2NexusModsClient.cachedIsPremium(activity);
        if (key.isEmpty()) {
            accountBadge.setText(tr("Kein API-Key hinterlegt (Nexus Browser funktioniert trotzdem direkt!)",
                    "No API key configured (built-in Nexus Browser works right away!)"));
            accountBadge.setTextColor(COL_MUTED);
            accountBadge.setBackground(boxBg(COL_BG_INSET, COL_BORDER, 6, 1));
        } else {
            // A missing cached name falls back to "Nexus User"; the tier comes from the cached
            // Premium flag.
            accountBadge.setText(tr("✓ Verbunden als ", "✓ Connected as ") + (userName.isEmpty() ? "Nexus User" : userName)
                    + (prem ? "  ·  PREMIUM" : "  ·  FREE"));
            accountBadge.setTextColor(COL_OK);
            accountBadge.setBackground(boxBg(0xFF132219, COL_OK, 6, 1));
        }
    }

    /**
     * Validates the typed key on the pool and stores it together with the returned user info only
     * when validation succeeds.
     */
    private void verifyAndSaveApiKey() {
        final String key = apiKeyEdit.getText().toString().trim();
        // Saving a blank field clears the stored key, the same as the Clear button.
        if (key.isEmpty()) {
            Ac2NexusModsClient.saveApiKey(activity, "", null);
            refreshAccountBadge();
            return;
        }
        // Only the badge shows progress; the field keeps the typed key.
        accountBadge.setText(tr("Prüfe API-Key...", "Validating API key..."));
        accountBadge.setTextColor(COL_GOLD);
        netExec.execute(() -> {
            try {
                final Ac2NexusModsClient.UserInfo u = Ac2NexusModsClient.validateKey(key);
                // Saving happens on the worker thread right after validation, so
                // refreshAccountBadge then reads the new name and Premium flag.
                Ac2NexusModsClient.saveApiKey(activity, key, u);
                // The badge is refreshed only if the hub is still open.
                ui.post(() -> { if (!closed.get()) refreshAccountBadge(); });
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed.get()) return;
                    // On failure nothing is saved, so any key stored earlier stays in effect while
                    // the badge shows the error.
                    accountBadge.setText(tr("Ungültig: ", "Invalid: ") + e.getMessage());
                    accountBadge.setTextColor(COL_ERR);
                });
            }
        });
    }

    // ============================================================== download plumbing
    private LinearLayout buildDownloadOverlay() {
        // A dimmed full-size layer holding a centred card with title, progress bar, byte counts
        // and a Cancel button; hidden until a download starts.
        LinearLayout ov = new LinearLayout(activity);
        ov.setOrientation(LinearLayout.VERTICAL);
        ov.setGravity(Gravity.CENTER);
        ov.setBackgroundColor(0xDC080A0F);
        ov.setVisibility(View.GONE);
        // Being clickable, the layer takes all touches, so the panels underneath can't be used
        // during a download.
        ov.setClickable(true);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(boxBg(COL_BG_PANEL, COL_GOLD, 10, 2));
        card.setPadding(dp(20), dp(16), dp(20), dp(16));

        dlTitle = new TextView(activity);
        dlTitle.setTextColor(COL_GOLD);
        dlTitle.setTypeface(Typeface.DEFAULT_BOLD);
        dlTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        card.addView(dlTitle);

        dlBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 1000 gives per-mille steps; updateDownloadProgress computes its value on the
        // same scale.
        dlBar.setMax(1000);
        dlBar.setProgressTintList(ColorStateList.valueOf(COL_GOLD));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(320), dp(10));
        bp.topMargin = dp(10); bp.bottomMargin = dp(8);
        card.addView(dlBar, bp);

        dlMeta = new TextView(activity);
        dlMeta.setTextColor(COL_TEXT);
        dlMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f);
        card.addView(dlMeta);

        Button cancel = makeBtn(tr("Abbrechen", "Cancel"), false);
        // Cancel only sets the flag; the download stops when the downloader checks it, and the
        // overlay closes through the error or success path.
        cancel.setOnClickListener(v -> { if (dlCancel != null) dlCancel.set(true); });
        LinearLayout.LayoutParams cp = wrapLp(0);
        cp.topMargin = dp(10);
        card.addView(cancel, cp);

        ov.addView(card, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return ov;
    }

    /** nxm:// deep link → resolve CDN URL via API, then download. */
    private void handleNxmUrl(String nxmUri) {
        // Links that can't be parsed are ignored without any message.
        final Ac2NexusModsClient.NxmLink link = Ac2NexusModsClient.parseNxmUri(nxmUri);
        if (link == null) return;
        final String key = Ac2NexusModsClient.loadApiKey(activity);
        // Without a stored key the link can't be resolved, so the user gets a toast and is taken
        // to the API-key panel.
        if (key.isEmpty()) {
            // No key → nxm deep links can only be honored with a valid key; point
            // the user to the browser's manual download instead.
            Toast.makeText(activity,
                    tr("nxm:// benötigt einen kostenlosen Nexus API-Key (oder nutze Manual/Slow Download im Browser).",
                       "nxm:// requires a free Nexus API key (or use Manual/Slow Download in the browser)."),
                    Toast.LENGTH_LONG).show();
            selectMode(2);
            return;
        }
        // The link's own key and expiry are passed on for resolving; the suggested name follows a
        // fixed pattern, e.g. mod 132 file 7 gives "nexus-132-7.zip". modName is null, so the host
        // sees the file's name.
        startApiDownload(link.modId, link.fileId, "nexus-" + link.modId + "-" + link.fileId + ".zip",
                null, link.key, link.expires);
    }

    /**
     * Resolves a download URL through the API, then downloads it into downloadsDir; nxmKey and
     * nxmExpires are null on the Premium path.
     */
    private void startApiDownload(final int modId, final int fileId, final String suggestedName,
                                  final String modName, final String nxmKey, final String nxmExpires) {
        // The key is read again here, so a key saved after the sheet opened is used.
        final String key = Ac2NexusModsClient.loadApiKey(activity);
        showDownloadOverlay(tr("Lade von Nexus Mods...", "Downloading from Nexus Mods..."));
        // A new flag per download, so an earlier Cancel doesn't carry over; the worker lambda
        // reads the field, which is assigned before the task is submitted.
        dlCancel = new AtomicBoolean(false);
        netExec.execute(() -> {
            try {
                // Resolving and downloading run in the same task, so a failure in either ends in
                // finishDownloadError.
                String dlUrl = Ac2NexusModsClient.fetchDownloadUrl(key, modId, fileId, nxmKey, nxmExpires);
                // No cookies or user agent are passed: the resolved URL is fetched on its own.
                // Every progress report is posted to the UI thread one by one.
                final File got = Ac2NexusModsClient.downloadArchive(dlUrl, null, null,
                        downloadsDir, suggestedName, dlCancel,
                        (done, total, bps) -> ui.post(() -> updateDownloadProgress(done, total, bps)));
                // The host gets the mod name when one was given, otherwise the downloaded file's
                // name.
                ui.post(() -> finishDownloadSuccess(got, modName != null ? modName : got.getName(), modId));
            } catch (Exception e) {
                ui.post(() -> finishDownloadError(e.getMessage()));
            }
        });
    }

    /**
     * Downloads a URL handed over by the WebView, reusing its cookies and user agent; modId is
     * whatever mod id was remembered when the download began.
     */
    private void startDirectUrlDownload(final String url, final String cookies, final String ua,
                                        final String suggestedName, final int modId) {
        // Shown before dlCancel is replaced, both on the UI thread, so the Cancel button always
        // refers to this download's flag.
        showDownloadOverlay(tr("Lade Mod-Datei...", "Downloading mod file..."));
        dlCancel = new AtomicBoolean(false);
        netExec.execute(() -> {
            try {
                // Without a suggested name the downloader picks the file name.
                final File got = Ac2NexusModsClient.downloadArchive(url, cookies, ua,
                        downloadsDir, suggestedName, dlCancel,
                        (done, total, bps) -> ui.post(() -> updateDownloadProgress(done, total, bps)));
                // The display name is always the file's own name on this path.
                ui.post(() -> finishDownloadSuccess(got, got.getName(), modId));
            } catch (Exception e) {
                ui.post(() -> finishDownloadError(e.getMessage()));
            }
        });
    }

    /**
     * Resets the bar to indeterminate, since the total size is unknown until the first progress
     * report.
     */
    private void showDownloadOverlay(String title) {
        if (downloadOverlay == null) return;
        dlTitle.setText(title);
        dlBar.setIndeterminate(true);
        dlBar.setProgress(0);
        dlMeta.setText(tr("Verbinde...", "Connecting..."));
        downloadOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores reports once the hub has closed, because its views may be gone by then.
     */
    private void updateDownloadProgress(long done, long total, long bps) {
        if (closed.get() || downloadOverlay == null) return;
        // A positive total switches to a determinate bar showing done / total and speed; otherwise
        // only bytes so far and speed are shown.
        if (total > 0) {
            dlBar.setIndeterminate(false);
            // Per-mille progress, capped at 1000: for 512000 of 2048000 bytes this is 512000 ×
            // 1000 / 2048000 = 250, a quarter of the bar.
            dlBar.setProgress((int) Math.min(1000, (done * 1000L) / total));
            dlMeta.setText(String.format(Locale.US, "%s / %s  ·  %s/s",
                    Ac2ModCatalog.formatBytes(done), Ac2ModCatalog.formatBytes(total),
                    Ac2ModCatalog.formatBytes(bps)));
        } else {
            // An unknown length, reported as total ≤ 0, keeps the bar animating.
            dlBar.setIndeterminate(true);
            dlMeta.setText(String.format(Locale.US, "%s  ·  %s/s",
                    Ac2ModCatalog.formatBytes(done), Ac2ModCatalog.formatBytes(bps)));
        }
    }

    /**
     * Hides the overlay and closes the hub, then passes the file to the host, which is called last
     * and only when a callback was given.
     */
    private void finishDownloadSuccess(File file, String displayName, int sourceModId) {
        if (downloadOverlay != null) downloadOverlay.setVisibility(View.GONE);
        // close the hub and hand the file off to the host
        dismissSafely();
        // Runs on the UI thread, since the success path is posted through ui.
        if (callback != null) callback.onFileDownloaded(file, displayName, sourceModId);
    }

    /**
     * The hub stays open after a failure or a cancel, so the user can try again; only the overlay
     * goes away.
     */
    private void finishDownloadError(String msg) {
        if (downloadOverlay != null) downloadOverlay.setVisibility(View.GONE);
        Toast.makeText(activity, tr("Download fehlgeschlagen: ", "Download failed: ") + msg,
                Toast.LENGTH_LONG).show();
    }

    // ============================================================== helpers / UI kit
    private void dismissSafely() {
        // Dismisses only a dialog that is showing, so repeated calls, or a call after the back
        // key, do nothing.
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
    }

    private void cleanup() {
        // Set first, so that any results still queued for the UI thread see the hub as closed and
        // stop before touching views.
        closed.set(true);
        // Stops the running download at its next flag check.
        if (dlCancel != null) dlCancel.set(true);
        if (webView != null) {
            // Any error from stopping or destroying the WebView is swallowed so that the pool is
            // still shut down; webView is then nulled, which the null checks elsewhere rely on.
            try { webView.stopLoading(); webView.destroy(); } catch (Throwable ignored) {}
            webView = null;
        }
        // Queued tasks, such as pending thumbnails, never run, and running ones are interrupted.
        netExec.shutdownNow();
    }

    /**
     * Builds a compact bold button in accent or plain style; tab and feed buttons are later
     * restyled through styleBtn to mark the selection.
     */
    Button makeBtn(String text, boolean accent) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.4f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setPadding(dp(12), dp(5), dp(12), dp(5));
        b.setMinHeight(dp(34));
        b.setMinimumHeight(dp(34));
        // Minimum widths are set to zero so that short labels such as "◀" give narrow buttons; the
        // TextView and View minimums are both set for height and width because both floors apply.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        styleBtn(b, accent);
        return b;
    }

    /**
     * Replaces the background and text colours. The accent style doubles as the "selected" look
     * for mode and feed buttons.
     */
    private void styleBtn(Button b, boolean accent) {
        StateListDrawable sl = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so focused takes precedence over
        // pressed, and the empty state set must come last as the default.
        sl.addState(new int[] { android.R.attr.state_focused },
                boxBg(COL_GOLD, COL_GOLD, 6, 1));
        sl.addState(new int[] { android.R.attr.state_pressed },
                boxBg(0xFF4A3B14, COL_GOLD, 6, 1));
        // Default look: brown fill with gold stroke for accent buttons, dark fill with grey stroke
        // otherwise.
        sl.addState(new int[] {},
                boxBg(accent ? COL_BG_PRIMARY : COL_BG_BTN,
                      accent ? COL_GOLD : COL_BORDER, 6, 1));
        b.setBackground(sl);
        // Focused buttons get near-black text on their gold fill; otherwise accent buttons use
        // gold text and the others the normal text colour.
        ColorStateList tc = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_focused }, new int[] {} },
                new int[] { 0xFF101218, (accent ? COL_GOLD : COL_TEXT) });
        b.setTextColor(tc);
    }

    /**
     * Rounded rectangle; radius and stroke width are given in dp and converted.
     */
    GradientDrawable boxBg(int fill, int stroke, int radDp, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radDp));
        // A stroke width of zero or less draws no border, and the stroke colour is then unused.
        if (strokeDp > 0) g.setStroke(dp(strokeDp), stroke);
        return g;
    }

    /**
     * Wrap-content layout params for a row; a margin of 0 or less leaves the left margin unset.
     */
    LinearLayout.LayoutParams wrapLp(int leftMarginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        if (leftMarginDp > 0) lp.leftMargin = dp(leftMarginDp);
        return lp;
    }
}
