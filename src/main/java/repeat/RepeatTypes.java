/*
 * Maps a repeat type name to its code; only the exact lowercase names match.
 */
package repeat;

/**
 * Repeat type codes of the player: 1 none, 2 repeat, 3 wobble (back and forth).
 */
public final class RepeatTypes {
    public static int fromName(String name) {
        // A null name throws NullPointerException from the string switch, and an unknown name
        // throws IllegalArgumentException.
        switch (name) {
            case "none":
                return 1;
            case "repeat":
                return 2;
            case "wobble":
                return 3;
            default:
                throw new IllegalArgumentException("Unknown repeat type " + name);
        }
    }
}
