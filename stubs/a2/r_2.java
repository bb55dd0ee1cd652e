package a2;

/**
 * Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams.Builder: s the product
 * details, t the offer token.
 */
public final class r_2 {
    public final int kind;
    public final boolean flag;
    public Object s;
    public String t;

    public r_2(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
