/*
 * Which constructor ran decides whether preferences or activity is set, and each method assumes a
 * kind that set the field it uses. The preference methods need the Context constructor. The
 * callbacks need an activity of the matching type, which they cast without checking. Reward and
 * product-details callbacks write into that activity's fields and then either start playback or
 * post runnables to a main handler.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.internal.ads.bf0;
import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProgrammerActivity;

/**
 * Kind 0, built from a Context, is the settings wrapper over the app's shared preferences (pro
 * flag, playing flag, session play count, text animations). Kind 23 is the launch-screen installer
 * used before API 31 (started before super.onCreate); startup.SplashScreenStarter is its API 31+
 * form.
 * Kind 1 is the request builder that ad requests are made from.
 */
public class ObjectHolder implements OnUserEarnedRewardListener, ProductDetailsResponseListener {
    /**
     * Every kind 0 instance opens this one private preferences file, so all of them share the same
     * keys.
     */
    public static final String PREFERENCES_NAME = "FrequencyGeneratorPreferences";

    /**
     * Selects the role the methods below act in; kind 0 is set only by the Context constructor.
     */
    public final int kind;
    public final SharedPreferences preferences;
    public final Activity activity;

    public ObjectHolder(Context context) {
        this.kind = 0;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.activity = null;
    }

    public ObjectHolder(int kind, Activity activity) {
        this.kind = kind;
        // preferences stays null here, so the preference methods must not be called on instances
        // built this way.
        this.preferences = null;
        this.activity = activity;
    }

    public ObjectHolder(int kind) {
        this.kind = kind;
        this.preferences = null;
        this.activity = null;
    }

    /** Installs the launch screen: the activity continues with the application's theme. */
    public void start() {
        // A theme id of 0 means the application declares no theme, so the current theme is kept.
        int theme = activity.getApplicationInfo().theme;
        if (theme != 0) activity.setTheme(theme);
    }

    public final boolean isProUser() {
        // Reads false when the key was never written, so a fresh install is not pro.
        return preferences.getBoolean("userIsPro", false);
    }

    public final boolean isTextAnimationsEnabled() {
        // Unlike the pro flag, this reads true when the key is unset.
        return preferences.getBoolean("textAnimations", true);
    }

    public final void setPlaying(boolean playing) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        preferences.edit().putBoolean("isPlaying", playing).apply();
    }

    public final void setSessionPlayCount(int count) {
        preferences.edit().putInt("sessionPlayCount", count).apply();
    }

    /**
     * The reward listener of a rewarded ad. Kind 20, NoiseActivity: the reward amount is a no-ads
     * window in minutes starting now; a pending play press is carried out with the reward message.
     */
    @Override
    public void i(bf0 reward) {
        Log.d("AdMob", "The user earned the reward.");
        // Kinds other than 20 and 22 only log the message; each branch casts activity to its
        // expected type.
        switch (kind) {
            case 20: {
                NoiseActivity noiseActivity = (NoiseActivity) activity;
                noiseActivity.rewardPending = true;
                noiseActivity.rewardCount = reward.b();
                noiseActivity.taggedDelegate.setNoAdsDuration(noiseActivity.rewardCount);
                noiseActivity.taggedDelegate.saveLastAdShownTime();
                Bundle params = new Bundle();
                params.putBoolean("UserEarnedReward", true);
                noiseActivity.analytics.a(params, "RewardAd");
                // If userPressedPlay is not set, only the flags and the no-ads window change here.
                if (noiseActivity.userPressedPlay) {
                    noiseActivity.startPlayback();
                }
                break;
            }
            case 22: {
                // ProgrammerActivity: the reward amount is a no-ads window in minutes starting
                // now, and playing is allowed again.
                ProgrammerActivity programmerActivity = (ProgrammerActivity) activity;
                programmerActivity.canPlay = true;
                programmerActivity.adPolicy.setNoAdsDuration(reward.b());
                programmerActivity.adPolicy.saveLastAdShownTime();
                Bundle programmerParams = new Bundle();
                programmerParams.putBoolean("UserEarnedReward", true);
                programmerActivity.analytics.a(programmerParams, "RewardAd");
                break;
            }
        }
    }

    /** Kind 21: the product details of ProVersionActivity; the prices go on the buy buttons. */
    @Override
    public void onProductDetailsResponse(billing.SetupResult billingResult, java.util.List productDetailsList) {
        ProVersionActivity proActivity = (ProVersionActivity) activity;
        // Any nonzero responseCode counts as failure: debugMessage is posted with an Error prefix
        // and productDetailsList is left unchanged.
        if (billingResult.responseCode != 0) {
            ProVersionActivity.createMainHandler().post(new app.audio.PriceErrorRunnable(this, "Error: " + billingResult.debugMessage, 0));
            return;
        }
        // Copied into a new list, so the activity does not hold the caller's list object.
        proActivity.productDetailsList = new java.util.ArrayList<>(productDetailsList);
        // The second argument is 0 for an empty list and 1 otherwise.
        ProVersionActivity.createMainHandler().post(new app.audio.PriceUpdateRunnable(this, productDetailsList.isEmpty() ? 0 : 1));
    }
}
