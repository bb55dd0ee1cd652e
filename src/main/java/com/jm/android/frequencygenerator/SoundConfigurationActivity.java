/*
 * Settings screen for tone playback. onCreate reads each setting into a field from
 * holder.preferences, with defaults. If legacy settings are marked present, it overrides the
 * fields from the default shared preferences, then pushes the fields into the views. While the
 * screen is open, the two fade seek bars update their time fields through onProgressChanged, and
 * the restore button resets fields and views. onPause writes everything back to
 * holder.preferences, reading checkboxes and the spinner straight from the views but fade times
 * from the fields.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.ObjectHolder;

public class SoundConfigurationActivity extends Activity
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Created in onCreate before any setting is read; it supplies the preferences store and the
     * pro-user and text-animation checks.
     */
    public ObjectHolder holder;
    /**
     * True only when holder reports a pro user; it enables both fade seek bars and hides the
     * message label.
     */
    public boolean slidersEnabled;
    public int decimalPlaces;
    public boolean previewTone;
    public boolean logFrequencySliders;
    public boolean speechValues;
    public boolean textAnimations;
    /**
     * Fade times are held in seconds, while seek bar progress is in milliseconds: 0.5 becomes 500.
     */
    public float fadeInTime;
    public float fadeOutTime;
    public boolean logSweep;
    public boolean highVolumeWarning;
    public boolean displayTipsAtStartup;
    public boolean displayVolumeInDb;

    public Spinner decimalPlacesSpinner;
    public TextView messageLabel;
    public CheckBox previewToneCheck;
    public CheckBox logFrequencySlidersCheck;
    public CheckBox logSweepCheck;
    public CheckBox speechValuesCheck;
    public CheckBox textAnimationsCheck;
    public CheckBox highVolumeWarningCheck;
    public CheckBox displayTipsCheck;
    public CheckBox displayVolumeInDbCheck;
    public SeekBar fadeInSeekBar;
    public SeekBar fadeOutSeekBar;
    public TextView fadeInLabel;
    public TextView fadeOutLabel;


    @Override
    public final void onPause() {
        super.onPause();

        // Spinner items must be integer strings, or parseInt throws NumberFormatException; the
        // value is parsed from the item's text.
        int selectedDecimalPlaces = Integer.parseInt(decimalPlacesSpinner.getSelectedItem().toString());
        // Each setting gets its own editor and apply call, and apply writes asynchronously.
        // Checkbox states are read from the views, so they are saved even when their matching
        // fields were never updated.
        SharedPreferences.Editor editor = holder.preferences.edit();
        editor.putInt("decimalPlaces", selectedDecimalPlaces);
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("previewTone", previewToneCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("logSweep", logSweepCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("logFrequencySliders", logFrequencySlidersCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("speechValues", speechValuesCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("textAnimations", textAnimationsCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("highVolumeWarning", highVolumeWarningCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("displayTipsAtStartup", displayTipsCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        editor.putBoolean("displayVolumeInDb", displayVolumeInDbCheck.isChecked());
        editor.apply();

        editor = holder.preferences.edit();
        // The fade times come from fields, kept current by onProgressChanged and
        // btRestore_onClick, not from the seek bars.
        editor.putFloat("fadeInTime", fadeInTime);
        editor.apply();

        editor = holder.preferences.edit();
        editor.putFloat("fadeOutTime", fadeOutTime);
        editor.apply();
    }


    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_configuration);

        holder = new ObjectHolder(this);

        decimalPlacesSpinner = (Spinner)findViewById(R.id.spDecimalPlacesToShow);
        previewToneCheck = (CheckBox)findViewById(R.id.cbPreviewTone);
        logFrequencySlidersCheck = (CheckBox)findViewById(R.id.cbLogFrequencySliders);
        logSweepCheck = (CheckBox)findViewById(R.id.cbLogSweep);
        speechValuesCheck = (CheckBox)findViewById(R.id.cbSpeechValues);
        textAnimationsCheck = (CheckBox)findViewById(R.id.cbTextAnimations);
        highVolumeWarningCheck = (CheckBox)findViewById(R.id.cbHighVolumeWarning);
        displayTipsCheck = (CheckBox)findViewById(R.id.cbDisplayTipsAtStartup);
        displayVolumeInDbCheck = (CheckBox)findViewById(R.id.cbDisplayVolumeInDb);
        fadeInSeekBar = (SeekBar)findViewById(R.id.sbFadeInTime);
        // This activity listens to both bars, and onProgressChanged tells them apart.
        fadeInSeekBar.setOnSeekBarChangeListener(this);
        fadeOutSeekBar = (SeekBar)findViewById(R.id.sbFadeOutTime);
        fadeOutSeekBar.setOnSeekBarChangeListener(this);
        fadeInLabel = (TextView)findViewById(R.id.lbFadeInTime);
        fadeOutLabel = (TextView)findViewById(R.id.lbFadeOutTime);
        messageLabel = (TextView)findViewById(R.id.LbMessage);
        Button restoreButton = (Button)findViewById(R.id.btRestore);

        slidersEnabled = holder.isProUser();

        decimalPlaces = holder.preferences.getInt("decimalPlaces", 2);
        previewTone = holder.preferences.getBoolean("previewTone", true);
        logFrequencySliders = holder.preferences.getBoolean("logFrequencySliders", true);
        logSweep = holder.preferences.getBoolean("logSweep", true);
        speechValues = holder.preferences.getBoolean("speechValues", false);
        // Unlike the other settings, the text-animation default comes from holder rather than from
        // a preference read here.
        textAnimations = holder.isTextAnimationsEnabled();
        highVolumeWarning = holder.preferences.getBoolean("highVolumeWarning", true);
        displayTipsAtStartup = holder.preferences.getBoolean("displayTipsAtStartup", true);
        displayVolumeInDb = holder.preferences.getBoolean("displayVolumeInDb", false);
        fadeInTime = holder.preferences.getFloat("fadeInTime", 0.5f);
        fadeOutTime = holder.preferences.getFloat("fadeOutTime", 0.5f);


        // Legacy values come from the default shared preferences, some under other keys
        // (previewMode, logarithmicFrequencySliders, speech, displayTipsOnStartup), with
        // decimalPlaces stored as a string.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //check if legacy settings exist
        if (!preferences.getString("sampleRate", "0").equals("0")) { //only legacy settings have this setting
            //read them
            decimalPlaces = Integer.parseInt(preferences.getString("decimalPlaces", "2"));
            textAnimations = preferences.getBoolean("textAnimations",true);
            previewTone = preferences.getBoolean("previewMode",true);
            logFrequencySliders = preferences.getBoolean("logarithmicFrequencySliders",true);
            logSweep = preferences.getBoolean("logSweep",true);
            speechValues = preferences.getBoolean("speech",false);
            textAnimations = preferences.getBoolean("textAnimations", true);
            highVolumeWarning = preferences.getBoolean("highVolumeWarning",true);
            displayTipsAtStartup = preferences.getBoolean("displayTipsOnStartup",true);
            displayVolumeInDb = preferences.getBoolean("displayVolumeInDb", false);
            fadeInTime = preferences.getFloat("fadeInTime", 0.5f);
            fadeOutTime = preferences.getFloat("fadeOutTime", 0.5f);

            //delete them by overwriting them with a marker
            SharedPreferences.Editor editor = preferences.edit();
            // Resetting the marker to "0" makes this block run only once. The migrated values
            // exist only in the fields until onPause stores them in holder.preferences.
            editor.putString("sampleRate", "0");
            editor.apply();
        }

        // The views are filled only after both the stored and legacy sources have been applied to
        // the fields.
        applyPreferencesToViews();
    }


    public final void applyPreferencesToViews()
    {
        // The adapter is rebuilt on every call, so a restore also repopulates the spinner.
        ArrayAdapter<CharSequence> adapter =  ArrayAdapter.createFromResource(this, R.array.DecimalPlacesList,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        decimalPlacesSpinner.setAdapter(adapter);
        // The item is looked up by text, so decimalPlaces 2 selects the entry "2".
        int decimalPlacesPosition = adapter.getPosition(String.valueOf(decimalPlaces));
        decimalPlacesSpinner.setSelection(decimalPlacesPosition);

        previewToneCheck.setChecked(previewTone);
        logFrequencySlidersCheck.setChecked(logFrequencySliders);
        logSweepCheck.setChecked(logSweep);
        speechValuesCheck.setChecked(speechValues);
        textAnimationsCheck.setChecked(textAnimations);
        highVolumeWarningCheck.setChecked(highVolumeWarning);
        displayTipsCheck.setChecked(displayTipsAtStartup);
        displayVolumeInDbCheck.setChecked(displayVolumeInDb);
        // Seconds become milliseconds of progress: 0.5f gives 500. The fade labels are set only
        // through onProgressChanged.
        fadeInSeekBar.setProgress((int)(fadeInTime*1000.f));
        fadeInSeekBar.setEnabled(slidersEnabled);
        fadeOutSeekBar.setProgress((int)(fadeOutTime*1000.f));
        fadeOutSeekBar.setEnabled(slidersEnabled);

        // Non-pro users, whose sliders are disabled, see the message instead.
        if (slidersEnabled)
            messageLabel.setVisibility(View.GONE);
        else
            messageLabel.setVisibility(View.VISIBLE);
    }


    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only fields and views are reset; nothing is stored until onPause. The defaults match those
     * in onCreate, apart from textAnimations, whose onCreate default comes from holder.
     */
    public void btRestore_onClick(View view) {

        decimalPlaces = 2;
        previewTone = true;
        logFrequencySliders = true;
        logSweep = true;
        speechValues = false;
        textAnimations = true;
        highVolumeWarning = true;
        displayTipsAtStartup = true;
        displayVolumeInDb = false;
        fadeInTime = 0.5f;
        fadeOutTime = 0.5f;

        applyPreferencesToViews();
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 1500 gives 1.5f and the label "1.5s"; String.format uses the default locale, so
        // the decimal separator can differ.
        if (seekBar.equals(fadeInSeekBar)) {
            fadeInTime = (float)fadeInSeekBar.getProgress()/1000.f;
            String labelText = String.format("%.1fs", fadeInTime);
            fadeInLabel.setText(labelText);
        }
        else if (seekBar.equals(fadeOutSeekBar)) {
            fadeOutTime = (float)fadeOutSeekBar.getProgress()/1000.f;
            String labelText = String.format("%.1fs", fadeOutTime);
            fadeOutLabel.setText(labelText);
        }
    }

    /**
     * Touch start and stop need no handling; only progress changes update the fields.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
