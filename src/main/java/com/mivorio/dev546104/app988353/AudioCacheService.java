/*
 * Keeps one audio cache map as the current one, runs downloads into it, and saves and loads it by
 * file name through helper services. Callers reach it two ways: by binding to it or by sending it
 * intents. Loader, saver, downloader and updater services report back through local broadcasts,
 * and four inner receivers apply those results to the shared state. That shared state is the
 * current map, the in-flight load and save names, the set of pending downloads and the foreground
 * count. A static registry maps file names to maps, so loaders, savers and later service instances
 * can hand maps over by name.
 */
package com.mivorio.dev546104.app988353;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheApi methods on it directly. Started intents are routed to the same methods by
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so maps registered here outlive a single service instance. It is created lazily by
     * putCache, and a name maps to at most one map at a time.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty when none; loadCache skips a second request for the
     * same name, and loader results for other names are treated as stale.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty when none; startSaver refuses to start a second save
     * for it, and saver results for any other name are ignored.
     */
    private String savingFilename;
    private long lastSavedTime;
    /**
     * Stamped by every item status change and by applied loads; isDirty compares it against
     * lastSavedTime.
     */
    private long lastActivityTime;
    /** When the save in flight started; a success makes it lastSavedTime, so later changes stay dirty. */
    private long savingTime;
    /**
     * Empty means no cache file has been chosen yet; setCurrentFilename treats that case by
     * merging instead of saving first.
     */
    private String currentFilename = "";
    /**
     * A name to load once the running save finishes, whichever way it ends; empty means nothing is
     * queued.
     */
    private String pendingFilename = "";
    /**
     * Number of downloads holding the foreground notification. Each start adds one, and each end
     * that releases a slot takes one off. Reaching zero saves and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Created on first add and set back to null whenever it empties, so a null set and an empty
     * one mean the same thing to isPendingDownload.
     */
    private Set<String> pendingDownloads;
    private StatusListener listener;

    /**
     * Capacity handed to every AudioCacheMap this service creates, both at startup and in
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind, so clients call the service's methods on
        // the same object the receivers update.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY_CACHE placeholder.
        if ((null == currentCache) || (currentCache == AudioCacheMap.EMPTY_CACHE)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here because the field initializer runs before
        // statusListener is assigned, so the map could not get it at construction.
        currentCache.statusListener = statusListener;
        // Each receiver is registered only once per instance. The null checks pair with onDestroy,
        // which unregisters each receiver and sets it back to null.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Registering the saver receiver also clears savingFilename, so no save is treated as
        // running when the service starts.
        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind, not onBind again, when a client binds after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save. The SAVED broadcast of that save therefore
        // never reaches this instance, and lastSavedTime is not updated by it.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved status changes go out through the saver under currentFilename, as long as no
        // save for that name is already running.
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listener fields are
        // cleared and no longer point back at this destroyed instance.
        if (null != currentCache) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action string selects one branch. Actions that match no branch are ignored, and the
        // service always returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the current file name. If both are
            // empty, saveCache and loadCache receive an empty name and do nothing.
            String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED false the save always starts. With it true, the save starts
            // only when a status change is newer than the last successful save.
            if (!intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.ONLY_IF_CHANGED", false)
                    || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != currentFilename) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD")) {
            // The extras are passed unchanged to download, which also applies the pending check
            // and the storage check.
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev546104.app988353.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, so each intent here comes from a caller.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Handles results from AudioCacheLoader, both for normal loads and for loads started by
     * mergeAndDelete; the MERGE_AND_DELETE extra tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                if ((null != filename) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeLoadedAndDelete returns false for the current file or when no map is
                        // registered under this name. In that case nothing is broadcast.
                        if (mergeLoadedAndDelete(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load is applied only if its file is still the current one. A
                        // result for another file stays in the registry, where switchCache finds
                        // it, and only ends that load.
                        // switchCache with merge set merges the items of the previous current map
                        // into the loaded one.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancellation is reported only for the load this service is still waiting on;
                // cancellations for other names are dropped.
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                if ((null != filename) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                // A merge load whose file is missing marks that name in preferences, so later
                // mergeAndDelete calls for it start no loader at all.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((null != filename) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                // Errors from merge loads are dropped without marking the name. A later
                // mergeAndDelete for the same name therefore tries the load again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((null != filename) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every branch acts only when the reported name is the save in flight. Every branch clears
     * savingFilename and then starts any load queued in pendingFilename, so a queued load waits
     * for the save to end in any way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFilename)) {
                    // Only a success moves lastSavedTime forward. A cancelled or failed save
                    // leaves isDirty true, so the next saveIfChanged tries again.
                    lastSavedTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((null != pendingFilename) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. These are downloads that finished for a cache file other
     * than the current one and were forwarded by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    String downloadedPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
                    // Autoplay for a download of another cache file runs here, once its item is
                    // recorded, rather than in the downloader receiver.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Only a download still tracked as pending gives back a foreground slot.
                    // FileDownloaderReceiver may already have removed the URI and released its
                    // slot, and then only the DOWNLOADED broadcast goes out.
                    if (isPendingDownload(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, downloadedPath);
                        --foregroundCount;
                        // The count is clamped at zero. For example, two tracked downloads give a
                        // count of two; the first result drops it to one and the service stays in
                        // the foreground; the second drops it to zero, saves any changes and
                        // removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, downloadedPath);
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item status changes on the current map, progress
     * notifications and foreground-slot releases.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A result belongs to the current cache when the AUDIO_CACHE_FILENAME extra equals
            // currentFilename. A result for another file is still applied here if the current map
            // already holds that URI.
            boolean current = false;
            String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.AUDIO_CACHE_FILENAME");
            if ((null != filename) && filename.equals(currentFilename)) {
                current = true;
            }
            if ("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    // currentCache is read without a null check here. The receivers are registered
                    // only between onCreate and onDestroy, the window in which the field is set.
                    if (current || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI as pending even when download did not start it, so the end
                        // of that download can release a slot. Adding a URI already in the set
                        // changes nothing.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Handle the download
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (current || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.TO_PATH");
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // For the current file the slot is always released. For another file it is
                        // released only if this service tracks the URI.
                        boolean releaseSlot = false;
                        if (!current) {
                            if (isPendingDownload(fromUri)) {
                                releaseSlot = true;
                            }
                        }
                        else {
                            releaseSlot = true;
                        }
                        // The URI leaves the pending set even when no slot is released. A later
                        // AudioCacheUpdater result for it then only broadcasts DOWNLOADED.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseSlot) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map held the URI, so the other cache
                    // file also records the download through AudioCacheUpdater.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.TO_PATH");
                        if ((null != filename) && (filename.length() > 0) &&
                                (null != fromUri) && (fromUri.length() > 0) &&
                                (null != toPath) && (toPath.length() > 0)) {
                            // The downloader's extras are copied over first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The cache name, key and path are then set
                            // explicitly, so they override any copied values.
                            Intent updaterIntent = new Intent("com.mivorio.dev546104.app988353.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev546104.app988353.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev546104.app988353.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (current || currentCache.isCached(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev546104.app988353.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app988353.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.TO_PATH");
                        String statusMessage = "";
                        if (null != toPath) {
                            // Keeps only the last path segment for the notification text. For
                            // example, "/music/a.mp3" gives "a.mp3" and "C:\x\b.mp3" gives
                            // "b.mp3". A path with no separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                statusMessage = toPath.substring(pos + 1);
                            }
                            else {
                                statusMessage = toPath;
                            }
                        }
                        // The shared builder is updated in place and posted under the same id as
                        // the foreground notification, so each progress update replaces the
                        // current one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(statusMessage)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev546104.app988353.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Handle the cancellation of a download
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    // Cancellation marks the item only if this service knows it, but
                    // releaseEndedDownload still runs and decides about the slot on its own.
                    if (current || currentCache.isCached(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    releaseEndedDownload(fromUri, current);
                }
            }
            else if ("com.mivorio.dev546104.app988353.FileDownloader.broadcast.ERROR".equals(action)) {
                // Handle the error from a download
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (current || currentCache.isCached(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on in the FILE extra, the slot
                        // that broadcastError fills with an empty string. Otherwise the generic
                        // error broadcast is used.
                        if ((null != errorMessage) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev546104.app988353.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    releaseEndedDownload(fromUri, current);
                }
            }

        }
    }

    /**
     * A cancelled or failed download gives up its pending entry and its foreground slot when it
     * belongs to the current cache or is a tracked download of another cache.
     */
    private void releaseEndedDownload(String fromUri, boolean current) {
        // If a result is for another file and the URI is not pending, nothing changes, so a
        // download this service never counted cannot lower foregroundCount.
        boolean releaseSlot = false;
        if (!current) {
            if (isPendingDownload(fromUri)) {
                releaseSlot = true;
            }
        }
        else {
            releaseSlot = true;
        }
        if (releaseSlot) {
            if (null != pendingDownloads) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * The set is created lazily, which keeps it null whenever no download is pending.
     */
    private void addPendingDownload(String fromUri) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // A null URI or a null set both count as not pending.
        return ((null != pendingDownloads) && (null != fromUri) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, because ConcurrentHashMap
     * cannot hold null values.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if ((null != filename) && (filename.length() > 0)) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry not yet created.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if ((null != filename) && (filename.length() > 0)) {
            if (null != cacheMaps) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * The flag is stored under "notfound_" plus the name, so "a.cache" uses the key
     * "notfound_a.cache". apply writes it to disk asynchronously, but the in-memory value is
     * visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Names never marked read as false, as do empty or null names.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * The current map is saved only under currentFilename. If no file name is set, startSaver
     * returns without doing anything.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private boolean isDirty() {
        // Times are milliseconds. For example, a change at 1500 after a save begun at 1000 leaves
        // the map dirty; a change stamped at exactly 1000 counts as saved, because the test is
        // strictly greater.
        return (lastActivityTime > lastSavedTime);
    }

    private void saveCache(String filename) {
        // Always saves the current map, whatever name it is saved under. A SAVE_CACHE intent with
        // another file name therefore writes the current map to that file.
        startSaver(filename, currentCache);
    }

    private void saveCurrentCacheNow() {
        // Registers the map under its own name before the save, so the outgoing map stays findable
        // in the registry after switchCache replaces it.
        putCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * One builder serves both the foreground notification and the progress updates, so the title,
     * icon and ongoing flag are set only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Must be paired with one slot release per download. The count is raised before
        // startForeground, so the release paths see every download that entered the foreground.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Declared above currentCache on purpose. Java runs field initializers in textual order, so
     * this listener already exists when the currentCache initializer passes it to the map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String absolutePath, boolean deleted) {
            if (deleted) {
                // Reports the outcome of a delete the map ran itself. Success sends DELETED with
                // the file name and path. Failure sends ERROR with a localized message that
                // includes the path.
                broadcastDeleted(filename, absolutePath);
            }
            else {
                broadcastErrorMessage(filename,
                        getString(R.string.unable_to_delete_file, absolutePath));
            }
        }
    };

    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private StatusListener statusListener = new StatusListener() {
        // Every status change stamps lastActivityTime, which makes the map dirty. It also sends a
        // STATUS_CHANGE broadcast and forwards the change to the optional listener.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (null != listener) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    public final void setCurrentFilename(String filename) {
        // A null name throws NullPointerException here, and an empty name is ignored.
        if (filename.length() > 0) {
            if (null != currentCache) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else {
                    // If another file is already current, its map is registered and a save is
                    // started before the switch. The switch then happens without a merge, so the
                    // two files' items stay apart.
                    if ((null != currentFilename) && (currentFilename.length() > 0)) {
                        saveCurrentCacheNow();
                    }
                    else {
                        // With no file named yet, the map built up so far is merged into the map
                        // for the new name, so those items are not lost.
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            // Also reached when currentCache is null, in which case there is nothing to save or
            // merge.
            switchCache(filename, false);
        }
    }

    /**
     * An unregistered name gets a fresh empty map, registered before its load is started. A
     * registered map is reused with this service's listeners rewired, and the old current map is
     * merged into it when merge is true.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        // The fresh map is registered and made current before the loader starts. When LOADED
        // arrives for this name, switchCache runs again with merge set and finds whatever map the
        // registry then holds.
        if (null == newCache) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            loadCache(filename);
        }
        else {
            // A registered map may come from a loader or from an earlier instance, so the
            // listeners are rewired to this service before the map becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge) {
                if ((null != currentCache) && (newCache != currentCache)) {
                    newCache.merge(currentCache);
                }
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    final void loadCache(String filename) {
        // A second request for a load already in flight is dropped, so repeated LOAD_CACHE intents
        // start only one loader.
        if ((null != filename) && (filename.length() > 0) &&
                !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Starting the load also clears a matching queued name, so the saver receivers do not
            // start it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Merges a loaded cache into the current one, then deletes its file and forgets it.
    boolean mergeLoadedAndDelete(String filename) {
        // The current file can never be merged into itself. An empty or null name returns false
        // without any side effects.
        if ((null == filename) || (filename.length() <= 0) ||
                (filename.equals(currentFilename))) {
            return false;
        }
        AudioCacheMap cacheToMerge = getCache(filename);
        if (null != cacheToMerge) {
            cacheToMerge.deleteListener = deleteListener;
            cacheToMerge.statusListener = statusListener;
            // The merge runs into the loaded map, which then replaces the current map and is
            // registered under currentFilename. The result is one map that holds both sets of
            // items.
            if (cacheToMerge != currentCache) {
                if (null != currentCache) {
                    cacheToMerge.merge(currentCache);
                }
            }
            currentCache = cacheToMerge;
            putCache(currentFilename, currentCache);
            // getFileStreamPath resolves the name inside the app's private files directory, and
            // the deletion runs asynchronously through FileDeleteTask. Its result is not used.
            File file = getFileStreamPath(filename);
            String pathname = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                })
                        .execute(pathname);
            }
            // Marking the name as not found makes later mergeAndDelete calls for it skip the
            // loader. The registry entry is then removed, so the name no longer resolves to the
            // merged map.
            markNotFound(this, filename);
            if ((null != filename) && (filename.length() > 0)) {
                if (null != cacheMaps) {
                    cacheMaps.remove(filename);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Does nothing for an empty name, a null map or a name whose save is still running. In the
        // last case the newer changes stay dirty and go out with a later save.
        if ((null == filename) || (filename.length() <= 0) ||
                (null == map)) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Only the name travels in the intent, so the map is registered under it first for the
        // saver to find.
        putCache(filename, map);
        saverIntent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time is recorded here and, once SAVED arrives, becomes lastSavedTime.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, which matches the
     * category this service's own filters require and lets the same action names serve both in and
     * out.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is set to an empty string, so receivers that read it get a string rather than
     * null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so receivers can rebuild it with
     * CacheItem.CacheState.valueOf.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A URI already pending returns true without taking another foreground slot. The service
     * enters the foreground only for a download it starts. An item already cached is played at
     * once when autoplay is asked. The method returns true when the item is already cached or a
     * download was started, and false otherwise.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if ((null != currentCache) && (null != fromUri) && (fromUri.length() > 0)) {
            // Passing overwrite skips this shortcut and starts a new download even when a cached
            // copy exists. The cached state is trusted only if the file is still on disk.
            if (!overwrite && currentCache.isCacheReady(fromUri)) {
                String pathname = currentCache.getCachedPath(fromUri);
                File file = new File(pathname);
                if (file.exists()) {
                    // Already cached
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, pathname);
                    if (autoplay && (null != autoplayIntent)) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ce) {
                        }
                    }
                    return true;
                }
            }
            // Without writable storage nothing is queued and the method falls through to return
            // false.
            if (StorageChecker.isStorageWritable()) {
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Create directory if not there already
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();

                // The item's path is set before the TO_PATH extra is built, so the downloader gets
                // the path as the map reports it after the update.
                String downloadPath = currentCache.getDownloadPath(fromUri);
                currentCache.setItemPath(fromUri, downloadPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", currentCache.getCachedPath(fromUri));
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", autoplay);
                // The cache name goes with the request and comes back in every FileDownloader
                // broadcast, which is how the receiver tells current-cache results from others.
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.OVERWRITE", false);
                // An HTML response is listed as unacceptable, so the downloader is given a way to
                // reject pages that are not audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev546104.app988353.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Start service in foreground
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground notification and its count are set up before the downloader
                // starts. The URI is marked pending right after, so a repeat request returns early
                // at the top of this method.
                startService(downloaderIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadDefault(String fromUri) {
        // Downloads without overwrite or autoplay, so an item already cached on disk is only
        // reported, not fetched again.
        return download(fromUri, false, false, null);
    }

    public final boolean deleteCache(String fromUri) {
        if ((null == currentCache) || (null == fromUri) || (fromUri.length() <= 0)) {
            return false;
        }
        // Returns true once a ready item is found, even when its deletion is still running; the
        // outcome arrives later as DELETED or an ERROR message.
        if (StorageChecker.isStorageWritable() && currentCache.isCacheReady(fromUri)) {
            String pathname = currentCache.getCachedPath(fromUri);
            if ((null != pathname) && (pathname.length() > 0)) {
                File file = new File(pathname);
                if (file.exists()) {
                    // The callback runs after the file operation and reads currentCache at that
                    // time, resetting the item's flag and status only if the file was actually
                    // removed.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setItemFlag(fromUri, false);
                                currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, pathname);
                            }
                            else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, pathname));
                            }
                        }
                    })
                    .execute(pathname);
                }
                else {
                    // If the file is already gone, the item is reset directly and no DELETED
                    // broadcast is sent.
                    currentCache.setItemFlag(fromUri, false);
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if ((null == currentCache) || (null == fromUri) || (fromUri.length() <= 0)) {
            return;
        }
        // Only queued or downloading items get a cancel request. The FileDownloader's CANCELLED
        // broadcast then sets the item's status and releases its slot.
        CacheItem.CacheState status = currentCache.getItemStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev546104.app988353.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.mivorio.dev546104.app988353.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Each AudioCacheApi read or update from here on forwards to the current map. When there is no
     * map, reads return an empty item, false or an empty string, and updates do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (null != currentCache) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key) {
        if (null != currentCache) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final boolean isCacheReady(String key) {
        if (null != currentCache) {
            return currentCache.isCacheReady(key);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String key) {
        if (null != currentCache) {
            return currentCache.getCachedPath(key);
        }
        return "";
    }

    @Override
    public final String getCacheFilePath(String key) {
        if (null != currentCache) {
            return currentCache.getCacheFilePath(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (null != currentCache) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final void setItemSize(String key, int sizeInBytes) {
        if (null != currentCache) {
            currentCache.setItemSize(key, sizeInBytes);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (null != currentCache) {
            currentCache.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int sizeInBytes, CacheItem.CacheState status) {
        if (null != currentCache) {
            currentCache.setItemSizeAndStatus(key, sizeInBytes, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (null != currentCache) {
            currentCache.setItemFlag(key, downloaded);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // A null name throws NullPointerException. A name that is empty, marked not found or
        // current starts no loader. The loader's reply comes back to AudioCacheLoaderReceiver with
        // MERGE_AND_DELETE set.
        if ((filename.length() > 0) && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev546104.app988353.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }
}
