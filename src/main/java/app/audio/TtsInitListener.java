/*
 * Receives the text-to-speech engine's init status and records on the owning activity whether
 * speech can be used. Mode 0 expects a PlayActivity, and every other mode a ToneActivity. On
 * failure it also shows a short speechNotSupported toast.
 */
package app.audio;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int mode;
    /**
     * Typed as Activity so one class serves both screens; the cast in onInit throws
     * ClassCastException if mode and activity type do not match.
     */
    public final Activity activity;

    public TtsInitListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        switch (mode) {
            case 0: {
                PlayActivity playActivity = (PlayActivity) activity;
                // speechEnabled is written on both outcomes, so a failed init clears any earlier
                // true value.
                if (status == TextToSpeech.SUCCESS) {
                    playActivity.speechEnabled = true;
                } else {
                    playActivity.speechEnabled = false;
                    Toast.makeText(playActivity, playActivity.resources.getString(R.string.speechNotSupported), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default:
                ToneActivity toneActivity = (ToneActivity) activity;
                // The same rule as mode 0 applies: any status other than SUCCESS, such as ERROR,
                // clears speechEnabled and shows the toast.
                if (status == TextToSpeech.SUCCESS) {
                    toneActivity.speechEnabled = true;
                } else {
                    toneActivity.speechEnabled = false;
                    Toast.makeText(toneActivity, toneActivity.resources.getString(R.string.speechNotSupported), Toast.LENGTH_SHORT).show();
                }
        }
    }
}
