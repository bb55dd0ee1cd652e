package app.audio;

import android.widget.CompoundButton;

import com.jm.android.frequencygenerator.PlayActivity;

/**
 * Kind 0 toggles left AM and any other kind toggles right AM. Both pass triggerSwitch as true to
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
            activity.setAmLeftEnabled(isChecked, true);
            return;
        }
        default: {
            activity.setAmRightEnabled(isChecked, true);
            return;
        }
        }
    }
}
