package j$.time;

import j$.time.format.DateTimeFormatter;

/**
 * Stand-in for the desugared java.time.LocalDateTime; hands on to java.time.
 */
public final class LocalDateTime {
    public final java.time.LocalDateTime value;

    private LocalDateTime(java.time.LocalDateTime value) {
        this.value = value;
    }

    public static LocalDateTime now() {
        return new LocalDateTime(java.time.LocalDateTime.now());
    }

    public static LocalDateTime parse(CharSequence text) {
        return new LocalDateTime(java.time.LocalDateTime.parse(text));
    }

    public String format(DateTimeFormatter formatter) {
        return value.format(formatter.value);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
