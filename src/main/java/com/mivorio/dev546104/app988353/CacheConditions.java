package com.mivorio.dev546104.app988353;

import android.os.Environment;

/**
 * The storage conditions the audio screens check before they trust cached files or download
 * more.
 */
final class CacheConditions {

    private CacheConditions() {
    }

    /**
     * True while external storage can be read: mounted, read-write or read-only.
     */
    static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True while a download can be written: external storage is mounted read-write.
     */
    static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
