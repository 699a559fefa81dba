/*
 * Declares the calls a bound client makes on the audio cache. They queue downloads, look up items
 * and their paths, and change an item's size, state or downloaded flag, all keyed by the audio
 * URI.
 */
package com.mivorio.dev546104.app988353;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadDefault(String fromUri);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isCacheReady(String key);

    String getCachedPath(String key);

    String getCacheFilePath(String key);

    String getCacheDirectory();

    void setItemSize(String key, int sizeInBytes);

    void setItemStatus(String key, CacheItem.CacheState status);

    /**
     * Sets both values in one call.
     */
    void setItemSizeAndStatus(String key, int sizeInBytes, CacheItem.CacheState status);

    void setItemFlag(String key, boolean downloaded);

    void mergeAndDelete(String filename);
}
