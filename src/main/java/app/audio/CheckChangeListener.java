package app.audio;

import android.widget.CompoundButton;

import com.jm.android.frequencygenerator.PlayActivity;

/**
 * Kind 0 toggles left AM and any other kind toggles right AM. Both pass fade as true to
 * setAmLeftEnabled/setAmRightEnabled.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final PlayActivity activity;

    public CheckChangeListener(PlayActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
        case 0: {
            PlayActivity playActivity = activity;
            int minFrequency = PlayActivity.minFrequency;

            boolean enable = isChecked;
            boolean fade = true;

            playActivity.setAmLeftEnabled(enable, fade);
            return;
        }
        default: {
            PlayActivity playActivity = activity;
            int minFrequency = PlayActivity.minFrequency;

            boolean enable = isChecked;
            boolean fade = true;

            playActivity.setAmRightEnabled(enable, fade);
            return;
        }
        }
    }
}
