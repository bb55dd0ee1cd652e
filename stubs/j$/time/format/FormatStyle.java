package j$.time.format;

/**
 * Stand-in for the desugared java.time.format.FormatStyle.
 */
public enum FormatStyle {
    FULL, LONG, MEDIUM, SHORT
}
