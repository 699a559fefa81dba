/*
 * Persists a registry map as JSON. onStartCommand puts the service in the foreground before
 * IntentService queues the intent, onHandleIntent looks the map up with
 * AudioCacheService.getCache, and writeCache serializes it with AudioCacheMap.toJson. Each outcome
 * is a local broadcast carrying FILENAME, so receivers can tell which file it concerns.
 * AudioCacheUpdater uses buildNotification for its own foreground notification.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService put in its registry under FILENAME to the cache file of
 * that name (at getFileStreamPath) and broadcasts SAVED; no map or a failed write gives ERROR, a
 * stop before writing CANCELLED. Started with startForegroundService, so each start goes to the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onCreate, and broadcast depends on it.
     */
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued, because a service started with
        // startForegroundService must call startForeground promptly or the system stops it. The
        // fixed id means repeated starts update one notification.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.status_saving_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Volatile because it is set here on the main thread and read on the worker thread in
        // onHandleIntent.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Without a map registered under this name there is nothing to write, so the result is
        // ERROR.
        if (null == map) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.ERROR", filename, getString(R.string.error_invalid_parameters));
            return;
        }
        // Checked once, before writing, so a stop that arrives during the write does not interrupt
        // it.
        if (cancelled) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.CANCELLED", filename, null);
            return;
        }
        try {
            // getFileStreamPath resolves the name in the app's private files directory, which is
            // where AudioCacheLoader reads it back.
            writeCache(getFileStreamPath(filename), map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.ERROR", filename, e.getMessage());
            return;
        }
        broadcast("com.mivorio.dev546104.app988353.AudioCacheSaver.broadcast.SAVED", filename, null);
    }

    static void writeCache(File file, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built in full, under the map's lock inside toJson, before the file is
        // opened. Because opening the stream truncates the file, a serialization failure leaves
        // the old file untouched.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            // Closed in finally even when write throws.
            out.close();
        }
    }

    /**
     * The foreground notification of the cache services, on AudioCacheService's channel.
     */
    static Notification buildNotification(android.content.Context context, int titleId) {
        // Posts on the audio_cache channel. Ongoing, alert-once and no timestamp keep one quiet
        // entry across repeated starts of either service.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Unlike AudioCacheLoader's broadcast, only FILENAME is taken from the request, not all of its
     * extras.
     */
    private void broadcast(String action, String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FILENAME", filename);
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
