/*
 * Focus listener that waits for one of a ToneActivity's two frequency fields to lose focus, then
 * parses that field's text and applies it through the matching setter.
 */
package app.audio;

import android.view.View;

import com.jm.android.frequencygenerator.ToneActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener
{
    public final ToneActivity activity;

    /**
     * 0 selects frequency1Edit and setFrequency1; every other value selects frequency2Edit and
     * setFrequency2.
     */
    public final int mode;

    public FocusChangeHandler( ToneActivity activity, int mode )
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onFocusChange( View v, boolean hasFocus )
    {
        //when the focus is lost, apply the frequency typed in the field
        switch ( mode )
        {
            case 0:
                // Gaining focus does nothing, and an empty field is skipped before any parsing.
                if ( !hasFocus )
                    if ( activity.frequency1Edit.getText().length() > 0 )
                    {
                        double freq = activity.parseFrequencyField( activity.frequency1Edit );
                        // A parsed result of 0 is ignored, so the current frequency stays as it
                        // was.
                        if (freq != 0)
                            activity.setFrequency1( freq );
                    }
                break;

            default:
                if ( !hasFocus )
                    if (activity.frequency2Edit.getText().length() > 0)
                    {
                        double freq = activity.parseFrequencyField(activity.frequency2Edit);
                        if (freq != 0)
                            activity.setFrequency2( freq );
                    }
        }
    }
}
