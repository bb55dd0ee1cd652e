/*
 * Builds the settings screen from a preference resource and fills the sample-rate list from the
 * device's native output rate. It keeps each list and text preference's summary showing its
 * current value. The change listener is attached in onResume and removed in onPause, so summaries
 * only update while the screen is in the foreground.
 */
package com.jm.android.frequencygenerator;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * If the native rate is above 44100, offers 44100 and the native rate; otherwise offers 44100
     * alone. A default is chosen only when no value is stored yet.
     */
    protected static void setupSampleRateOptions(ListPreference sampleRateList) {
        int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        
        if (nativeSampleRate > 44100) {            
            CharSequence[] newEntries = { "44100", String.valueOf(nativeSampleRate)};
            CharSequence[] newEntryValues = { "44100", String.valueOf(nativeSampleRate)};
            // Only the shown label gets the note; the stored value stays the bare number. For
            // example, native 48000 gives label "48000 (native DAC - use this!)" and value
            // "48000".
            newEntries[1] = String.format("%d (native DAC - use this!)", nativeSampleRate);
            
            sampleRateList.setEntries(newEntries);
            sampleRateList.setEntryValues(newEntryValues);
        } else {
            CharSequence[] newEntries = { "44100 (native DAC)" };
            CharSequence[] newEntryValues = { "44100" };
            sampleRateList.setEntries(newEntries);
            sampleRateList.setEntryValues(newEntryValues);
        }
        if (sampleRateList.getValue() == null) {
            // With native 48000 the default is "48000"; at 44100 or lower it is "44100".
            sampleRateList.setValue(nativeSampleRate > 44100 ? String.valueOf(nativeSampleRate) : "44100");
        }
    }


   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference sampleRateList = (ListPreference) findPreference("sampleRate");
        setupSampleRateOptions(sampleRateList);
        // Summaries are set here once, since the listener only reacts to later changes.
        sampleRateList.setSummary(sampleRateList.getValue());
        
        ListPreference decimalPlaces = (ListPreference) findPreference("decimalPlaces");
        decimalPlaces.setSummary(decimalPlaces.getValue());
        
        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Preferences of any other type keep their summary.
        Preference pref = findPreference(key);
        
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getValue());
        }
        
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            // An empty entry is stored as "0" before the summary is set.
            if (editTextPref.getText().equals(""))
                editTextPref.setText("0");
                
            pref.setSummary(editTextPref.getText());
        }
    }

}
