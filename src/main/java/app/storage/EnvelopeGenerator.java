/*
 * Steps an ADSR envelope one sample per call to nextLevel, keeping its progress in public fields
 * that the screen, its loop and the service read and write directly. The *Samples fields are the
 * requested stage lengths. loadCycle copies them into the *Len fields and cycleLength, so edits
 * made mid-cycle apply from the next cycle on.
 */
package app.storage;

/**
 * ADSR envelope state shared by the multi-tone screen (which sets it from its sliders), its
 * synthesis loop and the multi-tone service (which sets it from its intents). Stage lengths are in samples; one cycle is attack,
 * decay, sustain, release and silence, and it starts again while repeatInterval is positive.
 */
public final class EnvelopeGenerator {
    public boolean enabled;
    public int sampleRate;
    /** Attack slider position in milliseconds, as shown. */
    public int attackTime;
    public int attackSamples;
    public int decaySamples;
    public int sustainSamples;
    public int releaseSamples;
    public int silenceSamples;
    public double sustainLevel = 1.0;
    /** Current level, 0 to 1. */
    public double level;
    /** Length of the running cycle in samples; 0 until the first cycle starts. */
    public double cycleLength;
    public int attackLen;
    public int decayLen;
    public int sustainLen;
    public int releaseLen;
    /** Sample position inside the running cycle. */
    public double position;
    /** Positive: the cycle repeats. */
    public double repeatInterval = 1.0;

    /**
     * Level of the next sample, moving one sample on, the same way MultiToneRunnable steps the
     * envelope: linear attack to 1, decay to sustainLevel, sustain, linear release to 0, silence.
     * The stage lengths are taken at the start of each cycle.
     */
    public double nextLevel() {
        if (cycleLength == 0.0) loadCycle();
        double pos = position;
        // A stage of length 0 fails its comparison, so its division never runs. With attack 2,
        // decay 2, sustain 1, release 2, silence 1 and sustainLevel 0.5, the eight levels are 0,
        // 0.5, 1, 0.75, 0.5, 0.5, 0.25 and 0.
        if (pos < attackLen) {
            level = pos / attackLen;
        } else if (pos < attackLen + decayLen) {
            level = 1.0 - (1.0 - sustainLevel) * (pos - attackLen) / decayLen;
        } else if (pos < attackLen + decayLen + sustainLen) {
            level = sustainLevel;
        } else if (pos < attackLen + decayLen + sustainLen + releaseLen) {
            level = sustainLevel - (pos - attackLen - decayLen - sustainLen) * sustainLevel / releaseLen;
        } else {
            level = 0.0;
        }
        position++;
        // position and cycleLength hold whole numbers as doubles, so the equality test is exact.
        // If every stage is 0, cycleLength stays 0, loadCycle runs on each call and the cycle
        // never wraps.
        if (position == cycleLength) {
            loadCycle();
            position = 0.0;
            enabled = repeatInterval > 0.0;
        }
        return level;
    }

    private void loadCycle() {
        cycleLength = attackSamples + decaySamples + sustainSamples + releaseSamples + silenceSamples;
        attackLen = attackSamples;
        decayLen = decaySamples;
        sustainLen = sustainSamples;
        releaseLen = releaseSamples;
    }
}
