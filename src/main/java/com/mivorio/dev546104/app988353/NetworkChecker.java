package com.mivorio.dev546104.app988353;

import android.os.Environment;

/**
 * The checks that gate the audio cache's file work. The cached files live on external storage
 * (AudioCacheMap.getDirectory), so what the callers ask before touching them is the state of that
 * storage, not of the network: isStorageAvailable gates checks whether a cached file exists, and
 * isOnline gates downloads into the cache and deletions from it, which both write.
 */
public final class NetworkChecker {

    private NetworkChecker() {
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
    public static boolean isOnline() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
