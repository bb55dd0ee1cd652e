/*
 * Drives a screen that generates stereo noise, keeping the noise color, per-channel volume,
 * right-channel polarity, fade-out, equalizer levels and a playback timer in fields that the
 * playback runnable and helper listeners receive with this activity. Seek bars, buttons and menu
 * items change those fields; presets are saved to and loaded from a local database, and the whole
 * control state is written to private SharedPreferences in onStop and read back in onCreate.
 * Starting playback goes through canPlay, which for free users may cap the timer or ask about a
 * reward before startPlayback launches a thread and posts a notification. A help area shows hints,
 * reward notices and tips read from an asset file.
 */
package com.jm.android.frequencygenerator;

import app.util.ArrayUtils;

import adrequest.AdRequestData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import listeners.NoisyAudioReceiver;
import com.google.android.gms.internal.ads.sr;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import dialogs.CancelListener;
import dialogs.RenameSaveListener;

import app.core.ObjectHolder;

import notification.NotificationBuilder;

import app.audio.ChronometerTickListener;
import app.audio.EqualizerSeekListener;
import app.audio.NoisePlaybackRunnable;
import app.audio.NoiseRewardAdDialogListener;
import app.audio.RewardedAdCallback;

import app.storage.WaveDao;

import webview.TaggedDelegate;

import app.model.NoisePresetRecord;

import common.AnimationSet;
import app.format.NumberFormats;

import app.ui.ErrorNotifier;

