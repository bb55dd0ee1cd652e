package defaults;

/**
 * The app's default values: the install date used when none is stored yet.
 */
public final class DefaultValues {
    /** No install date stored: counts from the time this class is loaded (first start). */
    public static final long DEFAULT_INSTALL_DATE = System.currentTimeMillis();
}
