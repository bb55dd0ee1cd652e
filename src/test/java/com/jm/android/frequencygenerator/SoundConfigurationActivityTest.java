/*
 * Checks the sound settings screen against the app's own preferences, reached through ObjectHolder
 * rather than the default SharedPreferences. The screen reads its values when created and writes
 * them by the time it has paused, so tests pause or tear the controller down before reading. Fade
 * sliders depend on the "userIsPro" flag, the restore button writes defaults, and values left in
 * the default preferences under older keys and types are moved across on opening. Tests commit
 * preferences before opening so that onCreate sees them.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.ObjectHolder;

@RunWith(RobolectricTestRunner.class)
public class SoundConfigurationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new holder per call, so each read reflects what is stored at that moment.
     */
    private SharedPreferences appPreferences() {
        return new ObjectHolder(context).preferences;
    }

    private ActivityController<SoundConfigurationActivity> open() {
        return Robolectric.buildActivity(SoundConfigurationActivity.class).setup();
    }

    @Test
    public void settingsAreSavedAndReadBackByTheReopenedScreen() {
        ActivityController<SoundConfigurationActivity> controller = open();
        SoundConfigurationActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.cbSpeechValues)).performClick();
        ((CheckBox) activity.findViewById(R.id.cbLogSweep)).performClick();
        ((Spinner) activity.findViewById(R.id.spDecimalPlacesToShow)).setSelection(4);
        // The saved values are checked only after the screen has left the foreground.
        controller.pause().stop().destroy();

        // Spinner position 4 is stored as the int 4, so the items start at "0".
        assertEquals(4, appPreferences().getInt("decimalPlaces", 2));
        assertTrue(appPreferences().getBoolean("speechValues", false));
        // Speech values starts unchecked and log sweep starts checked, so one click each flips
        // them to true and false.
        assertFalse(appPreferences().getBoolean("logSweep", true));

        SoundConfigurationActivity reopened = open().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.cbSpeechValues)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.cbLogSweep)).isChecked());
        // Preview tone was not touched and keeps its default, checked.
        assertTrue(((CheckBox) reopened.findViewById(R.id.cbPreviewTone)).isChecked());
        assertEquals("4", ((Spinner) reopened.findViewById(R.id.spDecimalPlacesToShow)).getSelectedItem());
    }

    @Test
    public void fadeSlidersWorkOnlyForProUsers() {
        SoundConfigurationActivity free = open().get();
        // Free users get disabled fade sliders and a visible message explaining why.
        assertFalse(free.findViewById(R.id.sbFadeInTime).isEnabled());
        assertFalse(free.findViewById(R.id.sbFadeOutTime).isEnabled());
        assertEquals(View.VISIBLE, free.findViewById(R.id.LbMessage).getVisibility());

        // commit writes synchronously, so the next onCreate already sees the pro flag.
        appPreferences().edit().putBoolean("userIsPro", true).commit();
        ActivityController<SoundConfigurationActivity> controller = open();
        SoundConfigurationActivity pro = controller.get();
        SeekBar fadeIn = pro.findViewById(R.id.sbFadeInTime);
        assertTrue(fadeIn.isEnabled());
        assertTrue(pro.findViewById(R.id.sbFadeOutTime).isEnabled());
        assertEquals(View.GONE, pro.findViewById(R.id.LbMessage).getVisibility());
        assertEquals("0.5s", ((TextView) pro.findViewById(R.id.lbFadeInTime)).getText().toString());

        // Progress is in milliseconds: 1500 shows "1.5s" at once and is stored as the float 1.5 on
        // pause.
        fadeIn.setProgress(1500);
        assertEquals("1.5s", ((TextView) pro.findViewById(R.id.lbFadeInTime)).getText().toString());
        controller.pause();
        assertEquals(1.5f, appPreferences().getFloat("fadeInTime", 0.5f), 0.0001f);
    }

    @Test
    public void restoreResetsTheDefaults() {
        // Non-default values are stored first, so the restore has something to undo; preview tone
        // shows unchecked.
        appPreferences().edit().putInt("decimalPlaces", 0).putBoolean("previewTone", false)
                .putBoolean("displayVolumeInDb", true).putFloat("fadeOutTime", 3f).commit();
        ActivityController<SoundConfigurationActivity> controller = open();
        SoundConfigurationActivity activity = controller.get();
        assertFalse(((CheckBox) activity.findViewById(R.id.cbPreviewTone)).isChecked());

        // Restore, then pause, writes the defaults: 2 decimal places, preview on, volume not in
        // dB, 0.5 s fade-out.
        activity.findViewById(R.id.btRestore).performClick();
        controller.pause();

        assertEquals(2, appPreferences().getInt("decimalPlaces", -1));
        assertTrue(appPreferences().getBoolean("previewTone", false));
        assertFalse(appPreferences().getBoolean("displayVolumeInDb", true));
        assertEquals(0.5f, appPreferences().getFloat("fadeOutTime", 0f), 0.0001f);
    }

    @Test
    public void oldDefaultPreferencesAreMigratedOnce() {
        // The old layout keeps numbers as strings under other key names: previewMode, speech and
        // displayTipsOnStartup map to previewTone, speechValues and displayTipsAtStartup.
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(context);
        legacy.edit().putString("sampleRate", "48000").putString("decimalPlaces", "3")
                .putBoolean("previewMode", false).putBoolean("speech", true)
                .putBoolean("displayTipsOnStartup", false).commit();

        ActivityController<SoundConfigurationActivity> controller = open();
        SoundConfigurationActivity activity = controller.get();
        assertFalse(((CheckBox) activity.findViewById(R.id.cbPreviewTone)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbSpeechValues)).isChecked());
        controller.pause();

        // Afterwards the old sampleRate reads "0", while the string "3" for decimal places has
        // become the int 3 in the app's preferences.
        assertEquals("0", legacy.getString("sampleRate", null));
        assertEquals(3, appPreferences().getInt("decimalPlaces", 2));
        assertFalse(appPreferences().getBoolean("previewTone", true));
        assertTrue(appPreferences().getBoolean("speechValues", false));
        assertFalse(appPreferences().getBoolean("displayTipsAtStartup", true));
    }
}
