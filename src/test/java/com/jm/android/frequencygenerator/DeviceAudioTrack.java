/*
 * Robolectric shadow that lets tests fix the AudioTrack output rate and turns every 16-bit write
 * into a byte write, so the audio data listeners see all written samples whichever write method
 * the app uses.
 */
package com.jm.android.frequencygenerator;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output: a native rate of 48 kHz unless a test sets another, and 16-bit writes handed on
 * to the ShadowAudioTrack listeners like byte writes.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    static final int DEFAULT_SAMPLE_RATE = 48000;

    /** The rate the device reports; a test that sets another puts the default back when it ends. */
    static volatile int sampleRate = DEFAULT_SAMPLE_RATE;

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return sampleRate;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        // Two bytes per sample, little-endian as 16-bit PCM is laid out, so 1024 shorts fill a
        // 2048-byte buffer.
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        // The byte count from the byte write is halved back into shorts, so 2048 bytes written
        // reports 1024.
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
    }
}
