/*
 * Appends both strings and returns the builder's whole text, so earlier contents stay: "a" then
 * "b", "c" gives "abc".
 */
package app.text;

/**
 * The app's own string helper: joins two strings through the given builder.
 */
public final class StringConcat {
    public static String concat(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
