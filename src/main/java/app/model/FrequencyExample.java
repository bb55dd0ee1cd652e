/*
 * Carries the settings of one tone example as plain public fields. These are a start and end
 * frequency over a duration, a repeat type and frequency difference, a right-channel phase, and
 * one amplitude-modulation group per channel (enabled, frequency, amplitude, phase, waveform).
 * They also cover the carrier waveform, fades, a silence gap and a ping value. Nothing is
 * validated or derived: every field is set through the constructor and can be changed afterwards.
 * The waveform and repeat settings are kept as text exactly as given.
 */
package app.model;

/**
 * One enabled row of the AudioFrequencies.csv asset: a tone example ToneActivity steps through.
 */
public class FrequencyExample {
    public double startFrequency;
    public double endFrequency;
    public double duration;
    public String description;
    public String repeatType;
    public double frequencyDif;
    public double phaseRight;
    public boolean amIsEnabledLeft;
    public double amFrequencyLeft;
    public double amAmplitudeLeft;
    public double amPhaseLeft;
    public String amWaveformTypeLeft;
    public boolean amIsEnabledRight;
    public double amFrequencyRight;
    public double amAmplitudeRight;
    public double amPhaseRight;
    public String amWaveformTypeRight;
    public String waveformType;
    public double fadeInTime;
    public double fadeOutTime;
    public double silenceGap;
    public int ping;

    /**
     * Arguments are copied one to one in the order the fields are declared. Many neighbouring
     * parameters are doubles, so two swapped values still compile and land in the wrong fields.
     */
    public FrequencyExample(double startFrequency, double endFrequency, double duration, String description,
            String repeatType, double frequencyDif, double phaseRight, boolean amIsEnabledLeft,
            double amFrequencyLeft, double amAmplitudeLeft, double amPhaseLeft, String amWaveformTypeLeft,
            boolean amIsEnabledRight, double amFrequencyRight, double amAmplitudeRight, double amPhaseRight,
            String amWaveformTypeRight, String waveformType, double fadeInTime, double fadeOutTime,
            double silenceGap, int ping) {
        this.startFrequency = startFrequency;
        this.endFrequency = endFrequency;
        this.duration = duration;
        this.description = description;
        this.repeatType = repeatType;
        this.frequencyDif = frequencyDif;
        this.phaseRight = phaseRight;
        this.amIsEnabledLeft = amIsEnabledLeft;
        this.amFrequencyLeft = amFrequencyLeft;
        this.amAmplitudeLeft = amAmplitudeLeft;
        this.amPhaseLeft = amPhaseLeft;
        this.amWaveformTypeLeft = amWaveformTypeLeft;
        this.amIsEnabledRight = amIsEnabledRight;
        this.amFrequencyRight = amFrequencyRight;
        this.amAmplitudeRight = amAmplitudeRight;
        this.amPhaseRight = amPhaseRight;
        this.amWaveformTypeRight = amWaveformTypeRight;
        this.waveformType = waveformType;
        this.fadeInTime = fadeInTime;
        this.fadeOutTime = fadeOutTime;
        this.silenceGap = silenceGap;
        this.ping = ping;
    }
}
