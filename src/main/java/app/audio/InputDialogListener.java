/*
 * Dialog button handler that reads a number typed into an EditText, checks it against the bound
 * for one setting and hands it to the owning activity. mode picks the activity: 0 means a
 * MultiToneActivity and any other value a PlayActivity, and the cast fails on click if the pair
 * does not match. type is mapped through ModeUtils.ordinal to the setting index that selects the
 * range check and the setter. Text that does not parse stops at an invalid-value message. A value
 * out of range shows the prepared feedback text, while an accepted one calls the matching setter
 * and, on the PlayActivity path, also sendPlayParams.
 */
package app.audio;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Toast;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;
import ordinals.ModeUtils;
import app.format.NumberFormats;
import app.ui.ErrorNotifier;

public final class InputDialogListener implements DialogInterface.OnClickListener
{
    public final Activity activity;
    public final EditText text;
    /**
     * Turned into the setting index on every click. Mode 0 handles indexes 0, 1, 2, 3 and 5, and
     * other modes handle 0 to 14.
     */
    public final int type;
    /**
     * 0 selects the MultiToneActivity branch; every other value, including negatives, selects the
     * PlayActivity branch.
     */
    public final int mode;

    /**
     * Only stores the four values. Nothing is checked until a click, where an activity of the
     * wrong type for mode fails the cast.
     */
    public InputDialogListener( Activity activity, EditText text, int type, int mode )
    {
        this.mode     = mode;
        this.activity = activity;
        this.text     = text;
        this.type     = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch ( mode )
        {
            case 0:
            {
                String value = text.getText().toString();

                MultiToneActivity activity0 = (MultiToneActivity) activity;

                // Bounds are read from the activity on each click, so later changes to maxPing or
                // maxFadeSeconds apply without rebuilding the listener.
                int maxPing          = activity0.maxPing;
                double maxFadeTime   = activity0.maxFadeSeconds;
                double enteredValue;

                String feedbackText;

                //first parse the value as a number
                try
                {
                    // A NumberFormatException from TextHelper.parseNumber ends the click after the
                    // invalid-value message, so no setter runs and no range feedback is shown.
                    enteredValue = TextHelper.parseNumber( value );
                }
                catch (NumberFormatException e)
                {
                    String invalidValueText = activity0.resources.getString( R.string.invalidValue );

                    // Uses the body text size, like the range feedback below. The harmonics
                    // results use smallText instead.
                    ErrorNotifier.showMessage(
                            activity0.appContext,
                            activity0.messageView,
                            Color.YELLOW,
                            activity0.resources.getDimension( R.dimen.body ),
                            invalidValueText );
                    return;
                }

                // ok, the value has been entered successfully, now parse the value which the user wrote
                boolean valueIsIncorrect = true;

                // Index 4 and any index outside 0 to 5 fall through to the default branch.
                int setting = ModeUtils.ordinal( type );

                switch ( setting )
                {
                    // Users without adFree are capped at freePlayLimit once billingHelper's no-ads
                    // window is over; everyone else is capped at maxTime.
                    case 0:
                        //get duration
                        double maxPlayTimeTMP = !activity0.adFree && activity0.billingHelper.isNoAdsWindowOver()
                                ? MultiToneActivity.freePlayLimit
                                : MultiToneActivity.maxTime;

                        // The feedback is built before the check so it is ready if the value
                        // fails. The range is exclusive at 0 and inclusive at the top: with a cap
                        // of 60, both 0 and 60.5 are rejected while 60 is accepted.
                        feedbackText = String.format( "Play time must be in the range ]%d - %.0f]s", 0, maxPlayTimeTMP );
                        if (( enteredValue > 0 ) && ( enteredValue <= maxPlayTimeTMP ))
                        {
                            // setDuration takes no second argument, unlike the fade and ping
                            // setters in this branch.
                            valueIsIncorrect = false;

                            //update UI
                            activity0.setDuration( enteredValue );
                        }

                        break;

                    case 1:
                        //get fade in time
                        feedbackText = String.format("Fade in time must be in the range [%d - %.0f]s", 0, maxFadeTime );
                        // Both ends are inclusive, so 0 is a valid fade in time, unlike a play
                        // time of 0.
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= maxFadeTime ))
                        {
                            valueIsIncorrect = false;

                            //update UI
                            activity0.setFadeInTime( enteredValue, false );
                        }

                        break;

                    case 2:
                        //get fade out time
                        feedbackText = String.format("Fade out time must be in the range [%d - %.0f]s", 0, maxFadeTime );
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= maxFadeTime ))
                        {
                            valueIsIncorrect = false;

                            //update UI
                            activity0.setFadeOutTime( enteredValue, false );
                        }

