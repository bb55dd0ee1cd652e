/*
 * Works off the UI thread for a ProgrammerActivity. Type 0 zeroes the shared App channel arrays,
 * runs generateSamples, normalizes the buffer, then either starts the save flow or calls
 * playTrack. Type 1 writes the buffer to a Uri through WaveFileWriter in 16-bit chunks. Progress
 * travels as String messages for type 0 and Integer percentages for type 1, and every UI callback
 * switches on the same taskType. onPreExecute changes the play controls first, and onPostExecute
 * or onCancelled restores them and records the playing state in objectHolder. For type 0 without
 * premium, onPostExecute also decides whether to show or load ads.
 */
package app.audio;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.internal.ads.sr;
import com.jm.android.frequencygenerator.App;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.R;

import java.io.IOException;
import java.text.NumberFormat;

import adrequest.AdRequestData;
import app.core.ObjectHolder;
import app.storage.WaveFileWriter;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import app.ui.ErrorNotifier;

/**
 * Task type 0 renders and plays the programmed track, type 1 saves it as a wave file,
 * any other type does nothing.
 */
@SuppressWarnings("unchecked")
public final class ProgrammerTask extends AsyncTask
{
    /**
     * Must match target and the params array type: 0 and 1 need a ProgrammerActivity target with
     * SampleBuffer[] or Uri[] params; any other value does nothing. A mismatch fails with
     * ClassCastException in every callback.
     */
    public final int taskType;
    /**
     * The object every callback acts on; types 0 and 1 cast it to ProgrammerActivity.
     */
    public final Object target;

    public ProgrammerTask(int taskType, Object target)
    {
        this.taskType = taskType;
        this.target = target;
    }

    public void publishMessage(String message)
    {
        // Wraps the text in the String array form that onProgressUpdate reads for type 0.
        publishProgress(new String[]{message});
    }

