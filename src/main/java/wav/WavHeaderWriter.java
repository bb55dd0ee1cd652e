/*
 * Fills a 44-byte little-endian buffer with the header fields in their fixed order and writes it
 * in one call, so all fields must be set before write.
 */
package wav;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header written in front of the PCM data by WaveFileWriter. All values are
 * little-endian.
 */
public final class WavHeaderWriter {
    public short audioFormat;
    public short numChannels;
    public int sampleRate;
    public short bitsPerSample;
    public int dataSize;

    public final void write(FileOutputStream out) throws IOException {
        // Bytes per sample frame: 2 channels of 16 bits give 2 * 16 / 8 = 4.
        int blockAlign = numChannels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII"));
        // chunk size: everything after this field, 36 header bytes plus the data
        header.putInt(36 + dataSize);
        header.put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII"));
        // Size of the PCM fmt chunk body that follows.
        header.putInt(16);
        header.putShort(audioFormat);
        header.putShort(numChannels);
        header.putInt(sampleRate);
        // Byte rate: at 44100 Hz with block align 4, this is 176400 bytes per second.
        header.putInt(sampleRate * blockAlign);
        header.putShort((short) blockAlign);
        header.putShort(bitsPerSample);
        header.put("data".getBytes("US-ASCII"));
        header.putInt(dataSize);
        out.write(header.array());
    }
}
