/*
 * Runs a MetadataTask that points a MediaMetadataRetriever at one asset's byte range and reads its
 * tags with readTags. It always releases the retriever and closes the descriptor, then passes the
 * tags, or null after a failure, to the listener through deliverTags.
 */
package com.mivorio.dev546104.app988353;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets, given its open descriptor, and closes
 * the descriptor.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and the start offset and length given below limit
        // reading to this asset's range within the descriptor's file.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close are guarded one by one, so a failure in the first still lets the
            // second run.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
