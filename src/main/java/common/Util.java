/*
 * Two string helpers: a printf pattern built from a decimal count, and the name of a repeat type
 * code.
 */
package common;

/**
 * Small text helpers of the player.
 */
public final class Util {
    /** A printf pattern with the given number of decimals, for example (2, "%.", "f") gives "%.2f". */
    public static String buildFormat(int decimalPlaces, String prefix, String suffix) {
        return prefix + decimalPlaces + suffix;
    }

    /** Name of a repeat type code, the inverse of RepeatTypes.fromName. */
    public static String repeatTypeName(int repeatType) {
        // Any code other than 2 or 3, including 1, maps to "none".
        return repeatType == 2 ? "repeat" : repeatType == 3 ? "wobble" : "none";
    }
}
