/*
 * Static helpers that shape 16-bit sample buffers in place and turn a volume percentage into
 * decibels.
 */
package app.util;

import java.util.Arrays;

/**
 * Helpers for 16-bit sample buffers and volume values.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Ramps the span samples that end at end linearly down to silence, e.g. end and span both
     * equal to the buffer length fade the whole buffer.
     */
    public static void fadeOut(short[] buffer, int end, int span) {
        int start = end - span;
        for (int i = start; i < end; i++) {
            // The factor runs from 1 down to 1/span: end 4 and span 4 scale the samples by 1,
            // 0.75, 0.5 and 0.25. The cast truncates toward zero, and start must not be negative.
            buffer[i] = (short) (buffer[i] * (double) (end - i) / (double) span);
        }
    }

    /**
     * Fills buffer[from..to) with silence.
     */
    public static void clearRange(short[] buffer, int from, int to) {
        Arrays.fill(buffer, from, to, (short) 0);
    }

    /**
     * Converts a volume in percent to decibels, e.g. 100 gives 0 dB and 50 gives about -6 dB.
     */
    public static double toDecibels(float percent) {
        return 20.0 * Math.log10(percent / 100.0);
    }
}
