/*
 * Drives two repeating jobs on ControlPanelActivity. Mode 0 is a chain of status hints shown in
 * wikiTextView. Each run shows the message for the current statusStep, advances the step, stores
 * the wait in statusDelay, and reposts activity.statusTicker on mainHandler until the step reaches
 * 6 or statusPending is cleared. Any other mode redraws the tone graph and reposts refreshRunnable
 * on delayHandler every 50 ms. Both modes read and write activity fields and views, so they must
 * run on the UI thread.
 */
package app.audio;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.ControlPanelActivity;
import com.jm.android.frequencygenerator.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.ui.ErrorNotifier;

public final class StatusTicker implements Runnable {
    /**
     * 0 selects the status chain; every other value selects the graph refresh.
     */
    public final int mode;
    public final ControlPanelActivity activity;

    public StatusTicker(ControlPanelActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String statusMessage;
                // Nothing is shown or rescheduled unless statusPending is true.
                if (activity.statusPending) {
                    // statusStep picks the step: 0 shows powerOn or appWasKilled, 1 to 5 show the
                    // later hints, and each step adds one.
                    if (activity.statusStep != 0) {
                        // Steps 6 and above, including 100, match no case, so a run at such a step
                        // shows nothing and does not repost.
                        switch (activity.statusStep) {
                            case 1:
                                statusMessage = activity.resources.getString(R.string.keepTheVolumeLow);
                                ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.body), statusMessage);
                                // statusDelay is the delay in milliseconds before the next step
                                // is posted.
                                activity.statusDelay = 2000L;
                                activity.statusStep++;
                                break;
                            case 2: {
                                // Example: a native rate of 48000 Hz gives 48.0 and is shown as
                                // "48KHz"; 44100 gives "44.1KHz". The decimal separator follows
                                // the default locale.
                                double sampleRateKHz = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) / 1000d;
                                NumberFormat format = new DecimalFormat("0.#KHz");
                                statusMessage = activity.resources.getString(R.string.nativeDacSampleRateIs, format.format(sampleRateKHz));
                                ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.body), statusMessage);
                                activity.statusStep++;
                                // Delay for this step is derived from the shown text by TextHelper.displayTime.
                                activity.statusDelay = TextHelper.displayTime(statusMessage);
                                break;
                            }
                            case 3:
                                // A newer version sets statusStep to 100, which is at least 6, so
                                // the chain ends after this message and steps 4 and 5 are skipped.
                                // Otherwise the review hint shows and the chain goes on.
                                if (ControlPanelActivity.newVersionAvailable) {
                                    statusMessage = activity.resources.getString(R.string.newVersionAvailable);
                                    ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.YELLOW, activity.resources.getDimension(R.dimen.body), statusMessage);
                                    activity.statusStep = 100;
                                    Bundle versionParams = new Bundle();
                                    versionParams.putString("NewVersionMessage", "Display");
                                    activity.analytics.a(versionParams, "NewVersionMessage");
                                    activity.statusDelay = 4000L;
                                } else {
                                    statusMessage = activity.resources.getString(R.string.writeReview);
                                    // The review hint uses the smallText size; the other hints use
                                    // body.
                                    ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.smallText), statusMessage);
                                    activity.statusStep++;
                                    Bundle reviewParams = new Bundle();
                                    reviewParams.putString("WriteReviewMessage", "Display");
                                    activity.analytics.a(reviewParams, "WriteReviewMessage");
                                    activity.statusDelay = TextHelper.displayTime(statusMessage);
                                }
                                break;
                            case 4:
                                statusMessage = activity.resources.getString(R.string.readTheFAQ);
                                ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.body), statusMessage);
                                activity.statusDelay = TextHelper.displayTime(statusMessage);
                                activity.statusStep++;
                                break;
                            // Last step: statusStep becomes 6, so nothing is posted after it and
                            // statusDelay is not updated.
                            case 5:
                                statusMessage = activity.resources.getString(R.string.chooseTheModule);
                                ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.body), statusMessage);
                                activity.statusStep++;
                                break;
                        }
                    } else {
                        // If isPlaying is already true on the first run, the yellow appWasKilled
                        // warning shows and waits 10000 ms before step 1; otherwise powerOn waits
                        // 2000 ms.
                        if (activity.isPlaying) {
                            statusMessage = activity.resources.getString(R.string.appWasKilled);
                            ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.YELLOW, activity.resources.getDimension(R.dimen.body), statusMessage);
                            activity.statusDelay = 10000L;
                        } else {
                            statusMessage = activity.resources.getString(R.string.powerOn);
                            ErrorNotifier.showMessage(activity.appContext, activity.wikiTextView, Color.WHITE, activity.resources.getDimension(R.dimen.body), statusMessage);
                            activity.statusDelay = 2000L;
                        }
                        activity.statusStep++;

                    }
                    // statusPending is checked again so that clearing it during a step stops the
                    // chain.
                    if (activity.statusPending && activity.statusStep < 6) {
                        // Full chain with no new version: step 0 waits 2 s (or 10 s), step 1 waits
                        // 2 s, steps 2 to 4 wait the displayTime of their own text, and step 5
                        // ends the chain.
                        activity.mainHandler.postDelayed(activity.statusTicker, activity.statusDelay);
                    }
                }
                break;

            default:
                // updateToneGraph runs before the repost, so an exception there ends this loop.
                activity.updateToneGraph();
                // 50 ms gives about 20 redraws per second; this code never stops the loop itself.
                activity.delayHandler.postDelayed(activity.refreshRunnable, 50);
        }
    }
}
