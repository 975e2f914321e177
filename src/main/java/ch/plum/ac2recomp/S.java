package ch.plum.ac2recomp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** UI strings in the launcher's language. apply() picks the language;
 *  t(), f() and list() then read from it. */
final class S {

    /** The language names the lang setting stores, and their locales. */
    private static final String[] LANGS = {"English", "German", "French", "Italian", "Spanish"};
    private static final String[] CODES = {"en", "de", "fr", "it", "es"};

    private static Resources res;

    private S() {
    }

    /** Switch the strings to lang; a language without its own strings
     *  falls back to English. */
    static void apply(Context ctx, String lang) {
        String code = "en";
        for (int i = 0; i < LANGS.length; i++)
            if (LANGS[i].equalsIgnoreCase(lang)) code = CODES[i];
        Configuration c = new Configuration(ctx.getResources().getConfiguration());
        c.setLocale(new Locale(code));
        res = ctx.createConfigurationContext(c).getResources();
    }

    static String t(int id) {
        return res.getString(id);
    }

    static String f(int id, Object... args) {
        return String.format(res.getConfiguration().getLocales().get(0), t(id), args);
    }

    /** A label list: the string's labels, separated by '|'. */
    static String[] list(int id) {
        return t(id).split("\\|");
    }

    /** The device's language among the five, else English. */
    static String defaultLang() {
        String dev = Locale.getDefault().getLanguage();
        for (int i = 0; i < CODES.length; i++)
            if (CODES[i].equals(dev)) return LANGS[i];
        return LANGS[0];
    }
}
