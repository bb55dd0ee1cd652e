/*
 * Robolectric tests that drive ToneActivity through its buttons, text fields, sliders, dialogs and
 * menu. They check the intents it starts for a result and how it takes back the results it
 * receives. Each test builds a fresh activity through start(), which keeps the controller so that
 * one test can take the first instance through pause, stop and destroy before building another.
 * The shadows registered with @Config replace the audio track. tearDown clears the shadow audio
 * listeners so a recorder from one test cannot keep collecting samples in the next. The request
 * codes used are 2 for the player, 3 for a new sound document and 4 for the preset list.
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
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import app.model.PresetRecord;
import app.storage.WaveDao;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioTrack.class)
public class ToneActivityTest {

    /**
     * Replaced on every start(), so after a second start() it refers to the newer activity only.
     */
    private ActivityController<ToneActivity> controller;

    private ToneActivity start() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click is performed.
        controller = Robolectric.buildActivity(ToneActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // ShadowAudioTrack listeners are static; without this reset the SampleRecorder added by
        // the preview test would stay registered.
        ShadowAudioTrack.resetTest();
    }

    @Test
    public void playOpensThePlayerWithTheToneAndTakesItsSettingsBack() {
        ToneActivity activity = start();
        // The mode button toggles sweep, so it is clicked only when sweep is off; either way sweep
        // is on before play, whatever state the activity starts in.
        if (!activity.sweep) {
            activity.findViewById(R.id.btMode).performClick();
        }
        activity.frequency1Edit.setText("440");
        activity.frequency2Edit.setText("880");

        activity.findViewById(R.id.btPlay).performClick();

        // This takes the request off the shadow's queue, so a later call returns the next request
        // or null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(2, started.requestCode);
        Intent intent = started.intent;
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(440.0, intent.getDoubleExtra("startFrequency", 0), 0);
        assertEquals(880.0, intent.getDoubleExtra("endFrequency", 0), 0);
        assertTrue(intent.getBooleanExtra("sweep", false));
        assertEquals(activity.duration, intent.getDoubleExtra("duration", -1), 0);

        // The reply imitates the player returning: equal start and end frequencies of 300 are
        // expected to leave sweep off and to show "300" in the field without a decimal part.
        Intent back = new Intent();
        back.putExtra("fileName", "mine");
        back.putExtra("time", 20.0);
        back.putExtra("startFrequency", 300.0);
        back.putExtra("endFrequency", 300.0);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, back);

        assertEquals(20.0, activity.duration, 0);
        assertEquals(300.0, activity.frequency1, 0);
        assertFalse(activity.sweep);
        assertEquals("300", activity.frequency1Edit.getText().toString());
        assertEquals(1, activity.playCount);
    }

    @Test
    public void aTypedFrequencyThatIsNotANumberIsRefused() {
        ToneActivity activity = start();
        // "4x0" cannot be parsed as a number, so play must start nothing and instead put an error
        // on the field.
        activity.frequency1Edit.setText("4x0");

        activity.findViewById(R.id.btPlay).performClick();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(activity.frequency1Edit.getError());
    }

    @Test
    public void enterInTheFrequencyFieldSetsTheSliderAndTheBand() {
        ToneActivity activity = start();
        activity.frequency1Edit.setText("100");
        // Enter commits the typed text: frequency1 becomes 100, and mapping the slider progress
        // back gives 100 within 1 Hz because the slider has a limited resolution.
        activity.frequency1Edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals(100.0, activity.frequency1, 0);
        assertEquals(100, activity.frequencyProgressToValue(activity.seekBarFrequency1.getProgress()), 1);

        SeekBar slider = activity.seekBarFrequency1;
        // onProgressChanged is called directly with fromUser true because setProgress alone
        // reports the change as not made by the user. frequencyToProgress and
        // frequencyProgressToValue are inverses only up to a slider step, hence the 10 Hz
        // tolerance at 1000 Hz.
        slider.setProgress(activity.frequencyToProgress(1000));
        activity.onProgressChanged(slider, slider.getProgress(), true);
        assertEquals(1000.0, activity.frequency1, 10);
        assertEquals("256 to 5000Hz - MIDRANGES", activity.statusView.getText().toString());
    }

    @Test
    public void releasingAFrequencySliderPlaysATwoSecondPreviewAtThatFrequency() throws Exception {
        ToneActivity activity = start();
        // Two seconds at 48000 samples a second is 96000 samples, the length of the preview being
        // tested.
        SampleRecorder recorder = new SampleRecorder(2 * 48000);
        ShadowAudioTrack.addAudioDataListener(recorder);
        SeekBar slider = activity.seekBarFrequency1;
        slider.setProgress(activity.frequencyToProgress(1000));
        activity.onProgressChanged(slider, slider.getProgress(), true);

        activity.onStopTrackingTouch(slider);

        // The preview plays off the test thread, so the test waits up to 20 s for the recorder to
        // report enough samples rather than reading them at once.
        assertTrue(recorder.enough.await(20, TimeUnit.SECONDS));
        // 1 s from the steady middle of the tone: about 2 zero crossings per cycle.
        double heard = SampleRecorder.crossings(recorder.samples(), 1, 0, 12000, 12000 + 48000 + 1) / 2.0;
        // Two checks: the sound matches previewFrequency within 3 Hz, and it matches the requested
        // 1000 Hz within 15 Hz, which allows for the slider step.
        assertEquals(activity.previewFrequency, heard, 3);
        assertEquals(1000, heard, 15);
    }

    @Test
    public void modeAndLoopButtonsCycle() {
        ToneActivity activity = start();
        boolean sweep = activity.sweep;
        activity.findViewById(R.id.btMode).performClick();
        assertEquals(!sweep, activity.sweep);
        // The end-frequency row is shown only in sweep mode and is otherwise GONE, not INVISIBLE.
        assertEquals(activity.sweep ? View.VISIBLE : View.GONE, activity.endFrequencyLayout.getVisibility());

        // A fresh activity starts at "wobble", and the loop button cycles wobble, none, repeat and
        // back to wobble.
        assertEquals("wobble", activity.repeatType);
        View loop = activity.findViewById(R.id.btLoopRepeat);
        loop.performClick();
        assertEquals("none", activity.repeatType);
        loop.performClick();
        assertEquals("repeat", activity.repeatType);
        loop.performClick();
        assertEquals("wobble", activity.repeatType);
    }

    @Test
    public void nextAndPreviousStepThroughTheExamplesAndStopAtTheEnds() {
        ToneActivity activity = start();
        int last = activity.frequencyItems.size() - 1;
        // A fresh activity points at the last example, so Next cannot advance and only shows the
        // end-of-playlist message.
        assertEquals(last, activity.frequencyIndex);

        activity.findViewById(R.id.btNext).performClick();
        assertEquals(last, activity.frequencyIndex);
        assertEquals(activity.getString(R.string.reachEndOfPlaylist), activity.statusView.getText().toString());

        activity.findViewById(R.id.btPrevious).performClick();
        assertEquals(last - 1, activity.frequencyIndex);
        assertEquals(activity.frequencyItems.get(last - 1).startFrequency, activity.frequency1, 0);
        // The names are numbered from one: index last - 1 is called exampleN formatted with last.
        assertEquals(activity.getString(R.string.exampleN, last), activity.fileName);

        // The index is forced to the first item so that Previous has nowhere to go and shows the
        // hint to press Next instead.
        activity.frequencyIndex = 0;
        activity.findViewById(R.id.btPrevious).performClick();
        assertEquals(0, activity.frequencyIndex);
        assertEquals(activity.getString(R.string.pressTheNextButton), activity.statusView.getText().toString());
    }

    @Test
    public void theTimeDialogRefusesATimeOutOfRangeAndTakesAValidOne() {
        ToneActivity activity = start();
        double before = activity.duration;

        activity.findViewById(R.id.TvTime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted by the button click before duration is read.
        ShadowLooper.idleMainLooper();
        assertEquals(before, activity.duration, 0);

        activity.findViewById(R.id.TvTime).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12.0, activity.duration, 0);
        // A whole number of seconds is shown without a decimal part, so 12.0 appears as "12 s".
        assertEquals("12 s", ((TextView) activity.findViewById(R.id.TvTime)).getText().toString());
    }

    @Test
    public void aPresetPickedFromTheListIsLoadedAndPlayed() {
        ToneActivity activity = start();
        PresetRecord preset = new PresetRecord();
        preset.name = "my preset";
        preset.waveformType = "square";
        preset.repeatType = "none";
        preset.startFrequency = 250;
        preset.endFrequency = 750;
        preset.duration = 3;
        preset.amWaveformType = "sine";
        preset.amWaveformType2 = "sine";
        preset.volumeLeft = 80;
        preset.volumeRight = 90;
        preset.createDate = new Timestamp(System.currentTimeMillis());
        // The preset is written straight to the table so that the list screen's returned id can
        // point at a real row.
        int id = new WaveDao(activity, 4).saveSweep(preset);

        activity.findViewById(R.id.btPresetList).performClick();
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TonePresetListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(4, list.requestCode);
        // The list screen returns the id as a long. Loading it must set fileName and at once start
        // the player with request code 2, carrying the preset's fields.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("id", (long) id));

        assertEquals("my preset", activity.fileName);
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, play.requestCode);
        assertEquals(250.0, play.intent.getDoubleExtra("startFrequency", 0), 0);
        assertEquals(750.0, play.intent.getDoubleExtra("endFrequency", 0), 0);
        assertEquals(3.0, play.intent.getDoubleExtra("duration", 0), 0);
        assertEquals("square", play.intent.getStringExtra("waveformType"));
        assertEquals(80f, play.intent.getFloatExtra("volumeLeft", 0), 0);

        activity.findViewById(R.id.btPresetList).performClick();
        list = shadowOf(activity).getNextStartedActivityForResult();
        // Id 999 is not stored, so the activity shows the load-error toast and starts no player.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("id", 999L));
        assertEquals(activity.getString(R.string.dbFileLoadError), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveAsSoundFileAsksForADocumentAndRendersToIt() {
        ToneActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuSaveAsSoundFile);

        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("audio/x-wav", create.intent.getType());
        // The suggested document title is the current fileName with ".wav" appended.
        assertEquals(activity.fileName + ".wav", create.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri document = Uri.parse("content://documents/tone.wav");
        // The chosen document URI is passed on to the player as a string, together with
        // saveToFile, instead of being written here.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));

        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, play.requestCode);
        assertTrue(play.intent.getBooleanExtra("saveToFile", false));
        assertEquals(document.toString(), play.intent.getStringExtra("uri"));
    }

    @Test
    public void aFreeUserIsOfferedTheRewardedAdAndItsRewardOpensANoAdsWindow() {
        ToneActivity activity = start();
        assertNotNull(activity.rewardedAd);
        View play = activity.findViewById(R.id.btPlay);
        // For a free user the first play goes straight to the player; the second shows the reward
        // question and starts nothing.
        play.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        play.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reward), shadowOf(question).getTitle().toString());

        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the reward grants 10 minutes: 10 × 60 × 1000 = 600000 ms is stored under
        // timeSpanToShowNoAds, and the status text shows 10.
        assertEquals(String.format(activity.getString(R.string.rewardEarned), 10), activity.statusView.getText().toString());
        assertEquals(10 * 60 * 1000L, activity.getSharedPreferences("FrequencyGeneratorPreferences", 0)
                .getLong("timeSpanToShowNoAds", 0));
        assertFalse(activity.adHelper.isNoAdsWindowOver());

        play.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        // While the no-ads window is open, the player is started with maxDuration equal to
        // ToneActivity.maxTime.
        assertEquals(ToneActivity.maxTime, started.intent.getDoubleExtra("maxDuration", 0), 0);
    }

    @Test
    public void withSpeechValuesOnASliderReleaseSpeaksTheFrequency() {
        // The preferences are written before start() so the activity reads them when it is
        // created; previewTone is off so that releasing the slider only speaks and plays no tone.
        RuntimeEnvironment.getApplication().getSharedPreferences("FrequencyGeneratorPreferences", 0).edit()
                .putBoolean("speechValues", true).putBoolean("previewTone", false).commit();
        ToneActivity activity = start();
        assertFalse(activity.speechEnabled);
        // the speech engine answers the app's TtsInitListener
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertTrue(activity.speechEnabled);

        SeekBar slider = activity.seekBarFrequency2;
        slider.setProgress(activity.frequencyToProgress(2000));
        activity.onProgressChanged(slider, slider.getProgress(), true);
        activity.onStopTrackingTouch(slider);

        // The expected text is built by string concatenation, so the spoken form is Java's default
        // string form of the slider value.
        assertEquals("" + activity.frequencyProgressToValue(slider.getProgress()),
                shadowOf(activity.textToSpeech).getLastSpokenText());
    }

    @Test
    public void theSettingsComeBackAfterTheScreenIsLeft() {
        ToneActivity activity = start();
        // One loop click moves wobble to none. Destroying the activity must persist the typed
        // text, repeat type and duration, so that the new instance shows "1234.5" exactly and
        // parses it to 1234.5.
        activity.findViewById(R.id.btLoopRepeat).performClick();
        activity.frequency1Edit.setText("1234.5");
        activity.setDuration(60, false);
        controller.pause().stop().destroy();

        ToneActivity again = start();
        assertEquals("1234.5", again.frequency1Edit.getText().toString());
        assertEquals(1234.5, again.frequency1, 0);
        assertEquals("none", again.repeatType);
        assertEquals(60.0, again.duration, 0);
    }
}
