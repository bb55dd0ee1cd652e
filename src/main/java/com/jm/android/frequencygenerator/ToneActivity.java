/*
 * Runs the main screen of a tone and sweep generator. It gathers a start frequency, an optional
 * end frequency, a duration, a repeat mode and many modulation settings into public fields, then
 * hands them all as extras to PlayActivity, started for result with code 2. The fields are filled
 * from several places: the activity's private preferences in onCreate, example rows read from a
 * CSV asset, saved presets chosen in TonePresetListActivity (code 4), and the result of a finished
 * play. onPause writes the screen state back under the same keys onCreate reads. For free users,
 * checkPlayAllowed and onActivityResult decide whether playback is capped, a rewarded ad is
 * offered or an interstitial is shown.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ordinals.ModeUtils;

import com.google.android.gms.internal.ads.im;
import com.google.android.gms.internal.ads.sr;
import app.text.TextHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.GraphView;

import app.work.WorkUtils;

import java.util.TimeZone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.ObjectHolder;

import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import app.audio.TtsInitListener;
import app.audio.RewardAdClickListener;
import app.audio.ToneRunnable;
import app.audio.EnterKeyListener;
import app.audio.InterstitialAdCallback;
import app.audio.ClickAction;
import app.audio.RewardedAdCallback;
import app.audio.FocusChangeHandler;

import app.storage.WaveDao;

import webview.TaggedDelegate;

import app.model.FrequencyExample;
import app.model.PresetRecord;

import common.AnimationSet;
import common.FrequencyBand;
import app.format.NumberFormats;

import app.ui.ErrorNotifier;

import dialogs.CancelListener;
import dialogs.RenameSaveListener;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import adrequest.AdRequestData;

/**
 * One listener serves all three sliders; each callback tells them apart by comparing the SeekBar
 * with the stored references.
 */
