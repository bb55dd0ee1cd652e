package j$.util;

import java.util.TimeZone;

/**
 * Stand-in for the desugared TimeZone helper; hands on to java.util.TimeZone.
 */
public final class DesugarTimeZone {
    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
