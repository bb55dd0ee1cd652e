/*
 * Turns one map entry into one indented display line, using the name of its PreferenceKey key and
 * its value as text; a shared instance built with arity 1 is exposed as formatter.
 */
package app.work;

import functions.UnaryFunction;
import lambdas.FunctionBase;

import java.util.Map;

public final class MapEntryFormatter extends FunctionBase implements UnaryFunction {
    public static final MapEntryFormatter formatter = new MapEntryFormatter(1);

    // Formats an entry as "  name = value", byte arrays as a bracketed list
    @Override
    public final Object format(final Object o) {
        // Both casts throw ClassCastException for an argument that is not a Map.Entry or a key
        // that is not a PreferenceKey.
        final Map.Entry entry = (Map.Entry) o;
        Object value = entry.getValue();
        if (value instanceof byte[]) {
            final byte[] bytes = (byte[]) value;
            final StringBuilder sb = new StringBuilder();
            String s = "[";
            sb.append(s);
            int j = 0;
            int i = 0;

            while(i < bytes.length) {
                byte b = bytes[i];
                j += 1;
                // j counts the bytes seen so far, so the separator goes before every byte except
                // the first; {1, -2} gives "[1, -2]", and an empty array gives "[]". Bytes are
                // signed, so values print from -128 to 127.
                if (j > 1) {
                    s = ", ";
                    sb.append(s);
                }

                sb.append(String.valueOf(b));
                i += 1;
            }

            s = "]";
            sb.append(s);
            s = sb.toString();
            value = s;
        } else {
            // A null value prints as the text "null".
            value = String.valueOf(entry.getValue());
        }

        PreferenceKey key = (PreferenceKey) entry.getKey();
        return "" + "  " + key.name + " = " + value;
    }

    public MapEntryFormatter(int arity) {
        super(arity);
    }
}
