/*
 * Gathers the PCM written to Robolectric's shadow AudioTrack so tests can inspect generated sound.
 * Each write is decoded as little-endian 16-bit samples into a growing array; samples and frames
 * return copies, and crossings counts sign changes in one channel. A test waits on the latch until
 * enough samples have arrived, and every access is synchronized because writing and reading may
 * happen on different threads.
 */
package com.jm.android.frequencygenerator;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowAudioTrack;

/** Keeps every 16-bit sample written to any AudioTrack, in order; the latch opens once enough are in. */
final class SampleRecorder implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Counted down once; later countDown calls have no effect, so waiters are released on the
     * first write that reaches the target.
     */
    final CountDownLatch enough = new CountDownLatch(1);
    private final int wanted;
    private short[] samples = new short[8192];
    private int size;

    SampleRecorder() {
        // With Integer.MAX_VALUE as the target, the latch in practice never opens.
        this(Integer.MAX_VALUE);
    }

    /** Opens {@link #enough} once {@code wanted} samples (all channels counted) are in. */
    SampleRecorder(int wanted) {
        this.wanted = wanted;
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // A trailing odd byte is dropped: a 5-byte write yields 2 samples.
        while (b.remaining() >= 2) {
            // Capacity doubles when full, 8192 to 16384, so writes of any size fit.
            if (size == samples.length) samples = Arrays.copyOf(samples, 2 * size);
            samples[size++] = b.getShort();
        }
        if (size >= wanted) {
            enough.countDown();
        }
    }

    /** The samples so far, channels interleaved. */
    synchronized short[] samples() {
        return Arrays.copyOf(samples, size);
    }

    /** The stereo frames so far, each {left, right}. */
    synchronized List<short[]> frames() {
        List<short[]> frames = new ArrayList<>();
        // Stops at i + 1 < size, so an unpaired last sample is left out: 5 samples give 2 frames.
        for (int i = 0; i + 1 < size; i += 2) frames.add(new short[]{samples[i], samples[i + 1]});
        return frames;
    }

    /** Sign changes of one channel of interleaved samples, between neighbouring frames in [from, to). */
    static int crossings(short[] samples, int channels, int channel, int from, int to) {
        int n = 0;
        // Frame i's sample sits at i * channels + channel; for stereo channel 1, frame 3 is index
        // 7. Zero counts as non-negative, and frames 0 to 3 compare the pairs 0-1 and 1-2.
        for (int i = from + 1; i < to; i++) {
            if ((samples[(i - 1) * channels + channel] < 0) != (samples[i * channels + channel] < 0)) n++;
        }
        return n;
    }
}
