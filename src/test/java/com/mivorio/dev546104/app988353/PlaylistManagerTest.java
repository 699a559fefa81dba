/*
 * Drives Audio546412_PlaylistManager by calling onStartCommand with EXPAND, LOAD and CANCEL
 * intents, then awaits its local broadcasts through Broadcasts. An HttpServer at the port and path
 * of the screen's feed URL returns FEED with a settable status, and a latch pair can hold each
 * request. setUp also starts LocalFeed servers for three other screens, clears the static current
 * playlist and registers the collector before any test starts work. The other seven managers are
 * driven through the Manager table with their own static setters and getters; start ids rise
 * across every service.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Audio546412's playlist manager run through the intents its screen sends, against a podcast feed
 * served on this machine at the address the screen's playlist names; then the other seven
 * managers where their code differs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry a per-screen prefix, while all managers share the extra keys
     * under EXTRA.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev546104.app988353.PlaylistManager.extra.";
    /**
     * Kept in the app's private files; the unreadable-file test writes it there with
     * openFileOutput.
     */
    private static final String FILE = "Audio546412_playlist.json";
    /**
     * Three items, the middle one without an enclosure. Only the two enclosures are expected as
     * tracks. The channel's itunes:author is the artist unless the item has its own (Guest), and
     * the year comes from pubDate.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Local Podcast</title><link>http://127.0.0.1/podcast</link>"
            + "<description>Episodes served by the test</description>"
            + "<itunes:author>Test Author</itunes:author>"
            + "<image><url>http://127.0.0.1/cover.png</url><title>Cover</title></image>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>No enclosure</description></item>"
            + "<item><title>Episode 1</title><itunes:author>Guest</itunes:author>"
            + "<pubDate>Mon, 2 Dec 2013 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile, like the latches, because the server thread reads it.
     */
    private volatile int feedStatus = 200;
    /**
     * When set, each feed request counts this down and then blocks for up to ten seconds on
     * feedReleased. This lets a test cancel while the expansion is waiting on the fetch.
     */
    private volatile CountDownLatch feedRequested;
    private volatile CountDownLatch feedReleased;
    private Audio546412_PlaylistManager manager;
    private Broadcasts broadcasts;
    private int startId;
    private final List<LocalFeed> feeds = new ArrayList<LocalFeed>();

    @Before
    public void setUp() throws IOException {
        Uri feed = Uri.parse(context.getString(R.string.Audio546412_podcast_feed_url));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        server.createContext(feed.getPath(), exchange -> {
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    feedReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still answers, so the client is not left
                    // hanging.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = FEED.getBytes("UTF-8");
            // Even a 500 response carries the full body; only the status tells the manager the
            // fetch failed.
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The feeds of the other playlists that name one: an episode each.
        for (int url : new int[] {R.string.Audio546421_podcast_feed_url, R.string.Audio546423_podcast_feed_url,
                R.string.Audio546426_podcast_feed_url}) {
            feeds.add(new LocalFeed(context, url));
        }
        // The current playlist is static, so one test's playlist would otherwise be seen by the
        // next.
        Audio546412_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio546412_PlaylistManager.class).create().get();
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // The feed servers bind fixed ports taken from resources, so they must be stopped before
        // the next test binds them again.
        server.stop(0);
        for (LocalFeed feed : feeds) {
            feed.stop();
        }
    }

    private void start(Service service, Intent intent) {
        // Each start gets a new, higher id, with flags 0.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * The empty playlist the screen hands the manager before an EXPAND.
     */
    private Playlist template(String name) {
        // An AUTOMATIC playlist with no items. The tests expect the PLAYLIST_ID of its broadcasts
        // to equal the name given here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = name;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        return builder.build();
    }

    /**
     * Resource ids are read by reflection from R.array's static fields, e.g.
     * "Audio546412_track_files". A screen without such an array throws NoSuchFieldException.
     * SAVE_AFTER_EXPANDING is true, so each expansion is expected to end with PLAYLIST_SAVED as
     * well.
     */
    private Intent expand(Class<?> managerClass, String screen, String filename) throws Exception {
        Intent intent = new Intent("com.mivorio.dev546104.app988353." + screen + ".PlaylistManager.action.EXPAND",
                null, context, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.class.getField(screen + "_track_files").getInt(null));
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.class.getField(screen + "_track_titles").getInt(null));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                R.array.class.getField(screen + "_track_descriptions").getInt(null));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.class.getField(screen + "_track_types").getInt(null));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent cancel() {
        return new Intent(PREFIX + "action.CANCEL", null, context, Audio546412_PlaylistManager.class);
    }

    /**
     * The template must be current before the EXPAND starts. The method waits for EXPANDED and
     * then SAVED, and returns the playlist the manager made current.
     */
    private Playlist expandAndSave() throws Exception {
        Audio546412_PlaylistManager.setCurrentPlaylist(template("Audio546412/playlist_0"));
        start(manager, expand(Audio546412_PlaylistManager.class, "Audio546412", FILE));
        Intent expanded = broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("Audio546412/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        return Audio546412_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackTheSame() throws Exception {
        Playlist expanded = expandAndSave();
        Audio546412_PlaylistManager.setCurrentPlaylist(null);

        start(manager, Audio546412_PlaylistManager.createLoadIntent(context, FILE));

        Intent loaded = broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("Audio546412/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio546412_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.matches(expanded));
        assertEquals(expanded.title, playlist.title);
        assertEquals(PlaylistStatus.FRESH, Audio546412_PlaylistManager.readStatus(manager));
    }

    @Test
    public void podcastFeedEntryBecomesTheFeedsEpisodes() throws Exception {
        Playlist playlist = expandAndSave();

        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        assertEquals("[tone_a4.wav, tone_c5.wav, " + context.getString(R.string.Audio546412_live_stream_url)
                + ", http://127.0.0.1/ep2.mp3, http://127.0.0.1/ep1.mp3]", uris.toString());
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(2).trackType);
        AudioItem second = playlist.getItem(3);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, second.trackType);
        assertEquals("Episode 2", second.title);
        assertEquals("Second", second.description);
        assertEquals("Test Author", second.artist);
        assertEquals("Local Podcast", second.album);
        assertEquals("2014", second.year);
        assertEquals("Guest", playlist.getItem(4).artist);
        assertEquals("2013", playlist.getItem(4).year);
        assertEquals("Local Podcast", playlist.title);
        assertEquals("Episodes served by the test", playlist.description);
        assertEquals("http://127.0.0.1/cover.png", playlist.imageUrl);
        assertEquals("Test Author", playlist.author);
        assertEquals("http://127.0.0.1/podcast", playlist.link);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        start(manager, Audio546412_PlaylistManager.createLoadIntent(context, FILE));
        Intent missing = broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // Sleeping 20 ms makes the saved file older than the 5 ms MAX_AGE set next, so the second
        // LOAD reports STALE.
        Thread.sleep(20);
        Intent load = Audio546412_PlaylistManager.createLoadIntent(context, FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        start(manager, load);
        Intent stale = broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio546412_PlaylistManager.readStatus(manager));
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        start(manager, Audio546412_PlaylistManager.createLoadIntent(context, FILE));

        broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertNull(Audio546412_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio546412_PlaylistManager.readStatus(manager));
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        feedStatus = 500;
        Playlist template = template("Audio546412/playlist_0");
        Audio546412_PlaylistManager.setCurrentPlaylist(template);

        start(manager, expand(Audio546412_PlaylistManager.class, "Audio546412", FILE));

        Intent error = broadcasts.await(PREFIX + "broadcast.ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertSame(template, Audio546412_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheFeed() throws Exception {
        feedRequested = new CountDownLatch(1);
        feedReleased = new CountDownLatch(1);
        Playlist template = template("Audio546412/playlist_0");
        Audio546412_PlaylistManager.setCurrentPlaylist(template);
        start(manager, expand(Audio546412_PlaylistManager.class, "Audio546412", FILE));
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));

        start(manager, cancel());
        feedReleased.countDown();

        Intent error = broadcasts.await(PREFIX + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio546412/playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(template, Audio546412_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546412_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelEndsALoadStillQueued() throws Exception {
        expandAndSave();
        start(manager, cancel());

        start(manager, Audio546412_PlaylistManager.createLoadIntent(context, FILE));

        Intent error = broadcasts.await(PREFIX + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * A manager's class, screen name and static current-playlist pair.
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final String screen;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends Service> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.screen = screen;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Audio546426 keeps its playlist through setLastPlaylist and getLastPlaylist instead. Indices
     * 3 and 6 (Audio546422, Audio546426) are used by the template-copy test.
     */
    private static final Manager[] OTHER_MANAGERS = {
        new Manager(Audio546415_PlaylistManager.class, "Audio546415",
                Audio546415_PlaylistManager::setCurrentPlaylist, Audio546415_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546419_PlaylistManager.class, "Audio546419",
                Audio546419_PlaylistManager::setCurrentPlaylist, Audio546419_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546421_PlaylistManager.class, "Audio546421",
                Audio546421_PlaylistManager::setCurrentPlaylist, Audio546421_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546422_PlaylistManager.class, "Audio546422",
                Audio546422_PlaylistManager::setCurrentPlaylist, Audio546422_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546423_PlaylistManager.class, "Audio546423",
                Audio546423_PlaylistManager::setCurrentPlaylist, Audio546423_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546424_PlaylistManager.class, "Audio546424",
                Audio546424_PlaylistManager::setCurrentPlaylist, Audio546424_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio546426_PlaylistManager.class, "Audio546426",
                Audio546426_PlaylistManager::setLastPlaylist, Audio546426_PlaylistManager::getLastPlaylist),
    };

    private String[] files(String screen) throws Exception {
        return context.getResources().getStringArray(R.array.class.getField(screen + "_track_files").getInt(null));
    }

    /**
     * The collector is registered before the start so that neither broadcast is missed. The save
     * file is named after the screen, e.g. Audio546415_playlist.json.
     */
    private Playlist expandWith(Manager m, Service service, Playlist template) throws Exception {
        String prefix = "com.mivorio.dev546104.app988353." + m.screen + ".PlaylistManager.broadcast.";
        Broadcasts results = new Broadcasts(prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");
        m.set.accept(template);
        start(service, expand(m.type, m.screen, m.screen + "_playlist.json"));
        results.await(prefix + "PLAYLIST_EXPANDED");
        results.await(prefix + "PLAYLIST_SAVED");
        return m.get.get();
    }

    @Test
    public void eachOtherManagerExpandsSavesAndLoads() throws Exception {
        for (Manager m : OTHER_MANAGERS) {
            Service service = Robolectric.buildService(m.type).create().get();
            Playlist expanded = expandWith(m, service, template(m.screen + "/playlist"));
            assertEquals(m.screen, files(m.screen).length, expanded.size());
            assertEquals(m.screen, context.getClass().getName(), expanded.className);
            m.set.accept(null);

            String loaded = "com.mivorio.dev546104.app988353." + m.screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
            Broadcasts results = new Broadcasts(loaded);
            start(service, (Intent) m.type.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, context, m.screen + "_playlist.json"));
            assertEquals(m.screen + "/playlist", results.await(loaded).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(m.screen, m.get.get().matches(expanded));
        }
    }

    @Test
    public void managersThatCopyTheTemplatesTracksKeepThemFirst() throws Exception {
        for (Manager m : new Manager[] {OTHER_MANAGERS[3], OTHER_MANAGERS[6]}) {
            Service service = Robolectric.buildService(m.type).create().get();
            Playlist template = template(m.screen + "/playlist");
            AudioItem kept = new AudioItem("http://127.0.0.1/kept.mp3", "Kept", "", AudioItem.TrackType.REMOTE_FILE);
            template.items.add(kept);

            Playlist expanded = expandWith(m, service, template);

            assertEquals(m.screen, kept, expanded.getItem(0));
            assertEquals(m.screen, files(m.screen)[0], expanded.getUri(1));
            assertEquals(m.screen, 1 + files(m.screen).length, expanded.size());
            assertEquals(m.screen, 1, template.size());
        }
    }

    @Test
    public void eachManagerHandsAPlayWaitingForThePlaylistTheExpandedOne() throws Exception {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        List<Manager> managers = new ArrayList<Manager>(Arrays.asList(OTHER_MANAGERS));
        managers.add(new Manager(Audio546412_PlaylistManager.class, "Audio546412",
                Audio546412_PlaylistManager::setCurrentPlaylist, Audio546412_PlaylistManager::getCurrentPlaylist));
        for (Manager m : managers) {
            Playlist template = template(m.screen + "/playlist");
            // A PLAY naming the playlist waits for the manager to hand it over; its load intent is not run.
            Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, template.id);
            play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                    PendingIntent.getService(context, 0, new Intent(context, m.type), 0));
            start(audio.get(), play);

            Playlist expanded = expandWith(m, Robolectric.buildService(m.type).create().get(), template);

            assertSame(m.screen, expanded, audio.get().getPlaylist());
        }
        audio.destroy();
    }

    @Test
    public void anExpandQueuedAfterACancelSendsOnlyTheCancelledError() throws Exception {
        String prefix = "com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.";
        Broadcasts errors = new Broadcasts(prefix + "broadcast.ERROR");
        Audio546415_PlaylistManager service = Robolectric.buildService(Audio546415_PlaylistManager.class).create().get();
        Audio546415_PlaylistManager.setCurrentPlaylist(template("Audio546415/playlist"));
        start(service, new Intent(prefix + "action.CANCEL", null, context, Audio546415_PlaylistManager.class));

        start(service, expand(Audio546415_PlaylistManager.class, "Audio546415", "Audio546415_playlist.json"));
        // A LOAD queued behind the EXPAND: its error follows whatever the EXPAND sent.
        start(service, Audio546415_PlaylistManager.createLoadIntent(context, "Audio546415_playlist.json"));

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.await(prefix + "broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.await(prefix + "broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
    }
}
