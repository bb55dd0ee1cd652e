package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jm.android.frequencygenerator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wav.WavHeaderWriter;

/**
 * Utility class for writing a WAV file. It performs the operation in two steps. First it will
 * create a temporary file with the raw pcm data. Once the file is completed it will create the wav
 * file with headers. That is because the header needs the file size which is not obvious until the
 * file is created.
 * <p/>
 * usage example:
 * WaveFileWriter writer = new WaveFileWriter(outputUri, (short) 2, 48000, context);
 * writer.writeSamples(shortArray);
 * writer.close();
 */
public final class WaveFileWriter {
    public Uri outputUri;
    public short channelCount;
    public int sampleRate;
    /**
     * Counts 16-bit values across all channels, not frames. One second of stereo at 48000 Hz gives
     * 96000.
     */
    public int sampleCount;
    public FileOutputStream tempStream;
    public File tempDir;
    public Context context;

    public String errorMessage = "";
    public boolean hasError = false;

    /**
     * If the temp file cannot be opened, tempStream stays null and only hasError and errorMessage
     * record it. Later calls catch the resulting NullPointerException, so callers check hasError
     * after close.
     */
    public WaveFileWriter(Uri outputUri, short channelCount, int sampleRate, Context context) {
        this.outputUri = outputUri;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.context = context;

        this.tempDir = context.getExternalFilesDir(null);

        try {
            // Every writer uses this same name in the app's external files directory, so only one
            // writer may be active at a time.
            File tempFile = new File(tempDir, "ToneGeneratorWave.tmp");
            tempStream = new FileOutputStream(tempFile);
        } catch (Exception e) {
            hasError = true;
            errorMessage = context.getResources().getString(R.string.errorCreatingTheFile, e.getMessage());
        }
    }

    public WaveFileWriter() {

    }

    /**
     * Write a array of 16 bit pcm values into the temporary file.
     * Note: if there are 2 channels, both channels should be included in the same array, being
     * careful to place each channel correctly.
     *
     * @param data the array of shorts containing pcm values.
     */
    public void writeSamples(short[] data) {
        try {
            sampleCount += data.length;
            byte[] rawdata = new byte[data.length * 2];
            int bytes = 0;
            for (int i = 0; i < data.length; i++) {
                short val = data[i];
                // Little-endian, low byte first as WAV expects: 0x1234 is stored as 0x34, 0x12.
                rawdata[bytes++] = (byte) (val & 0xff);
                rawdata[bytes++] = (byte) ((val >> 8) & 0xff);
            }
            tempStream.write(rawdata, 0, bytes);
        } catch (OutOfMemoryError | IOException | NullPointerException e) {
            hasError = true;
            errorMessage = context.getResources().getString(R.string.errorWritingFile, e.getMessage());
        }
    }

    /**
     * Closes the temporary file and copies it into the output wav file.
     */
    public void close() {
        try {
            // The temp file is finished before it is read back into the output.
            tempStream.close();
            copyTempToOutput();
        } catch (NullPointerException | IOException e) {
            hasError = true;
            errorMessage = context.getResources().getString(R.string.errorClosingTheFile, e.getMessage());
        }
    }

    /**
     * Utility method to get the file created from the temp pcm data.
     */
    public void copyTempToOutput() {
        byte[] buffer = new byte[1024];
        FileInputStream in = null;
        ParcelFileDescriptor pfd = null;
        FileOutputStream out = null;
        try {
            File tempFile = new File(tempDir, "ToneGeneratorWave.tmp");
            in = new FileInputStream(tempFile);
            pfd = context.getContentResolver().openFileDescriptor(outputUri, "w");
            out = new FileOutputStream(pfd.getFileDescriptor());

            WavHeaderWriter header = new WavHeaderWriter();
            // 1 = uncompressed PCM
            header.audioFormat = 1;
            header.numChannels = channelCount;
            header.sampleRate = sampleRate;
            header.bitsPerSample = 16;
            // 16 bit samples, two bytes each
            header.dataSize = sampleCount * 2;

            // The header is written before any data, which is why the size must be known before
            // copying. For example, 96000 values give a dataSize of 192000 bytes.
            header.write(out);
            while (true) {
                int nread = in.read(buffer);
                if (nread == -1) {
                    break;
                }
                out.write(buffer, 0, nread);
            }
            in.close();
            // The temp file is removed only after a full copy. After any error it stays on disk.
            tempFile.delete();
            out.close();
        } catch (Exception e) {
            hasError = true;
            errorMessage = context.getResources().getString(R.string.errorCopyFromTempFile, e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (pfd != null) pfd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
