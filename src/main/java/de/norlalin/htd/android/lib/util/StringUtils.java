package de.norlalin.htd.android.lib.util;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers, plus the name of the last uploaded entitlement proof.
 */
public final class StringUtils {

    private static String fileName = "";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Trims and collapses inner whitespace: " Am  Markt " gives "Am Markt". */
    public static String normalize(String s) {
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    /** "2.4.7" gives {"2", "4", "7"}. */
    public static String[] splitVersion(String version) {
        return version.split("\\.");
    }

    public static Vector<String> tokenize(String s, String separator) {
        Vector<String> tokens = new Vector<>();
        if (s != null) {
            StringTokenizer tokenizer = new StringTokenizer(s, separator);
            while (tokenizer.hasMoreTokens()) {
                tokens.add(tokenizer.nextToken());
            }
        }
        return tokens;
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.GERMANY, format, args);
    }

    /** Name(s) of the entitlement proof uploaded last; the dialogs show it. */
    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String name) {
        fileName = name;
    }
}
