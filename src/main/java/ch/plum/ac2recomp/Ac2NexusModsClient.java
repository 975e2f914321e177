package ch.plum.ac2recomp;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** PLACEHOLDER: compile-only stand-in until the real client lands. */
final class Ac2NexusModsClient {
    interface Progress { void onProgress(long done, long total, long bytesPerSecond); }

    static final class ModCard {
        int modId, endorsements;
        String name = "", version = "", summary = "", author = "", tag = "", pictureUrl = "";
    }

    static final class ModFile {
        int fileId;
        String name = "", fileName = "", version = "", categoryName = "";
        long sizeKb;
        boolean isPrimary;
    }

    static final class UserInfo {
        String name = "";
        boolean isPremium;
    }

    static final class NxmLink {
        int modId, fileId;
        String key, expires;
    }

    static String loadApiKey(Context c) { return ""; }
    static void saveApiKey(Context c, String key, UserInfo u) { }
    static String cachedUserName(Context c) { return ""; }
    static boolean cachedIsPremium(Context c) { return false; }
    static UserInfo validateKey(String key) throws Exception { throw new Exception("not implemented"); }
    static List<ModCard> fetchFeed(String key, String which) throws Exception { throw new Exception("not implemented"); }
    static ModCard fetchModInfo(String key, int modId) throws Exception { throw new Exception("not implemented"); }
    static List<ModFile> fetchModFiles(String key, int modId) throws Exception { throw new Exception("not implemented"); }
    static String fetchDownloadUrl(String key, int modId, int fileId, String nxmKey, String nxmExpires) throws Exception { throw new Exception("not implemented"); }
    static File downloadArchive(String url, String cookies, String userAgent, File dir, String suggestedName,
                                AtomicBoolean cancel, Progress progress) throws Exception { throw new Exception("not implemented"); }
    static Bitmap fetchThumbnail(String url) { return null; }
    static int parseModId(String s) { return -1; }
    static NxmLink parseNxmUri(String s) { return null; }
    static String formatSizeKb(long kb) { return kb + " KB"; }
    static List<ModCard> curatedEssentials(boolean german) { return new ArrayList<>(); }
}
