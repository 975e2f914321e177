package ch.plum.ac2recomp;

import java.io.File;

/** PLACEHOLDER: compile-only stand-in until the real catalog lands. */
final class Ac2ModCatalog {
    private final File userDir;

    Ac2ModCatalog(File userDir) { this.userDir = userDir; }

    int activeModCount() { return 0; }

    void importLocalFile(File f, String name, int sourceModId) throws java.io.IOException {
    }

    void deploy() throws java.io.IOException {
    }

    boolean needsDeploy() { return false; }

    void ensureDeployedQuiet() {
    }

    File getDownloadsDir() { return new File(userDir, "downloads"); }

    static String formatBytes(long n) { return n + " B"; }
}
