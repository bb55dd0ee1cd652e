/*
 * Robolectric tests for MultiToneActivity and MultiToneService that check the synthesised sound
 * itself, not just the UI state. DeviceAudioTrack is installed as the AudioTrack shadow at a 44100
 * Hz output rate, and the recorder, registered as an audio data listener, collects every value
 * written. Tests drive the activity through its views, menus, dialogs and activity results, start
 * playback, join the synthesis thread and then idle the main looper so the end-of-playback handler
 * runs. Tone content is measured per channel with a Goertzel filter and the envelope with 10 ms
 * peak windows.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import app.storage.WaveDao;
import com.jjoe64.graphview.series.DataPoint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioTrack.class)
public class MultiToneActivityTest {

    /** All samples written to any track. */
    final SampleRecorder recorder = new SampleRecorder();

    @Before
    public void setUp() {
        // The rate must stay 44100 because level and peak assume it: level's angle is 2πf/44100
        // and peak takes 441 frames per 10 ms.
        DeviceAudioTrack.sampleRate = 44100;
        // Registered before any activity is built, so the recorder sees the very first write of
        // every test.
        ShadowAudioTrack.addAudioDataListener(recorder);
        // One second, no fades: the whole output is steady.
        RuntimeEnvironment.getApplication().getSharedPreferences("multitoneActivity", Context.MODE_PRIVATE).edit()
                .putLong("duration1", Double.doubleToRawLongBits(1.0))
                .putLong("fadeInTime1", Double.doubleToRawLongBits(0.0))
                .putLong("fadeOutTime1", Double.doubleToRawLongBits(0.0)).commit();
    }

    @After
    public void tearDown() {
        // Removing the listener keeps this recorder out of later tests, and restoring the static
        // rate keeps 44100 from leaking into other test classes.
        ShadowAudioTrack.removeAudioDataListener(recorder);
        DeviceAudioTrack.sampleRate = DeviceAudioTrack.DEFAULT_SAMPLE_RATE;
    }

    static MultiToneActivity start() {
        MultiToneActivity activity = Robolectric.buildActivity(MultiToneActivity.class).setup().get();
        // Idling runs work the activity posted while starting, so rows, graph and tips are in
        // place before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Plays until the synthesis thread ends and the end handler has run; returns the channel-interleaved samples. */
    short[] play(MultiToneActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btPlay).performClick();
        // The click must already have set playing before it returns.
        assertTrue(activity.playing);
        // Waits at most 20 s; if synthesis overruns, the samples are read anyway and the length
        // assertions catch it.
        activity.playThread.join(20000);
        // Runs the end handler queued on the main looper, which the tests rely on to reset playing
        // and clear the notification.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.samples();
    }

    /** Goertzel magnitude of frequency f in channel ch of interleaved samples, normalised to a sine's amplitude. */
    static double level(short[] s, int channels, int ch, double f) {
        // n is the number of frames; each step feeds one channel's sample, scaled by 1/32000, into
        // the Goertzel recurrence s0 = x + 2cos(w)·s1 − s2.
        int n = s.length / channels;
        // w is the bin's angle per sample at the fixed 44100 Hz rate, e.g. 300 Hz gives about
        // 0.0427 rad.
        double w = 2 * Math.PI * f / 44100, c = 2 * Math.cos(w), s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s0 = s[i * channels + ch] / 32000.0 + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // The magnitude √(s1²+s2²−c·s1·s2) grows as amplitude × n/2, so multiplying by 2/n reads a
        // full-scale 32000 sine at f as about 1.0 and a half-scale one as 0.5.
        return Math.sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) * 2 / n;
    }

    /** Sets a row through its tone dialog: frequency and channel, then OK. */
    static void setRow(MultiToneActivity activity, int row, String hz, int channelIndex) {
        // Clicking the row's frequency field opens its tone dialog, which is then filled; callers
        // use spinner position 0 for S, 1 for FL and 2 for FR.
        activity.frequencyFields.get(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.TbFrequency)).setText(hz);
        ((Spinner) dialog.findViewById(R.id.channelList)).setSelection(channelIndex);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the dialog's values to the row before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheTwoDefaultRows() {
        MultiToneActivity activity = start();
        assertEquals(2, activity.rowCount);
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount());
        assertEquals(440.0, activity.frequencies[0], 0);
        assertEquals(2000.0, activity.frequencies[1], 0);
        assertEquals(100, activity.volumeBars.get(0).getProgress());
        assertEquals(50, activity.volumeBars.get(1).getProgress());
        assertEquals("S", activity.channelNameViews.get(1).getText().toString());
        // one series per row plus the sum
        assertEquals(3, activity.graphView.getSeries().size());
        assertFalse(activity.tips.isEmpty());
    }

    @Test
    public void rowsAreAddedUpTo32AndDeletedDownTo2() {
        MultiToneActivity activity = start();
        View add = activity.findViewById(R.id.btAddRow);
        // Forty clicks overshoot both bounds, so the loops prove clamping: adds stop at 32 with
        // Add hidden, deletes stop at 2 with Delete hidden.
        for (int i = 0; i < 40; i++) activity.BtAddRow_Click(add);
        assertEquals(32, activity.rowCount);
        assertEquals(View.GONE, add.getVisibility());
        // The last row added, index 31, starts muted.
        assertTrue(activity.mutedChannels[31]);
        View delete = activity.findViewById(R.id.btDeleteRow);
        for (int i = 0; i < 40; i++) activity.BtDeleteRow_Click(delete);
        assertEquals(2, activity.rowCount);
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void playSynthesisesEachRowOnItsChannel() throws Exception {
        MultiToneActivity activity = start();
        // A third row lets one tone go to each of FL, FR and S.
        activity.findViewById(R.id.btAddRow).performClick();
        setRow(activity, 0, "300", 1); // FL
        setRow(activity, 1, "500", 2); // FR
        setRow(activity, 2, "700", 0); // S
        // The new row's volume is 50, which the 0.125 check below depends on.
        assertEquals(50, activity.volumeBars.get(2).getProgress());
        short[] s = play(activity);
        // One second of stereo at 44100 Hz is 88200 values; the tolerance of one 2004-value block
        // allows for output written in whole blocks.
        assertEquals(2 * 44100, s.length, 2004);
        for (int ch = 0; ch < 2; ch++) {
            double f300 = level(s, 2, ch, 300), f500 = level(s, 2, ch, 500), f700 = level(s, 2, ch, 700);
            assertTrue(f700 > 0.05);
            // The 700 Hz tone on S is heard on both sides, while each side's own tone is more than
            // ten times stronger than the other side's.
            assertTrue(ch == 0 ? f300 > 10 * f500 : f500 > 10 * f300);
        }
        // the row's share of its channel times its volume: FL 1/2 of 100 %, S 1/4 of 50 %
        assertEquals(0.5, level(s, 2, 0, 300), 0.05);
        assertEquals(0.125, level(s, 2, 0, 700), 0.02);
        // the end handler has tidied up
        assertFalse(activity.playing);
        // No notification may remain once the end handler has run.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void theTrackIsReleasedWhenPlaybackEnds() throws Exception {
        List<AudioTrack> tracks = new ArrayList<>();
        // A second listener keeps each distinct track written to, under a lock since writes arrive
        // from the synthesis thread.
        ShadowAudioTrack.OnAudioDataWrittenListener keep = (track, data, format) -> {
            synchronized (tracks) {
                if (!tracks.contains(track)) tracks.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(keep);
        // The finally removes the listener even when play fails, so it can't collect tracks from
        // later tests.
        try {
            play(start());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(keep);
        }
        assertEquals(1, tracks.size());
        // Exactly one track was used, and it has been released, which leaves it in
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void withTheFirstRowAt0HzTheOtherRowStillDraws() throws Exception {
        MultiToneActivity activity = start();
        // menuNew clears the rows, leaving the first at 0 Hz as the preset test shows, and only
        // the second row is then set.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNew));
        setRow(activity, 1, "500", 1);
        activity.findViewById(R.id.btPlay).performClick();
        // the graph refreshes 100 ms after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        List<DataPoint> points = new ArrayList<>();
        activity.graphSeries.get(1).getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY).forEachRemaining(points::add);
        // The refresh draws 100 points per series, and none may be NaN even with the first row at
        // zero frequency.
        assertEquals(100, points.size());
        for (DataPoint point : points) assertFalse(Double.isNaN(point.getY()));
        // Stopping and joining keeps the synthesis thread from writing into a later test's
        // recorder.
        activity.findViewById(R.id.BtStop).performClick();
        activity.playThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMutedRowIsSilent() throws Exception {
        MultiToneActivity activity = start();
        // Clicking row 0's channel label mutes that row.
        activity.channelLabels.get(0).performClick();
        assertTrue(activity.mutedChannels[0]);
        short[] s = play(activity);
        // 440 Hz is gone from the left channel while the 2000 Hz row still reads above 0.08 there.
        assertTrue(level(s, 2, 0, 440) < 0.01);
        assertTrue(level(s, 2, 0, 2000) > 0.08);
    }

    @Test
    public void theEnvelopeSlidersShapeTheSound() throws Exception {
        MultiToneActivity activity = start();
        activity.channelLabels.get(1).performClick(); // 440 Hz alone
        // Setting each bar's progress reaches the envelope; with every phase at 100 and sustain
        // volume at 50 it becomes enabled.
        activity.attackSeekBar.setProgress(100);
        activity.decaySeekBar.setProgress(100);
        activity.sustainTimeSeekBar.setProgress(100);
        activity.sustainVolumeSeekBar.setProgress(50);
        activity.releaseSeekBar.setProgress(100);
        activity.silenceSeekBar.setProgress(100);
        assertTrue(activity.envelope.enabled);
        short[] s = play(activity);
        // 10 ms peaks (left channel) at: attack start, attack end, sustain, silence, next attack end
        // (the muted row still counts on the channels, so the 440 Hz row has a quarter share: 8000)
        assertTrue(peak(s, 0) < 1000);
        assertTrue(peak(s, 90) > 7000);
        // The peaks fit phases of 100 ms: attack 0–100, decay 100–200, sustain 200–300, release
        // 300–400, silence 400–500, so 590 ends the second attack. Sustain at 50 halves the
        // quarter-share peak of 8000 to about 4000, allowed ±600.
        assertEquals(4000, peak(s, 250), 600);
        assertTrue(peak(s, 420) < 100);
        assertTrue(peak(s, 590) > 7000);
    }

    static int peak(short[] s, int fromMs) {
        int max = 0;
        // Frames are ms × 44.1, e.g. fromMs 250 covers frames 11025 to 11465; s[2*i] is the left
        // value of frame i.
        for (int i = fromMs * 441 / 10; i < (fromMs + 10) * 441 / 10; i++) max = Math.max(max, Math.abs(s[2 * i]));
        return max;
    }

    @Test
    public void harmonicsAreBuiltFromTheFirstRowAndAnOutOfRangeCountIsRefused() {
        MultiToneActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuBuildHarmonics));
        // A count of 40 is refused: the row count stays 2 and the message view holds the refusal.
        answer("40");
        assertEquals(2, activity.rowCount);
        assertTrue(activity.messageView.getText().toString().contains("less then"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuBuildHarmonics));
        // Three harmonics add three rows; rows 1 and 3 hold 880 and 1760 Hz, twice and four times
        // the first row's 440 Hz, and the last row's volume is 12.
        answer("3");
        assertEquals(4, activity.rowCount);
        assertEquals(880.0, activity.frequencies[1], 0);
        assertEquals(1760.0, activity.frequencies[3], 0);
        assertEquals(12, activity.volumeBars.get(3).getProgress());
    }

    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is the EditText itself; after OK the main looper is idled so the
        // answer takes effect.
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingIntoTheChosenWavFile() throws Exception {
        MultiToneActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSaveAsSoundFile));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The picker is started for result with request code 3, which the results below are
        // delivered against.
        assertEquals(3, picker.requestCode);
        // a cancelled picker leaves nothing to save to
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.savingToFile);
        // nor does one that answers with an empty intent
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(activity.savingToFile);
        assertFalse(activity.playing);
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "multi.wav");
        // RESULT_OK with a file URI starts playing straight into that file; the join then waits
        // for writing to end.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        activity.playThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.savingToFile);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        // 44 header bytes, then whole 2004-value blocks of one second of stereo
        assertEquals(2 * 2 * 44100, bytes.length - 44, 2 * 2004);
    }

    @Test
    public void aPresetIsSavedAndLoadedBackThroughWaveDao() throws Exception {
        MultiToneActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSave));
        answer("Chord");
        // Saving through the name dialog gives the activity a presetId.
        assertNotNull(activity.presetId);
        // The stored header and both rows are read back through WaveDao, independently of the
        // activity.
        WaveDao dao = new WaveDao(activity, 0);
        assertEquals("Chord", dao.loadHeader(activity.presetId).name);
        assertEquals(2, dao.loadLines(activity.presetId).size());
        int id = activity.presetId;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNew));
        // menuNew forgets the preset and zeroes the first row's frequency.
        assertNull(activity.presetId);
        assertEquals(0.0, activity.frequencies[0], 0);
        // the preset list hands back the preset to play
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuList));
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiTonePresetListActivity.class.getName(), list.intent.getComponent().getClassName());
        ArrayList<Integer> playList = new ArrayList<>();
        playList.add(id);
        // The list's OK result carries a playList of preset ids; a single id loads its rows and
        // starts playing at once.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("playList", playList));
        assertEquals(440.0, activity.frequencies[0], 0);
        assertEquals(2000.0, activity.frequencies[1], 0);
        assertTrue(activity.playing);
        // Stopping and joining keeps this thread from writing into a later test's recorder.
        activity.findViewById(R.id.BtStop).performClick();
        activity.playThread.join(20000);
    }

    @Test
    public void aPlayListPlaysItsPresetsOneAfterTheOther() throws Exception {
        MultiToneActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSave));
        answer("A");
        int a = activity.presetId;
        // Save As stores a second preset under a new id, which becomes the current presetId.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSaveAs));
        answer("B");
        int b = activity.presetId;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuList));
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<Integer> playList = new ArrayList<>();
        playList.add(a);
        playList.add(b);
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("playList", playList));
        // With two ids returned, A is loaded and played first.
        assertEquals(a, (int) activity.presetId);
        Thread first = activity.playThread;
        first.join(20000);
        // Idling runs the end handler of A, which loads B and starts a new thread.
        shadowOf(Looper.getMainLooper()).idle();
        // the end of the first preset starts the next one
        assertEquals(b, (int) activity.presetId);
        assertTrue(activity.playThread != first);
        activity.playThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // After B nothing is left, so both playing and playlistMode are off.
        assertFalse(activity.playing);
        assertFalse(activity.playlistMode);
    }

    @Test
    public void aFreeUserDecliningTheRewardKeepsTheFreePlayLimit() {
        MultiToneActivity activity = start();
        assertNotNull(activity.rewardedAd);
        activity.timeSeekBar.setProgress(20); // 900 s, dragged by the user
        // setProgress reports a change with fromUser false, so the user's drag is replayed by
        // calling onProgressChanged with true.
        activity.onProgressChanged(activity.timeSeekBar, 20, true);
        // Releasing the bar beyond the free limit offers the reward dialog.
        activity.onStopTrackingTouch(activity.timeSeekBar);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining caps the duration at freePlayLimit.
        assertEquals(MultiToneActivity.freePlayLimit, activity.duration, 0);
    }

    @Test
    public void aFreeUserWatchingTheRewardMayPlayLonger() {
        MultiToneActivity activity = start();
        activity.timeSeekBar.setProgress(20);
        activity.onProgressChanged(activity.timeSeekBar, 20, true);
        activity.onStopTrackingTouch(activity.timeSeekBar);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting shows the reward message with 10 and keeps the no-ads window open, so a 900 s
        // duration is then kept in full.
        assertEquals(activity.getString(R.string.rewardEarned, 10), activity.messageView.getText().toString());
        assertFalse(activity.billingHelper.isNoAdsWindowOver());
        activity.setDuration(900);
        assertEquals(900, activity.duration, 0);
    }

    @Test
    public void withoutALoadedAdTheConsentDialogLimitsTheTimeAndResetsConsent() {
        MultiToneActivity activity = start();
        activity.rewardedAd = null; // the ad failed to load
        activity.timeSeekBar.setProgress(20);
        activity.onProgressChanged(activity.timeSeekBar, 20, true);
        activity.onStopTrackingTouch(activity.timeSeekBar);
        // Without an ad the duration is capped at once, before any answer to the dialog.
        assertEquals(MultiToneActivity.freePlayLimit, activity.duration, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's OK stores resetConsent in the settings and finishes the activity.
        assertTrue(activity.settingsHelper.preferences.getBoolean("resetConsent", false));
        assertTrue(activity.isFinishing());
    }

    /** The service's start: 300 Hz on the left and 500 Hz on the right, at 44100 Hz. */
    static Intent serviceStart(double seconds) {
        // Volumes of 1 and one row per side give each channel a full-scale tone, so level reads
        // about 1.0.
        return new Intent(RuntimeEnvironment.getApplication(), MultiToneService.class)
                .setAction("com.jm.android.frequencygenerator.action.START_MULTITONE")
                .putExtra("extra_time", seconds).putExtra("extra_sample_rate", 44100)
                .putExtra("extra_tone_array", new double[] { 300, 500 })
                .putExtra("extra_volume_set_array", new double[] { 1, 1 })
                .putExtra("extra_channel_array", new String[] { "FL", "FR" })
                .putExtra("extra_wave_type_array", new String[] { "sine", "sine" });
    }

    @Test
    public void theServicePlaysTheRowsOfItsIntent() throws Exception {
        Intent start = serviceStart(0.5);
        // startCommand starts the playback thread and must post a foreground notification.
        MultiToneService service = Robolectric.buildService(MultiToneService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.playbackThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        short[] s = recorder.samples();
        // Half a second of stereo at 44100 Hz is 44100 values, give or take one 2004-value block.
        assertEquals(44100, s.length, 2004);
        assertEquals(1.0, level(s, 2, 0, 300), 0.05);
        assertEquals(1.0, level(s, 2, 1, 500), 0.05);
        // No 500 Hz leaks into the left channel.
        assertTrue(level(s, 2, 0, 500) < 0.01);
        // The service stops itself once playback ends.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aLaterStartTimesTheEnvelopeAtItsOwnSampleRate() throws Exception {
        Intent start = serviceStart(0.2);
        ServiceController<MultiToneService> controller = Robolectric.buildService(MultiToneService.class, start).create().startCommand(0, 1);
        // the same rows again at 22050 Hz with a 100 ms attack
        controller.withIntent(new Intent(start).putExtra("extra_sample_rate", 22050).putExtra("extra_adsr_attack", 100)).startCommand(0, 2);
        try {
            // 2205 is 100 ms at 22050 Hz, so the second start's own rate is used; 44100 would give
            // 4410.
            assertEquals(2205, MultiToneService.envelope.attackSamples);
        } finally {
            // Waits for the thread of the latest start, and the finally runs even when the
            // assertion fails.
            controller.get().playbackThread.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
            // envelope is static on MultiToneService, so it is cleared to keep it from carrying
            // into later tests.
            MultiToneService.envelope = null;
        }
    }
}
