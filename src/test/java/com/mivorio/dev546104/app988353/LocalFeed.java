/*
 * Serves a minimal RSS feed on loopback, at the port and path parsed from a screen's feed-URL
 * string, plus a fixed /7.html statistics page. This lets playlist managers that fetch those
 * addresses get answers in tests. The feed body is rebuilt from episodes on every request, so a
 * test can change it between fetches. stop frees the port for the next test.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A screen's podcast feed and its live stream's SHOUTcast statistics (/7.html), served on this
 * machine at the host and port the screen's feed setting names.
 */
final class LocalFeed {
    /**
     * %1$d is used twice, e.g. format(EPISODE, 1) gives the title "Episode 1" and the enclosure
     * ep1.mp3.
     */
    static final String EPISODE = "<item><title>Episode %1$d</title>"
            + "<enclosure url=\"http://127.0.0.1/ep%1$d.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>";
    /** The feed's items, newest first. */
    volatile String episodes = String.format(EPISODE, 1);
    private final HttpServer server;

    LocalFeed(Context context, int feedUrlId) throws IOException {
        Uri feed = Uri.parse(context.getString(feedUrlId));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        server.createContext(feed.getPath(), exchange ->
                respond(exchange, "<rss version=\"2.0\"><channel><title>Local Podcast</title>" + episodes + "</channel></rss>"));
        server.createContext("/7.html", exchange ->
                respond(exchange, "<html><body>12,1,45,500,10,128,Band - Song</body></html>"));
        server.start();
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        // The length header must count UTF-8 bytes, not characters.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void stop() {
        server.stop(0);
    }
}
