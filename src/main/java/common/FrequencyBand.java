/*
 * Immutable pair of a band label and the frequency in Hz at which that band begins; the band's end
 * is not stored.
 */
package common;

/**
 * A named audio band that starts at startFrequency Hz; ToneActivity shows the label of the band
 * frequency 1 falls in.
 */
public final class FrequencyBand {

    public final String label;
    public final int startFrequency;

    public FrequencyBand(String label, int startFrequency) {
        this.label = label;
        this.startFrequency = startFrequency;
    }
}
