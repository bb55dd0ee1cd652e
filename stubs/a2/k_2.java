package a2;

/**
 * Stand-in for Google Mobile Ads' LoadAdError: b is the error code, c the message.
 */
public final class k_2 {
    public final int b;
    public final String c;

    public k_2(int code, String message) {
        b = code;
        c = message;
    }
}
