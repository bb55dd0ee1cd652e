package com.google.android.gms.internal.measurement;

/**
 * The app's own string helper: joins two strings through the given builder.
 */
public final class x5_2 {
    public static String m(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
