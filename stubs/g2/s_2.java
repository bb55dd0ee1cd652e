package g2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' client singletons: d.c is the flag store, a(flag) its value.
 */
public final class s_2 {
    public static final s_2 d = new s_2();

    public final Flags c = new Flags();

    /** Flag values by key; a flag not set is false. */
    public static final class Flags {
        public final Map<Object, Object> values = new HashMap<>();

        public final Object a(Object flag) {
            Object value = values.get(flag);
            // Unset flags read false; the SDK uses per-flag defaults.
            return value != null ? value : Boolean.FALSE;
        }
    }
}
