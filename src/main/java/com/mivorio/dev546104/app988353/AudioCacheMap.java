/*
 * Keeps CacheItems in an insertion-ordered LinkedHashMap guarded by the map's own monitor. Every
 * public read and write is synchronized, and the private obtain and put expect that lock to be
 * held. Each setter creates a missing item through obtain, so setting anything on a new key adds
 * it and may evict the oldest entry through put, which starts a FileDeleteTask for that entry's
 * file. toJson and fromJson convert the map to and from the JSON that the cache services store.
 */
package com.mivorio.dev546104.app988353;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the audio URI), in the order they were added. The files
 * themselves live in one cache directory on external storage. A map holds at most size items: an
 * item added beyond that drops the oldest one, whose file is deleted and the result reported to
 * deleteListener. Changes of an item's state or downloaded flag are reported to statusListener.
 * Items may be read and set from the main thread and from background tasks alike.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting an evicted item's file. deleteFile passes the item's key as the
     * first argument.
     */
    public interface DeleteListener {
        void onDeleteResult(String filename, String absolutePath, boolean deleted);
    }

    /**
     * A shared map that stands for "no cache"; it is never written to.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Relative to the external storage root, so every map resolves its files inside this one
     * directory.
     */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev546104.app988353/files/audio_cache";

    /**
     * Capacity enforced by put. With 0, as in EMPTY_CACHE, put empties the map before each new
     * key, so the map still keeps the single newest item.
     */
    private final int size;
    /**
     * Iteration order is insertion order, which put uses to find the oldest item. Replacing an
     * existing key keeps its position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Read into a local by notifyStatus before the null check, so the check and the call see the
     * same listener.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory, the same for every map.
     */
    public final String getDirectory() {
        // Built again on each call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * Where a download of fromUri goes: the URL's file name in the cache directory, prefixed with
     * the URI's hash so that equal names from different URLs stay apart.
     */
    public final String getDownloadPath(String fromUri) {
        // Integer.toHexString treats a negative hash as unsigned, so the prefix never has a sign.
        // For example, a hash of -1 gives ffffffff_ followed by the guessed file name.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The path of a file named filename in the cache directory, "" for no name.
     */
    public final String getCacheFilePath(String filename) {
        if ((null == filename) || (filename.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * The path of the item's file when key is an item with a download path; otherwise key is taken
     * as a file name in the cache directory (as callers pass an item's filename).
     */
    public final synchronized String getCachedPath(String key) {
        CacheItem item = (null != key) ? items.get(key) : null;
        // An item whose filename is still empty falls through, and its key is then used as the
        // file name.
        if ((null != item) && (item.filename.length() > 0)) {
            return getCacheFilePath(item.filename);
        }
        return getCacheFilePath(key);
    }

    public final synchronized boolean isCached(String key) {
        // True for any known key, whatever its state. A finished download is checked with
        // isCacheReady.
        return (null != key) && items.containsKey(key);
    }

    /**
     * True when the item's file has been downloaded.
     */
    public final synchronized boolean isCacheReady(String key) {
        CacheItem item = (null != key) ? items.get(key) : null;
        return (null != item) && item.downloaded;
    }

    /**
     * A copy of the item as it is now, or an empty item for an unknown key.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = (null != key) ? items.get(key) : null;
        return (null != item) ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = (null != key) ? items.get(key) : null;
        // An unknown key reads as NONE and, unlike in the setters, is not added.
        return (null != item) ? item.state : CacheItem.CacheState.NONE;
    }

    public final synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        // obtain adds a missing key, so setting a status on an unknown key creates the item and
        // may evict the oldest one. Null or empty keys are ignored.
        CacheItem item = obtain(key);
        // Listeners hear only real changes, so setting the same state twice notifies once.
        if ((null != item) && (item.state != status)) {
            item.state = status;
            // The listener is called while this map's lock is held.
            notifyStatus(key, item);
        }
    }

    public final synchronized void setItemFlag(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        // When only the flag changes, the listener still receives the item's current state, not
        // the flag.
        if ((null != item) && (item.downloaded != downloaded)) {
            item.downloaded = downloaded;
            notifyStatus(key, item);
        }
    }

    public final synchronized void setItemSize(String key, int sizeInBytes) {
        CacheItem item = obtain(key);
        if (null != item) {
            // The size is stored without notifying any listener.
            item.size = sizeInBytes;
        }
    }

    public final synchronized void setItemSizeAndStatus(String key, int sizeInBytes, CacheItem.CacheState status) {
        // Size is set before status, so a listener told of the new status already finds the new
        // size on the item.
        setItemSize(key, sizeInBytes);
        setItemStatus(key, status);
    }

    /**
     * Keeps the name of pathname, a file in the cache directory, as the item's file.
     */
    public final synchronized void setItemPath(String key, String pathname) {
        CacheItem item = obtain(key);
        if ((null != item) && (null != pathname)) {
            // Only the last name segment is kept. For example, /a/b/abc_track.mp3 stores
            // abc_track.mp3, which getCachedPath joins back onto the cache directory.
            item.filename = new File(pathname).getName();
        }
    }

    /**
     * Copies every item of other into this map; an item of the same key is replaced.
     */
    public final void merge(AudioCacheMap other) {
        // Items are copied under other's lock and inserted under this map's lock afterwards, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // A key already present is replaced in place, while each new key may evict this
                // map's oldest items once size is reached.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Entries are written in insertion order and fromJson adds them back in that order, so the
     * oldest item stays first after a round trip.
     */
    final synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            // Stored by enum name and read back with valueOf, so renaming a CacheState constant
            // makes files already written fail to load.
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("filename", item.filename);
            object.put("size", item.size);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    /**
     * The map written by toJson, with no listeners.
     */
    static AudioCacheMap fromJson(JSONObject json, int size) throws JSONException {
        // The new map has no listeners, so nothing is reported while items are added here.
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = json.getJSONArray("items");
        // A missing field makes getString, getBoolean or getInt throw JSONException, and an
        // unknown state makes valueOf throw IllegalArgumentException. Either one aborts the whole
        // load.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            item.filename = object.getString("filename");
            item.size = object.getInt("size");
            map.put(object.getString("key"), item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        // Null or empty keys are never stored, and a setter that gets null here does nothing.
        if ((null == key) || (key.length() == 0)) {
            return null;
        }
        CacheItem item = items.get(key);
        // A new key enters through put, so creating it can evict the oldest entry.
        if (null == item) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * A new key beyond size drops the oldest items first, deleting their files.
     */
    private void put(String key, CacheItem item) {
        // Replacing an existing key never evicts, because only a new key needs room.
        if (!items.containsKey(key)) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Removes from the front until there is room. With size 3 and three items, adding a
            // fourth removes the first and leaves three. hasNext ends the loop on an empty map,
            // which a size of 0 reaches.
            while ((items.size() >= size) && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                // The entry is already out of the map when its file deletion starts, and the
                // deletion runs on a FileDeleteTask.
                deleteFile(eldest.getKey(), eldest.getValue());
            }
        }
        items.put(key, item);
    }

    private void deleteFile(final String key, CacheItem item) {
        // An item never given a file has nothing to delete and produces no report.
        if (item.filename.length() == 0) {
            return;
        }
        final String pathname = getCacheFilePath(item.filename);
        // A file that is already gone is skipped, so the listener hears only about deletions that
        // were attempted.
        if (new File(pathname).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // deleteListener is read when the result arrives, not when the deletion
                    // starts, so the listener set at that moment receives it.
                    DeleteListener listener = deleteListener;
                    if (null != listener) {
                        listener.onDeleteResult(key, pathname, deleted);
                    }
                }
            })
                    .execute(pathname);
        }
    }

    private void notifyStatus(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
