/*
 * Both checks read Environment's external storage state afresh on every call, so a mount or
 * removal shows on the next check. A read-only mount passes isStorageAvailable but fails
 * isStorageWritable.
 */
package com.mivorio.dev546104.app988353;

import android.os.Environment;

/**
 * The checks that gate the audio cache's file work. The cached files live on external storage
 * (AudioCacheMap.getDirectory): isStorageAvailable gates checks whether a cached file exists, and
 * isStorageWritable gates downloads into the cache and deletions from it, which both write.
 */
public final class StorageChecker {

    /**
     * The private constructor keeps this holder of static checks from being instantiated.
     */
    private StorageChecker() {
    }

    /**
     * True when external storage can be read: mounted, read-write or read-only.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when external storage can be written: mounted read-write.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
