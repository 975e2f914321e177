package ch.plum.ac2recomp;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

/** PLACEHOLDER: compile-only stand-in until the real importer lands. */
final class GameImporter {
    interface Progress { void onProgress(String file, long done, long total, long bytesPerSecond); }

    static final class Result {
        final boolean ok;
        final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    GameImporter(ContentResolver resolver, File gameDir, Progress progress) {
    }

    Result importTree(Uri tree) { return new Result(false, "not implemented"); }

    Result importZip(Uri zip, long size) { return new Result(false, "not implemented"); }

    void cancel() {
    }

    static boolean installed(File gameDir) {
        return new File(gameDir, "AssassinsCreedIIGame.exe").isFile();
    }

    static String sha256(File f) throws java.io.IOException { return ""; }
}
