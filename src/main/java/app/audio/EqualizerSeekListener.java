/*
 * Maps one equalizer band's seek bar onto a stored band level, pushes the level into the live
 * equalizer only while playing, and shows it in a label. When the user drags the bar, it also sets
 * how long the help tip stays up before the chronometer tick shows the elapsed time again.
 */
package app.audio;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.R;

import app.format.NumberFormats;

public final class EqualizerSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final NoiseActivity activity;
	public final short band;
	public final TextView label;

	public EqualizerSeekListener(final NoiseActivity activity, final short band, final TextView label) {
		this.activity = activity;
		this.band = band;
		this.label = label;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isFromUser) {
		// Progress is offset by equalizerMinLevel and scaled by 100, because Equalizer band levels
		// are in millibels; a minimum of -15 with progress 20 stores 500.
		activity.equalizerLevels[band] = (short)((activity.equalizerMinLevel + progress) * 100);

		// While stopped the level is only stored; playback applies equalizerLevels when it builds the
		// equalizer.
		if(activity.playing) {
			activity.equalizer.setBandLevel(band, activity.equalizerLevels[band]);
		}

		// The label shows the same offset level without the scaling, so the example above reads 5.
		String formatted = NumberFormats.integerFormat.format((double)(progress + activity.equalizerMinLevel));
		label.setText(formatted);

		if(isFromUser) {
			String equalizerHelp = activity.resources.getString(R.string.equalizerVolumeHelp);
			// The tip stays up for the help text's word count divided by readingWordsPerSecond; 12
			// words at 3 per second gives 4 chronometer ticks.
			activity.tipDisplayDuration = (equalizerHelp.split(" ")).length / activity.readingWordsPerSecond;

			activity.showHelp(activity.resources.getString(R.string.equalizerVolumeHelp));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
