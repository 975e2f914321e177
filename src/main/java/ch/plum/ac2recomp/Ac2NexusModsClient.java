/*
 * Wraps the blocking HTTP calls, key storage and link parsing the mod hub needs. The API key, user
 * name and premium flag live in the private "launcher" preferences. Each API method builds its
 * address through api or gamePath, fetches text with get and turns the JSON into ModCard, ModFile
 * or UserInfo values. fetchDownloadUrl resolves a file to a URI, downloadArchive streams any URL
 * into a file with progress reports, and parseNxmUri splits an nxm link into the ids, key and
 * expiry that fetchDownloadUrl forwards. Server errors surface as IOException carrying the reply's
 * message where it has one.
 */
package ch.plum.ac2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client of the Nexus Mods public web API (v1) for the AC II game domain.
 *
 * The key goes in the "apikey" header. The base address comes from the
 * system property "ac2.nexus.api" (default: the public API), so a run can
 * point it at a server on this machine.
 *
 * All calls are blocking; the hub dialog runs them off the UI thread.
 */
final class Ac2NexusModsClient {

    /**
     * Used both in every game path and in the NXM pattern, so changing it changes which links
     * parseNxmUri accepts.
     */
    static final String GAME = "assassinscreedii";
    private static final String PREFS = "launcher";
    private static final String K_KEY = "nexus_api_key";
    private static final String K_USER = "nexus_user";
    private static final String K_PREMIUM = "nexus_premium";
    private static final String UA = "ac2recomp";
    /**
     * Applied separately to connecting and to each read in get, downloadArchive and
     * fetchThumbnail.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Everything here is static; no instance is ever made.
     */
    private Ac2NexusModsClient() {}

    /**
     * Built by card from API JSON with an empty tag, or by curatedEssentials with a tag; modId is
     * -1 when the reply lacks mod_id.
     */
    static final class ModCard {
        final int modId;
        final String name, version, summary, author;
        final int endorsements;
        /** Short label shown in brackets, e.g. the curated list's badge. */
        final String tag;
        final String pictureUrl;
        ModCard(int modId, String name, String version, String summary, String author,
                int endorsements, String tag, String pictureUrl) {
            this.modId = modId; this.name = name; this.version = version;
            this.summary = summary; this.author = author;
            this.endorsements = endorsements; this.tag = tag; this.pictureUrl = pictureUrl;
        }
    }

    /**
     * Strings are "" when the reply omits them and sizeKb is 0; only file_id is required.
     */
    static final class ModFile {
        final int fileId;
        final String name, fileName, version, categoryName;
        final long sizeKb;
        final boolean isPrimary;
        ModFile(int fileId, String name, String fileName, String version,
                String categoryName, long sizeKb, boolean isPrimary) {
            this.fileId = fileId; this.name = name; this.fileName = fileName;
            this.version = version; this.categoryName = categoryName;
            this.sizeKb = sizeKb; this.isPrimary = isPrimary;
        }
    }

    static final class UserInfo {
        final String name;
        final boolean isPremium;
        UserInfo(String name, boolean isPremium) { this.name = name; this.isPremium = isPremium; }
    }

    /** Parsed nxm://assassinscreedii/mods/<mod>/files/<file>?key=..&expires=.. */
    static final class NxmLink {
        /**
         * key and expires are "" when the link's query lacks them, which makes fetchDownloadUrl
         * skip the query.
         */
        final int modId, fileId;
        final String key, expires;
        NxmLink(int modId, int fileId, String key, String expires) {
            this.modId = modId; this.fileId = fileId; this.key = key; this.expires = expires;
        }
    }

    /**
     * total is the server's content length, or -1 when it sends none; bytesPerSecond is the
     * average since the download started.
     */
    interface Progress {
        void onProgress(long done, long total, long bytesPerSecond);
    }

    // ------------------------------------------------------------ key storage

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String loadApiKey(Context c) {
        // "" means no key is stored, so callers can test isEmpty instead of null.
        return prefs(c).getString(K_KEY, "");
    }

