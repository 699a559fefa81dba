/*
 * One callback that carries an item's key and its new cache state.
 */
package com.mivorio.dev546104.app988353;

/**
 * Told of every change of a cache item's state or downloaded flag.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
