package j$.time.format;

/**
 * Stand-in for the desugared java.time.format.DateTimeFormatter; hands on to java.time.
 */
public final class DateTimeFormatter {
    public static final DateTimeFormatter ISO_DATE_TIME = new DateTimeFormatter(java.time.format.DateTimeFormatter.ISO_DATE_TIME);

    public final java.time.format.DateTimeFormatter value;

    private DateTimeFormatter(java.time.format.DateTimeFormatter value) {
        this.value = value;
    }

    public static DateTimeFormatter ofLocalizedDateTime(FormatStyle style) {
        return new DateTimeFormatter(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.valueOf(style.name())));
    }
}
