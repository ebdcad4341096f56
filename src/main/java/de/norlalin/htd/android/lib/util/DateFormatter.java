package de.norlalin.htd.android.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: the display forms (dd.MM.yyyy, HH:mm, MM/yy) and the server form (ISO 8601).
 */
public final class DateFormatter {

    /** Forms parse() accepts, longest first. */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(date);
    }

    /** dd.MM.yyyy */
    public static String formatDate(Calendar cal) {
        return format("dd.MM.yyyy", cal.getTime());
    }

    /** dd.MM.yyyy of a time in ms. */
    public static String formatDate(long millis) {
        return format("dd.MM.yyyy", new Date(millis));
    }

    /** HH:mm */
    public static String formatTime(Calendar cal) {
        return format("HH:mm", cal.getTime());
    }

    /** dd.MM.yyyy HH:mm */
    public static String formatDateTime(Calendar cal) {
        return format("dd.MM.yyyy HH:mm", cal.getTime());
    }

    /** MM/yy, e.g. the validity of a card. */
    public static String formatMonthYear(Calendar cal) {
        return formatExpiryDate(cal.getTime());
    }

    /** MM/yy, "" for no date. */
    public static String formatExpiryDate(Date date) {
        return date == null ? "" : format("MM/yy", date);
    }

    /** The last day of the month of an MM/yy text, or null. */
    public static Date parseExpiryDate(String text) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("MM/yy", Locale.GERMANY);
            parser.setLenient(false);
            Calendar cal = Calendar.getInstance();
            cal.setTime(parser.parse(text));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return cal.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** The server form: yyyy-MM-dd, with time yyyy-MM-dd'T'HH:mm:ss. */
    public static String formatRequestDate(Calendar cal, boolean withTime) {
        return withTime ? format(cal.getTime()) : format("yyyy-MM-dd", cal.getTime());
    }

    /** yyyy-MM-dd'T'HH:mm:ss, the text parse() reads back. */
    public static String format(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss", date);
    }

    /**
     * Reads a server (ISO) or display (German) date or date-time; null when the text is none of
     * these.
     */
    public static Calendar parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.GERMANY);
                parser.setLenient(false);
                try {
                    Date date = parser.parse(text.trim());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    return cal;
                } catch (ParseException e) {
                    // next form
                }
            }
        }
        return null;
    }

    public static long getDifference(long time, long earlier) {
        return time - earlier;
    }
}
