package adrequest;

/**
 * Stand-in for Google Mobile Ads' AdRequest, built from the app's request builder (ObjectHolder
 * kind 1).
 */
public final class AdRequestData {
    public final Object builder;

    public AdRequestData(Object builder) {
        this.builder = builder;
    }
}
