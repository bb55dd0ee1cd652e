/*
 * Produces one coloured-noise sample per call from an unseeded Random. The constructor derives the
 * 64 filter coefficients from alpha and measures the filter's gain once. nextSample then runs each
 * Gaussian sample through the same recursive filter, keeps the last 64 outputs in a ring buffer
 * and applies the fixed scale.
 */
package app.noise;

import java.util.Random;

/**
 * Coloured noise whose power falls as 1/f^alpha: alpha 0 white, 1 pink, 2 brown. Gaussian white
 * noise is shaped by Kasdin's autoregressive 1/f^alpha filter; the poles are pulled slightly inside
 * the unit circle so brown noise stays bounded. Samples are scaled to an RMS of 0.25 and clipped to
 * -1..1.
 */
public final class NoiseGenerator {
    private static final int POLES = 64;
    private static final double LEAK = 0.999;
    private static final double RMS = 0.25;

    private final Random random = new Random();
    private final double[] coefficients = new double[POLES];
    private final double[] history = new double[POLES];
    private int position;
    private final double scale;

    public NoiseGenerator(double alpha) {
        double a = 1.0;
        double leak = 1.0;
        for (int k = 0; k < POLES; k++) {
            // Kasdin's recurrence a(k+1) = (k - alpha/2) a(k) / (k+1): alpha 1 gives -0.5, then
            // -0.125, before the leak factor. Alpha 0 makes every coefficient 0, so white noise
            // passes unchanged and the measured energy is exactly 1.
            a = (k - alpha / 2.0) * a / (k + 1);
            leak *= LEAK;
            coefficients[k] = a * leak;
        }
        // The filter's impulse response energy gives the output level of unit white noise.
        double[] response = new double[POLES];
        double energy = 0;
        int index = 0;
        for (int n = 0; n < 16384; n++) {
            double x = n == 0 ? 1.0 : 0.0;
            for (int k = 0; k < POLES; k++) {
                // Adding 2 * POLES keeps the ring index non-negative, since Java's % keeps the
                // sign of a negative operand.
                x -= coefficients[k] * response[(index - 1 - k + 2 * POLES) % POLES];
            }
            response[index] = x;
            index = (index + 1) % POLES;
            energy += x * x;
        }
        scale = RMS / Math.sqrt(energy);
    }

    /**
     * Returns the next sample, between -1 and 1.
     */
    public double nextSample() {
        double x = random.nextGaussian();
        for (int k = 0; k < POLES; k++) {
            x -= coefficients[k] * history[(position - 1 - k + 2 * POLES) % POLES];
        }
        history[position] = x;
        position = (position + 1) % POLES;
        double value = x * scale;
        if (value > 1.0) {
            return 1.0;
        }
        if (value < -1.0) {
            return -1.0;
        }
        return value;
    }
}
