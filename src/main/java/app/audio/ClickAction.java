/*
 * Click handler that, for either mode it handles, shows the ToneActivity's precise-frequency hint
 * from its resources, with a second argument of 4.
 */
package app.audio;

import android.view.View;

import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

/**
 * target is a ToneActivity for modes 0 and 1; any other mode does nothing. A mismatched pair
 * throws ClassCastException on click.
 */
public final class ClickAction implements View.OnClickListener
{
    /**
     * Typed as Object, so the ToneActivity requirement is only checked by the cast when a click
     * arrives.
     */
    public final Object target;
    public final int mode;

    public ClickAction( int mode, Object target )
    {
        this.mode    = mode;
        this.target  = target;
    }

    @Override
    public void onClick( View view )
    {
        // Cases 0 and 1 run identical code, so either mode gives the same hint.
        switch ( mode )
        {
            case 0:
                ToneActivity activity0 = (ToneActivity) target;
                
                activity0.showHint( activity0.resources.getString( R.string.writeThePreciseFrequency), 4 );
                break;
                
            case 1:
                ToneActivity activity1 = (ToneActivity) target;

                activity1.showHint(activity1.resources.getString(R.string.writeThePreciseFrequency), 4 );
                break;
        }
    }
}
