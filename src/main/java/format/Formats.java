/*
 * Shared DecimalFormat patterns for the player's labels. Quoted text in a pattern is a literal
 * unit suffix, and 0.### drops trailing zeros, so 2.500 prints as 2.5.
 */
package format;

import java.text.DecimalFormat;

/**
 * Display formats of the player's value labels and entry dialog.
 */
public final class Formats {
    public static final DecimalFormat decimal = new DecimalFormat("0.###");
    public static final DecimalFormat decibels = new DecimalFormat("0.00' dB'");
    public static final DecimalFormat percent = new DecimalFormat("0'%'");
    public static final DecimalFormat frequency = new DecimalFormat("0.0' Hz'");
    public static final DecimalFormat count = new DecimalFormat("0");
    public static final DecimalFormat degrees = new DecimalFormat("0'°'");
    public static final DecimalFormat amplitude = new DecimalFormat("0.00");
    public static final DecimalFormat milliseconds = new DecimalFormat("0' ms'");
    /**
     * Up to two decimals, then " s": 1.5 prints as 1.5 s and 2.0 as 2 s.
     */
    public static final DecimalFormat seconds = new DecimalFormat("0.##' s'");
}
