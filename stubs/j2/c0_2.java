package j2;

/**
 * Stand-in for Play Billing's ConsumeParams: r is the purchase token.
 */
public final class c0_2 {
    public String r;
}
