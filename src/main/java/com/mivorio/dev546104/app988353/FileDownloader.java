/*
 * Downloads one URL to a file for each queued start intent on the IntentService worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that
 * carry the request's extras. onHandleIntent reads a request, checks it against held cancels and
 * hands it to downloadFile, which resolves the target path, holds a Wi-Fi lock and streams through
 * DownloadUtils with a DownloadProgress listener. Cancel intents are first seen by onStartCommand
 * on the main thread, which flags the current download when the cancel names it by URI and
 * timestamp, or else keeps the cancel for later requests.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any request is handled, and used by every broadcast.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can flag it from the
     * main thread; it still holds that listener after the download ends.
     */
    DownloadProgress progressListener;
    /**
     * Written on the worker thread and read by onStartCommand on the main thread; cancelled is
     * checked before and after each download.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancel requests that named no running download, kept until their own turn in the queue so
    // that a request waiting ahead of them is skipped when it comes up.
    private final List<Intent> waitingCancels = new CopyOnWriteArrayList<>();

    /**
     * Listener for one request that turns DownloadUtils callbacks into PROGRESS broadcasts and
     * carries its own cancel flag, which is set together with the service's.
     */
    final class DownloadProgress implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once flagged, no more progress is sent, and the return value passes the flag back to
            // the caller in DownloadUtils.
            if (!cancelled) {
                FileDownloader.broadcastProgress(broadcastManager, fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes gives 500,000 and so 2,097,152, as does a total of zero.
            return Math.max((int) (totalBytes * 0.05d), 1 << 21);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request is queued like any start, after onStartCommand has acted on it; it is
        // no download, and every request it could name has had its turn.
        if ("com.mivorio.dev546104.app988353.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            waitingCancels.remove(intent);
            return;
        }
        // Kept in fields so onStartCommand can match a cancel request against the download in
        // progress. The flag is reset with them, under the lock onStartCommand matches under, so a
        // cancel of the previous request cannot flag this one and one of this request is not lost.
        synchronized (this) {
            cancelled = false;
            this.fromUri = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
            this.timestamp = intent.getLongExtra("com.mivorio.dev546104.app988353.extra.TIMESTAMP", 0L);
        }
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app988353.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE is true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app988353.extra.OVERWRITE", true);

        // A request without FROM_URI or TO_PATH ends with ERROR and nothing is downloaded.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A cancel that came while this request waited names it now, by the same rule.
        for (Intent cancel : waitingCancels) {
            // Held cancels are not removed here, so one can also cancel later requests it names,
            // until its own queued turn removes it.
            cancelled |= namesCurrentRequest(cancel);
        }
        // When a cancel is already set, no file is touched and only CANCELLED is sent.
        File file = cancelled ? null : downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The flag is read again after the transfer, so a cancel that arrives during it yields
        // CANCELLED even if a file came back; a null file without a cancel means downloadFile has
        // already sent ERROR.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            broadcastDone(broadcastManager, this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null after reporting an IOException as ERROR; when toPath is a
     * directory, a file name is guessed from the URL, and a failed guess throws out of the
     * service.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            if (targetFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }

            // With OVERWRITE false, an existing file is returned unchanged and reported as
            // DOWNLOADED, without a DOWNLOADING or PROGRESS broadcast.
            if (!overwrite && targetFile.exists()) {
                return targetFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                // Hold a Wi-Fi lock while downloading
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it; if the device refuses the lock, the error is only logged and the
                    // download still runs.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(broadcastManager, fromUri, targetFile.getAbsolutePath(), intent);

                // The listener is stored in the field so a cancel or onDestroy can flag this
                // transfer; its progress broadcasts use a copy of the request intent.
                progressListener = new DownloadProgress(fromUri, new Intent(intent));
                DownloadUtils.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each broadcast starts from all of the request's extras and then overwrites FROM_URI and its
     * own extras, so receivers see what the caller sent.
     */
    private static void broadcastDownloading(LocalBroadcastManager broadcastManager, String fromUri, String toPath, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private static void broadcastProgress(LocalBroadcastManager broadcastManager, String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private static void broadcastDone(LocalBroadcastManager broadcastManager, String fromUri, String toPath, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and the running listener, so a download still in progress stops
        // sending progress and is reported as CANCELLED when it returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel intents are acted on here, on the main thread, while a download may still be
        // running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev546104.app988353.FileDownloader.action.CANCEL")) {

                synchronized (this) {
                    if (namesCurrentRequest(intent)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    } else {
                        // A cancel that names no current request is held and matched against each
                        // request that starts before the cancel's own turn comes.
                        waitingCancels.add(intent);
                    }
                }
            }
        }
        // The superclass call still queues the intent; onHandleIntent drops it from the waiting
        // cancels and downloads nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean namesCurrentRequest(Intent cancel) {
        String fromUri = cancel.getStringExtra("com.mivorio.dev546104.app988353.extra.FROM_URI");
        long timestamp = cancel.getLongExtra("com.mivorio.dev546104.app988353.extra.TIMESTAMP", 0L);

        // A zero timestamp on either side always matches. Otherwise the cancel must not be
        // older than the current request. For example, with a request at 1000, a cancel at
        // 999 is ignored and a cancel at 1000 matches.
        boolean timestampMatches = timestamp == 0L || this.timestamp == 0L || !(timestamp < this.timestamp);
        // A cancel without FROM_URI names whatever request is current, and an empty one names
        // none; otherwise the URIs must be equal and the timestamps must match.
        return fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches);
    }
}
