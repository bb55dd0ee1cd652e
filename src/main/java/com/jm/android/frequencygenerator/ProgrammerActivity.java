/*
 * Lets the user build a program of sound commands, shows it as a timeline of colored bars, renders
 * it into the shared App.leftChannel and App.rightChannel float arrays, and plays it or saves it
 * as a preset or WAV file. Command definitions read from a JSON asset in onCreate drive parsing,
 * parameter validation, the parameter dialog and the timeline layout. The commands list is the
 * shared state: menus, dialogs and the context menu edit it, and refreshTimeline rebuilds every
 * row after each change. startPlayback runs a ProgrammerTask on soundBuffer, and the static
 * generateSamples and playTrack take the activity as their first argument to render and stream the
 * program. onStop writes the program as text to the activity preferences and onCreate reads it
 * back.
 */
package com.jm.android.frequencygenerator;

import adrequest.AdRequestData;
import app.noise.NoiseGenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import app.tasks.TimelineRefreshRunnable;
import androidx.core.content.FileProvider;

import app.audio.CommandItem;
import app.audio.EditTextDialogListener;
import app.audio.ProgrammerTask;
import app.audio.ProgrammingDialogListener;
import app.audio.RewardAdDialogListener;
import app.audio.RewardedAdCallback;
import app.audio.SampleBuffer;
import app.audio.ToneButtonListener;
import app.core.ObjectHolder;
import app.storage.WaveDao;

import com.google.android.gms.internal.ads.im;
import com.google.android.gms.internal.ads.sr;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import dialogs.CancelListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import app.model.Preset;

import ordinals.ModeUtils;

import app.ui.ErrorNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AnimationSet;
import app.format.NumberFormats;

import webview.TaggedDelegate;

public class ProgrammerActivity extends Activity{
	/**
	 * Built in onCreate from this activity; it supplies the text-animation, premium and
	 * session-count settings and receives the playing state and the session play count.
	 */
	public ObjectHolder                                   objectHolder;
	/**
	 * Read from objectHolder in onCreate; when true, btPlay_Click skips the ad gating and
	 * showSaveAsDialog skips the free-version row limit.
	 */
	public boolean                                        premiumUnlocked         = false;
	public boolean                                        animationsEnabled       = true;
	/**
	 * Loaded from an integer resource in onCreate; startPlayback takes one credit per run and
	 * stops taking at zero.
	 */
	public int                                            interstitialCredits;
	public TaggedDelegate                                 adPolicy;
	public im                                             interstitialAd;
	public sr                                             rewardedAd;
	public boolean                                        playing                 = false;
	/**
	 * Static, so it is shared by every instance; loaded from a resource in onCreate, used as the
	 * count in the reward question and as the playback cap in seconds when no rewarded ad is
	 * loaded.
	 */
	public static int                                     playTimeNoReward;
	/**
	 * Seconds within a pass after which playTrack stops streaming; starts at the infinityTime
	 * resource, and btPlay_Click lowers it to playTimeNoReward for capped free plays.
	 */
	public double                                         infinityTime;
	/**
	 * Rate used to open the AudioTrack; startPlayback resets it to nativeSampleRate, and a
	 * samplerate command can overwrite it during rendering without changing the rate the samples
	 * were computed at.
	 */
	public int                                            sampleRate;
	/**
	 * Output rate reported by the platform for the music stream, read once in onCreate.
	 */
	public int                                            nativeSampleRate;
	/**
	 * Minimum AudioTrack buffer in bytes for stereo 16-bit output; playTrack halves it to get the
	 * count of 16-bit values sent per write.
	 */
	public int                                            bufferSize;
	/**
	 * Index of the innermost open startloop while refreshTimeline walks the commands; -1 when none
	 * is open.
	 */
	public int                                            loopDepth;
	public double                                         loopStartOffset;
	public double[]                                       loopStartTimes;
	/**
	 * Holds the previous and next title animations that loadExample plays on the file name label.
	 */
	public AnimationSet                                   animationSet;
	/**
	 * Render length in seconds kept in preferences; onStop cuts it by 60 after a buffer overflow,
	 * never below minDuration, so 900 becomes 840 on the next launch.
	 */
	public int                                            startDuration;
	public final int                                      minDuration             = 360;
	public final int                                      defaultDuration         = 900;
	/**
	 * Created in onCreate for maxDuration seconds at the native rate; generateSamples moves its
	 * writePos and lastIndex.
	 */
	public SampleBuffer                                   soundBuffer;
	public ProgrammerTask                                 playTask;
	/**
	 * Position in examples shown by btNext_Click and btPrevious_Click; reset to 0 in onCreate when
	 * the saved index is past the end of the list.
	 */
	public int                                            soundListIndex          = 0;
	/**
	 * Set by a repeat command during generateSamples; playTrack streams the rendered buffer
	 * repeatCount + 1 times.
	 */
	public int                                            repeatCount             = 0;
	public Resources                                      resources;
	public Context                                        appContext;
	/**
	 * Longest program in seconds, copied from startDuration; zero blocks startPlayback, and
	 * definition maxima of 3600 are replaced by it in validation and in dialog labels.
	 */
	public double                                         maxDuration;
	public WaveDao                                        presetDatabase;
	/**
	 * Row id of the loaded preset; null means unsaved, and it is stored as 0 in preferences
	 * because getInt cannot hold null.
	 */
	public Integer                                        presetId                = null;
	/**
	 * Last status or error text; playTrack also returns the error it stores here.
	 */
	public String                                         statusMessage           = "";
	/**
	 * Name shown by updateFileTitle and offered as the WAV title with .wav appended.
	 */
	public String                                         fileName                = "";
	/**
	 * Prints tenths with an "s " suffix; onCreate sets FLOOR rounding, so 2.39 prints as "2.3s ".
	 */
	public final DecimalFormat                            decimalFormat           = new DecimalFormat("0.0s ");
	/**
	 * Array from the JSON language asset; entries carry name, displayName, color and parameters,
	 * and optionally symbol, isUnique, isLast and isVisible, and are looked up by name through
	 * findCommandDefinition.
	 */
	public JSONArray                                      commandDefinitions;
	/**
	 * One program per line from the examples asset, commands separated by ';'; lines starting with
	 * "--" are skipped when loading.
	 */
	public final ArrayList<String>                        examples                = new ArrayList<String>();
	/**
	 * Names of all definitions in asset order, filled in onCreate.
	 */
	public final ArrayList<String>                        commandNames            = new ArrayList<String>();
	/**
	 * Preset buttons may be missing from the layout; onCreate then puts detached ImageButtons here
	 * so later calls need no null checks.
	 */
	public ImageButton                                    playButton, nextButton, previousButton, presetNewButton, presetSaveButton, presetSaveAsButton,
														  presetSaveAsAudioButton, presetListButton,
														  presetToggleButton;
	public TextView                                       descriptionView, logView, fileNameLabel;
	/**
	 * Path of the last written WAV file; tbLog_click opens it, and startPlayback clears it.
	 */
	public String                                         lastWavPath             = "";
	/**
	 * Set by saveAsAudioFile just before startPlayback; stopPlayback clears it.
	 */
	public boolean                                        saveAsAudioPending      = false;
	public FirebaseAnalytics                              analytics;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 */
	public final Handler                                  handler                 = new Handler();
	/**
	 * The program in execution order; generateSamples renders it, refreshTimeline draws it and
	 * serializeCommands saves it.
	 */
	public final ArrayList<CommandItem>                   commands                = new ArrayList<CommandItem>();
	public LinearLayout                                   timeline;
	/**
	 * Latest end time in seconds among the commands, found in the first pass of refreshTimeline
	 * and used to scale the bars.
	 */
	public double                                         totalDuration           = 0;
	/**
	 * Pixel width for the bars: screen width minus three small paddings, then 59% of that in
	 * landscape.
	 */
	public int                                            timelineWidth;
	/**
	 * Seconds of rendered audio, (lastIndex + 1) / sampleRate, set at the end of each
	 * generateSamples.
	 */
	public double                                         timelineScale           = 1;
	public MenuItem                                       saveMenuItem;
	public Uri                                            wavUri                  = null;
	public final short                                    stereoChannels          = 2;
	public int                                            renderCount             = 0;

	/**
	 * False between onPause and onResume.
	 */
	public boolean                                        resumed                 = true;
	/**
	 * True when onCreate got a saved-state bundle; then no example is loaded and resumeRunnable is
	 * not posted.
	 */
	public boolean                                        restoringState          = false;
	/**
	 * Makes onResume post resumeRunnable only once per activity instance.
	 */
	public boolean                                        firstResume             = true;

	/**
	 * Play count for the session, restored from the preferences held by objectHolder and saved
	 * back in onPause.
	 */
	public int    sessionPlayCount = 0;
	/**
	 * Set when a command is added from the command picker result.
	 */
	public boolean                                        addingFromLanguagePicker         = false;
	/**
	 * Ids generated once per instance for the two hidden views in the last timeline row.
	 */
	public final int leftBarViewId = View.generateViewId();
	public final int rightBarViewId = View.generateViewId();
	public int pendingIndex;
	public long                  lastPlayTime       = 0;
	/**
	 * Set when a preset is picked from the list while playing; that path calls stopPlayback
	 * instead of loadPreset.
	 */
	public boolean                                        stopPending             = false;
	public boolean                                        menuCreated             = false;
	/**
	 * Whether the preset buttons are expanded; flipped by the toggle button, saved in onStop and
	 * cleared when the options menu is created.
	 */
	public boolean                                        presetButtonsVisible    = false;
	public String                                         description             = "";
	/**
	 * Start of the enclosing loop in seconds, added to later Start times while refreshTimeline
	 * lays out the bars.
	 */
	public double                                         startTimeOffset         = 0;
	/**
	 * List index where addCommand inserts; the add-command menu sets it to the end, Duplicate and
	 * Insert new block after set it to the position after the chosen block.
	 */
	public int                                            insertPosition          = 0;
	public boolean                                        canPlay                 = true;
	/**
	 * Plays left before the ad gating applies; btPlay_Click spends one per play.
	 */
	public int                                            freePlaysLeft           = 0;
	/**
	 * When 3, btPlay_Click does not apply the playTimeNoReward cap while no rewarded ad is loaded.
	 */
	public int                                            selectedIndex           = -1;

	/**
	 * Posted 200 ms after the first fresh onResume and removed in onStop so it cannot run on a
	 * stopped activity.
	 */
	public final TimelineRefreshRunnable resumeRunnable = new TimelineRefreshRunnable(27, this);

