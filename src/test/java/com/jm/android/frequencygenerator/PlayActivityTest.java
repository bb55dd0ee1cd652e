/*
 * Checks PlayActivity and PlayService together. The activity is opened with the extras
 * ToneActivity would send, and the START_PLAY intent it issues is handed to a service by hand. The
 * samples that service writes to the shadow AudioTrack are then checked for length and
 * zero-crossing frequency. Other tests follow UI actions through to update intents, saved WAV
 * files, presets and the result returned on finish. PlayService.isPlaying is static and is what
 * waitForTheEnd polls, so tearDown clears it.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import app.model.PresetRecord;
import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioTrack.class)
public class PlayActivityTest {

    /**
     * Collects every sample written to any AudioTrack during a test, interleaved stereo as read by
     * cycles and the length checks.
     */
    private final SampleRecorder written = new SampleRecorder();

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(written);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.resetTest();
        // A run cut short could leave this static flag true and make the next test's wait time
        // out.
        PlayService.isPlaying = false;
    }

    /** The extras ToneActivity sends to the player. */
    private static Intent toneIntent(double start, double end, double duration, double frequencyDif) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra("presetID", (Integer) null);
        intent.putExtra("fileName", "");
        intent.putExtra("waveformType", "sine");
        // Derived so callers can't contradict themselves: 440 to 440 sends false, 200 to 2000
        // sends true.
        intent.putExtra("sweep", start != end);
        intent.putExtra("duration", duration);
        intent.putExtra("maxDuration", 3600000.0);
        intent.putExtra("startFrequency", start);
        intent.putExtra("endFrequency", end);
        intent.putExtra("repeatType", "none");
        intent.putExtra("phaseRight", 0.0);
        intent.putExtra("frequencyDif", frequencyDif);
        intent.putExtra("amWaveformTypeLeft", "sine");
        intent.putExtra("amWaveformTypeRight", "sine");
        intent.putExtra("ping", 0);
        intent.putExtra("volumeLeft", 100f);
        intent.putExtra("volumeRight", 100f);
        intent.putExtra("saveToFile", false);
        return intent;
    }

    private static PlayActivity open(Intent intent) {
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    /** Starts PlayService with the intent the player sent last. */
    private static PlayService startService() {
        // Pops the oldest intent the application started as a service, so each call sees the next
        // one in order.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.jm.android.frequencygenerator.action.START_PLAY", sent.getAction());
        PlayService service = Robolectric.buildService(PlayService.class, sent).create().get();
        // The service is created with the intent, but onStartCommand is called by hand, since
        // building it does not deliver the intent.
        service.onStartCommand(sent, 0, 1);
        return service;
    }

    /** Waits until the service's worker has finished, then runs what it posted. */
    private static void waitForTheEnd() throws InterruptedException {
        // Polls every 10 ms for at most 2000 rounds, about 20 s, then asserts the worker really
        // finished.
        for (int i = 0; i < 2000 && PlayService.isPlaying; i++) {
            Thread.sleep(10);
        }
        assertFalse(PlayService.isPlaying);
        // Runs the messages the worker posted to the main thread, such as the finish notice the
        // activity reacts to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runService() throws InterruptedException {
        startService();
        waitForTheEnd();
    }

    /** Cycles of one channel (0 left, 1 right) in frames [from, to), from its sign changes. */
    private static double cycles(short[] stereo, int channel, int from, int to) {
        // A sine crosses zero twice per cycle, so 880 sign changes in one second mean 440 Hz.
        return SampleRecorder.crossings(stereo, 2, channel, from, to) / 2.0;
    }

    @Test
    public void aToneWithAFrequencyDifferencePlaysBothChannelsAtTheirFrequencies() throws Exception {
        PlayActivity activity = open(toneIntent(440, 440, 1, 10));
        assertTrue(activity.playing);

        runService();

        short[] stereo = written.samples();
        // One second of stereo: 96000 samples are 48000 frames, the rate the output runs at here.
        assertEquals(48000, stereo.length / 2);
        assertEquals(440, cycles(stereo, 0, 0, 48000), 2);
        // The right channel plays the base 440 Hz plus the 10 Hz frequencyDif.
        assertEquals(450, cycles(stereo, 1, 0, 48000), 2);
        // PLAY_FINISHED reached the player.
        assertFalse(activity.playing);
    }

    @Test
    public void aSweepRisesFromTheStartToTheEndFrequency() throws Exception {
        open(toneIntent(200, 2000, 1, 0));

        runService();

        short[] stereo = written.samples();
        // Cycles in the first 4800 frames, a tenth of a second, times 10 give Hz; the last window
        // is frames 43200 to 48000.
        double first = cycles(stereo, 0, 0, 4800) * 10;
        double last = cycles(stereo, 0, 43200, 48000) * 10;
        // Bounds are loose because a sweep's frequency changes inside each window.
        assertTrue(first < 400);
        assertTrue(last > 1500);
    }

    @Test
    public void savingToAFileWritesAWavWithItsHeader() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        Intent intent = toneIntent(1000, 1000, 0.5, 0);
        intent.putExtra("saveToFile", true);
        intent.putExtra("uri", Uri.fromFile(wav).toString());
        open(intent);

        runService();

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(file.array(), 8, 4, "US-ASCII"));
        // Standard RIFF/WAVE header fields: format 1 is PCM at offset 20, then the channel count
        // at 22, the sample rate at 24 and the bits per sample at 34.
        assertEquals(1, file.getShort(20));
        assertEquals(2, file.getShort(22));
        assertEquals(48000, file.getInt(24));
        assertEquals(16, file.getShort(34));
        assertEquals("data", new String(file.array(), 36, 4, "US-ASCII"));
        // Data size is 0.5 s at 48000 Hz, 24000 frames, times 4 bytes per 16-bit stereo frame,
        // 96000.
        assertEquals(24000 * 4, file.getInt(40));
        // The file is exactly the 44-byte header plus the data, with nothing after it.
        assertEquals(44 + 24000 * 4, file.array().length);
    }

    @Test
    public void aFileThatCannotBeWrittenIsReported() throws Exception {
        Intent intent = toneIntent(1000, 1000, 0.1, 0);
        intent.putExtra("saveToFile", true);
        // A content Uri whose authority no provider serves, so opening it for output fails.
        intent.putExtra("uri", "content://com.example.nothing/tone.wav");
        PlayActivity activity = open(intent);

        runService();

        // Formatting with an empty detail leaves the message's fixed prefix, which both the toast
        // and the help label must start with.
        String error = activity.getString(R.string.errorCopyFromTempFile, "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error));
        assertTrue(activity.helpLabel.getText().toString().startsWith(error));
    }

    @Test
    public void stopEndsAToneThatWouldPlayForever() throws Exception {
        PlayActivity activity = open(toneIntent(440, 440, 3600000, 0));
        PlayService service = startService();
        // Waits until at least one second of stereo samples, 2 * 48000, has been written, so the
        // stop arrives mid-play.
        for (int i = 0; i < 2000 && written.samples().length < 2 * 48000; i++) {
            Thread.sleep(10);
        }
        assertTrue(PlayService.isPlaying);

        activity.findViewById(R.id.BtStop).performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.jm.android.frequencygenerator.action.STOP_PLAY", stop.getAction());
        // The stop intent from the button is delivered to the running service by hand, like the
        // start intent.
        service.onStartCommand(stop, 0, 2);

        waitForTheEnd();
        int played = written.samples().length;
        // Nothing more may be written 100 ms after the end, so the worker has really stopped
        // writing.
        Thread.sleep(100);
        assertEquals(played, written.samples().length);
    }

    @Test
    public void pauseMuteAndAnEnteredValueGoToTheService() throws Exception {
        PlayActivity activity = open(toneIntent(440, 440, 3600000, 0));
        // Discards the START_PLAY intent so the next poll returns the update the click sends.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        activity.findViewById(R.id.btPlay).performClick();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.jm.android.frequencygenerator.action.UPDATE_PLAY_PARAMS", update.getAction());
        // Clicking play on a tone that is playing sends a pause.
        assertTrue(update.getBooleanExtra("extra_is_paused", false));

        activity.findViewById(R.id.btVolumeLeftMute).performClick();
        update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Muting the left sends amplitude 0 for left and keeps the right at 1.0, the volumeRight
        // of 100.
        assertEquals(0.0, update.getDoubleExtra("extra_amplitude_left", -1), 0);
        assertEquals(1.0, update.getDoubleExtra("extra_amplitude_right", -1), 0);

        activity.findViewById(R.id.lbFrequency1Value).performClick();
        enter("523.25");
        assertEquals(523.25, activity.frequency1, 0);
        update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(523.25, update.getDoubleExtra("extra_frequency1", 0), 0);

        activity.findViewById(R.id.lbFrequency1Value).performClick();
        // A non-numeric entry leaves the previous 523.25 in place and shows the invalid-value
        // toast.
        enter("loud");
        assertEquals(523.25, activity.frequency1, 0);
        assertEquals(activity.getString(R.string.invalidValue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aToneKeepsItsPlayPauseButtonWhilePlayingAndAfterAStop() {
        PlayActivity activity = open(toneIntent(440, 440, 3600000, 0));
        assertTrue(activity.playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btPlay).getVisibility());

        activity.findViewById(R.id.BtStop).performClick();

        assertFalse(activity.playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btPlay).getVisibility());
    }

    @Test
    public void anEnteredValueOutOfRangeIsRefused() {
        PlayActivity activity = open(toneIntent(440, 440, 3600000, 0));

        activity.findViewById(R.id.lbPhaseRightValue).performClick();
        // 400 is above the 360 limit, so phaseRightDeg keeps its 0 and the range message is shown.
        enter("400");

        assertEquals(0.0, activity.phaseRightDeg, 0);
        assertEquals("Phase must be in the range [0 - 360]", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types into the newest alert dialog's EditText and presses OK, then idles so the dialog's
     * result is applied.
     */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveStoresTheSettingsAsASweepPreset() {
        PlayActivity activity = open(toneIntent(300, 900, 5, 0));

        // Called directly with a null view; the name dialog it opens is answered by enter.
        activity.btSave_Click(null);
        enter("my sweep");

        assertNotNull(activity.presetId);
        PresetRecord saved = new WaveDao(RuntimeEnvironment.getApplication(), 4).loadSweep(activity.presetId);
        assertTrue(saved.found);
        assertEquals("my sweep", saved.name);
        assertEquals(300.0, saved.startFrequency, 0);
        assertEquals(900.0, saved.endFrequency, 0);
        assertEquals(5.0, saved.duration, 0);
        assertEquals("none", saved.repeatType);
    }

    @Test
    public void aPresetListStartsThePlayerWithTheRowIdOnly() {
        WaveDao dao = new WaveDao(RuntimeEnvironment.getApplication(), 4);
        PresetRecord preset = new PresetRecord();
        preset.name = "listed";
        preset.waveformType = "square";
        preset.repeatType = "repeat";
        preset.startFrequency = 250;
        preset.endFrequency = 250;
        preset.duration = 2;
        preset.amWaveformType = "sine";
        preset.amWaveformType2 = "sine";
        preset.volumeLeft = 80;
        preset.volumeRight = 60;
        preset.createDate = java.sql.Timestamp.valueOf("2024-01-01 10:00:00");
        int id = dao.saveSweep(preset);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        // Only the row id and the save flag are passed; the frequency, repeat type, waveform and
        // volumes checked below must come from the stored preset.
        intent.putExtra("id", id);
        intent.putExtra("saveToFile", false);

        PlayActivity activity = open(intent);

        assertEquals(250.0, activity.frequency1, 0);
        // The stored repeat type "repeat" appears as 2.
        assertEquals(2, activity.repeatType);
        assertEquals(model.Waveform.square, activity.waveform);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(250.0, start.getDoubleExtra("extra_frequency1", 0), 0);
        // volumeLeft 80 reaches the service as amplitude 0.8.
        assertEquals(0.8, start.getDoubleExtra("extra_amplitude_left", 0), 1e-6);
    }

    @Test
    public void finishReturnsTheSettingsWithTheDurationUnderTime() {
        PlayActivity activity = open(toneIntent(440, 880, 20, 5));

        activity.finish();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The tone's duration comes back under the key time, not duration.
        assertEquals(20.0, result.getDoubleExtra("time", 0), 0);
        assertEquals(440.0, result.getDoubleExtra("startFrequency", 0), 0);
        assertEquals(880.0, result.getDoubleExtra("endFrequency", 0), 0);
        assertEquals(5.0, result.getDoubleExtra("frequencyDif", 0), 0);
    }
}
