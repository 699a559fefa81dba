/*
 * Streams an HTTP response body into a file. It checks the status and the MIME type before any
 * file is opened, reports the content length and the running byte count to a ProgressListener, and
 * stops when the listener asks to; the listener also chooses the read buffer size. Whatever
 * happens, the connection is disconnected and an unfinished file is deleted.
 */
package com.mivorio.dev546104.app988353;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener that can
 * cancel the download.
 */
final class DownloadUtils {

    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    private DownloadUtils() {
    }

    /**
     * Sends acceptHeader as the Accept header when given, and refuses a response whose MIME type is
     * one of unacceptableMimeTypes. A cancelled download, or one that breaks off, leaves no file.
     */
    static void download(String fromUri, File targetFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes: e.g. 204 / 100 is 2 and passes, while 304 gives 3 and throws with
            // the status line.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are dropped, e.g. "text/html;
                // charset=utf-8" compares as "text/html"; the comparison is case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            // -1 when the server sends no length, so listeners have to handle an unknown total.
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = targetFile.getParentFile();
            if (parent != null) {
                // mkdirs' result is ignored; if the directory still does not exist, opening the
                // FileOutputStream throws.
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // progress is the running total, e.g. reads of 4096 and 1000 bytes report 4096
                    // and then 5096.
                    if (listener.onProgress(progress)) {
                        break;
                    }
                }
                // Complete only when the end of the stream was reached; a cancel leaves read at
                // the last count and an exception skips this line, so both cases delete the file
                // below.
                complete = read == -1;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    targetFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