public class NoiseActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so every instance shares it; onCreate sets it from a resource, and canPlay, setTimer
     * and enforceTimeLimit compare it with timerSeconds, so it is a count of seconds.
     */
    public static int playTimeNoReward;
    /**
     * The single notify call in startPlayback uses this fixed id, so each new start replaces the
     * same notification instead of adding another.
     */
    public final int notificationId = 133335458;
    public Resources resources;
    public Context context;
    public NotificationManager notificationManager;
    public boolean userPressedPlay;
    /**
     * startPlayback shows the reward-earned message when this is true and the user pressed play,
     * then clears it on every start.
     */
    public boolean rewardPending;
    public boolean menuCreated;
    public boolean presetButtonsVisible;
    /**
     * Free plays left before a reward is needed; it starts at 1, canPlay takes one per
     * user-pressed play, and 0 makes canPlay restrict free users even with a short timer.
     */
    public int rewardCredits;
    public int rewardCount;
    public int sessionPlayCount;
    /**
     * The number of seconds a tip stays on the display.
     */
    public int tipDisplayDuration;
    /**
     * The number of words per second read by normal readers.
     */
    public int readingWordsPerSecond;
    /**
     * Built in onCreate from the settings holder; canPlay and setTimer ask it isNoAdsWindowOver,
     * and onCreate asks it shouldSuppressAd.
     */
    public TaggedDelegate taggedDelegate;
    /**
     * Gives access to the preferences and pro status, and is told the playing state by
     * startPlayback and stopPlayback and the session play count by onPause.
     */
    public ObjectHolder settings;
    public boolean displayVolumeInDb;
    public boolean proVersion;
    public FirebaseAnalytics analytics;
    /**
     * Opened in onCreate; loadPreset, savePreset and showSaveAsDialog use it to read, write and
     * count preset rows.
     */
    public WaveDao presetDatabase;
    public AnimationSet animationHelper;
    /**
     * The loaded preset record ID or null.
     */
    public Integer presetId;
    public boolean pendingPresetLoad;
    public String fileName;
    public MenuItem saveAsMenuItem;
    public ImageButton equalizerButton;
    public ImageButton invertButton;
    public TextView timeText;
    public SeekBar timeSeekBar;
    public Chronometer chronometer;
    public TextView fileNameText;
    public TextView helpText;
    public boolean fadeOutVolume;
    public ImageButton presetNewButton;
    public ImageButton presetSaveButton;
    public ImageButton presetSaveAsButton;
    public ImageButton presetListButton;
    public ImageButton presetButtonsToggleButton;
    public CheckBox fadeOutCheckBox;
    public ImageButton playButton;
    /**
     * Set by startPlayback and cleared by stopPlayback; onStop copies it into wasPlaying only
     * during a configuration change.
     */
    public boolean playing;
    public Thread playThread;
    public SeekBar alphaSeekBar;
    public TextView alphaValueText;
    public SeekBar leftVolumeSeekBar;
    public TextView leftVolumeValueText;
    public SeekBar rightVolumeSeekBar;
    public TextView rightVolumeValueText;
    public String noiseTypeName;
    /**
     * Timer length in seconds, normally a timerValues entry (minutes) times 60; setTimer caps it
     * at playTimeNoReward for free users after the no-ads window.
     */
    public double timerSeconds;
    /**
     * Linear gain derived in onProgressChanged as leftVolume / 100, so a volume of 100 gives 1.0
     * and 75 gives 0.75.
     */
    public double leftGain;
    public double rightGain;
    /**
     * Always 1 or -1, set by updateInvertButton from invertRightChannel.
     */
    public double invertFactor;
    /**
     * The equalizer band levels read from a preset or the saved state.
     */
    public String[] equalizerPresetList;
    public boolean animateText;
    /**
     * Native output rate of the music stream, read in onCreate; it also sets the upper label of an
     * equalizer band whose reported range ends at 0.
     */
    public int sampleRate;
    /**
     * Result of AudioTrack.getMinBufferSize for stereo 16-bit PCM; zero or a negative error code
     * makes startPlayback refuse to play.
     */
    public int minBufferSize;
    // Array of Timer values in minutes.
    public final float[] timerValues;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, as
     * does tipHandler.
     */
    public final Handler handler;
    public LinearLayout equalizerLayout;
    public Equalizer equalizer;
    /**
     * Equalizer minimum band level.
     */
    public int equalizerMinLevel;
    /**
     * Equalizer maximum band level.
     */
    public int equalizerMaxLevel;
    public boolean equalizerOn;
    /**
     * One SeekBar per equalizer band in band order; it stays null when the audio or equalizer
     * setup in onCreate fails, and loadPreset, savePreset and onStop all check for that.
     */
    public ArrayList equalizerSeekBars;
    /**
     * The number of frequency bands supported by the equalizer engine.
     */
    public short numberOfBands;
    /**
     * Bands levels
     */
    public short[] equalizerLevels;
    public final NoisePlaybackRunnable nextTipRunnable;
    /**
     * Posted on tipHandler 400 ms into onCreate when tips run at startup, and removed again in
     * onStop and tvWiki_onClick.
     */
    public final NoisePlaybackRunnable tipRunnable;
    public final Handler tipHandler;
    public boolean firstResume;
    public boolean invertRightChannel;
    public float alpha;
    public float leftVolume;
    public float rightVolume;
    /**
     * True when the activity is recreated from a saved state.
     */
    public boolean hasSavedState;
    /**
     * Device in landscape mode.
     */
    public boolean landscape;
    public NoisyAudioReceiver becomingNoisyReceiver;
    /**
     * Cleared by any user interaction with a control so the automatic tips stop; onStop saves it
     * and onCreate restores it after recreation.
     */
    public boolean runTip;
    /**
     * Lines of the tips asset after its first line, filled once in onCreate; showNextTip steps
     * through them.
     */
    public final ArrayList tips;
    public boolean displayTipsAtStartup;
    /**
     * Index of the next tip to show; it wraps to 0 after the last tip and is saved in onStop.
     */
    public int tipIndex;
    public sr rewardedAd;
    /**
     * The playback state at the last onStop event.
     */
    public boolean wasPlaying;
    /**
     * Ad state, -1 when unknown.
     */
    public int adState;

    /**
     * Sets defaults before onCreate, which overwrites most of them from saved preferences; the
     * handlers and runnables are made here because they are final and live as long as the
     * activity.
     */
    public NoiseActivity() {
        hasSavedState = false;
        userPressedPlay = false;
        rewardPending = false;
        presetId = null;
        pendingPresetLoad = false;
        menuCreated = false;
        presetButtonsVisible = false;
        rewardCredits = 1;
        adState = -1;
        sessionPlayCount = 0;
        tipDisplayDuration = 0;
        alpha = 0.0F;
        leftGain = 1;
        rightGain = 1;
        invertFactor = 1;
        timerSeconds = 0;
        noiseTypeName = "";
        fileName = "";
        playing = false;
        animateText = true;
        sampleRate = 0;
        // Array of Timer values in minutes.
        timerValues = new float[]{0.5F, 1, 2, 3, 4, 5, 10, 20, 30, 40, 50, 60, 120, 180, 240, 360, 420, 480, 1000 * 60 * 60};
        handler = new Handler();
        fadeOutVolume = false;
        proVersion = false;
        equalizerOn = false;
        equalizerSeekBars = null;
        numberOfBands = 0;
        firstResume = true;
        invertRightChannel = false;
        runTip = false;
        displayTipsAtStartup = false;
        wasPlaying = false;
        tips = new ArrayList();
        tipHandler = new Handler();
        tipRunnable = new NoisePlaybackRunnable(this, 0);
        nextTipRunnable = new NoisePlaybackRunnable(this, 1);
    }

    /**
     * Flips the inline preset buttons; updatePresetButtons applies the flag and shows Save As only
     * while a preset is loaded.
     */
    public void BtPresetButtonToggle_Click(View view) {
        presetButtonsVisible = !presetButtonsVisible;
        updatePresetButtons();
    }

    /**
     * Request code 1 brings the chosen preset id back through onActivityResult.
     */
    public void BtPresetList_Click(View view) {
        Intent intent = new Intent(this, NoisePresetListActivity.class);
        startActivityForResult(intent, 1);
    }

    public void BtPresetNew_Click(View view) {
        newPreset();
    }

    /**
     * Clearing presetId makes the later save insert a new record instead of updating the loaded
     * one; this behaves exactly like Save As.
     */
    public void BtPresetSaveAsAudioFile_Click(View view) {
        presetId = null;
        showSaveAsDialog(fileName);
    }

    /**
     * The same presetId reset happens for the Save As menu item in onOptionsItemSelected.
     */
    public void BtPresetSaveAs_Click(View view) {
        presetId = null;
        showSaveAsDialog(fileName);
    }

    /**
     * With a loaded preset the record is updated in place with no prompt; otherwise a name dialog
     * opens with an empty field, and savePreset falls back to a default name if it stays empty.
     */
    public void BtPresetSave_Click(View view) {
        String presetName = "";
        if (presetId != null) {
            savePreset(presetName);
            return;
        }

        showSaveAsDialog(presetName);
    }

    /**
     * Called when the Fade-out checkbox is clicked.
     */
    public void CbFadeOutVolumeClicked(View view) {
        // Any interaction with this control stops the automatic tip rotation.
        runTip = false;
        CheckBox checkBox = ((CheckBox) view);
        fadeOutVolume = checkBox.isChecked();
        if (fadeOutVolume) {
            String helpMessage = resources.getString(R.string.fadeOutOnVolumeHelp);
            // Display time is word count divided by readingWordsPerSecond with integer division,
            // for example 14 words at 3 per second gives 4 seconds; readingWordsPerSecond is set
            // in onCreate and must not be 0.
            tipDisplayDuration = helpMessage.split(" ").length / readingWordsPerSecond;
            showHelp(helpMessage);
        } else {
            // The off message leaves tipDisplayDuration at whatever value it had before.
            String helpMessage = resources.getString(R.string.fadeOutOffVolumeHelp);
            showHelp(helpMessage);
        }
    }

    /**
     * Checks whether playback may start, offering a rewarded ad to free users when the play time limit applies.
     * @param timerSeconds The timer value in seconds.
     * @param checkTimerValue Check the timer value against the threshold if true.
     * @return True to start playing.
     */
    public final boolean canPlay(double timerSeconds, boolean checkTimerValue) {
        // The restriction applies only to free users after the no-ads window, and then only when
        // the timer exceeds the free limit (checked just when checkTimerValue is true) or no
        // credits remain; for example, a free user with 0 credits lands here even with a 30-second
        // timer.
        if (!proVersion && taggedDelegate.isNoAdsWindowOver()
                && ((checkTimerValue && timerSeconds > (double) playTimeNoReward) || rewardCredits == 0)) {
            //Should display a reward ad.
            if (rewardedAd != null) {
                // With a reward available the user decides in a dialog whose listeners take over
                // from here, so this call returns false and nothing starts now.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog only closes through the yes or no button.
                builder.setCancelable(false);
                builder.setTitle(resources.getString(R.string.reward));
                builder.setMessage(resources.getQuantityString(R.plurals.rewardQuestion, playTimeNoReward, playTimeNoReward));
                builder.setPositiveButton(R.string.yes, new NoiseRewardAdDialogListener(this, 1));
                builder.setNegativeButton(R.string.no, new NoiseRewardAdDialogListener(this, 0));
                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }

            // With nothing to offer, play is still allowed but first capped at the free limit
            // unless adState is 3, in which case control falls through and plays without a cap.
            if (adState != 3) {
                enforceTimeLimit(playTimeNoReward, true);
                return true;
            }
        } else if (rewardCredits > 0 && userPressedPlay) {
            rewardCredits = rewardCredits - 1;
        }
        //Start playing.
        return true;
    }

    /**
     * Shows the text in the helpText field.
     *
     * @param text The text to show.
     */
    public final void showHelp(String text) {
        // Gravity, color and size are reset on every call because the noise-type display and the
        // reward notices change them.
        int gravity = Gravity.NO_GRAVITY;
        int color = getResources().getColor(R.color.textDefault);
        // In landscape the text is put on one line: "Step one." followed by a line break and "Step
        // two" becomes "Step one. Step two"; the first replace handles breaks after a period so no
        // doubled period appears.
        if (landscape) {
            text = text.replace(".\n", ". ");
            text = text.replace("\n", ". ");
        }

        helpText.setGravity(gravity);
        helpText.setTextColor(color);
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smallText));
        helpText.setText(text);
    }

    public void btEqualizer_Click(View view) {
        runTip = false;
        // updateEqualizerButton also switches the live equalizer engine when one exists and shows
        // the matching hint.
        equalizerOn = !equalizerOn;
        updateEqualizerButton(true);
    }

    public void btInvert_Click(View view) {
        runTip = false;
        // updateInvertButton derives invertFactor from the new flag and shows the matching hint.
        invertRightChannel = !invertRightChannel;
        updateInvertButton(true);
    }

    /**
     * Starts or stops playback.
     *
     * @param view The clicked view.
     */
    public void btPlay_Click(View view) {
        // Marks the coming check as user-started so canPlay may use up a credit.
        userPressedPlay = true;

        //Start or stop playback.
        if (!playing) {
            // checkTimerValue is false, so pressing play is blocked only by exhausted credits; the
            // timer length was checked when the slider was released.
            if (canPlay(timerSeconds, false)) {
                startPlayback();
            }
        } else {
            // Stopping never goes through canPlay.
            stopPlayback();
        }
    }

    /**
     * Updates the TimeText TextView, and shows the help text.
     *
     * @param displayHelp Show help text if true.
     */
    public final void updateTimeDisplay(boolean displayHelp) {
        // Timers at or above the infinityTime resource show the infinity label instead of a clock.
        if (timerSeconds >= resources.getInteger(R.integer.infinityTime)) {
            timeText.setText(resources.getString(R.string.infinity));
        } else {
            // Seconds go through milliseconds into a UTC calendar so the format shows elapsed time
            // with no zone offset: 90 seconds becomes 90000 ms and shows 00:01:30; HH wraps after
            // 24 hours.
            int totalMilliSeconds = (int) (timerSeconds * 1000.0);
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(totalMilliSeconds);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeText.setText(timeFormat.format(calendar.getTime()));
        }

        if (displayHelp) {
            showHelp(resources.getString(R.string.noiseTimerHelp));
        }
    }

    /**
     * Displays the next tip.
     */
    public final void showNextTip() {
        // Needs a nonempty tips list and tipIndex inside it; onCreate resets a saved index that is
        // out of range to 0.
        String tipText = (String) tips.get(tipIndex);
        if (landscape) {
            // Tips carry HTML line breaks, which become sentence breaks in landscape.
            tipText = tipText.replace("<br/>", ". ");
        }

        if (tipIndex == -1)
            ErrorNotifier.showMessage(context, helpText, Color.WHITE, resources.getDimension(R.dimen.body), tipText);
        else {
            helpText.setTextColor(this.getResources().getColor(R.color.textDefault));
            helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smallText));
            helpText.setGravity(Gravity.NO_GRAVITY);
            // The fade-in runs only when text animations are enabled in the settings.
            if (animateText) {
                //Animate helpText TextView fading in.
                helpText.startAnimation(animationHelper.tipAnimation);
            }

            // Parsed as HTML, so tags in the tips asset render as formatting.
            helpText.setText(Html.fromHtml(tipText));
        }

        // Advance and wrap: with 5 tips, showing index 4 sets tipIndex back to 0.
        tipIndex++;
        if (tipIndex == tips.size()) {
            tipIndex = 0;
        }
    }

    /**
     * Reads and returns the timer value in seconds from the timeSeekBar.
     *
     * @return The timer value.
     */
    public final double readTimerFromSlider() {
        // Progress indexes timerValues in minutes: progress 3 reads 3 minutes, stores 180 seconds
        // in timerSeconds and returns it.
        int progress = timeSeekBar.getProgress();
        timerSeconds = timerValues[progress] * 60;
        return timerSeconds;
    }

    /**
     * Loads a preset.
     *
     * @param id The record id.
     */
    public final void loadPreset(int id) {
        // Read the database record.
        NoisePresetRecord record;
        // A missing record and a database error both show the same load-error message and leave
        // every control unchanged.
        try {
            record = presetDatabase.loadNoisePreset(id);
            if (!record.found) {
                ErrorNotifier.show(1, this, resources.getString(R.string.dbFileLoadError));
                return;
            }
        } catch (SQLiteException e) {
            ErrorNotifier.show(1, this, resources.getString(R.string.dbFileLoadError));
            return;
        }

        //Apply the values to the control.
        fileName = record.name;
        // Each setter updates both the field and its control; setTimer may cap the stored time for
        // free users.
        showFileName(fileName);
        // record.color holds the alpha value that picks the noise color.
        setAlpha((float) record.color);
        setTimer(record.time, false);
        setLeftVolume((int) record.volumeLeft);
        setRightVolume((int) record.volumeRight);
        fadeOutVolume = record.fadeOutVolume;
        fadeOutCheckBox.setChecked(fadeOutVolume);
        equalizerOn = record.equalizerIsOn;
        updateEqualizerButton(false);
        invertRightChannel = record.invertTheRightChannelPolarity;
        updateInvertButton(false);
        // Levels are stored as a comma-separated dB list; String.split drops the trailing empty
        // entry left by the final comma.
        equalizerPresetList = record.equalizerPresetList.split(",");
        // Needs both stored levels and equalizer bars; when onCreate's equalizer setup failed
        // there are no bars and the stored levels are ignored.
        if (equalizerPresetList != null && equalizerPresetList.length != 0 && equalizerSeekBars != null && equalizerSeekBars.size() != 0) {
            //Draw the eq bars.
            for (short i = 0; i < numberOfBands; i++) {
                // Bands past the end of the stored list get progress 0, the lowest level.
                int level = 0;
                if (i < equalizerPresetList.length) {
                    double levelInDb = Double.parseDouble(equalizerPresetList[i]);

                    // Clamp to the device range, then shift so the minimum maps to progress 0:
                    // with a range of -15..15 dB, "3.0" becomes progress 18 and "20" is clamped to
                    // 15 and becomes 30.
                    if (levelInDb > equalizerMaxLevel) {
                        levelInDb = equalizerMaxLevel;
                    } else if (levelInDb < equalizerMinLevel) {
                        levelInDb = equalizerMinLevel;
                    }

                    level = (int) (levelInDb - equalizerMinLevel);
                }
                ((SeekBar) equalizerSeekBars.get(i)).setProgress(level);
            }
        }

        // Save As needs a loaded preset, so it becomes visible now.
        if (saveAsMenuItem != null) {
            saveAsMenuItem.setVisible(true);
        }

        //Update the presetButtons.
        updatePresetButtons();
        //Notify the user.
        ErrorNotifier.show(0, this, resources.getString(R.string.presetLoad));
    }

    /**
     * Clearing presetId first makes the next Save ask for a name instead of overwriting a record.
     */
    public final void newPreset() {
        presetId = null;

        //Apply the default values to the control.
        setAlpha(0);
        // 60 seconds equals timerValues[1], so the timer bar lands on the 1-minute step.
        setTimer(60, false);
        setLeftVolume(100);
        setRightVolume(100);
        fadeOutVolume = false;
        fadeOutCheckBox.setChecked(false);
        equalizerOn = false;
        updateEqualizerButton(false);
        invertRightChannel = false;
        updateInvertButton(false);
        if (saveAsMenuItem != null) {
            saveAsMenuItem.setVisible(false);
        }

        fileName = resources.getString(R.string.new1);
        showFileName(fileName);
    }

    public final void startPlayback() {
        // A nonpositive minimum buffer means AudioTrack rejected the format, so playback is
        // refused with a toast and no state changes.
        if (minBufferSize <= 0) {
            Toast.makeText(this, resources.getString(R.string.audioTrackInitializationFail), Toast.LENGTH_LONG).show();
            return;
        }

        // The session count goes up on every successful start and is persisted in onPause.
        playing = true;
        sessionPlayCount = sessionPlayCount + 1;
        runTip = false;
        // The reward notice appears only for a user-pressed play with a reward pending; either
        // branch sets how long its message stays, and the pending flag is cleared afterwards.
        if (userPressedPlay && rewardPending) {
            ErrorNotifier.showMessage(context, helpText, Color.YELLOW, resources.getDimension(R.dimen.body), resources.getString(R.string.rewardEarned, rewardCount));
            tipDisplayDuration = 6;
        } else {
            ErrorNotifier.showMessage(context, helpText, Color.WHITE, resources.getDimension(R.dimen.H2), resources.getString(R.string.generatingNoise));
            tipDisplayDuration = 5;
        }

        rewardPending = false;
        // Base set to now so the chronometer counts from zero; its tick listener is attached in
        // onCreate.
        long base = SystemClock.elapsedRealtime();
        chronometer.setBase(base);
        chronometer.start();
        playButton.setImageResource(R.drawable.ic_action_stop);
        // The timer is re-read from the slider and the slider disabled so the length cannot change
        // during playback.
        timerSeconds = readTimerFromSlider();
        timeSeekBar.setEnabled(false);
        // A new thread is made for every start; stopPlayback interrupts the one held here.
        playThread = new Thread(new NoisePlaybackRunnable(this, 2));
        playThread.start();

        //Display notification.
        String channelId = resources.getString(R.string.notificationChannelID);
        NotificationBuilder builder = new NotificationBuilder(this, channelId);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.action_bar_icon);
        builder.setLargeIcon(largeIcon);
        builder.notification.icon = R.drawable.ic_action_play;
        // Title and text both pass through limitLength before the notification is built.
        builder.contentTitle = NotificationBuilder.limitLength((resources.getString(R.string.app_name)));
        builder.contentText = NotificationBuilder.limitLength(resources.getString(R.string.generating) + " " + noiseTypeName);
        // The two flags added below make tapping the notification bring back the running instance
        // instead of stacking a new one.
        Intent notificationIntent = new Intent(this, NoiseActivity.class);
        // Avoid duplicate activities.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required on recent Android versions, and FLAG_UPDATE_CURRENT updates a
        // matching PendingIntent that already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.contentIntent = contentIntent;
        //Issue the notification.
        if (notificationManager == null) {
            // Looked up on the first start only and reused afterwards.
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        notificationManager.notify(notificationId, builder.build());
        // Keep audio playing.
        settings.setPlaying(playing);
    }

    /**
     * Caps the timer at the free play time.
     */
    public final void enforceTimeLimit(int playTimeNoReward, boolean sendAnEvent) {
        String msg = resources.getString(R.string.proVersionTimeOnly, playTimeNoReward);
        // Caps only when the timer is at or above the limit: with a limit of 300, a 600-second
        // timer becomes 300, while 120 seconds returns early with no message.
        if (timerSeconds < (double) playTimeNoReward) return;
        setTimer((double) playTimeNoReward, true);
        //Notify the user.
        if (sendAnEvent)
            ErrorNotifier.showHelp(helpText, resources.getDimension(R.dimen.body), msg);
    }

    /**
     * Saves the current controls as a preset, reading every value from the controls rather than
     * the cached fields, then makes the saved record the loaded preset.
     */
    public final void savePreset(String presetName) {
        try {
            NoisePresetRecord record;
            // Three cases: no loaded preset makes a new record; a loaded id whose record is gone
            // also becomes a new record; a found record is updated and gets only a new updateDate.
            if (presetId == null) {
                record = new NoisePresetRecord();
                // An empty name falls back to the default preset name.
                if (presetName.length() <= 0) {
                    presetName = resources.getString(R.string.newPreset);
                }

                record.name = presetName;
                // Dates are stored as ISO local date-time strings with no zone.
                record.createDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
            } else {
                // Update database record in place.
                record = presetDatabase.loadNoisePreset(presetId);
                if (record.found == false) {
                    if (presetName.length() <= 0) {
                        presetName = resources.getString(R.string.newPreset);
                    }

                    record.name = presetName;
                    record.createDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
                } else
                    record.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
            }

            // Alpha is progress / 10, the same mapping as onProgressChanged, so progress 15 stores
            // 1.5.
            record.color = alphaSeekBar.getProgress() / 10.0F;
            // Reading the slider also refreshes timerSeconds.
            record.time = readTimerFromSlider();
            record.volumeLeft = leftVolumeSeekBar.getProgress();
            record.volumeRight = rightVolumeSeekBar.getProgress();
            record.fadeOutVolume = fadeOutCheckBox.isChecked();
            record.equalizerIsOn = equalizerOn;
            record.invertTheRightChannelPolarity = invertRightChannel;
            if (equalizerSeekBars != null && equalizerSeekBars.size() > 0) {
                StringBuilder csv = new StringBuilder();
                //Add equalizer bands levels as comma delimited sequence.
                for (short i = 0; i < equalizerSeekBars.size(); i++) {
                    int barLevel = ((SeekBar) equalizerSeekBars.get(i)).getProgress();
                    // Stored in dB as progress plus the minimum level, so progress 18 with a -15
                    // dB minimum stores 3.0; loadPreset reverses this, and every value including
                    // the last is followed by a comma.
                    double levelInDb = barLevel + equalizerMinLevel;
                    csv.append(levelInDb).append(",");
                }
                record.equalizerPresetList = csv.toString();
            }

            String message;
            // The message is picked before saving, from whether the record already had an id.
            if (record.id == null) {
                message = resources.getString(R.string.presetSaved);
            } else {
                message = resources.getString(R.string.presetUpdated);
            }

            // The returned id becomes the loaded preset, so later Saves update this record.
            presetId = presetDatabase.saveNoisePreset(record);
            fileName = record.name;
            showFileName(fileName);
            if (saveAsMenuItem != null) {
                saveAsMenuItem.setVisible(true);
            }

            //Update the presetButtons.
            updatePresetButtons();
            //Notify the user.
            ErrorNotifier.show(0, this, message);
        } catch (SQLiteException e) {
            //Notify the user.
            ErrorNotifier.show(1, this, resources.getString(R.string.dbFileSaveError));
        }
    }

    /**
     * Inverse of the slider mapping: alpha 1.5 sets progress 15, and when the progress changes the
     * SeekBar listener also updates noiseTypeName.
     */
    public final void setAlpha(float val) {
        alpha = val;
        alphaSeekBar.setProgress((int) (alpha * 10.0F));
        alphaValueText.setText(NumberFormats.alphaFormat.format(alpha));
    }

    /**
     * Caps free users, then moves the bar to the step equal to val in minutes or, with no exact
     * match, to the first step above it.
     */
    public final void setTimer(double val, boolean displayHelp) {
        if (!proVersion) {
            // Same cap as in canPlay, applied only after the no-ads window: with a limit of 300, a
            // request of 600 seconds becomes 300.
            if (taggedDelegate.isNoAdsWindowOver() && val > playTimeNoReward)
                val = playTimeNoReward;
        }

        timerSeconds = val;
        // Kept because setProgress with an unchanged value does not call onProgressChanged, so the
        // time display must be refreshed directly.
        int oldPosition = timeSeekBar.getProgress();
        //Update the timeSeekBar position.
        for (int i = 0; i < timerValues.length; i = i + 1) {
            // Exact float comparison in minutes: 180 seconds gives 3.0 and matches index 3.
            if (timerValues[i] == val / 60) {
                timeSeekBar.setProgress(i);
                if (i == oldPosition) {
                    //Refresh the time display.
                    updateTimeDisplay(displayHelp);
                }
                return;
            }
            // No exact match picks the next larger step: 100 seconds (about 1.67 minutes) selects
            // the 2-minute step, and if the progress changes, the bar's listener re-reads
            // timerSeconds as 120.
            if ((timerValues[i] > val / 60)) {
                timeSeekBar.setProgress(i);
                return;
            }
        }
        // A value above every step falls back to the first step.
        timeSeekBar.setProgress(0);
    }

    /**
     * Percent volume shown in dB through ArrayUtils.toDecibels when the displayVolumeInDb setting
     * is on, otherwise as a percent; leftGain is not set here but in onProgressChanged, which
     * setProgress triggers when the value changes.
     */
    public final void setLeftVolume(float val) {
        leftVolume = val;
        leftVolumeSeekBar.setProgress((int) leftVolume);
        if (displayVolumeInDb) {
            leftVolumeValueText.setText(NumberFormats.decibelFormat.format(ArrayUtils.toDecibels(leftVolume)));
        } else {
            leftVolumeValueText.setText(NumberFormats.percentFormat.format(leftVolume));
        }
    }

    /**
     * Mirror of setLeftVolume for the right channel; rightGain likewise follows from
     * onProgressChanged.
     */
    public final void setRightVolume(float val) {
        rightVolume = val;
        rightVolumeSeekBar.setProgress((int) rightVolume);
        if (displayVolumeInDb) {
            rightVolumeValueText.setText(NumberFormats.decibelFormat.format(ArrayUtils.toDecibels(rightVolume)));
        } else {
            rightVolumeValueText.setText(NumberFormats.percentFormat.format(rightVolume));
        }
    }

    /**
     * Free users are stopped, before any dialog appears, once the database already holds the
     * freeVersionPresetListTotalRecords number of rows.
     */
    public final void showSaveAsDialog(String presetName) {
        long count = presetDatabase.countRows();
        int totalRecords = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
        if (!proVersion && count >= totalRecords) {
            ErrorNotifier.show(1, this, resources.getString(R.string.onlyXRowsInFreeVersion, totalRecords));
            return;
        }

        // Single-line input with a Done action, prefilled with the given name: empty for a first
        // Save, the current file name for Save As.
        final EditText input = new EditText(this);
        input.setHint(resources.getString(R.string.saveHint));
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(presetName);
        input.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.saveAsPreset))
                .setView(input)
                .setPositiveButton(resources.getString(R.string.save), new RenameSaveListener(this, input, 3))
                .setNegativeButton(resources.getString(R.string.cancel), new CancelListener(6));
        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 returns from the preset list; request 5 refreshes pro status and the session
        // play count from the settings.
        switch (requestCode) {
            case 1:
                // Select a preset.
                if (resultCode == RESULT_OK) {
                    // Get the preset record id.
                    long value = intent.getLongExtra("id", 0);
                    // The id comes as a long extra, 0 when absent, narrowed to int; 0 means
                    // nothing was chosen.
                    int id = (int) value;
                    if (id == 0) {
                        presetId = null;
                    } else {
                        presetId = id;
                    }

                    // Load the preset.
                    if (presetId != null) {
                        // When idle the preset loads and plays at once; while playing this method
                        // only sets pendingPresetLoad and stops playback, without loading.
                        if (!playing) {
                            loadPreset(presetId);
                            startPlayback();
                        } else {
                            pendingPresetLoad = true;
                            stopPlayback();
                        }
                    }
                }
                break;
            case 5:
                //Update the proVersion and sessionPlayCount member variables.
                proVersion = settings.isProUser();
                //Get the last session play count.
                sessionPlayCount = settings.preferences.getInt("sessionPlayCount", 0);
                break;
        }
    }

    /**
     * Builds all state once per instance in a fixed order: views, settings, tips, the saved
     * control values, the equalizer rows, the receiver and the ad request; the setters used here
     * need the views and settings found earlier.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noise_layout);
        //Initialize some fields.
        resources = getResources();
        context = getApplicationContext();
        // The settings holder must exist before taggedDelegate and before the pro status is read.
        settings = new ObjectHolder(this);
        taggedDelegate = new TaggedDelegate(26, settings);
        animationHelper = new AnimationSet(this);
        // Orientation is fixed for this instance; a rotation recreates the activity and computes
        // it again.
        landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A non-null bundle marks recreation, which restores the saved help text and the saved
        // runTip below.
        hasSavedState = savedInstanceState != null;
        //how many seconds the user can listen before having to earn the reward.
        playTimeNoReward = resources.getInteger(R.integer.play_time_no_reward);
        resources.getInteger(R.integer.play_time_with_reward);
        //Estimated for a normal reader.
        readingWordsPerSecond = resources.getInteger(R.integer.readingWordsPerSecond);
        //Initialize controls.
        alphaValueText = this.findViewById(R.id.lbAlphaValue);
        //Display an empty text.
        helpText = this.findViewById(R.id.lbWiki);
        helpText.setText("");
        leftVolumeValueText = this.findViewById(R.id.lbVolumeLeftValue);
        rightVolumeValueText = this.findViewById(R.id.lbVolumeRightValue);
        alphaSeekBar = this.findViewById(R.id.seekBarAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        leftVolumeSeekBar = this.findViewById(R.id.seekBarVolumeLeft);
        leftVolumeSeekBar.setOnSeekBarChangeListener(this);
        rightVolumeSeekBar = this.findViewById(R.id.seekBarVolumeRight);
        rightVolumeSeekBar.setOnSeekBarChangeListener(this);
        invertButton = this.findViewById(R.id.btInvert);
        presetNewButton = this.findViewById(R.id.btPresetNew);
        // Some layouts lack these preset buttons; a detached ImageButton is created instead so
        // updatePresetButtons can set visibility without null checks.
        if (presetNewButton == null) {
            presetNewButton = new ImageButton(this);
        }

        presetSaveButton = this.findViewById(R.id.btPresetSave);
        if (presetSaveButton == null) {
            presetSaveButton = new ImageButton(this);
        }

        presetSaveAsButton = this.findViewById(R.id.btPresetSaveAs);
        if (presetSaveAsButton == null) {
            presetSaveAsButton = new ImageButton(this);
        }

        presetListButton = this.findViewById(R.id.btPresetList);
        if (presetListButton == null) {
            presetListButton = new ImageButton(this);
        }

        presetButtonsToggleButton = this.findViewById(R.id.btPresetButtonsToggle);
        if (presetButtonsToggleButton == null) {
            presetButtonsToggleButton = new ImageButton(this);
        }

        fadeOutCheckBox = findViewById(R.id.CbFadeOutVolume);
        equalizerButton = this.findViewById(R.id.btEqualizer);
        playButton = this.findViewById(R.id.btPlay);
        timeSeekBar = this.findViewById(R.id.seekBarTime);
        // One bar step per timerValues entry, so every progress value is a valid index into that
        // array; its last entry is far larger than the rest.
        timeSeekBar.setMax(timerValues.length - 1);
        timeSeekBar.setOnSeekBarChangeListener(this);
        timeText = this.findViewById(R.id.TvTime);
        chronometer = this.findViewById(R.id.chronometer);
        fileNameText = this.findViewById(R.id.lbFileName);
        equalizerLayout = this.findViewById(R.id.equalizer);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Open the preset database.
        presetDatabase = new WaveDao(context, 2);
        analytics = FirebaseAnalytics.getInstance(this);

        //Load tips.
        try {
            AssetManager assets = getAssets();
            // If opening the asset fails, the IOException is only logged.
            InputStream tipsResourceStream = null;
            try {
                tipsResourceStream = assets.open(resources.getString(R.string.noiseTipsFile));
            } catch (IOException e) {
                Log.e("LoadTips: ", e.getMessage());
            }

            // The tips file is read as UTF-8, one tip per line, with the first line skipped as a
            // title.
            InputStreamReader inputStreamReader = new InputStreamReader(tipsResourceStream, "UTF-8");
            BufferedReader fileReader = new BufferedReader(inputStreamReader);
            //Ignore the title.
            fileReader.readLine();

            String lineText = fileReader.readLine();
            while (lineText != null) {
                tips.add(lineText);
                lineText = fileReader.readLine();
            }

            fileReader.close();
        } catch (IOException e) {
        }

        //Get the settings.
        animateText = settings.isTextAnimationsEnabled();
        displayVolumeInDb = settings.preferences.getBoolean("displayVolumeInDb", false);
        displayTipsAtStartup = settings.preferences.getBoolean("displayTipsAtStartup", true);
        proVersion = settings.isProUser();
        //Get the last session play count.
        sessionPlayCount = settings.preferences.getInt("sessionPlayCount", 0);

        // Get the saved state.
        SharedPreferences preferences = this.getSharedPreferences("noiseActivity", Context.MODE_PRIVATE);
        // Reads the same file that onStop writes; the saved help text is shown only on recreation.
        if (hasSavedState) {
            String text = preferences.getString("lbWiki", "");
            if (landscape) {
                text = text.replace("<br/>", ". ");
            }

            helpText.setText(text);
        }

        // Defaults when nothing is saved: alpha 0, both volumes 100 and timer step 3, i.e. 3
        // minutes or 180 seconds.
        setAlpha(preferences.getFloat("alpha", 0));
        setLeftVolume((int) preferences.getFloat("LeftChannelVolume", 100));
        setRightVolume((int) preferences.getFloat("RightChannelVolume", 100));
        invertRightChannel = preferences.getBoolean("InvertRightChannel", false);
        updateInvertButton(false);
        // The saved value is a bar index, turned into seconds and passed through setTimer so
        // free-user capping still applies.
        setTimer(timerValues[preferences.getInt("Timer", 3)] * 60.0F, false);
        fadeOutVolume = preferences.getBoolean("FadeOutVolume", false);
        fadeOutCheckBox.setChecked(fadeOutVolume);
        equalizerOn = preferences.getBoolean("EqualizerOn", false);
        // These saved levels are raw bar positions; the equalizer loop below applies them.
        String equalizerList = preferences.getString("EqualizerPresetList", "");
        if (equalizerList.length() > 0) {
            equalizerPresetList = equalizerList.split(",");
        }

        tipIndex = preferences.getInt("tipIndex", 0);
        if (tipIndex >= tips.size())
            tipIndex = 0;
        // Tips run at startup by setting, but after recreation the saved runTip wins, so tips the
        // user stopped stay stopped.
        runTip = displayTipsAtStartup;
        if (hasSavedState) {
            runTip = preferences.getBoolean("runTip", displayTipsAtStartup);
        }

        // onStop stores 0 for no preset, which maps back to null here.
        presetId = preferences.getInt("presetID", 0);
        if (presetId == 0) {
            presetId = null;
        }

        fileName = preferences.getString("fileName", resources.getString(R.string.new1));
        showFileName(fileName);
        presetButtonsVisible = preferences.getBoolean("presetButtonsAreVisible", false);
        // True only when the last onStop came during playback in a configuration change; onResume
        // then restarts playback.
        wasPlaying = preferences.getBoolean("wasPlaying", false);
        updatePresetButtons();
        if (displayTipsAtStartup && runTip) {
            tipHandler.postDelayed(tipRunnable, 400);
        }

        //Initialize the equalizer.
        //Get the android configured sample rate.
        sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // Stereo 16-bit PCM; zero or a negative result marks failure and skips the equalizer
        // setup.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Labeled block so a failure at any stage can break out and skip the rest of the equalizer
        // setup.
        equalizerSetup:
        if (minBufferSize <= 0) {
            Toast.makeText(this, resources.getString(R.string.audioTrackInitializationFail), Toast.LENGTH_LONG).show();
        } else {
            AudioTrack audioTrack;
            try {
                // A temporary track exists only to give the Equalizer an audio session id; its
                // buffer is twice the minimum.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                //Notify the user.
                String msg = resources.getString(R.string.error, e.getMessage());
                ErrorNotifier.showMessage(this.context, helpText, Color.YELLOW, this.resources.getDimension(R.dimen.body), msg);
                break equalizerSetup;
            }

            int padding;
            // Rows are spaced more tightly in landscape.
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                padding = (int) getResources().getDimension(R.dimen.padding_small);
            } else {
                padding = (int) getResources().getDimension(R.dimen.padding_medium);
            }

            String failMessage;
            //Initialize the equalizer engine.
            int sessionId = audioTrack.getAudioSessionId();
            try {
                // Priority 0 on the temporary session; on failure the equalizer is switched off,
                // its button disabled and the track released.
                equalizer = new Equalizer(0, sessionId);
                // Applies the current equalizerOn to the new engine.
                updateEqualizerButton(false);
            } catch (Exception e) {
                equalizerOn = false;
                updateEqualizerButton(false);
                equalizerButton.setEnabled(false);
                //Notify the user.
                failMessage = resources.getString(R.string.equalizerInitializationFail);
                Toast.makeText(this, failMessage, Toast.LENGTH_SHORT).show();
                audioTrack.release();
                break equalizerSetup;
            }

            //Get the number of frequency bands supported by the equalizer engine.
            numberOfBands = equalizer.getNumberOfBands();
            equalizerLevels = new short[numberOfBands];
            equalizerSeekBars = new ArrayList();
            //Get the equalizer band level range.
            short[] bandLevelRange = equalizer.getBandLevelRange();
            // The band range is in millibels, so dividing by 100 gives dB: -1500..1500 becomes
            // -15..15, and each bar gets a maximum of 30.
            equalizerMinLevel = bandLevelRange[0] / 100;
            equalizerMaxLevel = bandLevelRange[1] / 100;

            //Read the system selectableItemBackground value.
            TypedValue outValue = new TypedValue();
            // Resolved once so every band bar can use the theme's selectable background.
            boolean isSystemValuesFound = context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            //Draw a row for each frequency band.
            for (short bandIndex = 0; bandIndex < numberOfBands; bandIndex++) {
                LinearLayout bandRow = new LinearLayout(this);
                bandRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, padding);
                bandRow.setLayoutParams(layoutParams);

                // Add a TextView for the frequency band name.
                TextView bandName = new TextView(this);
                bandName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                equalizer.getCenterFreq(bandIndex);
                int[] freqRange = equalizer.getBandFreqRange(bandIndex);
                // Band edges arrive in milliHertz; dividing by 1000 gives Hz.
                int minFrequency = freqRange[0] / 1000;
                int maxFrequency = freqRange[1] / 1000;
                // A zero upper edge is replaced by half the sample rate, so 48000 gives 24000 Hz.
                if (maxFrequency == 0) {
                    //The frequency range unknown. Consider the equalizer sample rate is the maximum.
                    maxFrequency = sampleRate / 2;
                }
                // Below 100000 Hz the label stays in Hz, such as 3600-14000Hz; from there on both
                // ends are divided by 1000 and shown in KHz.
                if (minFrequency < 100000)
                    bandName.setText(minFrequency + "-" + maxFrequency + "Hz");
                else
                    bandName.setText((minFrequency / 1000) + "-" + (maxFrequency / 1000) + "KHz");
                bandName.setMinEms(6);

                //Add a TextView for the frequency band level.
                TextView bandLevel = new TextView(this);
                bandLevel.setMinEms(3);
                bandLevel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                short equalizerBandLevel = equalizer.getBandLevel(bandIndex);
                // Current level in dB; progress is offset by the minimum, so 0 dB with a -15
                // minimum sets progress 15.
                int equalizerBandLevelInDB = equalizerBandLevel / 100;
                bandLevel.setGravity(Gravity.RIGHT);
                bandLevel.setText(NumberFormats.decibelFormat.format(equalizerBandLevelInDB));

                //Add a SeekBar for the frequency band level.
                LinearLayout.LayoutParams paramsSeekbar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsSeekbar.weight = 1;
                SeekBar seekBar = new SeekBar(this);
                seekBar.setLayoutParams(paramsSeekbar);
                seekBar.setMax(equalizerMaxLevel - equalizerMinLevel);
                seekBar.setProgress(equalizerBandLevelInDB - equalizerMinLevel);
                if (isSystemValuesFound) {
                    //set the selectable background
                    seekBar.setBackgroundResource(outValue.resourceId);
                }
                // Saved bar positions override the engine's current level; each is parsed as an
                // integer, and an entry that fails to parse shows the failure toast and uses
                // position 0.
                if (equalizerPresetList != null && bandIndex < equalizerPresetList.length) {
                    int progress;
                    try {
                        progress = Integer.parseInt(equalizerPresetList[bandIndex]);
                    } catch (NumberFormatException nfe) {
                        failMessage = resources.getString(R.string.equalizerInitializationFail);
                        Toast.makeText(this, failMessage, Toast.LENGTH_SHORT).show();
                        progress = 0;
                    }
                    seekBar.setProgress(progress);
                    // Position back to millibels for the engine: position 18 with a -15 minimum
                    // gives 300.
                    equalizerLevels[bandIndex] = (short) ((progress + equalizerMinLevel) * 100);
                    equalizer.setBandLevel(bandIndex, equalizerLevels[bandIndex]);
                    bandLevel.setText(NumberFormats.decibelFormat.format(progress + equalizerMinLevel));
                }

                //Initialize the SeekBar.
                seekBar.setOnSeekBarChangeListener(new EqualizerSeekListener(this, bandIndex, bandLevel));
                //Store the SeekBar in a list.
                equalizerSeekBars.add(seekBar);

                bandRow.addView(bandName);
                bandRow.addView(seekBar);
                bandRow.addView(bandLevel);
                equalizerLayout.addView(bandRow);
            }

            //Release the equalizer and the track made for its session id.
            equalizer.release();
            // The field is nulled after release, so updateEqualizerButton skips the engine from
            // here on; the temporary track is released next.
            equalizer = null;
            audioTrack.release();
        }

        //Initialize the OnChronometerTickListener.
        chronometer.setOnChronometerTickListener(new ChronometerTickListener(this, 0));

        // Define a new BroadcastReceiver that listens for the ACTION_AUDIO_BECOMING_NOISY Intent.
        becomingNoisyReceiver = new NoisyAudioReceiver(10, this);
        // Register becomingNoisyReceiver.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered once here and unregistered in onDestroy.
        this.registerReceiver(becomingNoisyReceiver, filter);

        //Request a rewarded ad.
        if (!proVersion && taggedDelegate.shouldSuppressAd()) {
            // Requested only for free users when shouldSuppressAd returns true, passing this
            // activity and a RewardedAdCallback.
            Log.d("AdMob", "Requesting a new Rewarded ad...");
            ObjectHolder holder = new ObjectHolder(1);
            AdRequestData loadCallback = new AdRequestData(holder);
            String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
            sr.a(NoiseActivity.this, adUnitId, loadCallback, new RewardedAdCallback(this, 1));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.noise_menu, menu);
        // Save As appears only while a preset is loaded.
        saveAsMenuItem = menu.findItem(R.id.menuSaveAs);
        saveAsMenuItem.setVisible(presetId != null);
        //Hide the save as sound file item.
        MenuItem saveAsSoundFileMenuItem = menu.findItem(R.id.menuSaveAsSoundFile);
        saveAsSoundFileMenuItem.setVisible(false);

        // Once the menu exists, the inline preset buttons and their toggle are hidden, since the
        // menu offers New, Save, Save As and List.
        menuCreated = true;
        presetButtonsVisible = false;
        updatePresetButtons();
        return true;
    }

    /**
     * Playback is stopped before the base class tears the activity down, and the receiver from
     * onCreate is unregistered.
     */
    @Override
    public final void onDestroy() {
        // Stop playback.
        stopPlayback();

        //Unregister the becomingNoisyReceiver receiver.
        unregisterReceiver(becomingNoisyReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menuNew) {
            newPreset();
            return true;
        } else if (itemId == R.id.menuSave) {
            String presetName = "";
            if (presetId != null) {
                savePreset(presetName);
            } else {
                showSaveAsDialog(presetName);
            }
        } else if (itemId == R.id.menuSaveAs) {
            // Same as BtPresetSaveAs_Click: clearing presetId makes the save insert a new record.
            presetId = null;
            showSaveAsDialog(fileName);
        } else if (itemId == R.id.menuList) {
            Intent intent = new Intent(this, NoisePresetListActivity.class);
            startActivityForResult(intent, 1);
        } else if (itemId == R.id.menuSaveAsSoundFile) {
            //The menuSaveAsSoundFile menuItem is hidden.
            return true;
        } else {
            // Items not handled here go to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        // After the base call the session play count goes to the settings; onCreate and request 5
        // read sessionPlayCount back from the settings preferences.
        super.onPause();
        //Save the session play count.
        settings.setSessionPlayCount(sessionPlayCount);
    }

    /**
     * Updates the values shown for the changed SeekBar.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags stop the tip rotation; calls to setProgress from code pass fromUser
        // false.
        if (fromUser) {
            runTip = false;
        }
        if (seekBar.equals(alphaSeekBar)) {
            // Alpha is progress / 10 and its integer part picks the noise name: 0.x white, 1.x
            // pink, 2.x brown, so progress 15 gives 1.5 and pink; any other value keeps the
            // previous name.
            alpha = alphaSeekBar.getProgress() / 10.0F;
            switch ((int) alpha) {
                case 0:
                    noiseTypeName = resources.getString(R.string.whiteNoise);
                    break;
                case 1:
                    noiseTypeName = resources.getString(R.string.pinkNoise);
                    break;
                case 2:
                    noiseTypeName = resources.getString(R.string.brownNoise);
                    break;
            }

            if (fromUser) {
                //Show the noise type when changed by the user.
                tipDisplayDuration = 2;
                // The noise name is shown large, white and centered for about 2 seconds.
                String helpMessage = noiseTypeName;
                int gravity = Gravity.CENTER;
                int color = Color.WHITE;
                this.helpText.setGravity(gravity);
                this.helpText.setTextColor(color);
                this.helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.H2));
                this.helpText.setText(helpMessage);
            }
            alphaValueText.setText(NumberFormats.alphaFormat.format(alpha));
        } else if (seekBar.equals(leftVolumeSeekBar)) {
            leftVolume = leftVolumeSeekBar.getProgress();
            if (displayVolumeInDb) {
                leftVolumeValueText.setText(NumberFormats.decibelFormat.format(ArrayUtils.toDecibels(leftVolume)));
            } else {
                leftVolumeValueText.setText(NumberFormats.percentFormat.format(leftVolume));
            }

            // Gain is the volume as a fraction of 100, so 75 gives 0.75.
            leftGain = leftVolume / 100.0F;
            if (fromUser) {
                String helpMessage = resources.getString(R.string.fineVolumeHelp);
                int wordCount = helpMessage.split(" ").length;
                tipDisplayDuration = wordCount / readingWordsPerSecond;
                showHelp(helpMessage);
            }
        } else if (seekBar.equals(rightVolumeSeekBar)) {
            rightVolume = rightVolumeSeekBar.getProgress();
            if (displayVolumeInDb) {
                rightVolumeValueText.setText(NumberFormats.decibelFormat.format(ArrayUtils.toDecibels(rightVolume)));
            } else {
                rightVolumeValueText.setText(NumberFormats.percentFormat.format(rightVolume));
            }

            rightGain = rightVolume / 100.0F;
            if (fromUser) {
                String helpMessage = resources.getString(R.string.fineVolumeHelp);
                int wordCount = helpMessage.split(" ").length;
                tipDisplayDuration = wordCount / readingWordsPerSecond;
                showHelp(helpMessage);
            }
        } else if (seekBar.equals(timeSeekBar)) {
            // Refreshes timerSeconds from the step and shows the timer hint only for user drags.
            readTimerFromSlider();
            updateTimeDisplay(fromUser);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The title message appears only on the first resume of this instance.
        if (firstResume == true) {
            //This is executed only once after the whole activity is created and showed first time to user.
            firstResume = false;
            String title = resources.getString(R.string.noiseGenerator);
            ErrorNotifier.showMessage(context, helpText, Color.WHITE, resources.getDimension(R.dimen.H2), title);
        }

        // Restarts playback cut off by a configuration change; wasPlaying comes from onStop in
        // this instance or from preferences in onCreate.
        if (wasPlaying)
            startPlayback();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Only a configuration change keeps the playing state; a normal stop records false so a
        // later launch does not resume playback.
        if (this.isChangingConfigurations()) {
            wasPlaying = playing;
        } else {
            wasPlaying = false;
        }

        //Save the activity state into SharedPreferences.
        SharedPreferences.Editor editor = this.getSharedPreferences("noiseActivity", Context.MODE_PRIVATE).edit();
        // The current help text is saved so a recreated activity can show it again.
        editor.putString("lbWiki", helpText.getText().toString());
        editor.putFloat("alpha", alpha);
        editor.putFloat("LeftChannelVolume", leftVolume);
        editor.putFloat("RightChannelVolume", rightVolume);
        editor.putBoolean("InvertRightChannel", invertRightChannel);
        // The timer is saved as the bar index, which onCreate maps back through timerValues.
        editor.putInt("Timer", timeSeekBar.getProgress());
        editor.putBoolean("FadeOutVolume", fadeOutCheckBox.isChecked());
        editor.putBoolean("EqualizerOn", equalizerOn);
        editor.putInt("tipIndex", tipIndex);
        editor.putBoolean("runTip", runTip);
        editor.putBoolean("wasPlaying", wasPlaying);
        if (this.equalizerSeekBars != null && this.equalizerSeekBars.size() > 0) {
            StringBuilder csv = new StringBuilder();
            //Add equalizer bands levels as comma delimited sequence.
            for (short i = 0; i < this.equalizerSeekBars.size(); i++) {
                int barLevel = ((SeekBar) this.equalizerSeekBars.get(i)).getProgress();
                // Raw bar positions rather than dB as in savePreset; onCreate parses these back as
                // integers.
                csv.append(barLevel).append(",");
            }
            editor.putString("EqualizerPresetList", csv.toString());
        }

        int id = 0;
        if (presetId != null)
            id = presetId;
        editor.putInt("presetID", id);
        editor.putString("fileName", fileName);
        editor.putBoolean("presetButtonsAreVisible", presetButtonsVisible);
        // apply writes the preferences in the background without blocking.
        editor.apply();

        // Stop the tipRunnable.
        tipHandler.removeCallbacks(tipRunnable);
        // After its pending post is removed the rotation is marked stopped; the runTip value saved
        // above is what the next onCreate sees.
        runTip = false;
    }

    /**
     * Checks the play time limit when the user releases the time SeekBar.
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // On release of the timer bar, canPlay checks the new length against the free limit;
        // userPressedPlay false keeps it from using a credit, and its result is ignored because
        // nothing starts here.
        if (seekBar.equals(timeSeekBar)) {
            userPressedPlay = false;
            canPlay(readTimerFromSlider(), true);
        }
    }

    public final void stopPlayback() {
        // The flag is cleared before the thread is interrupted; with no thread ever started,
        // playThread is null and only the flags change.
        playing = false;
        if (playThread != null) {
            //Stop the current play thread.
            playThread.interrupt();
        }

        settings.setPlaying(playing);
    }

    /**
     * Swaps the icon, optionally shows the on or off hint with a reading-time estimate, and
     * switches the engine only when one exists.
     */
    public final void updateEqualizerButton(Boolean displayHelp) {
        if (equalizerOn) {
            equalizerButton.setImageResource(R.drawable.settings);
            if (displayHelp) {
                String helpMessage = resources.getString(R.string.equalizerIsOn);
                int wordCount = helpMessage.split(" ").length;
                tipDisplayDuration = wordCount / readingWordsPerSecond;
                showHelp(helpMessage);
            }
        } else {
            equalizerButton.setImageResource(R.drawable.settings_grey);
            if (displayHelp) {
                String helpMessage = resources.getString(R.string.equalizerIsOff);
                int wordCount = helpMessage.split(" ").length;
                // The off hint gets one extra second: 7 words at 3 per second gives 2 + 1 = 3.
                tipDisplayDuration = wordCount / readingWordsPerSecond + 1;
                showHelp(helpMessage);
            }
        }
        if (equalizer != null) {
            equalizer.setEnabled(equalizerOn);
        }
    }

    public final void updateInvertButton(boolean displayHelp) {
        invertFactor = invertRightChannel ? -1 : 1;
        if (invertRightChannel) {
            invertButton.setImageResource(R.drawable.ic_loop_white);
        } else {
            invertButton.setImageResource(R.drawable.ic_loop_black);
        }

        if (displayHelp) {
            if (invertRightChannel) {
                String helpMessage = resources.getString(R.string.invertRightChannelHelp);
                int wordCount = helpMessage.split(" ").length;
                tipDisplayDuration = wordCount / readingWordsPerSecond;
                showHelp(helpMessage);
            } else {
                String helpMessage = resources.getString(R.string.invertRightChannelOffHelp);
                int wordCount = helpMessage.split(" ").length;
                tipDisplayDuration = wordCount / readingWordsPerSecond;
                showHelp(helpMessage);
            }
        }
    }

    /**
     * Save As needs both visible buttons and a loaded preset; the toggle shows only until the
     * options menu is created.
     */
    public final void updatePresetButtons() {
        presetNewButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
        presetSaveButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
        presetSaveAsButton.setVisibility((presetButtonsVisible && presetId != null) ? View.VISIBLE : View.GONE);
        presetListButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
        presetButtonsToggleButton.setVisibility(menuCreated ? View.GONE : View.VISIBLE);
    }

    public final void showFileName(String name) {
        fileNameText.setText("" + resources.getString(R.string.file) + " " + name);
    }

    /**
     * Tapping the help area shows the next tip at once and, if the rotation was running, cancels
     * its pending post so the user steps through tips by hand.
     */
    public void tvWiki_onClick(View view) {
        showNextTip();
        if (runTip == true) {
            //Stop the auto tipping event to give control to the user.
            tipHandler.removeCallbacks(tipRunnable);
            runTip = false;
        }
    }
}
