/*
 * Static helpers: checks and text names for numeric work-state and constraint codes, a
 * network-type check, and string builders that join a fixed number of parts.
 */
package app.work;

import android.os.Bundle;

public abstract class WorkUtils {

    // 3, 4 and 6 are the SUCCEEDED, FAILED and CANCELLED states named by stateName
    public static final boolean isFinished(int workState) {
        return workState == 3 || workState == 4 || workState == 6;
    }

    /**
     * Codes 1 to 4 come back unchanged, for example 3 gives 3; any other code reaches throw null,
     * which raises a NullPointerException.
     */
    public static int normalizeNetworkType(int networkType) {
        int result = 1;
        if (networkType != 1) {
            result = 2;
            if (networkType != 2) {
                result = 3;
                if (networkType != 3) {
                    if (networkType != 4) {
                        throw null;
                    }
                    return 4;
                }
            }
        }
        return result;
    }


    /**
     * The getClass call makes a null argument fail with NullPointerException; otherwise an
     * exception is returned without a message, for the caller to throw.
     */
    public static ClassCastException newClassCastException(Object obj) {
        obj.getClass();
        return new ClassCastException();
    }

    /**
     * With (5, "id=", ";") the result is "id=5;".
     */
    public static String concatWithInt(int value, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String concat2(String first, String second) {
        // A null first part makes the StringBuilder constructor throw NullPointerException, while
        // a null later part is appended as "null"; the other builder-based joins behave the same
        // way.
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        return sb.toString();
    }

    public static String concat3(String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    public static String concatBuilder4(String first, String second, String third, String fourth) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        return sb.toString();
    }

    public static String concatBuilder5(String first, String second, String third, String fourth, String fifth) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        sb.append(fifth);
        return sb.toString();
    }

    public static String concatWithBuilder(String prefix, StringBuilder builder) {
        StringBuilder sb = new StringBuilder(prefix);
        // The builder's current contents are copied in, and a null builder appends "null".
        return  sb.append((Object) builder).toString();
    }

    /**
     * The caller's builder is changed in place, and the returned string holds all of its contents,
     * not just the parts added here.
     */
    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /**
     * The builder is returned rather than a string, so the caller can keep appending.
     */
    public static StringBuilder newBuilderFromFive(String first, String second, String third, String fourth, String fifth) {
        StringBuilder stringBuilder = new StringBuilder(first);
        stringBuilder.append(second);
        stringBuilder.append(third);
        stringBuilder.append(fourth);
        return stringBuilder.append(fifth);
    }

    /**
     * Nothing is returned; the only result is the text added to the caller's builder.
     */
    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static String concatBuilder2(String first, String second) {
        return (new StringBuilder(first)).append(second).toString();
    }

    public static String concatBuilder3(String first, String second, String third) {
        return (new StringBuilder(first)).append(second).append(third).toString();
    }

    public static String concat4(String first, String second, String third, String fourth) {
        // Unlike the builder-based joins, a null first part here becomes "null" instead of
        // throwing.
        return first + second + third + fourth;
    }

    /**
     * Unknown codes return the four-letter string "null", not a null reference; stateName does the
     * same.
     */
    public static String constraintName(int type) {
        switch (type) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "ENQUEUED";
            case 2:
                return "RUNNING";
            case 3:
                return "SUCCEEDED";
            case 4:
                return "FAILED";
            case 5:
                return "BLOCKED";
            case 6:
                return "CANCELLED";
            default:
                return "null";
        }
    }
}
