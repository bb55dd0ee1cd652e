package l1;

/**
 * Stand-in for Play Billing's ProductDetails.PricingPhase: a is the formatted price.
 */
public final class g_2 {
    public final String a;

    public g_2(String formattedPrice) {
        a = formattedPrice;
    }
}
