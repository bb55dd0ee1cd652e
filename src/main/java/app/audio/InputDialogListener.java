package app.audio;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import app.text.TextHelper;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.PlayActivity;
import com.jm.android.frequencygenerator.R;
import ordinals.ModeUtils;
import app.format.NumberFormats;
import app.ui.ErrorNotifier;

/**
 * One dialog listener for two activity types. Mode 0 casts activity to MultiToneActivity, any
 * other mode to PlayActivity. type is mapped through ModeUtils.ordinal to choose which setting the
 * entered value changes.
 */
public final class InputDialogListener implements DialogInterface.OnClickListener
{
    public final Activity activity;
    public final EditText text;
    public final int type;
    public final int mode;

    public InputDialogListener( Activity a, EditText et, int dialogId, int m )
    {
        mode      = m;
        activity  = a;
        text      = et;
        type      = dialogId;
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

                // The limits are read once here, so the range check and its message use the same
                // values.
                int maxPingTMP          = activity0.maxPing;
                double maxFadeTimeTMP   = activity0.maxFadeSeconds;
                double enteredValueTMP;

                String feedbackTextTMP;

                //first parse the value as a number
                try
                {
                    // Only NumberFormatException is caught. It shows the invalid-value message and
                    // returns without changing any setting.
                    enteredValueTMP = TextHelper.parseNumber( value );
                }
                catch (NumberFormatException e)
                {
                    String text0 = activity0.resources.getString( R.string.invalidValue );

                    ErrorNotifier.showMessage(
                            activity0.appContext,
                            activity0.messageView,
                            0xFFFFFF00,
                            activity0.resources.getDimension( R.dimen.body ),
                            text0 );
                    return;
                }

                // ok, the value has been entered successfully, now parse the value which the user wrote
                boolean valueIsIncorrectTMP = true;

                int modeTMP = ModeUtils.ordinal( type );

                switch ( modeTMP )
                {
                    // Users without adFree are capped at freePlayLimit once billingHelper's no-ads
                    // window is over; everyone else is capped at maxTime.
                    case 0:
                        //get duration
                        double maxPlayTimeTMP = !activity0.adFree && activity0.billingHelper.isNoAdsWindowOver()
                                ? MultiToneActivity.freePlayLimit
                                : MultiToneActivity.maxTime;

                        // The range is open at zero: 0 s is rejected and the maximum itself is
                        // accepted.
                        feedbackTextTMP = String.format( "Play time must be in the range ]%d - %.0f]s", 0, maxPlayTimeTMP );
                        if (( enteredValueTMP > 0 ) && ( enteredValueTMP <= maxPlayTimeTMP ))
                        {
                            valueIsIncorrectTMP = false;

                            //update UI
                            activity0.setDuration( enteredValueTMP );
                        }

                        break;

                    case 1:
                        //get fade in time
                        feedbackTextTMP = String.format("Fade in time must be in the range [%d - %.0f]s", 0, maxFadeTimeTMP );
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= maxFadeTimeTMP ))
                        {
                            valueIsIncorrectTMP = false;

                            //update UI
                            activity0.setFadeInTime( enteredValueTMP, false );
                        }

                        break;

