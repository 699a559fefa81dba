/*
 * Runs FileDownloader against a JDK HttpServer on a free loopback port. Each test checks the order
 * of the downloader's local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) and
 * the file it leaves behind. startServer also registers the receiver that fills broadcasts.
 * download builds the start intent, runs it synchronously and returns the short action names
 * collected so far. The /slow/ handler sends a cancel through the service field, so that field
 * must be set before handleIntent runs.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev546104.app988353.";
    /**
     * Ten bytes, so PROGRESS is expected to report a total of 10.
     */
    private static final byte[] BODY = "0123456789".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String accept;
    private FileDownloader service;
    /**
     * Holds broadcasts from every download in the test until a test clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context serves every path that does not start with /slow/. Paths ending in
        // .html get text/html, which lets the refused-MIME test trip the downloader; all other
        // paths get audio/mpeg.
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/slow/", exchange -> {
            // Twenty bytes are announced but only ten are written before the cancel, so the client
            // is still reading when the cancel arrives.
            exchange.sendResponseHeaders(200, 2 * BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
                // The flush pushes the first ten bytes out before the cancel call blocks this
                // handler thread.
                out.flush();
                // The app's cancel arrives while the download runs.
                service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                        .putExtra(PREFIX + "extra.FROM_URI", base + exchange.getRequestURI().getPath()), 0, 2);
                out.write(BODY);
            }
        });
        server.start();
        // Built only after start, because the port is known only then.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Releases the receiver registered in startServer.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private List<String> download(String url, String toPath, ArrayList<String> refused) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", toPath)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", refused)
                .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        // handleIntent runs the service's intent handling on the test thread, so the download has
        // finished by the next line.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        service = controller.get();
        controller.handleIntent();
        // Delivers the local broadcasts the download queued, filling broadcasts.
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the shared prefix, e.g. PREFIX + "FileDownloader.broadcast.PROGRESS" becomes
            // "PROGRESS".
            actions.add(broadcast.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> actions = download(base + "/tracks/song.mp3", folder.getPath(), null);
        File file = new File(folder, "song.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        Intent done = broadcasts.get(2);
        assertEquals(file.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals("audio/*", accept);
    }

    @Test
    public void downloadsToAFilePath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio/track.bin");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                download(base + "/a.mp3", file.getPath(), null));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelDuringADownloadEndsItWithoutAFile() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cancelled.mp3");
        List<String> actions = download(base + "/slow/cancelled.mp3", file.getPath(), null);
        assertTrue(actions.contains("CANCELLED"));
        assertTrue(!actions.contains("DOWNLOADED"));
        assertTrue(!file.exists());
    }

    @Test
    public void aCancelThatMatchesNoRunningDownloadIsNoDownloadAndNoError() {
        download(base + "/a.mp3", new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3").getPath(), null);
        broadcasts.clear();
        // One for a download still queued, and one with no extras at all, which cancels what runs.
        service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                .putExtra(PREFIX + "extra.FROM_URI", base + "/queued.mp3"), 0, 2);
        service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 3);
        // Idles the IntentService's own looper, read by reflection, so whatever the two start
        // commands posted there runs. Idling the main looper afterwards delivers anything they
        // broadcast, and the list must still be empty.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<Intent>(), broadcasts);
    }

    @Test
    public void refusedMimeTypeOrBadUrlEndsInError() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page");
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(base + "/page.html", file.getPath(), refused));
        assertTrue(!file.exists());
        broadcasts.clear();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download("nonsense://x", file.getPath(), null));
    }
}