public class ToneActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * These static bounds are refreshed on every onCreate. maxFrequency comes from the output
     * sample rate, not a resource. The slider mapping, clampFrequency and parseFrequencyField all
     * read them.
     */
    public static int minFrequency;
    public static int maxFrequency;
    public static int defaultTime;
    public static int maxTime;
    public static int playTimeWithoutReward;

    /**
     * Native output rate of the music stream. For example, 48000 gives maxFrequency 24000, the
     * highest frequency that rate can represent.
     */
    public int outputSampleRate;

    public Resources resources;
    public SeekBar seekBarFrequency1;
    public SeekBar seekBarFrequency2;
    public SeekBar seekBarTime;
    public Button modeButton;
    public ImageButton loopRepeatButton;
    public LineGraphSeries<DataPoint> frequency1Series;
    public LineGraphSeries<DataPoint> frequency2Series;
    public TextView frequency1Label;
    public TextView statusView;
    public TextView fileNameView;
    public TextView timeView;
    public EditText frequency1Edit;
    public EditText frequency2Edit;
    public LinearLayout endFrequencyLayout;
    public ImageButton presetNewButton;
    public ImageButton saveAsAudioButton;
    public ImageButton presetListButton;
    public ImageButton presetToggleButton;

    public String fileName = "";
    public Uri audioFileUri = null;

    /**
     * Set from the released frequency slider just before a ToneRunnable in mode 3 is started on
     * its own thread.
     */
    public double previewFrequency;
    /**
     * null means the settings are not a saved preset. Preferences and result extras store this as
     * 0, and every reader turns 0 back into null.
     */
    public Integer presetId = null;
    public double frequency1;
    public double frequency2;
    public double fadeInTime;
    public double fadeOutTime;
    public double duration;
    /**
     * When false, startPlayback sends the start frequency as both ends and the end-frequency row
     * is hidden.
     */
    public boolean sweep = false;
    public boolean premium;
    public double phaseRight = 0.0;
    public double frequencyDif = 0.0;
    public double silenceGap = 0.0;
    public String waveformType = "sine";
    public boolean amIsEnabledLeft;
    public double amFrequencyLeft = 0.0;
    public double amAmplitudeLeft = 1.0;
    public double amPhaseLeft = 0.0;
    public String amWaveformLeft = "sine";
    public boolean amIsEnabledRight;
    public double amFrequencyRight = 0.0;
    public double amAmplitudeRight = 1.0;
    public double amPhaseRight = 0.0;
    public String amWaveformRight = "sine";
    public int ping = 0;
    /**
     * Per-channel volume; 100 is the value restored by examples and by newPreset.
     */
    public float volumeLeft = 100.0F;
    public float volumeRight = 100.0F;

    /**
     * Time-slider steps in seconds; the slider max is length-1, so progress indexes this array
     * directly. The odd decimals are float values widened to double. onPause saves duration as a
     * float, so a restored 0.1f widens to 0.10000000149011612, which then matches an entry exactly
     * in setDuration's == test.
     */
    public final double[] timeValues = {0.05000000074505806, 0.10000000149011612, 0.20000000298023224,
            0.30000001192092896, 0.4000000059604645, 0.5, 0.6000000238418579, 0.699999988079071, 0.800000011920929,
            0.8999999761581421, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0,
            120.0, 180.0, 240.0, 300.0, 600.0, 900.0, 1800.0, 3600.0, 3.6E06};
    /**
     * Enabled CSV examples in file order; frequencyIndex selects the one shown by
     * loadFrequencyItem.
     */
    public ArrayList<FrequencyExample> frequencyItems;
    public int frequencyIndex = 0;
    /**
     * One of "repeat", "wobble" or "none"; btLoopRepeat_Click cycles it, and updateRepeatIcon
     * treats any other value as "none".
     */
    public String repeatType;
    /**
     * firstLaunch starts true on every new instance; onResume shows the welcome message only when
     * savedState is also false.
     */
    public boolean firstLaunch = true;
    public boolean savedState = false;
    public final ArrayList<String> tipTexts = new ArrayList<String>();
    public int tipIndex = 0;
    public final ArrayList<FrequencyBand> bandRanges = new ArrayList<FrequencyBand>();
    public int playCount = 0;
    /**
     * Set when an example is loaded. It is cleared by user slider moves, newPreset and loading a
     * preset. After a play returns it decides whether resetPlayingRunnable is posted.
     */
    public boolean playExample = false;
    /**
     * Sent to PlayActivity and then cleared; it becomes true again whenever a new example, preset
     * or blank preset is loaded.
     */
    public boolean firstPlay;
    public boolean tipActive = false;
    public boolean landscape = false;
    public Context appContext;
    /**
     * Decremented once per playback and never below 0. The interstitial branch in onActivityResult
     * only runs once it reaches 0.
     */
    public int adCredits;
    public int sessionPlayCount;
    /**
     * Starts at 1; checkPlayAllowed lowers it by one on an allowed call and never below 0, and a
     * value of 0 changes which branch is taken.
     */
    public int adState = 1;
    public boolean previewTone;
    public boolean logFrequencySliders;
    public boolean speechValues = false;
    public boolean textAnimationsEnabled = true;
    public AnimationSet animations;
    public TaggedDelegate adHelper;
    public ObjectHolder settings;
    public FirebaseAnalytics mFirebaseAnalytics;
    public int adClickedTotalCount = 0;
    public AudioManager audioManager = null;
    public TextToSpeech textToSpeech;
    public boolean speechEnabled = false;
    public sr rewardedAd;
    /**
     * checkPlayAllowed compares this with 3 to decide whether to cap the duration when no rewarded
     * ad is loaded.
     */
    public int rewardState = -1;
    public im interstitialAd;
    public boolean interstitialEnabled = true;
    public boolean displayTipsAtStartup = false;
    public boolean presetButtonsVisible = false;
    /**
     * Once the options menu exists, the on-screen preset toggle is hidden because the menu offers
     * the same actions.
     */
    public boolean menuCreated = false;
    public int spareCounter = 0;

    /**
     * The no-argument Handler binds to the looper of the creating thread, so posted runnables run
     * on the UI thread.
     */
    public final Handler handler = new Handler();
    public final Handler messageHandler = new Handler();
    public final Handler playFinishedHandler = new Handler();

    /**
     * The tip start runnable is posted from onCreate. The hide runnable is cancelled in onPause
     * and on a status tap. The reset runnable is posted 2 s after an example finishes and
     * cancelled in onPause.
     */
    public final ToneRunnable startTipRunnable = new ToneRunnable(this, 2);
    public final ToneRunnable hideTipRunnable = new ToneRunnable(this, 0);
    public final ToneRunnable resetPlayingRunnable = new ToneRunnable(this, 1);
    public WaveDao presetDatabase;

    /**
     * Plots 400 points of sin(2πfx/120000) for x = 0..399, so the graph shows f/300 cycles: 300 Hz
     * draws one cycle and 1500 Hz draws five. resetData replaces all earlier points, and onCreate
     * fixes the y axis at -1..1.
     */
    public static void fillSineData(double frequency, LineGraphSeries<DataPoint> series) {
        final int graphWidth = 400;
        double width = graphWidth * 300.0;
        DataPoint[] data = new DataPoint[graphWidth];
        double x;
        double y;
        for (int i = 0; i < graphWidth; i++) {
            x = i;
            y = Math.sin(2 * Math.PI * frequency * x / width);
            data[i] = new DataPoint(x, y);
        }

        series.resetData(data);

    }

    /**
     * Flips the flag and reapplies it; the save-as-audio button still stays hidden unless a preset
     * is loaded.
     */
    public void BtPresetButtonToggle_Click(View v) {

        presetButtonsVisible = !presetButtonsVisible;

        updateButtonVisibility();
    }

    /**
     * Request code 4; onActivityResult loads the chosen preset and starts playing it straight
     * away.
     */
    public void BtPresetList_Click(View v) {
        Intent presetList = new Intent(this, TonePresetListActivity.class);
        startActivityForResult(presetList, 4);
    }

    public void BtPresetNew_Click(View v) {

        newPreset();
    }

    public void BtPresetSaveAsAudioFile_Click(View v) {

        saveAsAudioFile();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Programmatic setProgress calls from setFrequency1, setFrequency2 and setDuration arrive with
     * fromUser false and are ignored here, so those setters never re-enter this handler.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (seekBar.equals(seekBarFrequency1)) {
            frequency1 = frequencyProgressToValue(seekBar.getProgress());

            updateFrequency1Text();

            // At exactly maxFrequency a DAC hint replaces the band label.
            if ((float) frequency1 != maxFrequency) {
                int index = 0;
                // Finds the first band whose start is at or above the frequency and shows the band
                // before it. For 300 Hz the first such start is 5000 at index 4, so index 3
                // (MIDRANGES) is shown. For exactly 60 Hz index 2 matches, so SUB BASS is shown.
                // Above the last start (24000) no band matches and nothing is shown.
                for (FrequencyBand band : bandRanges) {
                    if (band.startFrequency >= (float) frequency1) {
                        showStatus(bandRanges.get(index - 1).label, 1);
                        break;
                    }
                    index++;
                }
            } else {
                showHint(resources.getString(R.string.thisIsTheMaxDacFrequency, maxFrequency), 2);
            }

            // The graph uses the slider's mapped value, so a logarithmic slider redraws with
            // whole-hertz values.
            ToneActivity.fillSineData(frequency1, frequency1Series);
        } else if (seekBar.equals(seekBarFrequency2)) {
            frequency2 = frequencyProgressToValue(seekBar.getProgress());

            updateFrequency2Text();

            ToneActivity.fillSineData(frequency2, frequency2Series);
        } else if (seekBar.equals(seekBarTime)) {
            // Progress is a direct index because the slider max was set to timeValues.length - 1.
            int index = seekBarTime.getProgress();
            duration = timeValues[index];

            updateTimeText(true);
        }
        // Any user slider move ends a running tip and leaves example mode.
        tipActive = false;
        playExample = false;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

        // The time slider only runs the play check on release. With quietOnSlider true, a long
        // duration may be capped or trigger the reward dialog.
        if (seekBar.equals(seekBarTime)) {
            int index = seekBarTime.getProgress();

            checkPlayAllowed(timeValues[index], true);
            return;
        }
        // The preview runs on its own thread so the UI thread is not blocked while the tone plays.
        if (previewTone) {
            previewFrequency = frequencyProgressToValue(seekBar.getProgress());
            Thread thread = new Thread(new ToneRunnable(this, 3));
            thread.start();
        }

        // The mapped value is an int, so whole hertz is spoken. textToSpeech is only created when
        // speechValues was set in onCreate, and both flags guard the call.
        String toSpeak = "" + frequencyProgressToValue(seekBar.getProgress());

        if (speechEnabled && speechValues) {
            textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound first, then maxFrequency is computed before any saved
        // frequency is parsed or clamped, and the restored values are applied last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tone);
        resources = getResources();
        appContext = getApplicationContext();
        settings = new ObjectHolder(this);
        adHelper = new TaggedDelegate(26, settings);
        landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A non-null bundle means the activity is being recreated; only then is the saved status
        // text restored and the welcome message skipped.
        savedState = savedInstanceState != null;
        animations = new AnimationSet(this);

        minFrequency = resources.getInteger(R.integer.min_frequency);
        maxTime = resources.getInteger(R.integer.max_time);
        defaultTime = resources.getInteger(R.integer.default_time);

        adCredits = (int) resources.getInteger(R.integer.interstitialAdCredits);

        int trialDays = resources.getInteger(R.integer.trialDays);

        playTimeWithoutReward = resources.getInteger(R.integer.play_time_no_reward);

        endFrequencyLayout = findViewById(R.id.EndFreqLayout);

        seekBarFrequency1 = findViewById(R.id.seekBar1);
        seekBarFrequency1.setOnSeekBarChangeListener(this);

        seekBarFrequency2 = findViewById(R.id.seekBar2);
        seekBarFrequency2.setOnSeekBarChangeListener(this);

        seekBarTime = findViewById(R.id.seekBarTimer);
        // The slider spans every timeValues index.
        seekBarTime.setMax(timeValues.length - 1);
        seekBarTime.setOnSeekBarChangeListener(this);

        modeButton = findViewById(R.id.btMode);
        loopRepeatButton = findViewById(R.id.btLoopRepeat);

        frequency1Label = findViewById(R.id.lbFrequency1);
        statusView = findViewById(R.id.tvWiki);
        statusView.setText("");

        fileNameView = findViewById(R.id.lbFileName);

        frequency1Edit = findViewById(R.id.tvFrequency1);

        frequency2Edit = findViewById(R.id.tvFrequency2);

        timeView = findViewById(R.id.TvTime);

        presetNewButton = findViewById(R.id.btPresetNew);
        // A layout without these buttons gets detached placeholders, so updateButtonVisibility can
        // set visibility without null checks.
        if (presetNewButton == null) {
            presetNewButton = new ImageButton(this);
        }

        saveAsAudioButton = findViewById(R.id.btPresetSaveAsAudioFile);
        if (saveAsAudioButton == null) {
            saveAsAudioButton = new ImageButton(this);
        }

        presetListButton = findViewById(R.id.btPresetList);
        if (presetListButton == null) {
            presetListButton = new ImageButton(this);
        }

        presetToggleButton = findViewById(R.id.btPresetButtonsToggle);
        if (presetToggleButton == null) {
            presetToggleButton = new ImageButton(this);
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Index 0 targets the start-frequency field and index 1 the end-frequency field in all
        // three helper listeners.
        frequency1Edit.setOnKeyListener(new EnterKeyListener(this, 0));
        frequency1Edit.setOnClickListener(new ClickAction(0, this));

        frequency2Edit.setOnKeyListener(new EnterKeyListener(this, 1));
        frequency2Edit.setOnClickListener(new ClickAction(1, this));

        frequency1Edit.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
        frequency2Edit.setOnFocusChangeListener(new FocusChangeHandler(this, 1));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Reads the semicolon-separated examples. Columns 0 to 21 are values, 22 to 25 are
        // descriptions per language, and rows whose column 21 is not "true" are dropped. Only
        // IOException is caught, so frequencyItems keeps whatever rows were read before a failure.
        ArrayList<FrequencyExample> frequencies = new ArrayList<FrequencyExample>();

        InputStreamReader inputReader = null;

        try {
            AssetManager assetManager = getAssets();
            InputStreamReader csvReader;

            try {
                csvReader = new InputStreamReader(assetManager.open("AudioFrequencies.csv"), "UTF-8");
            } catch (IOException e1) {
                Log.e("message: ", e1.getMessage());
                csvReader = null;
            }

            BufferedReader reader = new BufferedReader(csvReader);

            reader.readLine(); // skips first line (header)

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A limit of -1 keeps trailing empty fields, so rows that end in empty columns
                // still have every index.
                String[] columns = line.split(";", -1);
                double startFreq = Double.parseDouble(columns[0]);
                double endFreq = Double.parseDouble(columns[1]);
                double time = Double.parseDouble(columns[2]);
                String repeat = columns[3];
                double frequencyDifference = Double.parseDouble(columns[4]);
                double phase = Double.parseDouble(columns[5]);
                boolean amLeftEnabled = Boolean.parseBoolean(columns[6]);
                double amLeftFrequency = Double.parseDouble(columns[7]);
                double amLeftAmplitude = Double.parseDouble(columns[8]);
                double amLeftPhase = Double.parseDouble(columns[9]);
                String amLeftWaveform = columns[10];
                boolean amRightEnabled = Boolean.parseBoolean(columns[11]);
                double amRightFrequency = Double.parseDouble(columns[12]);
                double amRightAmplitude = Double.parseDouble(columns[13]);
                double amRightPhase = Double.parseDouble(columns[14]);
                String amRightWaveform = columns[15];
                String toneType = columns[16];
                double fadeIn = Double.parseDouble(columns[17]);
                double fadeOut = Double.parseDouble(columns[18]);
                double gap = Double.parseDouble(columns[19]);
                int pingValue = Integer.parseInt(columns[20]);
                // Boolean.parseBoolean gives true only for "true", ignoring case; any other text
                // disables the row.
                boolean enabled = Boolean.parseBoolean(columns[21]);

                // Spanish, French and Portuguese get their own columns; every other language falls
                // back to column 22.
                String languageCode = TextHelper.languageCode();
                // description column depends on the device language
                String description = languageCode.equals("es") ? columns[23]
                        : languageCode.equals("fr") ? columns[24]
                        : languageCode.equals("pt") ? columns[25] : columns[22];

                if (enabled) {
                    frequencies.add(new FrequencyExample(startFreq, endFreq, time, description, repeat,
                            frequencyDifference, phase, amLeftEnabled, amLeftFrequency, amLeftAmplitude, amLeftPhase,
                            amLeftWaveform, amRightEnabled, amRightFrequency, amRightAmplitude, amRightPhase,
                            amRightWaveform, toneType, fadeIn, fadeOut, gap, pingValue));
                }
            }
            reader.close();
        } catch (IOException e1) {
        }
        // Assigned even if reading stopped early, so later index checks use the actual number of
        // rows loaded.
        frequencyItems = frequencies;

        // Labels are hidden and the y range is fixed at -1..1 so the unit sine from fillSineData
        // fills each graph.
        GraphView graph1 = findViewById(R.id.graph1);
        GridLabelRenderer gridLabel = graph1.getGridLabelRenderer();
        gridLabel.setHorizontalLabelsVisible(false);
        gridLabel.setVerticalLabelsVisible(false);
        Viewport viewport = graph1.getViewport();
        viewport.setYAxisBoundsManual(true);

        viewport.setMinY(-1.0);
        viewport.setMaxY(1.0);

        frequency1Series = new LineGraphSeries<>();
        frequency1Series.setColor(Color.GREEN);
        graph1.addSeries(frequency1Series);

        GraphView graph2 = findViewById(R.id.graph2);
        GridLabelRenderer gridLabel2 = graph2.getGridLabelRenderer();
        gridLabel2.setHorizontalLabelsVisible(false);
        gridLabel2.setVerticalLabelsVisible(false);
        Viewport viewport1 = graph2.getViewport();
        viewport1.setYAxisBoundsManual(true);

        viewport1.setMinY(-1.0);
        viewport1.setMaxY(1.0);

        frequency2Series = new LineGraphSeries<>();
        frequency2Series.setColor(Color.GREEN);
        graph2.addSeries(frequency2Series);

        outputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        // Half the sample rate. For example, 44100 gives 22050, and with linear sliders progress
        // 0..22049 maps to 1..22050 Hz.
        maxFrequency = (outputSampleRate / 2);

        seekBarFrequency1.setMax(maxFrequency - 1);
        seekBarFrequency2.setMax(maxFrequency - 1);

        // App-wide options come from the settings holder's preferences, while screen state below
        // comes from getPreferences, which is private to this activity.
        previewTone = settings.preferences.getBoolean("previewTone", true);
        this.logFrequencySliders = settings.preferences.getBoolean("logFrequencySliders", true);
        speechValues = settings.preferences.getBoolean("speechValues", false);
        textAnimationsEnabled = settings.isTextAnimationsEnabled();
        displayTipsAtStartup = settings.preferences.getBoolean("displayTipsAtStartup", true);
        fadeInTime = settings.preferences.getFloat("fadeInTime", (float) 0.5);
        fadeOutTime = settings.preferences.getFloat("fadeOutTime", (float) 0.5);

        premium = settings.isProUser();

        adClickedTotalCount = settings.preferences.getInt("adClickedTotalCount", 0);

        sessionPlayCount = settings.preferences.getInt("sessionPlayCount", 0);

        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

        if (savedState) {
            String text = state.getString("lbWiki", "");

            // In landscape the status line has no room for line breaks, so they become sentence
            // breaks. The text was saved as plain text, where a <br/> is a newline.
            if (landscape) {
                text = text.replace("\n", ". ");
            }

            statusView.setTextColor(resources.getColor(R.color.textDefault));
            statusView.setText(text);
        }

        // Default index 31 is clamped to the last example; with an empty list this yields -1.
        frequencyIndex = state.getInt("frequencyIndex", 31);

        if (frequencyIndex >= frequencyItems.size()) {
            frequencyIndex = frequencyItems.size() - 1;
        }

        fileName = state.getString("fileName", resources.getString(R.string.new1));

        showFileName(fileName);

        presetId = state.getInt("presetID", 0);

        if (presetId == 0) {
            presetId = null;
        }

        presetButtonsVisible = state.getBoolean("presetButtonsAreVisible", false);

        updateButtonVisibility();

        // Raw field text is stored, so a value saved with a decimal comma is normalised before
        // parsing.
        String frequency1 = state.getString("frequency1", "500");
        String frequency2 = state.getString("frequency2", "700");

        // Replace a decimal comma with a dot so the stored value can be parsed
        frequency1 = frequency1.replace(',', '.');
        frequency2 = frequency2.replace(',', '.');

        frequency1Edit.setText(frequency1);

        // parseFrequencyField returns 0 for empty, unparseable or out-of-range text and flags the
        // field, so the setter is skipped and the typed text stays visible with its error.
        double frequencyValue = parseFrequencyField(frequency1Edit);

        if (frequencyValue > 0) {
            setFrequency1(frequencyValue);
        }
        frequency2Edit.setText(frequency2);

        frequencyValue = parseFrequencyField(frequency2Edit);

        if (frequencyValue > 0) {
            setFrequency2(frequencyValue);
        }

        // Read after setFrequency2, which forces sweep to true, so the saved mode wins.
        sweep = state.getBoolean("sweep", true);

        updateModeUi();

        // Stored as a float under "time2"; see timeValues for why float precision still matches a
        // slider step.
        setDuration(state.getFloat("time2", 0.5f), false);

        repeatType = state.getString("repeatType", "wobble");

        updateRepeatIcon();

        playCount = state.getInt("playCount", 0);

        tipIndex = state.getInt("tipIndex", 0);
        // On a fresh start the startup option decides; on recreation the flag saved in onPause
        // decides.
        tipActive = savedState ? state.getBoolean("runTip", displayTipsAtStartup) : displayTipsAtStartup;
        firstPlay = state.getBoolean("firstPlay", true);
        playExample = state.getBoolean("playExample", false);

        if (speechValues) {
            textToSpeech = new TextToSpeech(appContext, new TtsInitListener(this, 1));
        }

        // The tips file name comes from a string resource, so each locale can ship its own file.
        try {
            AssetManager assetManager = this.getAssets();

            try {
                inputReader = new InputStreamReader(
                    assetManager.open(resources.getString(R.string.toneTipsFile)), "UTF-8");
            } catch (IOException e1) {
                Log.e("LoadTips: ", e1.getMessage());
            }

            BufferedReader reader = new BufferedReader(inputReader);

            reader.readLine(); // skips first line (header)

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] columns = line.split(";", -1);
                // tips of category "0" are shown to everyone, the others only without premium
                if (columns[0].equals("0") || !premium) {
                    // Tips of every category are kept for free users; premium users get only
                    // category "0".
                    tipTexts.add(columns[1]);
                }
            }
            reader.close();
        } catch (IOException e1) {
        }

        // Tips start 400 ms later, and only when both the startup option and the tip flag are set.
        if (displayTipsAtStartup && tipActive) {
            handler.postDelayed(startTipRunnable, 400);
        }

        // Caps the music stream at a third of its maximum without UI: with a maximum of 15 the cap
        // is 5, so a volume of 12 is lowered to 5.
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int maxVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3f);

        if (volume > maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }

        // Preloads a rewarded ad for free users when the helper allows it; RewardedAdCallback mode
        // 3 receives the result.
        if (!premium && adHelper.shouldSuppressAd()) {

            Log.d("AdMob", "Requesting a new Rewarded ad...");

            final ObjectHolder queue = new ObjectHolder(1);

            sr.a(
                this,
                "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequestData(queue),
                new RewardedAdCallback(this, 3));
        }

        // Thresholds must stay ascending and start at 0, because the slider lookup shows the entry
        // just before the first start at or above the frequency.
        FrequencyBand band = new FrequencyBand("0 to 20Hz - INFRASOUNDS", 0);
        bandRanges.add(band);
        bandRanges.add(new FrequencyBand("20 to 60Hz - SUB BASS", 20));
        bandRanges.add(new FrequencyBand("60 to 256Hz - BASS", 60));
        bandRanges.add(new FrequencyBand("256 to 5000Hz - MIDRANGES", 256));
        bandRanges.add(new FrequencyBand("5000 to 8000Hz - HIGHS", 5000));
        bandRanges.add(new FrequencyBand("8000 to 20000Hz - HI HIGHS", 8000));
        bandRanges.add(new FrequencyBand("f > 20000Hz - ULTRA SOUNDS", 20000));
        bandRanges.add(new FrequencyBand("f > 20000Hz - ULTRA SOUNDS", 24000));

        // Database used in onActivityResult to load the preset picked from the list.
        presetDatabase = new WaveDao(appContext, 4);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Once the menu exists its items replace the preset buttons, so the toggle and the row are
        // hidden.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tone_menu, menu);
        menuCreated = true;

        presetButtonsVisible = false;

        updateButtonVisibility();

        return true;
    }

    /**
     * Releases the speech engine if it was created; it only exists when speechValues was set in
     * onCreate.
     */
    @Override
    public final void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same actions and request code as the preset buttons, so results are handled in one
        // place.
        if (id == R.id.menuPresetList) {
            Intent presetList = new Intent(this, TonePresetListActivity.class);
            startActivityForResult(presetList, 4);
            return true;
        } else if (id == R.id.menuPresetNew) {
            newPreset();
            return true;
        } else if (id == R.id.menuSaveAsSoundFile) {
            saveAsAudioFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        // firstLaunch resets with each instance, so savedState is what keeps a recreated activity
        // from repeating the welcome message.
        super.onResume();
        if (firstLaunch && !savedState) {
            firstLaunch = false;
            ErrorNotifier.showMessage(appContext, statusView, Color.WHITE, resources
                .getDimension(R.dimen.H2), resources.getString(R.string.sweepGenerator));
        }
    }

    /**
     * App-wide counters go to the settings preferences, while screen state goes to the activity
     * preferences under the keys onCreate reads. Field text is saved as typed, even if invalid.
     * Pending tip-hide and reset callbacks are removed so they cannot fire while the activity is
     * paused.
     */
    @Override
    public final void onPause() {
        super.onPause();

        int currentAdCount = adClickedTotalCount;

        SharedPreferences.Editor appState = settings.preferences.edit();
        appState.putInt("adClickedTotalCount", currentAdCount);
        appState.apply();

        settings.setSessionPlayCount(sessionPlayCount);

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();

        // The status text is saved as a plain String, dropping styling, which is why onCreate only
        // handles newlines when it restores it.
        editor.putString("lbWiki", statusView.getText().toString());
        editor.putInt("presetID", presetId == null ? 0 : presetId);
        editor.putString("fileName", fileName);

        editor.putString("frequency1", frequency1Edit.getText().toString());
        editor.putString("frequency2", frequency2Edit.getText().toString());
        editor.putBoolean("sweep", sweep);
        editor.putFloat("time2", (float) duration);
        editor.putString("repeatType", repeatType);
        editor.putInt("playCount", playCount);
        editor.putInt("frequencyIndex", frequencyIndex);
        editor.putInt("tipIndex", tipIndex);
        editor.putBoolean("runTip", tipActive);
        editor.putBoolean("firstPlay", firstPlay);
        editor.putBoolean("presetButtonsAreVisible", presetButtonsVisible);
        editor.putBoolean("playExample", playExample);

        editor.apply();

        handler.removeCallbacks(hideTipRunnable);

        tipActive = false;

        playFinishedHandler.removeCallbacks(resetPlayingRunnable);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Opens a dialog for a typed duration: decimal numbers up to 5 characters, prefilled with the
     * current duration. RenameSaveListener in mode 7 handles OK.
     */
    public void TvTime_Click(View v) {
        String title = resources.getString(R.string.enterTimeValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(5)});

        input.setSingleLine();
        input.setText(NumberFormats.durationFormat.format(duration));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        builder.setView(input);

        builder.setPositiveButton("OK", new RenameSaveListener(this, input, 7));

        builder.setNegativeButton("Cancel", new CancelListener(12));

        builder.show();
    }

    /**
     * Shows the icon and the accessibility text for the current repeat mode; any unrecognised
     * value is shown as "none".
     */
    public final void updateRepeatIcon() {
        String repeatDescription;
        switch (repeatType) {
            case "repeat":
                loopRepeatButton.setImageResource(R.drawable.ic_replay_white);
                repeatDescription = WorkUtils.concat3(
                    resources.getString(R.string.repeatOnHelp),
                    " ",
                    resources.getString(R.string.tapToChangeMode));
                break;
            case "wobble":
                loopRepeatButton.setImageResource(R.drawable.ic_loop_white);
                repeatDescription = WorkUtils.concat3(
                    resources.getString(R.string.loopOnHelp),
                    " ",
                    resources.getString(R.string.tapToChangeMode));
                break;
            case "none":
            default:
                loopRepeatButton.setImageResource(R.drawable.ic_loop_black);
                repeatDescription = WorkUtils.concat3(
                    resources.getString(R.string.repeatOffHelp),
                    " ",
                    resources.getString(R.string.tapToChangeMode));
        }
        loopRepeatButton.setContentDescription(repeatDescription);
    }

    /**
     * Returns false only when the reward dialog is shown; otherwise returns true, sometimes after
     * capping the duration. && binds tighter than ||, so the first branch runs for premium users,
     * inside the no-ads window, or when the play is not an over-limit slider release and adState
     * is not 0. A free user's first Play call takes that branch and drops adState from 1 to 0, so
     * the next call reaches the ad branches.
     */
    public final boolean checkPlayAllowed(double playTime, boolean quietOnSlider) {
        if (premium || !adHelper.isNoAdsWindowOver() || !(quietOnSlider && playTime > playTimeWithoutReward)
                && adState != 0) {
            if (adState > 0) {
                adState--;
            }
        } else if (rewardedAd != null) {

            // Not cancellable, so the user must answer; RewardAdClickListener handles yes (0) and
            // no (1).
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);

            builder.setTitle(resources.getString(R.string.reward));

            builder
                .setMessage(resources.getQuantityString(R.plurals.rewardQuestion, playTimeWithoutReward,
                    playTimeWithoutReward));

            builder.setPositiveButton(R.string.yes, new RewardAdClickListener(this, 0));

            builder.setNegativeButton(R.string.no, new RewardAdClickListener(this, 1));

            builder.create().show();

            return false;
        } else if (rewardState != 3) {
            applyTimeLimit(playTimeWithoutReward, true);

            return true;
        }
        return true;
    }

    /**
     * Only shortens: with duration 60 and a limit of 30, setDuration(30) moves the slider to the
     * 30 s step. A duration already under the limit is left as is.
     */
    public final void applyTimeLimit(int playLimit, boolean showCap) {
        if (duration < playLimit) {
            return;
        }
        setDuration(playLimit, true);

        if (showCap) {
            ErrorNotifier.showHelp(statusView, resources.getDimension(R.dimen.body),
                resources.getString(R.string.proVersionTimeOnly, playLimit));
        }
    }

    /**
     * Aborts if the reward dialog was shown; the dialog's listener decides what happens next.
     */
    public void btPlay_Click(View v) {
        if (!checkPlayAllowed(duration, false)) {
            return;
        }

        tipActive = false;

        if (playExample) {
            FrequencyExample current = frequencyItems.get(frequencyIndex);
        }

        startPlayback(false);
    }

    /**
     * Cycles repeat → wobble → none → repeat; any unknown value goes to "repeat".
     */
    public void btLoopRepeat_Click(View v) {
        tipActive = false;
        switch (repeatType) {
            case "repeat":
                repeatType = "wobble";
                showHint(resources.getString(R.string.loopOnHelp), 4);
                break;
            case "wobble":
                repeatType = "none";
                showHint(resources.getString(R.string.repeatOffHelp), 4);
                break;
            default:
            case "none":
                repeatType = "repeat";
                showHint(resources.getString(R.string.repeatOnHelp), 4);
                break;
        }
        updateRepeatIcon();
    }

    /**
     * Flips between sweep and single tone and re-lays out the end-frequency row through
     * updateModeUi.
     */
    public void btMode_Click(View v) {
        tipActive = false;

        sweep = !sweep;

        if (sweep) {
            showHint(resources.getString(R.string.sweepTone), 4);
        } else {
            showHint(resources.getString(R.string.pureTone), 4);
        }

        updateModeUi();
    }

    /**
     * Copies the selected example into the screen state. An end frequency of 0 means a single
     * tone, shown as "f Hz: text". Otherwise it is shown as a range, opened with "]" instead of
     * "[" when the start is 0. The text goes through Html.fromHtml, so descriptions may carry
     * markup. The file name uses the 1-based index.
     */
    public final void loadFrequencyItem(int animateIndex) {
        FrequencyExample current = frequencyItems.get(frequencyIndex);

        double freq1 = current.startFrequency;
        String title = current.description;
        double freq2 = current.endFrequency;

        String msg;

        String leftFreq = freq1 == 0 ? "]" : "[";

        if (freq2 == 0) {
            msg = WorkUtils.concat3(
                NumberFormats.frequencyFormat.format(freq1), " Hz: ", title);
        } else {
            msg = leftFreq + NumberFormats.frequencyFormat.format(freq1) + " - "
                    + NumberFormats.frequencyFormat.format(freq2) + "]Hz: " + title;
        }

        statusView.setTextColor(resources.getColor(R.color.textDefault));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.smallText));
        statusView.setGravity(Gravity.NO_GRAVITY);

        // Case 1 plays the previous animation and case 2 the next; with animations disabled, 1 is
        // passed instead of the caller's value.
        switch (ModeUtils.ordinal(!textAnimationsEnabled ? 1 : animateIndex)) {
            case 1:
                statusView.startAnimation(animations.previousAnimation);
                break;
            case 2:
                statusView.startAnimation(animations.nextAnimation);
                break;
        }

        statusView.setText(Html.fromHtml(msg));

        fileName = resources.getString(R.string.exampleN, frequencyIndex + 1);

        showFileName(fileName);

        presetId = null;
        firstPlay = true;

        waveformType = current.waveformType;

        setFrequency1(freq1);

        // setFrequency2 forces sweep on, so the single-tone case sets it back off afterwards; the
        // end frequency is left unchanged for single tones.
        if (freq2 > 0) {
            setFrequency2(freq2);
            sweep = true;
        } else {
            sweep = false;
        }

        updateModeUi();

        double exampleDuration = current.duration;

        // A duration of 0 or less in the CSV keeps the current duration.
        if (exampleDuration > 0) {
            setDuration(exampleDuration, false);
        }

        repeatType = current.repeatType;

        updateRepeatIcon();

        frequencyDif = current.frequencyDif;
        phaseRight = current.phaseRight;
        amIsEnabledLeft = current.amIsEnabledLeft;
        amFrequencyLeft = current.amFrequencyLeft;
        amAmplitudeLeft = current.amAmplitudeLeft;
        amPhaseLeft = current.amPhaseLeft;
        amWaveformLeft = current.amWaveformTypeLeft;
        amIsEnabledRight = current.amIsEnabledRight;
        amFrequencyRight = current.amFrequencyRight;
        amAmplitudeRight = current.amAmplitudeRight;
        amPhaseRight = current.amPhaseRight;
        amWaveformRight = current.amWaveformTypeRight;
        fadeInTime = current.fadeInTime;
        fadeOutTime = current.fadeOutTime;
        silenceGap = current.silenceGap;
        ping = current.ping;

        // Examples always play at full volume on both channels.
        playExample = true;
        volumeLeft = 100f;
        volumeRight = 100f;
    }

    public void btNext_Click(View v) {
        tipActive = false;
        // At the last example a message is shown and the index stays put.
        if (frequencyIndex + 1 >= frequencyItems.size()) {
            ErrorNotifier.showMessage(appContext, statusView, Color.YELLOW, resources
                .getDimension(R.dimen.H2), resources.getString(R.string.reachEndOfPlaylist));
            return;
        }
        frequencyIndex++;
        loadFrequencyItem(3);
    }

    /**
     * At the first example a message points to the next button and the index stays put.
     */
    public void btPrevious_Click(View v) {
        tipActive = false;
        int next = frequencyIndex - 1;
        if (next < 0) {
            ErrorNotifier.showMessage(appContext, statusView, Color.YELLOW, resources
                .getDimension(R.dimen.H2), resources.getString(R.string.pressTheNextButton));
            return;
        }
        frequencyIndex = next;
        loadFrequencyItem(2);
    }

    /**
     * Centred, large, plain text that also ends a running tip. Colour follows
     * ModeUtils.ordinal(level): 0 gives the default colour, 1 or 2 yellow, and anything else
     * white.
     */
    public final void showStatus(String statusMessage, int level) {
        tipActive = false;
        int mode = ModeUtils.ordinal(level);
        statusView.setTextColor(mode == 0 ? resources.getColor(R.color.textDefault)
                : (mode == 1 || mode == 2 ? Color.YELLOW : Color.WHITE));

        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.H3));
        statusView.setText(statusMessage);
    }

    /**
     * Same colour rule as showStatus, but in small, left-aligned, HTML-rendered text, and without
     * clearing tipActive.
     */
    public final void showHint(String statusMessage, int level) {
        int mode = ModeUtils.ordinal(level);
        statusView.setTextColor(mode == 0 ? resources.getColor(R.color.textDefault)
                : (mode == 1 || mode == 2 ? Color.YELLOW : Color.WHITE));

        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.smallText));
        statusView.setGravity(Gravity.NO_GRAVITY);
        statusView.setText(Html.fromHtml(statusMessage));
    }

    /**
     * Tapping the status line always advances the tips and cancels any pending automatic hide.
     */
    public void tvWiki_onClick(View view) {
        showNextTip();

        if (tipActive) {
            handler.removeCallbacks(hideTipRunnable);
            tipActive = false;
        }
    }

    /**
     * Wraps to the first tip after the last: with 5 tips, index 5 becomes 0. This requires
     * tipTexts to be non-empty. It returns the tip after displaying it.
     */
    public final String showNextTip() {
        if (tipIndex >= tipTexts.size()) {
            tipIndex = 0;
        }
        String tip = tipTexts.get(tipIndex);

        tipIndex++;

        statusView.setTextColor(resources.getColor(R.color.textDefault));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.smallText));
        statusView.setGravity(Gravity.NO_GRAVITY);

        if (textAnimationsEnabled) {
            statusView.startAnimation(animations.tipAnimation);
        }

        statusView.setText(Html.fromHtml(tip));

        return tip;
    }

    /**
     * Resets to a blank preset: default duration, sine waveform, modulation off with zero
     * frequency and amplitude, 0.5 s fades and full volume. Frequencies and sweep mode are left as
     * they are.
     */
    public final void newPreset() {
        presetId = null;

        playExample = false;
        firstPlay = true;

        fileName = resources.getString(R.string.new1);

        showFileName(fileName);

        ErrorNotifier.showMessage(appContext, statusView, Color.WHITE, resources
            .getDimension(R.dimen.H2), resources.getString(R.string.newPreset));

        setDuration(defaultTime, false);

        waveformType = "sine";

        phaseRight = 0;
        frequencyDif = 0;

        amIsEnabledLeft = false;
        amFrequencyLeft = 0;
        amAmplitudeLeft = 0;
        amPhaseLeft = 0;
        amWaveformLeft = "sine";

        amIsEnabledRight = false;
        amFrequencyRight = 0;
        amAmplitudeRight = 0;
        amPhaseRight = 0;
        amWaveformRight = "sine";

        silenceGap = 0;
        ping = 0;
        fadeInTime = .5;
        fadeOutTime = .5;

        volumeLeft = 100f;
        volumeRight = 100f;
    }

    /**
     * Opens the system document picker with fileName plus ".wav" as the suggested name; request
     * code 3 receives the chosen URI.
     */
    public final void saveAsAudioFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/x-wav");
        intent.putExtra(Intent.EXTRA_TITLE, fileName + ".wav");

        try {
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            String msg = resources.getString(R.string.deviceDoesNotHaveSystemFilePicker);
            ErrorNotifier.showHelp(statusView, resources.getDimension(R.dimen.body), msg);
        }
    }

    /**
     * Code 2 is a returning play, 3 is a picked output file and 4 is a preset chosen from the
     * list.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 2:
                // Counted even when no result data comes back.
                playCount++;

                // The play screen returns its full settings, which are copied back so any changes
                // made there show up here; missing extras fall back to 0, false or null.
                if (data != null) {
                    presetId = data.getIntExtra("presetID", 0);

                    if (presetId == 0) {
                        presetId = null;
                    }

                    fileName = data.getStringExtra("fileName");

                    showFileName(fileName);

                    setDuration(data.getDoubleExtra("time", defaultTime), false);

                    double freq1 = data.getDoubleExtra("startFrequency", 0.0);

                    setFrequency1(freq1);

                    double freq2 = data.getDoubleExtra("endFrequency", 0.0);

                    setFrequency2(freq2);

                    // setFrequency2 forces sweep on, so the mode is derived afterwards: equal ends
                    // mean a single tone.
                    sweep = freq2 == freq1 ? false : true;

                    updateModeUi();

                    phaseRight = data.getDoubleExtra("phaseRight", 0.0);

                    frequencyDif = data.getDoubleExtra("frequencyDif", 0.0);

                    amIsEnabledLeft = data.getBooleanExtra("amIsEnabledLeft", false);
                    amFrequencyLeft = data.getDoubleExtra("amFrequencyLeft", 0.0);
                    amAmplitudeLeft = data.getDoubleExtra("amAmplitudeLeft", 0.0);
                    amPhaseLeft = data.getDoubleExtra("amPhaseLeft", 0.0);
                    amWaveformLeft = data.getStringExtra("amWaveformTypeLeft");

                    amIsEnabledRight = data.getBooleanExtra("amIsEnabledRight", false);
                    amFrequencyRight = data.getDoubleExtra("amFrequencyRight", 0.0);
                    amAmplitudeRight = data.getDoubleExtra("amAmplitudeRight", 0.0);
                    amPhaseRight = data.getDoubleExtra("amPhaseRight", 0.0);
                    amWaveformRight = data.getStringExtra("amWaveformTypeRight");

                    silenceGap = data.getDoubleExtra("silenceGap", 0.0);
                    ping = data.getIntExtra("ping", 0);
                    fadeInTime = data.getDoubleExtra("fadeInTime", 0.0);
                    fadeOutTime = data.getDoubleExtra("fadeOutTime", 0.0);
                    volumeLeft = data.getFloatExtra("volumeLeft", 0.0F);
                    volumeRight = data.getFloatExtra("volumeRight", 0.0F);

                    ErrorNotifier.showMessage(appContext, statusView, Color.WHITE, resources
                        .getDimension(R.dimen.H2), resources.getString(R.string.playFinished));
                    if (playExample) {
                        // Example plays queue the reset runnable 2 s later; onPause cancels it.
                        playFinishedHandler.postDelayed(resetPlayingRunnable, 2000);
                    }
                }

                // Interstitials apply only to free users after the no-ads window, and only once
                // adCredits is spent. A loaded ad is shown; otherwise one is requested through
                // InterstitialAdCallback mode 2.
                if (!premium && adHelper.isNoAdsWindowOver() && interstitialEnabled && adCredits == 0) {
                    if (interstitialAd != null) {
                        interstitialAd.show(this);
                    } else {

                        final ObjectHolder queue = new ObjectHolder(1);

                        InterstitialAd.load(
                            this,
                            "YOUR_INTERSTITIAL_AD_UNIT_ID",
                            new AdRequestData(queue),
                            new InterstitialAdCallback(this, 2));
                    }
                }

                // Loads a replacement rewarded ad when none is held, under the same conditions as
                // in onCreate.
                if (!premium && adHelper.shouldSuppressAd() && rewardedAd == null) {
                    Log.d("AdMob", "Requesting a new Rewarded ad...");

                    final ObjectHolder queue = new ObjectHolder(1);

                    sr.a(
                        this,
                        "YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequestData(queue),
                        new RewardedAdCallback(this, 3));
                }
                break;
            // Only a null result is rejected; the URI is kept in audioFileUri and used by
            // startPlayback(true).
            case 3:
                if (data == null) {
                    return;
                }
                audioFileUri = data.getData();

                startPlayback(true);
                return;
            // Requires RESULT_OK. The id arrives as a long and is narrowed to int, and 0 means
            // nothing was chosen.
            case 4:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                presetId = (int) data.getLongExtra("id", 0);

                if (presetId == 0) {
                    presetId = null;
                }

                if (presetId != null) {
                    playExample = false;

                    PresetRecord preset;

                    try {
                        // On a database error or a missing record, only a toast is shown; presetId
                        // has already been updated and playExample cleared, but the other settings
                        // stay unchanged.
                        preset = presetDatabase.loadSweep(presetId);
                    } catch (SQLiteException e) {
                        Toast.makeText(this, resources.getString(R.string.dbFileLoadError),
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!preset.found) {
                        Toast.makeText(this, resources.getString(R.string.dbFileLoadError),
                            Toast.LENGTH_SHORT).show();
                        return;
                    }

                    firstPlay = true;
                    fileName = preset.name;
                    showFileName(fileName);

                    ErrorNotifier.showMessage(appContext, statusView, Color.YELLOW, resources
                        .getDimension(R.dimen.H2), resources.getString(R.string.presetLoad));

                    waveformType = preset.waveformType;
                    setFrequency1(preset.startFrequency);
                    setFrequency2(preset.endFrequency);

                    phaseRight = preset.phase;
                    frequencyDif = preset.frequencyDif;
                    amIsEnabledLeft = preset.amIsEnabled;
                    amFrequencyLeft = preset.amFrequency;
                    amAmplitudeLeft = preset.amAmplitude;
                    amPhaseLeft = preset.amPhase;
                    amWaveformLeft = preset.amWaveformType;
                    amIsEnabledRight = preset.amIsEnabled2;
                    amFrequencyRight = preset.amFrequency2;
                    amAmplitudeRight = preset.amAmplitude2;
                    amPhaseRight = preset.amPhase2;
                    amWaveformRight = preset.amWaveformType2;

                    setDuration(preset.duration, false);

                    silenceGap = preset.silenceGap;
                    ping = (int) preset.ping;
                    fadeInTime = preset.fadeInTime;
                    fadeOutTime = preset.fadeOutTime;

                    volumeLeft = (float) preset.volumeLeft;
                    volumeRight = (float) preset.volumeRight;

                    // Derived after setFrequency2 for the same reason as in case 2: equal
                    // frequencies mean single-tone mode.
                    sweep = preset.endFrequency == preset.startFrequency ? false : true;

                    updateModeUi();

                    repeatType = preset.repeatType;

                    updateRepeatIcon();

                    // A chosen preset starts playing at once.
                    startPlayback(false);
                }
        }
    }

    /**
     * Both frequency fields are re-validated here; a 0 from parseFrequencyField means its error is
     * already shown, so the method just returns. The session counter and firstPlay change only
     * after validation passes.
     */
    public final void startPlayback(boolean saveToFile) {
        Intent intent = new Intent(this, PlayActivity.class);

        double startFrequency = parseFrequencyField(frequency1Edit);

        double endFrequency;

        if (startFrequency == 0) {
            return;
        }

        if (sweep) {
            endFrequency = parseFrequencyField(frequency2Edit);
        } else {
            endFrequency = startFrequency;
        }

        if (endFrequency == 0) {
            return;
        }

        sessionPlayCount++;

        intent.putExtra("firstPlay", firstPlay);

        firstPlay = false;

        // An Integer argument selects the Serializable putExtra overload without unboxing, so a
        // null id is passed as null.
        intent.putExtra("presetID", presetId);
        intent.putExtra("fileName", fileName);
        intent.putExtra("playExample", playExample);
        intent.putExtra("waveformType", waveformType);

        intent.putExtra("sweep", sweep);

        intent.putExtra("duration", duration);

        // Free users past the no-ads window are limited to playTimeWithoutReward; everyone else
        // gets maxTime.
        double maxTime2 = !premium && adHelper.isNoAdsWindowOver() ? playTimeWithoutReward : maxTime;

        intent.putExtra("maxDuration", maxTime2);

        intent.putExtra("startFrequency", startFrequency);
        intent.putExtra("endFrequency", endFrequency);

        intent.putExtra("repeatType", repeatType);

        intent.putExtra("phaseRight", phaseRight);
        intent.putExtra("frequencyDif", frequencyDif);
        intent.putExtra("amIsEnabledLeft", amIsEnabledLeft);
        intent.putExtra("amFrequencyLeft", amFrequencyLeft);
        intent.putExtra("amAmplitudeLeft", amAmplitudeLeft);
        intent.putExtra("amPhaseLeft", amPhaseLeft);
        intent.putExtra("amWaveformTypeLeft", amWaveformLeft);
        intent.putExtra("amIsEnabledRight", amIsEnabledRight);
        intent.putExtra("amFrequencyRight", amFrequencyRight);
        intent.putExtra("amAmplitudeRight", amAmplitudeRight);
        intent.putExtra("amPhaseRight", amPhaseRight);
        intent.putExtra("amWaveformTypeRight", amWaveformRight);
        intent.putExtra("silenceGap", silenceGap);
        intent.putExtra("ping", ping);
        intent.putExtra("fadeInTime", fadeInTime);
        intent.putExtra("fadeOutTime", fadeOutTime);
        intent.putExtra("volumeLeft", volumeLeft);
        intent.putExtra("volumeRight", volumeRight);

        intent.putExtra("saveToFile", saveToFile);

        // The output URI is only attached when writing to a file, and only after the picker has
        // supplied one.
        if (saveToFile && audioFileUri != null) {
            intent.putExtra("uri", audioFileUri.toString());
        }

        if (adCredits > 0) {
            adCredits--;
        }

        // Request code 2; the play screen's result is handled in onActivityResult case 2.
        startActivityForResult(intent, 2);
    }

    /**
     * Returns 0 for empty, unparseable, too-large or too-small input; each case sets the field
     * error and a level-3 status. Bounds are inclusive: with maxFrequency 24000, "24000" passes
     * and "24001" returns 0. Callers treat 0 as invalid.
     */
    public final double parseFrequencyField(EditText frequencyEdit) {
        String frequencyString = frequencyEdit.getText().toString();

        if (frequencyString.length() == 0) {
            String playFirst = resources.getString(R.string.InputFrequencyFirst);
            frequencyEdit.setError(playFirst);
            showStatus(playFirst, 3);
            return 0;
        }

        double frequencyValue = 0;
        try {
            frequencyValue = TextHelper.parseNumber(frequencyString);
        } catch (NumberFormatException ex) {
            String fail = resources.getString(R.string.invalidValueX, resources.getString(R.string.frequency));
            frequencyEdit.setError(fail);
            showStatus(fail, 3);
            return 0;
        }

        if (frequencyValue > maxFrequency) {
            String tooBig = resources.getString(R.string.maximumFrequencyIs, maxFrequency);
            frequencyEdit.setError(tooBig);
            showStatus(tooBig, 3);
            return 0;
        }

        if (frequencyValue < minFrequency) {
            String tooSmall = resources.getString(R.string.minimumFrequencyIs, minFrequency);
            frequencyEdit.setError(tooSmall);
            showStatus(tooSmall, 3);
            return 0;
        }

        return frequencyValue;
    }

    /**
     * Formats the current value into the field, clears any earlier error and updates the slider's
     * spoken description.
     */
    public final void updateFrequency1Text() {
        frequency1Edit.setText(NumberFormats.frequencyInputFormat.format(frequency1));

        frequency1Edit.setError(null);

        seekBarFrequency1.setContentDescription(String.format(
            resources.getString(R.string.frequencySetTo), frequency1));
    }

    public final void updateFrequency2Text() {
        frequency2Edit.setText(NumberFormats.frequencyInputFormat.format(frequency2));

        frequency2Edit.setError(null);

        seekBarFrequency2.setContentDescription(String.format(
            resources.getString(R.string.frequencySetTo), frequency2));
    }

    /**
     * Builds the short label, the spoken description and, for slider moves, a clock-style status.
     * For example, 0.05 gives "50 ms", 30 gives "30 s", 120 gives "2 min" because it divides by
     * 60, and a typed 90 gives "90 s".
     */
    public final void updateTimeText(boolean showTimeForSlider) {
        Calendar calendar = new GregorianCalendar();

        long millis = (long) (1000 * duration);

        calendar.setTimeInMillis(millis);

        // UTC keeps the epoch-based calendar from gaining a time-zone offset, so 3600 s formats as
        // 01:00:00.000.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String timeShort;
        String timeString;
        String timeDescription;

        if (duration < 1) {
            double timeMs = duration * 1000;
            timeShort = String.format("%.0f ms", timeMs);
            timeDescription = resources.getQuantityString(R.plurals.milliseconds, (int) timeMs, timeMs);
        } else if (duration < 60) {
            timeShort = String.format("%.0f s", duration);
            timeDescription = resources.getQuantityString(R.plurals.seconds, (int) duration, duration);
        } else if (duration % 60 == 0) {
            double timeMin = duration / 60;
            timeShort = String.format("%.0f min", timeMin);
            timeDescription = resources.getQuantityString(R.plurals.minutes, (int) timeMin, timeMin);
        } else {
            timeShort = String.format("%.0f s", duration);
            timeDescription = resources.getQuantityString(R.plurals.seconds, (int) duration, duration);
        }

        timeString = timeFormat.format(calendar.getTime());

        // The duration that equals the infinityTime resource replaces all three texts with the
        // infinity strings.
        if (duration == resources.getInteger(R.integer.infinityTime)) {
            timeShort = resources.getString(R.string.infinityShort);
            timeString = resources.getString(R.string.infinity);
            timeDescription = resources.getString(R.string.infinity);
        }

        timeView.setText(timeShort);

        timeView.setContentDescription(timeDescription);

        seekBarTime.setContentDescription(timeDescription);

        if (showTimeForSlider) {
            showStatus(timeString, 1);
        }
    }

    /**
     * Linear mode maps progress p to p+1 Hz. Logarithmic mode gives min·(max/min)^(p/(max-1)),
     * rounded to whole hertz. With min 20 and max 24000, p = 0 gives 20, p = 23999 gives 24000,
     * and p = 12000 gives about 693.
     */
    public final int frequencyProgressToValue(int progress) {
        if (!logFrequencySliders) {
            return progress + 1;
        }

        // logarithmic scale from minFrequency to maxFrequency
        double ratio = maxFrequency / (double) minFrequency;
        double exponent = (double) progress / (maxFrequency - 1);

        return (int) Math.round(minFrequency * Math.pow(ratio, exponent));
    }

    /**
     * Inverse of frequencyProgressToValue. Linear mode truncates, so 440.7 Hz gives progress 439,
     * which maps back to 440. Logarithmic mode takes log(f/min)/log(max/min) scaled by max-1, so
     * 693 Hz with min 20 and max 24000 lands near 12000.
     */
    public final int frequencyToProgress(double frequencyValue) {
        if (!logFrequencySliders) {
            return (int) (frequencyValue - 1);
        }

        double ratio = maxFrequency / (double) minFrequency;
        double exponent = Math.log10(frequencyValue / minFrequency) / Math.log10(ratio);

        return (int) Math.round(exponent * (maxFrequency - 1));
    }

    /**
     * Clamps the value, moves the slider (ignored by onProgressChanged because fromUser is false)
     * and updates the text. It always switches sweep on, so callers that want a single tone reset
     * sweep afterwards.
     */
    public final void setFrequency2(double frequencyValue) {
        frequency2 = clampFrequency(frequencyValue);

        seekBarFrequency2.setProgress(frequencyToProgress(frequency2));

        updateFrequency2Text();

        sweep = true;

        ToneActivity.fillSineData(frequencyValue, frequency2Series);
    }

    /**
     * Limits a value to [minFrequency, maxFrequency]; with max 24000, 30000 becomes 24000.
     */
    public final double clampFrequency(double frequency) {
        if (frequency > maxFrequency) {
            return maxFrequency;
        }

        if (frequency < minFrequency) {
            return minFrequency;
        }
        return frequency;
    }

    /**
     * In sweep mode the keyboard action on the start field moves to the end field; in tone mode it
     * submits instead, because the end row is hidden.
     */
    public final void updateModeUi() {

        String description;

        if (sweep) {
            modeButton.setText(resources.getString(R.string.sweep));
            description = WorkUtils.concat3(
                resources.getString(R.string.sweepTone),
                " ",
                resources.getString(R.string.tapToChangeMode));
        } else {
            modeButton.setText(resources.getString(R.string.tone));
            description = WorkUtils.concat3(
                resources.getString(R.string.pureTone),
                " ",
                resources.getString(R.string.tapToChangeMode));
        }
        modeButton.setContentDescription(description);

        if (sweep) {
            frequency1Label.setText(resources.getString(R.string.startFrequency));
            endFrequencyLayout.setVisibility(View.VISIBLE);
            frequency1Edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            frequency1Label.setText(resources.getString(R.string.frequency));
            endFrequencyLayout.setVisibility(View.GONE);
            frequency1Edit.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
    }

    /**
     * Same steps as setFrequency2, but the mode is left unchanged.
     */
    public final void setFrequency1(double frequencyValue) {
        frequency1 = clampFrequency(frequencyValue);

        seekBarFrequency1.setProgress(frequencyToProgress(frequency1));

        updateFrequency1Text();

        ToneActivity.fillSineData(frequencyValue, frequency1Series);
    }

    /**
     * Keeps the exact duration but moves the slider to the first step at or above it. A typed 25
     * moves the slider to index 21 (30 s) while the text still says "25 s".
     */
    public final void setDuration(double timeValue, boolean showTimeForSlider) {
        duration = timeValue;

        int i = 0;

        // select the first slider step that is not below the value
        for (i = 0; i < timeValues.length; i++) {
            double currentTimeValue = timeValues[i];
            if (currentTimeValue == timeValue) {
                seekBarTime.setProgress(i);

                updateTimeText(showTimeForSlider);

                return;
            }
            if (currentTimeValue > timeValue) {
                seekBarTime.setProgress(i);

                updateTimeText(showTimeForSlider);

                return;
            }
        }

        // A value above every step moves the slider to its last step, and the time text is not
        // refreshed on this path.
        seekBarTime.setProgress(seekBarTime.getMax());
    }

    /**
     * Prefixes the name with the localised "file" label.
     */
    public final void showFileName(String name) {
        fileNameView.setText(resources.getString(R.string.file) + " " + name);
    }

    /**
     * The save-as-audio button needs a loaded preset as well as the visible row; the toggle button
     * is only shown until the options menu exists.
     */
    public final void updateButtonVisibility() {
        presetNewButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);

        saveAsAudioButton.setVisibility(presetButtonsVisible && presetId != null ? View.VISIBLE : View.GONE);

        presetListButton.setVisibility(presetButtonsVisible ? View.VISIBLE : View.GONE);

        presetToggleButton.setVisibility(!menuCreated ? View.VISIBLE : View.GONE);
    }
}
