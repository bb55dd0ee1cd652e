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

/**
 * Mode 0 steps through status messages on wikiTextView, one step per run; any other mode redraws
 * the tone graph and schedules refreshRunnable.
 */
public final class StatusTicker implements Runnable {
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
                ControlPanelActivity a = activity;
                String statusMessage;
                // Nothing is shown or rescheduled unless autoProPending is true.
                if (a.autoProPending) {
                    // retryCount picks the step: 0 shows powerOn or appWasKilled, 1 to 5 show the
                    // later hints, and each step adds one.
                    if (a.retryCount != 0) {
                        switch (a.retryCount) {
                            case 1:
                                statusMessage = a.resources.getString(R.string.keepTheVolumeLow);
                                ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.body), statusMessage);
                                // lastCheckTime is the delay in milliseconds before the next step
                                // is posted.
                                a.lastCheckTime = 2000L;
                                a.retryCount++;
                                break;
                            case 2: {
                                // Native rate in kHz: 48000 Hz shows as "48KHz", 44100 Hz as
                                // "44.1KHz".
                                double sampleRateKHz = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) / 1000d;
                                NumberFormat format = new DecimalFormat("0.#KHz");
                                statusMessage = a.resources.getString(R.string.nativeDacSampleRateIs, format.format(sampleRateKHz));
                                ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.body), statusMessage);
                                a.retryCount++;
                                // Delay for this step is derived from the shown text by TextHelper.displayTime.
                                a.lastCheckTime = TextHelper.displayTime(statusMessage);
                                break;
                            }
                            case 3:
                                if (ControlPanelActivity.newVersionAvailable) {
                                    statusMessage = a.resources.getString(R.string.newVersionAvailable);
                                    ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.YELLOW, a.resources.getDimension(R.dimen.body), statusMessage);
                                    // Jumping to 100 ends the sequence, since reposting only
                                    // happens below 6.
                                    a.retryCount = 100;
                                    Bundle versionParams = new Bundle();
                                    versionParams.putString("NewVersionMessage", "Display");
                                    a.analytics.a(versionParams, "NewVersionMessage");
                                    a.lastCheckTime = 4000L;
                                } else {
                                    statusMessage = a.resources.getString(R.string.writeReview);
                                    ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.smallText), statusMessage);
                                    a.retryCount++;
                                    Bundle reviewParams = new Bundle();
                                    reviewParams.putString("WriteReviewMessage", "Display");
                                    a.analytics.a(reviewParams, "WriteReviewMessage");
                                    a.lastCheckTime = TextHelper.displayTime(statusMessage);
                                }
                                break;
                            case 4:
                                statusMessage = a.resources.getString(R.string.readTheFAQ);
                                ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.body), statusMessage);
                                a.lastCheckTime = TextHelper.displayTime(statusMessage);
                                a.retryCount++;
                                break;
                            // Last step: retryCount becomes 6, so nothing is posted after it and
                            // lastCheckTime is not updated.
                            case 5:
                                statusMessage = a.resources.getString(R.string.chooseTheModule);
                                ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.body), statusMessage);
                                a.retryCount++;
                                break;
                        }
                    } else {
                        if (a.isPlaying) {
                            statusMessage = a.resources.getString(R.string.appWasKilled);
                            ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.YELLOW, a.resources.getDimension(R.dimen.body), statusMessage);
                            // Ten seconds before the next step while playing, two seconds
                            // otherwise.
                            a.lastCheckTime = 10000L;
                        } else {
                            statusMessage = a.resources.getString(R.string.powerOn);
                            ErrorNotifier.showMessage(a.appContext, a.wikiTextView, Color.WHITE, a.resources.getDimension(R.dimen.body), statusMessage);
                            a.lastCheckTime = 2000L;
                        }
                        a.retryCount++;

                    }
                    // autoProPending is checked again so that clearing it during a step stops the
                    // chain.
                    if (a.autoProPending && a.retryCount < 6) {
                        a.mainHandler.postDelayed(a.autoProRunnable, a.lastCheckTime);
                    }
                }
                break;

            default:
                activity.updateToneGraph();
                // Schedules refreshRunnable 50 ms later on delayHandler.
                activity.delayHandler.postDelayed(activity.refreshRunnable, 50);
        }
    }
}
