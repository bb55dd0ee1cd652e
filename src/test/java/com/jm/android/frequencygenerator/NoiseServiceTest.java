/*
 * Runs NoiseService through one play cycle. A start intent puts it in the foreground with a
 * notification, and the recorded audio's channel ratio is checked. An update intent then reaches
 * the equalizer, and the notification's own stop action ends playback. The sample rate lives in a
 * static field of DeviceAudioTrack, so setUp sets it and tearDown restores it for later tests.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioTrack.class, NoiseActivityTest.DeviceEqualizer.class})
public class NoiseServiceTest {

    @Before
    public void setUp() {
        DeviceAudioTrack.sampleRate = 44100;
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.resetTest();
        DeviceAudioTrack.sampleRate = DeviceAudioTrack.DEFAULT_SAMPLE_RATE;
    }

    @Test
    public void startPlaysInTheForegroundUntilItsStopAction() throws Exception {
        NoiseService service = Robolectric.setupService(NoiseService.class);
        SampleRecorder recorder = new SampleRecorder(2 * 44100);
        ShadowAudioTrack.addAudioDataListener(recorder);

        Intent start = new Intent(service, NoiseService.class)
                .setAction("com.jm.android.frequencygenerator.action.START_NOISE")
                .putExtra("extra_play_time", 60.0)
                .putExtra("extra_alpha", 0.0f)
                .putExtra("extra_amplitude_left", 1.0)
                .putExtra("extra_amplitude_right", 0.5)
                .putExtra("extra_phase", -1.0);
        service.onStartCommand(start, 0, 1);
        assertTrue(NoiseService.isPlaying);
        ShadowService shadow = shadowOf(service);
        assertEquals(100, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(service.getString(R.string.generatingNoise), shadowOf(notification).getContentText().toString());
        assertEquals(service.getString(R.string.stop), notification.actions[0].title.toString());

        // Fails after 30 s if the worker never writes as much as the recorder was sized for.
        assertTrue(recorder.enough.await(30, TimeUnit.SECONDS));
        int checked = 0;
        for (short[] frame : recorder.frames()) {
            // Only loud left samples are compared, since a rounding error of 1 on a sample near
            // zero would swing the ratio far beyond the 0.002 tolerance.
            if (Math.abs(frame[0]) > 2000) {
                // Right is half of left and inverted, as amplitudes 1.0 and 0.5 with phase -1.0
                // should give: left 10000 means right -5000.
                assertEquals(-0.5, frame[1] / (double) frame[0], 0.002);
                checked++;
            }
        }
        assertTrue(checked > 1000);

        service.onStartCommand(new Intent("com.jm.android.frequencygenerator.action.UPDATE_NOISE_PARAMS")
                .putExtra("extra_bands_values", new short[]{-1500, 0, 0, 0, 0})
                .putExtra("extra_equalizer_on", true), 0, 2);
        assertEquals(-1500, service.equalizer.getBandLevel((short) 0));
        assertTrue(service.equalizer.getEnabled());

        // Read before the stop so the join below waits on the thread that was writing audio.
        Thread worker = service.thread;
        // Takes the intent saved in the notification's Stop action, so the test sends exactly what
        // that button would.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 3);
        assertFalse(NoiseService.isPlaying);
        worker.join(30000);
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
    }
}
