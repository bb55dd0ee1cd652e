/*
 * Drives the screen that sets up and controls a tone or frequency sweep that PlayService renders
 * in the background. onCreate binds every widget and builds a small legend graph. It then restores
 * settings from this activity's private preferences if it is being recreated or the service is
 * already playing; otherwise it reads them from the launch extras, expanding a bare preset id from
 * WaveDao first, and starts playback. Each UI event goes through a setter that stores the value,
 * syncs its slider and label and derives dependent fields such as radians or amplitudes.
 * sendPlayParams then pushes the whole parameter set to the service while playing. onStop persists
 * the state for the next restore, finish hands it back to the caller, and savePreset writes it to
 * the database.
 */
package com.jm.android.frequencygenerator;

import listeners.ActivityReceiver;
import app.audio.CheckChangeListener;
import app.audio.ChronometerTickListener;
import dialogs.CancelListener;
import app.audio.InputDialogListener;
import dialogs.RenameSaveListener;
import app.audio.TtsInitListener;
import app.audio.ButtonTouchListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.WaveDao;

import app.util.PlayerUtils;
import app.text.StringConcat;
import com.jjoe64.graphview.GraphView;
import com.jm.android.frequencygenerator.util.ParametricGraphView;

import common.Util;

import format.Formats;

import base.BaseActivity;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import app.core.ObjectHolder;

import app.model.PresetRecord;
import model.Waveform;

import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;

import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

/**
 * The activity is itself the seek bar listener, so every slider registered in onCreate reports
 * here; onProgressChanged tells sliders apart by identity and onStartTrackingTouch by view id.
 */
