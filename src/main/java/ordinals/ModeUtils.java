/*
 * Maps 1-based mode numbers to 0-based values by subtracting one, so mode 3 becomes 2 and mode 0
 * becomes -1.
 */
package ordinals;

/**
 * Turns the 1-based mode numbers the screens pass around into 0-based switch values.
 */
public final class ModeUtils {

    private ModeUtils() {
    }

    public static int ordinal(int mode) {
        return mode - 1;
    }
}
