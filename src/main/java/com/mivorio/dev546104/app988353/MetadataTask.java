/*
 * readTags and deliverTags agree on one order, title, album, artist and year, so an array from the
 * first can be passed straight to the second.
 */
package com.mivorio.dev546104.app988353;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup an audio screen starts when it shows its progress dialog and cancels when
 * the dialog or the screen goes: the tags of an asset or remote file (AssetMetadataTask,
 * StreamMetadataTask) or a live stream's statistics (ShoutcastMetadataTask). The result reaches
 * the listener on the main thread, and never once the task is cancelled.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a file's title, album, artist and year tags: null for a tag the file lacks, and
     * all null when the file cannot be read.
     */
    interface Listener {
        void onMetadataReady(String title, String album, String artist, String year);
    }

    /**
     * The title, album, artist and year tags of the retriever's file, in that order.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, and that null is passed on
        // unchanged.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Hands tags from readTags, or null for an unreadable file, to the listener.
     */
    static void deliverTags(Listener listener, String[] tags) {
        if (tags == null) {
            // A null array becomes four nulls, so an unreadable file still produces exactly one
            // listener call.
            tags = new String[4];
        }
        // An array shorter than four entries throws ArrayIndexOutOfBoundsException here.
        listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
