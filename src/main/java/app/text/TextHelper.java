/*
 * Small static helpers for message timing, the device language and reading numbers typed by the
 * user.
 */
package app.text;

import java.util.Locale;

/**
 * The app's own text helpers: how long a message stays on screen, the device language and number
 * parsing of user input.
 */
public final class TextHelper {

    /** Display time in milliseconds for a text: 2 s plus 50 ms per character. */
    public static long displayTime(String text) {
        // A null text counts as empty and gets 2000 ms; 40 characters give 4000 ms.
        return 2000L + (text == null ? 0 : text.length()) * 50L;
    }

    /** Two-letter language code of the device, for example "es". */
    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }

    /** Parses a number typed by the user; a comma counts as the decimal point. */
    public static double parseNumber(String text) {
        // " 1,5 " becomes 1.5; text that is not a number throws NumberFormatException.
        return Double.parseDouble(text.trim().replace(',', '.'));
    }
}
