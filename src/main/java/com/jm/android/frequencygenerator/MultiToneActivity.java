/*
 * Lets the user stack up to 32 tone rows, each with a frequency, phase, wave shape, output
 * channel, volume and mute flag, and play them together or save them. The row settings live in
 * parallel arrays indexed by row, and the row widgets sit in parallel lists that addRow appends to
 * and BtDeleteRow trims. Presets are stored through two WaveDao tables, one for header records and
 * one for line records, and the whole screen is written to SharedPreferences in onStop and read
 * back in onCreate. startPlayback launches a worker thread and a periodic graph refresh, and
 * stopPlayback interrupts the thread. Free users are held to a time limit unless they earn a
 * reward or give ad consent.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.tasks.RowRemovalRunnable;

import com.google.android.gms.internal.ads.im;
import com.google.android.gms.internal.ads.sr;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jjoe64.graphview.GraphView;

import notification.NotificationBuilder;

import dialogs.CancelListener;
import dialogs.RenameSaveListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import adrequest.AdRequestData;

import app.core.ObjectHolder;

import com.jjoe64.graphview.LegendRenderer;

import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import app.audio.AddToneDialogListener;
import app.audio.ConsentDialogListener;
import app.audio.FrequencySelectionListener;
import app.audio.ToggleClickListener;
import app.audio.InputDialogListener;
import app.audio.RewardedAdCallback;
import app.audio.SessionCallback;
import app.audio.ToneButtonListener;
import app.audio.MultiToneRunnable;

import app.storage.EnvelopeGenerator;
import app.storage.WaveDao;

import webview.TaggedDelegate;

import app.model.HeaderRecord;
import app.model.LineRecord;

import common.AnimationSet;
import app.format.NumberFormats;

import app.ui.ErrorNotifier;

/**
 * Activity that owns all tone state and is its own listener for every slider, so onProgressChanged
 * and the touch callbacks tell the sliders apart by identity or view id.
 */