    @Override
    public final Object doInBackground(Object[] params)
    {
        String message;
        Resources res;

        switch (taskType)
        {
            case 0:
                SampleBuffer buf = ((SampleBuffer[])params)[0];
                final ProgrammerActivity act = (ProgrammerActivity)target;
                // Maximum priority for this worker thread, which runs both generation and
                // playTrack.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try
                {
                    res = act.resources;

                    message = res.getString(R.string.starting);
                    act.statusMessage = message;
                    // These early messages go through act.playTask; from the cleaning step on,
                    // this task's own publishMessage is used.
                    act.playTask.publishMessage(message);

                    // buf.allocate runs only when either channel array is missing; otherwise the
                    // existing arrays are reused and just zeroed below.
                    if (App.leftChannel == null || App.rightChannel == null)
                    {
                        // maxDuration is in seconds, shown in minutes; for example, 600 appears as
                        // 10.0.
                        message = String.format(res.getString(R.string.creatingEmptyTrack), act.maxDuration / 60.0);
                        act.statusMessage = message;
                        act.playTask.publishMessage(message);

                        buf.allocate();
                    }

                    // buf.seconds becomes the new maximum; zero is reported as a memory error, but
                    // the later steps still run.
                    double maxDur = buf.seconds;
                    act.maxDuration = maxDur;

                    message = maxDur == 0.0
                            ? res.getString(R.string.memoryError)
                            : res.getString(R.string.maxTrackDuration, maxDur / 60.0);

                    act.statusMessage = message;
                    act.playTask.publishMessage(message);

                    // Resets both buffer positions so generation writes from the start again.
                    buf.lastIndex = 0;
                    buf.writePos = 0;

                    for (int i = 0; i < App.leftChannel.length; i++)
                    {
                        App.leftChannel[i] = 0;
                        App.rightChannel[i] = 0;
                    }

                    message = res.getString(R.string.cleaningMasterTrackFinished);
                    act.statusMessage = message;
                    publishMessage(message);

                    // Returning "" on cancellation means onCancelled runs instead of
                    // onPostExecute, as AsyncTask does for cancelled tasks.
                    if (isCancelled())
                        return "";

                    message = res.getString(R.string.executingCommandsStarted);
                    act.statusMessage = message;
                    publishMessage(message);

                    ProgrammerActivity.generateSamples(act, buf);

                    message = res.getString(R.string.executingCommandsFinished);
                    act.statusMessage = message;
                    publishMessage(message);

                    if (isCancelled())
                        return "";

                    buf.normalize();

                    message = res.getString(R.string.normalizingTrackCompleted);
                    act.statusMessage = message;
                    publishMessage(message);

                    if (isCancelled())
                        return "";

                    message = res.getString(R.string.everythingIsLookingGood);
                    act.statusMessage = message;
                    publishMessage(message);

                    // saveAsAudioPending decides whether the rendered buffer goes to
                    // startSaveWavIntent or is played.
                    if (act.saveAsAudioPending)
                    {
                        message = res.getString(R.string.openFolderSelection);
                        act.statusMessage = message;
                        publishMessage(message);

                        // a non-empty result is an error to report back
                        if ((act.statusMessage = ProgrammerActivity.startSaveWavIntent(act)).length() > 0)
                            return act.statusMessage;
                    }
                    else
                    {
                        message = res.getString(R.string.playStarted);
                        act.statusMessage = message;
                        publishMessage(message);

                        // Non-empty text from playTrack is only published, not returned, so the
                        // finished message still follows.
                        if ((act.statusMessage = ProgrammerActivity.playTrack(act, this)).length() > 0)
                            publishMessage(act.statusMessage);

                        message = res.getString(R.string.playFinished);
                        act.statusMessage = message;
                        publishMessage(message);
                    }

                    return "";

                }
                catch (Error e)
                {
                    // Error subclasses such as OutOfMemoryError are caught as well, so the task
                    // still ends through onPostExecute. Unlike runtime exceptions, they are not
                    // stored in statusMessage. One without a message is published by its class
                    // name, since onProgressUpdate reads every message.
                    publishMessage(e.getMessage() != null ? e.getMessage() : e.toString());
                }
                catch (RuntimeException ex)
                {
                    // A runtime exception's text is kept in statusMessage and published; its class
                    // name stands in when it has no message.
                    publishMessage(act.statusMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }

                // Type 0 only yields "" or save-flow text, and onPostExecute ignores the result
                // for this type.
                return "";

            case 1:
                Uri[] uriArr = (Uri[])params;
                String errorMessage;

                // Progress thresholds; lastPercPos indexes the first step not yet passed.
                int[] percentSteps = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
                int lastPercPos = 0;
                final ProgrammerActivity act2 = (ProgrammerActivity)target;

                // The writer reports setup failures through hasError and errorMessage instead of
                // throwing, and that is checked just below.
                WaveFileWriter writer = new WaveFileWriter(uriArr[0],
                     act2.stereoChannels, act2.sampleRate, act2.appContext);

                short[] samples;
                int chunkLength;

                if (writer.hasError)
                {
                    errorMessage = writer.errorMessage;
                }
                else
                {
                    // Each chunk holds at most one second of samples. For example, lastIndex 99999
                    // at 44100 Hz gives chunks starting at 0, 44100 and 88200, and the last one
                    // requests samples past lastIndex.
                    chunkLength = Math.min(act2.soundBuffer.lastIndex + 1, act2.sampleRate);

                    try
                    {
                        // The whole buffer is written repeatCount + 1 times, so 0 means a single
                        // pass.
                        for (int i = 0; i <= act2.repeatCount; i++)
                        {
                            int j = 0;

                            while (j <= act2.soundBuffer.lastIndex)
                            {
                                samples = act2.soundBuffer.toPcm16(j, chunkLength, false);

                                writer.writeSamples(samples);

                                if (act2.repeatCount == 0)
                                {
                                    // With a single pass, progress follows the position within it.
                                    // For example, j 44100 of lastIndex 99999 gives 44, moves
                                    // lastPercPos to the 50 step and publishes 40, the highest
                                    // step already reached.
                                    int percRequired = (int)(((float)j / (act2.soundBuffer.lastIndex - 1)) * 100);

                                    if (percRequired > percentSteps[lastPercPos])
                                    {
                                        while (percRequired > percentSteps[lastPercPos])
                                            lastPercPos++;

                                        publishProgress(new Integer[]{percentSteps[lastPercPos] - 10});
                                    }
                                }

                                j += chunkLength;
                            }

                            // A write error ends the task after the current pass and becomes the
                            // result text.
                            if (writer.hasError)
                                return writer.errorMessage;

                            if (act2.repeatCount > 0)
                            {
                                // With repeats, progress follows completed passes instead; for
                                // example, repeatCount 4 at i 1 gives 25 and publishes 20.
                                int percComplete = (int)(((float)i / act2.repeatCount) * 100);

                                if (percComplete > percentSteps[lastPercPos])
                                {
                                    while (percComplete > percentSteps[lastPercPos])
                                        lastPercPos++;

                                    publishProgress(new Integer[]{percentSteps[lastPercPos] - 10});
                                }
                            }
                        }

                        // A failure in writing or closing becomes the result text, which
                        // onPostExecute logs and reports.
                        writer.close();
                        if (writer.hasError)
                            return writer.errorMessage;
                    }
                    catch (Exception e)
                    {
                        // An exception becomes the result text instead of propagating, so
                        // onPostExecute still runs.
                        return e.getMessage();
                    }
                    finally
                    {
                        // close() has already closed the temporary stream unless a return or an
                        // exception left the loop early; it is released here then.
                        try
                        {
                            writer.tempStream.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }

                    // The success text is reported the same way as an error text, through the log
                    // and ErrorNotifier.
                    errorMessage = act2.resources.getString(R.string.audioFileCreated);
                }

                return errorMessage;

            default:
                // Any other task type returns null and its callbacks do nothing.
                return null;
        }
    }

    @Override
    public void onProgressUpdate(Object[] message)
    {
        ProgrammerActivity act;
        switch (taskType)
        {
            case 0:

                // For type 0 the payload is a single String: "time:" messages move the bar,
                // "Error:" ones are logged at level 3, and any other at level 1.
                String msg = ((String[])message)[0];
                act = (ProgrammerActivity)target;

                // "time:<seconds>" messages move the playback position bar
                if (msg.startsWith("time:"))
                {
                    // The text after the five-character "time:" prefix is the elapsed time in
                    // seconds.
                    double seconds = Double.parseDouble(msg.substring(5));

                    // No bar is drawn when the total duration is under one second.
                    if (act.totalDuration >= 1)
                    {
                        final NumberFormat decimalFormat = act.decimalFormat;

                        // E.g. timelineWidth 800, timelineScale 60 and seconds 15 give a bar 200 wide.
                        final int time = (int)(act.timelineWidth / act.timelineScale * seconds);
                        final TextView leftBar = (TextView)act.findViewById(act.leftBarViewId);

                        if (leftBar != null)
                        {
                            leftBar.setVisibility(View.VISIBLE);

                            final TextView rightBar = (TextView)act.findViewById(act.rightBarViewId);

                            // The seconds label stays in the right bar until the position passes
                            // 90 percent of the timeline, then moves into the left bar; with width
                            // 800, the switch happens at 720.
                            if (time < act.timelineWidth * 0.9)
                            {
                                rightBar.setVisibility(View.VISIBLE);
                                rightBar.setText(decimalFormat.format(seconds));
                                leftBar.setText("");
                            }
                            else
                            {
                                rightBar.setVisibility(View.GONE);
                                leftBar.setText(decimalFormat.format(seconds));
                            }

                            final ViewGroup.LayoutParams barParams = leftBar.getLayoutParams();
                            // The left bar's width is itself the progress indicator.
                            barParams.width = time;
                            leftBar.setLayoutParams(barParams);
                        }
                    }
                }
                else if (msg.startsWith("Error:"))
                    act.appendLog(msg, 3);
                else
                    act.appendLog(msg, 1);
                break;

            case 1:
                int perc = ((Integer[])message)[0];
                act = (ProgrammerActivity)target;

                // Percentages build up on one log line; onPostExecute closes it with "100%" and a
                // newline.
                act.logView.append(perc + "% , ");
                break;

            default:
                super.onProgressUpdate(message);
        }
    }

    @Override
    public void onCancelled(Object message)
    {
        String msg;
        ProgrammerActivity act;
        switch (taskType)
        {
            case 0:
                // Repeats onPostExecute's control reset for type 0, but logs the stop by the user
                // and skips ad handling.
                act = (ProgrammerActivity)target;

                act.playButton.setEnabled(true);
                act.playing = false;
                act.saveAsAudioPending = false;
                ProgrammerActivity.resetPlayControls(act);

                msg = act.resources.getString(R.string.playbackStoppedByUser);
                act.appendLog(act.statusMessage = msg, 1);

                act.objectHolder.setPlaying(act.playing);

                TextView leftBar = (TextView)act.findViewById(act.leftBarViewId);
                if (leftBar != null)
                    leftBar.setVisibility(View.GONE);

                TextView rightBar = (TextView)act.findViewById(act.rightBarViewId);
                if (rightBar != null)
                    rightBar.setVisibility(View.GONE);

                // A pending stop is cleared, and loadPreset runs only once the cancelled task has
                // reached this point.
                if (act.stopPending)
                {
                    act.stopPending = false;
                    act.loadPreset();
                }
                break;

            default:
                super.onCancelled(message);
        }
    }

    @Override
    public void onPreExecute()
    {
        final ProgrammerActivity act;
        switch (taskType)
        {
            case 0:
                act = (ProgrammerActivity)target;

                // The play button becomes a stop button and track navigation is disabled;
                // onPostExecute and onCancelled call resetPlayControls afterwards.
                act.playButton.setImageResource(R.drawable.ic_action_stop);
                act.nextButton.setEnabled(false);
                act.nextButton.setImageResource(R.drawable.ic_action_next_grey);
                act.previousButton.setEnabled(false);
                act.previousButton.setImageResource(R.drawable.ic_action_previous_grey);
                break;

            case 1:
                act = (ProgrammerActivity)target;

                act.appendLog(act.resources.getString(R.string.savingAudioTrackFile), 1);
                // Play stays disabled until this save task's onPostExecute enables it again.
                act.playButton.setEnabled(false);
                break;

            default:
                super.onPreExecute();
        }
    }

    @Override
    public final void onPostExecute(Object msg)
    {
        ProgrammerActivity act;
        switch (taskType)
        {
            case 0:
                act = (ProgrammerActivity)target;
                act.playButton.setEnabled(true);
                act.playing = false;
                act.saveAsAudioPending = false;
                ProgrammerActivity.resetPlayControls(act);

                // Without premium, an upgrade note is logged after every run.
                if (!act.premiumUnlocked)
                    act.appendLog(act.resources.getString(R.string.upgradeToPro), 1);

                act.objectHolder.setPlaying(act.playing);

                final TextView leftBarView = (TextView)act.findViewById(act.leftBarViewId);

                if (leftBarView != null)
                    leftBarView.setVisibility(View.GONE);

                final TextView rightBarView = (TextView)act.findViewById(act.rightBarViewId);

                if (rightBarView != null)
                    rightBarView.setVisibility(View.GONE);

                if (!act.premiumUnlocked)
                {
                    final boolean shouldUseInterstitials = act.adPolicy.isNoAdsWindowOver();

                    // An interstitial is considered only after the no-ads window, with no
                    // interstitial credits left and canPlay set.
                    if (shouldUseInterstitials && act.interstitialCredits == 0 && act.canPlay)
                    {
                        // A loaded interstitial is shown only while the activity is resumed. With
                        // none loaded, a load starts with an InterstitialAdCallback, and nothing
                        // is shown on this run.
                        if (act.interstitialAd != null)
                        {
                            if (act.resumed)
                                act.interstitialAd.show(act);
                        }
                        else
                        {
                            final String unitId = "ca-app-pub-0000000000000000/1111111111";

                            final ObjectHolder requestBuilder = new ObjectHolder(1);
                            final AdRequestData adRequest = new AdRequestData(requestBuilder);
                            final InterstitialAdCallback interstitialAdCallback = new InterstitialAdCallback(act, 1);

                            InterstitialAd.load(act, unitId, adRequest, interstitialAdCallback);
                        }
                    }

                    // A rewarded request, with a RewardedAdCallback passed to sr.a, is made only
                    // when suppression applies and no rewardedAd is held.
                    if (act.adPolicy.shouldSuppressAd() && act.rewardedAd == null)
                    {
                        Log.d("AdMob", "Requesting a new Rewarded ad...");

                        final ObjectHolder rewardedRequestBuilder = new ObjectHolder(1);
                        final AdRequestData adRequest2 = new AdRequestData(rewardedRequestBuilder);
                        final RewardedAdCallback rewardedAdListener = new RewardedAdCallback(act, 2);

                        final String unitId = "ca-app-pub-0000000000000000/2222222222";
                        sr.a(act, unitId, adRequest2, rewardedAdListener);
                    }
                }

                break;

            case 1:
                // The result is either the success text or an error message; both are logged and
                // passed to ErrorNotifier.show.
                String result = (String)msg;
                act = (ProgrammerActivity)target;

                act.playButton.setEnabled(true);
                act.logView.append("100%\n");
                act.appendLog(result, 1);
                ErrorNotifier.show(1, act, result);
                break;

            default:
        }
    }
}
