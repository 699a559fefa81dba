/*
 * Turns a stream URL into listener statistics: doInBackground builds the 7.html address from the
 * stream's protocol, host and port, fetches the page, and parse splits its text into an
 * ItemResult, which onPostExecute hands to the Listener given at construction. Every failure on
 * the way ends in ItemResult.empty(), so the listener always receives a result and never an
 * exception: a bad URL, a non-200 status, a read error or a non-numeric field.
 */
package com.mivorio.dev546104.app988353;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast (v1) statistics from the server's 7.html page, given the
 * stream's URL. The page holds one line, "current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title", inside HTML tags; the song title may itself
 * hold commas. A page that cannot be fetched or read gives ItemResult.empty().
 */
final class ShoutcastMetadataTask extends MetadataTask<String, ItemResult> {

    interface Listener {
        void onMetadataReady(ItemResult result);
    }

    /**
     * Applied both to connecting and to each read, so a silent server ends the task after at most
     * 15 s per step.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // The stream's path and query are dropped. When the URL names no port, getPort gives
            // -1 and the new URL uses the protocol's default port.
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // The server sends the audio stream itself, not the page, to a client that does
                // not name itself a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ItemResult.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                // Runs after read has drained and closed the body, and also after the early return
                // for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ItemResult.empty();
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        listener.onMetadataReady(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static ItemResult parse(String page) {
        // Tags are stripped before splitting. The limit of 7 leaves every comma after the sixth in
        // fields[6], so "12,1,45,500,10,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ItemResult.empty();
        }
        try {
            return new ItemResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ItemResult.empty();
        }
    }
}