                        break;

                    case 3:
                        //get ping
                        feedbackText = String.format( "Ping value must be in the range [%d - %d]", 0, maxPing );
                        // Fractional input passes the check and is then truncated by the int cast,
                        // so 4.9 is stored as ping 4. maxPing + 0.5 is rejected before any
                        // truncation.
                        if ( ( enteredValue >= 0 ) && ( enteredValue <= maxPing ))
                        {
                            valueIsIncorrect = false;

                            //update UI
                            activity0.setPing((int) enteredValue, false );
                        }

                        break;

                    case 5:
                        //generate harmonics of the frequency in the first row
                        feedbackText = String.format( "Value must be greater than %d and less then %d", 0, 32 );
                        // Both ends are exclusive, and a fractional entry is truncated below, so
                        // 3.7 gives 3 harmonics. An entry of 0.5 passes the check but truncates to
                        // 0, so the loop does not run and the harmonicsGenerated message reports
                        // 0.
                        if (( enteredValue > 0.0 ) && ( enteredValue < 32 ))
                        {
                            int harmonics        = (int) enteredValue;
                            // Row 0 is left untouched and supplies the fundamental, and row iRow
                            // receives the (iRow + 1)th multiple. With 440 Hz and 3 harmonics,
                            // rows 1 to 3 get 880, 1320 and 1760 Hz.
                            double baseFrequency = activity0.frequencies[0];
                            // Halved before each row is written, so rows 1, 2 and 3 get 50, 25 and
                            // 12. From row 7 on, the integer division leaves 0.
                            int volume           = 100;
                            String warning       = "";
                            boolean warned       = false;

                            for (int iRow = 1; iRow <= harmonics; iRow++)
                            {
                                // Integer division, so an odd sample rate rounds the limit down.
                                int nyquist      = activity0.sampleRate / 2;
                                double frequency = (iRow + 1) * baseFrequency;

                                //frequencies above the nyquist limit are set to zero, the user is warned only once
                                if (frequency > nyquist)
                                {
                                    // Only the first row over the limit is named, as iRow + 1, and
                                    // later rows over the limit are zeroed silently. At 44100 Hz
                                    // with a 10000 Hz base, row 2 reaches 30000 Hz, above 22050,
                                    // and the warning names 3.
                                    if (!warned)
                                    {
                                        warning = activity0.resources.getString( R.string.frequencyAtRowXGreaterThenMaxFreq, iRow + 1 );
                                        warned  = true;
                                    }
                                    // The zeroed row is still written to the field and the array,
                                    // so it shows 0 Hz rather than keeping an older value.
                                    frequency = 0.0;
                                }

                                //add a new row when the table has not enough rows
                                int rowCount = activity0.rowCount;
                                // Rows are appended one at a time when iRow reaches rowCount. This
                                // must happen before the get calls below so that index iRow exists
                                // in frequencyFields and volumeBars.
                                if (iRow >= rowCount)
                                    activity0.addRow( rowCount, 0.0, 0.0, activity0.defaultChannel, activity0.defaultWave, 0.0, true );

                                activity0.frequencyFields.get( iRow ).setText( NumberFormats.frequencyFormat.format( frequency ) );
                                activity0.frequencies[iRow] = frequency;

                                //each harmonic gets half the volume of the previous one
                                volume /= 2;
                                activity0.volumeBars.get( iRow ).setProgress( volume );
                            }

                            // The count message appears only when no row crossed the limit.
                            // Otherwise the limit warning replaces it, in the same smaller text
                            // size.
                            if (warning.isEmpty())
                            {
                                ErrorNotifier.showMessage( activity0.appContext,
                                        activity0.messageView,
                                        Color.YELLOW,
                                        activity0.resources.getDimension( R.dimen.smallText ),
                                        activity0.resources.getQuantityString( R.plurals.harmonicsGenerated, harmonics, harmonics ) );
                            }
                            else
                            {
                                ErrorNotifier.showMessage( activity0.appContext,
                                        activity0.messageView,
                                        Color.YELLOW,
                                        activity0.resources.getDimension( R.dimen.smallText ),
                                        warning );
                            }

                            // Set only for a valid harmonic count. An invalid count leaves the
                            // flag true, so the greater/less feedback is shown instead.
                            valueIsIncorrect = false;
                        }

                        break;

