/*
 * Exercises the noise player in Robolectric with shadowed audio output and a five-band equalizer.
 * Tests set pro status in preferences, start the activity, move its seek bars and buttons, and
 * record the stereo samples the worker thread writes through ShadowAudioTrack listeners. Recorded
 * 16-bit frames are checked for colour by zero-crossing rate, for level by RMS, and for
 * per-channel gain and inversion by sample ratios. Playback always ends by a stop press, a timer,
 * a noisy broadcast or stopPlayback, followed by joining playThread and idling the main looper so
 * the UI updates the worker posts have run. The sample rate is a static on DeviceAudioTrack, so it
 * is set before and restored after every test.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.Html;
import android.media.audiofx.Equalizer;
import android.widget.EditText;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;

import app.core.ObjectHolder;
import app.model.NoisePresetRecord;
import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioTrack.class, NoiseActivityTest.DeviceEqualizer.class})
public class NoiseActivityTest {

    /** The device's equalizer: five flat bands of -15..15 dB (the shadow's defaults know only the band count). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Band centres in milliHertz, as Equalizer reports them; there are only five entries, so a
         * band index outside 0..4 would throw.
         */
        private static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // A duplicate is read so that setting native byte order leaves the caller's buffer
            // untouched. The parameter id is the first int; the band is the second int when the
            // buffer holds 8 bytes or more, else band 0.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            int id = p.getInt(0);
            int band = p.capacity() >= 8 ? p.getInt(4) : 0;
            // One 8-byte scratch buffer serves every case, and cases needing only 4 bytes copy
            // just its first four.
            ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
            switch (id) {
                case Equalizer.PARAM_BAND_LEVEL:
                    // Two zero bytes: every band starts flat at level 0.
                    return Optional.of(ByteBuffer.wrap(new byte[2]));
                case Equalizer.PARAM_LEVEL_RANGE:
                    // The range is two shorts, -1500 and 1500 millibels, that is -15..15 dB,
                    // packed into 4 bytes.
                    value.putShort((short) -1500).putShort((short) 1500);
                    return Optional.of(ByteBuffer.wrap(Arrays.copyOf(value.array(), 4)));
                case Equalizer.PARAM_CENTER_FREQ:
                    value.putInt(CENTRES[band]);
                    return Optional.of(ByteBuffer.wrap(Arrays.copyOf(value.array(), 4)));
                case Equalizer.PARAM_BAND_FREQ_RANGE:
                    // Each band spans half to double its centre; band 1, for example, reports
                    // 115000 to 460000.
                    value.putInt(CENTRES[band] / 2).putInt(CENTRES[band] * 2);
                    return Optional.of(ByteBuffer.wrap(value.array()));
                default:
                    // Any other parameter falls back to the shadow's own default.
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    /** The device's audio output, keeping each track's shadow so a test can see which tracks were released. */
    @Implements(AudioTrack.class)
    public static class KeptAudioTrack extends DeviceAudioTrack {
        /**
         * Static and only ever added to, so it spans tests; a test that reads it clears it first.
         */
        static final List<KeptAudioTrack> made = new ArrayList<>();
        @RealObject AudioTrack track;

        {
            // The instance initializer runs for every shadow Robolectric creates, so each
            // AudioTrack built is recorded here.
            made.add(this);
        }
    }

    @Before
    public void setUp() {
        // The frame counts below, such as 3 * 44100 for three seconds, are written against 44100
        // frames per second.
        DeviceAudioTrack.sampleRate = 44100;
    }

    @After
    public void tearDown() {
        // Clears the listeners and shadow state a test left behind, and puts the shared static
        // rate back to its default.
        ShadowAudioTrack.resetTest();
        DeviceAudioTrack.sampleRate = DeviceAudioTrack.DEFAULT_SAMPLE_RATE;
    }

    private static void setPro(boolean pro) {
        // commit writes synchronously, so the activity started next already reads the new
        // userIsPro flag.
        RuntimeEnvironment.getApplication().getSharedPreferences(ObjectHolder.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("userIsPro", pro).commit();
    }

    private static NoiseActivity start() {
        NoiseActivity activity = Robolectric.buildActivity(NoiseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Plays until the recorder holds its frames, then presses stop and waits for the worker to end. */
    private static SampleRecorder playAndStop(NoiseActivity activity, int frames) throws Exception {
        // Capacity is counted in shorts, two per stereo frame, so 44100 frames means 88200 samples
        // before enough is released.
        SampleRecorder recorder = new SampleRecorder(2 * frames);
        ShadowAudioTrack.addAudioDataListener(recorder);
        activity.findViewById(R.id.btPlay).performClick();
        assertTrue(activity.playing);
        assertTrue(recorder.enough.await(30, TimeUnit.SECONDS));
        // The second click on the same button stops playback. Joining the worker and then idling
        // the looper makes sure its last writes and posted UI updates are done before the listener
        // is removed.
        activity.findViewById(R.id.btPlay).performClick();
        activity.playThread.join(30000);
        ShadowLooper.idleMainLooper();
        ShadowAudioTrack.removeAudioDataListener(recorder);
        return recorder;
    }

    private static double zeroCrossingRate(short[] stereo, int from) {
        int frames = stereo.length / 2;
        // Counts sign changes on the left channel (stride 2, offset 0) from frame from onward and
        // divides by the number of adjacent pairs. White noise changes sign on about half of them,
        // giving roughly 0.5.
        return SampleRecorder.crossings(stereo, 2, 0, from, frames) / (double) (frames - from - 1);
    }

    private static double rms(short[] stereo, int from) {
        double sum = 0;
        // Left channel only, summed as double so squares of 16-bit samples cannot overflow.
        for (int i = from; i < stereo.length / 2; i++) sum += stereo[2 * i] * (double) stereo[2 * i];
        return Math.sqrt(sum / (stereo.length / 2 - from));
    }

    @Test
    public void opensWithTipsAndItsSavedState() {
        setPro(true);
        ActivityController<NoiseActivity> controller = Robolectric.buildActivity(NoiseActivity.class).setup();
        NoiseActivity activity = controller.get();
        // Six tips are loaded, and after four seconds of looper time the help text shows the first
        // tip as rendered from HTML.
        assertEquals(6, activity.tips.size());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(Html.fromHtml((String) activity.tips.get(0)).toString(), activity.helpText.getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekBarAlpha)).setProgress(15);
        ((SeekBar) activity.findViewById(R.id.seekBarVolumeLeft)).setProgress(30);
        // Tearing the activity down must persist the slider values, because the next start reads
        // them back.
        controller.pause().stop().destroy();

        NoiseActivity again = start();
        // Alpha progress 15 comes back as alpha 1.5 and left volume progress 30 as 30, and the tip
        // index has moved on to 1.
        assertEquals(1.5f, again.alpha, 0.001);
        assertEquals(30, again.leftVolume, 0);
        assertEquals(1, again.tipIndex);
    }

    @Test
    @Config(shadows = {KeptAudioTrack.class})
    public void creationReleasesTheEqualizerSessionTrack() {
        KeptAudioTrack.made.clear();
        start();
        // Starting creates exactly one AudioTrack, and it must already be in STATE_UNINITIALIZED
        // once creation is done.
        assertEquals(1, KeptAudioTrack.made.size());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, KeptAudioTrack.made.get(0).track.getState());
    }

    @Test
    public void whitePinkAndBrownNoiseTiltTheSpectrum() throws Exception {
        setPro(true);
        NoiseActivity activity = start();
        SeekBar alpha = activity.findViewById(R.id.seekBarAlpha);
        double[] rates = new double[3];
        for (int colour = 0; colour < 3; colour++) {
            // Progress 0, 10 and 20 give alpha 0, 1 and 2 by the tenths mapping checked above, for
            // white, pink and brown in turn.
            alpha.setProgress(colour * 10);
            short[] stereo = playAndStop(activity, 3 * 44100).samples();
            // The first two of the three recorded seconds are skipped, so only the steady part
            // after the fade-in is measured.
            int afterFadeIn = 2 * 44100;
            rates[colour] = zeroCrossingRate(stereo, afterFadeIn);
            // An RMS above 1000 keeps a silent output from passing the crossing checks.
            assertTrue("level " + colour, rms(stereo, afterFadeIn) > 1000);
            assertFalse(activity.playing);
        }
        // White noise crosses on about half the pairs, each colour step must at least halve the
        // rate, and brown ends below 0.02.
        assertEquals(0.5, rates[0], 0.05);
        assertTrue(rates[0] > 2 * rates[1]);
        assertTrue(rates[1] > 2 * rates[2]);
        assertTrue(rates[2] < 0.02);
    }

    @Test
    public void volumesAndInvertApplyPerChannel() throws Exception {
        setPro(true);
        NoiseActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.seekBarVolumeLeft)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.seekBarVolumeRight)).setProgress(50);
        activity.findViewById(R.id.btInvert).performClick();

        SampleRecorder recorder = playAndStop(activity, 44100);
        int checked = 0;
        for (short[] frame : recorder.frames()) {
            // Only frames whose left sample exceeds 2000 in magnitude are compared, so 16-bit
            // rounding cannot push the ratio past 0.002. The right channel, at half volume and
            // inverted, gives -0.5.
            if (Math.abs(frame[0]) > 2000) {
                assertEquals(-0.5, frame[1] / (double) frame[0], 0.002);
                checked++;
            }
        }
        assertTrue(checked > 1000);
    }

    @Test
    public void equalizerBandIsLoweredWhilePlaying() throws Exception {
        setPro(true);
        NoiseActivity activity = start();
        activity.findViewById(R.id.btEqualizer).performClick();
        assertTrue(activity.equalizerOn);
        assertTrue(activity.numberOfBands > 0);
        // 4096 frames are enough to prove the worker is writing before the band is moved.
        SampleRecorder recorder = new SampleRecorder(2 * 4096);
        ShadowAudioTrack.addAudioDataListener(recorder);
        activity.findViewById(R.id.btPlay).performClick();
        assertTrue(recorder.enough.await(30, TimeUnit.SECONDS));

        SeekBar band = (SeekBar) activity.equalizerSeekBars.get(0);
        // Progress 0 is the bottom of the band's range: the kept level and the live equalizer's
        // band 0 both read equalizerMinLevel * 100, and the effect stays enabled.
        band.setProgress(0);
        assertEquals(activity.equalizerMinLevel * 100, activity.equalizerLevels[0]);
        assertEquals(activity.equalizerMinLevel * 100, activity.equalizer.getBandLevel((short) 0));
        assertTrue(activity.equalizer.getEnabled());

        // Unplugged headphones stop the sound.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is handled on the main looper; once the worker has ended, the equalizer
        // has been released and set to null.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.playing);
        activity.playThread.join(30000);
        ShadowLooper.idleMainLooper();
        assertNull(activity.equalizer);
    }

    @Test
    public void timerEndsPlaybackAndClearsTheNotification() throws Exception {
        setPro(true);
        NoiseActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.seekBarTime)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.seekBarAlpha)).setProgress(10);
        // Time progress 0 is the shortest timer, 30 seconds, and alpha 10 picks pink, as the
        // notification text confirms.
        assertEquals(30.0, activity.timerSeconds, 0);
        SampleRecorder recorder = new SampleRecorder();
        ShadowAudioTrack.addAudioDataListener(recorder);

        activity.findViewById(R.id.btPlay).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(activity.notificationId);
        assertNotNull(notification);
        assertEquals("Generating Pink noise", shadowOf(notification).getContentText().toString());
        // The time bar is locked while playing and unlocked again when the timer ends playback.
        assertFalse(activity.timeSeekBar.isEnabled());

        // No stop is pressed: the 30 second timer alone must end the worker within the 60 seconds
        // waited.
        activity.playThread.join(60000);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.playing);
        assertTrue(activity.timeSeekBar.isEnabled());
        assertNull(shadowOf(manager).getNotification(activity.notificationId));
        short[] stereo = recorder.samples();
        int frames = stereo.length / 2;
        // The written length is at most 30 * 44100 = 1323000 frames and falls short by less than
        // one minBufferSize.
        assertTrue(frames <= 30 * 44100 && frames > 30 * 44100 - activity.minBufferSize);
        // The last left sample is under 200 in magnitude, so the output ends near silence.
        assertTrue(Math.abs(stereo[2 * (frames - 1)]) < 200);
    }

    @Test
    public void presetIsSavedListedAndLoaded() throws Exception {
        setPro(true);
        NoiseActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.seekBarAlpha)).setProgress(20);
        ((SeekBar) activity.findViewById(R.id.seekBarVolumeLeft)).setProgress(70);
        ((SeekBar) activity.findViewById(R.id.seekBarVolumeRight)).setProgress(40);
        activity.findViewById(R.id.btInvert).performClick();

        // Save As opens a name dialog, and its positive button stores the current settings and
        // sets presetId.
        shadowOf(activity).clickMenuItem(R.id.menuSaveAs);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Deep brown");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.presetId);
        NoisePresetRecord saved = new WaveDao(activity, 2).loadNoisePreset(activity.presetId);
        assertEquals("Deep brown", saved.name);
        // Alpha progress 20 is saved as colour 2.0, alongside the volumes and the inverted right
        // channel.
        assertEquals(2.0, saved.color, 0);
        assertEquals(70, saved.volumeLeft, 0);
        assertTrue(saved.invertTheRightChannelPolarity);

        Integer id = activity.presetId;
        // New resets the settings, so the values checked after loading can only have come from the
        // preset.
        shadowOf(activity).clickMenuItem(R.id.menuNew);
        assertEquals(0, activity.alpha, 0);
        shadowOf(activity).clickMenuItem(R.id.menuList);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NoisePresetListActivity.class.getName(), request.intent.getComponent().getClassName());

        // The list activity is built from the very intent the player sent, and its result is
        // handed back as if it had returned.
        NoisePresetListActivity list = Robolectric.buildActivity(NoisePresetListActivity.class, request.intent)
                .setup().get();
        int row = list.ids.indexOf(id);
        shadowOf(list.getListView()).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals(2.0f, activity.alpha, 0);
        assertEquals(40, activity.rightVolume, 0);
        assertTrue(activity.invertRightChannel);
        // Loading a preset from the list also starts playback, so the test stops it and joins the
        // worker to leave no thread running.
        assertTrue(activity.playing);
        activity.stopPlayback();
        activity.playThread.join(30000);
    }

    @Test
    public void settingAShortTimerKeepsTheFreePlay() throws Exception {
        setPro(false);
        NoiseActivity activity = start();
        SeekBar time = activity.findViewById(R.id.seekBarTime);
        time.setProgress(0);
        // onStopTrackingTouch is called directly because setProgress does not raise it; for a free
        // user a 30 second timer raises no dialog, neither here nor on play.
        activity.onStopTrackingTouch(time);
        assertNull(ShadowAlertDialog.getLatestDialog());

        activity.findViewById(R.id.btPlay).performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(activity.playing);
        activity.stopPlayback();
        activity.playThread.join(30000);
    }

    @Test
    public void freeUserIsOfferedTheRewardedAdForALongTimer() throws Exception {
        setPro(false);
        NoiseActivity activity = start();
        // A free user's activity already holds a rewarded ad after creation.
        assertNotNull(activity.rewardedAd);
        SeekBar time = activity.findViewById(R.id.seekBarTime);

        // Declining caps the timer to the free play time.
        time.setProgress(6);
        // Progress 6 asks for a long timer, which opens the reward dialog for a free user.
        activity.onStopTrackingTouch(time);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button sets the timer to playTimeNoReward and does not start playing.
        assertEquals(NoiseActivity.playTimeNoReward, activity.timerSeconds, 0);
        assertFalse(activity.playing);

        // Watching the ad earns a no-ads window; the next play shows the reward.
        time.setProgress(6);
        activity.onStopTrackingTouch(time);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the positive button the no-ads window is open, so the next play keeps the 600
        // second timer that progress 6 asked for and shows the reward message.
        assertFalse(activity.taggedDelegate.isNoAdsWindowOver());
        activity.findViewById(R.id.btPlay).performClick();
        assertTrue(activity.playing);
        assertEquals(600, activity.timerSeconds, 0);
        assertEquals(activity.getString(R.string.rewardEarned, activity.rewardCount), activity.helpText.getText().toString());
        activity.stopPlayback();
        activity.playThread.join(30000);
    }
}
