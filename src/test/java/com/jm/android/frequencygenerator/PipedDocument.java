/*
 * Creates a uniquely named FIFO with mkfifo and returns its file Uri while a daemon thread writes
 * the bytes into it in two timed halves.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

/** A document that its provider streams: a named pipe that gets half of the bytes at once and the rest a moment later. */
final class PipedDocument {
    static Uri of(byte[] bytes) throws Exception {
        File pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "piped-" + System.nanoTime());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so the writes run on their
        // own thread.
        Thread provider = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                Thread.sleep(300);
                // Writes the remainder, so an odd length such as 5 goes out as 2 then 3 bytes.
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            } catch (Exception e) {
                // the reader closed its end early
            }
        });
        provider.setDaemon(true);
        provider.start();
        return Uri.fromFile(pipe);
    }
}
