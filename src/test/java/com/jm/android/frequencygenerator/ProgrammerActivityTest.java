/*
 * Tests ProgrammerActivity and ProgrammerService on programs written as text lines such as
 * tone(440,1,0,1,0,2), saved into the activity's preferences before it is built. Playback runs at
 * an 8 kHz device rate and AsyncTasks run inline. A listener keeps the left channel of everything
 * written to an AudioTrack, so frequencies are measured from zero crossings and silence from
 * peaks. Service tests create a track, copy the activity's parsed commands into the static
 * commandCache, then start, stop or restart the worker; the static track is cleared afterwards so
 * tests don't share it.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.audio.CommandItem;
import app.core.ObjectHolder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioTrack.class)
public class ProgrammerActivityTest {
    /** The device's audio output runs at 8 kHz. */
    static final int RATE = 8000;

    /** Left channel of every frame written to an AudioTrack. */
    final List<Short> played = new ArrayList<>();
    /**
     * Decodes little-endian 16-bit stereo: keeps the first short of each 4-byte frame, skips the
     * right one, and ignores a trailing partial frame.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 4) {
            played.add(b.getShort());
            b.getShort();
        }
    };

    @Before
    public void setUp() {
        DeviceAudioTrack.sampleRate = RATE;
        // Cleared because these static fields would otherwise carry over from an earlier test.
        App.leftChannel = null;
        App.rightChannel = null;
        // AsyncTasks run inline on the calling thread, so a click followed by one looper idle has
        // already finished rendering.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.resetTest();
        DeviceAudioTrack.sampleRate = DeviceAudioTrack.DEFAULT_SAMPLE_RATE;
        // The static track is dropped so the next service test creates its own.
        ProgrammerService.track = null;
    }

    /** Starts the screen on a saved program, with a 10 s track. */
    static ProgrammerActivity start(String code, boolean pro) {
        Context context = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are on disk before the activity reads them in
        // setup.
        context.getSharedPreferences(ObjectHolder.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("userIsPro", pro).commit();
        context.getSharedPreferences("ProgrammerActivity", Context.MODE_PRIVATE).edit()
                .putInt("startDuration", 10).putString("code", code).commit();
        ProgrammerActivity activity = Robolectric.buildActivity(ProgrammerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static final String ACTION = "com.jm.android.frequencygenerator.action.";

    /** A created service with a 70 s track, handed the program of a screen started on code. */
    static ProgrammerService serviceOn(String code) {
        ProgrammerActivity activity = start(code, true);
        ProgrammerService service = Robolectric.buildService(ProgrammerService.class).create().get();
        // Creates the track first; 70 s leaves room for the 61 s programs the stop tests use.
        service.onStartCommand(new Intent(ACTION + "ACTION_CREATE_TRACK").putExtra("extra_track_duration", 70d), 0, 1);
        // The program is handed over through this static field; a copy keeps later edits on the
        // screen out of it.
        ProgrammerService.commandCache = new ArrayList<>(activity.commands);
        return service;
    }

    /** Starts the service's program and returns its worker once the first command is being written. */
    static Thread startRendering(ProgrammerService service) throws InterruptedException {
        service.onStartCommand(new Intent(ACTION + "START_PROGRAMMER"), 0, 2);
        Thread worker = service.worker;
        // Polls each millisecond, up to 30000 times, until the track's lastIndex leaves 0, that is
        // until samples are being written.
        for (int ms = 0; ms < 30000 && ProgrammerService.track.lastIndex == 0; ms++) Thread.sleep(1);
        return worker;
    }

    int crossings(int from, int to) {
        int n = 0;
        // A sign change between neighbours counts once, with zero treated as non-negative, so 440
        // Hz for one second gives about 880.
        for (int i = from + 1; i < to; i++) if ((played.get(i - 1) < 0) != (played.get(i) < 0)) n++;
        return n;
    }

    int peak(List<Short> samples, int from, int to) {
        int max = 0;
        for (int i = from; i < to; i++) max = Math.max(max, Math.abs(samples.get(i)));
        return max;
    }

    @Test
    public void toneSilenceToneIsPlayedAtTheGivenFrequencies() {
        // One command per line: 1 s of 440 Hz, 1 s of silence, then 1 s of 880 Hz, as the asserts
        // below measure.
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\nsilence(1,1)\ntone(880,1,2,1,0,2)\n", true);
        assertEquals(3, activity.commands.size());
        activity.findViewById(R.id.btPlay).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.playing);
        assertTrue(activity.logView.getText().toString().contains("Play finished"));
        assertTrue(played.size() >= 3 * RATE);
        assertEquals(880, crossings(0, RATE), 4);
        // The silent second is checked 10 samples in from each edge so a tone's last or first
        // sample can't count.
        assertEquals(0, peak(played, RATE + 10, 2 * RATE - 10));
        assertEquals(1760, crossings(2 * RATE, 3 * RATE), 4);
        // Close to the 32767 limit of a 16-bit sample, so the tone plays at nearly full scale.
        assertTrue(peak(played, 0, RATE) > 30000);
    }

    @Test
    public void badValueBecomesZeroAndUnknownCommandIsDropped() {
        // abc can't be read as a number and becomes 0, and beep is not a known command, so it is
        // left out and logged.
        ProgrammerActivity activity = start("tone(abc,1,0,1,0,2)\nbeep(1,2)\n", true);
        assertEquals(1, activity.commands.size());
        assertEquals(0.0, activity.commands.get(0).params[0], 0);
        // Two children for one command, so the timeline holds one more view than there are
        // commands.
        assertEquals(2, activity.timeline.getChildCount());
        assertTrue(activity.logView.getText().toString().contains("Command: beep(1,2)"));
    }

    @Test
    public void fadeAndRepeatAreWrittenToTheChosenWavFile() throws Exception {
        ProgrammerActivity activity = start("tone(440,1,0,2,0,2)\nfadeOut(1,1,2)\nrepeat(2)\n", true);
        shadowOf(activity).clickMenuItem(R.id.menuSaveAsSoundFile);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("audio/x-wav", picker.intent.getType());
        // 3 is the request code the screen uses for the save-file picker.
        assertEquals(3, picker.requestCode);

        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.wav");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        ShadowLooper.idleMainLooper();

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file.array(), 0, 4, "US-ASCII"));
        assertEquals(RATE, file.getInt(24));
        // three passes of 2 s, stereo 16-bit
        assertEquals(3 * 2 * RATE * 4, file.getInt(40));
        List<Short> left = new ArrayList<>();
        // Left samples start after the 44-byte header and repeat every 4 bytes.
        for (int i = 44; i + 3 < file.capacity(); i += 4) left.add(file.getShort(i));
        int pass = 2 * RATE;
        for (int k = 0; k < 3; k++) {
            // Between 0.5 s and 1 s into each pass the tone is near full scale.
            int loud = peak(left, k * pass + RATE / 2, k * pass + RATE);
            assertTrue(loud > 30000);
            // In the pass's last tenth of a second, 1.9 s to 2 s, less than a twentieth of that
            // level remains; all three passes are checked, so the repeats carry the fade too.
            assertTrue(peak(left, k * pass + 19 * RATE / 10, (k + 1) * pass) < loud / 20);
        }
    }

    @Test
    public void wavFileThatCannotBeWrittenIsReportedAsAnError() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        shadowOf(activity).clickMenuItem(R.id.menuSaveAsSoundFile);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The missing subdirectory makes writing the WAV fail.
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/out.wav");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        ShadowLooper.idleMainLooper();

        // No file appears and the success message is never logged, only the copy error.
        assertFalse(wav.exists());
        String log = activity.logView.getText().toString();
        assertTrue(log.contains("Error copying the temporary file"));
        assertFalse(log.contains(activity.getString(R.string.audioFileCreated)));
    }

    @Test
    public void pickedCommandIsInsertedAfterAHiddenDefinition() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        shadowOf(activity).clickMenuItem(R.id.menuAddCommand);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 7 is the request code for picking a command.
        assertEquals(7, request.requestCode);

        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class, request.intent).setup().get();
        ListView list = picker.getListView();
        assertEquals(22, list.getAdapter().getCount());
        int row = 0;
        while (!picker.commandList.get(row).get("displayName").equals("Start loop")) row++;
        // A click on a row finishes the picker and returns the row's position.
        shadowOf(list).performItemClick(row);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(row, result.getIntExtra("position", -1));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Accepts the dialog that appears after the pick, keeping its values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Inserted at index 1, after the existing tone.
        CommandItem added = activity.commands.get(1);
        assertEquals("startLoop", added.name);
        // With nothing typed, the second parameter ends up 2.
        assertEquals(2.0, added.params[1], 0);
        assertEquals(3, activity.timeline.getChildCount());
    }

    @Test
    public void firstExampleOpensAndNextPreviousStepThroughTheExamples() {
        // An empty saved program makes the screen open the first example.
        ProgrammerActivity activity = start("", true);
        assertEquals("Example 1", activity.fileName);
        assertEquals(2, activity.commands.size());
        assertTrue(activity.descriptionView.getText().toString().startsWith("A 440 Hz tone"));
        activity.findViewById(R.id.btNext).performClick();
        assertEquals("Example 2", activity.fileName);
        assertEquals(4, activity.commands.size());
        activity.findViewById(R.id.btPrevious).performClick();
        // Two steps back from Example 2 stop at index 0 and show the start-of-list toast.
        activity.findViewById(R.id.btPrevious).performClick();
        assertEquals(0, activity.soundListIndex);
        assertEquals(activity.getString(R.string.reachStartOfList), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loopRendersItsBodyTheGivenNumberOfTimes() {
        ProgrammerActivity activity = start("startLoop(0,3)\ntone(440,1,0,0.5,0,2)\nendLoop()\n", true);
        activity.findViewById(R.id.btPlay).performClick();
        ShadowLooper.idleMainLooper();
        // Three passes of 0.5 s at 8000 Hz are 12000 samples, so the last written index is 11999.
        assertEquals(3 * RATE / 2 - 1, activity.soundBuffer.lastIndex);
        // 1.5 s of 440 Hz gives about 1320 sign changes.
        assertEquals(1320, crossings(0, 3 * RATE / 2), 8);
    }

    @Test
    public void endLoopWithoutStartLoopStopsTheRenderWithItsMessage() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\nendLoop()\n", true);
        activity.findViewById(R.id.btPlay).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.playing);
        assertTrue(activity.logView.getText().toString().contains(activity.getString(R.string.endLoopDoNotHaveStartLoop)));
        // Nothing reaches the AudioTrack: the error ends the run before playback.
        assertTrue(played.isEmpty());
    }

    @Test
    public void tappedBlockRefusesAValueAboveItsMaximum() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        // 30000 is over the frequency limit and is refused, keeping 440; 500 is then accepted.
        for (String typed : new String[]{"30000", "500"}) {
            activity.timeline.getChildAt(0).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.TbValue1)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(typed.equals("500") ? 500.0 : 440.0, activity.commands.get(0).params[0], 0);
        }
        assertTrue(activity.logView.getText().toString().contains("Frequency must be equal to or less than"));
    }

    @Test
    public void notesAreEditedAndHelpIsShown() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        activity.findViewById(R.id.tbDescription).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.TbInput)).setText("My notes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("My notes", activity.descriptionView.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menuHelp);
        assertEquals(activity.getString(R.string.programHelp), activity.descriptionView.getText().toString());
    }

    @Test
    public void blocksAreMovedDuplicatedAndDeleted() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\nsilence(1,1)\n", true);
        CommandItem tone = activity.commands.get(0);
        CommandItem silence = activity.commands.get(1);

        // The action is chosen by the item's title, and the item id names the block it applies to.
        activity.onContextItemSelected(new RoboMenuItem(tone.id).setTitle("Move down"));
        assertEquals(silence, activity.commands.get(0));
        activity.onContextItemSelected(new RoboMenuItem(silence.id).setTitle("Duplicate"));
        CommandItem copy = activity.commands.get(1);
        assertEquals("silence", copy.name);
        // The duplicate gets its own params array, so editing one block can't change the other.
        assertFalse(copy.params == silence.params);
        activity.onContextItemSelected(new RoboMenuItem(tone.id).setTitle("Delete"));
        assertEquals(2, activity.commands.size());
        assertEquals(3, activity.timeline.getChildCount());
        // Numbers are written back with a decimal point and a space after each comma.
        assertEquals("silence(1.0, 1.0)\nsilence(1.0, 1.0)\n", activity.serializeCommands());
    }

    @Test
    public void presetIsSavedAndLoadedBackFromTheList() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        activity.findViewById(R.id.btPresetSaveAs).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("My program");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.presetId);

        // New empties the program so the loaded preset is what refills it.
        shadowOf(activity).clickMenuItem(R.id.menuNew);
        assertEquals(0, activity.commands.size());
        activity.findViewById(R.id.btPresetList).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ProgrammerPresetListActivity list = Robolectric.buildActivity(ProgrammerPresetListActivity.class, request.intent)
                .setup().get();
        shadowOf(list.getListView()).performItemClick(0);
        // The list's result is handed back to the screen as an activity result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals("My program", activity.fileName);
        assertEquals(1, activity.commands.size());
        assertEquals(440.0, activity.commands.get(0).params[0], 0);
    }

    @Test
    public void freeUserIsOfferedTheRewardedAd() {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", false);
        // A free user gets a rewarded ad loaded, and play first shows an offer instead of playing.
        assertNotNull(activity.rewardedAd);
        activity.findViewById(R.id.btPlay).performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(activity.playing);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the offer opens a no-ads window, so the next play runs.
        assertFalse(activity.adPolicy.isNoAdsWindowOver());

        activity.findViewById(R.id.btPlay).performClick();
        ShadowLooper.idleMainLooper();
        // The program now plays: 880 sign changes in the first second, 440 Hz.
        assertEquals(880, crossings(0, RATE), 4);
    }

    @Test
    public void serviceRendersAndSavesTheHandedProgramThenStops() throws Exception {
        ProgrammerActivity activity = start("tone(440,1,0,1,0,2)\n", true);
        ServiceController<ProgrammerService> controller = Robolectric.buildService(ProgrammerService.class).create();
        ProgrammerService service = controller.get();
        service.onStartCommand(new Intent("com.jm.android.frequencygenerator.action.ACTION_CREATE_TRACK")
                .putExtra("extra_track_duration", 5d), 0, 1);
        ProgrammerService.commandCache = new ArrayList<>(activity.commands);
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "service.wav");
        service.onStartCommand(new Intent("com.jm.android.frequencygenerator.action.START_PROGRAMMER")
                .putExtra("extra_save_to_file", true).putExtra("extra_uri", Uri.fromFile(wav).toString()), 0, 2);
        // Waits up to 30 s for the worker to render, save and stop the service.
        service.worker.join(30000);
        ShadowLooper.idleMainLooper();

        assertEquals(880, crossings(0, RATE), 4);
        // Data size at offset 40 is one second of 16-bit stereo, 8000 × 4 bytes.
        assertEquals(RATE * 4, ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(i.getAction());
        // The service announces the finished track with a broadcast.
        assertTrue(sent.contains("com.jm.android.frequencygenerator.action.PROGRAMMER_TRACK_CREATED"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ProgrammerService.running);
        // Cleared here too, since the service left its track in the static field.
        ProgrammerService.track = null;
    }

    @Test
    public void stopWhileTheServiceRendersEndsTheRunWithinABlock() throws Exception {
        ProgrammerService service = serviceOn("tone(440,1,0,60,0,2)\ntone(880,1,60,1,0,2)\n");
        Thread worker = startRendering(service);
        // Sent while the 60 s first command is still being written.
        service.onStartCommand(new Intent(ACTION + "STOP_PROGRAMMER"), 0, 3);
        worker.join(30000);
        ShadowLooper.idleMainLooper();

        // Under a second of left samples, not the 61 s program, reached the AudioTrack.
        assertTrue(played.size() < RATE);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStartedAgainWhileRenderingCanStillBeStopped() throws Exception {
        ProgrammerService service = serviceOn("tone(440,1,0,60,0,2)\ntone(880,1,60,1,0,2)\n");
        Thread first = startRendering(service);
        // A second start while the first worker is writing replaces service.worker; the first is
        // joined before the stop is sent.
        service.onStartCommand(new Intent(ACTION + "START_PROGRAMMER"), 0, 3);
        Thread second = service.worker;
        first.join(30000);
        service.onStartCommand(new Intent(ACTION + "STOP_PROGRAMMER"), 0, 4);
        second.join(30000);
        ShadowLooper.idleMainLooper();

        // Neither worker played two seconds, and the stop still reached the second run.
        assertTrue(played.size() < 2 * RATE);
        assertFalse(ProgrammerService.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
