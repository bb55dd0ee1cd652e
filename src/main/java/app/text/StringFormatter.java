/*
 * Joins a prefix and an int with Java string concatenation: "row " and 3 give "row 3".
 */
package app.text;

/**
 * String concatenation helper used when building SQL filters and messages.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}
