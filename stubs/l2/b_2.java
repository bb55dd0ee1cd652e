package l2;

import a2.k_2;

/**
 * Stand-in for Google Mobile Ads' AdLoadCallback: d(ad) when an ad is loaded, b(error) when not.
 */
public abstract class b_2 {
    public void d(Object ad) {
    }

    public void b(k_2 adError) {
    }
}