public class MultiToneActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	public ImageButton presetNewButton;
	public ImageButton presetSaveButton;
	public ImageButton presetSaveAsButton;
	public ImageButton presetSaveAsAudioButton;
	public ImageButton presetListButton;
	public ImageButton presetButtonsToggleButton;
	public ImageButton playButton;
	public ImageButton stopButton;
	public TextView messageView;
	public TextView channelCountView;
	public Button addRowButton;
	public Button deleteRowButton;
	public SeekBar timeSeekBar;
	public Chronometer chronometer;
	public TextView timeView;
	public SeekBar pingSeekBar;
	public TextView pingView;
	public SeekBar fadeInSeekBar;
	public TextView fadeInView;
	public SeekBar fadeOutSeekBar;
	public TextView fadeOutView;
	public SeekBar attackSeekBar;
	public TextView attackView;
	public SeekBar decaySeekBar;
	public TextView decayView;
	public SeekBar sustainTimeSeekBar;
	public TextView sustainTimeView;
	public SeekBar sustainVolumeSeekBar;
	public TextView sustainVolumeView;
	public SeekBar releaseSeekBar;
	public TextView releaseView;
	public SeekBar silenceSeekBar;
	public TextView silenceView;
	public GraphView graphView;
	public TextView sampleRateView;
	public TextView fileNameView;
	public TextView adsrView;
	public static int defaultDuration;
	/**
	 * True between startPlayback and stopPlayback; it blocks newPreset, saveAsAudioFile and
	 * updateChannelMode, and it selects the stereo-only channel list in the tone dialog.
	 */
	public boolean playing = false;
	public Thread playThread;
	public Resources resources;
	public Context appContext;
	public int sampleRate;
	public final int notificationId = 13362458; // Identifies the ongoing notification.
	public NotificationManager notificationManager;
	public ArrayList<Series<DataPoint>> graphSeries = new ArrayList<>(); // One series per tone plus the sum.
	public boolean showTip = false;
	public int tipIndex = 0;
	public boolean tipsAtStartup = false;
	public final ArrayList<String> tips = new ArrayList<>();
	// Musical note names and their frequencies.
	public final String[] noteNames = new String[] { "- - -", "A0", "B0", "C1", "D1", "E1", "F1", "G1", "A1", "B1", "C2", "D2", "E2", "F2", "G2", "A2", "B2", "C3", "D3", "E3", "F3", "G3", "A3", "B3", "C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5", "D5", "E5", "F5", "G5", "A5", "B5" };
	/**
	 * Parallel to noteNames, so index 29 pairs 440.0 with "A4". Lookups use exact double equality,
	 * and index 0 is the "- - -" placeholder with frequency 0.0, which callers skip by requiring
	 * an index above zero.
	 */
	public final List<Double> noteFrequencies = Arrays.asList(new Double[] { 0.0, 27.5, 30.86, 32.7, 36.7, 41.2, 43.65, 48.99, 55.0, 61.73, 65.4, 73.41, 82.4, 87.3, 97.99, 110.0, 123.47, 130.81, 146.83, 164.81, 174.61, 195.99, 220.0, 246.94, 262.0, 294.0, 330.0, 349.0, 392.0, 440.0, 494.0, 523.0, 587.33, 659.25, 698.45, 783.99, 880.0, 987.76 });
	public double defaultFadeInTime;
	public double defaultFadeOutTime;
	public boolean savingToFile = false;
	public String fileName = "";
	/**
	 * Either 2 or 6, as set by updateChannelMode from the channel codes of the current rows.
	 */
	public short channelMode = 2;
	public int activeCount = 0;
	public int rowCount = 0;
	public int ping = 0;
	public final int maxPing = 8;
	/**
	 * Divides the number of cycles drawn in updateWaveforms: 2.0 shows half a cycle of the base
	 * tone across the graph and 0.5 shows two.
	 */
	public double zoom = 1.0;
	public double sampleScale = 1.0;
	public double masterGain = 1.0;
	public static int maxTime;
	public static int freePlayLimit;
	public final double maxFadeSeconds = 5.0; // Max for fade in and fade out.
	/**
	 * Database id of the loaded preset, or null for an unsaved one; onStop stores null as 0 and
	 * onCreate turns 0 back into null.
	 */
	public Integer presetId = null;
	public WaveDao presetDatabase;
	public WaveDao lineDatabase;
	public MenuItem waveMotionMenuItem;
	public MenuItem saveAsMenuItem;
	// Keep track of the play list values.
	public ArrayList<Integer> playlist = new ArrayList<Integer>();
	public boolean playlistMode = false;
	/**
	 * Position in playlist of the preset that is loaded; btPrevious_Click and btNext_Click keep it
	 * within 0 to size - 1.
	 */
	public int playlistIndex = 0;
	public Uri outputUri = null; // Destination of the audio file.
	public int interstitialCredits;
	public boolean isResumed = true;
	public boolean showIntroMessage = true;
	public boolean hasSavedState = false;
	public boolean isLandscape = false;
	public final double fullCircleDegrees = 360.0;
	public boolean optionsMenuShown = false;
	public boolean presetButtonsVisible = false;
	public boolean tipsVisible = true;
	public ObjectHolder settingsHelper;
	public TaggedDelegate billingHelper;
	public int adState = -1;
	public boolean playPressed = false;
	public boolean rewardPending = false;
	public boolean adFree;
	public int sessionPlayCount = 0;
	public AnimationSet tipAnimation;
	public boolean animateTips;
	public boolean showResultingWave;
	public boolean showWaveMotion;
	/**
	 * These six lists hold one entry per row in row order, so their sizes must stay equal to
	 * rowCount; addRow appends to all of them and BtDeleteRow and loadPreset remove from all of
	 * them.
	 */
	public final ArrayList<Integer> rowIds = new ArrayList<Integer>();
	public final ArrayList<TextView> channelLabels = new ArrayList<TextView>();
	public final ArrayList<SeekBar> volumeBars = new ArrayList<SeekBar>();
	public final ArrayList<TextView> volumeLabels = new ArrayList<TextView>();
	public final ArrayList<TextView> channelNameViews = new ArrayList<TextView>();
	public final ArrayList<EditText> frequencyFields = new ArrayList<EditText>();
	public final Handler handler = new Handler(); // Tips and graph refresh.
	public final Handler delayHandler = new Handler();
	public final double[] defaultFrequencies = new double[] { 440.0, 2000.0 };
	/**
	 * Row arrays have a fixed size of 32, which is why BtAddRow_Click refuses to add beyond 32
	 * rows; slots at rowCount and above are ignored by most loops, but updateStatusText and
	 * stopPlayback scan all 32.
	 */
	public double[] frequencies = new double[32];
	public double[] phases = new double[32];
	public String[] waveTypes = new String[32];
	public final String defaultWave = "sine";
	public double duration;
	public double[] volumes = new double[32];
	/**
	 * Snapshot of each row's volume taken in startPlayback, with 0 for rows at 0 Hz;
	 * updateWaveforms scales the drawn waves by these, not by volumes.
	 */
	public double[] currentVolumes = new double[32];
	/**
	 * One entry per time slider position, so progress 10 means 20 seconds; onCreate sets the
	 * slider max to the last index.
	 */
	public final double[] timeSteps = new double[] { 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 120.0, 180.0, 240.0, 300.0, 600.0, 900.0, 1800.0, 3600.0, 3600000.0 };
	public double fadeInTime;
	public double fadeOutTime;
	public double nyquist;
	public boolean[] mutedChannels = new boolean[32];
	/**
	 * Final, so loadPreset cannot reallocate it like the other arrays; addRow overwrites each slot
	 * it uses.
	 */
	public final String[] channelNames = new String[32];
	public double[] channelShares = new double[32];
	public final String defaultChannel = "S";
	/**
	 * Colours for the first eight tone series; rebuildGraph gives any later rows a random colour.
	 */
	public final ArrayList<Integer> seriesColors = new ArrayList<Integer>(Arrays.asList(
			Color.GREEN,
			Color.RED,
			Color.YELLOW,
			Color.rgb(0, 119, 204),
			Color.MAGENTA,
			Color.LTGRAY,
			Color.rgb(25, 255, 0),
			Color.GRAY));
	public im interstitialAd;
	public sr rewardedAd;
	public int rewardCount = 0;
	/**
	 * Reset to 0 in startPlayback and reduced by 0.1 on each graph update while showWaveMotion is
	 * on, which makes the drawn waves drift.
	 */
	public double phaseShift = 0.0;
	public EnvelopeGenerator envelope;
	public FirebaseAnalytics analytics;
	public MediaSession mediaSession;
	public boolean isTelevision;
	public final MultiToneRunnable firstTipRunnable = new MultiToneRunnable(this, 0); // Delay at startup
	public final MultiToneRunnable nextTipRunnable = new MultiToneRunnable(this, 1);
	public final MultiToneRunnable refreshRunnable = new MultiToneRunnable(this, 2); // Update graph

	/**
	 * Maps a channel code to a fixed index: FL 0, FR 1, FC 2, LF 3, BL 4, BR 5. Null and any other
	 * code, including the "S" used as defaultChannel, fall through to -1.
	 */
	public static int channelIndex(String channel) {
		// Index of the output channel, -1 when the channel is unknown or stereo.
		if (channel != null) {
			switch (channel) {
				case "BL":
					return 4;
				case "BR":
					return 5;
				case "FC":
					return 2;
				case "FL":
					return 0;
				case "FR":
					return 1;
				case "LF":
					return 3;
				default:
					break;
			}
		}
		return -1;
	}

	/**
	 * Keeps the field and the label in step; the field is what onStop persists and what Save As
	 * and the audio file name start from.
	 */
	public final void setFileName(String name) {
		fileName = name;
		fileNameView.setText(resources.getString(R.string.file) + " " + name);
	}

	/**
	 * Stores the time and moves the time slider to the first step that is equal to or greater than
	 * it, so the stored duration can lie between two slider steps. For free users whose no-ads
	 * window is over, the time is first capped at freePlayLimit.
	 */
	public final void setDuration(double time) {
		if (!adFree && billingHelper.isNoAdsWindowOver()) {
			if (time > freePlayLimit) time = freePlayLimit;
		}
		duration = time;
		// Example: a time of 25 passes 20 at index 10 and stops at 30, index 11, so the slider
		// shows 30 while duration stays 25 and the label reads "25s".
		for (int i = 0; i < timeSteps.length; i++) {
			if (timeSteps[i] == duration) {
				timeSeekBar.setProgress(i);
				updateTimeLabel();
				return;
			} else if (timeSteps[i] > duration) {
				timeSeekBar.setProgress(i);
				updateTimeLabel();
				return;
			}
		}
		// Reached only for times above the last step; the label is not refreshed on this path.
		timeSeekBar.setProgress(timeSeekBar.getMax());
	}

	/**
	 * Formats duration for the time label: below one second in milliseconds, below a minute in
	 * seconds, whole minutes as minutes and other longer times in seconds. A negative duration
	 * leaves the label empty.
	 */
	public final void updateTimeLabel() {
		String time = "";
		if ((duration >= 0) && (duration < 1)) {
			// Period is less than a second.
			time = String.format("%.0fms", duration * 1000.0);
		} else if ((duration >= 1) && (duration < 60)) {
			time = String.format("%.0fs", duration);
		} else if (duration >= 60) {
			// Example: 120 gives "2min", but 90 is not a whole number of minutes and gives "90s".
			if (duration % 60 == 0) {
				time = String.format("%.0fmin", duration / 60);
			} else {
				time = String.format("%.0fs", duration);
			}
		}
		// The infinity time resource overrides any format above with the short infinity text.
		if (duration == resources.getInteger(R.integer.infinityTime)) {
			time = resources.getString(R.string.infinityShort);
		}
		timeView.setText(time);
	}

	/**
	 * The updateSlider flag is true when the call comes from the slider itself, so the slider is
	 * moved only for values set from code or dialogs.
	 */
	public final void setPing(int pingTime, boolean updateSlider) {
		ping = pingTime;
		// Skipped for slider-driven calls so the slider is not set from inside its own change
		// callback.
		if (!updateSlider) pingSeekBar.setProgress(ping);
		pingView.setText(NumberFormats.pingFormat.format(ping));
	}

	/**
	 * Clamps the fade to maxFadeSeconds and mirrors it on a slider that counts milliseconds from 0
	 * to 5000. Values under one second are shown in milliseconds: 0.75 becomes 750 via
	 * millisFormat, while 2.5 goes through secondsFormat.
	 */
	public final void setFadeInTime(double fadeTime, boolean updateSlider) {
		fadeInTime = fadeTime;
		if (fadeInTime > maxFadeSeconds) fadeInTime = maxFadeSeconds;
		// Same updateSlider rule as setPing; the slider progress is the fade in whole
		// milliseconds.
		if (!updateSlider) fadeInSeekBar.setProgress((int) (fadeInTime * 1000.0));
		if (fadeInTime < 1) {
			fadeInView.setText(NumberFormats.millisFormat.format(fadeInTime * 1000.0));
		} else {
			fadeInView.setText(NumberFormats.secondsFormat.format(fadeInTime));
		}
	}

	/**
	 * Mirror of setFadeInTime for the fade out: clamped to maxFadeSeconds, slider in milliseconds,
	 * label in milliseconds below one second.
	 */
	public final void setFadeOutTime(double fadeTime, boolean updateSlider) {
		fadeOutTime = fadeTime;
		if (fadeOutTime > maxFadeSeconds) fadeOutTime = maxFadeSeconds;
		if (!updateSlider) fadeOutSeekBar.setProgress((int) (fadeOutTime * 1000.0));
		if (fadeOutTime < 1) {
			fadeOutView.setText(NumberFormats.millisFormat.format(fadeOutTime * 1000.0));
		} else {
			fadeOutView.setText(NumberFormats.secondsFormat.format(fadeOutTime));
		}
	}

	/**
	 * Replaces all rows with those of the preset whose id is in presetId and returns false without
	 * touching the rows when the header cannot be read or is not found. Callers such as
	 * onActivityResult and the playlist buttons start playback only on true.
	 */
	public final boolean loadPreset() {
		// Load an existing preset from the database.
		HeaderRecord header;
		try {
			header = presetDatabase.loadHeader(presetId);
		} catch (SQLiteException exception) {
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), resources.getString(R.string.dbFileLoadError));
			return false;
		}
		// Both failure checks come before any row is removed, so a failed load keeps the current
		// table.
		if (!header.found) {
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), resources.getString(R.string.dbFileLoadError));
			return false;
		}
		// Remove the old rows.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		tableLayout.removeAllViews();
		// The widget lists must be emptied together with the table views because addRow appends to
		// them and reads them by row index.
		rowIds.clear();
		channelLabels.clear();
		volumeBars.clear();
		volumeLabels.clear();
		channelNameViews.clear();
		frequencyFields.clear();
		// Reset the arrays for the rows of the preset to be loaded.
		frequencies = new double[32];
		volumes = new double[32];
		phases = new double[32];
		currentVolumes = new double[32];
		mutedChannels = new boolean[32];
		channelShares = new double[32];
		waveTypes = new String[32];
		// addRow increments rowCount, so it must start from 0 for the loop below to place lines at
		// indexes 0, 1, 2 and so on.
		rowCount = 0;
		// Header values go through the setters so the sliders and labels follow; setDuration may
		// also cap the stored time for free users.
		setFileName(header.name);
		setDuration(header.duration);
		setPing((int) header.ping, false);
		setFadeInTime(header.fadeInTime, false);
		setFadeOutTime(header.fadeOutTime, false);
		ArrayList<LineRecord> lines;
		String channel;
		// Lines are added in the order loadLines returns them, and savePreset relies on the same
		// order when it matches stored lines to rows by position.
		lines = lineDatabase.loadLines(header.id);
		int rowLineIndex = 0; // zero based
		for (LineRecord line : lines) {
			channel = line.channel;
			// Older presets stored plain left and right.
			if (channel.equals("L")) channel = "FL";
			if (channel.equals("R")) channel = "FR";
			// A mute value of 1 means muted; any other stored value loads as not muted.
			addRow(rowLineIndex, line.frequency, line.phase, channel, line.waveFormType, line.volume, line.mute == 1);
			rowLineIndex++;
		}
		// Run after all rows exist so a single surround row anywhere switches the mode to six
		// channels.
		updateChannelMode();
		String statusText;
		if (savingToFile) {
			statusText = resources.getString(R.string.creatingAudioFile);
		} else {
			statusText = resources.getString(R.string.presetLoad);
		}
		ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
		if (saveAsMenuItem != null) saveAsMenuItem.setVisible(true);
		updatePresetButtons();
		// Needed because graphSeries holds one series per row plus the sum, and the row count may
		// have changed.
		rebuildGraph();
		return true;
	}

	/**
	 * Opens a numeric dialog prefilled with value; InputDialogListener receives the target code,
	 * which LbValue_Click sets to 1 for time, 2 for fade in, 3 for fade out and 4 for ping. Input
	 * is limited to 20 characters.
	 */
	public final void showNumberInputDialog(String title, int target, double value) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		// Set an EditText view to get user input
		final EditText editText = new EditText(this);
		editText.setText(NumberFormats.inputFormat.format(value));
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		alert.setView(editText);
		// The OK handler gets the EditText itself and reads the typed text when pressed.
		alert.setPositiveButton("OK", new InputDialogListener(this, editText, target, 0));
		alert.setNegativeButton("Cancel", new CancelListener(3));
		alert.show();
	}

	/**
	 * Writes the header and one line record per row. With presetId null, or when the stored header
	 * is not found, a new header and fresh lines are written; otherwise existing lines are updated
	 * by position, extra rows get new lines and surplus stored lines are deleted. An empty name
	 * falls back to the newPreset string.
	 */
	public final void savePreset(String name) {
		// Save a new or update an existing preset.
		HeaderRecord header;
		boolean isNew = (presetId == null);
		if (isNew) {
			// Create a new preset header record.
			header = new HeaderRecord();
			if (name.length() <= 0) {
				header.name = resources.getString(R.string.newPreset);
			} else {
				header.name = name;
			}
			header.displayOrder = 0;
			// Timestamp.valueOf expects a space between date and time, so the T of the ISO format
			// is replaced first.
			header.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
		} else {
			// Access and update an existing preset header record.
			header = presetDatabase.loadHeader(presetId);
			if (header.found) {
				// It is an existing record.
				header.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
			} else {
				// The record is missing, so it is saved as a new one.
				if (name.length() <= 0) {
					header.name = resources.getString(R.string.newPreset);
				} else {
					header.name = name;
				}
				header.createDate = Timestamp.valueOf(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
				// Marks the missing-record case as new so every row below gets a fresh line record
				// instead of matching stored ones.
				isNew = true;
			}
		}
		header.duration = duration;
		header.ping = ping;
		header.fadeInTime = fadeInTime;
		header.fadeOutTime = fadeOutTime;
		// saveHeader returns the id that presetId keeps from here on, so the line records below
		// point at the saved header and later saves update it.
		presetId = presetDatabase.saveHeader(header);
		LineRecord line;
		if (isNew) {
			for (int i = 0; i < rowCount; i++) {
				line = new LineRecord();
				line.headerId = presetId;
				line.frequency = frequencies[i];
				line.waveFormType = waveTypes[i];
				line.phase = phases[i];
				line.volume = volumes[i];
				line.channel = channelNames[i];
				line.mute = mutedChannels[i] ? 1 : 0;
				lineDatabase.saveLine(line);
			}
		} else {
			// Access and update all existing records in the database.
			ArrayList<LineRecord> lines = lineDatabase.loadLines(presetId);
			for (int i = 0; i < rowCount; i++) {
				// Example: with 5 rows and 3 stored lines, rows 0 to 2 update the stored lines,
				// rows 3 and 4 get new records, and the deletion loop below does nothing.
				if (i < lines.size()) {
					line = lines.get(i);
				} else {
					line = new LineRecord();
					line.headerId = presetId;
				}
				line.frequency = frequencies[i];
				line.waveFormType = waveTypes[i];
				line.phase = phases[i];
				line.volume = volumes[i];
				line.channel = channelNames[i];
				line.mute = mutedChannels[i] ? 1 : 0;
				lineDatabase.saveLine(line);
			}
			// Delete the stored rows beyond the current row count.
			for (int i = rowCount; i < lines.size(); i++) {
				// Example: with 2 rows and 4 stored lines, the lines at positions 2 and 3 are
				// deleted by their _id, each through its own open and close of the writable
				// database.
				String[] whereArgs = new String[] { String.valueOf(lines.get(i).id) };
				lineDatabase.database = lineDatabase.helper.getWritableDatabase();
				lineDatabase.database.delete("Line", "_id = ? ", whereArgs);
				lineDatabase.database.close();
			}
		}
		String statusText;
		if (isNew) {
			statusText = resources.getString(R.string.presetSaved);
		} else {
			statusText = resources.getString(R.string.presetUpdated);
		}
		ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
		if (saveAsMenuItem != null) saveAsMenuItem.setVisible(true);
		updatePresetButtons();
		setFileName(header.name);
	}

	/**
	 * Guards savePreset with the free-version cap on the number of preset headers, which applies
	 * only to new presets, and turns SQLite or null pointer failures into a yellow error message
	 * after reporting them.
	 */
	public final void savePresetSafely(String name) {
		boolean isNew = (presetId == null);
		long headerCount = presetDatabase.countRows();
		int maxRecords = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
		// Example: with a cap of 10 and 10 headers stored, a free user can still update an
		// existing preset but cannot create an eleventh.
		if (!adFree && isNew && headerCount >= maxRecords) {
			String statusText = resources.getString(R.string.onlyXRowsInFreeVersion, maxRecords);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
			return;
		}
		try {
			savePreset(name);
		} catch (SQLiteException | NullPointerException exception) {
			// Report the failure to Crashlytics.
			FirebaseCrashlytics crashlytics = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
			if (crashlytics == null) {
				throw new NullPointerException("FirebaseCrashlytics component is not present.");
			}
			k4.s_2 core = crashlytics.a;
			Map emptyKeys = Collections.EMPTY_MAP;
			core.o.a.a(new e4.f_2(core, exception));
			// Shown after the report so the user sees the save error whichever of the two
			// exceptions occurred.
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), resources.getString(R.string.dbFileSaveError));
		}
	}

	/**
	 * Does nothing unless playing. The message priority is a pending reward first, then the
	 * playing-preset text when a preset is loaded, then a plural count of tones.
	 */
	public final void updateStatusText() {
		if (!playing) return;
		int totalTones = 0;
		// Counts across all 32 slots, not only the first rowCount, so activeCount includes any
		// non-zero frequency left in a higher slot.
		for (int i = 0; i < frequencies.length; i++) {
			if (frequencies[i] > 0) totalTones += 1;
		}
		activeCount = totalTones;
		String statusText;
		if ((playPressed) && (rewardPending)) {
			// A reward was just earned.
			statusText = resources.getString(R.string.rewardEarned, rewardCount);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
		} else if (presetId != null) {
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.body), resources.getString(R.string.playingPreset));
		} else {
			statusText = resources.getQuantityString(R.plurals.generatingNTones, activeCount, activeCount);
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
		}
		// Cleared whichever message was shown, so the reward text appears at most once per reward.
		rewardPending = false;
	}

	/**
	 * Recomputes channelMode from the rows unless playing, in which case mode and label stay as
	 * they were. "S", "FL" and "FR" keep stereo; any other code found switches to six channels.
	 */
	public final void updateChannelMode() {
		if (playing) return;
		// Any surround channel switches to six channel output.
		channelMode = 2;
		for (int i = 0; i < rowCount; i++) {
			if (channelNames[i].equals("FC") || channelNames[i].equals("LF") || channelNames[i].equals("BL") || channelNames[i].equals("BR")) {
				channelMode = 6;
				break;
			}
		}
		if (channelMode == 2) {
			channelCountView.setText(resources.getString(R.string.stereo2));
			return;
		}
		channelCountView.setText(resources.getString(R.string.multichannel));
	}

	/**
	 * Replaces the graph view with a new one holding one series per row followed by the sum
	 * series. The sum must stay at index rowCount, because updateWaveforms reads it there, so this
	 * must run after every change of rowCount.
	 */
	public final void rebuildGraph() {
		LinearLayout graphLayout = (LinearLayout) findViewById(R.id.GraphLayout);
		if (graphView != null) {
			graphLayout.removeView(graphView);
		}
		// A new list each time, so series from the previous graph cannot stay behind at shifted
		// indexes.
		graphSeries = new ArrayList<>();
		graphView = new GraphView(this);
		graphView.setOnClickListener(new ToggleClickListener(this));
		GridLabelRenderer gridLabels = graphView.getGridLabelRenderer();
		gridLabels.setVerticalLabelsVisible(false);
		gridLabels.setHorizontalLabelsVisible(false);
		Viewport viewport = graphView.getViewport();
		viewport.setYAxisBoundsManual(true);
		viewport.setXAxisBoundsManual(true);
		// Fixed bounds: 100 points, amplitude from -1 to 1.
		viewport.setMinY(-1.0);
		viewport.setMaxY(1.0);
		viewport.setMinX(0.0);
		viewport.setMaxX(99.0);
		DataPoint[] emptyPoints = new DataPoint[100];
		for (int i = 0; i < 100; i++) {
			emptyPoints[i] = new DataPoint(i, 0.0);
		}
		for (int i = 0; i < rowCount; i++) {
			LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
			series.setTitle(String.format("tone %d", i + 1));
			Random random = new Random();
			// Rows beyond the eighth get a random colour, so their colours change each time the
			// graph is rebuilt.
			series.setColor(i < seriesColors.size() ? seriesColors.get(i) : Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			graphSeries.add(series);
			graphView.addSeries(graphSeries.get(i));
		}
		// Resulting wave of all tones.
		LineGraphSeries<DataPoint> sumSeries = new LineGraphSeries<>();
		sumSeries.setTitle("SUM");
		sumSeries.setColor(Color.WHITE);
		sumSeries.setThickness(0);
		graphSeries.add(sumSeries);
		// The sum starts with thickness 0 and stays invisible until updateWaveforms finds more
		// than one active tone.
		graphView.addSeries(graphSeries.get(rowCount));
		graphView.setContentDescription(resources.getString(R.string.GraphWithWaveForms));
		LegendRenderer legendRenderer = graphView.getLegendRenderer();
		legendRenderer.setAlign(LegendRenderer.LegendAlign.TOP);
		legendRenderer.setVisible(true);
		legendRenderer.setBackgroundColor(Color.BLACK);
		float textSize = getResources().getDimension(R.dimen.verySmallText);
		legendRenderer.setTextSize(textSize);
		legendRenderer.setPadding(1);
		legendRenderer.setSpacing(1);
		// Added last so the new view takes the place the removed one had at the end of the layout.
		graphLayout.addView(graphView);
	}

	/**
	 * Handles two requests: 1 returns a list of preset ids from the preset list, and 3 returns a
	 * destination chosen in the system file picker. A result other than RESULT_OK is ignored.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case 1: // Returned from the preset list.
				if (resultCode == RESULT_OK) {
					playlistIndex = 0; // Always start with the first item in the list.
					// The list must hold at least one id because its first entry is read right
					// away; more than one id turns on playlist mode.
					playlist = data.getIntegerArrayListExtra("playList");
					presetId = playlist.get(playlistIndex);
					playlistMode = (playlist.size() > 1);
					savingToFile = data.getBooleanExtra("saveToFile", false);
					// The destination is read only when saving to a file was requested.
					if (savingToFile) outputUri = Uri.parse(data.getStringExtra("uri"));
					// If a tone is still playing, the new preset is not loaded here; playback is
					// only stopped.
					if (!playing) {
						if (loadPreset()) {
							startPlayback();
							stopButton.requestFocus();
						}
					} else {
						// Runs when a tone is already playing as the list returns.
						stopPlayback();
					}
				}
				break;
			case 3: // Returned from the file picker.
				// data may be null when the picker returns without a result.
				if (resultCode == RESULT_OK && data != null) {
					savingToFile = true;
					// Playback is reused to write the file: savingToFile and outputUri are set
					// before startPlayback so the playback run goes to the chosen file.
					outputUri = data.getData();
					if (!playing) {
						startPlayback();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The label's tag holds the row index set in addRow. The highlight and help text are based on
	 * the state before the toggle, so a muted row gets its highlight back as it is unmuted.
	 */
	public void Channel_Click(View view) {
		int rowId = (Integer) view.getTag();
		if (mutedChannels[rowId]) {
			setRowHighlight(rowId, true);
			ErrorNotifier.showHelp(messageView, resources.getDimension(R.dimen.smallText), resources.getString(R.string.channelNotMuteHelp, rowId + 1));
		} else {
			setRowHighlight(rowId, false);
			ErrorNotifier.showHelp(messageView, resources.getDimension(R.dimen.smallText), resources.getString(R.string.channelMuteHelp, rowId + 1));
		}
		// Toggle mute on that channel
		mutedChannels[rowId] = !mutedChannels[rowId];
	}

	/**
	 * Binds all views before any setter runs, because setDuration, the fade setters and setPing
	 * write to sliders and labels. It then restores the screen from the "multitoneActivity"
	 * preferences, falling back to two default rows, creates the databases and envelope, loads the
	 * tips and sets up ads and the TV media session.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multitone);
		resources = getResources();
		appContext = getApplicationContext();
		settingsHelper = new ObjectHolder(this);
		billingHelper = new TaggedDelegate(26, settingsHelper);
		tipAnimation = new AnimationSet(this);
		isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		hasSavedState = (savedInstanceState != null);
		resources.getInteger(R.integer.default_time);
		defaultDuration = 120;
		maxTime = resources.getInteger(R.integer.max_time);
		freePlayLimit = resources.getInteger(R.integer.play_time_no_reward);
		interstitialCredits = resources.getInteger(R.integer.interstitialAdCredits);
		messageView = (TextView) findViewById(R.id.lbWiki);
		messageView.setText("");
		chronometer = (Chronometer) findViewById(R.id.multitoneChronometer);
		timeSeekBar = (SeekBar) findViewById(R.id.seekBarTime);
		// One slider step per timeSteps entry, so progress is always a valid index into timeSteps.
		timeSeekBar.setMax(timeSteps.length - 1);
		timeSeekBar.setOnSeekBarChangeListener(this);
		timeView = (TextView) findViewById(R.id.lbTime);
		pingSeekBar = (SeekBar) findViewById(R.id.seekBarPing);
		pingSeekBar.setOnSeekBarChangeListener(this);
		pingView = (TextView) findViewById(R.id.lbPingValue);
		fadeInSeekBar = (SeekBar) findViewById(R.id.seekBarFadeInTime);
		// Millisecond resolution: 5 seconds gives a max of 5000.
		fadeInSeekBar.setMax((int) (maxFadeSeconds * 1000));
		fadeInSeekBar.setOnSeekBarChangeListener(this);
		fadeInView = (TextView) findViewById(R.id.lbFadeInTimeValue);
		fadeOutSeekBar = (SeekBar) findViewById(R.id.seekBarFadeOutTime);
		fadeOutSeekBar.setMax((int) (maxFadeSeconds * 1000));
		fadeOutSeekBar.setOnSeekBarChangeListener(this);
		fadeOutView = (TextView) findViewById(R.id.lbFadeOutTimeValue);
		adsrView = (TextView) findViewById(R.id.lbAdsr);
		adsrView.setText(resources.getString(R.string.adsrEnvelope, "OFF"));
		attackSeekBar = (SeekBar) findViewById(R.id.seekBarAttackTime);
		attackSeekBar.setOnSeekBarChangeListener(this);
		attackView = (TextView) findViewById(R.id.lbAttackTimeValue);
		decaySeekBar = (SeekBar) findViewById(R.id.seekBarDecayTime);
		decaySeekBar.setOnSeekBarChangeListener(this);
		decayView = (TextView) findViewById(R.id.lbDecayTimeValue);
		sustainTimeSeekBar = (SeekBar) findViewById(R.id.seekBarSustainTime);
		sustainTimeSeekBar.setOnSeekBarChangeListener(this);
		sustainTimeView = (TextView) findViewById(R.id.lbSustainTimeValue);
		sustainVolumeSeekBar = (SeekBar) findViewById(R.id.seekBarSustainVolume);
		sustainVolumeSeekBar.setOnSeekBarChangeListener(this);
		sustainVolumeView = (TextView) findViewById(R.id.lbSustainVolumeValue);
		releaseSeekBar = (SeekBar) findViewById(R.id.seekBarReleaseTime);
		releaseSeekBar.setOnSeekBarChangeListener(this);
		releaseView = (TextView) findViewById(R.id.lbReleaseTimeValue);
		silenceSeekBar = (SeekBar) findViewById(R.id.seekBarSilenceTime);
		silenceSeekBar.setOnSeekBarChangeListener(this);
		silenceView = (TextView) findViewById(R.id.lbSilenceTimeValue);
		playButton = (ImageButton) findViewById(R.id.btPlay);
		stopButton = findViewById(R.id.BtStop);
		addRowButton = findViewById(R.id.btAddRow);
		deleteRowButton = findViewById(R.id.btDeleteRow);
		// Layouts without the preset buttons get dummy objects.
		presetNewButton = findViewById(R.id.btPresetNew);
		if (presetNewButton == null) presetNewButton = new ImageButton(this);
		presetSaveButton = findViewById(R.id.btPresetSave);
		presetSaveAsButton = findViewById(R.id.btPresetSaveAs);
		if (presetSaveAsButton == null) presetSaveAsButton = new ImageButton(this);
		presetSaveAsAudioButton = findViewById(R.id.btPresetSaveAsAudioFile);
		if (presetSaveAsAudioButton == null) presetSaveAsAudioButton = new ImageButton(this);
		presetListButton = findViewById(R.id.btPresetList);
		if (presetListButton == null) presetListButton = new ImageButton(this);
		presetButtonsToggleButton = findViewById(R.id.btPresetButtonsToggle);
		if (presetButtonsToggleButton == null) presetButtonsToggleButton = new ImageButton(this);
		TableRow demoTableRow;
		demoTableRow = (TableRow) findViewById(R.id.trDemoRow);
		demoTableRow.setVisibility(View.GONE);
		channelCountView = (TextView) findViewById(R.id.lbChannelCount);
		sampleRateView = (TextView) findViewById(R.id.lbSampleRateValue);
		fileNameView = (TextView) findViewById(R.id.lbFileName);
		analytics = FirebaseAnalytics.getInstance(this);
		// The device's native output rate for music; the envelope and Nyquist limit are derived
		// from it.
		sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		// Example: a native rate of 48000 Hz gives a Nyquist limit of 24000 Hz.
		nyquist = sampleRate / 2.0;
		String sampleRateText = sampleRate + " Hz";
		sampleRateView.setText(sampleRateText);
		settingsHelper.preferences.getInt("decimalPlaces", 2);
		animateTips = settingsHelper.isTextAnimationsEnabled();
		tipsAtStartup = settingsHelper.preferences.getBoolean("displayTipsAtStartup", true);
		defaultFadeInTime = settingsHelper.preferences.getFloat("fadeInTime", 0.5F);
		defaultFadeOutTime = settingsHelper.preferences.getFloat("fadeOutTime", 0.5F);
		adFree = settingsHelper.isProUser();
		sessionPlayCount = settingsHelper.preferences.getInt("sessionPlayCount", 0);
		SharedPreferences settings = getSharedPreferences("multitoneActivity", MODE_PRIVATE);
		// The last message is restored only when the activity is recreated, and landscape joins
		// its lines with ". " to save height.
		if (hasSavedState) {
			// Restore values.
			String lastMessage = settings.getString("lbWiki", "");
			if (isLandscape) lastMessage = lastMessage.replace("\n", ". ");
			messageView.setTextColor(getResources().getColor(R.color.textDefault));
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smallText));
			messageView.setText(lastMessage);
		}
		// A tip flag saved in onStop wins over the startup setting only on recreation.
		tipIndex = settings.getInt("tipIndex", 0);
		if (hasSavedState) {
			showTip = settings.getBoolean("runTip", tipsAtStartup);
		} else {
			showTip = tipsAtStartup;
		}
		showWaveMotion = settings.getBoolean("showWaveMotion", true);
		showResultingWave = settings.getBoolean("showResultingWave", true);
		int totalLines = settings.getInt("totalHarmonics", 0);
		// Doubles are kept as their raw long bits because SharedPreferences has no double type;
		// onStop writes them the same way under the same keys.
		setDuration(Double.longBitsToDouble(settings.getLong("duration1", Double.doubleToRawLongBits(defaultDuration))));
		setFadeInTime(Double.longBitsToDouble(settings.getLong("fadeInTime1", Double.doubleToRawLongBits(defaultFadeInTime))), false);
		setFadeOutTime(Double.longBitsToDouble(settings.getLong("fadeOutTime1", Double.doubleToRawLongBits(defaultFadeOutTime))), false);
		setFileName(settings.getString("lbFileName", resources.getString(R.string.new1)));
		setPing(settings.getInt("ping", 0), false);
		// 0 stands for no preset, matching what onStop writes for null.
		presetId = settings.getInt("presetID", 0);
		if (presetId == 0) presetId = null;
		presetButtonsVisible = settings.getBoolean("presetButtonsAreVisible", false);
		updatePresetButtons();
		double frequency;
		String key;
		String channel;
		String waveType;
		double phase;
		double volume;
		// Rows are rebuilt in saved order, so i equals rowCount on each call as addRow requires.
		for (int i = 0; i < totalLines; i++) {
			frequency = Double.longBitsToDouble(settings.getLong(String.format("toneListRaw%d", i), 0));
			key = String.format("waveTypeList%d", i);
			waveType = settings.getString(key, defaultWave);
			key = String.format("phaseListRaw%d", i);
			phase = Double.longBitsToDouble(settings.getLong(key, 0));
			key = String.format("volumeSet%d", i);
			volume = settings.getFloat(key, 0);
			key = String.format("channelList%d", i);
			channel = settings.getString(key, defaultChannel);
			key = String.format("channelIsMutedListV2_%d", i);
			addRow(i, frequency, phase, channel, waveType, volume, settings.getBoolean(key, false));
		}
		// Fresh start: tone 1 at 440 Hz and full volume, tone 2 at 2000 Hz and half volume, both
		// on the stereo channel.
		if (rowCount == 0) {
			// Default values without a saved state.
			for (int i = 0; i < 2; i++) {
				if (i == 0) {
					volume = 1.0;
				} else {
					volume = 0.5;
				}
				addRow(i, defaultFrequencies[i], 0.0, defaultChannel, defaultWave, volume, false);
			}
		}
		updateChannelMode();
		rebuildGraph();
		// Indexes 0 and 1 select the header and line tables that loadPreset and savePreset use as
		// presetDatabase and lineDatabase.
		presetDatabase = new WaveDao(appContext, 0);
		lineDatabase = new WaveDao(appContext, 1);
		// Reset the envelope generator.
		EnvelopeGenerator envelopeGenerator = new EnvelopeGenerator();
		envelopeGenerator.enabled = false;
		envelopeGenerator.sampleRate = sampleRate;
		envelope = envelopeGenerator;
		// envelope must already be assigned here, because each progress change reaches
		// onProgressChanged, which writes the envelope fields; an attack of 0 leaves the envelope
		// disabled.
		attackSeekBar.setProgress(0);
		decaySeekBar.setProgress(100);
		sustainTimeSeekBar.setProgress(200);
		sustainVolumeSeekBar.setProgress(50);
		releaseSeekBar.setProgress(100);
		silenceSeekBar.setProgress(100);
		// Load the list of tips from the assets.
		String currentLine;
		String[] entryField;
		try {
			AssetManager assetManager = getAssets();
			BufferedReader in;
			InputStreamReader inputStreamReader;
			try {
				InputStream input = assetManager.open(resources.getString(R.string.multitoneTipsFile));
				inputStreamReader = new InputStreamReader(input, "UTF-8");
			} catch (IOException exception) {
				Log.e("LoadTips: ", exception.getMessage());
				inputStreamReader = null;
			}
			in = new BufferedReader(inputStreamReader);
			in.readLine(); // Skip the header line.
			currentLine = in.readLine();
			while (currentLine != null) {
				// The limit of -1 keeps trailing empty fields; a line needs at least two fields,
				// the first being the version flag and the second the tip text.
				entryField = currentLine.split(";", -1);
				// First field: 0 = tip for all versions, otherwise only without ad-free.
				if (entryField[0].equals("0") || !adFree) {
					tips.add(entryField[1]);
				}
				currentLine = in.readLine();
			}
			in.close();
		} catch (IOException ex) {
			// Pass
		}
		// A saved index can point past the list when fewer tips load, for example after the user
		// becomes ad-free.
		if (tipIndex >= tips.size()) tipIndex = 0;
		// The first tip is delayed by 400 ms only when tips at startup are on and the restored or
		// default flag allows it.
		if (tipsAtStartup) {
			if (showTip) {
				handler.postDelayed(firstTipRunnable, 400);
			}
		}
		// Load a rewarded ad.
		if (!adFree) {
			if (billingHelper.shouldSuppressAd()) {
				ObjectHolder requestBuilder = new ObjectHolder(1);
				sr.a(this, "ca-app-pub-0000000000000000/0000000000", new AdRequestData(requestBuilder), new RewardedAdCallback(this, 0));
			}
		}
		// Determine if the app is running on a television.
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// Only on a television is a media session created, and startPlayback, stopPlayback and
		// onDestroy check isTelevision before touching it.
		isTelevision = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
		if (isTelevision) {
			String appName = resources.getString(R.string.app_name);
			// The session handles media buttons and transport controls; SessionCallback receives
			// them.
			mediaSession = new MediaSession(this, appName);
			mediaSession.setCallback(new SessionCallback());
			mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		}
	}

	/**
	 * Once the menu exists it carries the preset actions, so the inline preset buttons are hidden
	 * and the toggle button goes away through optionsMenuShown.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		optionsMenuShown = true;
		presetButtonsVisible = false;
		getMenuInflater().inflate(R.menu.multi_tone_menu, menu);
		saveAsMenuItem = menu.findItem(R.id.menuSaveAs);
		// Save As is offered only when a preset is loaded, since it needs one to copy.
		saveAsMenuItem.setVisible(presetId != null);
		waveMotionMenuItem = menu.findItem(R.id.menuWaveMotion);
		waveMotionMenuItem.setChecked(showWaveMotion);
		menu.findItem(R.id.menuResultingWave).setChecked(showResultingWave);
		updatePresetButtons();
		return true;
	}

	/**
	 * Any menu choice stops the tip cycle. Save updates the loaded preset directly or asks for a
	 * name when there is none.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		showTip = false;
		int id = item.getItemId();
		if (id == R.id.menuNew) {
			newPreset();
		} else if (id == R.id.menuSave) {
			if (presetId != null) {
				savePresetSafely("");
			} else {
				showSavePresetDialog("");
			}
		} else if (id == R.id.menuSaveAs) {
			// Clearing presetId makes savePreset create a new header instead of updating the
			// loaded one.
			presetId = null;
			showSavePresetDialog(fileName);
		} else if (id == R.id.menuSaveAsSoundFile) {
			saveAsAudioFile();
		} else if (id == R.id.menuList) {
			// Playback is interrupted before the preset list opens; its result arrives in
			// onActivityResult with request 1.
			if (playThread != null) playThread.interrupt();
			Intent intent = new Intent(this, MultiTonePresetListActivity.class);
			startActivityForResult(intent, 1);
		} else if (id == R.id.menuBuildHarmonics) {
			// Target 6 goes to InputDialogListener with 32 as the suggested count, matching the
			// row limit.
			showNumberInputDialog(resources.getString(R.string.numberOfHarmonicsToGenerate, 32), 6, 32);
		} else if (id == R.id.menuWaveMotion) {
			// The checked state is flipped here because checkable menu items do not toggle
			// themselves.
			showWaveMotion = !item.isChecked();
			item.setChecked(showWaveMotion);
			return true;
		} else if (id == R.id.menuResultingWave) {
			showResultingWave = !item.isChecked();
			item.setChecked(showResultingWave);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the session play count, which startPlayback increments on each start.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		isResumed = false;
		settingsHelper.setSessionPlayCount(sessionPlayCount);
	}

	/**
	 * Time, ping and fade sliders react only to user moves, since their programmatic moves come
	 * from setters that already stored the value. Envelope and row volume sliders react to every
	 * change, which lets onCreate and addRow push values through them.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) showTip = false;
		// Only the time index is stored here; the free-time check runs when the finger lifts, in
		// onStopTrackingTouch.
		if (seekBar.equals(timeSeekBar)) {
			if (fromUser) {
				int index = timeSeekBar.getProgress();
				// Example: progress 15 stores 120 seconds straight from timeSteps, bypassing
				// setDuration's free-user cap.
				duration = timeSteps[index];
				updateTimeLabel();
			}
		} else if (seekBar.equals(pingSeekBar)) {
			if (fromUser) {
				// true tells the setter the slider already shows the value.
				setPing(seekBar.getProgress(), true);
			}
		} else if (seekBar.equals(fadeInSeekBar)) {
			if (fromUser) {
				setFadeInTime(seekBar.getProgress() / 1000.0, true);
			}
		} else if (seekBar.equals(fadeOutSeekBar)) {
			if (fromUser) {
				setFadeOutTime(seekBar.getProgress() / 1000.0, true);
			}
		} else if (seekBar.equals(attackSeekBar)) {
			// Example: 250 ms at 48000 Hz gives 12000 attack samples. The envelope is switched on
			// once attack goes above zero, and the label shows OFF only at an attack of 0.
			envelope.attackTime = progress;
			// Convert milliseconds to a number of samples.
			envelope.attackSamples = (int) ((progress / 1000.0) * envelope.sampleRate);
			if ((!envelope.enabled) && (progress > 0)) {
				envelope.enabled = true;
			}
			attackView.setText(NumberFormats.millisFormat.format(progress));
			String text;
			if (progress == 0) {
				text = resources.getString(R.string.adsrEnvelope, "OFF");
			} else {
				text = resources.getString(R.string.adsrEnvelope, "ON");
			}
			adsrView.setText(text);
		} else if (seekBar.equals(decaySeekBar)) {
			// Convert milliseconds to a number of samples.
			envelope.decaySamples = (int) ((progress / 1000.0) * envelope.sampleRate);
			decayView.setText(NumberFormats.millisFormat.format(progress));
		} else if (seekBar.equals(sustainTimeSeekBar)) {
			// Convert milliseconds to a number of samples.
			envelope.sustainSamples = (int) ((progress / 1000.0) * envelope.sampleRate);
			sustainTimeView.setText(NumberFormats.millisFormat.format(progress));
		} else if (seekBar.equals(sustainVolumeSeekBar)) {
			// Convert percent to a multiplier.
			envelope.sustainLevel = progress / 100.0;
			sustainVolumeView.setText(NumberFormats.percentFormat.format(progress));
		} else if (seekBar.equals(releaseSeekBar)) {
			// Convert milliseconds to a number of samples.
			envelope.releaseSamples = (int) ((progress / 1000.0) * envelope.sampleRate);
			releaseView.setText(NumberFormats.millisFormat.format(progress));
		} else if (seekBar.equals(silenceSeekBar)) {
			// Convert milliseconds to a number of samples.
			envelope.silenceSamples = (int) ((progress / 1000.0) * envelope.sampleRate);
			silenceView.setText(NumberFormats.millisFormat.format(progress));
		} else {
			// Volume bar of a tone row.
			double vol = progress / 100.0;
			// Row volume bars carry their row index as a tag. Example: progress 35 sets volume
			// 0.35 and the label to "35%", and raising a muted row above zero unmutes and
			// highlights it.
			int rowId = (Integer) seekBar.getTag();
			volumes[rowId] = vol;
			volumeLabels.get(rowId).setText(String.format("%d%%", progress));
			if (vol > 0 && mutedChannels[rowId]) {
				mutedChannels[rowId] = false;
				setRowHighlight(rowId, true);
			}
		}
	}

	/**
	 * Pushes the row arrays back into the row widgets, since dialogs and listeners write to the
	 * arrays while the activity is away. Setting a volume bar here goes through onProgressChanged,
	 * so volumes are rewritten from the rounded percentage.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		isResumed = true;
		EditText freqField;
		// Relies on the widget lists having at least rowCount entries.
		for (int i = 0; i < rowCount; i++) {
			freqField = frequencyFields.get(i);
			freqField.setText(NumberFormats.frequencyFormat.format(frequencies[i]));
			// Update mute and highlight.
			setRowHighlight(i, !mutedChannels[i]);
			volumeBars.get(i).setProgress((int) (volumes[i] * 100));
			channelNameViews.get(i).setText(channelNames[i]);
		}
		// The intro message is shown once, and only on a fresh start, so a recreation keeps the
		// restored message.
		if (showIntroMessage && !hasSavedState) {
			showIntroMessage = false;
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H2), resources.getString(R.string.multiToneGenerator));
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	/**
	 * Shows help for the slider being touched, by view id. The timer and fade-in help appear only
	 * when duration is above 2 seconds; sliders not listed show nothing.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		showTip = false;
		int message = -1;
		int seekBarID = seekBar.getId();
		if (seekBarID == R.id.seekBarTime) {
			message = R.string.TimeHelp;
		} else if (seekBarID == R.id.seekBarVolume1) {
			message = R.string.channelAmplitudeHelp;
		} else if (seekBarID == R.id.seekBarTimer) {
			if (duration > 2.0) {
				message = R.string.timeHelp;
			}
		} else if (seekBarID == R.id.seekBarFadeInTime) {
			if (duration > 2.0) {
				message = R.string.fadeInHelp;
			}
		} else if (seekBarID == R.id.seekBarFadeOutTime) {
			message = R.string.fadeOutHelp;
		} else if (seekBarID == R.id.seekBarPing) {
			message = R.string.pingHelp;
		}
		if (message != -1) {
			ErrorNotifier.showHelp(messageView, resources.getDimension(R.dimen.smallText), resources.getString(message));
		}
	}

	/**
	 * Runs the free-time check only once the time slider is released, so dragging through long
	 * times does not open a dialog per step.
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(timeSeekBar)) {
			// Cleared so updateStatusText does not treat this as a play press with a reward.
			playPressed = false;
			int index = timeSeekBar.getProgress();
			checkPlayLimit(timeSteps[index], true);
		}
	}

	/**
	 * Writes everything onCreate reads back, using the same keys. Volumes are narrowed to float,
	 * and the row keys carry the row index, so entries at indexes at or above a smaller saved
	 * rowCount stay stored but unread.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		SharedPreferences settings = getSharedPreferences("multitoneActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lbWiki", messageView.getText().toString());
		editor.putLong("duration1", Double.doubleToRawLongBits(duration));
		editor.putLong("fadeInTime1", Double.doubleToRawLongBits(fadeInTime));
		editor.putLong("fadeOutTime1", Double.doubleToRawLongBits(fadeOutTime));
		editor.putInt("ping", ping);
		editor.putInt("presetID", (presetId == null ? 0 : presetId));
		editor.putString("lbFileName", fileName);
		editor.putInt("tipIndex", tipIndex);
		editor.putBoolean("runTip", showTip);
		editor.putBoolean("presetButtonsAreVisible", presetButtonsVisible);
		editor.putBoolean("showWaveMotion", showWaveMotion);
		editor.putBoolean("showResultingWave", showResultingWave);
		editor.putInt("totalHarmonics", rowCount);
		String key;
		for (int i = 0; i < rowCount; i++) {
			key = String.format("toneListRaw%d", i);
			editor.putLong(key, Double.doubleToRawLongBits(frequencies[i]));
			key = String.format("waveTypeList%d", i);
			editor.putString(key, waveTypes[i]);
			key = String.format("phaseListRaw%d", i);
			editor.putLong(key, Double.doubleToRawLongBits(phases[i]));
			key = String.format("volumeSet%d", i);
			editor.putFloat(key, (float) volumes[i]);
			key = String.format("channelList%d", i);
			editor.putString(key, channelNames[i]);
			key = String.format("channelIsMutedListV2_%d", i);
			editor.putBoolean(key, mutedChannels[i]);
		}
		editor.apply();
		// Stops automatic tip cycling while the activity is not visible; the flag saved above
		// keeps the earlier state for the next creation.
		handler.removeCallbacks(nextTipRunnable);
		showTip = false;
	}

	/**
	 * Playback is stopped before the media session is released.
	 */
	@Override
	public final void onDestroy() {
		stopPlayback();
		if (isTelevision) {
			if (mediaSession != null) mediaSession.release();
		}
		super.onDestroy();
	}

	/**
	 * New rows start at 0 Hz, 0 volume and muted at index rowCount, and the graph is rebuilt for
	 * the extra series.
	 */
	public void BtAddRow_Click(View view) {
		if (rowCount >= 32) return; // No more rows are allowed.
		addRow(rowCount, 0.0, 0.0, defaultChannel, defaultWave, 0.0, true);
		rebuildGraph();
	}

	/**
	 * Removes the last row. Its volume is set to 0 and the row buttons are disabled straight away;
	 * while playing with that row sounding, the rest of the removal is handed to a
	 * RowRemovalRunnable posted after 500 ms, otherwise the frequency is cleared and rowCount
	 * drops now.
	 */
	public void BtDeleteRow_Click(View view) {
		if (rowCount <= 2) return; // At least two rows are always required.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		// rowIds holds the generated view id of each row, which is how the row view is found in
		// the table.
		tableLayout.removeView(findViewById(rowIds.get(rowCount - 1)));
		rowIds.remove(rowCount - 1);
		channelLabels.remove(rowCount - 1);
		volumeBars.remove(rowCount - 1);
		volumeLabels.remove(rowCount - 1);
		channelNameViews.remove(rowCount - 1);
		frequencyFields.remove(rowCount - 1);
		volumes[rowCount - 1] = 0.0;
		addRowButton.setEnabled(false);
		deleteRowButton.setEnabled(false);
		if (playing && frequencies[rowCount - 1] > 0.0) {
			// The row is removed after a delay while a tone is playing.
			RowRemovalRunnable stopAction = new RowRemovalRunnable(rowCount - 1, 9, this);
			delayHandler.postDelayed(stopAction, 500);
		} else {
			// With the frequency at 0 the slot counts as silent in updateStatusText and
			// stopPlayback, which scan all 32 slots.
			frequencies[rowCount - 1] = 0.0;
			rowCount -= 1;
			updateRowButtons();
			rebuildGraph();
		}
	}

	/**
	 * Flips the inline preset buttons; the visibility rules are in updatePresetButtons.
	 */
	public void BtPresetButtonToggle_Click(View view) {
		presetButtonsVisible = !presetButtonsVisible;
		updatePresetButtons();
	}

	/**
	 * Same as the List menu item: playback is interrupted and the list result comes back with
	 * request 1.
	 */
	public void BtPresetList_Click(View view) {
		if (playThread != null) playThread.interrupt();
		Intent intent = new Intent(this, MultiTonePresetListActivity.class);
		startActivityForResult(intent, 1);
	}

	public void BtPresetNew_Click(View view) {
		newPreset();
	}

	public void BtPresetSaveAsAudioFile_Click(View view) {
		saveAsAudioFile();
	}

	/**
	 * Same as the Save As menu item: clearing presetId makes the next save a new preset named from
	 * the dialog.
	 */
	public void BtPresetSaveAs_Click(View view) {
		presetId = null;
		showSavePresetDialog(fileName);
	}

	/**
	 * A loaded preset is saved at once without a name; otherwise a dialog asks for one.
	 */
	public void BtPresetSave_Click(View view) {
		showTip = false;
		if (presetId != null) {
			savePresetSafely("");
			return;
		}
		showSavePresetDialog("");
	}

	/**
	 * Asks for a preset name, prefilled with filename; RenameSaveListener handles the save button.
	 */
	public final void showSavePresetDialog(String filename) {
		final EditText editText = new EditText(this);
		editText.setHint(resources.getString(R.string.multitoneName));
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setText(filename);
		editText.requestFocus();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(resources.getString(R.string.saveAsPreset));
		alert.setView(editText);
		alert.setPositiveButton(resources.getString(R.string.save), new RenameSaveListener(this, editText, 1));
		alert.setNegativeButton(resources.getString(R.string.cancel), new CancelListener(2));
		Dialog dialog = alert.create();
		// The animation style is set on the window attributes before the dialog is shown.
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		wlp.windowAnimations = R.style.dialog_animation;
		dialog.show();
	}

	/**
	 * Resets the screen to a new unsaved preset while stopped. Rows are not removed: each existing
	 * row is reset in place to 0 Hz, sine, phase 0, stereo channel and half volume.
	 */
	public final void newPreset() {
		if (playing) {
			String statusText = resources.getString(R.string.pressStopFirst);
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
			return;
		}
		presetId = null;
		if (saveAsMenuItem != null) saveAsMenuItem.setVisible(false);
		updatePresetButtons();
		setFileName(resources.getString(R.string.new1));
		setDuration(defaultDuration);
		setFadeInTime(defaultFadeInTime, false);
		setFadeOutTime(defaultFadeOutTime, false);
		setPing(0, false);
		String channel;
		// Loops over rowCount, so the table keeps its current number of rows.
		for (int i = 0; i < rowCount; i++) {
			TextView channelNumberLabel = channelLabels.get(i);
			channelNumberLabel.setText(String.valueOf(i + 1));
			setRowHighlight(i, true);
			frequencies[i] = 0.0;
			EditText freqField = frequencyFields.get(i);
			freqField.setText(NumberFormats.frequencyFormat.format(frequencies[i]));
			waveTypes[i] = defaultWave;
			phases[i] = 0.0;
			SeekBar volumeBar = volumeBars.get(i);
			// When the value changes, this goes through onProgressChanged, which writes volumes[i]
			// = 0.5 and unmutes the row.
			volumeBar.setProgress(50);
			channel = defaultChannel;
			channelNames[i] = channel;
			channelNameViews.get(i).setText(channelNames[i]);
			channelShares[i] = 0.0;
		}
		String message = resources.getString(R.string.newPreset);
		ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), message);
	}

	/**
	 * Refused while playing. Otherwise asks the system picker for a WAV destination named after
	 * the current file name; the chosen Uri returns in onActivityResult with request 3.
	 */
	public final void saveAsAudioFile() {
		if (playing) {
			String statusText = resources.getString(R.string.pressStopFirst);
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("audio/x-wav");
		intent.putExtra(Intent.EXTRA_TITLE, fileName + ".wav");
		try {
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			// The device does not have a system file picker.
			String statusText = resources.getString(R.string.deviceDoesNotHaveSystemFilePicker);
			ErrorNotifier.showNote(messageView, resources.getDimension(R.dimen.body), statusText);
		}
	}

	/**
	 * Doubles zoom, which halves the cycles drawn: at zoom 2 the base tone covers half a cycle.
	 */
	public void btZoomMore_Click(View view) {
		showTip = false;
		zoom *= 2;
		ErrorNotifier.showHelp(messageView, resources.getDimension(R.dimen.smallText), resources.getString(R.string.zoomHelp));
	}

	/**
	 * Halves zoom, doubling the cycles drawn: at zoom 0.5 the base tone shows two cycles.
	 */
	public void btZoomLess_Click(View view) {
		showTip = false;
		zoom /= 2;
		ErrorNotifier.showHelp(messageView, resources.getDimension(R.dimen.smallText), resources.getString(R.string.zoomHelp));
	}

	/**
	 * The four value labels open a numeric dialog for their setting. Any other view with a tag
	 * holds a row index and opens the tone dialog for that row, whose OK button hands the edits to
	 * AddToneDialogListener.
	 */
	public void LbValue_Click(View view) {
		showTip = false;
		int target = 0;
		String title = null;
		double value = 0.0;
		Object tag;
		if (view.getId() == R.id.lbFadeInTimeValue) {
			title = resources.getString(R.string.enterFadeInValue);
			value = fadeInTime;
			target = 2;
		} else if (view.getId() == R.id.lbFadeOutTimeValue) {
			title = resources.getString(R.string.enterFadeOutValue);
			value = fadeOutTime;
			target = 3;
		} else if (view.getId() == R.id.lbTime) {
			title = resources.getString(R.string.enterTimeValue);
			value = duration;
			target = 1;
		} else if (view.getId() == R.id.lbPingValue) {
			title = resources.getString(R.string.enterPinValue);
			value = ping;
			target = 4;
		} else // Clicking on a row opens the tone dialog.
		{
			// Views without a tag that match none of the labels do nothing, because title stays
			// null.
			tag = view.getTag();
			if (tag != null) {
				int rowIndex = (Integer) tag;
				String dialogTitle = resources.getString(R.string.tone);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				View dialogLayout = this.getLayoutInflater().inflate(R.layout.tone_dialog_layout, null);
				dialog.setTitle(dialogTitle);
				dialog.setView(dialogLayout);
				final List<String> waveTypeNames = Arrays.asList("sine", "sawtooth", "triangle", "square");
				Spinner waveTypeSpinner = dialogLayout.findViewById(R.id.waveTypeList);
				ArrayAdapter<CharSequence> waveTypeAdapter = ArrayAdapter.createFromResource(this, R.array.waveTypeList, android.R.layout.simple_spinner_item);
				waveTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				waveTypeSpinner.setAdapter(waveTypeAdapter);
				// indexOf gives -1 for a wave type not in this list.
				waveTypeSpinner.setSelection(waveTypeNames.indexOf(waveTypes[rowIndex]));
				final List channelList = Arrays.asList("S", "FL", "FR", "FC", "LF", "BL", "BR");
				Spinner channelSpinner = dialogLayout.findViewById(R.id.channelList);
				ArrayAdapter<CharSequence> channelAdapter;
				// While stereo output is running only the stereo channel list is offered;
				// otherwise the six-channel list is used.
				if (playing && channelMode == 2) {
					// Stereo output is running.
					channelAdapter = ArrayAdapter.createFromResource(this, R.array.channelList2, android.R.layout.simple_spinner_item);
				} else {
					channelAdapter = ArrayAdapter.createFromResource(this, R.array.channelList6, android.R.layout.simple_spinner_item);
				}
				channelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				channelSpinner.setAdapter(channelAdapter);
				// The position is looked up in the code list "S", "FL", "FR", "FC", "LF", "BL",
				// "BR", which is also passed to the OK handler.
				channelSpinner.setSelection(channelList.indexOf(channelNames[rowIndex]));
				final EditText frequencyField = dialogLayout.findViewById(R.id.TbFrequency);
				double hertz = frequencies[rowIndex];
				if (hertz > 0) {
					String frequency = NumberFormats.detailFormat.format(hertz);
					frequencyField.setText(frequency);
				}
				final EditText phaseField = dialogLayout.findViewById(R.id.TbPhase);
				double radianAngle = phases[rowIndex];
				// Phases are kept in radians and shown in degrees: π/2 appears as 90.
				double degreeAngle = (radianAngle * 180) / Math.PI;
				String phase = NumberFormats.detailFormat.format(degreeAngle);
				phaseField.setText(phase);
				Spinner noteSpinner = dialogLayout.findViewById(R.id.spNotes);
				ArrayAdapter<String> notesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, noteNames);
				notesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				noteSpinner.setAdapter(notesAdapter);
				hertz = frequencies[rowIndex];
				if (hertz > 0) {
					// Select the note when the frequency matches one.
					int noteIndex = noteFrequencies.indexOf(hertz);
					// Exact match only: 440.0 selects A4 at index 29, while 441 or a 0 Hz row
					// leaves the note spinner on its first entry.
					if ((noteIndex > 0) && (noteIndex < noteSpinner.getAdapter().getCount())) {
						noteSpinner.setSelection(noteIndex);
					}
				}
				// Choosing a note is passed to FrequencySelectionListener with the dialog layout.
				noteSpinner.setOnItemSelectedListener(new FrequencySelectionListener(this, dialogLayout));
				final TextView moreButton = dialogLayout.findViewById(R.id.btZoomMore);
				final TextView lessButton = dialogLayout.findViewById(R.id.btZoomLess);
				moreButton.setOnClickListener(new ToneButtonListener(dialogLayout, lessButton, 0));
				// The decrease button starts disabled for frequencies below 1 Hz, including 0 Hz
				// rows.
				if (frequencies[rowIndex] < 1) {
					lessButton.setEnabled(false);
				}
				lessButton.setOnClickListener(new ToneButtonListener(dialogLayout, lessButton, 1));
				dialog.setPositiveButton("OK", new AddToneDialogListener(this, dialogLayout, waveTypeNames, channelList, rowIndex));
				dialog.setNegativeButton("Cancel", new CancelListener(4));
				dialog.show();
			}
		}
		// Reached only for the four value labels; the tone dialog branch leaves title null.
		if (title != null) showNumberInputDialog(title, target, value);
	}

	/**
	 * The highlight is the rounded blue background on the row label; resource 0 removes it.
	 */
	public final void setRowHighlight(int rowId, boolean turnOn) {
		if (turnOn) {
			channelLabels.get(rowId).setBackgroundResource(R.drawable.blue_round_background);
		} else {
			channelLabels.get(rowId).setBackgroundResource(0);
		}
	}

	/**
	 * Steps back one preset in the playlist. When stopped, it loads the previous entry and starts
	 * it if the load succeeds; when playing, it moves the index back by two and stops playback.
	 */
	public void btPrevious_Click(View view) {
		if (playlist.isEmpty()) {
			String statusText = resources.getString(R.string.thePlayListIsEmpty);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
			return;
		}
		// Check at the start of play list.
		if (playlistIndex == 0) {
			String statusText = resources.getString(R.string.reachStartOfPlaylist);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
			return;
		}
		// Any manual step turns playlist mode on even for a single-entry list.
		playlistMode = true;
		if (!playing) {
			playlistIndex -= 1;
			presetId = playlist.get(playlistIndex);
			if (loadPreset()) startPlayback();
		} else {
			playlistIndex -= 2; // Stopping advances the index by one.
			stopPlayback();
		}
	}

	/**
	 * Steps forward one preset. When stopped, it loads the next entry and plays it if the load
	 * succeeds; when playing, it only stops playback and leaves the index as it is.
	 */
	public void btNext_Click(View view) {
		if (playlist.isEmpty()) {
			String statusText = resources.getString(R.string.thePlayListIsEmpty);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
			return;
		}
		// Check at the end of play list.
		if (playlistIndex == playlist.size() - 1) {
			String statusText = resources.getString(R.string.reachEndOfPlaylist);
			ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
			return;
		}
		playlistMode = true;
		// The end check above keeps playlistIndex + 1 inside the list.
		if (!playing) {
			playlistIndex += 1;
			presetId = playlist.get(playlistIndex);
			if (loadPreset()) startPlayback();
		} else {
			stopPlayback();
		}
	}

	/**
	 * Toggles playback. Before starting, at least one row needs a non-zero frequency and at least
	 * one of those rows a volume above zero.
	 */
	public void btPlay_Click(View view) {
		playPressed = true;
		showTip = false;
		if (!playing) {
			// Called with fromTimeSlider false, for which checkPlayLimit skips its limit block and
			// returns true.
			if (checkPlayLimit(duration, false)) {
				int total = 0;
				int totalWithVolume = 0;
				// Example: rows at 440 Hz with volume 0 and 0 Hz with volume 1 give total 1 and
				// totalWithVolume 0, so the zero-volume message is shown.
				for (int i = 0; i < rowCount; i++) {
					if (frequencies[i] != 0.0) {
						total += 1;
						if (volumes[i] > 0.0) {
							totalWithVolume += 1;
						}
					}
				}
				if (total == 0) {
					String statusText = resources.getString(R.string.allChannelsHaveZeroFrequencies);
					ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
					return;
				}
				if (totalWithVolume == 0) {
					String statusText = resources.getString(R.string.allChannelsHaveZeroVolumes);
					ErrorNotifier.showMessage(appContext, messageView, Color.YELLOW, resources.getDimension(R.dimen.body), statusText);
					return;
				}
				startPlayback();
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * Turns off playlist mode; when nothing is playing the button closes the activity instead.
	 */
	public void btStop_Click(View view) {
		playlistMode = false;
		if (playing) {
			stopPlayback();
		} else {
			finish();
		}
	}

	/**
	 * A tap on the message area shows the next tip and stops automatic cycling.
	 */
	public void tvWiki_onClick(View view) {
		showTipText();
		if (showTip) {
			handler.removeCallbacks(nextTipRunnable);
			showTip = false;
		}
	}

	/**
	 * Shows the tip at tipIndex as HTML in the small default style and moves the index on,
	 * wrapping to 0 after the last tip. Landscape replaces line breaks with ". ".
	 */
	public final void showTipText() {
		String line = tips.get(tipIndex);
		if (isLandscape) line = line.replace("<br/>", ". ");
		if (tipIndex == -1) {
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.body), line);
		} else {
			messageView.setTextColor(getResources().getColor(R.color.textDefault));
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smallText));
			messageView.setGravity(Gravity.NO_GRAVITY);
			if (animateTips) messageView.startAnimation(tipAnimation.tipAnimation);
			messageView.setText(Html.fromHtml(line));
		}
		// Example: with 5 tips, index 4 is shown and the index goes to 5, which wraps back to 0.
		tipIndex++;
		if (tipIndex == tips.size()) tipIndex = 0;
	}

	/**
	 * Sets the playing state, locks the current orientation, posts the ongoing notification, fills
	 * currentVolumes from the sliders, starts the chronometer, then starts the worker thread and
	 * the first graph refresh.
	 */
	public final void startPlayback() {
		// Each start uses up one interstitial credit until none remain.
		if (interstitialCredits > 0) interstitialCredits--;
		// The graph phase drift restarts from 0 on every start.
		sampleScale = 1.0;
		phaseShift = 0.0;
		playing = true;
		sessionPlayCount += 1;
		// A thread that is still running is interrupted before the new one is created.
		if (playThread != null) {
			if (playThread.isAlive()) playThread.interrupt();
		}
		// Lock the current orientation while playing.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (playing) {
			playButton.setImageResource(R.drawable.ic_action_stop);
		}
		String channelID = resources.getString(R.string.notificationChannelID);
		// The notification uses the channel id from resources and opens this activity when tapped.
		NotificationBuilder builder = new NotificationBuilder(this, channelID);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.action_bar_icon));
		builder.notification.icon = R.drawable.ic_action_play;
		builder.contentTitle = NotificationBuilder.limitLength(resources.getString(R.string.app_name));
		builder.contentText = NotificationBuilder.limitLength(resources.getString(R.string.generating));
		Intent multiToneIntent = new Intent(this, MultiToneActivity.class);
		// SINGLE_TOP with CLEAR_TOP returns to the existing instance on top of the task instead of
		// creating a new one.
		multiToneIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		multiToneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; UPDATE_CURRENT
		// refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, multiToneIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.contentIntent = pendingIntent;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationManager.notify(notificationId, builder.build());
		// Update TV media session.
		if (isTelevision) {
			if (mediaSession != null) {
				mediaSession.setSessionActivity(pendingIntent);
				mediaSession.setActive(true);
				MediaMetadata.Builder mediaBuilder = new MediaMetadata.Builder();
				mediaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, resources.getString(R.string.app_name));
				mediaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, resources.getString(R.string.generating));
				mediaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, Uri.parse("android.resource://" + getPackageName() + "/2131165185").toString());
				mediaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, resources.getString(R.string.app_name));
				mediaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, resources.getString(R.string.generating));
				mediaSession.setMetadata(mediaBuilder.build());
			}
		}
		// Rows at 0 Hz get a volume of 0, so they draw flat and do not add to the sum.
		for (int i = 0; i < rowCount; i++) {
			SeekBar volumeSlider = volumeBars.get(i);
			double volume = volumeSlider.getProgress() / 100.0;
			currentVolumes[i] = (frequencies[i] == 0 ? 0 : volume);
		}
		// The chronometer counts from the moment playback starts.
		long baseTime = SystemClock.elapsedRealtime();
		chronometer.setBase(baseTime);
		chronometer.start();
		// The worker gets this activity and reads its fields directly while running.
		playThread = new Thread(new MultiToneRunnable(this, 4));
		playThread.start();
		// Update the graph every 100 milliseconds.
		handler.postDelayed(refreshRunnable, 100);
		settingsHelper.setPlaying(playing);
		updateStatusText();
	}

	/**
	 * Redraws every row series and the sum from the current frequencies, phases, wave types and
	 * volumes. It indexes graphSeries by row and by rowCount, so rebuildGraph must have run for
	 * the current row count.
	 */
	public final void updateWaveforms() {
		// Draw 100 points of each waveform and of their sum.
		double[] sum = new double[100];
		DataPoint[] points;
		// At zoom 1 the first row with a frequency (tone 0 unless it is at 0 Hz, which would divide
		// by zero) fills exactly one cycle across the 100 points, because the angle reaches 2π at
		// t = 100. Another tone at twice that frequency shows two cycles. Each halving of zoom shows
		// twice as many cycles.
		int baseRow = 0;
		while (baseRow < rowCount - 1 && frequencies[baseRow] == 0) baseRow++;
		// Example: a base tone of 440 Hz at zoom 1 gives 44000, so an 880 Hz row reaches an angle
		// of 2π at t = 50 and draws two cycles.
		double currentFrequency = frequencies[baseRow] * 100 * zoom;
		double angle;
		int activeChannelCount = 0;
		double volumeSum = 0;
		// Rows at 0 Hz get an empty series, so they vanish from the graph and are not counted.
		for (int channel = 0; channel < rowCount; channel++) {
			if (frequencies[channel] == 0) {
				((LineGraphSeries<DataPoint>) graphSeries.get(channel)).resetData(new DataPoint[0]);
			} else {
				activeChannelCount += 1;
				volumeSum += volumes[channel];
				points = new DataPoint[100];
				for (int t = 0; t < 100; t++) {
					// phaseShift adds the same drift to every row, so the waves move together and
					// their relation stays fixed.
					angle = 2 * Math.PI * frequencies[channel] * t / currentFrequency + phases[channel] + phaseShift;
					double value;
					String waveType = waveTypes[channel];
					switch (waveType) {
						case "sine":
							value = Math.sin(angle);
							break;
						case "sawtooth":
							// Example: an angle of π gives 0.5, then 1.0 after doubling, then 0.0
							// after the shift, the midpoint of the ramp.
							value = (angle / (2 * Math.PI));
							value -= Math.floor(value); // 0.0 to 1.0
							value *= 2; // 0.0 to 2.0
							value -= 1; // -1.0 to 1.0
							break;
						case "square":
							// Exactly zero, where the sine is neither above nor below, counts as
							// -1.
							value = (Math.sin(angle) > 0 ? 1 : -1);
							break;
						case "triangle":
							// Scaled by 2/pi to the range -1 to 1.
							value = Math.asin(Math.sin(angle)) * 0.6366197723675814;
							break;
						default:
							value = 0;
							break;
					}
					// Scaled by the snapshot taken at start and by masterGain, so moving a volume
					// bar while playing does not change the drawn amplitude.
					value *= currentVolumes[channel];
					value *= masterGain;
					DataPoint point = new DataPoint(t, value);
					sum[t] += value;
					points[t] = point;
				}
				((LineGraphSeries<DataPoint>) graphSeries.get(channel)).resetData(points);
			}
		}
		// The sum is hidden when no more than one tone is active.
		if (activeChannelCount <= 1 || !showResultingWave) {
			((LineGraphSeries<DataPoint>) graphSeries.get(rowCount)).setThickness(0);
		} else {
			((LineGraphSeries<DataPoint>) graphSeries.get(rowCount)).setThickness(8);
		}
		points = new DataPoint[100];
		for (int t = 0; t < 100; t++) {
			double value;
			// With one tone or none the sum is flat zero, matching the zero thickness set above.
			if (activeChannelCount <= 1) {
				value = 0;
			} else {
				// Divided by the sum of the row volumes. Example: rows at volumes 1.0 and 0.5
				// peaking together add to 1.5 and give 1.0.
				value = sum[t] / volumeSum;
			}
			points[t] = new DataPoint(t, value);
		}
		((LineGraphSeries<DataPoint>) graphSeries.get(rowCount)).resetData(points);
		// Each refresh shifts the phase by 0.1 radian, about 63 refreshes per full cycle.
		if (showWaveMotion) {
			phaseShift -= 0.1;
		}
	}

	/**
	 * Lowers the stored time to the given limit if it is at or above it, and can show the
	 * pro-version note. Example: with 600 seconds stored and a limit of 300, it becomes 300; with
	 * 120 stored, nothing changes.
	 */
	public final void applyTimeLimit(int duration, boolean showBanner) {
		// The parameter shadows the field, so this.duration is the current time and duration is
		// the limit.
		if (this.duration < duration) return;
		setDuration(duration);
		if (showBanner) {
			ErrorNotifier.showNote(messageView, getResources().getDimension(R.dimen.body), resources.getString(R.string.proVersionTimeOnly, duration));
		}
	}

	/**
	 * Applies only to free users whose no-ads window is over, when called from the time slider
	 * with a time above freePlayLimit; any other call returns true at once. A loaded rewarded ad
	 * leads to a reward question and false, otherwise ad consent may be requested and the time
	 * capped.
	 */
	public final boolean checkPlayLimit(double duration, boolean fromTimeSlider) {
		// Longer times than the free limit need a reward or ad consent.
		if (!adFree && billingHelper.isNoAdsWindowOver() && fromTimeSlider && duration > freePlayLimit) {
			// The reward dialog cannot be cancelled; ConsentDialogListener handles the answer with
			// codes 0 for yes and 1 for no.
			if (rewardedAd != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setCancelable(false);
				dialog.setTitle(resources.getString(R.string.reward));
				String rewardQuestion = resources.getQuantityString(R.plurals.rewardQuestion, freePlayLimit, freePlayLimit);
				dialog.setMessage(rewardQuestion);
				dialog.setPositiveButton(R.string.yes, new ConsentDialogListener(this, 0));
				dialog.setNegativeButton(R.string.no, new ConsentDialogListener(this, 1));
				AlertDialog alert = dialog.create();
				alert.show();
				return false;
			}
			// Without ad consent, the consent dialog is shown and the time is capped right away,
			// so a later answer works from the capped time.
			if (!((SharedPreferences) settingsHelper.preferences).getBoolean("canShowAds", false)) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(resources.getString(R.string.featureRequiresAdConsent));
				String message = resources.getString(R.string.pleaseConsentToUseThisFeature, freePlayLimit);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.yes, new ConsentDialogListener(this, 2));
				builder.setNegativeButton(R.string.notNow, new ConsentDialogListener(this, 3));
				AlertDialog alert = builder.create();
				alert.show();
				applyTimeLimit(freePlayLimit, true);
			}
			// Any adState other than 3 caps the time here, so this can run right after the cap
			// above with no further change.
			if (adState != 3) {
				applyTimeLimit(freePlayLimit, true);
			}
		}
		// Also reached after the consent path and the caps, so only the reward dialog path returns
		// false.
		return true;
	}

	/**
	 * Re-enables both row buttons, which BtDeleteRow_Click disables, and shows or hides them
	 * around the limits of 2 and 32 rows.
	 */
	public final void updateRowButtons() {
		addRowButton.setEnabled(true);
		deleteRowButton.setEnabled(true);
		// At 32 rows the add button is hidden; at 2 or fewer the delete button is hidden; between
		// those limits both become visible again.
		if (rowCount >= 32) {
			addRowButton.setVisibility(View.GONE);
		} else if (rowCount <= 2) {
			deleteRowButton.setVisibility(View.GONE);
		} else {
			addRowButton.setVisibility(View.VISIBLE);
			deleteRowButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the row settings at index i and appends a new row view plus one entry to each widget
	 * list. Because the lists are appended while the arrays are indexed, i must equal the current
	 * rowCount; every caller passes rowCount or a loop index that starts on an empty table.
	 */
	public final void addRow(int i, double rowFrequency, double rowPhase, String rowChannel, String rowWaveType, double rowVolume, boolean rowMuted) {
		frequencies[i] = rowFrequency;
		phases[i] = rowPhase;
		volumes[i] = rowVolume;
		currentVolumes[i] = 0.0;
		mutedChannels[i] = rowMuted;
		channelNames[i] = rowChannel;
		waveTypes[i] = rowWaveType;
		channelShares[i] = 0.0;
		// Add another row control.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		View row = getLayoutInflater().inflate(R.layout.multitone_row_control, tableLayout, false);
		// A generated id lets BtDeleteRow_Click find this row view again through rowIds.
		int rowId = View.generateViewId();
		row.setId(rowId);
		rowIds.add(rowId);
		// The label shows the note name when the frequency is a known note.
		TextView channelNumberLabel = row.findViewById(R.id.lbChannelNumberX);
		// Example: 440.0 shows "A4" instead of the row number; 0 Hz or a frequency not in the
		// table shows i + 1.
		int noteIndex = noteFrequencies.indexOf(rowFrequency);
		if (noteIndex > 0) {
			channelNumberLabel.setText(noteNames[noteIndex]);
		} else {
			String index = String.valueOf(i + 1);
			channelNumberLabel.setText(index);
		}
		// The row index is stored as a tag on the label, slider and frequency field so the shared
		// listeners know which row an event belongs to.
		channelNumberLabel.setTag(i);
		channelLabels.add(channelNumberLabel);
		setRowHighlight(i, rowFrequency > 0);
		// Turn on the new row unless it starts muted.
		setRowHighlight(i, !rowMuted);
		SeekBar volumeSlider = row.findViewById(R.id.seekBarVolumeX);
		volumeSlider.setTag(i);
		int volume = (int) (rowVolume * 100);
		volumeSlider.setProgress(volume);
		// Attached after the initial progress is set, so setting it here does not write back into
		// volumes through onProgressChanged.
		volumeSlider.setOnSeekBarChangeListener(this);
		volumeBars.add(volumeSlider);
		TextView volumeLabel = row.findViewById(R.id.lbVolumeX);
		String percent = String.format("%d%%", volume);
		volumeLabel.setText(percent);
		volumeLabels.add(volumeLabel);
		TextView channelName = row.findViewById(R.id.lbChannelX);
		channelName.setText(rowChannel);
		channelNameViews.add(channelName);
		EditText frequencyField = row.findViewById(R.id.frequencyValueX);
		frequencyField.setText(NumberFormats.frequencyFormat.format(rowFrequency));
		frequencyField.setTag(i);
		frequencyFields.add(frequencyField);
		tableLayout.addView(row);
		// Incremented only after all lists have their new entry, keeping list sizes and rowCount
		// in step.
		rowCount += 1;
		updateRowButtons();
	}

	/**
	 * Clears the playing flag, interrupts the worker thread, removes the notification, logs an
	 * analytics event with the number of non-zero tones and deactivates the TV media session.
	 */
	public final void stopPlayback() {
		playing = false;
		if (savingToFile) {
			String statusText = resources.getString(R.string.savingAudioTrackFile);
			ErrorNotifier.showMessage(appContext, messageView, Color.WHITE, resources.getDimension(R.dimen.H3), statusText);
		}
		// Only an interrupt is sent; the worker thread is expected to see it and end on its own.
		if (playThread != null) playThread.interrupt();
		if (notificationManager != null) notificationManager.cancel(notificationId);
		int totalTones = 0;
		// Counts all 32 slots, the same way updateStatusText does.
		for (double frequency : frequencies) {
			if (frequency > 0.0) totalTones++;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("TotalHarmonics", totalTones);
		analytics.a(bundle, "MultiToneTotalHarmonics");
		settingsHelper.setPlaying(playing);
		if (isTelevision) {
			if (mediaSession != null) mediaSession.setActive(false);
		}
	}

	/**
	 * The save button shows when either the menu is up or the inline buttons are on, Save As also
	 * needs a loaded preset, and the toggle button is shown only while no options menu has been
	 * created.
	 */
	public final void updatePresetButtons() {
		presetNewButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetSaveButton.setVisibility(optionsMenuShown || presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetSaveAsButton.setVisibility(presetButtonsVisible && presetId != null ? View.VISIBLE : View.GONE);
		presetSaveAsAudioButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetListButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);
		presetButtonsToggleButton.setVisibility(!optionsMenuShown ? View.VISIBLE : View.GONE);
	}
}
