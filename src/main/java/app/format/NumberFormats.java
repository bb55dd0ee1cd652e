/*
 * Holds shared, pre-built number and clock formats that the screens use to turn values into
 * display text, plus one helper that picks a unit for a duration. The "0.###" patterns drop
 * trailing zeros, so 440.0 prints as "440" and 1234.5678 as "1234.568". Quoted parts such as 'ms'
 * and 'dB' are appended literally after the number.
 */
package app.format;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared display formats for frequencies, times, levels and log time stamps.
 */
public final class NumberFormats {
    public static final DecimalFormat frequencyFormat = new DecimalFormat("0.###");
    public static final DecimalFormat frequencyInputFormat = new DecimalFormat("0.######");
    public static final DecimalFormat inputFormat = new DecimalFormat("0.######");
    public static final DecimalFormat detailFormat = new DecimalFormat("0.######");
    public static final DecimalFormat numberFormat = new DecimalFormat("0.###");
    public static final DecimalFormat integerFormat = new DecimalFormat("0");
    public static final DecimalFormat durationFormat = new DecimalFormat("0.###");
    public static final DecimalFormat millisFormat = new DecimalFormat("0'ms'");
    public static final DecimalFormat secondsFormat = new DecimalFormat("0.##'s'");
    public static final DecimalFormat pingFormat = new DecimalFormat("0.##");
    public static final DecimalFormat percentFormat = new DecimalFormat("0'%'");
    public static final DecimalFormat decibelFormat = new DecimalFormat("0.0'dB'");
    public static final DecimalFormat alphaFormat = new DecimalFormat("0.0");
    /**
     * Locale.US keeps the clock digits and separators the same whatever the device language.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** A duration in seconds as text: milliseconds below one second, otherwise seconds. */
    public static String formatDuration(double seconds) {
        // The cut is at exactly one second: 0.25 prints "250ms" and 1.5 prints "1.5s". 0.9996
        // becomes 999.6, which the "0" pattern rounds to "1000ms".
        if (seconds < 1.0) return millisFormat.format(seconds * 1000.0);
        return secondsFormat.format(seconds);
    }
}
