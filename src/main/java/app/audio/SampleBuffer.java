package app.audio;

import android.content.res.Resources;

import com.jm.android.frequencygenerator.App;
import com.jm.android.frequencygenerator.R;

/**
 * Builds a stereo track in the static App.leftChannel and App.rightChannel arrays, which every
 * instance shares.
 */
public final class SampleBuffer
{
    //----------Class member fields
    public double seconds;
    public final int sampleRate;
    
    public final Resources resources;

    public float  peak;          // used to normalize the track
    public int    writePos;      // last position on the local track buffer where the previous tone was written
    public int    lastIndex;     // keep the index of the last sample. So we will know which part of the buffer contains data.
    
    //used in order to determine if the buffer was overflowed and make the user aware of the fact that memory is not enough
    //to hold the selected data.
    public boolean overflowed;

    public SampleBuffer(double inSeconds, int inSampleRate, Resources res )
    {
        //initialize member fields
        //-----------------------------------
        peak     = 0;
        writePos = 0;
        overflowed = false;
        
        resources     = res;
        seconds       = inSeconds;
        sampleRate    = inSampleRate;
    }


    /* allocate buffer to hold all the requested data
    * ---------------------------------------------------------  */
    public void allocate()
    {
        // An existing pair of buffers is reused whatever seconds now asks for; new buffers are
        // created only when either one is null.
        if ( (App.leftChannel == null) || (App.rightChannel == null) )
        {
            
            try
            {
                //Now reserve the amount of memory needed.
                //Allocate two buffers, one for each channel.
                //-----------------
                int iMaxSamples = (int) ((double) sampleRate * seconds);
                // The length is sampleRate times seconds, truncated. For example, 44100 × 60 gives
                // 2,646,000 floats per channel.
                App.leftChannel = new float[iMaxSamples];
                App.rightChannel = new float[iMaxSamples];
    
                //initialize each sample to zero, so there won't be any residual noise
                lastIndex = 0;
                writePos = 0;
                
                for (int iItem = 0; iItem < App.leftChannel.length; iItem++)
                {
                    App.leftChannel[iItem] = 0;
                    App.rightChannel[iItem] = 0;
                }
            }
            catch (OutOfMemoryError er)
            {
                // we had an out of memory error
                overflowed = true;
                // Both arrays are nulled so that the retry allocates them as a pair. overflowed
                // stays true so the shortened length can be reported.
                App.leftChannel = null;
                App.rightChannel = null;
    
                //try to allocate 1 minute less
                seconds -= 60;
    
                // Each retry asks for 60 s less. Once seconds reaches 0 or below, both buffers
                // stay null.
                if (seconds > 0)
                    this.allocate();
            }
        }
    }

    /* get interleaved stereo 16 bit samples which contain the output of the sound generation
    * ---------------------------------------------------------------------------
    *  return a copy of the shorts
    * */
    public short[] toPcm16( int iBegin, int iLength, boolean bFade )
    {
        // Returns interleaved left/right shorts for samples iBegin to min(iBegin+iLength-1,
        // lastIndex) inclusive, two shorts per frame.
        int iEnd;
    
        iEnd = Math.min(iBegin + iLength - 1, lastIndex);
    
        iLength = (iEnd - iBegin);
        // iBegin must not exceed lastIndex+1. Beyond that the computed size is negative and the
        // allocation throws NegativeArraySizeException.
        short[] stereo16bitSamples = new short[(iLength + 1) * 2];
    
        int iCount = 0;
        double fade = 1;
    
        for (int iSample = iBegin; iSample <= iEnd; iSample++)
        {
            if (bFade)
            {
                // The gain halves every tenth of the span, going from 1 at iBegin to 0.5^10 ≈
                // 0.001 at iEnd. A single-sample span keeps the gain at 1.
                if (iLength > 0)
                    fade = Math.pow(0.5, (iSample - iBegin) * 10.0 / iLength);
            }
    
            // normalize() must run first, because peak is 0 until then. Dividing by peak and
            // scaling to 32000 keeps values below Short.MAX_VALUE, which is 32767.
            stereo16bitSamples[iCount] = (short) ((double) App.leftChannel[iSample] / peak * fade * 32000.0);
    
            stereo16bitSamples[iCount + 1] = (short) ((double) App.rightChannel[iSample] / peak * fade * 32000.0);

            iCount += 2;
        }
    
        return (stereo16bitSamples);
    }


    /* find the highest sample stored
    * ------------------------------------------------  */
    public void normalize()
    {
        // peak starts at 1, so tracks quieter than 1 are not amplified; only louder ones are
        // scaled down. The scan includes lastIndex.
        peak = 1.0f;
        for (int iSample = 0; iSample <= lastIndex; iSample++)
        {
            if (Math.abs(App.leftChannel[iSample]) > peak)
                peak = Math.abs(App.leftChannel[iSample]);

            if (Math.abs(App.rightChannel[iSample]) > peak)
                peak = Math.abs(App.rightChannel[iSample]);
            
        }
    }

    /* add a sine tone to the track buffers
    * -------------------------------------------------------------------  */
    public void addTone( double inFrequency, double volume, double startTime, double duration, double phase, double channel )
    {
        //phase to radians
        if (phase == 0)
            phase = 0.0;
        else
            phase = Math.PI * phase / 180;
    
        //calc the sample in buffer
        int startSample = ((int) (startTime * (double) sampleRate)) + writePos;
        // Both ends are offset by writePos, and the end is inclusive. For example, start 0 with 1
        // s at 44100 Hz covers samples 0 to 44099. The phase above is converted from degrees, so
        // 90 becomes π/2.
        int endSample = (int) ((startTime + duration) * (double) sampleRate) - 1 + writePos;
    
        //check not exceeding buffer size
        if (endSample > App.leftChannel.length - 1)
        {
            // The Error is thrown before any sample or lastIndex changes.
            throw new Error( resources.getString(R.string.trackIsBiggerThanMemory));
        }
    
        // lastIndex takes the untrimmed end, so it can lie past the last sample written after
        // trimming to a zero crossing.
        if (endSample > lastIndex)
            lastIndex = endSample;
    
        //phase advance between two samples
        double radSampleDuration = 2.0 * Math.PI / (double) sampleRate * inFrequency;
    
        double xPrev = 0;
        double xCurr;
        double xPhase = phase;
    
        //iterate to find the last zero crossing point
        int localEndSample = endSample;
    
        // The first pass finds the last sign change so the tone stops at a zero crossing. If the
        // sine never changes sign in the span, the end stays untrimmed.
        for (int iSample = startSample; iSample <= endSample ; iSample++)
        {
            xCurr  = Math.sin(xPhase) * volume;
    
            // xPrev starts at 0, so the first sample never counts as a crossing.
            if (xPrev * xCurr < 0)
                localEndSample = iSample;
    
            xPrev   = xCurr;
            xPhase += radSampleDuration;
        }
    
        endSample = localEndSample;
    
        // This end is exclusive, so the crossing sample itself is not written.
        for (int iSample = startSample; iSample < endSample; iSample++ )
        {
            xCurr   = Math.sin(phase) * volume;
            phase  += radSampleDuration;
    
            // channel 0 writes left only, 1 right only, and 2 both; any other value writes nothing.
            // Tones are added on top of what is already there, so overlaps can exceed volume until
            // normalize() rescales them.
            if ((channel == 0) || (channel == 2))
                App.leftChannel[iSample] += (float) xCurr;
    
            if ((channel == 1) || (channel == 2))
                App.rightChannel[iSample] += (float) xCurr;
        }
    }
}
