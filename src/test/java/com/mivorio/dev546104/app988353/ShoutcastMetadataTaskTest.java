package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A live stream's statistics, fetched from a SHOUTcast v1 server's 7.html page on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {

    private HttpServer server;
    private String page;
    private ItemResult result;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Like a SHOUTcast server: the page goes to browsers only, other clients get audio.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ICY 200 OK")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ItemResult fetch(String streamPath) throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + streamPath;
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(itemResult -> result = itemResult);
        task.execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void readsTheStatisticsLineOfTheStreamsServer() throws Exception {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,500,10,128,Band - Song, Live</body></html>";

        ItemResult stats = fetch("/;stream.mp3");

        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.streamStatus);
        assertEquals(45, stats.peakListeners);
        assertEquals(500, stats.maxListeners);
        assertEquals(10, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Band - Song, Live", stats.getSongTitle());
    }

    @Test
    public void anUnreadableOrMissingPageGivesTheSharedEmptyResult() throws Exception {
        page = "<html><body>Server is full</body></html>";
        assertSame(ItemResult.empty(), fetch("/"));

        server.removeContext("/7.html");
        assertSame(ItemResult.empty(), fetch("/"));
    }
}
