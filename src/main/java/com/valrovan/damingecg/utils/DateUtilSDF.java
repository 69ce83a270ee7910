/*
 * Thin wrappers that format a Date as text and parse text back into a Date, using a pattern the
 * caller chooses.
 */
package com.valrovan.damingecg.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat helpers. A new format is made on every call, so they are safe from any thread.
 * Locale.US keeps ASCII digits, as most of these strings go to the server or into file names.
 */
public class DateUtilSDF {

    /** date in the given pattern, e.g. "yyyy-MM-dd HH:mm:ss". */
    public static String format(Date date, String pattern) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Parses source with the given pattern, e.g. "201801021530" + "00" with "yyyyMMddHHmmss". */
    public static Date parse(String source, String pattern) throws ParseException {
        // SimpleDateFormat.parse reads from the start of source and may stop before its end; text
        // it cannot read at the start throws ParseException.
        return new SimpleDateFormat(pattern, Locale.US).parse(source);
    }
}
