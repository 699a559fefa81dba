/*
 * Runs MediaMetadataRetriever over a URL in doInBackground. It passes the tags, or null when the
 * retriever throws, to deliverTags along with the Listener given at construction.
 */
package com.mivorio.dev546104.app988353;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its URL.
 */
final class StreamMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends the request with no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released even after a failed setDataSource; a failure of release itself is swallowed
            // so it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
