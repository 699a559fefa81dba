/*
 * Handles one action on IntentService's worker thread. It checks three extras, takes the map from
 * the registry, the file or a new empty map, marks the item downloaded through three setters, and
 * writes the whole map back with AudioCacheSaver.writeCache. A registry map is changed in place,
 * so holders of that map see the change even when the later write fails. It reuses
 * AudioCacheLoader's broadcast helper and AudioCacheSaver's notification builder.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file that is not AudioCacheService's current one:
 * the item KEY of cache file AUDIO_CACHE_FILENAME gets the file PATH, its downloaded flag and the
 * DOWNLOADED state, and the file is written back. The map is taken from AudioCacheService's
 * registry when it holds that name, else read from the file (or started empty). Results are SAVED,
 * ERROR or CANCELLED (a stop before writing), carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so each start goes to the foreground at
 * once.
 */
public class AudioCacheUpdater extends IntentService {

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground on every start, including intents that are later dropped for
        // carrying another action.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this, R.string.status_updating_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Volatile because the worker thread reads it before writing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast, so its sender gets no reply.
        if (!"com.mivorio.dev546104.app988353.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.PATH");
        // All three extras must be non-empty, otherwise ERROR is sent before any file is touched.
        if ((null == filename) || (filename.length() == 0) || (null == key) || (key.length() == 0) ||
                (null == path) || (path.length() == 0)) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.ERROR", intent, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) {
                // A map read or created here is never put into the registry, so it exists only for
                // this write.
                map = file.exists() ? AudioCacheLoader.readCache(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path comes first, then the flag, then the state. Each setter creates the item if
            // the key is new, and the flag and state changes notify the map's statusListener when
            // one is set.
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the change in memory and before writing, so a cancelled run leaves the
            // file as it was.
            if (cancelled) {
                broadcast("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.CANCELLED", intent, null);
                return;
            }
            AudioCacheSaver.writeCache(file, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.ERROR", intent, e.getMessage());
            return;
        }
        broadcast("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.SAVED", intent, null);
    }

    private void broadcast(String action, Intent originalIntent, String errorMessage) {
        AudioCacheLoader.broadcast(broadcastManager, action, originalIntent, errorMessage);
    }
}
