/*
 * Toggles the MultiToneActivity's showWaveMotion flag on each click and mirrors the new value in
 * the menu checkbox.
 */
package app.audio;

import android.view.MenuItem;
import android.view.View;

import com.jm.android.frequencygenerator.MultiToneActivity;

@SuppressWarnings("all")
public final class ToggleClickListener implements View.OnClickListener
{
    public final MultiToneActivity activity;

    public ToggleClickListener(MultiToneActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.showWaveMotion = !activity.showWaveMotion;

        // The item can be null; then only the flag changes.
        MenuItem item = activity.waveMotionMenuItem;

        if (item != null)
            item.setChecked(activity.showWaveMotion);
    }
}
