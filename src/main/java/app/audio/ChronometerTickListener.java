package app.audio;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.Chronometer;

import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;

import app.ui.ErrorNotifier;

/**
 * Runs once per chronometer tick. mode 0 drives NoiseActivity; any other value drives
 * PlayActivity.
 */
public final class ChronometerTickListener implements Chronometer.OnChronometerTickListener {
	public final Activity activity;
	public final int mode;

	public ChronometerTickListener(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onChronometerTick(final Chronometer chronometer) {
		switch(mode) {
			case 0: {
				final NoiseActivity noiseActivity = (NoiseActivity) activity;

				// tipDisplayDuration counts ticks left for the current tip. It stops at zero, so
				// the elapsed time then replaces the tip on every tick.
				if(noiseActivity.tipDisplayDuration > 0) {
					noiseActivity.tipDisplayDuration--;
				}

				// once the tip has been shown long enough, show the elapsed time instead
				if(noiseActivity.tipDisplayDuration == 0) {
					String text = noiseActivity.chronometer.getText().toString();
					ErrorNotifier.applyText(noiseActivity.helpText, noiseActivity.resources.getDimension(R.dimen.H2), text, Color.WHITE, Gravity.CENTER);
				}
				break;
			}
			default: {
				final PlayActivity playActivity = (PlayActivity) activity;

				if(playActivity.helpTimeout > 0) {
					playActivity.helpTimeout--;
					// Checked only on the step down to zero, so playHelp is shown once per
					// countdown.
					if(playActivity.helpTimeout == 0) {
						playActivity.showHelp(playActivity.resources.getString(R.string.playHelp));
					}
				}

				// The hardware volume is polled each tick; the warning fires only when it rises
				// above the slider, and the slider is then synced either way.
				playActivity.masterVolume = playActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				if(playActivity.masterVolume > playActivity.volumeSlider.getProgress()) {
					playActivity.showVolumeWarning();
				}

				playActivity.volumeSlider.setProgress(playActivity.masterVolume);
			}
		}
	}
}
