/*
 * Checks TaggedDelegate's no-ads window. The delegate reads the last-shown time from the
 * "lastTimeAdWasShown" key in the holder's preferences, so the test moves through the window by
 * backdating that key.
 */
package webview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ObjectHolder;

@RunWith(RobolectricTestRunner.class)
public class TaggedDelegateTest {

    @Test
    public void rewardStartsANoAdsWindowAndAdsReturnAfterIt() {
        ObjectHolder settings = new ObjectHolder(RuntimeEnvironment.getApplication());
        TaggedDelegate adTiming = new TaggedDelegate(26, settings);
        assertTrue(adTiming.isNoAdsWindowOver());

        adTiming.setNoAdsDuration(10);
        adTiming.saveLastAdShownTime();
        assertFalse(adTiming.isNoAdsWindowOver());
        assertTrue(adTiming.shouldSuppressAd());

        SharedPreferences prefs = settings.preferences;
        // Five minutes back, inside the duration of 10, the window stays open, yet
        // shouldSuppressAd turns false, so suppression does not just follow the window.
        prefs.edit().putLong("lastTimeAdWasShown", System.currentTimeMillis() - 5 * 60 * 1000).apply();
        assertFalse(adTiming.isNoAdsWindowOver());
        assertFalse(adTiming.shouldSuppressAd());

        // Eleven minutes back is past that duration, so the window reports over.
        prefs.edit().putLong("lastTimeAdWasShown", System.currentTimeMillis() - 11 * 60 * 1000).apply();
        assertTrue(adTiming.isNoAdsWindowOver());
        assertTrue(adTiming.shouldSuppressAd());
    }
}
