/*
 * Handles requests one at a time on IntentService's worker thread. onHandleIntent checks FILENAME,
 * parses the file with readCache, and publishes the map with AudioCacheService.putCache only after
 * a full read and only if the service was not stopped, then sends the result. The cancelled flag
 * is set on the main thread in onDestroy and read on the worker, hence volatile. AudioCacheUpdater
 * reuses the static readCache and broadcast.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (at getFileStreamPath) into an AudioCacheMap, hands the map over
 * through AudioCacheService's registry under that name and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, a stop while reading CANCELLED. Every result carries
 * the request's extras, so FILENAME and MERGE_AND_DELETE go back to the caller.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Obtained in onCreate, so both broadcast methods rely on the service having been created.
     */
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FILENAME");
        // A missing or empty FILENAME gives ERROR with the invalid-parameters text before any file
        // is touched.
        if ((null == filename) || (filename.length() == 0)) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.ERROR", intent, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent, null);
            return;
        }
        AudioCacheMap map;
        try {
            map = readCache(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.ERROR", intent, e.getMessage());
            return;
        }
        // Checked after the read, so a stop during reading throws the parsed map away instead of
        // publishing it.
        if (cancelled) {
            broadcast("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.CANCELLED", intent, null);
            return;
        }
        // The map goes into the registry before LOADED is sent, so a receiver of LOADED can find
        // it under FILENAME.
        AudioCacheService.putCache(filename, map);
        broadcast("com.mivorio.dev546104.app988353.AudioCacheLoader.broadcast.LOADED", intent, null);
    }

    /**
     * The map AudioCacheSaver.writeCache wrote to file.
     */
    static AudioCacheMap readCache(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole file into memory in 8 KB chunks. read returns -1 at the end of the
            // stream, and each write copies only the bytes that were actually read.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8 to match writeCache. The map gets AudioCacheService's default size,
            // and put drops the oldest entries, so with a size of 2 and three items in the file
            // the first item is dropped.
            return AudioCacheMap.fromJson(new JSONObject(out.toString("UTF-8")), AudioCacheService.getDefaultCacheSize());
        } finally {
            // Closed in finally, so the stream is released even when reading or parsing throws.
            in.close();
        }
    }

    private void broadcast(String action, Intent originalIntent, String errorMessage) {
        broadcast(broadcastManager, action, originalIntent, errorMessage);
    }

    /**
     * Sends a result: the request's extras, with ERROR_MESSAGE when one is given.
     */
    static void broadcast(LocalBroadcastManager broadcastManager, String action, Intent originalIntent, String errorMessage) {
        // A fresh intent copies all of the request's extras, so a receiver can match the result to
        // its request.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
