/*
 * Handles one request at a time on IntentService's worker thread. It reads the track, folder and
 * sound-type extras and writes the track into shared media storage. It registers the track in the
 * media store with the flag for its type and makes it that type's default. From Android 10 the
 * copy is written through the media store entry; on older versions a file is written and its path
 * registered. Either way a local broadcast reports the outcome: RINGTONE_SET, or ERROR on any
 * IOException or RuntimeException, both carrying RINGTONE_TYPE.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist's folder, or a URL) to the external storage folder of
 * its sound type and makes it the default ringtone, notification or alarm sound
 * (RINGTONE_TYPE, a RingtoneManager type). Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app988353.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM extra gives null, and the NullPointerException at item.title is
        // caught below and sent as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the phone ringtone is the type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only for its own type, so the entry is marked for exactly one of
            // the three uses.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store takes no file path: the entry is made in the
                // type's folder and the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
                // directoryOf picks the public folder of the type; the display name is the uri's
                // last path segment, so "bells/chime.mp3" becomes "chime.mp3".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    write(open(item, folder), getContentResolver().openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // A track that cannot be copied leaves no empty entry behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File file = copy(item, folder, type);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the media store table that matches where the file was
                // written.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // This changes a system setting; a SecurityException here is a RuntimeException, so it
            // also ends as an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent on success and failure alike; a local broadcast reaches only receivers registered
        // in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String directoryOf(int type) {
        // Any type other than notification or alarm, including combined type values, goes to the
        // ringtones folder.
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        File target = new File(Environment.getExternalStoragePublicDirectory(directoryOf(type)),
                Uri.parse(item.uri).getLastPathSegment());
        // Creates the public folder if it is missing; if that fails, the FileOutputStream below
        // throws instead.
        target.getParentFile().mkdirs();
        write(open(item, folder), new FileOutputStream(target));
        return target;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from the playlist's folder, so folder "audio" and uri "song.mp3"
            // open "audio/song.mp3"; a null or empty folder reads from the assets root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Any track that is not an asset is opened as a URL and read from the network.
        return new URL(item.uri).openStream();
    }

    private static void write(InputStream in, OutputStream target) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, the output
        // first.
        try (InputStream source = in; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