                    default:
                        // The flag is still true here, so an unhandled index reaches the message
                        // call below with empty text.
                        feedbackText = "";
                        break;
                }

                // in case that an error is shown, then display the feed back on its specific field
                if ( valueIsIncorrect )
                {
                    ErrorNotifier.showMessage( activity0.appContext,
                            activity0.messageView,
                            Color.YELLOW,
                            activity0.resources.getDimension( R.dimen.body ),
                            feedbackText );
                }
                // Ends the mode 0 branch. Unlike the PlayActivity path, no parameters are sent
                // after an accepted change.
                break;
            }
            default:
                String value = text.getText().toString();

                PlayActivity player = (PlayActivity) activity;

                // The PlayActivity bounds: the frequency offset is limited by fdifMaxFrequency
                // and ping by maxPing.
                double maxFrequencyDif = player.fdifMaxFrequency;
                // maxEnteredSilenceGap bounds what the user may type. It is separate from
                // maxSilenceGap, the point at which the gap case widens the slider range.
                double maxGap          = player.maxEnteredSilenceGap;
                int    maxPing         = player.maxPing;
                double maxFadeTime     = player.maxFadeTime;
                double maxAmFrequency  = player.lfoMaxFrequency;

                // Overwritten by ModeUtils.ordinal before it is used.
                int  setting = 0;
                double enteredValue;
                // Starts empty, so an index with no case, such as a negative one or one above 14,
                // reaches the toast with empty text.
                String feedbackText = "";

                //first parse the value as a number
                try
                {
                     // Parse failures here use a short toast rather than the message view used in
                     // mode 0, then return before any setter or sendPlayParams.
                     enteredValue = TextHelper.parseNumber( value );

                }
                catch (NumberFormatException e)
                {
                    Toast.makeText(
                            player, player.resources.getString(R.string.invalidValue),
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                // ok, the value has been entered successfully, now parse the value which the user wrote
                boolean valueIsIncorrect = true;

                setting = ModeUtils.ordinal( type ) ;

                // Every accepted value is followed by sendPlayParams, and every rejection by a
                // long toast with the feedback text.
                switch ( setting )
                {
                    case 0:
                        //get channel frequency offset
                        valueIsIncorrect = true; //safety pre-mark
                        // %.0f prints both bounds as whole numbers, so a fractional limit is shown
                        // rounded while the check uses the exact value.
                        feedbackText     = String.format("Right channel frequency offset must be in the range [%.0f - %.0f]", 0.0, maxFrequencyDif );
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= maxFrequencyDif ))
                        {
                            valueIsIncorrect = false;

                            player.setFrequencyDif( enteredValue, false );
                        }

                        break;

                    case 1:
                        //get phase
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("Phase must be in the range [%d - %d]", 0, 360 );
                        // Both 0 and 360 are accepted, although they are the same angle.
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= 360.0 ))
                        {
                            valueIsIncorrect = false;

                            player.setPhaseRight( enteredValue, false );
                        }

                        break;

                    case 2:
                        //set silence gap
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("Repeat silence gap must be in the range [%d - %.0f]", 0, maxGap);
                        if ( (enteredValue >= 0.0) && ( enteredValue <= maxGap))
                        {
                            valueIsIncorrect = false;

                            // An accepted gap above maxSilenceGap raises the slider maximum
                            // to the gap times 100, for example 12.5 becomes 1250, so the slider
                            // can represent the new value.
                            if ( enteredValue > player.maxSilenceGap  )
                                player.silenceGapSlider.setMax( (int) (enteredValue * 100) );

                            player.setSilenceGap(enteredValue, false);
                        }

                        break;

                    case 3:
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("Fade in time must be in the range [%d - %.0f]s", 0, maxFadeTime);
                        if (( enteredValue >= 0 ) && ( enteredValue <= maxFadeTime ))
                        {
                            valueIsIncorrect = false;

                            player.setFadeInTime(enteredValue, false);
                        }

                        break;


                    case 4:
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("Fade out time must be in the range [%d - %.0f]s", 0, maxFadeTime);
                        if (( enteredValue >= 0 ) && ( enteredValue <= maxFadeTime ))
                        {
                            valueIsIncorrect = false;

                            player.setFadeOutTime(enteredValue, false);
                        }

                        break;

                    case 5:
                        valueIsIncorrect = true; //safety pre-mark
                        player.resources.getInteger( R.integer.max_time );

                        // The bound comes from player.maxDuration. 0 is rejected, and the maximum
                        // itself is accepted.
                        feedbackText     = String.format("Play time must be in the range ]%d - %.0f]s", 0, player.maxDuration);
                        if (( enteredValue > 0 ) && ( enteredValue <= player.maxDuration ))
                        {
                            valueIsIncorrect = false;

                            player.setDuration( enteredValue );
                        }

                        break;

                    case 6:
                        valueIsIncorrect = true; //safety pre-mark
                        // Truncated like the multi-tone ping, so 2.7 becomes ping 2.
                        feedbackText     = String.format("Ping value must be in the range [%d - %d]", 0, maxPing);
                        if (( enteredValue >= 0 ) && ( enteredValue <= maxPing ))
                        {
                            valueIsIncorrect = false;

                            player.setPing( ((int) enteredValue), false );
                        }

                        break;

                    case 7:
                        valueIsIncorrect = true;
                        // Both bounds are printed with %d, so they must stay integer types or
                        // String.format throws IllegalFormatConversionException.
                        feedbackText = String.format("Frequency must be in the range [%d - %d]", PlayActivity.minFrequency, PlayActivity.maxFrequency);
                        if (( enteredValue >= PlayActivity.minFrequency) && ( enteredValue <= PlayActivity.maxFrequency ))
                        {
                            valueIsIncorrect = false;
                            player.setFrequency1( enteredValue, false );
                            // Help is shown with helpTimeout 15, and only when the current
                            // duration is above 2.
                            player.helpTimeout = 15;

                            if( player.duration > 2)
                                player.showHelp(player.resources.getString(R.string.frequencyChangeHelp));
                        }

                        break;

                    case 8:
                        valueIsIncorrect = true; //safety pre-mark
                        // Same bounds as the first frequency; only the setter differs.
                        feedbackText     = String.format("frequency must be in the range [%d - %d]", PlayActivity.minFrequency, PlayActivity.maxFrequency);
                        if (( enteredValue >= PlayActivity.minFrequency) && ( enteredValue <= PlayActivity.maxFrequency ))
                        {
                            valueIsIncorrect = false;

                            player.setFrequency2( enteredValue, false );

                            // Same help rule as the first frequency.
                            player.helpTimeout = 15;

                            if( player.duration > 2)
                                player.showHelp( player.resources.getString( R.string.frequencyChangeHelp ) );
                        }

                        break;

                    // Cases 9 to 11 set the left AM frequency, amplitude and phase, and cases 12
                    // to 14 set the right ones with identical bounds.
                    case 9:
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("AM frequency must be in the range [%.0f - %.0f] Hz", 0.0, maxAmFrequency);
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= maxAmFrequency ))
                        {
                            valueIsIncorrect = false;

                            player.setAmFrequencyLeft(enteredValue, false);
                        }

                        break;

                    case 10:
                        valueIsIncorrect = true; //safety pre-mark
                        feedbackText     = String.format("AM amplitude must be in the range [%d - %d]", 0, 1 );
                        // Amplitude is a fraction between 0 and 1 inclusive, so 0.5 passes but 50
                        // is rejected.
                        if (( enteredValue >= 0 ) && ( enteredValue <= 1.0 ))
                        {
                            valueIsIncorrect = false;

                            player.setAmAmplitudeLeft(enteredValue, false);
                        }

                        break;
                    case 11:
                        valueIsIncorrect = true;
                        feedbackText     = String.format("Phase must be in the range [%d - %d]", 0, 360 );
                        if (( enteredValue >= 0 ) && ( enteredValue <= 360 ))
                        {
                            valueIsIncorrect = false;
                            player.setAmPhaseLeft( enteredValue, false );
                        }

                        break;

                    case 12:
                        valueIsIncorrect = true;
                        feedbackText     = String.format( "AM frequency must be in the range [%.0f - %.0f] Hz", 0.0, maxAmFrequency );
                        if (( enteredValue >= 0.0 ) && ( enteredValue <= maxAmFrequency ))
                        {
                            valueIsIncorrect = false;

                            player.setAmFrequencyRight(enteredValue, false);
                        }

                        break;

                    case 13:
                        valueIsIncorrect = true;
                        feedbackText = String.format("AM amplitude must be in the range [%d - %d]", 0, 1 );
                        if (( enteredValue >= 0 ) && ( enteredValue <= 1 ))
                        {
                            valueIsIncorrect = false;

                            player.setAmAmplitudeRight(enteredValue, false);
                        }

                        break;

                    case 14:
                        valueIsIncorrect = true;
                        feedbackText = String.format( "Phase must be in the range [%d - %d]", 0, 360 );
                        if (( enteredValue >= 0 ) && ( enteredValue <= 360 ))
                        {
                            valueIsIncorrect = false;

                            player.setAmPhaseRight(enteredValue, false);
                        }

                        break;
                }

                // in case that an error is shown, then display the feed back on its specific field
                if( valueIsIncorrect )
                    Toast.makeText( player, feedbackText, Toast.LENGTH_LONG).show();
                else
                    player.sendPlayParams();
        }
    }
}
