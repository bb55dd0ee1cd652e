/*
 * Smoke checks on several small screens: the FAQ web page with and without a network, the
 * sample-rate and decimal-place preference defaults, and the animation button's move to the far
 * corner. Each test builds its activity through the full Robolectric lifecycle, then reads the
 * views or preferences that the create path produced.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.audio.FaqWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void faqLoadsItsPageWhenOnline() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        // With a network, the FAQ URL from resources is loaded and the progress bar stays visible
        // until the client's onPageFinished hides it.
        String url = context.getString(R.string.faqFileUrl);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof FaqWebViewClient);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void faqSaysItIsOfflineWithoutConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the activity treats the device as offline: it loads no URL,
        // hides the progress bar and shows the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);

        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();

        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(context.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void preferencesScreenShowsTheSampleRateList() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        int nativeRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // The default is the native rate where it is offered, else the one 44100 entry.
        String rate = nativeRate > 44100 ? String.valueOf(nativeRate) : "44100";

        // The list must offer 44100, and the chosen value is also shown as the summary.
        ListPreference sampleRate = (ListPreference) activity.findPreference("sampleRate");
        assertTrue(Arrays.asList(sampleRate.getEntryValues()).contains("44100"));
        assertEquals(rate, sampleRate.getValue());
        assertEquals(rate, sampleRate.getSummary());
        // With nothing stored, decimal places default to 2.
        assertEquals("2", activity.findPreference("decimalPlaces").getSummary());
    }

    @Test
    public void animationButtonAppliesTheEndConstraints() {
        AnimationActivity activity = Robolectric.buildActivity(AnimationActivity.class).setup().get();
        ConstraintLayout layout = activity.findViewById(R.id.constrainLayout);
        View button = activity.findViewById(R.id.btAnimate);
        // Idling the main looper runs the layout pass first; the button then sits at the top-left,
        // inset by its left margin on both axes.
        shadowOf(Looper.getMainLooper()).idle();
        int margin = ((ConstraintLayout.LayoutParams) button.getLayoutParams()).leftMargin;
        assertEquals(margin, button.getLeft());
        assertEquals(margin, button.getTop());

        button.performClick();
        // Two seconds of looper time lets the click's transition finish before the bounds are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) button.getLayoutParams();
        // After the click, bottom and right are tied to the parent, so the button ends at the
        // bottom-right, inset by the same margin.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.bottomToBottom);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.rightToRight);
        assertEquals(layout.getWidth() - margin, button.getRight());
        assertEquals(layout.getHeight() - margin, button.getBottom());
    }
}