    /** Stores the key with the user's name and premium flag; ("", null) clears all. */
    static void saveApiKey(Context c, String key, UserInfo u) {
        SharedPreferences.Editor e = prefs(c).edit();
        // Null and empty both clear, and the cached name and premium flag go too, so
        // cachedUserName then returns "".
        if (key == null || key.isEmpty()) {
            e.remove(K_KEY).remove(K_USER).remove(K_PREMIUM);
        } else {
            // With no UserInfo the key is still stored, with an empty name and premium false.
            e.putString(K_KEY, key)
             .putString(K_USER, u != null ? u.name : "")
             .putBoolean(K_PREMIUM, u != null && u.isPremium);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        e.apply();
    }

    static String cachedUserName(Context c) {
        return prefs(c).getString(K_USER, "");
    }

    static boolean cachedIsPremium(Context c) {
        return prefs(c).getBoolean(K_PREMIUM, false);
    }

    // ------------------------------------------------------------ API calls

    private static String api(String path) {
        // The property is read on every call, so changing it takes effect on the next request;
        // api("users/validate.json") gives the base followed by "/v1/users/validate.json".
        return System.getProperty("ac2.nexus.api", "https://api.nexusmods.com") + "/v1/" + path;
    }

    private static String gamePath(String rest) {
        // gamePath("mods/132.json") yields the base plus
        // "/v1/games/assassinscreedii/mods/132.json".
        return api("games/" + GAME + "/" + rest);
    }

    /** GET with the key; the body as text, or an IOException with the server's message. */
    private static String get(String url, String key) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("apikey", key);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", UA);
            // Sends the request; any 4xx or 5xx code is turned into an IOException before the body
            // is read.
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException(errorMessage(c, code));
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Runs on success and on error, so no connection is left open.
            c.disconnect();
        }
    }

    /** The "message" of an error reply, else "HTTP <code>". */
    private static String errorMessage(HttpURLConnection c, int code) {
        // The error stream is null when the reply has no body; then the code falls through to the
        // plain "HTTP <code>".
        try (InputStream es = c.getErrorStream()) {
            if (es != null) {
                // A body that is not JSON throws into the catch, and an empty message also falls
                // through, so a 403 without a message gives "HTTP 403".
                String msg = new JSONObject(readAll(es)).optString("message", "");
                if (!msg.isEmpty()) return msg;
            }
        } catch (Exception ignored) {
            // not a JSON body
        }
        return "HTTP " + code;
    }

    static UserInfo validateKey(String key) throws Exception {
        JSONObject o = new JSONObject(get(api("users/validate.json"), key));
        // A bad key fails in get with the server's message; a reply without is_premium counts as
        // not premium.
        return new UserInfo(str(o, "name"), o.optBoolean("is_premium", false));
    }

    /** which: trending, latest_updated or latest_added. */
    static List<ModCard> fetchFeed(String key, String which) throws Exception {
        // which is inserted verbatim, so "trending" requests mods/trending.json; every array
        // element must be an object.
        JSONArray a = new JSONArray(get(gamePath("mods/" + which + ".json"), key));
        List<ModCard> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(card(a.getJSONObject(i)));
        return out;
    }

    static ModCard fetchModInfo(String key, int modId) throws Exception {
        return card(new JSONObject(get(gamePath("mods/" + modId + ".json"), key)));
    }

    static List<ModFile> fetchModFiles(String key, int modId) throws Exception {
        // The list sits under "files"; a reply without it throws a JSONException.
        JSONArray a = new JSONObject(get(gamePath("mods/" + modId + "/files.json"), key))
                .getJSONArray("files");
        List<ModFile> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i);
            // getInt makes file_id mandatory; each other field falls back to "", 0 or false.
            out.add(new ModFile(f.getInt("file_id"), str(f, "name"), str(f, "file_name"),
                    str(f, "version"), str(f, "category_name"), f.optLong("size_kb", 0),
                    f.optBoolean("is_primary", false)));
        }
        return out;
    }

    /** download_link call (nxm key and expiry when given); the first link's URI. */
    static String fetchDownloadUrl(String key, int modId, int fileId,
                                   String nxmKey, String nxmExpires) throws Exception {
        String url = gamePath("mods/" + modId + "/files/" + fileId + "/download_link.json");
        // Both values must be non-empty; a key without an expiry gives the plain call.
        if (nxmKey != null && !nxmKey.isEmpty() && nxmExpires != null && !nxmExpires.isEmpty()) {
            // Both are URL-encoded so any reserved characters survive the query string.
            url += "?key=" + URLEncoder.encode(nxmKey, "UTF-8")
                    + "&expires=" + URLEncoder.encode(nxmExpires, "UTF-8");
        }
        JSONArray a = new JSONArray(get(url, key));
        // Only the first link is used; an empty array is reported as an IOException.
        if (a.length() == 0) throw new IOException("no download link");
        return a.getJSONObject(0).getString("URI");
    }

    private static ModCard card(JSONObject o) {
        // API cards always get an empty tag; endorsements default to 0.
        return new ModCard(o.optInt("mod_id", -1), str(o, "name"), str(o, "version"),
                str(o, "summary"), str(o, "author"), o.optInt("endorsement_count", 0),
                "", str(o, "picture_url"));
    }

    /** A string field, "" when absent or null. */
    private static String str(JSONObject o, String k) {
        // isNull is true both for a missing key and for a JSON null, so neither reaches optString.
        return o.isNull(k) ? "" : o.optString(k, "");
    }

    // ------------------------------------------------------------ downloads

    private static final Pattern CD_NAME_STAR =
            Pattern.compile("(?i)filename\\*\\s*=\\s*(?:UTF-8)?''([^;]+)");
    /**
     * Used after CD_NAME_STAR, the encoded filename* form, finds nothing; quotes are optional, so
     * 'attachment; filename="Mod.zip"' gives Mod.zip.
     */
    private static final Pattern CD_NAME =
            Pattern.compile("(?i)filename\\s*=\\s*\"?([^\";]+)\"?");

    /**
     * Downloads url into dir, with the cookies and user agent when given.
     * The name comes from Content-Disposition, else suggestedName, else the
     * URL's last segment. A set cancel flag stops it and deletes the partial file.
     */
    static File downloadArchive(String url, String cookies, String userAgent, File dir,
                                String suggestedName, AtomicBoolean cancel,
                                Progress progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        File out = null;
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            // The caller's user agent wins when non-empty, so the request can match the session
            // its cookies came from.
            c.setRequestProperty("User-Agent", userAgent != null && !userAgent.isEmpty() ? userAgent : UA);
            if (cookies != null && !cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException(errorMessage(c, code));

            // Name priority: the disposition header, then suggestedName, then the last path
            // segment.
            String name = nameFromDisposition(c.getHeaderField("Content-Disposition"));
            if (name.isEmpty() && suggestedName != null) name = suggestedName;
            if (name.isEmpty()) {
                // getURL is read after the response, so after a followed redirect the name comes
                // from the final address.
                String p = c.getURL().getPath();
                // Percent escapes are decoded, so a path ending "/My%20Mod.zip" gives "My
                // Mod.zip".
                name = URLDecoder.decode(p.substring(p.lastIndexOf('/') + 1), "UTF-8");
            }
            // getName keeps only the last segment, so "../../x.zip" becomes "x.zip" inside dir.
            name = new File(name).getName(); // no path parts from the server
            // Happens when the path ends in "/" and no other name was found.
            if (name.isEmpty()) name = "download.bin";

            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            // An existing file of the same name is overwritten by the FileOutputStream below.
            out = new File(dir, name);
            long total = c.getContentLengthLong();
            long done = 0, start = System.currentTimeMillis(), lastTick = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                int n;
                // 64 KiB blocks; cancel is checked after each read and before the write, so it
                // takes effect within one block.
                while ((n = in.read(buf)) > 0) {
                    if (cancel != null && cancel.get()) throw new IOException("cancelled");
                    os.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one report per 100 ms, and the first block always reports since
                    // lastTick starts at 0; 5,000,000 bytes after 2000 ms report 2,500,000 bytes
                    // per second.
                    if (progress != null && now - lastTick >= 100) {
                        lastTick = now;
                        progress.onProgress(done, total, done * 1000 / Math.max(1, now - start));
                    }
                }
            }
            // A cancel set during the last read still discards the finished file.
            if (cancel != null && cancel.get()) throw new IOException("cancelled");
            // The closing report makes the listener see the final byte count even when the last
            // tick was throttled.
            if (progress != null) {
                long ms = Math.max(1, System.currentTimeMillis() - start);
                progress.onProgress(done, total, done * 1000 / ms);
            }
            return out;
        } catch (IOException e) {
            // out is set only after the name is chosen, so earlier failures leave nothing to
            // delete; a cancel deletes the partial file here.
            if (out != null) out.delete();
            throw e;
        } finally {
            c.disconnect();
        }
    }

    private static String nameFromDisposition(String cd) {
        if (cd == null) return "";
        try {
            Matcher m = CD_NAME_STAR.matcher(cd);
            // The encoded form is decoded, so filename*=UTF-8''My%20Mod.zip gives "My Mod.zip"; a
            // bad escape falls back to the plain filename.
            if (m.find()) return URLDecoder.decode(m.group(1).trim(), "UTF-8");
        } catch (Exception ignored) {
            // fall back to the plain filename
        }
        Matcher m = CD_NAME.matcher(cd);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The image at url, or null on any failure. */
    static Bitmap fetchThumbnail(String url) {
        // Every failure, including bad URLs and HTTP errors, yields null; decodeStream also
        // returns null for data that is not an image.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestProperty("User-Agent", UA);
                if (c.getResponseCode() >= 400) return null;
                try (InputStream in = c.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------ parsing

    private static final Pattern MOD_URL =
            Pattern.compile("(?i)nexusmods\\.com/(?:[^?#]*/)?mods/(\\d+)");
    /**
     * Must match the whole trimmed link, case-insensitively, with the game fixed to GAME; group 3
     * is the optional query.
     */
    private static final Pattern NXM =
            Pattern.compile("(?i)^nxm://" + GAME + "/mods/(\\d+)/files/(\\d+)(?:\\?(.*))?$");

    /** A bare number, or a Nexus URL with /mods/<id>; else -1. */
    static int parseModId(String s) {
        if (s == null) return -1;
        s = s.trim();
        try {
            // Bare digits are an id; a number too big for an int throws and ends as -1.
            if (s.matches("\\d+")) return Integer.parseInt(s);
            Matcher m = MOD_URL.matcher(s);
            // MOD_URL takes the digits after the first mods/ segment of a nexusmods.com address,
            // ignoring any query or fragment.
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (NumberFormatException ignored) {
            // too long for an id
        }
        return -1;
    }

    /** nxm://assassinscreedii/mods/<mod>/files/<file>?key=..&expires=..; null when malformed. */
    static NxmLink parseNxmUri(String uri) {
        if (uri == null) return null;
        Matcher m = NXM.matcher(uri.trim());
        if (!m.matches()) return null;
        try {
            String key = "", expires = "";
            if (m.group(3) != null) {
                // Pairs without "=" and unknown names are skipped; a repeated name keeps its last
                // value.
                for (String kv : m.group(3).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq < 0) continue;
                    // A malformed percent escape throws, and the whole link is rejected as null.
                    String v = URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                    switch (kv.substring(0, eq)) {
                        case "key": key = v; break;
                        case "expires": expires = v; break;
                        default: break;
                    }
                }
            }
            // Ids too long for an int also throw here and give null.
            return new NxmLink(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), key, expires);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binary steps with a US decimal point: 1536 gives "1.5 MB" and 3,145,728 gives "3.00 GB".
     */
    static String formatSizeKb(long kb) {
        if (kb < 1024) return kb + " KB";
        if (kb < 1024L * 1024) return String.format(Locale.US, "%.1f MB", kb / 1024.0);
        return String.format(Locale.US, "%.2f GB", kb / (1024.0 * 1024));
    }

    // ------------------------------------------------------------ curated list

    /** The hub's curated essentials: #132 "Parkour" (gold-framed in the list). */
    static List<ModCard> curatedEssentials(boolean german) {
        // Returns an immutable one-element list; german only picks the summary and tag language,
        // and the card has no version, author, picture or endorsements.
        return Collections.singletonList(new ModCard(132, "Parkour", "",
                german ? "Die Mod, mit der der Nexus Browser startet." : "The mod the Nexus Browser opens on.",
                "", 0, german ? "Empfohlen" : "Essential", ""));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        // The bytes are decoded as UTF-8 whatever charset the reply declares.
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
