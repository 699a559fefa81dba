/*
 * Holds the mutable record of one cached audio file; copy() gives a separate record with the same
 * four values, so a copy can be changed without changing the record it came from.
 */
package com.mivorio.dev546104.app988353;

/**
 * One record of an AudioCacheMap: the state of a cached audio file, whether its file is
 * downloaded, the file's name in the cache directory and its size.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new record starts in NONE, not downloaded, with an empty filename and a size of 0.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Set once the file has been downloaded, cleared when it is deleted or found missing.
     */
    public boolean downloaded;
    /**
     * The file's name in the cache directory, "" while no download path is set.
     */
    public String filename = "";
    public int size;

    /**
     * A record with no state, no file and no flag, for keys that are not in a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The filename String is shared between the copies, which makes no difference because Strings
     * cannot change.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filename = filename;
        item.size = size;
        return item;
    }
}