                    case 2:
                        //get fade out time
                        feedbackTextTMP = String.format("Fade out time must be in the range [%d - %.0f]s", 0, maxFadeTimeTMP );
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= maxFadeTimeTMP ))
                        {
                            valueIsIncorrectTMP = false;

                            //update UI
                            activity0.setFadeOutTime( enteredValueTMP, false );
                        }

                        break;

                    case 3:
                        //get ping
                        feedbackTextTMP = String.format( "Ping value must be in the range [%d - %d]", 0, maxPingTMP );
                        // The check runs on the double before truncation, so 3.7 passes and is
                        // applied as 3.
                        if ( ( enteredValueTMP >= 0 ) && ( enteredValueTMP <= maxPingTMP ))
                        {
                            valueIsIncorrectTMP = false;

                            //update UI
                            activity0.setPing((int) enteredValueTMP, false );
                        }

                        break;

                    // Inputs from just above 0 up to 31.x are accepted and truncated. For example,
                    // 0.5 passes but yields 0 harmonics, so no row changes and the count message
                    // reports 0.
                    case 5:
                        //generate harmonics of the frequency in the first row
                        feedbackTextTMP = String.format( "Value must be greater than %d and less then %d", 0, 32 );
                        if (( enteredValueTMP > 0.0 ) && ( enteredValueTMP < 32 ))
                        {
                            int harmonicsTMP        = (int) enteredValueTMP;
                            double baseFrequencyTMP = activity0.frequencies[0];
                            // Volume starts at 100 and is halved with integer division before each
                            // row. Rows 1 to 7 get 50, 25, 12, 6, 3, 1, 0, and later rows stay at
                            // 0.
                            int volumeTMP           = 100;
                            String warningTMP       = "";
                            boolean warnedTMP       = false;

                            // Row iRow receives harmonic iRow+1 of row 0. With a 100 Hz base and
                            // input 3, rows 1 to 3 become 200, 300 and 400 Hz.
                            for (int iRow = 1; iRow <= harmonicsTMP; iRow++)
                            {
                                // Integer half of the sample rate, for example 44100 gives 22050.
                                int nyquistTMP      = activity0.sampleRate / 2;
                                double frequencyTMP = (iRow + 1) * baseFrequencyTMP;

                                //frequencies above the nyquist limit are set to zero, the user is warned only once
                                if (frequencyTMP > nyquistTMP)
                                {
                                    if (!warnedTMP)
                                    {
                                        // Only the first harmonic above the limit produces a
                                        // message; later ones are zeroed silently.
                                        warningTMP = activity0.resources.getString( R.string.frequencyAtRowXGreaterThenMaxFreq, iRow + 1 );
                                        warnedTMP  = true;
                                    }
                                    // An over-limit harmonic is written as 0 rather than skipped,
                                    // so its row still exists and still gets a volume.
                                    frequencyTMP = 0.0;
                                }

                                //add a new row when the table has not enough rows
                                int rowCountTMP = activity0.rowCount;
                                // Rows are appended one at a time when iRow reaches rowCount. This
                                // must happen before the get calls below so that index iRow exists
                                // in frequencyFields and volumeBars.
                                if (iRow >= rowCountTMP)
                                    activity0.addRow( rowCountTMP, 0.0, 0.0, activity0.defaultChannel, activity0.defaultWave, 0.0, true );

                                ((EditText) activity0.frequencyFields.get( iRow )).setText( NumberFormats.frequencyFormat.format( frequencyTMP ) );
                                activity0.frequencies[iRow] = frequencyTMP;

                                //each harmonic gets half the volume of the previous one
                                volumeTMP /= 2;
                                ((SeekBar) activity0.volumeBars.get( iRow )).setProgress( volumeTMP );
                            }

                            // If any harmonic exceeded the limit, the warning replaces the count
                            // message.
                            if (warningTMP.isEmpty())
                            {
                                ErrorNotifier.showMessage( activity0.appContext,
                                        activity0.messageView,
                                        0xFFFFFF00,
                                        activity0.resources.getDimension( R.dimen.smallText ),
                                        activity0.resources.getQuantityString( R.plurals.harmonicsGenerated, harmonicsTMP, harmonicsTMP ) );
                            }
                            else
                            {
                                ErrorNotifier.showMessage( activity0.appContext,
                                        activity0.messageView,
                                        0xFFFFFF00,
                                        activity0.resources.getDimension( R.dimen.smallText ),
                                        warningTMP );
                            }

                            valueIsIncorrectTMP = false;
                        }

                        break;

                    default:
                        // Ordinal 4 and any other unlisted value leave the flag set, so an empty
                        // message is shown.
                        feedbackTextTMP = "";
                        break;
                }

                // in case that an error is shown, then display the feed back on its specific field
                if ( valueIsIncorrectTMP )
                {
                    ErrorNotifier.showMessage( activity0.appContext,
                            activity0.messageView,
                            0xFFFFFF00,
                            activity0.resources.getDimension( R.dimen.body ),
                            feedbackTextTMP );
                }
                break;
            }
            default:
                String value1 = text.getText().toString();

                PlayActivity activity1 = (PlayActivity) activity;

                // The PlayActivity bounds: the frequency offset is limited by fdifMaxFrequency
                // and ping by presetSlots.
                double maxHarmonicsOffsetAsDouble   = activity1.fdifMaxFrequency;
                double maxTime                      = activity1.maxSweepTime;
                int    pingMax                      = activity1.presetSlots;
                double fadeInMax                    = activity1.maxFadeTime;
                double amFrequencyMax               = activity1.lfoMaxFrequency;

                int  modeTMP = 0;
                double enteredValueTMP;
                String feedbackTextTMP = "";

                //first parse the value as a number
                try
                {
                     enteredValueTMP = TextHelper.parseNumber( value1 );

                }
                catch (NumberFormatException e)
                {
                    // PlayActivity reports errors through a Toast rather than ErrorNotifier.
                    Toast.makeText(
                            activity1, activity1.resources.getString(R.string.invalidValue),
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                // ok, the value has been entered successfully, now parse the value which the user wrote
                boolean valueIsIncorrectTMP = true;

                modeTMP = ModeUtils.ordinal( type ) ;

                // This switch has no default. An unlisted ordinal leaves the flag set and toasts
                // the empty feedback text.
                switch ( modeTMP )
                {
                    case 0:
                        //get channel frequency offset
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Right channel frequency offset must be in the range [%.0f - %.0f]", 0.0, maxHarmonicsOffsetAsDouble );
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= maxHarmonicsOffsetAsDouble ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setFrequencyDif( enteredValueTMP, false );
                        }

                        break;

                    case 1:
                        //get phase
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Phase must be in the range [%d - %d]", 0, 360 );
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= 360.0 ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setPhaseRight( enteredValueTMP, false );
                        }

                        break;

                    case 2:
                        //set silence gap
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Repeat silence gap must be in the range [%d - %.0f]", 0, maxTime);
                        if ( (enteredValueTMP >= 0.0) && ( enteredValueTMP <= maxTime))
                        {
                            valueIsIncorrectTMP = false;

                            // An accepted gap above maxSilenceGap raises the slider maximum
                            // to the gap times 100, for example 12.5 becomes 1250, so the slider
                            // can represent the new value.
                            if ( enteredValueTMP > activity1.maxSilenceGap  )
                                activity1.silenceGapSlider.setMax( (int) (enteredValueTMP * 100) );

                            activity1.setSilenceGap(enteredValueTMP, false);
                        }

                        break;

                    case 3:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Fade in time must be in the range [%d - %.0f]s", 0, fadeInMax);
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= fadeInMax ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setFadeInTime(enteredValueTMP, false);
                        }

                        break;


                    case 4:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Fade out time must be in the range [%d - %.0f]s", 0, fadeInMax);
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= fadeInMax ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setFadeOutTime(enteredValueTMP, false);
                        }

                        break;

                    case 5:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        activity1.resources.getInteger( R.integer.max_time );

                        feedbackTextTMP     = String.format("Play time must be in the range ]%d - %.0f]s", 0, activity1.maxDuration);
                        if (( enteredValueTMP > 0 ) && ( enteredValueTMP <= activity1.maxDuration ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setDuration( enteredValueTMP );
                        }

                        break;

                    case 6:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("Ping value must be in the range [%d - %d]", 0, pingMax);
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= pingMax ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setPing( ((int) enteredValueTMP), false );
                        }

                        break;

                    case 7:
                        valueIsIncorrectTMP = true;
                        // Both bounds are static PlayActivity values and both are inclusive.
                        feedbackTextTMP = String.format("Frequency must be in the range [%d - %d]", PlayActivity.minFrequency, PlayActivity.maxFrequency);
                        if (( enteredValueTMP >= PlayActivity.minFrequency) && ( enteredValueTMP <= PlayActivity.maxFrequency ))
                        {
                            valueIsIncorrectTMP = false;
                            activity1.setFrequency1( enteredValueTMP, false );
                            // Help is shown with helpTimeout 15, and only when the current
                            // duration is above 2.
                            activity1.helpTimeout = 15;

                            if( activity1.duration > 2)
                                activity1.showHelp(activity1.resources.getString(R.string.frequencyChangeHelp));
                        }

                        break;

                    case 8:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        feedbackTextTMP     = String.format("frequency must be in the range [%d - %d]", PlayActivity.minFrequency, PlayActivity.maxFrequency);
                        if (( enteredValueTMP >= PlayActivity.minFrequency) && ( enteredValueTMP <= PlayActivity.maxFrequency ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setFrequency2( enteredValueTMP, false );

                            activity1.helpTimeout = 15;

                            if( activity1.duration > 2)
                                activity1.showHelp( activity1.resources.getString( R.string.frequencyChangeHelp ) );
                        }

                        break;

                    case 9:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        // Cases 9 to 11 set the left channel's AM frequency, amplitude and phase;
                        // cases 12 to 14 set the right channel's.
                        feedbackTextTMP     = String.format("AM frequency must be in the range [%.0f - %.0f] Hz", 0.0, amFrequencyMax);
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= amFrequencyMax ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setAmFrequencyLeft(enteredValueTMP, false);
                        }

                        break;

                    case 10:
                        valueIsIncorrectTMP = true; //safety pre-mark
                        // The AM amplitude is a fraction from 0 to 1 inclusive.
                        feedbackTextTMP     = String.format("AM amplitude must be in the range [%d - %d]", 0, 1 );
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= 1.0 ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setAmAmplitudeLeft(enteredValueTMP, false);
                        }

                        break;
                    case 11:
                        valueIsIncorrectTMP = true;
                        feedbackTextTMP     = String.format("Phase must be in the range [%d - %d]", 0, 360 );
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= 360 ))
                        {
                            valueIsIncorrectTMP = false;
                            activity1.setAmPhaseLeft( enteredValueTMP, false );
                        }

                        break;

                    case 12:
                        valueIsIncorrectTMP = true;
                        feedbackTextTMP     = String.format( "AM frequency must be in the range [%.0f - %.0f] Hz", 0.0, amFrequencyMax );
                        if (( enteredValueTMP >= 0.0 ) && ( enteredValueTMP <= amFrequencyMax ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setAmFrequencyRight(enteredValueTMP, false);
                        }

                        break;

                    case 13:
                        valueIsIncorrectTMP = true;
                        feedbackTextTMP = String.format("AM amplitude must be in the range [%d - %d]", 0, 1 );
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= 1 ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setAmAmplitudeRight(enteredValueTMP, false);
                        }

                        break;

                    case 14:
                        valueIsIncorrectTMP = true;
                        feedbackTextTMP = String.format( "Phase must be in the range [%d - %d]", 0, 360 );
                        if (( enteredValueTMP >= 0 ) && ( enteredValueTMP <= 360 ))
                        {
                            valueIsIncorrectTMP = false;

                            activity1.setAmPhaseRight(enteredValueTMP, false);
                        }

                        break;
                }

                // in case that an error is shown, then display the feed back on its specific field
                if( valueIsIncorrectTMP )
                    Toast.makeText( activity1, feedbackTextTMP, Toast.LENGTH_LONG).show();
                else
                    activity1.sendPlayParams();
        }
    }
}