public class PlayActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
  /**
   * Static so any instance can cancel the last volume warning before showing a new one, and so
   * onStop can cancel it when the screen leaves view.
   */
  public static Toast currentToast;

  /**
   * Read from an integer resource in onCreate before any slider value is mapped; it is the bottom
   * of the logarithmic slider scale in frequencyToProgress and progressToFrequency.
   */
  public static int minFrequency; // Hz
  /**
   * Set in onCreate to half the native output sample rate, so a 48000 Hz device gives 24000; both
   * frequency sliders get one less than this as their maximum.
   */
  public static int maxFrequency; // Hz

  /**
   * Each slider uses its own unit for progress: fdif and AM frequency in tenths of a hertz, AM
   * amplitude in hundredths, silence gap in hundredths of a second, fades in milliseconds, and the
   * timer as an index into durationSteps.
   */
  public SeekBar frequency1Slider, frequency2Slider, volumeSlider, volumeLeftSlider, volumeRightSlider, fdifRightSlider, phaseRightSlider, amFrequencyLeftSlider, amAmplitudeLeftSlider, amPhaseLeftSlider, amFrequencyRightSlider, amAmplitudeRightSlider, amPhaseRightSlider,
      timerSlider, silenceGapSlider, fadeInTimeSlider, fadeOutTimeSlider, pingSlider;

  public ImageButton volumeLeftMuteButton, volumeRightMuteButton, playButton, zoomInButton, zoomOutButton, nextButton, previousButton;

  /**
   * Looked up from the layout only; the graph that is drawn is a separate GraphView built in
   * onCreate.
   */
  public ParametricGraphView graphView;
  /**
   * Ends up holding the two-bar volume series added to the built graph, not the empty series first
   * created for it.
   */
  public BarGraphSeries<DataPoint> currentSeries;
  public LineGraphSeries<DataPoint> leftSeries;
  public LineGraphSeries<DataPoint> rightSeries;

  /**
   * Supplies the shared preferences, the pro-user check and the place where startPlayback records
   * whether play is on.
   */
  public ObjectHolder prefsHelper;
  /**
   * Opened in onCreate; presetExtras loads a Sweep row from it and savePreset counts, loads and
   * saves rows through it.
   */
  public WaveDao presetDatabase;

  public TextView frequency1Label, frequency2Label, volumeLeftLabel, volumeRightLabel, fdifRightLabel, phaseRightLabel, masterVolumeLabel, timeDelayLabel, helpLabel;
  public TextView amFrequencyLeftLabel, amAmplitudeLeftLabel, amPhaseLeftLabel, amFrequencyRightLabel, amAmplitudeRightLabel, amPhaseRightLabel, silenceGapLabel, repeatTypeLabel, sampleRateLabel, toneSweepLabel, freqValueLabel;
  public TextView fadeInTimeLabel, fadeOutTimeLabel, pingLabel, time1Label, fileNameLabel;

  public RadioGroup waveformGroup;
  public RadioGroup amLeftWaveformGroup, amRightWaveformGroup;

  public Switch amRightSwitch, amLeftSwitch;

  public Chronometer playChronometer;

  /**
   * Chooses, per the displayVolumeInDb preference, whether the channel volume labels show decibels
   * or a percentage.
   */
  public boolean displayVolumeInDb;
  /**
   * Fixed at 1, which selects the 0..100 x axis when the graph viewport is set up.
   */
  public final int logAxisMode = 1;

  /**
   * All three default to sine; the name-based setters match names case-insensitively and fall back
   * to sine for any name they don't know.
   */
  public Waveform waveform = Waveform.sine, amWaveformLeft = Waveform.sine, amWaveformRight = Waveform.sine;

  /**
   * masterVolume is a music stream step from 0 to maxVolume, the stream's own maximum, which is
   * also the master slider's range.
   */
  public int masterVolume, maxVolume;
  /**
   * Per-channel volume as a percentage; it is also the slider progress and is divided by 100 to
   * give amplitudeLeft and amplitudeRight.
   */
  public float volumeLeftPercent, volumeRightPercent;
  public Resources resources;
  /**
   * Built in onCreate from the decimalPlaces preference, default 2; hzFormat is the same format
   * with " Hz" appended.
   */
  public String numberFormat;
  public String hzFormat;

  /**
   * Shown after the file label and used as the preset name on save; empty until a preset or saved
   * state supplies one.
   */
  public String fileName = "";
  /**
   * The timer slider's progress is an index into this table of seconds, 34 entries from 50 ms up
   * to 3600000. The values are float literals widened to double, so they compare equal to
   * durations that went through a float, as the saved-preferences path stores them.
   */
  public final double[] durationSteps = {0.05f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 20.0f, 30.0f, 40.0f, 50.0f, 60.0f, 120.0f, 180.0f, 240.0f, 300.0f, 600.0f, 900.0f, 1800.0f, 3600.0f, 60 * 60 * 1000.0f};

  /**
   * Null means the settings have no preset row yet; preferences and extras carry 0 for that case,
   * and both restore paths turn 0 back into null.
   */
  public Integer presetId;

  /**
   * playing mirrors this screen's idea of play state, alongside PlayService.isPlaying; nextOctave,
   * previousOctave, increment and decrement are commands sent with every parameter update, and
   * startPlayback clears all four.
   */
  public boolean leftMuted, rightMuted, speechEnabled, playing, paused, sweep, sweepUp, logSweep, logFrequencySliders, fullVersion, highVolumeWarning, nextOctave, previousOctave, increment, decrement, amLeftEnabled, amRightEnabled, saveToFile, savePending, isCanceled, playExample;
  public AudioManager audioManager = null;

  public ActivityReceiver headsetReceiver;
  public Uri outputUri;
  /**
   * Each phase kept in degrees has a radian twin that its setter derives; the services receive
   * only the radian values. Times such as silenceGap and the fades are in seconds.
   */
  public double frequency1, frequency2, duration, phaseRightDeg, phaseRightRad, frequencyDif, amFrequencyLeft, amFrequencyRight, amAmplitudeLeft, amAmplitudeRight, amPhaseLeftDeg, amPhaseRightDeg, amPhaseLeftRad, amPhaseRightRad, silenceGap, fadeInTime, fadeOutTime;
  /**
   * amplitudeLeft and amplitudeRight run 0..1 and are what the service receives as channel levels:
   * the percentage divided by 100, or 0 while the channel is muted.
   */
  public double deltaFrequency, deltaFrequencyOctave, amplitudeLeft = 1, amplitudeRight = 1, octaveFrequency;
  public double zoomStart, zoomEnd;

  public TableRow silenceGapRow, amFrequencyLeftRow, amFrequencyRightRow, amAmplitudeLeftRow, amPhaseLeftRow, amWaveformLeftRow, amAmplitudeRightRow, amPhaseRightRow, amWaveformRightRow, fadeInRow, fadeOutRow;
  public TextToSpeech tts;
  public double maxDuration;
  /**
   * Repeat mode code: 1 none, 2 repeat, 3 wobble, shown as loop by updateLabels; the restore paths
   * map any unknown name to 1.
   */
  public int repeatType = 3;

  public String tempFileName;
  /**
   * helpTimeout is stored before help text is shown; ping is a whole count, and a nonzero count
   * hides the fade rows in setPing.
   */
  public int helpTimeout = 0, ping = 0;
  public double frequencyPercent;
  public final boolean dualChannelInit = true;
  /**
   * Upper limit in seconds for both fades; setFadeInTime and setFadeOutTime clamp to it and their
   * sliders span it in milliseconds.
   */
  public final double maxFadeTime = 10;
  /**
   * The octave buttons send half or double this value as the target octave frequency.
   */
  public double baseOctaveFrequency = 0;
  /**
   * Kept so onDestroy can dismiss a dialog still on screen when the activity goes away.
   */
  public AlertDialog activeDialog;
  /**
   * Native output rate of the music stream, read in onCreate; it fixes maxFrequency and is shown
   * by updateLabels.
   */
  public int sampleRate;
  public final int maxPing = 8;
  /**
   * startPlayback sets the mark to the next whole thousand hertz in the sweep direction and the
   * step to plus or minus 1000.
   */
  public float sweepMarkFrequency, sweepMarkStep;
  /**
   * Silence gap slider range in seconds; the slider spans it in hundredths, so its maximum is
   * 3000.
   */
  public final double maxSilenceGap = 30;
  /**
   * Five minutes, in the same seconds unit as silenceGap.
   */
  public final double maxEnteredSilenceGap = 5 * 60;
  /**
   * Registered in onStart for the service's finished, low-buffer and progress actions, and
   * unregistered in onDestroy.
   */
  public final ActivityReceiver playbackReceiver = new ActivityReceiver(this, 0);

  /**
   * Both are shown as the upper bound in the titles of the value entry dialogs for frequency
   * difference and AM frequency.
   */
  public final double fdifMaxFrequency = 3000, lfoMaxFrequency = 1000;

  /**
   * Both are SystemClock.elapsedRealtime values in milliseconds; btPlay_Click uses them to move
   * the chronometer base across a pause.
   */
  public long playStartTime, pauseTime;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The base setup and the play layout must exist before any findViewById call below.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.play);

    resources = getResources();
    // Everything below that reads preferences goes through this holder's preferences field.
    prefsHelper = new ObjectHolder(this);

    // Animation
    AnimationUtils.loadAnimation(this, R.anim.move_up);
    AnimationUtils.loadAnimation(this, R.anim.move_right);
    AnimationUtils.loadAnimation(this, R.anim.move_left);
    AnimationUtils.loadAnimation(this, R.anim.banner_animation);

    // Must be read before any frequency is set, since the logarithmic slider mapping divides by
    // it.
    minFrequency = resources.getInteger(R.integer.min_frequency);

    // The step size lives in a dimension resource holding a float, so it is read through a
    // TypedValue rather than as a dimension in pixels.
    TypedValue outValueDeltaF = new TypedValue();
    resources.getValue(R.dimen.deltaf, outValueDeltaF, true);

    // This step is sent to the service with every update and copied into deltaFrequencyOctave when
    // an octave button is pressed.
    deltaFrequency = outValueDeltaF.getFloat();

    resources.getInteger(R.integer.preview_time);

    // Sliders
    frequency1Slider = findViewById(R.id.seekBarFrequency1);
    // Every slider registered here reports to onProgressChanged, onStartTrackingTouch and
    // onStopTrackingTouch on this activity.
    frequency1Slider.setOnSeekBarChangeListener(this);

    frequency2Slider = findViewById(R.id.seekBarFrequency2);
    frequency2Slider.setOnSeekBarChangeListener(this);

    volumeSlider = findViewById(R.id.seekBarVolume);
    volumeSlider.setOnSeekBarChangeListener(this);

    volumeLeftSlider = findViewById(R.id.seekBarVolumeLeft);
    volumeLeftSlider.setOnSeekBarChangeListener(this);

    volumeRightSlider = findViewById(R.id.seekBarVolumeRight);
    volumeRightSlider.setOnSeekBarChangeListener(this);

    fdifRightSlider = findViewById(R.id.seekBarFdifRight);
    fdifRightSlider.setOnSeekBarChangeListener(this);

    phaseRightSlider = findViewById(R.id.seekBarPhaseRight);
    phaseRightSlider.setOnSeekBarChangeListener(this);

    // AM left
    amLeftSwitch = findViewById(R.id.swAmAmplitudeModulationLeft);
    // The left switch gets code 0 and the right switch code 1 on the same listener class.
    amLeftSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 0));

    amFrequencyLeftSlider = findViewById(R.id.seekBarAmFrequencyLeft);
    amFrequencyLeftSlider.setOnSeekBarChangeListener(this);

    amAmplitudeLeftSlider = findViewById(R.id.seekBarAmAmplitudeLeft);
    amAmplitudeLeftSlider.setOnSeekBarChangeListener(this);

    amPhaseLeftSlider = findViewById(R.id.seekBarAmPhaseLeft);
    amPhaseLeftSlider.setOnSeekBarChangeListener(this);

    // AM right
    amRightSwitch = findViewById(R.id.swAmAmplitudeModulationRight);
    amRightSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 1));

    amFrequencyRightSlider = findViewById(R.id.seekBarAmFrequencyRight);
    amFrequencyRightSlider.setOnSeekBarChangeListener(this);

    amAmplitudeRightSlider = findViewById(R.id.seekBarAmAmplitudeRight);
    amAmplitudeRightSlider.setOnSeekBarChangeListener(this);

    amPhaseRightSlider = findViewById(R.id.seekBarAmPhaseRight);
    amPhaseRightSlider.setOnSeekBarChangeListener(this);

    // Timer
    timerSlider = findViewById(R.id.seekBarTimer);
    // Progress is an index, so the maximum is the last index of durationSteps, 33 for its 34
    // entries.
    timerSlider.setMax(durationSteps.length - 1);
    timerSlider.setOnSeekBarChangeListener(this);

    silenceGapSlider = findViewById(R.id.seekBarSilenceGap);
    // 30 seconds times 100 gives a maximum of 3000, so each step is 10 ms.
    silenceGapSlider.setMax((int) ((maxSilenceGap) * 100));
    silenceGapSlider.setOnSeekBarChangeListener(this);

    fadeInTimeSlider = findViewById(R.id.seekBarFadeInTime);
    // 10 seconds times 1000 gives a maximum of 10000, so each step is 1 ms; the fade-out slider
    // below uses the same scale.
    fadeInTimeSlider.setMax((int) ((maxFadeTime) * 1000));
    fadeInTimeSlider.setOnSeekBarChangeListener(this);

    fadeOutTimeSlider = findViewById(R.id.seekBarFadeOutTime);
    fadeOutTimeSlider.setMax((int) ((maxFadeTime) * 1000));
    fadeOutTimeSlider.setOnSeekBarChangeListener(this);

    pingSlider = findViewById(R.id.seekBarPing);
    pingSlider.setOnSeekBarChangeListener(this);

    // Freq value
    freqValueLabel = findViewById(R.id.lbFreqValue);
    // The frequency value label starts empty.
    freqValueLabel.setText("");

    helpLabel = findViewById(R.id.tvWiki);
    phaseRightLabel = findViewById(R.id.lbPhaseRightValue);
    masterVolumeLabel = findViewById(R.id.lbMasterVolumeValue);
    volumeLeftLabel = findViewById(R.id.lbVolumeLeftValue);
    volumeRightLabel = findViewById(R.id.lbVolumeRightValue);
    fdifRightLabel = findViewById(R.id.lbFdifRightValue);
    amFrequencyLeftLabel = findViewById(R.id.lbAmFrequencyLeftValue);
    amAmplitudeLeftLabel = findViewById(R.id.lbAmAmplitudeLeftValue);
    amPhaseLeftLabel = findViewById(R.id.lbAmPhaseLeftValue);
    amFrequencyRightLabel = findViewById(R.id.lbAmFrequencyRightValue);
    amAmplitudeRightLabel = findViewById(R.id.lbAmAmplitudeRightValue);
    amPhaseRightLabel = findViewById(R.id.lbAmPhaseRightValue);
    silenceGapLabel = findViewById(R.id.lbSilenceGapValue);
    repeatTypeLabel = findViewById(R.id.lbRepeatType);
    sampleRateLabel = findViewById(R.id.lbSampleRate);
    toneSweepLabel = findViewById(R.id.LbToneSweep);

    timeDelayLabel = findViewById(R.id.LbTimeDelayValue);

    fadeInTimeLabel = findViewById(R.id.lbFadeInTimeValue);
    fadeOutTimeLabel = findViewById(R.id.lbFadeOutTimeValue);
    pingLabel = findViewById(R.id.lbPingValue);
    time1Label = findViewById(R.id.lbTime1);

    volumeLeftMuteButton = findViewById(R.id.btVolumeLeftMute);
    volumeRightMuteButton = findViewById(R.id.btVolumeRightMute);

    playButton = findViewById(R.id.btPlay);

    zoomInButton = findViewById(R.id.btZoomMore);
    zoomOutButton = findViewById(R.id.btZoomLess);
    nextButton = findViewById(R.id.btNext);
    previousButton = findViewById(R.id.btPrevious);

    waveformGroup = findViewById(R.id.radioGroupWaveform);
    amLeftWaveformGroup = findViewById(R.id.radioGroupAMWaveformLeft);
    amRightWaveformGroup = findViewById(R.id.radioGroupAmWaveformRight);
    frequency1Label = findViewById(R.id.lbFrequency1Value);
    frequency2Label = findViewById(R.id.lbFrequency2Value);

    fileNameLabel = findViewById(R.id.lbFileName);

    this.playChronometer = findViewById(R.id.chrono);

    // The hardware volume keys then change the music stream, the same stream the master slider
    // drives.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The master slider's range is the stream's own step count, so its progress maps one to one
    // onto setStreamVolume.
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    volumeSlider.setMax(maxVolume);
    // Passing false moves the slider to the current stream level and updates the label without
    // writing the level back to the stream.
    setMasterVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), false);

    // Get main layout
    silenceGapRow = findViewById(R.id.rowSilenceGap);

    amFrequencyLeftRow = findViewById(R.id.rowAmFrequencyLeft);
    amFrequencyRightRow = findViewById(R.id.rowAmFrequencyRight);
    amAmplitudeLeftRow = findViewById(R.id.rowAmAmplitudeLeft);
    amPhaseLeftRow = findViewById(R.id.rowAmPhaseLeft);
    amWaveformLeftRow = findViewById(R.id.rowAmWaveformLeft);
    amAmplitudeRightRow = findViewById(R.id.rowAmAmplitudeRight);
    amPhaseRightRow = findViewById(R.id.rowAmPhaseRight);
    amWaveformRightRow = findViewById(R.id.rowAmWaveformRight);
    fadeInRow = findViewById(R.id.rowFadeInTime);
    fadeOutRow = findViewById(R.id.rowFadeOutTime);

    graphView = findViewById(R.id.parametricGraphView);

    presetDatabase = new WaveDao(getApplicationContext(), 4);

    // The chronometer started by playback reports each tick to this listener.
    playChronometer.setOnChronometerTickListener(new ChronometerTickListener(this, 1));

    // The zoom buttons share one touch listener class and are told apart by the codes 0 and 1.
    zoomInButton.setOnTouchListener(new ButtonTouchListener(0, this));
    zoomOutButton.setOnTouchListener(new ButtonTouchListener(1, this));

    // The top playable frequency is half the sample rate, so a 44100 Hz device gets 22050 Hz.
    sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    maxFrequency = sampleRate / 2;

    // With the maximum at maxFrequency minus one, the linear mapping (progress plus 1) covers 1 Hz
    // up to maxFrequency.
    frequency1Slider.setMax(maxFrequency - 1);
    frequency2Slider.setMax(maxFrequency - 1);

    numberFormat = Util.buildFormat(prefsHelper.preferences.getInt("decimalPlaces", 2), "%.", "f");
    hzFormat = StringConcat.concat(new StringBuilder(), numberFormat, " Hz");
    // Both default to logarithmic; logFrequencySliders picks the slider mapping and logSweep is
    // only passed on to the service.
    logFrequencySliders = prefsHelper.preferences.getBoolean("logFrequencySliders", true);
    logSweep = prefsHelper.preferences.getBoolean("logSweep", true);

    // Read Shared Preferences
    speechEnabled = prefsHelper.preferences.getBoolean("speechValues", false);

    highVolumeWarning = prefsHelper.preferences.getBoolean("highVolumeWarning", true);
    displayVolumeInDb = prefsHelper.preferences.getBoolean("displayVolumeInDb", false);

    // Pro users skip the free preset limit in savePreset.
    fullVersion = prefsHelper.isProUser();

    // Text to speech is created only when the speech preference is on; onDestroy stops and shuts
    // it down only when it exists.
    if (speechEnabled) {
      tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this, 0));
    }

    // Built in code and added to GraphLayout at the end of setup; axis labels are hidden, so only
    // the series and legend show.
    final GraphView graph = new GraphView(this);
    GridLabelRenderer gridLabels = graph.getGridLabelRenderer();
    gridLabels.setHorizontalLabelsVisible(false);
    gridLabels.setVerticalLabelsVisible(false);

    // Graph styles
    Viewport viewport = graph.getViewport();
    // Manual bounds stop the graph from rescaling to its data; the y range is fixed at -1..1.
    viewport.setYAxisBoundsManual(true);
    viewport.setXAxisBoundsManual(true);

    viewport.setMinY(-1);
    viewport.setMaxY(1);
    // logAxisMode is final and set to 1, so the 0..100 branch is the one that runs.
    if (logAxisMode == 1)// 0..100
    {
      viewport.setMinX(0);
      viewport.setMaxX(100);
    } else {
      viewport.setMinX(-1);
      viewport.setMaxX(1);
    }

    // 100 points at x 0 to 99 fill the 0..100 x range, each starting at y 0.
    int graphPointCount = 100;

    // points shared by both channels
    DataPoint[] points = new DataPoint[graphPointCount];
    for (int i = 0; i < graphPointCount; i++) {
      points[i] = new DataPoint(i, 0);
    }
    // Green line titled Left; the right series below uses the same points and keeps its default
    // color.
    leftSeries = new LineGraphSeries<>(points);
    leftSeries.setTitle("Left");
    leftSeries.setColor(Color.GREEN);

    rightSeries = new LineGraphSeries<>(points);
    rightSeries.setTitle("Right");

    // Volume points
    DataPoint[] currentPoints = {new DataPoint(2, 0), new DataPoint(5, 0)};
    // Replaced a few lines below by volumeSeries, so this empty series is never drawn.
    currentSeries = new BarGraphSeries<>();

    // Two bars at x 2 and x 5, both at height 0.
    BarGraphSeries<DataPoint> volumeSeries = new BarGraphSeries<>(currentPoints);

    new AccelerateInterpolator(2);

    // The BarGraphSeries created above is replaced here. Only volumeSeries is added to the graph.
    currentSeries = volumeSeries;

    graph.addSeries(currentSeries);

    graph.addSeries(leftSeries);
    graph.addSeries(rightSeries);

    // Styling is applied after the series is added to the graph; spacing 50 sets the gap between
    // bars and values are drawn above them.
    currentSeries.setTitle("Volume");
    currentSeries.setColor(Color.RED);
    currentSeries.setSpacing(50);
    currentSeries.setDrawValuesOnTop(true);

    // The legend sits at the top on black, with text sized from the verySmallText dimension so the
    // Left, Right and Volume titles fit.
    LegendRenderer legendRenderer = graph.getLegendRenderer();
    legendRenderer.setAlign(LegendRenderer.LegendAlign.TOP);
    legendRenderer.setVisible(true);
    legendRenderer.setBackgroundColor(Color.BLACK);
    float textSize = getResources().getDimension(R.dimen.verySmallText);
    legendRenderer.setTextSize(textSize);
    legendRenderer.setPadding(1);

    ((LinearLayout) findViewById(R.id.GraphLayout)).addView(graph);

    // Recreated, or returning while the service still plays: state comes from the preferences
    // onStop wrote, and playback is not restarted because the service is already running.
    if (savedInstanceState != null || PlayService.isPlaying) {
      // getPreferences with MODE_PRIVATE opens a file private to this activity, the same one
      // onStop writes to.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      presetId = prefs.getInt("presetID", 0);
      // 0 is how onStop stores a missing preset, so it is mapped back to null here.
      if (presetId == 0) presetId = null;
      fileName = prefs.getString("fileName", "");
      fileNameLabel.setText(resources.getString(R.string.file) + " " + fileName);

      playExample = prefs.getBoolean("playExample", false);

      String waveformType = prefs.getString("waveformType", "sine");
      setWaveform(waveformType);

      sweep = prefs.getBoolean("sweep", false);

      // The default is the field's current value, so a missing key leaves maxDuration unchanged, 0
      // on a fresh instance.
      this.maxDuration = prefs.getFloat("maxDuration", (float) maxDuration);

      double maxDuration = this.maxDuration;

      // Finds the index of maxDuration in durationSteps. That index becomes the timer slider's
      // maximum, so the user cannot pick a step longer than the saved maximum; for example, 60
      // seconds sits at index 24.
      int i = 0;
      while (i < durationSteps.length) {
        if (durationSteps[i] == maxDuration) {
          break;
        }
        i++;
      }
      if (i == durationSteps.length) i = -1; // not found
      timerSlider.setMax(i);

      // Restored after the timer maximum is set, so setDuration places the thumb within the
      // limited range.
      duration = prefs.getFloat("duration", (float) duration);
      setDuration(duration);

      // Each value is restored through its setter with false, so the setter also moves the slider;
      // a float round trip means doubles come back with float precision.
      frequency1 = prefs.getFloat("startFrequency", (float) frequency1);
      setFrequency1(frequency1, false);

      frequency2 = prefs.getFloat("endFrequency", (float) frequency2);
      setFrequency2(frequency2, false);

      String repeatLabel = "none";
      repeatLabel = prefs.getString("repeatType", repeatLabel);
      // Only "repeat" and "wobble" are recognised; "none" and any other name give code 1.
      repeatType = repeatLabel.equals("repeat") ? 2 : repeatLabel.equals("wobble") ? 3 : 1;

      phaseRightDeg = prefs.getFloat("phaseRight", (float) phaseRightDeg);
      setPhaseRight(phaseRightDeg, false);

      frequencyDif = prefs.getFloat("frequencyDif", (float) frequencyDif);
      setFrequencyDif(frequencyDif, false);

      // The AM switch is set before the AM values so the rows it shows or hides are in place;
      // passing false sets the switch without showing help or sending params.
      boolean amLeftState = false;
      amLeftState = prefs.getBoolean("amIsEnabledLeft", amLeftState);
      setAmLeftEnabled(amLeftState, false);

      amFrequencyLeft = prefs.getFloat("amFrequencyLeft", 0);
      setAmFrequencyLeft(amFrequencyLeft, false);

      amAmplitudeLeft = prefs.getFloat("amAmplitudeLeft", 0);
      setAmAmplitudeLeft(amAmplitudeLeft, false);

      String waveformTypeLeft = prefs.getString("amWaveformTypeLeft", "sine");
      setAmWaveformLeft(waveformTypeLeft);

      amPhaseLeftDeg = prefs.getFloat("amPhaseLeft", 0);
      setAmPhaseLeft(amPhaseLeftDeg, false);

      boolean amRightState = false;
      amRightState = prefs.getBoolean("amIsEnabledRight", amRightState);
      setAmRightEnabled(amRightState, false);

      amFrequencyRight = prefs.getFloat("amFrequencyRight", 0);
      setAmFrequencyRight(amFrequencyRight, false);

      amAmplitudeRight = prefs.getFloat("amAmplitudeRight", 0);
      setAmAmplitudeRight(amAmplitudeRight, false);

      String waveformTypeRight = prefs.getString("amWaveformTypeRight", "sine");
      setAmWaveformRight(waveformTypeRight);

      amPhaseRightDeg = prefs.getFloat("amPhaseRight", 0);
      setAmPhaseRight(amPhaseRightDeg, false);

      silenceGap = prefs.getFloat("silenceGap", 0);
      setSilenceGap(silenceGap, false);

      // setPing also hides the fade rows when the restored count is nonzero.
      ping = prefs.getInt("ping", 0);
      setPing(ping, false);

      fadeInTime = prefs.getFloat("fadeInTime", 0);
      setFadeInTime(fadeInTime, false);

      fadeOutTime = prefs.getFloat("fadeOutTime", 0);
      setFadeOutTime(fadeOutTime, false);

      // Volumes must be restored before the mute flags: setVolumeLeft and setVolumeRight overwrite
      // the channel amplitudes, and updateLeftMute and updateRightMute then set them back to 0 for
      // a muted channel.
      setVolumeLeft(prefs.getFloat("volumeLeft", volumeLeftPercent), false);
      setVolumeRight(prefs.getFloat("volumeRight", volumeRightPercent), false);

      leftMuted = prefs.getBoolean("leftChannelIsMuted", false);
      rightMuted = prefs.getBoolean("rightChannelIsMuted", false);
      updateLeftMute(false);
      updateRightMute(false);

      // Octave buttons are hidden during a sweep and shown for a fixed tone.
      previousButton.setVisibility(sweep ? View.GONE : View.VISIBLE);
      nextButton.setVisibility(sweep ? View.GONE : View.VISIBLE);

      // repeat silence gap
      int visibilityRow = repeatType == 2 ? View.VISIBLE : View.GONE;
      silenceGapRow.setVisibility(visibilityRow);

      // The output URI is read only when saving to a file; otherwise outputUri stays as it was.
      saveToFile = prefs.getBoolean("saveToFile", false);
      if (saveToFile) {
        String filePath = prefs.getString("uri", "");
        outputUri = Uri.parse(filePath);
      }

      // onResume uses this to choose the play or pause icon and to decide whether the chronometer
      // keeps ticking.
      paused = prefs.getBoolean("isPaused", false);

      // Refreshes the repeat, sample rate and tone or sweep labels from the restored fields.
      updateLabels();
    } else {
      // First launch: settings come from the intent extras, and playback starts at the end of this
      // branch.
      Bundle extras = getIntent().getExtras();

      if (extras != null) {
        // The preset lists send only the Sweep row id (and saveToFile/uri): the preset's settings
        // are read from the database under the keys below.
        if (extras.containsKey("id")) extras = presetExtras(extras);

        // getInt yields 0 when the key is absent, which is treated the same as no preset.
        presetId = extras.getInt("presetID");
        if (presetId == 0) presetId = null;

        fileName = extras.getString("fileName");
        fileNameLabel.setText(resources.getString(R.string.file) + " " + fileName);

        playExample = extras.getBoolean("playExample");

        String waveformType = extras.getString("waveformType");
        setWaveform(waveformType);

        sweep = extras.getBoolean("sweep");

        // getDouble yields 0 when absent; the loop below then finds no matching step.
        this.maxDuration = extras.getDouble("maxDuration");
        int i = 0;
        while (i < durationSteps.length) {

          if (durationSteps[i] == this.maxDuration) {
            break;
          }
          i++;
        }
        if (i == durationSteps.length) i = -1; // not found
        timerSlider.setMax(i);

        duration = extras.getDouble("duration");
        setDuration(duration);

        frequency1 = extras.getDouble("startFrequency");
        setFrequency1(frequency1, false);

        frequency2 = extras.getDouble("endFrequency");
        // A fixed tone has one frequency, so the end frequency is forced to equal the start
        // frequency whatever the extras held.
        if (!sweep) frequency2 = frequency1;
        setFrequency2(frequency2, false);

        String repeatLabel = "none";
        // The initial "none" is overwritten by whatever the extras hold under repeatType.
        repeatLabel = extras.getString("repeatType");
        repeatType = repeatLabel.equals("repeat") ? 2 : repeatLabel.equals("wobble") ? 3 : 1;

        phaseRightDeg = extras.getDouble("phaseRight");
        setPhaseRight(phaseRightDeg, false);

        frequencyDif = extras.getDouble("frequencyDif");
        setFrequencyDif(frequencyDif, false);

        boolean amLeftState = extras.getBoolean("amIsEnabledLeft");
        setAmLeftEnabled(amLeftState, false);

        amFrequencyLeft = extras.getDouble("amFrequencyLeft");
        setAmFrequencyLeft(amFrequencyLeft, false);

        amAmplitudeLeft = extras.getDouble("amAmplitudeLeft");
        setAmAmplitudeLeft(amAmplitudeLeft, false);

        amPhaseLeftDeg = extras.getDouble("amPhaseLeft");
        setAmPhaseLeft(amPhaseLeftDeg, false);

        String waveformTypeLeft = extras.getString("amWaveformTypeLeft");
        setAmWaveformLeft(waveformTypeLeft);

        boolean amRightState = extras.getBoolean("amIsEnabledRight");
        setAmRightEnabled(amRightState, false);

        amFrequencyRight = extras.getDouble("amFrequencyRight");
        setAmFrequencyRight(amFrequencyRight, false);

        amAmplitudeRight = extras.getDouble("amAmplitudeRight");
        setAmAmplitudeRight(amAmplitudeRight, false);

        amPhaseRightDeg = extras.getDouble("amPhaseRight");
        setAmPhaseRight(amPhaseRightDeg, false);

        String waveformTypeRight = extras.getString("amWaveformTypeRight");
        setAmWaveformRight(waveformTypeRight);

        silenceGap = extras.getDouble("silenceGap");
        setSilenceGap(silenceGap, false);

        ping = extras.getInt("ping");
        setPing(ping, false);

        fadeInTime = extras.getDouble("fadeInTime");
        setFadeInTime(fadeInTime, false);

        fadeOutTime = extras.getDouble("fadeOutTime");
        setFadeOutTime(fadeOutTime, false);

        // Volumes travel as floats, while the other numeric settings travel as doubles.
        setVolumeLeft(extras.getFloat("volumeLeft"), false);
        setVolumeRight(extras.getFloat("volumeRight"), false);

        previousButton.setVisibility(sweep ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(sweep ? View.GONE : View.VISIBLE);

        // repeat silence gap
        int visibilityRow = repeatType == 2 ? View.VISIBLE : View.GONE;
        silenceGapRow.setVisibility(visibilityRow);

        // The URI string is parsed only when saving to a file is requested.
        saveToFile = extras.getBoolean("saveToFile");
        if (saveToFile) outputUri = Uri.parse(extras.getString("uri"));

        // Refreshes the derived labels before playback starts.
        updateLabels();
      }
      // Runs even without extras; frequency1 is then still 0, so startPlayback returns at once and
      // nothing plays.
      startPlayback();
    }

    // receiver for headset plug events
    IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
    // Registered on every create path, whichever branch ran above, and unregistered in onDestroy.
    headsetReceiver = new ActivityReceiver(this, 1);

    registerReceiver(headsetReceiver, filter);
  }

  @Override
  public final void onDestroy() {
    // Only a real finish stops the service; a destroy for a configuration change leaves the tone
    // playing so the recreated activity can pick it up through the restore branch.
    if (this.isFinishing()) {
      playing = false;
      playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
      Intent intent = new Intent(this, PlayService.class);
      intent.setAction("com.jm.android.frequencygenerator.action.STOP_PLAY");
      startService(intent);
    }

    // Text to speech exists only when speech was enabled in onCreate.
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }

    // Unregister the broadcast receivers.
    try {
      // unregisterReceiver throws when the receiver is not registered, so each call is guarded on
      // its own; a failure here must not skip the second unregister or the dialog and super calls.
      unregisterReceiver(headsetReceiver);
    } catch (Exception e) {
    }

    try {
      unregisterReceiver(playbackReceiver);
    } catch (Exception ignored) {
    }

    // Dismissing a dialog still showing keeps it from outliving its activity's window.
    if (activeDialog != null && activeDialog.isShowing())
      activeDialog.dismiss();
    super.onDestroy();
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are handled. The setters call setProgress themselves, and those calls arrive
    // here with fromUser false, so there is no feedback loop.
    if (fromUser) {
      if (seekBar.equals(volumeSlider)) {
        // true tells the setter the slider already shows the value; for the master slider it also
        // makes the setter write the stream volume.
        setMasterVolume(seekBar.getProgress(), true);
      } else if (seekBar.equals(volumeLeftSlider)) {
        setVolumeLeft(seekBar.getProgress(), true);
      } else if (seekBar.equals(volumeRightSlider)) {
        setVolumeRight(seekBar.getProgress(), true);
      } else if (seekBar.equals(fdifRightSlider)) {
        // The slider counts tenths of a hertz, so progress 123 gives a difference of about 12.3
        // Hz; the AM frequency sliders below use the same scale.
        setFrequencyDif(Math.floor(seekBar.getProgress() / 10f * 10.0) / 10, true);
      } else if (seekBar.equals(phaseRightSlider)) {
        setPhaseRight(seekBar.getProgress(), true);
      } else if (seekBar.equals(amFrequencyLeftSlider)) {
        setAmFrequencyLeft(Math.floor(seekBar.getProgress() / 10f * 10.0) / 10, true);
      } else if (seekBar.equals(amFrequencyRightSlider)) {
        setAmFrequencyRight(Math.floor((seekBar.getProgress() / 10f) * 10.0) / 10, true);
      } else if (seekBar.equals(amAmplitudeLeftSlider)) {
        // The slider counts hundredths, so progress 45 gives an AM amplitude of about 0.45.
        setAmAmplitudeLeft(Math.floor(seekBar.getProgress() / 100f * 100.0) / 100, true);
      } else if (seekBar.equals(amAmplitudeRightSlider)) {
        setAmAmplitudeRight(Math.floor(seekBar.getProgress() / 100f * 100.0) / 100, true);
      } else if (seekBar.equals(amPhaseLeftSlider)) {
        setAmPhaseLeft(seekBar.getProgress(), true);
      } else if (seekBar.equals(amPhaseRightSlider)) {
        setAmPhaseRight(seekBar.getProgress(), true);
      } else if (seekBar.equals(timerSlider)) {
        // Passing 0 makes updateDurationLabel read the duration from durationSteps at the slider's
        // current index.
        updateDurationLabel(0);
      } else if (seekBar.equals(silenceGapSlider)) {
        // The slider counts hundredths of a second; progress 250 gives 2.5, which setSilenceGap
        // rounds to 3 seconds because it is above 1.
        setSilenceGap((double) seekBar.getProgress() / 100, true);
      } else if (seekBar.equals(pingSlider)) {
        setPing(seekBar.getProgress(), true);
      } else if (seekBar.equals(fadeInTimeSlider)) {
        // The slider counts milliseconds; progress 1500 gives a 1.5 second fade.
        setFadeInTime((double) seekBar.getProgress() / 1000, true);
      } else if (seekBar.equals(fadeOutTimeSlider)) {
        setFadeOutTime((double) seekBar.getProgress() / 1000, true);
      } else if (seekBar.equals(frequency1Slider)) {
        // Slider positions become whole hertz through progressToFrequency, linear or logarithmic
        // by preference.
        setFrequency1(progressToFrequency(seekBar.getProgress()), true);
      } else if (seekBar.equals(frequency2Slider)) {
        setFrequency2(progressToFrequency(seekBar.getProgress()), true);
      }

      // Sent after every user change; sendPlayParams does nothing unless something is playing.
      sendPlayParams();
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    // Checked on every resume while the preference is on, since the stream volume may have changed
    // while away.
    if (highVolumeWarning) {
      showVolumeWarning();
    }

    // The service's static state wins over this instance's fields, so a recreated screen shows the
    // right icon and time.
    if (PlayService.isPlaying) {
      playing = true;
      playButton.setImageResource(paused ? R.drawable.ic_play_circle_outline_white : R.drawable.ic_pause_circle_outline_white);

      // Compute how much time elapsed since the start of the Tone.
      long startTime = PlayService.startTime;
      if (startTime > 0) {
        // The base comes out equal to the service's start time, so the chronometer shows the time
        // since play began.
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        // Set the base so that the displayed time includes the elapsed time.
        playChronometer.setBase((SystemClock.elapsedRealtime() - elapsedTime));
        // Start the Chronometer ticking, unless the tone is paused.
        if (!paused) playChronometer.start();
      }
    } else if (!playing) {
      // Nothing is playing anywhere, so the play icon is shown.
      playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    // The same three service actions the playback receiver handles: play finished, buffer low and
    // progress update.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.jm.android.frequencygenerator.action.PLAY_FINISHED");
    intentFilter.addAction("com.jm.android.frequencygenerator.action.PLAY_BUFFER_IS_LOW");
    intentFilter.addAction("com.jm.android.frequencygenerator.action.PLAY_UPDATE_PROGRESS");

    // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
    PlayerUtils.registerReceiver(this, playbackReceiver, intentFilter, null, Context.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
    // Each slider selects a help string and its timeout; no string means no help is shown for that
    // touch.
    String helpText = null;
    int timeOut = 0;

    int id = seekBar.getId();
    if (id == R.id.seekBarVolume) // Master volume
    {
      helpText = resources.getString(R.string.masterVolumeHelp);
      timeOut = 10;
    } else if (id == R.id.seekBarVolumeLeft) // Left channel volume
    {
      helpText = resources.getString(R.string.fineVolumeHelp);
      timeOut = 10;
    } else if (id == R.id.seekBarVolumeRight)  // Right channel volume
    {
      helpText = resources.getString(R.string.fineVolumeHelp);
      timeOut = 10;
    } else if (id == R.id.seekBarFdifRight) // Frequency Dif
    {
      helpText = resources.getString(R.string.fdifRightHelp);
      timeOut = 20;
    } else if (id == R.id.seekBarPhaseRight)  // Right side phase
    {
      helpText = resources.getString(R.string.phaseRightHelp);
      timeOut = 10;
    } else if (id == R.id.seekBarAmFrequencyLeft)  // AM left frequency
    {
      helpText = resources.getString(R.string.AMModulationFrequency);
      timeOut = 15;
    } else if (id == R.id.seekBarAmFrequencyRight)  // AM right frequency
    {
      helpText = resources.getString(R.string.AMModulationFrequency);
      timeOut = 15;
    } else if (id == R.id.seekBarAmAmplitudeLeft)  // AM left amplitude
    {
      helpText = resources.getString(R.string.AMModulationSensibilityHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarAmAmplitudeRight)  // AM right amplitude
    {
      helpText = resources.getString(R.string.AMModulationSensibilityHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarAmPhaseLeft)  // AM left phase
    {
      helpText = resources.getString(R.string.amPhaseHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarAmPhaseRight) // AM right phase
    {
      helpText = resources.getString(R.string.amPhaseHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarTimer) // Timer
    {
      // Timer, silence gap, fade-in and frequency help appear only when the duration is over 2
      // seconds; fade-out and the other sliders show help at every touch.
      if (duration > 2) {
        helpText = resources.getString(R.string.timeHelp);
        timeOut = 15;
      }
    } else if (id == R.id.seekBarSilenceGap) // Silence gap
    {
      if (duration > 2) {
        helpText = resources.getString(R.string.silenceGapHelp);
        timeOut = 15;
      }
    } else if (id == R.id.seekBarFadeInTime) // Fade in time
    {
      if (duration > 2) {
        helpText = resources.getString(R.string.fadeInHelp);
        timeOut = 15;
      }
    } else if (id == R.id.seekBarFadeOutTime) // Fade out time
    {
      helpText = resources.getString(R.string.fadeOutHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarPing) // Ping
    {
      helpText = resources.getString(R.string.pingHelp);
      timeOut = 15;
    } else if (id == R.id.seekBarFrequency1 || id == R.id.seekBarFrequency2) {
      if (duration > 2) {
        helpText = resources.getString(R.string.frequencyChangeHelp);
        timeOut = 15;
      }
    }

    // The timeout is stored before showing, and only when there is text to show.
    if (helpText != null) {
      helpTimeout = timeOut;
      showHelp(helpText);
    }
  }

  @Override
  public final void onStop() {
    super.onStop();

    // A pending volume warning is cancelled so it does not stay on screen after the activity
    // stops.
    if (currentToast != null) currentToast.cancel();

    // Writes the state that the restore branch of onCreate reads back; keys and types must match
    // there, and doubles are narrowed to float on the way.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = prefs.edit();

    // A null presetId is stored as 0, which onCreate maps back to null.
    prefsEditor.putInt("presetID", presetId != null ? presetId : 0);
    prefsEditor.putString("fileName", fileName);
    prefsEditor.putBoolean("playExample", playExample);
    // The enum name goes in as text; setWaveform reads it back case-insensitively.
    prefsEditor.putString("waveformType", String.valueOf(waveform));
    prefsEditor.putBoolean("sweep", sweep);
    prefsEditor.putFloat("maxDuration", (float) maxDuration);
    prefsEditor.putFloat("duration", (float) duration);
    prefsEditor.putFloat("startFrequency", (float) frequency1);
    prefsEditor.putFloat("endFrequency", (float) frequency2);
    // Writes the inverse of the restore mapping; a code other than 1, 2 or 3 is stored as "null",
    // which the restore maps to 1.
    prefsEditor.putString("repeatType", repeatType == 1 ? "none" : repeatType == 2 ? "repeat" : repeatType == 3 ? "wobble" : "null");
    prefsEditor.putFloat("phaseRight", (float) phaseRightDeg);
    prefsEditor.putFloat("frequencyDif", (float) frequencyDif);
    prefsEditor.putBoolean("amIsEnabledLeft", amLeftEnabled);
    prefsEditor.putFloat("amFrequencyLeft", (float) amFrequencyLeft);
    prefsEditor.putFloat("amAmplitudeLeft", (float) amAmplitudeLeft);
    prefsEditor.putString("amWaveformTypeLeft", String.valueOf(amWaveformLeft));
    prefsEditor.putFloat("amPhaseLeft", (float) amPhaseLeftDeg);
    prefsEditor.putBoolean("amIsEnabledRight", amRightEnabled);
    prefsEditor.putFloat("amFrequencyRight", (float) amFrequencyRight);
    prefsEditor.putFloat("amAmplitudeRight", (float) amAmplitudeRight);
    prefsEditor.putString("amWaveformTypeRight", String.valueOf(amWaveformRight));
    prefsEditor.putFloat("amPhaseRight", (float) amPhaseRightDeg);
    prefsEditor.putFloat("silenceGap", (float) silenceGap);
    prefsEditor.putInt("ping", ping);
    prefsEditor.putFloat("fadeInTime", (float) fadeInTime);
    prefsEditor.putFloat("fadeOutTime", (float) fadeOutTime);
    prefsEditor.putBoolean("leftChannelIsMuted", leftMuted);
    prefsEditor.putBoolean("rightChannelIsMuted", rightMuted);
    prefsEditor.putFloat("volumeLeft", volumeLeftPercent);
    prefsEditor.putFloat("volumeRight", volumeRightPercent);
    prefsEditor.putBoolean("saveToFile", saveToFile);
    // An empty string stands in for no URI; it is parsed on restore only when saveToFile is true.
    prefsEditor.putString("uri", outputUri != null ? outputUri.toString() : "");
    prefsEditor.putBoolean("isPaused", paused);

    // Commit the edits!
    prefsEditor.apply();
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    // do nothing
  }

  /**
   * Each click toggles mute for the left channel, updates the amplitude and icon, and pushes the
   * change to the service if playing.
   */
  public void btVolumeLeftMute_Click(View view) {
    leftMuted = !leftMuted;  // toggle mute
    updateLeftMute(true);

    sendPlayParams();
  }

  /**
   * Derives amplitudeLeft from the mute flag: 0 when muted, otherwise the percentage over 100, so
   * 75 percent gives 0.75. showHelp is false when called from setVolumeLeft or a restore.
   */
  public final void updateLeftMute(boolean showHelp) {
    if (leftMuted) {
      volumeLeftMuteButton.setImageResource(R.drawable.av_muted);
      amplitudeLeft = 0;
      helpTimeout = 2;  // force display help

      if (showHelp)
        showHelp(resources.getString(R.string.LeftChannelMuted));
    } else {
      volumeLeftMuteButton.setImageResource(R.drawable.av_volume_on);
      amplitudeLeft = volumeLeftPercent / 100.0;
      helpTimeout = 2;  // force display help
      if (showHelp)
        showHelp(resources.getString(R.string.LeftChannelOn));
    }
  }

  /**
   * Same toggle as the left channel, for the right channel.
   */
  public void btVolumeRightMute_Click(View view) {
    rightMuted = !rightMuted;  // toggle mute
    updateRightMute(true);

    sendPlayParams();
  }

  /**
   * Mirror of updateLeftMute for the right channel: amplitude 0 while muted, otherwise
   * volumeRightPercent over 100.
   */
  public final void updateRightMute(boolean showHelp) {
    if (rightMuted) {
      volumeRightMuteButton.setImageResource(R.drawable.av_muted);
      amplitudeRight = 0;
      helpTimeout = 2;  // force display help

      if (showHelp)
        showHelp(resources.getString(R.string.RightChannelMuted));
    } else {
      volumeRightMuteButton.setImageResource(R.drawable.av_volume_on);
      amplitudeRight = volumeRightPercent / 100.0;
      helpTimeout = 2;  // force display help

      if (showHelp)
        showHelp(resources.getString(R.string.RightChannelOn));
    }
  }

  /**
   * One handler for all three radio groups, told apart by view id; it updates the matching
   * waveform field, pushes it to the service and shows that waveform's help.
   */
  public void onWaveformTypeChanged(View view) {
    String helpText = null;
    int id = view.getId();
    if (id == R.id.rbAmSineLeft) {
      amWaveformLeft = Waveform.sine;
      helpText = resources.getString(R.string.amSineWaveformHelp);
    } else if (id == R.id.rbAmSquareLeft) {
      amWaveformLeft = Waveform.square;
      helpText = resources.getString(R.string.amSquareWaveformHelp);
    } else if (id == R.id.rbAmSawLeft) {
      amWaveformLeft = Waveform.sawtooth;
      helpText = resources.getString(R.string.amSawWaveformHelp);
    } else if (id == R.id.rbAmTriangleLeft) {
      amWaveformLeft = Waveform.triangle;
      helpText = resources.getString(R.string.amTriangleWaveformHelp);
    } else if (id == R.id.rbAmSineRight) {
      amWaveformRight = Waveform.sine;
      helpText = resources.getString(R.string.amSineWaveformHelp);
    } else if (id == R.id.rbAmSquareRight) {
      amWaveformRight = Waveform.square;
      helpText = resources.getString(R.string.amSquareWaveformHelp);
    } else if (id == R.id.rbAmSawRight) {
      amWaveformRight = Waveform.sawtooth;
      helpText = resources.getString(R.string.amSawWaveformHelp);
    } else if (id == R.id.rbAmTriangleRight) {
      amWaveformRight = Waveform.triangle;
      helpText = resources.getString(R.string.amTriangleWaveformHelp);
    } else if (id == R.id.radioSine) {
      waveform = Waveform.sine;
      helpText = resources.getString(R.string.sineWaveformHelp);
    } else if (id == R.id.radioSquare) {
      waveform = Waveform.square;
      helpText = resources.getString(R.string.squareWaveformHelp);
    } else if (id == R.id.radioSaw) {
      waveform = Waveform.sawtooth;
      helpText = resources.getString(R.string.sawWaveformHelp);
    } else {
      waveform = Waveform.triangle;
      helpText = resources.getString(R.string.triangleWaveformHelp);
    }

    sendPlayParams();

    showHelp(helpText);
  }

  /**
   * Starts playback when stopped; otherwise toggles pause and resume and sends the new paused flag
   * to the service.
   */
  public void btPlay_Click(View view) {
    if (!this.playing) {
      startPlayback();
      return;
    } else {
      // Pausing records when the pause began, so resuming can exclude the paused span from the
      // chronometer.
      if (!paused) {
        paused = true;
        playButton.setImageResource(R.drawable.ic_play_circle_outline_white);

        pauseTime = SystemClock.elapsedRealtime();
        playChronometer.stop();
        showHelp(resources.getString(R.string.pauseHelp));
      } else {
        paused = false;
        playButton.setImageResource(R.drawable.ic_pause_circle_outline_white);

        // Moves the base forward by the pause length. Example: started at 10000 ms, paused at
        // 25000, resumed at 40000; 15000 ms had been played, so the base becomes 25000 and the
        // chronometer continues from 15 seconds.
        long elapsedTime = SystemClock.elapsedRealtime();
        long pausedTime = pauseTime - playStartTime;
        // The base becomes the start, so a later pause counts only the time played.
        playStartTime = elapsedTime - pausedTime;
        playChronometer.setBase(playStartTime);
        playChronometer.start();
        showHelp(resources.getString(R.string.playHelp));
      }
    }

    // the service is already playing, so make sure it knows about the current params.
    sendPlayParams();
  }

  /**
   * Resets the command flags, sets up sweep marks and the chronometer, then starts PlayService
   * with the full parameter set. A start frequency of 0 aborts before any state changes.
   */
  public final void startPlayback() {
    if (this.frequency1 == 0) return;

    // Play still starts with both channels at zero; the user is only warned.
    if(this.volumeLeftPercent + this.volumeRightPercent == 0)
      showHelp(resources.getString(R.string.channelsOffWarning));

    // Octave and step commands are one-shot requests, so they are cleared here and a new play does
    // not repeat an old command.
    this.playing = true;
    this.paused = false;
    this.increment = false;
    this.decrement = false;
    this.nextOctave = false;
    this.previousOctave = false;
    this.frequencyPercent = this.frequency1 * 100;

    // For a fixed tone (start equals end) the play button stays shown too, to pause the tone.
    if (this.frequency1 == this.frequency2)
      this.playButton.setVisibility(View.VISIBLE);

    // playing was set just above, so this block runs on every call that gets this far.
    if (this.playing) {
      // The sweep runs upward only when the end frequency is above the start.
      this.sweepUp = this.frequency1 < this.frequency2;
      // Rounds down to a whole thousand and then steps one thousand in the sweep direction: a
      // start of 1234.5 Hz gives a mark of 2000 Hz going up, or 0 going down.
      sweepMarkFrequency = (int) (this.frequency1 / 1000) * 1000;
      sweepMarkStep = 1000 * (this.sweepUp ? 1 : -1);  // Up or Down.
      sweepMarkFrequency += sweepMarkStep;

      playButton.setImageResource(R.drawable.ic_pause_circle_outline_white);
      showHelp(resources.getString(R.string.playHelp));
      playStartTime = SystemClock.elapsedRealtime();
      playChronometer.setBase(playStartTime);
    }

    // Init the background service params
    Intent intent = new Intent(this, PlayService.class);
    // START_PLAY carries every setting, including the maximum duration, which update messages do
    // not send.
    intent.setAction("com.jm.android.frequencygenerator.action.START_PLAY");
    intent.putExtra("extra_frequency1", frequency1);
    intent.putExtra("extra_frequency2", this.frequency2);
    intent.putExtra("extra_frequency_dif", this.frequencyDif);
    intent.putExtra("extra_amplitude_left", this.amplitudeLeft);
    intent.putExtra("extra_amplitude_right", this.amplitudeRight);
    intent.putExtra("extra_duration", this.duration);
    intent.putExtra("extra_max_duration", this.maxDuration);
    intent.putExtra("extra_fade_in_time", this.fadeInTime);
    intent.putExtra("extra_fade_out_time", this.fadeOutTime);
    intent.putExtra("extra_phase_rad", this.phaseRightRad);

    // Waveforms travel by enum name and the repeat code by the name Util.repeatTypeName gives it;
    // a null waveform or repeat code 0 simply omits the key.
    if (waveform != null) intent.putExtra("extra_waveform_type", waveform.name());

    if (repeatType != 0)
      intent.putExtra("extra_repeat_type", Util.repeatTypeName(repeatType));

    intent.putExtra("extra_log_sweep", logSweep);

    // Ping is an int here but is sent as a double.
    intent.putExtra("extra_ping", (double) ping);
    intent.putExtra("extra_silence_gap", silenceGap);

    intent.putExtra("extra_am_is_enabled_left", amLeftEnabled);
    intent.putExtra("extra_am_frequency_left", amFrequencyLeft);
    intent.putExtra("extra_am_amplitude_left", amAmplitudeLeft);
    intent.putExtra("extra_am_phase_left_rad", amPhaseLeftRad);
    if (amWaveformLeft != null)
      intent.putExtra("extra_am_waveform_type_left", amWaveformLeft.name());

    intent.putExtra("extra_am_is_enabled_right", amRightEnabled);
    intent.putExtra("extra_am_frequency_right", amFrequencyRight);
    intent.putExtra("extra_am_amplitude_right", amAmplitudeRight);
    intent.putExtra("extra_am_phase_right_rad", amPhaseRightRad);
    if (amWaveformRight != null)
      intent.putExtra("extra_am_waveform_type_right", amWaveformRight.name());

    intent.putExtra("extra_save_to_file", saveToFile);

    if (this.outputUri != null)
      intent.putExtra("extra_uri", this.outputUri.toString());

    intent.putExtra("extra_increment", this.increment);
    intent.putExtra("extra_decrement", this.decrement);
    intent.putExtra("extra_next_octave", this.nextOctave);
    intent.putExtra("extra_previous_octave", this.previousOctave);

    intent.putExtra("extra_deltaf", this.deltaFrequency);
    intent.putExtra("extra_deltaf1", this.deltaFrequencyOctave);
    intent.putExtra("extra_octave_frequency", this.octaveFrequency);

    intent.putExtra("extra_is_paused", this.paused);

    // From Android O the service must be started as a foreground service while the app may be in
    // the background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForegroundService(intent);
    else
      startService(intent);

    // The chronometer starts even when a start frequency of 0 would have returned earlier; that
    // case never reaches this line.
    playChronometer.start();

    // Store if the Play button was ON or OFF.
    this.prefsHelper.setPlaying(this.playing);

    return;
  }

  /**
   * Asks the service to drop one octave. A second press while the request is still set is ignored;
   * startPlayback clears the flag.
   */
  public void btPrevious_Click(View view) {
    if (this.previousOctave) return;
    this.nextOctave = false;
    this.previousOctave = true;
    // The target is half the base octave frequency, and the step size is copied from
    // deltaFrequency.
    this.octaveFrequency = this.baseOctaveFrequency / 2;
    this.deltaFrequencyOctave = this.deltaFrequency;

    sendPlayParams();
    showHelp(resources.getString(R.string.previousOctaveButtonHelp));
  }

  /**
   * Mirror of btPrevious_Click: asks for the next octave up, double the base octave frequency; a
   * repeated press is ignored until startPlayback clears the flag.
   */
  public void btNext_Click(View view) {
    if (this.nextOctave) return;

    this.previousOctave = false;
    this.nextOctave = true;
    this.octaveFrequency = this.baseOctaveFrequency * 2;
    this.deltaFrequencyOctave = this.deltaFrequency;

    sendPlayParams();
    showHelp(resources.getString(R.string.nextOctaveButtonHelp));
  }

  /**
   * Shows the decrement help with helpTimeout 2 and changes no frequency or command flag.
   */
  public void btDecrement_Click(View view) {
    helpTimeout = 2;
    String resultText = resources.getString(R.string.decrementButtonHelp);
    showHelp(resultText);
  }

  public void btIncrement_Click(View view) {
    helpTimeout = 2;
    String resultText = resources.getString(R.string.incrementButtonHelp);
    showHelp(resultText);
  }

  /**
   * Tells the service to stop and shows the play icon; the chronometer and pause state are left as
   * they are.
   */
  public void btStop_Click(View view) {
    playing = false;

    playButton.setImageResource(R.drawable.ic_play_circle_outline_white);

    // Stop the background service
    Intent intent = new Intent(this, PlayService.class);
    intent.setAction("com.jm.android.frequencygenerator.action.STOP_PLAY");
    startService(intent);
  }

  /**
   * An existing preset is overwritten at once under the current file name; otherwise a name is
   * asked for first.
   */
  public void btSave_Click(View view) {

    if (presetId != null) {
      savePreset(fileName);
    } else {
      // Set before the dialog opens; the save listener receives the typed name through the input
      // field.
      savePending = true;
      final EditText input = new EditText(this);
      input.setHint(resources.getString(R.string.presetTitle));
      input.setSingleLine();
      input.setImeOptions(EditorInfo.IME_ACTION_DONE);
      input.requestFocus();

      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(resources.getString(R.string.saveAsPreset));
      alert.setView(input);
      alert.setPositiveButton("Save", new RenameSaveListener(this, input, 2));
      alert.setNegativeButton("Cancel", new CancelListener(15, this));

      // A dialog shown while finishing would have no window to live in, so it is skipped.
      if (!isFinishing())
        activeDialog = alert.show();
    }
  }

  /**
   * Opens a numeric entry dialog for the value under the tapped label. The valueType code tells
   * InputDialogListener which field to set; 0 means the tap is not on a known label and no dialog
   * opens.
   */
  public void LbValue_Click(View view) {
    double currentValue = 0;
    Double minValue = 0.0;
    int id = view.getId();
    // The LFO limit and fdifMaxFrequency fill the range placeholders in their dialog titles, with
    // 0 as the minimum.
    double lfoMax = this.lfoMaxFrequency;
    String title;
    // code telling InputDialogListener which value is being entered
    int valueType;
    if (id == R.id.lbAmFrequencyLeftValue) {
      title = resources.getString(R.string.enterLfoFrequency, minValue, lfoMax);
      currentValue = amFrequencyLeft;
      valueType = 10;
    } else if (id == R.id.lbAmFrequencyRightValue) {
      title = resources.getString(R.string.enterLfoFrequency, minValue, lfoMax);
      currentValue = amFrequencyRight;
      valueType = 13;
    } else if (id == R.id.lbAmAmplitudeLeftValue) {
      title = resources.getString(R.string.enterAMAmplitude);
      currentValue = amAmplitudeLeft;
      valueType = 11;
    } else if (id == R.id.lbAmAmplitudeRightValue) {
      title = resources.getString(R.string.enterAMAmplitude);
      currentValue = amAmplitudeRight;
      valueType = 14;
    } else if (id == R.id.lbAmPhaseLeftValue) {
      title = resources.getString(R.string.enterAMPhase);
      currentValue = amPhaseLeftDeg;
      valueType = 12;
    } else if (id == R.id.lbAmPhaseRightValue) {
      title = resources.getString(R.string.enterAMPhase);
      currentValue = amPhaseRightDeg;
      valueType = 15;
    } else if (id == R.id.lbFdifRightValue) {
      title = resources.getString(R.string.enterfdifRight, minValue, fdifMaxFrequency);
      currentValue = frequencyDif;
      valueType = 1;
    } else if (id == R.id.lbPhaseRightValue) {
      title = resources.getString(R.string.enterRightPhaseValue);
      currentValue = phaseRightDeg;
      valueType = 2;
    } else if (id == R.id.lbSilenceGapValue) {
      title = resources.getString(R.string.enterSilenceGapValue);
      currentValue = silenceGap;
      valueType = 3;
    } else if (id == R.id.lbFadeInTimeValue) {
      title = resources.getString(R.string.enterFadeInValue);
      currentValue = fadeInTime;
      valueType = 4;
    } else if (id == R.id.lbFadeOutTimeValue) {
      title = resources.getString(R.string.enterFadeOutValue);
      currentValue = fadeOutTime;
      valueType = 5;
    } else if (id == R.id.lbTime1) {
      title = resources.getString(R.string.enterTimeValue);
      currentValue = duration;
      valueType = 6;
    } else if (id == R.id.lbPingValue) {
      title = resources.getString(R.string.enterPinValue);
      currentValue = ping;
      valueType = 7;
    } else if (id == R.id.lbFrequency1Value) {
      title = resources.getString(R.string.enterFrequency);
      currentValue = frequency1;
      valueType = 8;
    } else if (id == R.id.lbFrequency2Value) {
      title = resources.getString(R.string.enterFrequency);
      currentValue = frequency2;
      valueType = 9;
    } else {
      title = null;
      valueType = 0;
    }

    if (valueType != 0) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(title);
      EditText input = new EditText(this);
      // The field starts with the current value in the shared decimal format, so the user edits
      // rather than retypes it.
      input.setText(Formats.decimal.format(currentValue));
      input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // Entries are capped at 20 characters and limited to number and decimal input.
      input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
      input.setSingleLine();
      input.setImeOptions(EditorInfo.IME_ACTION_DONE);
      alert.setView(input);
      alert.setPositiveButton("OK", new InputDialogListener(this, input, valueType, 1));
      alert.setNegativeButton("Cancel", new CancelListener(6));
      activeDialog = alert.show();
    }
  }

  /**
   * Tapping the help text clears it.
   */
  public void tvWiki_onClick(View view) {
    helpLabel.setText("");
  }

  /**
   * The launch extras of the Sweep preset whose id the launcher sent, with its saveToFile and uri.
   */
  public final Bundle presetExtras(Bundle launch) {
    // Only the id comes from the launcher; every other setting is loaded from this Sweep row.
    PresetRecord preset = presetDatabase.loadSweep(launch.getInt("id"));
    // Copying the launch bundle keeps its saveToFile and uri keys, which the lines below do not
    // set.
    Bundle extras = new Bundle(launch);
    // A row without an id is passed on as 0, which the caller maps to null.
    extras.putInt("presetID", preset.id != null ? preset.id : 0);
    extras.putString("fileName", preset.name);
    extras.putString("waveformType", preset.waveformType);
    // Sweep mode follows from the frequencies: any preset whose start and end differ is a sweep.
    extras.putBoolean("sweep", preset.startFrequency != preset.endFrequency);
    // Presets carry no maximum duration, so the max_time resource supplies it.
    extras.putDouble("maxDuration", resources.getInteger(R.integer.max_time));
    extras.putDouble("duration", preset.duration);
    extras.putDouble("startFrequency", preset.startFrequency);
    extras.putDouble("endFrequency", preset.endFrequency);
    extras.putString("repeatType", preset.repeatType);
    extras.putDouble("phaseRight", preset.phase);
    extras.putDouble("frequencyDif", preset.frequencyDif);
    extras.putBoolean("amIsEnabledLeft", preset.amIsEnabled);
    extras.putDouble("amFrequencyLeft", preset.amFrequency);
    extras.putDouble("amAmplitudeLeft", preset.amAmplitude);
    extras.putDouble("amPhaseLeft", preset.amPhase);
    extras.putString("amWaveformTypeLeft", preset.amWaveformType);
    extras.putBoolean("amIsEnabledRight", preset.amIsEnabled2);
    extras.putDouble("amFrequencyRight", preset.amFrequency2);
    extras.putDouble("amAmplitudeRight", preset.amAmplitude2);
    extras.putDouble("amPhaseRight", preset.amPhase2);
    extras.putString("amWaveformTypeRight", preset.amWaveformType2);
    extras.putDouble("silenceGap", preset.silenceGap);
    // The ping count is stored as a number that is cast to an int here.
    extras.putInt("ping", (int) preset.ping);
    extras.putDouble("fadeInTime", preset.fadeInTime);
    extras.putDouble("fadeOutTime", preset.fadeOutTime);
    extras.putFloat("volumeLeft", (float) preset.volumeLeft);
    extras.putFloat("volumeRight", (float) preset.volumeRight);
    return extras;
  }

  /**
   * Writes the current settings as a preset. The free-version limit is checked only when presetId
   * is null. An existing preset whose row is not found is written as a new one with a new name and
   * creation time.
   */
  public final void savePreset(String strFileName) {
    // The name is adopted before the limit check, so it sticks even if the save is refused.
    fileName = strFileName;

    // A null presetId means a new row; that decides both the limit check and whether the toast
    // says saved or updated.
    boolean isPresetNew = presetId == null;

    // new presets need to check preset limit
    long totalPresets = presetDatabase.countRows();
    // Free users may create new presets only while the row count is below the resource limit;
    // updating an existing preset is not limited.
    int presetLimit = resources.getInteger(R.integer.freeVersionPresetListTotalRecords);
    if (!fullVersion && isPresetNew && totalPresets >= presetLimit) {
      Toast.makeText(this, resources.getString(R.string.onlyXRowsInFreeVersion, presetLimit), Toast.LENGTH_LONG).show();
      return;
    }

    // Only SQLite errors are caught and reported as a save error toast.
    try {
      PresetRecord preset;

      if (isPresetNew) // new
      {
        preset = new PresetRecord();
        // An empty name falls back to the newPreset string.
        preset.name = strFileName.length() > 0 ? strFileName : resources.getString(R.string.newPreset);

        // Timestamp.valueOf expects a space between date and time, so the ISO 'T' is replaced.
        // The update date (A) below keeps the ISO form with 'T'.
        preset.createDate = Timestamp.valueOf(
            LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));
      } else {
        // The stored row is loaded so fields not set below keep their stored values.
        preset = presetDatabase.loadSweep(presetId);

        // A found row only gets its update time refreshed; its name and creation time stay.
        if (preset.found) {
          preset.updateDate = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
        } else { // saved as a new preset
          preset.name = strFileName.length() > 0 ? strFileName : resources.getString(R.string.newPreset);
          preset.createDate = Timestamp.valueOf(
              LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replace('T', ' '));

          // From here the row counts as new, so the toast reads "saved" rather than "updated".
          isPresetNew = true;
        }
      }

      // Every setting is copied in, overwriting what was loaded; the left AM values go to the
      // unnumbered fields and the right ones to the fields ending in 2.
      preset.waveformType = waveform.toString();
      preset.repeatType = Util.repeatTypeName(repeatType);
      preset.startFrequency = frequency1;
      preset.endFrequency = frequency2;
      preset.duration = duration;

      preset.phase = phaseRightDeg;
      preset.frequencyDif = frequencyDif;

      preset.amIsEnabled = amLeftEnabled;
      preset.amFrequency = amFrequencyLeft;
      preset.amAmplitude = amAmplitudeLeft;
      preset.amPhase = amPhaseLeftDeg;
      preset.amWaveformType = amWaveformLeft.toString();

      preset.amIsEnabled2 = amRightEnabled;
      preset.amFrequency2 = amFrequencyRight;
      preset.amAmplitude2 = amAmplitudeRight;
      preset.amPhase2 = amPhaseRightDeg;
      preset.amWaveformType2 = amWaveformRight.toString();

      preset.ping = ping;
      preset.silenceGap = silenceGap;

      preset.fadeInTime = fadeInTime;
      preset.fadeOutTime = fadeOutTime;

      preset.volumeLeft = volumeLeftPercent;
      preset.volumeRight = volumeRightPercent;

      // Presets saved from this screen are written with type 0.
      preset.presetType = 0;

      String resultText = isPresetNew ? resources.getString(R.string.presetSaved) : resources.getString(R.string.presetUpdated);

      // saveSweep returns the row id, so a later save updates this row instead of creating
      // another.
      presetId = presetDatabase.saveSweep(preset);
      Toast.makeText(this, resultText, Toast.LENGTH_SHORT).show();

      fileNameLabel.setText(resources.getString(R.string.file) + " " + preset.name);
    } catch (SQLiteException e) {
      Toast.makeText(this, resources.getString(R.string.dbFileSaveError), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sends UPDATE_PLAY_PARAMS with the same values as startPlayback except the maximum duration; it
   * does nothing unless the service or this screen is playing.
   */
  public final void sendPlayParams() {
    // Checks both flags because a recreated screen may not have set playing yet while the service
    // plays.
    if (PlayService.isPlaying || playing) {
      Intent intent = new Intent(this, PlayService.class);
      intent.setAction("com.jm.android.frequencygenerator.action.UPDATE_PLAY_PARAMS");
      if (waveform != null) intent.putExtra("extra_waveform_type", waveform.name());

      if (repeatType != 0)
        intent.putExtra("extra_repeat_type", Util.repeatTypeName(repeatType));

      intent.putExtra("extra_frequency1", frequency1);
      intent.putExtra("extra_frequency2", frequency2);
      intent.putExtra("extra_frequency_dif", frequencyDif);
      intent.putExtra("extra_amplitude_left", amplitudeLeft);
      intent.putExtra("extra_amplitude_right", amplitudeRight);
      intent.putExtra("extra_duration", duration);
      intent.putExtra("extra_fade_in_time", fadeInTime);
      intent.putExtra("extra_fade_out_time", fadeOutTime);
      intent.putExtra("extra_phase_rad", this.phaseRightRad);
      intent.putExtra("extra_log_sweep", logSweep);
      intent.putExtra("extra_ping", (double) ping);
      intent.putExtra("extra_silence_gap", silenceGap);

      intent.putExtra("extra_am_is_enabled_left", amLeftEnabled);
      intent.putExtra("extra_am_frequency_left", amFrequencyLeft);
      intent.putExtra("extra_am_amplitude_left", amAmplitudeLeft);
      intent.putExtra("extra_am_phase_left_rad", this.amPhaseLeftRad);
      if (amWaveformLeft != null)
        intent.putExtra("extra_am_waveform_type_left", amWaveformLeft.name());

      intent.putExtra("extra_am_is_enabled_right", amRightEnabled);
      intent.putExtra("extra_am_frequency_right", amFrequencyRight);
      intent.putExtra("extra_am_amplitude_right", amAmplitudeRight);
      intent.putExtra("extra_am_phase_right_rad", this.amPhaseRightRad);
      if (amWaveformRight != null)
        intent.putExtra("extra_am_waveform_type_right", amWaveformRight.name());

      intent.putExtra("extra_save_to_file", saveToFile);

      if (this.outputUri != null)
        intent.putExtra("extra_uri", this.outputUri.toString());

      // Put commands to increase/decrease frequency by 1.
      intent.putExtra("extra_increment", this.increment);
      intent.putExtra("extra_decrement", this.decrement);

      intent.putExtra("extra_next_octave", this.nextOctave);
      intent.putExtra("extra_previous_octave", this.previousOctave);

      intent.putExtra("extra_deltaf", this.deltaFrequency);
      intent.putExtra("extra_deltaf1", this.deltaFrequencyOctave);
      intent.putExtra("extra_octave_frequency", this.octaveFrequency);
      intent.putExtra("extra_is_paused", this.paused);
      // startService delivers the update to the running service rather than starting it in the
      // foreground again.
      startService(intent);
    }
  }

  /**
   * Hands the current settings back to the caller as the activity result before closing.
   */
  @Override
  public final void finish() {
    Intent intent = new Intent();

    // presetId is an Integer, so it goes in boxed and can be null.
    intent.putExtra("presetID", presetId);
    intent.putExtra("fileName", fileName);

    // The main waveform goes in as the enum itself, while the AM waveforms below go in as
    // lower-case names.
    intent.putExtra("waveformType", waveform);
    intent.putExtra("sweep", sweep);

    // The duration travels under the key "time" here, not "duration" as in the launch extras.
    intent.putExtra("time", duration);
    intent.putExtra("startFrequency", frequency1);
    intent.putExtra("endFrequency", frequency2);
    intent.putExtra("phaseRight", phaseRightDeg);

    intent.putExtra("frequencyDif", frequencyDif);

    intent.putExtra("amIsEnabledLeft", amLeftEnabled);
    intent.putExtra("amFrequencyLeft", amFrequencyLeft);
    intent.putExtra("amAmplitudeLeft", amAmplitudeLeft);
    intent.putExtra("amPhaseLeft", amPhaseLeftDeg);
    intent.putExtra("amWaveformTypeLeft", amWaveformLeft.toString().toLowerCase());

    intent.putExtra("amIsEnabledRight", amRightEnabled);
    intent.putExtra("amFrequencyRight", amFrequencyRight);
    intent.putExtra("amAmplitudeRight", amAmplitudeRight);
    intent.putExtra("amPhaseRight", amPhaseRightDeg);
    intent.putExtra("amWaveformTypeRight", amWaveformRight.toString().toLowerCase());

    intent.putExtra("silenceGap", silenceGap);
    intent.putExtra("ping", ping);

    intent.putExtra("fadeInTime", fadeInTime);
    intent.putExtra("fadeOutTime", fadeOutTime);

    intent.putExtra("volumeLeft", volumeLeftPercent);
    intent.putExtra("volumeRight", volumeRightPercent);

    // The caller also receives whether the user cancelled.
    intent.putExtra("isCanceled", isCanceled);

    this.setResult(RESULT_OK, intent);
    super.finish();
  }

  /**
   * Stores the stream step, labels it in decibels and, for user changes, writes it to the music
   * stream and rechecks the volume warning.
   */
  public final void setMasterVolume(int vol, boolean triggerSlider) {
    this.masterVolume = vol;
    TextView label = masterVolumeLabel;

    // Each step is treated as a doubling, so the level is 20·log10(2^(vol−max)), about 6.02 dB per
    // step below the maximum; with a maximum of 15 and vol 12 that is −18.06 dB, and vol equal to
    // the maximum gives 0 dB.
    double maxLinear = Math.pow(2, maxVolume);
    double linear = Math.pow(2, vol);
    double decibels = Math.log10(linear / maxLinear) * 20;

    label.setText(Formats.decibels.format(decibels));

    // Only programmatic calls move the slider; a user drag already shows the new position.
    if (!triggerSlider)
      volumeSlider.setProgress(masterVolume);

    // Only user changes touch the system volume; onCreate's call just mirrors the current level.
    if (triggerSlider) {
      try {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, masterVolume, 0);
        showVolumeWarning();
      } catch (SecurityException ignored) {
        Toast.makeText(this, resources.getString(R.string.doNotDisturbModeIsOn), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Stores the start frequency, maps it to slider progress with the active linear or log scale,
   * and moves the slider only for programmatic calls; setFrequency2 does the same for the end
   * frequency.
   */
  public final void setFrequency1(double freq1, boolean triggerSlider) {
    this.frequency1 = freq1;
    int freqProgress = frequencyToProgress(freq1);
    if (!triggerSlider) frequency1Slider.setProgress(freqProgress);
    frequency1Label.setText(Formats.frequency.format(freq1));
  }

  public final void setFrequency2(double freq2, boolean triggerSlider) {
    this.frequency2 = freq2;
    int progress = frequencyToProgress(freq2);
    if (!triggerSlider) frequency2Slider.setProgress(progress);
    frequency2Label.setText(Formats.frequency.format(freq2));
  }

  /**
   * Sets the left volume percentage, its label and amplitude; a user drag above zero while muted
   * also unmutes the channel.
   */
  public final void setVolumeLeft(float volLeft, boolean triggerSlider) {
    this.volumeLeftPercent = volLeft;

    if (!triggerSlider)
      volumeLeftSlider.setProgress((int) this.volumeLeftPercent);

    // In decibel mode the label goes through PlayerUtils.percentToDecibels; otherwise it shows the
    // raw percentage.
    if (displayVolumeInDb) {
      double currentVolumeLeft = PlayerUtils.percentToDecibels(this.volumeLeftPercent);
      volumeLeftLabel.setText(Formats.decibels.format(currentVolumeLeft));
    } else
      volumeLeftLabel.setText(Formats.percent.format(this.volumeLeftPercent));

    // Written even while muted, which is why restores call updateLeftMute afterwards to put a
    // muted channel back to 0.
    this.amplitudeLeft = this.volumeLeftPercent / 100.0;

    // Dragging a muted channel up counts as unmuting it; a programmatic call leaves the mute flag
    // alone.
    if (triggerSlider && leftMuted && this.volumeLeftPercent > 0) {
      leftMuted = false;
      updateLeftMute(false);
    }
  }

  /**
   * Sets this.duration and formats it. A duration of 0 means "read the timer slider", so 0 itself
   * can never be stored through this method.
   */
  public final void updateDurationLabel(double duration) {
    // The slider's progress indexes durationSteps, so progress 24 gives 60 seconds.
    if (duration == 0) {
      int timerProgress = timerSlider.getProgress();
      duration = durationSteps[timerProgress];
    }

    this.duration = duration;

    String time = "";
    // Under a second shows milliseconds, under a minute seconds, and otherwise minutes, each
    // rounded to whole units: 0.05 shows "50ms", 30 shows "30s" and 120 shows "2min". Negative
    // values leave the text empty.
    if (duration >= 0 && duration < 1)
      time = String.format("%.0fms", duration * 1000);
    else if (duration >= 1 && duration < 60)
      time = String.format("%.0fs", duration);
    else if (duration >= 60)
      time = String.format("%.0fmin", duration / 60);

    // A duration equal to the infinityTime resource shows the infinity string in place of the
    // number.
    if (duration == resources.getInteger(R.integer.infinityTime))
      time = resources.getString(R.string.infinity);

    time1Label.setText(time);
  }

  /**
   * Puts the timer thumb on the first step at or above the duration and labels the exact value.
   */
  public final void setDuration(double duration) {
    for (int i = 0; i < durationSteps.length; i++) {
      // An exact match and the next larger step are handled alike; for example, 2.4 seconds puts
      // the thumb on the 3 second step while the label and this.duration keep 2.4, shown as "2s".
      if (durationSteps[i] == duration) {
        timerSlider.setProgress(i);
        updateDurationLabel(duration);
        return;
      }

      // A duration of 0 lands on step 0, and updateDurationLabel(0) then reads that step back, so
      // this.duration becomes 0.05.
      if (durationSteps[i] > duration) {
        timerSlider.setProgress(i);
        updateDurationLabel(duration);
        return;
      }
    }

    // if it's bigger than the array max, return max
    timerSlider.setProgress(timerSlider.getMax());
  }

  /**
   * Stores the ping count and shows the fade rows only when it is 0, so fades and ping are never
   * shown together.
   */
  public final void setPing(int ping, boolean triggerSlider) {
    this.ping = ping;

    if (!triggerSlider)
      pingSlider.setProgress(ping);

    pingLabel.setText(Formats.count.format(this.ping));

    fadeInRow.setVisibility(this.ping == 0 ? View.VISIBLE : View.GONE);
    fadeOutRow.setVisibility(this.ping == 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Right-channel twin of setVolumeLeft: percentage, label, amplitude, and unmuting when the user
   * drags above zero.
   */
  public final void setVolumeRight(float volRight, boolean triggerSlider) {
    this.volumeRightPercent = volRight;

    if (!triggerSlider)
      volumeRightSlider.setProgress((int) this.volumeRightPercent);

    if (displayVolumeInDb) {
      double currentVolumeRight = PlayerUtils.percentToDecibels(this.volumeRightPercent);
      volumeRightLabel.setText(Formats.decibels.format(currentVolumeRight));
    } else
      volumeRightLabel.setText(Formats.percent.format(this.volumeRightPercent));

    this.amplitudeRight = this.volumeRightPercent / 100.0;

    // Only a user drag above zero unmutes the channel; programmatic calls keep the stored mute
    // state.
    if (triggerSlider && rightMuted && this.volumeRightPercent > 0) {
      rightMuted = false;
      updateRightMute(false);
    }
  }

  /**
   * Stores the right channel's frequency difference; the slider counts tenths, so 12.3 Hz becomes
   * progress 123.
   */
  public final void setFrequencyDif(double newFdif, boolean triggerSlider) {
    this.frequencyDif = newFdif;
    if (!triggerSlider) fdifRightSlider.setProgress((int) (10 * newFdif));
    fdifRightLabel.setText(Formats.frequency.format(newFdif));
  }

  /**
   * The label shows the phase negated, while the stored degrees and radians keep the sign; the
   * zero case is formatted as is, so negation never yields -0. For example, 90 degrees is shown as
   * -90 and sent as about 1.5708 rad.
   */
  public final void setPhaseRight(double phase, boolean triggerSlider) {
    this.phaseRightDeg = phase;

    // The slider counts whole degrees, so fractional phases are truncated on the thumb only.
    if (!triggerSlider) phaseRightSlider.setProgress((int) phase);

    // phase label
    if (this.phaseRightDeg == 0) phaseRightLabel.setText(Formats.degrees.format(this.phaseRightDeg));
     else phaseRightLabel.setText(Formats.degrees.format(-this.phaseRightDeg));

    // phase radians
    this.phaseRightRad = (this.phaseRightDeg == 0) ? 0 : this.phaseRightDeg * Math.PI / 180;
  }

  /**
   * The slider counts tenths of a hertz, so 2.5 Hz sits at progress 25; setAmFrequencyRight uses
   * the same scale.
   */
  public final void setAmFrequencyLeft(double frequency, boolean triggerSlider) {
    this.amFrequencyLeft = frequency;
    if (!triggerSlider) amFrequencyLeftSlider.setProgress((int) (frequency * 10));
    amFrequencyLeftLabel.setText(Formats.frequency.format(this.amFrequencyLeft));
  }

  public final void setAmFrequencyRight(double frequency, boolean triggerSlider) {
    this.amFrequencyRight = frequency;
    if (!triggerSlider) amFrequencyRightSlider.setProgress((int) (frequency * 10));
    amFrequencyRightLabel.setText(Formats.frequency.format(this.amFrequencyRight));
  }

  /**
   * The slider counts hundredths, so an amplitude of 0.45 sits at progress 45; setAmAmplitudeRight
   * uses the same scale.
   */
  public final void setAmAmplitudeLeft(double amplitude, boolean triggerSlider) {
    this.amAmplitudeLeft = amplitude;
    if (!triggerSlider) amAmplitudeLeftSlider.setProgress((int) (amplitude * 100));

    amAmplitudeLeftLabel.setText(Formats.amplitude.format(this.amAmplitudeLeft));
  }

  public final void setAmAmplitudeRight(double amplitude, boolean triggerSlider) {
    this.amAmplitudeRight = amplitude;

    if (!triggerSlider) amAmplitudeRightSlider.setProgress((int) (amplitude * 100));

    amAmplitudeRightLabel.setText(Formats.amplitude.format(this.amAmplitudeRight));
  }

  /**
   * Selects the matching radio button and enum from a name compared case-insensitively; any
   * unknown name selects sine. setAmWaveformRight and setWaveform follow the same pattern.
   */
  public final void setAmWaveformLeft(String waveformName) {
    if (waveformName.equalsIgnoreCase("square")) {
      amLeftWaveformGroup.check(R.id.rbAmSquareLeft);
      amWaveformLeft = Waveform.square;
    } else if (waveformName.equalsIgnoreCase("sawtooth")) {
      amLeftWaveformGroup.check(R.id.rbAmSawLeft);
      amWaveformLeft = Waveform.sawtooth;
    } else if (waveformName.equalsIgnoreCase("triangle")) {
      amLeftWaveformGroup.check(R.id.rbAmTriangleLeft);
      amWaveformLeft = Waveform.triangle;
    } else // sine
    {
      amLeftWaveformGroup.check(R.id.rbAmSineLeft);
      amWaveformLeft = Waveform.sine;
    }
  }

  public final void setAmWaveformRight(String waveformName) {
    if (waveformName.equalsIgnoreCase("square")) {
      amRightWaveformGroup.check(R.id.rbAmSquareRight);
      amWaveformRight = Waveform.square;
    } else if (waveformName.equalsIgnoreCase("sawtooth")) {
      amRightWaveformGroup.check(R.id.rbAmSawRight);
      amWaveformRight = Waveform.sawtooth;
    } else if (waveformName.equalsIgnoreCase("triangle")) {
      amRightWaveformGroup.check(R.id.rbAmTriangleRight);
      amWaveformRight = Waveform.triangle;
    } else // sine
    {
      amRightWaveformGroup.check(R.id.rbAmSineRight);
      amWaveformRight = Waveform.sine;
    }
  }

  /**
   * Same degree handling as setPhaseRight: a negated label, radians from degrees times pi over
   * 180, and the slider in whole degrees; setAmPhaseRight follows suit.
   */
  public final void setAmPhaseLeft(double phase, boolean triggerSlider) {
    this.amPhaseLeftDeg = phase;

    if (!triggerSlider) amPhaseLeftSlider.setProgress((int) phase);

    // phase label
    if (this.amPhaseLeftDeg == 0) amPhaseLeftLabel.setText(Formats.degrees.format(this.amPhaseLeftDeg));
    else amPhaseLeftLabel.setText(Formats.degrees.format(-this.amPhaseLeftDeg));

    // phase radians
    this.amPhaseLeftRad = this.amPhaseLeftDeg == 0 ? 0 : this.amPhaseLeftDeg * Math.PI / 180;
  }

  public final void setAmPhaseRight(double phase, boolean triggerSlider) {
    this.amPhaseRightDeg = phase;

    if (!triggerSlider) amPhaseRightSlider.setProgress((int) phase);

    // phase label
    if (this.amPhaseRightDeg == 0) amPhaseRightLabel.setText(Formats.degrees.format(this.amPhaseRightDeg));
      else amPhaseRightLabel.setText(Formats.degrees.format(-this.amPhaseRightDeg));

    // phase radians
    this.amPhaseRightRad = this.amPhaseRightDeg == 0 ? 0 : this.amPhaseRightDeg * Math.PI / 180;
  }

  /**
   * Gaps above one second are rounded to whole seconds, while shorter gaps keep their fraction.
   */
  public final void setSilenceGap(double silenceGap, boolean triggerSlider) {
    this.silenceGap = silenceGap;
    // For example, 2.37 becomes 2 and 0.45 stays 0.45; a user drag leaves the thumb where the user
    // put it.
    if (silenceGap > 1) this.silenceGap = Math.round(silenceGap);

    // The slider counts hundredths, so a 2 second gap sits at progress 200.
    if (!triggerSlider) silenceGapSlider.setProgress((int) (this.silenceGap * 100));

    // Values under a second are labeled in milliseconds, so 0.45 shows as 450.
    if (this.silenceGap < 1) silenceGapLabel.setText((Formats.milliseconds.format(this.silenceGap * 1000)));
    else silenceGapLabel.setText(Formats.seconds.format(this.silenceGap));
  }

  /**
   * Clamps the fade to maxFadeTime before it reaches the slider or label, so a typed 12 seconds
   * becomes 10 with the slider at 10000; setFadeOutTime does the same.
   */
  public final void setFadeInTime(double fadeTime, boolean triggerSlider) {
    this.fadeInTime = fadeTime;

    if (fadeTime > maxFadeTime) this.fadeInTime = maxFadeTime;

    if (!triggerSlider) fadeInTimeSlider.setProgress((int) (this.fadeInTime * 1000));
    // Fades under a second are labeled in milliseconds, longer ones in seconds.
    if (this.fadeInTime < 1) fadeInTimeLabel.setText(Formats.milliseconds.format(this.fadeInTime * 1000));
    else fadeInTimeLabel.setText(Formats.seconds.format(this.fadeInTime));
  }

  public final void setFadeOutTime(double fadeTime, boolean triggerSlider) {
    this.fadeOutTime = fadeTime;

    if (fadeTime > maxFadeTime) this.fadeOutTime = maxFadeTime;

    if (!triggerSlider) fadeOutTimeSlider.setProgress((int) (this.fadeOutTime * 1000));
    if (this.fadeOutTime < 1) fadeOutTimeLabel.setText((Formats.milliseconds.format(this.fadeOutTime * 1000)));
    else fadeOutTimeLabel.setText((Formats.seconds.format(this.fadeOutTime)));
  }

  /**
   * Refreshes the labels derived from repeatType, sampleRate and sweep; repeat code 1 leaves the
   * repeat label and its description empty.
   */
  public final void updateLabels() {
    repeatTypeLabel.setText(repeatType == 2 ? resources.getString(R.string.repeat) : repeatType == 3 ? resources.getString(R.string.loop) : "");
    repeatTypeLabel.setContentDescription(repeatType == 2 ? resources.getString(R.string.repeatOnHelp) : repeatType == 3 ? resources.getString(R.string.loopOnHelp) : "");
    sampleRateLabel.setText(sampleRate + " Hz");
    toneSweepLabel.setText(sweep ? resources.getString(R.string.sweep) : resources.getString(R.string.tone));
    toneSweepLabel.setContentDescription(sweep ? resources.getString(R.string.sweepMode) : resources.getString(R.string.toneMode));
  }

  /**
   * A user toggle (triggerSwitch true) shows help and pushes the change to the service; a
   * programmatic call sets the switch instead and stays quiet. Either way the four AM rows follow
   * the flag.
   */
  public final void setAmLeftEnabled(boolean enabled, boolean triggerSwitch) {
    amLeftEnabled = enabled;

    // Only programmatic calls set the switch, since a user toggle has already changed it.
    if(!triggerSwitch) amLeftSwitch.setChecked(enabled);

    amWaveformLeftRow.setVisibility(amLeftEnabled ? View.VISIBLE : View.GONE);
    amAmplitudeLeftRow.setVisibility(amLeftEnabled ? View.VISIBLE : View.GONE);
    amPhaseLeftRow.setVisibility(amLeftEnabled ? View.VISIBLE : View.GONE);
    amFrequencyLeftRow.setVisibility(amLeftEnabled ? View.VISIBLE : View.GONE);

    if (triggerSwitch) showHelp(resources.getString(R.string.AMModulationHelp));

    if (triggerSwitch) sendPlayParams();
  }

  public final void setAmRightEnabled(boolean enabled, boolean triggerSwitch) {
    amRightEnabled = enabled;

    if (!triggerSwitch) amRightSwitch.setChecked(enabled);

    amFrequencyRightRow.setVisibility(amRightEnabled ? View.VISIBLE : View.GONE);
    amAmplitudeRightRow.setVisibility(amRightEnabled ? View.VISIBLE : View.GONE);
    amPhaseRightRow.setVisibility(amRightEnabled ? View.VISIBLE : View.GONE);
    amWaveformRightRow.setVisibility(amRightEnabled ? View.VISIBLE : View.GONE);

    if (triggerSwitch)
      showHelp(resources.getString(R.string.AMModulationHelp));

    if (triggerSwitch)
      sendPlayParams();
  }

  /**
   * Unlike the AM setters, this one is only called from the restore paths; radio clicks go through
   * onWaveformTypeChanged.
   */
  public final void setWaveform(String waveformName) {
    if (waveformName.equalsIgnoreCase("square")) {
      waveformGroup.check(R.id.radioSquare);
      waveform = Waveform.square;
    } else if (waveformName.equalsIgnoreCase("sawtooth")) {
      waveformGroup.check(R.id.radioSaw);
      waveform = Waveform.sawtooth;
    } else if (waveformName.equalsIgnoreCase("triangle")) {
      waveformGroup.check(R.id.radioTriangle);
      waveform = Waveform.triangle;
    } else {
      waveformGroup.check(R.id.radioSine);
      waveform = Waveform.sine;
    }
  }

  /**
   * Warns with a custom toast layout when the music stream is above half of its maximum, for
   * example above 7.5 of 15 steps.
   */
  public final void showVolumeWarning() {
    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0f) {
      // The previous warning is cancelled first so warnings don't queue up during a drag.
      if (currentToast != null)
        currentToast.cancel();

      currentToast = Toast.makeText(this, resources.getString(R.string.setTheVolume), Toast.LENGTH_SHORT);
      LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.toast_layout, null);

      currentToast.setView(layout);
      currentToast.show();
    }
  }

  /**
   * Every help message goes to the one help label, replacing any earlier text.
   */
  public final void showHelp(String text) {
    helpLabel.setText(text);
    // A TextView that scrolls as a marquee only moves while selected, so the label is selected
    // with each new text.
    helpLabel.setSelected(true);
  }

  /**
   * Maps a frequency to slider progress. Linear mode is progress = frequency − 1, so 440 Hz gives
   * 439. Log mode places log(freq/min) as a fraction of log(max/min) along the slider and rounds
   * it.
   */
  public final int frequencyToProgress(double freq) {
    int progress;

    // Linear
    if (!this.logFrequencySliders) {
      // The inverse of progress + 1 in progressToFrequency; fractions of a hertz are truncated.
      progress = (int) (freq - 1);
      return progress;
    }

    // Log
    double logPoint = (double) freq / minFrequency;
    // Example with a minimum of 20 Hz and a maximum of 24000: 693 Hz is about halfway in log
    // terms, giving about 0.5 times 23999, that is progress 12000. The minimum itself gives 0 and
    // the maximum gives 23999.
    double logDivisor = (double) maxFrequency / minFrequency;
    double value = Math.log10(logPoint) / Math.log10(logDivisor);
    int maxScaledFreq = maxFrequency - 1;
    progress = (int) Math.round(value * maxScaledFreq);

    return progress;
  }

  /**
   * Inverse of frequencyToProgress; the result is an int, so frequencies picked on a slider are
   * whole hertz.
   */
  public final int progressToFrequency(int progress) {
    int freq;

    // Linear
    if (!this.logFrequencySliders) {
      // Progress 0 gives 1 Hz and the top progress gives maxFrequency.
      freq = progress + 1;
      return freq;
    }

    // Log
    double base = (double) maxFrequency / minFrequency;
    int maxScaledFreq = maxFrequency - 1;

    // Raises max/min to the progress fraction and scales by the minimum: with 20 and 24000 Hz,
    // progress 12000 gives about 20 times the square root of 1200, which rounds to 693 Hz.
    freq = (int) Math.round(Math.pow(base, (double) progress / maxScaledFreq) * minFrequency);

    return freq;
  }
}
