/*
 * Tests AudioCacheService against a local HttpServer: /track.mp3 returns BODY, /slow.mp3 sends it
 * in two chunks with the midway hook between, and every other path answers 404. Commands go
 * straight to onStartCommand. The IntentServices the cache starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) are taken from the shadow application's
 * started-service queue and run on the test thread with handleIntent. Idling the main looper
 * afterwards lets local broadcasts reach the receiver, which records them in arrival order for
 * last() and the status checks. Every service made by service() is destroyed in tearDown, and the
 * receiver and server are released there too.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev546104.app988353.";
    /**
     * Ten bytes; the downloaded file is compared with this, and /slow.mp3 sends it twice.
     */
    private static final byte[] BODY = "0123456789".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast in arrival order; last() and the status map read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services still live, destroyed in tearDown; a test that destroys one itself removes it
     * first.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String track;
    /** Run by the server halfway through /slow.mp3, which comes in chunks: a throw there breaks it off. */
    private volatile Runnable midway;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back when track is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The "/" context gets every path without a longer match, so only /track.mp3 is found
            // and, for example, /missing.mp3 gets 404.
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends no body with the 404; a 200 sends exactly BODY's length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(BODY);
                }
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 selects chunked transfer, so the client cannot tell the total in
            // advance. The flush sends the first chunk before midway runs.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            // Runs on the server's thread, which is why midway is volatile; only tests that set it
            // ask for /slow.mp3.
            midway.run();
            out.write(BODY);
            out.close();
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // Downloads need writable external storage; one test switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Every action the cache can broadcast, so the record is complete.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only when it has every category the intent carries, so this
        // lets broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: what registered with it leaves it. */
    @After
    public void tearDown() {
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService service() {
        // Each call makes a fresh created service and records it for tearDown.
        services.add(Robolectric.buildService(AudioCacheService.class).create().get());
        return services.get(services.size() - 1);
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Idling delivers the broadcasts and posted results the command caused.
        service.onStartCommand(intent.putExtra(PREFIX + "extra." + extra, value), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next started service of that class, as the system would, and delivers its broadcasts. */
    private Intent run(Class<? extends IntentService> serviceClass) {
        Intent intent = next(serviceClass);
        // A fresh IntentService built with that intent runs its work synchronously here, and the
        // idle then delivers its broadcasts.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private Intent next(Class<? extends IntentService> serviceClass) {
        Intent intent;
        do {
            // Started services of other classes ahead of it are skipped and lost; the assertion
            // fails when the queue runs dry.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    private Intent last(String action) {
        Intent found = null;
        // Keeps overwriting, so the newest broadcast of that action wins; null if none came.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** DOWNLOAD of the track through the started service, its FileDownloader run. */
    private String download(AudioCacheService service) {
        command(service, "DOWNLOAD", "FROM_URI", track);
        // The target path comes from the downloader's intent, so it is known even when the
        // download fails.
        return run(FileDownloader.class).getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntentThenRepeatIsAlreadyInCache() throws Exception {
        AudioCacheService service = service();
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with its PendingIntent makes the finished download start MainActivity.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", track)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        run(FileDownloader.class);

        String path = last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertTrue(service.isCacheReady(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
        assertEquals(path, service.getCachedPath(track));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second DOWNLOAD of a cached URI starts no downloader; it answers at once with the
        // existing path and marks the item READY.
        command(service, "DOWNLOAD", "FROM_URI", track);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoFile() {
        AudioCacheService service = service();
        track = track.replace("track.mp3", "slow.mp3");
        // Throwing after the first chunk breaks the response off partway, so the partial file must
        // be gone and the item in ERROR.
        midway = () -> {
            throw new IllegalStateException("connection lost");
        };
        String path = download(service);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(track).state);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        AudioCacheService service = service();
        String path = download(service);
        command(service, "DELETE", "FROM_URI", track);
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(service.isCacheReady(track));
    }

    @Test
    public void failedDownloadIsErrorAndNoWritableStorageStartsNone() {
        AudioCacheService service = service();
        track = track.replace("track.mp3", "missing.mp3");
        download(service);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(track).state);
        // The FILE extra of the ERROR broadcast carries the HTTP status, here 404.
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // With read-only storage the call returns false and starts no downloader; the query string
        // gives a URI the cache has not seen.
        assertFalse(service.downloadDefault(track + "?again"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheItems() {
        AudioCacheService saving = service();
        String path = download(saving);
        command(saving, "SAVE_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheSaver.class);
        assertEquals("saved.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        services.remove(saving);
        // Removed from services first so tearDown does not destroy it twice.
        saving.onDestroy();
        // Puts null in the static registry under saved.dat, so the loading service cannot reuse
        // the saver's map and must read the file.
        AudioCacheService.putCache("saved.dat", null);

        // Loaded before it is the current file, the map waits in the registry for the switch.
        AudioCacheService loading = service();
        command(loading, "LOAD_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheLoader.class);
        // Switching after the load completes finds the map already waiting in the registry.
        loading.setCurrentFilename("saved.dat");
        assertTrue(loading.isCacheReady(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loading.getItem(track).state);
        assertEquals(path, loading.getCachedPath(track));
        // That load has ended: the file loads again on request.
        command(loading, "LOAD_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheLoader.class);
        assertEquals("saved.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(loading.isCacheReady(track));
    }

    @Test
    public void mergeAndDeleteMovesTheOtherFilesItemsAndDeletesIt() {
        AudioCacheService old = service();
        download(old);
        command(old, "SAVE_CACHE", "FILENAME", "old.dat");
        run(AudioCacheSaver.class);
        services.remove(old);
        old.onDestroy();
        AudioCacheService.putCache("old.dat", null);

        AudioCacheService service = service();
        // Naming a file starts a loader for it; new.dat does not exist, so the map loaded for it
        // holds nothing.
        service.setCurrentFilename("new.dat");
        run(AudioCacheLoader.class);
        assertFalse(service.isCached(track));
        // An item only in the current map must survive the merge.
        service.setItemStatus("queued", CacheItem.CacheState.QUEUED);
        // The merge starts another loader, run next, which brings old.dat's items in and deletes
        // the file and its registry entry.
        service.mergeAndDelete("old.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCacheReady(track));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("queued").state);
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertNull(AudioCacheService.getCache("old.dat"));
        // A second merge of a file already gone starts nothing.
        service.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        AudioCacheService service = service();
        service.setCurrentFilename("first.dat");
        run(AudioCacheLoader.class);
        command(service, "DOWNLOAD", "FROM_URI", track);
        // The downloader intent is started under first.dat and held back until after the switch.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFilename("second.dat");
        // Drops the loader started for second.dat, so only the download's own services follow.
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // The finished download does not land in the map for second.dat.
        assertFalse(service.isCached(track));

        // An AudioCacheUpdater started by the finishing download writes the item into first.dat,
        // which is then read straight from disk.
        run(AudioCacheUpdater.class);
        assertNotNull(last("DOWNLOADED"));
        AudioCacheMap first = AudioCacheLoader.readCache(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCacheReady(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(track).state);
    }

    @Test
    public void downloadFailingAfterASwitchAwayFromItsFileLeavesTheForegroundAndCanStartAgain() {
        AudioCacheService service = service();
        service.setCurrentFilename("before.dat");
        run(AudioCacheLoader.class);
        track = track.replace("track.mp3", "missing.mp3");
        command(service, "DOWNLOAD", "FROM_URI", track);
        Intent download = next(FileDownloader.class);
        // The failure comes after the switch, so it is reported against a file that is no longer
        // current.
        service.setCurrentFilename("after.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(app).clearStartedServices();
        // A new request for the same URI must start a downloader again, so the failed item is not
        // left looking busy.
        service.downloadDefault(track);
        next(FileDownloader.class);
    }

    /**
     * Downloads /slow.mp3 and then the track, which waits behind it in the downloader's queue, has
     * Stop download on the given one while /slow.mp3 runs, and returns the statuses each went
     * through, keyed by URI.
     */
    private Map<String, List<String>> downloadTwoAndStop(AudioCacheService service, String slow, String stopped) {
        command(service, "DOWNLOAD", "FROM_URI", slow);
        command(service, "DOWNLOAD", "FROM_URI", track);
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, next(FileDownloader.class)).create();
        // The first download runs on this thread, not on the downloader's own worker as on a device:
        // that worker is held still, with what is queued behind the first, until the first ends.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Pausing the worker keeps the intents delivered below queued until the first download
        // ends.
        shadowOf(worker).pause();
        // Queues the track's download behind the running one, as a second start of the downloader
        // would.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // Runs mid-transfer on the server's thread: the stop is requested, and the FileDownloader
        // start it makes is queued with start id 3.
        midway = () -> {
            service.cancelDownload(stopped);
            downloader.get().onStartCommand(next(FileDownloader.class), 0, 3);
        };
        // The first queued intent, the slow download, runs on this thread and calls midway partway
        // through.
        downloader.handleIntent();
        // Runs what waited on the worker: the track's download and the stop request, in queue
        // order.
        shadowOf(worker).idle();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isForegroundStopped());
        Map<String, List<String>> statuses = new HashMap<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                // Grouped by the FILE extra, the URI, keeping each one's statuses in arrival
                // order.
                statuses.computeIfAbsent(intent.getStringExtra(PREFIX + "extra.FILE"), uri -> new ArrayList<>())
                        .add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void stopDownloadOfTheRunningDownloadEndsItAloneAndTheWaitingOneDownloads() throws Exception {
        AudioCacheService service = service();
        String slow = track.replace("track.mp3", "slow.mp3");
        Map<String, List<String>> statuses = downloadTwoAndStop(service, slow, slow);
        // Stopped while downloading, slow ends CANCELLED, and the track queued behind it still
        // downloads in full.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses.get(slow));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
        assertArrayEquals(BODY, Files.readAllBytes(new File(last("DOWNLOADED")
                .getStringExtra(PREFIX + "extra.TO_PATH")).toPath()));
    }

    @Test
    public void stopDownloadOfTheWaitingDownloadEndsItUnfetchedAndTheRunningOneDownloads() {
        AudioCacheService service = service();
        String slow = track.replace("track.mp3", "slow.mp3");
        Map<String, List<String>> statuses = downloadTwoAndStop(service, slow, track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(slow).state);
        // Stopped while waiting, the track goes from QUEUED straight to CANCELLED without being
        // fetched.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses.get(track));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(track).state);
    }
}
