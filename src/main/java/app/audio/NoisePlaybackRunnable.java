/*
 * Runs one of three jobs chosen by mode. Mode 0 starts the tip rotation, and mode 1 shows a tip
 * and reschedules nextTipRunnable while runTip stays true. Any other mode is the audio thread: it
 * opens a stereo AudioTrack with an Equalizer on its session and generates noise frame by frame
 * with fades, gain smoothing and an optional volume decay. It writes whole buffers until the timer
 * ends or the thread is interrupted, then releases both objects and posts a message to the
 * activity's handler.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Process;

import app.util.ArrayUtils;
import app.noise.NoiseGenerator;
import app.text.TextHelper;
import com.jm.android.frequencygenerator.NoiseActivity;

import app.tasks.MessagePostRunnable;

public final class NoisePlaybackRunnable implements Runnable {
	public final NoiseActivity activity;
	public final int mode;

	public NoisePlaybackRunnable(NoiseActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch(mode) {
			case 0: {
				activity.runTip = true;
				activity.tipHandler.postDelayed(activity.nextTipRunnable, 3000L);
				break;
			}
			case 1: {
				if(activity.runTip) {
					// The delay is taken for the tip at the current tipIndex, before showNextTip
					// runs.
					long tipDisplayDuration = TextHelper.displayTime((String) activity.tips.get(activity.tipIndex));
					activity.showNextTip();
					activity.tipHandler.postDelayed(activity.nextTipRunnable, tipDisplayDuration);
				}
				break;
			}
			default: {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

				final Handler handler = activity.handler;
				final int sampleRate = activity.sampleRate;
				final int minBufferSize = activity.minBufferSize;
				// Holds interleaved stereo, left then right, so bufferPosition grows by 2 per frame.
				// minBufferSize must be even or bufferPosition never equals it and the buffer overflows.
				final short[] buffer = new short[minBufferSize];
				// Counted in stereo frames; 60 seconds at 44100 Hz gives 2,646,000 frames.
				final long playDuration = (long)(activity.timerSeconds * sampleRate);

				double leftGain = activity.leftGain;
				double rightGain = activity.rightGain;
				// fade in over the first two seconds, fade out over the last four
				final double fadeInEnd = 2 * sampleRate;
				// At 44100 Hz for 60 s, the fade-in ends at frame 88,200 and the fade-out starts
				// at 2,469,600.
				final double fadeOutStart = playDuration - 4*sampleRate;
				float currentAlpha = activity.alpha;

				AudioTrack audioTrack = null;

				try {
					// The size is in bytes, so twice minBufferSize holds exactly one buffer of
					// 16-bit shorts.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							activity.sampleRate,
							AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT,
							2 * activity.minBufferSize,
							AudioTrack.MODE_STREAM);

					// Band levels come from equalizerLevels, so levels set on the seek bars while
					// stopped take effect here.
					activity.equalizer = new Equalizer(0, audioTrack.getAudioSessionId());

					for(short i = 0; i < activity.numberOfBands; i++) {
						activity.equalizer.setBandLevel(i, activity.equalizerLevels[i]);
					}

					activity.equalizer.setEnabled(activity.equalizerOn);
					audioTrack.play();
				} catch(final IllegalStateException e) {
					final String text = e.getMessage();
					// On failure the equalizer and track made so far are released, the error text is
					// posted and no audio is produced.
					if(activity.equalizer != null) { activity.equalizer.release(); activity.equalizer = null; }
					if(audioTrack != null) { audioTrack.release(); }
					handler.post(new MessagePostRunnable(15, activity, text));
					return;
				}

				NoiseGenerator noiseGenerator = new NoiseGenerator(currentAlpha);
				int bufferPosition = 0;
				int volumeFadeOutCount = 0;
				double volume = 1;

				for(long timeElapsed = 0; timeElapsed < playDuration; timeElapsed++) {
					double fadeIn;
					double fadeOut;

					if(timeElapsed < fadeInEnd) {
						// The fade-in rises linearly from 0 to 1, and the fade-in branch wins over
						// the fade-out during the first two seconds.
						fadeIn = timeElapsed / fadeInEnd;
						fadeOut = 1;
					} else {
						fadeIn = 1;
						if(timeElapsed > fadeOutStart) {
							double timeLeft = (timeElapsed - fadeOutStart) / (playDuration - fadeOutStart);
							// 1 - t^4 stays near full volume and then drops: halfway through the
							// fade-out, t = 0.5 gives 0.9375.
							fadeOut = (1 - Math.pow(timeLeft, 4));
						} else {
							fadeOut = 1;
						}
					}

					// move the gains towards their targets in small steps to avoid clicks
					if(leftGain < activity.leftGain) {
						// Each frame moves the gain by 0.00001, so a full 0-to-1 change takes
						// 100,000 frames (about 2.3 s at 44100 Hz), clamped to 0..1.
						if((leftGain = leftGain + 0.00001) > 1.0D) {
							leftGain = 1.0D;
						}
					} else if(leftGain > activity.leftGain) {
						if((leftGain = leftGain - 0.00001) < 0.0D) {
							leftGain = 0.0D;
						}
					}

					if(rightGain < activity.rightGain) {
						if((rightGain = rightGain + 0.00001) > 1.0D) {
							rightGain = 1.0D;
						}
					} else if(rightGain > activity.rightGain) {
						if((rightGain = rightGain - 0.00001) < 0.0D) {
							rightGain = 0.0D;
						}
					}

					// recompute the fading volume once per second of samples
					if(activity.fadeOutVolume) {
						// The post-increment fires when the counter reaches sampleRate, so the
						// volume updates every sampleRate+1 frames. It is 0.09 raised to the
						// elapsed fraction: 1 at the start, 0.3 halfway, near 0.09 at the end.
						if(volumeFadeOutCount++ == activity.sampleRate) {
							volumeFadeOutCount = 0;
							double exponent = (double)timeElapsed/(double)playDuration;
							volume = Math.pow(0.09D, exponent);
						}
					}

					double noise = noiseGenerator.nextSample();

					// The sample is halved and scaled by 32000; with a noise value of 1.0 and
					// every factor at 1 it becomes 16000. The right channel is additionally
					// multiplied by invertFactor.
					double normalizedLeft = leftGain * fadeIn * fadeOut * volume * noise/2;
					buffer[bufferPosition++] = (short)(normalizedLeft * 32000);

					double normalizedRight = activity.invertFactor * fadeIn * fadeOut * rightGain * volume * noise/2;
					buffer[bufferPosition++] = (short)(normalizedRight * 32000);

					if(bufferPosition == minBufferSize) {
						// Interruption is checked only at buffer boundaries. Thread.interrupted
						// clears the flag, so the stop-wait loop below is not cut short by the
						// same interrupt.
						if(Thread.interrupted()) {
							// Here bufferPosition equals minBufferSize, so fadeOut receives the
							// full buffer length twice.
							ArrayUtils.fadeOut(buffer, bufferPosition, minBufferSize);
							audioTrack.write(buffer, 0, buffer.length);
							break;
						}

						bufferPosition = 0;

						// In streaming mode a blocking write paces generation to playback speed.
						audioTrack.write(buffer, 0, buffer.length);

						// An alpha change is picked up only between buffers, and it starts a fresh
						// generator.
						if(currentAlpha != activity.alpha) {
							currentAlpha = activity.alpha;
							noiseGenerator = new NoiseGenerator(currentAlpha);
						}
					}
				}

				audioTrack.stop();

				// Polls every 50 ms until the track reports stopped; an interrupt during the sleep
				// ends the wait early.
				while(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					try {
						Thread.sleep(50L);
					} catch(InterruptedException ex) {
						break;
					}
				}

				activity.equalizer.release();
				activity.equalizer = null;
				audioTrack.release();

				// The same message code as the failure path, but with empty text.
				handler.post(new MessagePostRunnable(15, activity, ""));
			}
		}
	}
}