	/**
	 * Puts the play, next and previous buttons back to their idle look and returns orientation to
	 * the user's choice, undoing the lock set in startPlayback.
	 */
	public static void resetPlayControls(ProgrammerActivity activity) {
		activity.playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
		activity.nextButton.setEnabled(true);
		activity.nextButton.setImageResource(R.drawable.ic_action_next);
		activity.previousButton.setEnabled(true);
		activity.previousButton.setImageResource(R.drawable.ic_action_previous);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Renders commands in list order into App.leftChannel and App.rightChannel. Each ranged
	 * command turns seconds into inclusive sample indexes offset by soundBuffer.writePos: at 44100
	 * Hz, start 1.0 and duration 0.5 with writePos 0 give indexes 44100 to 66149, 22050 samples.
	 * Channel 0 writes left, 1 right, 2 both; other values write nothing. Generators add to what
	 * is there, while am, pwm, fades and wavevolume scale existing samples, so they must follow
	 * the commands they shape. Throws Error on an empty program, a range past the arrays, or an
	 * endloop without startloop.
	 */
	public static void generateSamples(ProgrammerActivity activity, SampleBuffer soundBuffer) {
		int sampleRate = soundBuffer.sampleRate;
		Resources resources = soundBuffer.resources;
		double startFrequency;
		double endFrequency;
		double amplitude;
		// Cleared before walking so a repeat removed since the last render does not carry over.
		activity.repeatCount = 0;
		// Stack of open loops, up to 10 deep: the list index of each startloop and its remaining
		// passes; depth -1 means no loop is open.
		int[] startLoopIndex   = new int[10];
		int[] startLoopRepeats = new int[10];
		int depth   = -1;
		if (activity.commands.size() == 0) {
			throw new Error(activity.resources.getString(R.string.noCommand));
		}
		// Rendering starts at sample 0; startloop and endloop move this offset later.
		soundBuffer.writePos = 0;
		for (int i = 0; i < activity.commands.size(); i++) {
			CommandItem cmd = activity.commands.get(i);
			// Lowercased, so names match whatever case the program text used; names with no case
			// here are skipped silently.
			switch (cmd.name.toLowerCase()) {
				case "tone":
					// The six tone parameters go to SampleBuffer.addTone in definition order.
					soundBuffer.addTone(cmd.params[0], cmd.params[1], cmd.params[2], cmd.params[3], cmd.params[4], cmd.params[5]);
					break;
				case "sweep":
					startFrequency = cmd.params[0];
					endFrequency = cmd.params[1];
					amplitude = cmd.params[2];
					double startTime = cmd.params[3];
					double duration = cmd.params[4];
					double channel = cmd.params[5];
					// Linear sweep by phase accumulation: each sample advances theta by 2π/rate
					// times the current frequency, and the frequency grows by (end − start) /
					// totalSamples, so 100 to 200 Hz over 1 s at 44100 Hz rises about 0.00227 Hz
					// per sample and ends near 200 Hz. Accumulating phase keeps the wave
					// continuous while the frequency changes.
					double totalSamples = duration * sampleRate;
					int startIndex = (int)(startTime * sampleRate) + soundBuffer.writePos;
					int endIndex = (int)((startTime + duration) * sampleRate) - 1 + soundBuffer.writePos;
					// Every ranged command checks its last index against the shared arrays before
					// writing and throws if it would run past them.
					if (endIndex > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					// lastIndex only moves forward, so a short command after a long one keeps the
					// longer end.
					if (endIndex > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex;
					}
					double frequencyStep = (endFrequency - startFrequency) / totalSamples;
					double angleIncrement = 2.0 * Math.PI / (double)sampleRate;
					double theta = 0;
					for (int sampleIndex = startIndex; sampleIndex <= endIndex; sampleIndex++) {
						double value = amplitude * Math.sin(theta);
						theta += angleIncrement * startFrequency;
						startFrequency += frequencyStep;
						if (channel == 0 || channel == 2) App.leftChannel[sampleIndex] += (float)value;
						if (channel == 1 || channel == 2) App.rightChannel[sampleIndex] += (float)value;
					}
					break;
				// Multiplies what is already in the range by a sine at the given frequency, so the
				// sign flips every half period and silent input stays silent.
				case "am":
					endFrequency = cmd.params[0];
					double start = cmd.params[1];
					double len = cmd.params[2];
					double amChannel = cmd.params[3];

					int begin = (int)(start * sampleRate) + soundBuffer.writePos;
					int end = (int)((start + len) * sampleRate) - 1 + soundBuffer.writePos;
					if (end > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (end > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = end;
					}
					double t = 0;
					double step = 2.0 * Math.PI / (double)sampleRate * endFrequency;

					for (int j = begin; j <= end; j++) {
						double value = Math.sin(t);
						t += step;
						if (amChannel == 0 || amChannel == 2) App.leftChannel[j] *= (float)value;
						if (amChannel == 1 || amChannel == 2) App.rightChannel[j] *= (float)value;
					}
					break;
				// The sign of a sine at the same phase picks +level or −level, so level 0.5 gives
				// +0.5 for the first half of each period and −0.5 for the second.
				case "square":
					endFrequency = cmd.params[0];
					double level = cmd.params[1];
					double start2 = cmd.params[2];
					double duration2 = cmd.params[3];
					double channel2 = cmd.params[4];
					int startIndex2 = (int)(start2 * sampleRate) + soundBuffer.writePos;
					int endIndex2 = (int)((start2 + duration2) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex2 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex2 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex2;
					}
					double step2 = 2.0 * Math.PI / (double)sampleRate * endFrequency;
					double angle = 0;
					for (int k = startIndex2; k <= endIndex2; k++) {
						double value = level;
						if (Math.sin(angle) < 0) value = -value;
						angle += step2;
						if (channel2 == 0 || channel2 == 2) App.leftChannel[k] += (float)value;
						if (channel2 == 1 || channel2 == 2) App.rightChannel[k] += (float)value;
					}
					break;
				// (2/π)·asin(sin θ) turns the sine's phase into a triangle between −1 and 1: θ =
				// π/2 gives 1 and θ = π gives 0, then scaled by level.
				case "triangle":
					endFrequency = cmd.params[0];
					level = cmd.params[1];
					double start3 = cmd.params[2];
					double duration3 = cmd.params[3];
					double channel3 = cmd.params[4];
					int startIndex3 = (int)(start3 * sampleRate) + soundBuffer.writePos;
					int endIndex3 = (int)((start3 + duration3) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex3 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex3 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex3;
					}
					double step3 = 2.0 * Math.PI / (double)sampleRate * endFrequency;
					double theta2 = 0;
					for (int m = startIndex3; m <= endIndex3; m++) {
						double value = (2 / Math.PI) * Math.asin(Math.sin(theta2)) * level;
						theta2 += step3;
						if (channel3 == 0 || channel3 == 2) App.leftChannel[m] += (float)value;
						if (channel3 == 1 || channel3 == 2) App.rightChannel[m] += (float)value;
					}
					break;
				// Takes the phase's fraction of a full turn and maps [0, 1) to [−1, 1): θ = π
				// gives fraction 0.5 and value 0, and θ just below 2π gives nearly +1, then scaled
				// by level.
				case "sawtooth":
					startFrequency = cmd.params[0];
					level = cmd.params[1];
					double sawStart = cmd.params[2];
					double sawDuration = cmd.params[3];
					double channel4 = cmd.params[4];
					int startIndex4 = (int)(sawStart * sampleRate) + soundBuffer.writePos;
					int endIndex4 = (int)((sawStart + sawDuration) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex4 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex4 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex4;
					}
					double step4 = 2.0 * Math.PI / (double)sampleRate * startFrequency;
					double theta3 = 0;
					for (int n = startIndex4; n <= endIndex4; n++) {
						double t3 = theta3 / (2 * Math.PI);
						double value = ((t3 - Math.floor(t3)) * 2 - 1) * level;
						theta3 += step4;
						if (channel4 == 0 || channel4 == 2) App.leftChannel[n] += (float)value;
						if (channel4 == 1 || channel4 == 2) App.rightChannel[n] += (float)value;
					}
					break;
				// Same phase-accumulating sweep as sweep, feeding the sawtooth formula instead of
				// a sine.
				case "sawtoothsweep":
					startFrequency = cmd.params[0];
					endFrequency = cmd.params[1];
					level = cmd.params[2];
					double start4 = cmd.params[3];
					double duration4 = cmd.params[4];
					double channel5 = cmd.params[5];
					double totalSamples5 = duration4 * sampleRate;
					int startIndex5 = (int)(start4 * sampleRate) + soundBuffer.writePos;
					int endIndex5 = (int)((start4 + duration4) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex5 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex5 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex5;
					}
					double frequencyStep5 = (endFrequency - startFrequency) / totalSamples5;
					double angleIncrement2 = 2.0 * Math.PI / (double)sampleRate;
					double theta4 = 0;
					for (int p = startIndex5; p <= endIndex5; p++) {
						double t4 = theta4 / (2 * Math.PI);
						double value = ((t4 - Math.floor(t4)) * 2 - 1) * level;
						theta4 += angleIncrement2 * startFrequency;
						startFrequency += frequencyStep5;
						if (channel5 == 0 || channel5 == 2) App.leftChannel[p] += (float)value;
						if (channel5 == 1 || channel5 == 2) App.rightChannel[p] += (float)value;
					}
					break;
				// The sweep's phase accumulation combined with the square's sign test.
				case "squaresweep":
					startFrequency = cmd.params[0];
					endFrequency = cmd.params[1];
					level = cmd.params[2];
					double start5 = cmd.params[3];
					double duration5 = cmd.params[4];
					double channel6 = cmd.params[5];
					double totalSamples6 = duration5 * sampleRate;
					int startIndex6 = (int)(start5 * sampleRate) + soundBuffer.writePos;
					int endIndex6 = (int)((start5 + duration5) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex6 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex6 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex6;
					}
					double frequencyStep6 = (endFrequency - startFrequency) / totalSamples6;
					double angleIncrement3 = 2.0 * Math.PI / (double)sampleRate;
					double theta5 = 0;
					for (int q = startIndex6; q <= endIndex6; q++) {
						double value = level;
						if (Math.sin(theta5) < 0) value = -value;
						theta5 += angleIncrement3 * startFrequency;
						startFrequency += frequencyStep6;
						if (channel6 == 0 || channel6 == 2) App.leftChannel[q] += (float)value;
						if (channel6 == 1 || channel6 == 2) App.rightChannel[q] += (float)value;
					}
					break;
				// The sweep's phase accumulation combined with the triangle's asin(sin θ) shape.
				case "trianglesweep":
					startFrequency = cmd.params[0];
					endFrequency = cmd.params[1];
					level = cmd.params[2];
					double start6 = cmd.params[3];
					double duration6 = cmd.params[4];
					double channel7 = cmd.params[5];
					double totalSamples7 = duration6 * sampleRate;
					int startIndex7 = (int)(start6 * sampleRate) + soundBuffer.writePos;
					int endIndex7 = (int)((start6 + duration6) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex7 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex7 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex7;
					}
					double frequencyStep7 = (endFrequency - startFrequency) / totalSamples7;
					double angleIncrement4 = 2.0 * Math.PI / (double)sampleRate;
					double theta6 = 0;
					for (int r = startIndex7; r <= endIndex7; r++) {
						double value = (2 / Math.PI) * Math.asin(Math.sin(theta6)) * level;
						theta6 += angleIncrement4 * startFrequency;
						startFrequency += frequencyStep7;
						if (channel7 == 0 || channel7 == 2) App.leftChannel[r] += (float)value;
						if (channel7 == 1 || channel7 == 2) App.rightChannel[r] += (float)value;
					}
					break;
				// Indexes are first taken relative to writePos and it is added at each use, which
				// covers the same range as the other commands. The first parameter goes to
				// NoiseGenerator and the second scales each sample.
				case "noise":
					double alpha8 = cmd.params[0];
					double amplitude8 = cmd.params[1];
					double start8 = cmd.params[2];
					double duration8 = cmd.params[3];
					double channel8 = cmd.params[4];
					int startIndex8 = (int)(start8 * sampleRate);
					int endIndex8 = (int)((start8 + duration8) * sampleRate) - 1;
					if ((endIndex8 + soundBuffer.writePos) > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex8 + soundBuffer.writePos > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex8 + soundBuffer.writePos;
					}

					int noiseIndex = soundBuffer.writePos + startIndex8;
					NoiseGenerator noise = new NoiseGenerator(alpha8);
					for (; noiseIndex <= endIndex8 + soundBuffer.writePos; noiseIndex++) {
						double value = amplitude8 * noise.nextSample();
						if (channel8 == 0 || channel8 == 2) App.leftChannel[noiseIndex] += (float)value;
						if (channel8 == 1 || channel8 == 2) App.rightChannel[noiseIndex] += (float)value;
					}
					break;
				// A random walk: each sample moves by a uniform step within ±step/2 and is clamped
				// to [−1, 1]. The Random is unseeded, so each render differs.
				case "brownnoise":
					double step9 = cmd.params[0];
					double start9 = cmd.params[1];
					double duration9 = cmd.params[2];
					double channel9 = cmd.params[3];
					int startIndex9 = (int)(start9 * sampleRate);
					int endIndex9 = (int)((start9 + duration9) * sampleRate) - 1;
					if ((endIndex9 + soundBuffer.writePos) > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex9 + soundBuffer.writePos > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex9 + soundBuffer.writePos;
					}

					int brownIndex = soundBuffer.writePos + startIndex9;
					Random rnd = new Random();
					double old = 0;
					for (; brownIndex <= endIndex9 + soundBuffer.writePos; brownIndex++) {
						old += (rnd.nextDouble() - 0.5) * step9;
						if (old > 1) old = 1;
						else if (old < -1) old = -1;
						double value = old;
						if (channel9 == 0 || channel9 == 2) App.leftChannel[brownIndex] += (float)value;
						if (channel9 == 1 || channel9 == 2) App.rightChannel[brownIndex] += (float)value;
					}
					break;
				// Equal-tempered pitch with note 69 at 440 Hz, f = 440·2^((n − 69)/12): note 81
				// gives 880 Hz and note 60 about 261.6 Hz. The tone is added with 0 as its fifth
				// value.
				case "midi":
					int midiNote = (int)cmd.params[0];
					double volume10 = cmd.params[1];
					double start10 = cmd.params[2];
					double duration10 = cmd.params[3];
					double channel10 = cmd.params[4];

					double frequency = (float)Math.pow(2, (midiNote - 69) / 12.0f) * 440.0f;
					soundBuffer.addTone(frequency, volume10, start10, duration10, 0, channel10);
					break;
				// Sets both channels to zero over the range, whatever earlier commands wrote
				// there; it has no channel parameter.
				case "silence":
					double start11 = cmd.params[0];
					double duration11 = cmd.params[1];
					int startIndex11 = (int)(start11 * sampleRate) + soundBuffer.writePos;
					int endIndex11 = (int)((start11 + duration11) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex11 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex11 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex11;
					}
					for (int s11 = startIndex11; s11 <= endIndex11; s11++) {
						App.leftChannel[s11] = 0;
						App.rightChannel[s11] = 0;
					}
					break;
				case "echo":
					double start12 = cmd.params[0];
					double duration12 = cmd.params[1];
					double delay12 = cmd.params[2];
					double gain12 = cmd.params[3];
					double channel12 = cmd.params[4];
					int startIndex12 = (int)(start12 * sampleRate) + soundBuffer.writePos;
					int endIndex12 = (int)((start12 + duration12) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex12 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex12 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex12;
					}
					// The range is walked from its end backwards, so each source sample, which
					// lies earlier, is read before this loop changes it; the result is one delayed
					// copy rather than a feedback chain. A delay of 0.25 s at 44100 Hz reads 11025
					// samples back, and sources before sample 0 are skipped.
					for (int index = endIndex12; index >= startIndex12; index--) {
						int sourceIndex = index - (int)(delay12 * sampleRate);
						//The echo is created by adding a multiple of the old signal.
						if (sourceIndex >= 0) {
							if (channel12 == 0 || channel12 == 2) {
								App.leftChannel[index] += (float)(App.leftChannel[sourceIndex] * gain12);
							}
							if (channel12 == 1 || channel12 == 2) {
								App.rightChannel[index] += (float)(App.rightChannel[sourceIndex] * gain12);
							}
						}
					}
					break;
				// Pans by scaling left with |sin θ| and right with |cos θ|, so when one side peaks
				// the other is silent; at 1 Hz the left peaks at 0.25 s and 0.75 s and the right
				// at 0 s and 0.5 s of the range.
				case "wavevolume":
					double freq = cmd.params[0];
					double start13 = cmd.params[1];
					double duration13 = cmd.params[2];
					int startIndex13 = (int)(start13 * sampleRate) + soundBuffer.writePos;
					int endIndex13 = (int)((start13 + duration13) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex13 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex13 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex13;
					}
					double angleIncrement5 = 2.0 * Math.PI / (double)sampleRate * freq;
					double theta7 = 0;
					for (int s13 = startIndex13; s13 <= endIndex13; s13++) {
						App.leftChannel[s13] = (float)(Math.abs(Math.sin(theta7)) * App.leftChannel[s13]);
						App.rightChannel[s13] = (float)(Math.abs(Math.cos(theta7)) * App.rightChannel[s13]);
						theta7 += angleIncrement5;
					}
					break;
				// Gates the existing signal with a pulse train: within each period of rate/freq
				// frames, the first duty percent pass unchanged and the rest become zero.
				case "pwm":
					double freq14 = cmd.params[0];
					double start14 = cmd.params[1];
					double duration14 = cmd.params[2];
					double duty = cmd.params[3];
					double channel14 = cmd.params[4];
					int startIndex14 = (int)(start14 * sampleRate) + soundBuffer.writePos;
					int endIndex14 = (int)((start14 + duration14) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex14 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex14 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex14;
					}
					// Frames are truncated to whole numbers: at 44100 Hz and 10 Hz the period is
					// 4410 frames, and duty 25 keeps frames 1 to 1102 of each period.
					double periodFramesDouble = 1.0 / freq14 * sampleRate;
					int periodFrames = (int)periodFramesDouble;
					int dutyFrames = (int)((duty / 100.0) * periodFrames);

					// Counts 1 to periodFrames and wraps to 1, so each period starts with its open
					// part.
					int pulsePosition = 1;
					for (int index14 = startIndex14; index14 <= endIndex14; index14++) {
						double value = 0.0;
						if (pulsePosition <= dutyFrames) {
							value = 1.0;
						}

						pulsePosition++;
						if (pulsePosition > periodFrames) {
							pulsePosition = 1;
						}
						if (channel14 == 0 || channel14 == 2) App.leftChannel[index14] *= value;
						if (channel14 == 1 || channel14 == 2) App.rightChannel[index14] *= value;
					}
					break;
				// Opens a loop: writePos jumps to the absolute time in the first parameter, and
				// the pass count and this command's list index are pushed.
				case "startloop":
					soundBuffer.writePos = (int)(sampleRate * cmd.params[0]); //start time for loop
					depth++;
					startLoopRepeats[depth] = (int)cmd.params[1];
					startLoopIndex[depth] = i;
					break;
				case "endloop":
					if (depth == -1) throw new Error(activity.resources.getString(R.string.endLoopDoNotHaveStartLoop));

					// Each endloop spends one pass. While passes remain, i returns to the
					// startloop index so the loop's i++ resumes with the first body command rather
					// than startloop itself, and writePos moves just past the furthest rendered
					// sample to append the next pass; 3 passes render the body three times. Once
					// exhausted the loop is popped and writePos still moves past the end, so later
					// commands follow the loop.
					startLoopRepeats[depth]--;
					if (startLoopRepeats[depth] > 0) {
						i = startLoopIndex[depth];
						soundBuffer.writePos = soundBuffer.lastIndex + 1;
					} else {
						depth--;
						soundBuffer.writePos = soundBuffer.lastIndex + 1;
					}
					break;
				case "repeat":
					// Only records the count; playTrack performs the repeats.
					activity.repeatCount = (int)cmd.params[0];
					break;
				case "fadein":
					double start20 = cmd.params[0];
					double duration20 = cmd.params[1];
					double channel20 = cmd.params[2];

					int startIndex20 = (int)(start20 * sampleRate) + soundBuffer.writePos;
					int endIndex20 = (int)((start20 + duration20) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex20 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex20 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex20;
					}
					float position20 = 0;
					//Fade-in is performed by multiplying the signal with an exponentially increasing value between 0 and 1.
					for (int index20 = startIndex20; index20 <= endIndex20; index20++) {
						// With N = endIndex − startIndex, gain (10^(p/N) − 1)/9 runs from 0 at the
						// first sample to 1 at the last; halfway it is about 0.240.
						float value = (float)(Math.pow(10, position20 / (float)(endIndex20 - startIndex20)) - 1) / 9.0f;
						if (channel20 == 0 || channel20 == 2) App.leftChannel[index20] *= value;
						if (channel20 == 1 || channel20 == 2) App.rightChannel[index20] *= value;
						position20 += 1;
					}
					break;
				case "fadeout":
					double start21 = cmd.params[0];
					double duration21 = cmd.params[1];
					double channel21 = cmd.params[2];
					int startIndex21 = (int)(start21 * sampleRate) + soundBuffer.writePos;
					int endIndex21 = (int)((start21 + duration21) * sampleRate) - 1 + soundBuffer.writePos;
					if (endIndex21 > App.leftChannel.length - 1) {
						throw new Error(resources.getString(R.string.trackIsBiggerThanMemory));
					}
					if (endIndex21 > soundBuffer.lastIndex) {
						soundBuffer.lastIndex = endIndex21;
					}
					float position21 = 0;
					//Fade-out is performed by multiplying the signal
					//with an exponentially decreasing value between 1 and 0.
					for (int index21 = startIndex21; index21 <= endIndex21; index21++) {
						// Gain 0.5^(10p/N) is 1 at the first sample, 0.5^5 ≈ 0.031 halfway and
						// 0.5^10 ≈ 0.00098 at the last, so the end is nearly but not fully silent.
						float value = (float)Math.pow(0.5, 10.0f * position21 / (float)(endIndex21 - startIndex21));
						if (channel21 == 0 || channel21 == 2) App.leftChannel[index21] *= value;
						if (channel21 == 1 || channel21 == 2) App.rightChannel[index21] *= value;
						position21 += 1;
					}
					break;
				case "samplerate":
					// Changes only the playback rate: indexes in this method keep using the
					// buffer's own sampleRate, while playTrack opens the AudioTrack at
					// activity.sampleRate, so a different value changes speed and pitch on
					// playback.
					activity.sampleRate = (int)cmd.params[0];
					break;
			}
		}
		// Seconds actually rendered: lastIndex 88199 at 44100 Hz gives (88199 + 1) / 44100 = 2.0.
		activity.timelineScale = (double)(activity.soundBuffer.lastIndex + 1) / activity.soundBuffer.sampleRate;
	}

	/**
	 * Asks the system document picker for a WAV target named after fileName; the chosen Uri comes
	 * back to onActivityResult with request code 3. Returns an empty string when the picker
	 * starts, or a message when the device has none.
	 */
	public static String startSaveWavIntent(ProgrammerActivity activity) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("audio/x-wav");
		intent.putExtra(Intent.EXTRA_TITLE, activity.fileName + ".wav");
		try {
			activity.startActivityForResult(intent, 3);
			return "";
		} catch (ActivityNotFoundException e) {
			return activity.resources.getString(R.string.deviceDoesNotHaveSystemFilePicker);
		}
	}

	/**
	 * Streams the rendered buffer to an AudioTrack on the music stream repeatCount + 1 times,
	 * publishing the position as "time:<seconds>". The stream-type constructor is deprecated,
	 * hence the suppression. Returns an empty string when done, or an error text that is also
	 * stored in statusMessage.
	 */
	@SuppressWarnings("deprecation")
	public static String playTrack(ProgrammerActivity activity, ProgrammerTask task) {
		AudioTrack audioTrack;
		try {
			// Any argument or state error while opening the track is returned as the result rather
			// than thrown.
			activity.bufferSize = AudioTrack.getMinBufferSize(activity.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, activity.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
										AudioFormat.ENCODING_PCM_16BIT, activity.bufferSize, AudioTrack.MODE_STREAM);
			audioTrack.play();
		} catch (IllegalArgumentException | IllegalStateException e) {
			return activity.statusMessage = "Error: " + e.getMessage();
		}
		// Halved because two bytes make one 16-bit value; each write sends this many values
		// starting at position t.
		int bufferSize = activity.bufferSize / 2;
		boolean limitPassed = false;
		int t = 0;
		double time = 0;
		// Streams repeatCount + 1 passes, restarting at the first sample each pass.
		for (int k = 0; k <= activity.repeatCount; k++) {
			t = 0;
			while (t <= activity.soundBuffer.lastIndex) {
				// Only on the last pass of a repeated program: once the next chunk would reach
				// past lastIndex the flag is set, and it stays set for the toPcm16 calls that
				// follow.
				if (activity.repeatCount > 0 && k == activity.repeatCount) {
					if (t + bufferSize > activity.soundBuffer.lastIndex) {
						limitPassed = true;
					}
				}

				short[] buffer = activity.soundBuffer.toPcm16(t, bufferSize, limitPassed);
				audioTrack.write(buffer, 0, buffer.length);
				t += bufferSize;
				// Time within the current pass; t = 88200 at 44100 Hz publishes "time:2.0", and
				// the infinityTime check uses this per-pass time.
				time = t / (double) activity.sampleRate;
				task.publishMessage("time:" + time);
				// The inner break leaves the pass; the same test below then leaves the pass loop.
				if (task.isCancelled() || time > activity.infinityTime) break;
			}
			if (task.isCancelled() || time > activity.infinityTime) break;
		}
		// When stopped early, one more chunk from t is converted with the flag set before the
		// track is closed.
		if (task.isCancelled() || time > activity.infinityTime) {
			short[] buffer = activity.soundBuffer.toPcm16(t, bufferSize, true);
			audioTrack.write(buffer, 0, buffer.length);
		}
		// A block of zeros is written, then the track is stopped and released; after release it
		// must not be used.
		audioTrack.write(new short[activity.bufferSize], 0, activity.bufferSize);
		audioTrack.stop();
		audioTrack.release();
		return "";
	}

	/**
	 * Checks user values against the command's definition index by index and copies each into
	 * commandItem.params only after it passes, so a failure midway leaves earlier params updated
	 * and later ones unchanged. userValues needs at least as many entries as the definition has
	 * parameters. Rule failures are shown with ErrorNotifier and logged; JSON failures are only
	 * logged. On success the timeline is redrawn.
	 */
	public static void validateParameters(ProgrammerActivity activity, CommandItem commandItem, double[] userValues) {
		try {
			JSONObject cmdDefinition = activity.findCommandDefinition(commandItem.name);
			if (cmdDefinition == null) {
				throw new Error(String.format(activity.resources.getString(R.string.unrecognizedCommand), commandItem.name));
			}
			JSONArray parameters = cmdDefinition.getJSONArray("parameters");
			double startTime = 0.0;
			for (int i = 0; i < parameters.length(); i++) {
				JSONObject parameter = parameters.getJSONObject(i);
				String name = parameter.getString("name");
				String unit = parameter.getString("unit");
				String numberType = parameter.getString("numberType");
				//validate start time
				if (name.equals("Start time")) {
					// Remembered so a following Duration can be checked as an end time.
					startTime = userValues[i];
				} else if (name.equals("Duration")) {
					//validate duration
					double endTime = startTime + userValues[i];
					// With maxDuration 900 and start 850, a duration of 100 ends at 950 and the
					// error quotes 50 as the largest allowed duration.
					if (endTime > activity.maxDuration) {
						throw new Error(String.format(
								activity.resources.getString(R.string.parameterMustBeEqualOrLessThen), name, activity.maxDuration - startTime, unit));
					}
				}
				//validate number type
				if (numberType.equals("integer") && userValues[i] != (int)userValues[i]) {
					// A fraction fails for integer parameters: 2.5 differs from its int cast 2 and
					// is rejected, while 2.0 passes.
					throw new Error(String.format(activity.resources.getString(R.string.parameterMustBeNaturalNumber), name));
				}
				//validate minimum value
				if (parameter.has("minimum")) {
					double minimum = parameter.getDouble("minimum");
					if (userValues[i] < minimum) {
						throw new Error(String.format(
								activity.resources.getString(R.string.parameterMustBeEqualOrGreaterThen), name, minimum, unit));
					}
				}
				//validate maximum value
				if (parameter.has("maximum")) {
					double maximum = parameter.getDouble("maximum");
					// A definition maximum of exactly 3600 is replaced by the current maxDuration.
					if (maximum == 3600) maximum = activity.maxDuration;
					if (userValues[i] > maximum) {
						throw new Error(String.format(
								activity.resources.getString(R.string.parameterMustBeEqualOrLessThen), name, maximum, unit));
					}
				}
				commandItem.params[i] = userValues[i];
			}
			// Commands without parameters get null params, which serializeCommands writes as "()".
			if (parameters.length() == 0) commandItem.params = null;
			activity.refreshTimeline();
		} catch (JSONException e) {
			activity.appendLog(e.getMessage(), 3);
		} catch (Error e) {
			ErrorNotifier.show(1, activity, e.getMessage());
			activity.appendLog(e.getMessage(), 3);
		}
	}

	/**
	 * Shows or hides the preset buttons that stand in for the options menu.
	 */
	public void BtPresetButtonToggle_Click(View view) {
		presetButtonsVisible = !presetButtonsVisible;
		updateButtonVisibility();
	}

	/**
	 * The chosen preset id returns to onActivityResult with request code 1.
	 */
	public void BtPresetList_Click(View view) {
		startActivityForResult(new Intent(this, ProgrammerPresetListActivity.class), 1);
	}

	public void BtPresetNew_Click(View view) {
		newProgram();
	}

	public void BtPresetSaveAsAudioFile_Click(View view) {
		saveAsAudioFile();
	}

	/**
	 * Clearing presetId makes the next save insert a new row; the current name is offered as the
	 * default.
	 */
	public void BtPresetSaveAs_Click(View view) {
		presetId = null;
		showSaveAsDialog(fileName);
	}

	/**
	 * Saves over the loaded preset, or asks for a name when the program is unsaved.
	 */
	public void BtPresetSave_Click(View view) {
		if (presetId != null) {
			savePreset("");
		} else {
			showSaveAsDialog("");
		}
	}

	/**
	 * Stops at the last example with a notice instead of wrapping around.
	 */
	public void btNext_Click(View view) {
		if (soundListIndex + 1 >= examples.size()) {
			ErrorNotifier.show(0, this, resources.getString(R.string.reachEndOfList));
			return;
		}
		soundListIndex++;
		loadExample(3);
	}

	/**
	 * Starts or stops playback. For a free user whose no-ads window is over and who has no free
	 * plays left, a loaded rewarded ad brings up a yes/no dialog and playback is left to its
	 * listener; without a loaded ad, play goes ahead capped at playTimeNoReward seconds unless
	 * selectedIndex is 3. Otherwise a free play is spent when any remain.
	 */
	public void btPlay_Click(View view) {
		if (!playing) {
			if (!premiumUnlocked && adPolicy.isNoAdsWindowOver() && freePlaysLeft == 0) {

				if (rewardedAd != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					// Not cancelable, so the user must answer yes or no.
					builder.setCancelable(false);

					builder.setTitle(resources.getString(R.string.reward));
					builder.setMessage(resources.getQuantityString(R.plurals.rewardQuestion, playTimeNoReward, playTimeNoReward));
					builder.setPositiveButton(R.string.yes, new RewardAdDialogListener(this, 0));
					builder.setNegativeButton(R.string.no, new RewardAdDialogListener(this, 1));

					AlertDialog alert = builder.create();
					alert.show();
					return;
				} else if (selectedIndex != 3) {
					infinityTime = playTimeNoReward;
				}
			} else if (freePlaysLeft > 0) {
				freePlaysLeft--;
			}
			startPlayback();
			return;
		}
		stopPlayback();
	}

	/**
	 * Stops at the first example with a notice instead of wrapping around.
	 */
	public void btPrevious_Click(View view) {
		if (soundListIndex - 1 < 0) {
			ErrorNotifier.show(0, this, resources.getString(R.string.reachStartOfList));
			return;
		}
		soundListIndex--;
		loadExample(2);
	}

	/**
	 * Inserts commandItem at insertPosition. A definition marked isUnique is refused when a
	 * command of that name, in any case, already exists. If the last command's definition is
	 * marked isLast and the insert is at the end, the new command goes just before it: with [tone,
	 * repeat] and insertPosition 2 it lands at index 1. With parameters and showDialog set, the
	 * parameter dialog opens; otherwise the timeline is redrawn here.
	 */
	public final void addCommand(CommandItem commandItem, boolean showDialog) {
		JSONObject cmdDef = findCommandDefinition(commandItem.name);
		boolean isUnique = cmdDef.has("isUnique");

		if (isUnique) {
			for (int i = 0; i < commands.size(); i++) {
				CommandItem item = commands.get(i);
				if (commandItem.name.equalsIgnoreCase(item.name)) {
					ErrorNotifier.show(1, this, resources.getString(R.string.commandMustBeUnique));
					return;
				}
			}
		}

		boolean isLast = (commands.size() > 0 && findCommandDefinition(commands.get(commands.size() - 1).name).has("isLast"));
		if (isLast && insertPosition == commands.size()) {
			commands.add(commands.size() - 1, commandItem);
		} else {
			commands.add(insertPosition, commandItem);
		}

		if (commandItem.params.length != 0 && showDialog) {
			showParameterDialog(commandItem, true);
		} else {
			refreshTimeline();
		}
	}

	/**
	 * Rebuilds every timeline row from commands in two passes. The first finds totalDuration, the
	 * latest Start time plus Duration, shifting Start times inside a loop by the loop's start: a
	 * tone at 2 s lasting 3 s inside a loop starting at 10 s ends at 15 s. The second draws one
	 * row per command, a spacer as wide as the start and a bar as wide as the duration, both
	 * scaled by timelineWidth / totalDuration, with its label placed where it fits.
	 */
	public final void refreshTimeline() {
		timeline.removeAllViews();
		totalDuration = 0;
		startTimeOffset = 0;
		for (CommandItem commandItem : commands) {
			String commandName = commandItem.name;
			// Leaving a loop drops the shift before this command's own times are read.
			if (commandName.toLowerCase().equals("endloop")) startTimeOffset = 0;
			double startTime = 0.0;
			double duration = 0.0;
			try {
				JSONArray parameters = findCommandDefinition(commandName).getJSONArray("parameters");
				for (int i = 0; i < parameters.length(); i++) {
					JSONObject parameter = parameters.getJSONObject(i);
					if (parameter.getString("name").equals("Start time")) {
						// A startloop's own Start time becomes the shift for the commands after
						// it.
						if (commandName.toLowerCase().equals("startloop")) startTimeOffset = commandItem.params[i];
						startTime = commandItem.params[i] + startTimeOffset;
					}
					if (parameter.getString("name").equals("Duration")) {
						duration = commandItem.params[i];
					}
				}
			} catch (JSONException e) {
				if (e.getMessage() != null) appendLog(e.getMessage(), 1);
			}
			double endTime = startTime + duration;
			if (endTime > totalDuration) {
				totalDuration = endTime;
			}
		}
		// loopStartTimes is a stack of open startloop start times indexed by loopDepth. endloop pops
		// it to draw its bar from the matching start.
		loopDepth = -1;
		// Stack of nested loop starts, indexed by loopDepth.
		loopStartTimes = new double[23];
		int index = 0;
		for (CommandItem commandItem : commands) {
			String textLine = "";
			double startTime = 0.0;
			double width = 0.0;
			String name = commandItem.name;
			String symbol = commandItem.symbol;
			String displayName = commandItem.displayName;
			int id = commandItem.id;
			// Start and width come from each command's parameter positions, which match those read
			// in generateSamples; textLine holds the main values.
			switch (name.toLowerCase()) {
				case "tone":
				case "square":
				case "triangle":
				case "sawtooth":
					startTime = commandItem.params[2];
					width = commandItem.params[3];
					textLine = "(" + NumberFormats.numberFormat.format(commandItem.params[0]) + "Hz, " + NumberFormats.formatDuration(width) + ")";
					break;
				case "silence":
					startTime = commandItem.params[0];
					width = commandItem.params[1];
					textLine = "(" + NumberFormats.formatDuration(width) + ")";
					break;
				case "echo":
					startTime = commandItem.params[0];
					width = commandItem.params[1];
					textLine = "(dl=" + NumberFormats.formatDuration(commandItem.params[2]) + ", ampl=" + NumberFormats.numberFormat.format(commandItem.params[3]) + ")";
					break;
				case "am":
				case "pwm":
				case "wavevolume":
					startTime = commandItem.params[1];
					width = commandItem.params[2];
					textLine = "(" + NumberFormats.numberFormat.format(commandItem.params[0]) + "Hz, " + NumberFormats.formatDuration(width) + ")";
					break;
				case "midi":
					startTime = commandItem.params[2];
					width = commandItem.params[3];
					textLine = "(" + NumberFormats.numberFormat.format(commandItem.params[0]) + ", " + NumberFormats.formatDuration(width) + ")";
					break;
				case "noise":
					startTime = commandItem.params[2];
					width = commandItem.params[3];
					textLine = "(a=" + NumberFormats.numberFormat.format(commandItem.params[0]) + ", " + NumberFormats.formatDuration(width) + ")";
					break;
				case "sweep":
				case "trianglesweep":
				case "squaresweep":
				case "sawtoothsweep":
					startTime = commandItem.params[3];
					width = commandItem.params[4];
					textLine = "(" + NumberFormats.numberFormat.format(commandItem.params[0]) + "Hz to " + NumberFormats.numberFormat.format(commandItem.params[1])
							   + "Hz in " + NumberFormats.formatDuration(width) + ")";
					break;
				case "brownnoise":
					startTime = commandItem.params[1];
					width = commandItem.params[2];
					textLine = "(" + NumberFormats.formatDuration(width) + ")";
					break;
				case "fadeout":
				case "fadein":
					startTime = commandItem.params[0];
					width = commandItem.params[1];
					textLine = "" + NumberFormats.formatDuration(width);
					break;
				// repeat spans the whole timeline.
				case "repeat":
					startTime = 0;
					width = totalDuration;
					textLine = "(" + NumberFormats.numberFormat.format(commandItem.params[0]) + " times)";
					break;
				// A loop bar runs from its start to the end of the timeline and is labeled with
				// its depth, 1 for the outermost, and its pass count.
				case "startloop":
					startTime = commandItem.params[0];
					startTimeOffset = startTime;
					loopStartTimes[++loopDepth] = startTime;
					width = totalDuration - startTime;
					textLine = " " + (loopDepth + 1) + " (" + NumberFormats.numberFormat.format(commandItem.params[1]) + "x)";
					break;
				case "endloop":
					if (loopDepth < 0){
						ErrorNotifier.show(1, this, resources.getString(R.string.addStartLoopFirst));
					}
					// Draws from the matching startloop's start, or from 0 after a warning when no
					// loop is open.
					startTime = loopDepth >= 0 ? loopStartTimes[loopDepth] : 0;
					// Blocks after the loop are not shifted, as the first pass assumed.
					startTimeOffset = 0;
					width = totalDuration - startTime;
					textLine = (loopDepth + 1) + "";
					if (loopDepth >= 0) loopDepth--;
					break;
			}
			// Color strings must be valid for Color.parseColor, which throws otherwise.
			int color = Color.parseColor(commandItem.color);
			// Pixels per second: 1000 px over 20 s gives 50, so a block at 4 s lasting 2 s starts
			// at 200 px and is 100 px wide.
			double scaleFactor = timelineWidth / totalDuration;
			// Loop bars already hold absolute times; every other command is shifted by the current
			// loop start.
			if (!name.toLowerCase().equals("startloop") && !name.toLowerCase().equals("endloop")) startTime += startTimeOffset;
			double startX = startTime * scaleFactor;
			double barWidth = width * scaleFactor;
			// Bars are at least 1 px so zero-length commands stay visible.
			if (barWidth < 1) barWidth = 1;

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// dpToPx(0) returns 2, so the zero margins here are 2 px each.
			layoutParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(6));
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.setBackgroundResource(R.drawable.program_line);
			// The row, its bar and its side label all take the command's id, which the context
			// menu and the focus chain use to find the command.
			linearLayout.setId(id);
			registerForContextMenu(linearLayout);
			// A tap on the row goes to ToneButtonListener with this command.
			linearLayout.setOnClickListener(new ToneButtonListener(this, commandItem));

			TextView startTimeTextView = new TextView(this);
			startTimeTextView.setLines(1);
			startTimeTextView.setGravity(Gravity.RIGHT);
			// The spacer is as wide as the start offset, pushing the bar right; it can also hold
			// text placed left of the bar.
			LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams((int)startX, ViewGroup.LayoutParams.WRAP_CONTENT);
			spacingParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
			startTimeTextView.setLayoutParams(spacingParams);
			startTimeTextView.setPadding(0, 0, (int)resources.getDimension(R.dimen.padding_verySmall), 0);
			linearLayout.addView(startTimeTextView);

			TextView durationBar = new TextView(this);
			durationBar.setId(id);
			LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams((int)barWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			durationParams.width = (int)barWidth;
			durationParams.setMargins(0, dpToPx(0), dpToPx(0), dpToPx(0));
			durationBar.setLayoutParams(durationParams);
			durationBar.setBackgroundResource(R.drawable.program_block);
			// program_block is a state-list drawable; its first child is recolored with the
			// command's color.
			Drawable[] children = ((DrawableContainer.DrawableContainerState) ((StateListDrawable) durationBar.getBackground())
					.getConstantState()).getChildren();
			GradientDrawable baseButton = (GradientDrawable) children[0];
			GradientDrawable borderButton = (GradientDrawable) children[1];
			baseButton.setColor(color);
			durationBar.setLines(1);
			durationBar.setGravity(Gravity.CENTER_HORIZONTAL);
			durationBar.setFocusable(true);
			// Focus moves up and down through the bars in list order, by command id.
			if (index > 0) {
				durationBar.setNextFocusUpId(commands.get(index - 1).id);
			}
			if (index < commands.size() - 1) {
				durationBar.setNextFocusDownId(commands.get(index + 1).id);
			}
			linearLayout.addView(durationBar);

			TextView durationTextView = new TextView(this);
			durationTextView.setId(id);
			durationTextView.setLines(1);
			durationTextView.setVisibility(View.GONE);
			LinearLayout.LayoutParams durationTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			durationTextView.setLayoutParams(durationTextParams);
			durationTextView.setPadding((int)resources.getDimension(R.dimen.padding_verySmall), 0, dpToPx(0), 0);
			durationTextView.setLines(1);
			linearLayout.addView(durationTextView);

			// Text is measured with the bar's own paint to decide where labels fit.
			Rect bounds = new Rect();
			Paint textPaint = durationBar.getPaint();
			String fullText = displayName + " " + textLine;
			textPaint.getTextBounds(fullText, 0, fullText.length(), bounds);
			int fullWidth = bounds.width();

			textPaint.getTextBounds(displayName, 0, displayName.length(), bounds);
			int displayNameWidth = bounds.width();

			// Full text goes inside the bar if it fits, else the name inside and the values
			// outside, else everything outside.
			if (barWidth > fullWidth) {
				durationBar.setText(fullText);
				textLine = "";
			} else if (barWidth > displayNameWidth) {
				durationBar.setText(displayName);
			} else {
				textLine = fullText;
			}

			if (textLine.length() > 0) {
				textPaint.getTextBounds(textLine, 0, textLine.length(), bounds);
				int textLineWidth = bounds.width();

				// Outside text goes right of the bar when there is room, else into the spacer if
				// that is wide enough, else right anyway.
				if (timelineWidth - startX - barWidth > textLineWidth) {
					durationTextView.setVisibility(View.VISIBLE);
					durationTextView.setText(textLine);
				} else {
					if (startX > textLineWidth) {
						startTimeTextView.setVisibility(View.VISIBLE);
						startTimeTextView.setText(textLine);
					} else {
						durationTextView.setVisibility(View.VISIBLE);
						durationTextView.setText(textLine);
					}
				}
			}

			// A definition symbol is shown in the spacer and replaces any text placed there.
			if (!symbol.equals("")) {
				startTimeTextView.setVisibility(View.VISIBLE);
				startTimeTextView.setText(symbol);
			}
			timeline.addView(linearLayout);
			index++;
		}

		// Connects focus from the description to the first bar and from the bottom buttons to the
		// last bar.
		if (commands.size() > 0) {
			descriptionView.setNextFocusDownId(commands.get(0).id);
		}
		if (commands.size() > 0) {
			int id = commands.get(commands.size() - 1).id;
			previousButton.setNextFocusUpId(id);
			playButton.setNextFocusUpId(id);
			nextButton.setNextFocusUpId(id);
			presetListButton.setNextFocusUpId(id);
			presetNewButton.setNextFocusUpId(id);
			presetSaveButton.setNextFocusUpId(id);
			presetSaveAsAudioButton.setNextFocusUpId(id);
			presetToggleButton.setNextFocusUpId(id);
		}

		// With spacing 0 the left view of the last row is zero wide, and both views in that row
		// start hidden.
		double spacing = 0;
		int spacingWidth = (int)(spacing * (timelineWidth / timelineScale));

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(6));
		linearLayout.setLayoutParams(layoutParams);

		TextView leftBar = new TextView(this);
		leftBar.setId(leftBarViewId);
		leftBar.setTextColor(Color.BLACK);
		leftBar.setVisibility(View.GONE);
		LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(spacingWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		spacingParams.width = spacingWidth;
		spacingParams.setMargins(dpToPx(3), dpToPx(0), dpToPx(0), dpToPx(0));
		leftBar.setLayoutParams(spacingParams);
		leftBar.setBackgroundResource(R.drawable.round_view);
		GradientDrawable leftBarBackground = (GradientDrawable) leftBar.getBackground();
		leftBarBackground.setColor(Color.YELLOW);
		leftBar.setLines(1);
		leftBar.setGravity(Gravity.RIGHT);
		linearLayout.addView(leftBar);

		TextView rightBar = new TextView(this);
		rightBar.setId(rightBarViewId);
		rightBar.setVisibility(View.GONE);
		rightBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		rightBar.setPadding(dpToPx(resources.getDimension(R.dimen.padding_verySmall)), 0, dpToPx(0), 0);
		rightBar.setLines(1);
		linearLayout.addView(rightBar);
		timeline.addView(linearLayout);
	}

	/**
	 * Writes one line per command as name plus parameters in parentheses: a tone with 440, 0.5, 0,
	 * 1, 0 and 2 becomes "tone(440.0, 0.5, 0.0, 1.0, 0.0, 2.0)". parseCommand strips the spaces
	 * when reading it back. The description is not included.
	 */
	public final String serializeCommands() {
		StringBuilder result = new StringBuilder();
		for (CommandItem command : commands) {
			String paramString = command.params == null ? "()" : Arrays.toString(command.params).replace("[", "(").replace("]", ")");
			result.append(command.name + paramString);
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Replaces commands with those parsed from code, one per line. Empty lines and saveSound() are
	 * skipped, lines starting with a backslash are appended to descriptionView with backslashes
	 * removed, and lines that fail to parse are dropped. The description view is appended to, not
	 * cleared, so callers set its text first.
	 */
	public final void loadCommands(String code) {
		String[] lines = code.split("\n");
		commands.clear();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("") || lines[i].equalsIgnoreCase("saveSound()")) continue;
			if (lines[i].startsWith("\\")) {
				descriptionView.append(lines[i].replace("\\", ""));
				descriptionView.append("\n");
				continue;
			}
			CommandItem command = parseCommand(lines[i]);
			if (command != null) commands.add(command);
		}
		refreshTimeline();
	}

	/**
	 * Parses "name(v1,v2,...)" into a new CommandItem with a fresh view id. Whitespace is removed
	 * first, the name is the text before the first "(" and the values run to the first ")".
	 * Missing brackets or an unknown name raise an exception that is logged with the instruction,
	 * and null is returned.
	 */
	public final CommandItem parseCommand(String instruction) {
		CommandItem commandItem = null;
		try {
			instruction = instruction.replaceAll("\\s+", "");
			int indexOfOpenBracket = instruction.indexOf("(", 0);
			int indexOfEndBracket = instruction.indexOf(")", 0);
			String commandName = instruction.substring(0, indexOfOpenBracket);
			String commandParams = instruction.substring(indexOfOpenBracket + 1, indexOfEndBracket);
			double[] params;

			if (!commandParams.equals("")) {
				ArrayList<String> paramList = new ArrayList<>(Arrays.asList(commandParams.split(",")));
				// Example of the short forms: "tone(440,0.5,0,1,2)" becomes 440, 0.5, 0, 1, 0, 2.
				if ((commandName.equalsIgnoreCase("fadeIn") || commandName.equalsIgnoreCase("fadeOut")) && paramList.size() == 2) {
					paramList.add("2"); //default channel when 2 values passed
				} else if (commandName.equalsIgnoreCase("tone") && paramList.size() == 5) {
					paramList.add(4, "0"); //insert a default 0 as the fifth value when 5 values passed
				}

				params = new double[paramList.size()];
				int i = 0;
				for (int j = 0; j < paramList.size(); j++) {
					// Only an optional minus, digits and an optional fraction count as numbers;
					// anything else, such as "+1", ".5" or "1e3", becomes 0.0 without an error.
					if (paramList.get(j).matches("-?\\d+(\\.\\d+)?")) {
						try {
							params[i++] = Double.parseDouble(paramList.get(j));
							continue;
						} catch (NumberFormatException e) {
							params[i++] = 0.0;
							continue;
						}
					}
					params[i++] = 0.0;
				}
			} else {
				params = new double[0];
			}

			JSONObject cmdDefinition = findCommandDefinition(commandName);
			String displayName = cmdDefinition.getString("displayName");
			String color = cmdDefinition.getString("color");
			String symbol = cmdDefinition.has("symbol") ? cmdDefinition.getString("symbol") : "";
			commandItem = new CommandItem(View.generateViewId(), commandName, displayName, color, symbol, params);
		} catch (Exception e) {
			appendLog(resources.getString(R.string.error, e.getMessage()), 3);
			appendLog(resources.getString(R.string.command, instruction), 3);
		}
		return commandItem;
	}

	/**
	 * Linear search by name ignoring case; returns null when no definition matches or the array
	 * cannot be read.
	 */
	public final JSONObject findCommandDefinition(String commandName) {
		JSONObject commandDefinition = null;
		try {
			for (int i = 0; i < commandDefinitions.length(); i++) {
				commandDefinition = commandDefinitions.getJSONObject(i);
				String name = commandDefinition.getString("name");
				if (name.equalsIgnoreCase(commandName)) {
					return commandDefinition;
				}
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
			return null;
		}
		// no definition with this name
		return null;
	}

	/**
	 * Loads the example at soundListIndex. Commands in an example are separated by ';'.
	 * Description lines are marked by a leading backslash and appended without a newline. The
	 * argument only picks the title animation through ModeUtils.ordinal: 1 none, 2 previous, 3 next.
	 */
	public final void loadExample(int animationKind) {
		// Splits the example, resets the description, then rebuilds commands from its parts.
		String[] lines = examples.get(soundListIndex).split(";");
		commands.clear();
		ErrorNotifier.applyText(descriptionView, resources.getDimension(R.dimen.smallText), "", resources.getColor(R.color.textDefault), 0);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("\\")) {
				descriptionView.append(lines[i].replace("\\", ""));
				continue;
			}
			CommandItem command = parseCommand(lines[i]);
			if (command != null) commands.add(command);
		}
		refreshTimeline();
		// An example is never tied to a preset; its title is the example label with a 1-based
		// number.
		presetId = null;
		fileName = "";
		// Animations switched off in settings force the no-animation kind.
		if (!animationsEnabled) animationKind = 1;
		switch (ModeUtils.ordinal(animationKind)) {
			case 1:
				fileNameLabel.startAnimation((Animation) animationSet.previousAnimation);
				break;
			case 2:
				fileNameLabel.startAnimation((Animation) animationSet.nextAnimation);
				break;
		}
		fileName = String.format("%s %d", resources.getString(R.string.example), soundListIndex + 1);
		updateFileTitle(fileName);
	}

	/**
	 * Loads presetId from the database; a database error or missing row shows a message and leaves
	 * the program unchanged. On success it sets the title and description, rebuilds commands,
	 * shows the Save as menu item and starts playback at once.
	 */
	public final void loadPreset() {
		Preset preset;
		try {
			preset = presetDatabase.loadProgrammerPreset(presetId);
		} catch (SQLiteException e) {
			ErrorNotifier.show(1, this, resources.getString(R.string.dbFileLoadError));
			return;
		}

		if (!preset.found) {
			ErrorNotifier.show(1, this, resources.getString(R.string.dbFileLoadError));
			return;
		}
		fileName = preset.name;
		updateFileTitle(fileName);
		description = preset.description != null ? preset.description : "";

		ErrorNotifier.applyText(descriptionView, resources.getDimension(R.dimen.smallText), description, resources.getColor(R.color.textDefault), 0);
		// The description is set first because loadCommands appends any backslash lines to it.
		loadCommands(preset.code);

		if (saveMenuItem != null) saveMenuItem.setVisible(true);
		updateButtonVisibility();
		ErrorNotifier.show(0, this, resources.getString(R.string.presetLoad));
		appendLog(resources.getString(R.string.presetLoad), 1);
		startPlayback();
	}

	/**
	 * Starts an empty unsaved program and hides Save as, which needs a loaded preset.
	 */
	public final void newProgram() {
		if (saveMenuItem != null) saveMenuItem.setVisible(false);
		presetId = null;
		fileName = resources.getString(R.string.new1);
		updateFileTitle(fileName);
		descriptionView.setText("");
		commands.clear();
		refreshTimeline();
	}

	/**
	 * Starts rendering and playback of soundBuffer in a ProgrammerTask, refusing with a memory
	 * error when maxDuration is 0. Each run resets sampleRate to the native rate, so a samplerate
	 * command affects only the run that contains it.
	 */
	public final void startPlayback() {
		if (interstitialCredits > 0) {
			interstitialCredits--;
		}
		descriptionView.clearFocus();
		if (maxDuration == 0) {
			appendLog(resources.getString(R.string.memoryError), 3);
			return;
		}
		logView.setText("");
		playing = true;
		sessionPlayCount++;
		sampleRate = nativeSampleRate;
		lastWavPath = "";
		// Locks the screen to its current orientation so a rotation during playback does not
		// recreate the activity; resetPlayControls unlocks it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		playTask = new ProgrammerTask(0, this);
		playTask.execute(new SampleBuffer[]{soundBuffer});
		objectHolder.setPlaying(playing);
	}

	/**
	 * Handles three request codes: 3 from the WAV file picker, 1 from the preset list and 7 from
	 * the command picker.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 3:
				// With a target Uri a ProgrammerTask writes the file; without one the cancel is
				// logged as an error.
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					wavUri = data.getData();
					ProgrammerTask task = new ProgrammerTask(1, this);
					task.execute(new Uri[]{wavUri});
				} else {
					statusMessage = resources.getString(R.string.noFolderToSaveTheFileWasSelected);
					appendLog(statusMessage, 3);
				}
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					// An id of 0 means nothing was picked. While playing, only stopPlayback runs
					// here with stopPending set; otherwise the preset loads and starts at once.
					int selectionId = (int) data.getLongExtra("id", 0);
					presetId = selectionId == 0 ? null : selectionId;
					if (presetId != null) {
						if (playing) {
							stopPending = true;
							stopPlayback();
						} else {
							loadPreset();
						}
					}
				}
				break;
			// position indexes the visible commandDefinitions. The new command starts with all-zero
			// params and opens the dialog with the definition's defaults.
			case 7:
				if (resultCode == RESULT_OK) {
					// With definitions [A hidden, B, C] and position 0, A bumps the position to 1
					// and B is chosen; raising selectedPosition also extends the loop past each
					// hidden entry.
					int selectedPosition = data.getIntExtra("position", 0);
					JSONObject selectedCommand = null;
					addingFromLanguagePicker = true;
					try {
						// position counts only the definitions LanguageActivity shows.
						for (int i = 0; i <= selectedPosition; i++) if (!commandDefinitions.getJSONObject(i).optBoolean("isVisible", true)) selectedPosition++;
						selectedCommand = commandDefinitions.getJSONObject(selectedPosition);
					} catch (JSONException e) {
						Log.e("log_tag", "Error parsing data " + e.toString());
					}
					try {
						String name = selectedCommand.getString("name");
						String displayName = selectedCommand.getString("displayName");
						String color = selectedCommand.getString("color");
						String symbol = selectedCommand.has("symbol") ? selectedCommand.getString("symbol") : "";
						JSONArray parameters = selectedCommand.getJSONArray("parameters");
						// Params start at zero, sized to the definition; addCommand with
						// showDialog then opens the dialog filled with defaults, subject to the
						// isUnique check.
						double[] paramValues = new double[parameters.length()];

						CommandItem commandItem = new CommandItem(View.generateViewId(), name, displayName, color, symbol, paramValues);
						addCommand(commandItem, true);
					} catch (JSONException e) {
						Log.e("log_tag", resources.getString(R.string.errorParsingData) + e.toString());
					}
				}
				break;
		}
	}

	/**
	 * Dispatches context menu actions by the title strings added in onCreateContextMenu; the item
	 * id is the command id, found by a search of the list. Every branch returns true.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle() == "Move up") {
			int id = item.getItemId();
			for (int i = 0; i < commands.size(); i++) {
				CommandItem commandItem = commands.get(i);
				if (commandItem.id == id) {
					if (i > 0) {
						JSONObject commandDefinition = findCommandDefinition(commandItem.name);
						// A command whose definition is marked isLast may not move up off the end.
						if (commandDefinition.has("isLast")) {
							ErrorNotifier.show(1, this, resources.getString(R.string.commandMustBeTheLastOne));
							break;
						}
						commands.remove(i);
						commands.add(i - 1, commandItem);
						refreshTimeline();
					} else {
						ErrorNotifier.show(1, this, resources.getString(R.string.commandIsAlreadyAtTheTop));
					}
					break;
				}
			}
		} else if (item.getTitle() == "Move down") {
			int id = item.getItemId();
			for (int i = 0; i < commands.size(); i++) {
				CommandItem commandItem = commands.get(i);
				if (commandItem.id == id) {
					if (i < commands.size() - 1) {
						// Nothing may move below a command marked isLast.
						JSONObject commandDefinition = findCommandDefinition(commands.get(i + 1).name);
						if (commandDefinition.has("isLast")) {
							ErrorNotifier.show(1, this, resources.getString(R.string.commandRepeatMustBeTheLastOne));
							break;
						}
						commands.remove(i);
						commands.add(i + 1, commandItem);
						refreshTimeline();
					} else {
						ErrorNotifier.show(1, this, resources.getString(R.string.commandIsAlreadyTheLastOne));
					}
					break;
				}
			}
		} else if (item.getTitle() == "Delete") {
			int id = item.getItemId();
			for (int i = 0; i < commands.size(); i++) {
				CommandItem commandItem = commands.get(i);
				if (commandItem.id == id) {
					commands.remove(i);
					refreshTimeline();
					break;
				}
			}
		} else if (item.getTitle() == "Duplicate") {
			int id = item.getItemId();
			for (int i = 0; i < commands.size(); i++) {
				CommandItem commandItem = commands.get(i);
				if (commandItem.id == id) {
					// The copy gets its own params array and view id, so editing it leaves the
					// original alone; it goes right after the original without a dialog.
					double[] paramsCopy = new double[commandItem.params.length];
					System.arraycopy(commandItem.params, 0, paramsCopy, 0, commandItem.params.length);
					CommandItem copy = new CommandItem(View.generateViewId(), commandItem.name, commandItem.displayName, commandItem.color, commandItem.symbol, paramsCopy);
					insertPosition = i + 1;
					addCommand(copy, false);
					break;
				}
			}
		} else if (item.getTitle() == "Insert new block after") {
			int id = item.getItemId();
			for (int i = 0; i < commands.size(); i++) {
				CommandItem commandItem = commands.get(i);
				if (commandItem.id == id) {
					// The picker result arrives as request code 7, and addCommand inserts after
					// this block.
					insertPosition = i + 1;
					startActivityForResult(new Intent(this, LanguageActivity.class), 7);
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Set-up order matters: the views and commandDefinitions must exist and timelineWidth must be
	 * computed before loadCommands, which parses and draws the saved program; soundBuffer is made
	 * only after maxDuration is known.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programmer_layout);
		resources = getResources();
		appContext = getApplicationContext();

		objectHolder = new ObjectHolder(this);
		adPolicy = new TaggedDelegate(26, objectHolder);
		animationSet = new AnimationSet(this);

		interstitialCredits = resources.getInteger(R.integer.interstitialAdCredits);
		playTimeNoReward = resources.getInteger(R.integer.play_time_no_reward);
		infinityTime = resources.getInteger(R.integer.infinityTime);
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		// A saved-state bundle means the activity is being recreated, which suppresses loading an
		// example and the delayed resume work.
		restoringState = savedInstanceState != null;

		fileNameLabel = findViewById(R.id.lbFileName);
		timeline = findViewById(R.id.timeline);

		descriptionView = findViewById(R.id.tbDescription);
		descriptionView.setText("");
		logView = findViewById(R.id.lbLog);
		logView.setText("");
		playButton = findViewById(R.id.btPlay);
		nextButton = findViewById(R.id.btNext);
		previousButton = findViewById(R.id.btPrevious);

		presetNewButton = findViewById(R.id.btPresetNew);
		if (presetNewButton == null) {
			presetNewButton = new ImageButton(this);
		}
		presetSaveButton = findViewById(R.id.btPresetSave);
		if (presetSaveButton == null) {
			presetSaveButton = new ImageButton(this);
		}
		presetSaveAsButton = findViewById(R.id.btPresetSaveAs);
		if (presetSaveAsButton == null) {
			presetSaveAsButton = new ImageButton(this);
		}
		presetSaveAsAudioButton = findViewById(R.id.btPresetSaveAsAudioFile);
		if (presetSaveAsAudioButton == null) {
			presetSaveAsAudioButton = new ImageButton(this);
		}
		presetListButton = findViewById(R.id.btPresetList);
		if (presetListButton == null) {
			presetListButton = new ImageButton(this);
		}
		presetToggleButton = findViewById(R.id.btPresetButtonsToggle);
		if (presetToggleButton == null) {
			presetToggleButton = new ImageButton(this);
		}

		analytics = FirebaseAnalytics.getInstance(this);
		// Reads the platform output rate and logs it in kHz, 44100 showing as "44.1 KHz".
		nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		sampleRate = nativeSampleRate;
		DecimalFormat khzFormat = new DecimalFormat("0.# KHz");
		statusMessage = resources.getString(R.string.nativeDacSampleRateIs, khzFormat.format((double)nativeSampleRate / 1000));
		appendLog(statusMessage, 1);

		String commandsJson = null;
		try {
			// The whole language asset is read into one buffer sized by available(), decoded as
			// UTF-8 and parsed; its commands array fills commandDefinitions and commandNames.
			InputStream inputStream = getAssets().open(resources.getString(R.string.languageFile));
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			commandsJson = new String(buffer, "UTF-8");
		} catch (IOException e) {
			Log.e("LoadTips: ", e.getMessage());
		}
		try {
			JSONObject commandsJsonObject = new JSONObject(commandsJson);
			commandDefinitions = commandsJsonObject.getJSONArray("commands");
			for (int i = 0; i < commandDefinitions.length(); i++) {
				String commandName = commandDefinitions.getJSONObject(i).getString("name");
				commandNames.add(commandName);
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

		// Screen width converted from dp to pixels, then three small paddings removed; landscape
		// keeps 59% of the result.
		int screenWidth = dpToPx(getResources().getConfiguration().screenWidthDp);
		timelineWidth = (int)(screenWidth - resources.getDimension(R.dimen.padding_small));
		timelineWidth = (int)(timelineWidth - resources.getDimension(R.dimen.padding_small));
		timelineWidth = (int)(timelineWidth - resources.getDimension(R.dimen.padding_small));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			timelineWidth = (int)(timelineWidth * 0.59);
		}

		String line;
		try {
			BufferedReader bufferedReader;
			try {
				// Example programs come one per line; lines starting with "--" are skipped.
				bufferedReader = new BufferedReader(new InputStreamReader(this.getAssets().open(resources.getString(R.string.programExamplesFile)), "UTF-8"));
			} catch (IOException e) {
				Log.e("LoadTips: ", e.getMessage());
				bufferedReader = null;
			}
			line = bufferedReader.readLine();
			while (line != null) {
				if (!line.startsWith("--")) {
					examples.add(line);
				}
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
		} catch (IOException e) {
			//ignore
		}

		animationsEnabled = objectHolder.isTextAnimationsEnabled();
		premiumUnlocked = objectHolder.isProUser();
		// The session count comes from the preferences held by objectHolder, separate from this
		// activity's own preferences below.
		sessionPlayCount = ((SharedPreferences) objectHolder.preferences).getInt("sessionPlayCount", 0);

		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		fileName = prefs.getString("fileName", resources.getString(R.string.new1));
		updateFileTitle(fileName);
		startDuration = prefs.getInt("startDuration", defaultDuration);
		// maxDuration follows the saved startDuration, 900 s when nothing is saved.
		maxDuration = startDuration;

		description = prefs.getString("description", "");
		ErrorNotifier.applyText(descriptionView, resources.getDimension(R.dimen.smallText), description, resources.getColor(R.color.textDefault), 0);
		String code = prefs.getString("code", "").trim();
		loadCommands(code);

		// presetID 0 in preferences means no preset.
		presetId = prefs.getInt("presetID", 0);
		if (presetId == 0) presetId = null;
		soundListIndex = prefs.getInt("soundListIndex", 0);
		if (soundListIndex >= examples.size()) soundListIndex = 0;

		// A first launch with no saved program, preset or restored state shows the current
		// example.
		if (presetId == null && !restoringState && code.equals("")) {
			loadExample(1);
		}
		presetButtonsVisible = prefs.getBoolean("presetButtonsAreVisible", false);
		updateButtonVisibility();
		presetDatabase = new WaveDao(appContext, 3);
		// Sized once maxDuration is known, at the native rate.
		soundBuffer = new SampleBuffer(maxDuration, sampleRate, resources);
		// Hardware volume keys control the music stream that playTrack uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Non-premium users request a rewarded ad when adPolicy allows; RewardedAdCallback
		// receives the outcome.
		if (!premiumUnlocked && adPolicy.shouldSuppressAd()) {
			Log.d("AdMob", "Requesting a new Rewarded ad...");
			ObjectHolder holder = new ObjectHolder(1);
			sr.a(this, "ca-app-pub-0000000000000000/0000000000", new AdRequestData(holder), new RewardedAdCallback(this, 2));
		}
	}

	/**
	 * Finds the command whose id matches the long-pressed row and offers Move up except at the top
	 * and Move down except at the bottom. Each item carries the command id as its item id for
	 * onContextItemSelected.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		boolean isTop = false;
		boolean isBottom = false;
		int commandsSize = commands.size();
		for (int i = 0; i < commandsSize; i++) {
			CommandItem command = commands.get(i);
			if (command.id == v.getId()) {
				isTop = i == 0;
				isBottom = i == commandsSize - 1;
				break;
			}
		}
		if (!isTop) {
			menu.add(0, v.getId(), 0, "Move up");
		}
		if (!isBottom) {
			menu.add(0, v.getId(), 0, "Move down");
		}

		menu.add(0, v.getId(), 0, "Delete");
		menu.add(0, v.getId(), 0, "Duplicate");
		menu.add(0, v.getId(), 0, "Insert new block after");
	}

	/**
	 * Once the options menu exists its items replace the preset buttons: they collapse and the
	 * toggle hides. Save as is shown only for a loaded preset.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		Log.d("ProgrammerActivity", "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.programmer_menu, menu);
		saveMenuItem = menu.findItem(R.id.menuSaveAs);
		saveMenuItem.setVisible(presetId != null);
		menuCreated = true;
		presetButtonsVisible = false;
		updateButtonVisibility();
		return true;
	}

	/**
	 * Cancels any running playback task before the activity goes away.
	 */
	@Override
	public final void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	/**
	 * Menu items mirror the preset buttons; Add command appends at the end through the picker, and
	 * Help shows the help text in the description view in yellow with an animation.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menuSave) {
			if (presetId != null) {
				savePreset("");
			} else {
				showSaveAsDialog("");
			}
			return true;
		}
		if (itemId == R.id.menuSaveAs) {
			presetId = null;
			showSaveAsDialog(fileName);
			return true;
		}
		if (itemId == R.id.menuNew) {
			newProgram();
			return true;
		}
		if (itemId == R.id.menuSaveAsSoundFile) {
			saveAsAudioFile();
			return true;
		}
		if (itemId == R.id.menuList) {
			startActivityForResult(new Intent(this, ProgrammerPresetListActivity.class), 1);
			return true;
		}
		if (itemId == R.id.menuAddCommand) {
			insertPosition = commands.size();
			startActivityForResult(new Intent(this, LanguageActivity.class), 7);
			return true;
		}
		if (itemId == R.id.menuHelp) {
			float dimension = resources.getDimension(R.dimen.smallText);
			String helpText = resources.getString(R.string.programHelp);
			Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.banner_animation);
			descriptionView.setTextColor(Color.YELLOW);
			descriptionView.setGravity(Gravity.CENTER);
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
			descriptionView.startAnimation(animation);
			descriptionView.setText(helpText);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the session play count through objectHolder.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		resumed = false;
		objectHolder.setSessionPlayCount(sessionPlayCount);
	}

	/**
	 * Posts resumeRunnable 200 ms after the first resume of a fresh start, never after a restore.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		if (firstResume && !restoringState) {
			firstResume = false;
			handler.postDelayed(resumeRunnable, 200);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	/**
	 * Saves the program for the next onCreate. After a buffer overflow the render length drops by
	 * 60 s, not below 360 s: 900 becomes 840, then 780. The description text, serialized commands,
	 * file name, preset id with 0 for none, example index and toggle state are stored with
	 * apply(), which writes in the background.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		SharedPreferences.Editor editor = getPreferences(Activity.MODE_PRIVATE).edit();
		if (soundBuffer != null && soundBuffer.overflowed) {
			startDuration = startDuration - 60;
			if (startDuration < minDuration) {
				startDuration = minDuration;
			}
		}
		editor.putInt("startDuration", startDuration);
		editor.putString("fileName", fileName);
		editor.putInt("presetID", presetId == null ? 0 : presetId);
		editor.putInt("soundListIndex", soundListIndex);
		editor.putString("description", descriptionView.getText().toString());
		editor.putString("code", serializeCommands());
		editor.putBoolean("presetButtonsAreVisible", presetButtonsVisible);
		editor.apply();
		// Drops a pending resumeRunnable so it cannot run after stop.
		handler.removeCallbacks(resumeRunnable);
	}

	/**
	 * Saving reuses playback with saveAsAudioPending set, so it is refused while already playing.
	 */
	public final void saveAsAudioFile() {
		if (playing) {
			String errText = resources.getString(R.string.pressStopFirst);
			ErrorNotifier.showMessage(appContext, descriptionView, Color.YELLOW, resources.getDimension(R.dimen.H3), errText);
			return;
		}
		saveAsAudioPending = true;
		startPlayback();
	}

	/**
	 * Saves the current description and commands. Without presetId a new preset gets the given
	 * name or a default one; an id whose row is missing is treated the same way; an existing row
	 * only gets an update date. The id returned by saveProgrammerPreset becomes presetId, so later
	 * saves update the same row. Database errors show a message.
	 */
	public final void savePreset(String presetName) {
		try {
			Preset preset;

			if (presetId == null) {
				preset = new Preset();
				preset.name = presetName.length() > 0 ? presetName : resources.getString(R.string.newPreset);
				// The ISO date-time with 'T' replaced by a space matches the "yyyy-mm-dd hh:mm:ss"
				// form Timestamp.valueOf requires.
				preset.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
			} else {
				preset = presetDatabase.loadProgrammerPreset(presetId);
				if (!preset.found) {
					preset.name = presetName.length() > 0 ? presetName : resources.getString(R.string.newPreset);
					preset.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
				} else {
					// The update date keeps the ISO form with 'T'.
					preset.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
				}
			}
			preset.description = descriptionView.getText().toString();
			preset.code = serializeCommands();
			presetId = presetDatabase.saveProgrammerPreset(preset);
			fileName = preset.name;
			updateFileTitle(fileName);
			if (saveMenuItem != null) saveMenuItem.setVisible(true);
			updateButtonVisibility();
			ErrorNotifier.show(0, this, resources.getString(R.string.presetSaved));
			appendLog(resources.getString(R.string.presetSaved), 1);
		} catch (SQLiteException e) {
			ErrorNotifier.show(1, this, resources.getString(R.string.dbFileSaveError));
		}
	}

	/**
	 * Builds the parameter dialog from the command's definition. Up to five numbered rows show the
	 * non-channel parameters, and the first parameter of type channel, if any, becomes the left,
	 * right or stereo radio group. Each row shows the definition default when loadDefaults is set
	 * and one exists, else the current value. ProgrammingDialogListener gets the row count, the
	 * view, the channel flag and the command on OK. A JSON error ends the method without showing a
	 * dialog.
	 */
	public final void showParameterDialog(CommandItem commandItem, boolean loadDefaults) {
		try {
			JSONObject commandDefinition = findCommandDefinition(commandItem.name);
			JSONArray params = commandDefinition.getJSONArray("parameters");
			boolean hasChannelParameter = false;
			int channelOffset = 0;
			int channelIndex = 0;

			for (int i = 0; i < params.length(); i++) {
				JSONObject param = params.getJSONObject(i);
				if (param.getString("type").equals("channel")) {
					channelIndex = i;
					channelOffset = 1;
					hasChannelParameter = true;
					break;
				}
			}
			int paramCount = params.length() - channelOffset;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View dialogView = getLayoutInflater().inflate(R.layout.programmer_dialog, null);
			builder.setTitle(commandItem.displayName);
			builder.setView(dialogView);

			TableRow row0 = dialogView.findViewById(R.id.row0);
			// row0 is shown only for commands with no numeric parameters.
			if (paramCount > 0) {
				row0.setVisibility(View.GONE);
			}
			TableRow row1 = dialogView.findViewById(R.id.row1);
			row1.setVisibility(View.GONE);

			if (paramCount >= 1) {
				row1.setVisibility(View.VISIBLE);
				TextView paramLabel1 = dialogView.findViewById(R.id.LbValue1);
				final JSONObject param0 = params.getJSONObject(0);
				String labelText;
				if (param0.has("maximum")) {
					double maximum = param0.getDouble("maximum");
					// A maximum of 3600 is shown as maxDuration; minimum 0, maximum 1 and unit V
					// would read "[0-1]V" after the display name.
					if (maximum == 3600.0) maximum = maxDuration;
					labelText = String.format("%s [%.0f-%.0f]%s", param0.getString("displayName"), param0.getDouble("minimum"), maximum, param0.getString("unit"));
				} else {
					labelText = param0.getString("displayName") + " (" + param0.getString("unit") + ")";
				}
				paramLabel1.setText(labelText);
				EditText value1Input = dialogView.findViewById(R.id.TbValue1);
				String numberType0 = param0.getString("numberType");
				// Integer fields accept a sign; float fields accept a decimal point but no sign
				// key.
				if (numberType0.equals("integer")) {
					value1Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (numberType0.equals("float")) {
					value1Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				// Defaults win only when loadDefaults is set; otherwise the current value is shown
				// when params has that index.
				if (loadDefaults && param0.has("default")) {
					double defaultValue = param0.getDouble("default");
					value1Input.setText(NumberFormats.numberFormat.format(defaultValue));
				} else if (commandItem.params.length > 0) {
					value1Input.setText(NumberFormats.numberFormat.format(commandItem.params[0]));
				}
			}

			TableRow row2 = dialogView.findViewById(R.id.row2);
			row2.setVisibility(View.GONE);
			if (paramCount >= 2) {
				row2.setVisibility(View.VISIBLE);
				TextView paramLabel2 = dialogView.findViewById(R.id.LbValue2);
				final JSONObject param1 = params.getJSONObject(1);
				String labelText;
				if (param1.has("maximum")) {
					double maximum = param1.getDouble("maximum");
					if (maximum == 3600.0) maximum = maxDuration;
					labelText = String.format("%s [%.0f-%.0f]%s", param1.getString("displayName"), param1.getDouble("minimum"), maximum, param1.getString("unit"));
				} else {
					labelText = param1.getString("displayName") + " (" + param1.getString("unit") + ")";
				}
				paramLabel2.setText(labelText);
				EditText value2Input = dialogView.findViewById(R.id.TbValue2);
				String numberType1 = param1.getString("numberType");
				if (numberType1.equals("integer")) {
					value2Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (numberType1.equals("float")) {
					value2Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				if (loadDefaults && param1.has("default")) {
					double defaultValue = param1.getDouble("default");
					value2Input.setText(NumberFormats.numberFormat.format(defaultValue));
				} else if (commandItem.params.length > 1) {
					value2Input.setText(NumberFormats.numberFormat.format(commandItem.params[1]));
				}
			}

			TableRow row3 = dialogView.findViewById(R.id.row3);
			row3.setVisibility(View.GONE);
			if (paramCount >= 3) {
				row3.setVisibility(View.VISIBLE);
				TextView paramLabel3 = dialogView.findViewById(R.id.LbValue3);
				final JSONObject param2 = params.getJSONObject(2);
				String labelText;
				if (param2.has("maximum")) {
					double maximum = param2.getDouble("maximum");
					if (maximum == 3600.0) maximum = maxDuration;
					labelText = String.format("%s [%.0f-%.0f]%s", param2.getString("displayName"), param2.getDouble("minimum"), maximum, param2.getString("unit"));
				} else {
					labelText = param2.getString("displayName") + " (" + param2.getString("unit") + ")";
				}
				paramLabel3.setText(labelText);
				EditText value3Input = dialogView.findViewById(R.id.TbValue3);
				String numberType2 = param2.getString("numberType");
				if (numberType2.equals("integer")) {
					value3Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (numberType2.equals("float")) {
					value3Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				if (loadDefaults && param2.has("default")) {
					double defaultValue = param2.getDouble("default");
					value3Input.setText(NumberFormats.numberFormat.format(defaultValue));
				} else if (commandItem.params.length > 2) {
					value3Input.setText(NumberFormats.numberFormat.format(commandItem.params[2]));
				}
			}

			TableRow row4 = dialogView.findViewById(R.id.row4);
			row4.setVisibility(View.GONE);
			if (paramCount >= 4) {
				row4.setVisibility(View.VISIBLE);
				TextView paramLabel4 = dialogView.findViewById(R.id.LbValue4);
				final JSONObject param3 = params.getJSONObject(3);
				String labelText;
				if (param3.has("maximum")) {
					double maximum = param3.getDouble("maximum");
					if (maximum == 3600.0) maximum = maxDuration;
					labelText = String.format("%s [%.0f-%.0f]%s", param3.getString("displayName"), param3.getDouble("minimum"), maximum, param3.getString("unit"));
				} else {
					labelText = param3.getString("displayName") + " (" + param3.getString("unit") + ")";
				}
				paramLabel4.setText(labelText);
				EditText value4Input = dialogView.findViewById(R.id.TbValue4);
				String numberType3 = param3.getString("numberType");
				if (numberType3.equals("integer")) {
					value4Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (numberType3.equals("float")) {
					value4Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				if (loadDefaults && param3.has("default")) {
					double defaultValue = param3.getDouble("default");
					value4Input.setText(NumberFormats.numberFormat.format(defaultValue));
				} else if (commandItem.params.length > 3) {
					value4Input.setText(NumberFormats.numberFormat.format(commandItem.params[3]));
				}
			}

			TableRow row5 = dialogView.findViewById(R.id.row5);
			row5.setVisibility(View.GONE);
			if (paramCount >= 5) {
				row5.setVisibility(View.VISIBLE);
				TextView paramLabel5 = dialogView.findViewById(R.id.LbValue5);
				final JSONObject param4 = params.getJSONObject(4);
				String labelText;
				if (param4.has("maximum")) {
					double maximum = param4.getDouble("maximum");
					if (maximum == 3600.0) maximum = maxDuration;
					labelText = String.format("%s [%.0f-%.0f]%s", param4.getString("displayName"), param4.getDouble("minimum"), maximum, param4.getString("unit"));
				} else {
					labelText = param4.getString("displayName") + " (" + param4.getString("unit") + ")";
				}
				paramLabel5.setText(labelText);
				EditText value5Input = dialogView.findViewById(R.id.TbValue5);
				String numberType4 = param4.getString("numberType");
				if (numberType4.equals("integer")) {
					value5Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (numberType4.equals("float")) {
					value5Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}

				if (loadDefaults && param4.has("default")) {
					double defaultValue = param4.getDouble("default");
					value5Input.setText(NumberFormats.numberFormat.format(defaultValue));
				} else if (commandItem.params.length > 4) {
					value5Input.setText(NumberFormats.numberFormat.format(commandItem.params[4]));
				}
			}

			TableRow row6 = dialogView.findViewById(R.id.row6);
			if (hasChannelParameter) {
				RadioGroup channelRadioGroup = dialogView.findViewById(R.id.rgChannel);
				int channel = 2;
				// Stereo (2) is the fallback when the command has no channel value; a definition
				// default overrides it when loadDefaults is set, and values other than 0, 1 or 2
				// also select stereo.
				if (commandItem.params.length > channelIndex) channel = (int)commandItem.params[channelIndex];
				JSONObject channelParam = params.getJSONObject(channelIndex);
				if (loadDefaults && channelParam.has("default")) channel = channelParam.getInt("default");
				switch (channel) {
					case 0:
						channelRadioGroup.check(R.id.rbLeftChannel);
						break;
					case 1:
						channelRadioGroup.check(R.id.rbRightChannel);
						break;
					case 2:
						channelRadioGroup.check(R.id.rbStereoChannel);
						break;
					default:
						channelRadioGroup.check(R.id.rbStereoChannel);
						break;
				}
			} else {
				row6.setVisibility(View.GONE);
			}
			builder.setPositiveButton("OK", new ProgrammingDialogListener(this, paramCount, dialogView, hasChannelParameter, commandItem));
			builder.setNegativeButton("Cancel", new CancelListener(14, this));
			AlertDialog alert = builder.create();
			alert.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			alert.show();
		} catch (JSONException e) {
		}
	}

	/**
	 * Free users cannot save once the database holds the free-version row limit; otherwise a
	 * single-line name field prefilled with currentName goes to EditTextDialogListener on Save.
	 */
	public final void showSaveAsDialog(String currentName) {
		long rowCount = presetDatabase.countRows();
		int maxRows = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
		if (!premiumUnlocked && rowCount >= maxRows) {
			ErrorNotifier.show(1, this, resources.getString(R.string.onlyXRowsInFreeVersion, maxRows));
			return;
		}
		EditText input = new EditText(this);
		input.setHint(resources.getString(R.string.saveHint));
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setText(currentName);
		input.requestFocus();

		new AlertDialog.Builder(this).setTitle(resources.getString(R.string.saveAsPreset)).setView(input)
				.setPositiveButton(resources.getString(R.string.save), new EditTextDialogListener(this, input, 0))
				.setNegativeButton(resources.getString(R.string.cancel), new CancelListener(9)).show();
	}

	/**
	 * Marks playback stopped and cancels the task with interruption if it is running; the play
	 * button is disabled and shown grey at once.
	 */
	public final void stopPlayback() {
		playButton.setEnabled(false);
		playButton.setImageResource(R.drawable.ic_action_stop_grey);
		playing = false;
		saveAsAudioPending = false;
		if (playTask != null && (playTask.getStatus() == AsyncTask.Status.RUNNING)) {
			statusMessage = resources.getString(R.string.stoppingPlayThread);
			appendLog(statusMessage, 1);
			playTask.cancel(true);
		}
		objectHolder.setPlaying(playing);
	}

	/**
	 * Edits the description in a dialog prefilled with the current text; EditTextDialogListener
	 * handles OK.
	 */
	public void tbDescription_Click(View view) {
		String title = resources.getString(R.string.notes);
		String message = descriptionView.getText().toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = getLayoutInflater().inflate(R.layout.string_dialog_layout, null);
		builder.setTitle(title);
		builder.setView(dialogView);

		EditText input = dialogView.findViewById(R.id.TbInput);
		input.setText(message);
		builder.setPositiveButton("OK", new EditTextDialogListener(this, input, 1));
		builder.setNegativeButton("Cancel", new CancelListener(10));
		builder.show();
	}

	/**
	 * When the log mentions ".wav" past its first character, opens lastWavPath through the app's
	 * FileProvider and grants the viewer read access to the content Uri.
	 */
	public void tbLog_click(View view) {
		String logText = logView.getText().toString();
		if (logText.indexOf(".wav") > 0) {
			File wavFile = new File(lastWavPath);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", wavFile), "audio/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(intent);
		}
	}

	/**
	 * Save as needs both the expanded buttons and a loaded preset; the toggle shows only when
	 * there is no options menu.
	 */
	public final void updateButtonVisibility() {
		presetNewButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetSaveButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetSaveAsButton.setVisibility(presetButtonsVisible && (presetId != null) ? View.VISIBLE : View.GONE);
		presetSaveAsAudioButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetListButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetToggleButton.setVisibility(!menuCreated ? View.VISIBLE : View.GONE);
	}

	/**
	 * Landscape puts the name in the window title; portrait uses the file name label.
	 */
	public final void updateFileTitle(String title) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setTitle(resources.getString(R.string.programmerGenerator) + " | " + resources.getString(R.string.file) + " " + title);
		} else {
			fileNameLabel.setText(resources.getString(R.string.file) + " " + title);
		}
	}

	/**
	 * Appends a timestamped line, time then ">" then text, to the log view. Null text becomes
	 * empty, and text starting with "Error" is forced to type 3. Type 1 is appended plain; other
	 * types are colored through ModeUtils.ordinal.
	 */
	public final void appendLog(String text, int messageType) {
		if (text == null) {
			text = "";
		}
		if (text.startsWith("Error")) messageType = 3;
		Calendar calendar = new GregorianCalendar();
		String message = NumberFormats.timeFormat.format(calendar.getTime()) + ">" + text + "\n";
		if (messageType != 1) {
			SpannableString result = new SpannableString(message);
			int color;
			switch (ModeUtils.ordinal(messageType)) {
				case 0:
					color = resources.getColor(R.color.textDefault);
					break;
				case 1:
				case 2:
					color = Color.YELLOW;
					break;
				default:
					color = Color.WHITE;
					break;
			}
			result.setSpan(new ForegroundColorSpan(color), 0, result.length(), 0);
			logView.append(result);
		} else {
			logView.append(message);
		}
	}

	/**
	 * Converts dp to whole pixels by the display density, truncating, with a floor of 2: at
	 * density 2.0, 3 dp gives 6 px and 0 dp gives 2 px.
	 */
	public final int dpToPx(double dp) {
		int result = (int)(dp * getResources().getDisplayMetrics().density);
		return (result < 2) ? 2 : result;
	}
}
