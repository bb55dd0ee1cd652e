package listener;

/**
 * Stand-in for the Play Billing library's default settings objects handed to its builders
 * (kind 26: billing flow params, kind 28: pending purchases params).
 */
public final class ListenerHolder {
    public final int kind;

    public ListenerHolder(int kind) {
        this.kind = kind;
    }
}
