package com.google.android.gms.internal.measurement;

import java.util.Locale;

/**
 * The app's own text helpers: how long a message stays on screen, the device language and number
 * parsing of user input.
 */
public final class h4_2 {

    /** Display time in milliseconds for a text: 2 s plus 50 ms per character. */
    public static long a(String text) {
        return 2000L + (text == null ? 0 : text.length()) * 50L;
    }

    /** Two-letter language code of the device, for example "es". */
    public static String b() {
        return Locale.getDefault().getLanguage();
    }

    /** Parses a number typed by the user; a comma counts as the decimal point. */
    public static double c(String text) {
        return Double.parseDouble(text.trim().replace(',', '.'));
    }
}
