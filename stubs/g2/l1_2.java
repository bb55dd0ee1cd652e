package g2;

/**
 * Stand-in for Play Billing's QueryPurchasesParams.Builder: b is the product type.
 */
public final class l1_2 {
    public final int kind;
    public String b;

    public l1_2(int kind) {
        this.kind = kind;
    }
}
