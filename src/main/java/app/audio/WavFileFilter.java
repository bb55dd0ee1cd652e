/*
 * Accepts only files whose path ends in ".wav". The match is case-sensitive, so ".WAV" is
 * rejected.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

public final class WavFileFilter implements FileFilter {

    @Override
    public final boolean accept(File pathname) {
        String extension = ".wav";
        return pathname.getPath().endsWith(extension);
    }
}
