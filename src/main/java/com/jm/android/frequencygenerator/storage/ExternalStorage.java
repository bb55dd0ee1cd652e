/*
 * Compares the current external storage state with MEDIA_MOUNTED, so a read-only or absent medium
 * returns false.
 */
package com.jm.android.frequencygenerator.storage;

import android.os.Environment;

/**
 * Tells whether the shared external storage is mounted for writing.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
