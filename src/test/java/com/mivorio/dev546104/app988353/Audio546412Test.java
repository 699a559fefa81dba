/*
 * Drives the Audio546412 screen end to end. setUp starts a local HTTP server for the feed and the
 * statistics page, registers the bundled tone assets with the shadow media player, and creates the
 * audio, cache and playlist-manager services whose binders the screen gets when it binds.
 * Robolectric does not deliver service starts by itself, so drive and until hand each started
 * intent to the matching instance and pump the main looper until a condition holds. open goes
 * through the launcher as a user would. The tests then tap rows, controls, menus and dialogs and
 * check the service state, the views, the stored preferences and what was sent out.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev546104.app988353.Playlist.RepeatMode;
import com.mivorio.dev546104.app988353.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio546412 opened from the launcher and run with the services it starts and binds: AudioService
 * on the shadow media player, its playlist manager against a podcast feed, and SetRingtoneService.
 * The feed and the live stream's SHOUTcast statistics are served on this machine at the address
 * the screen's playlist names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546412Test {
    /**
     * Each request fills %s from the episodes field, so a test can change the feed between
     * requests.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Local Podcast</title><itunes:author>Test Author</itunes:author>%s</channel></rss>";
    /**
     * %1$d is used three times, so one number sets an episode's title, description and file name.
     * The enclosure URL names no port.
     */
    private static final String EPISODE = "<item><title>Episode %1$d</title><description>Part %1$d</description>"
            + "<pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep%1$d.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>";
    /**
     * The seven comma-separated fields that ShoutcastMetadataTask parses, in its order: current
     * listeners, status, peak, max, unique listeners, bitrate, then the title.
     */
    private static final String STATISTICS = "<html><body>12,1,45,500,10,128,Band - Song</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server's thread reads it while a test rewrites it. Episode 2 comes
     * first, which is also the order the rows show.
     */
    private volatile String episodes = String.format(EPISODE, 2) + String.format(EPISODE, 1);
    /**
     * The status the statistics page answers with; one test sets 404 before open.
     */
    private volatile int statisticsStatus = 200;
    /**
     * Counted on the server thread, so a test can check that a result was reused instead of
     * fetched again.
     */
    private final AtomicInteger statisticsRequests = new AtomicInteger();
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Audio546412_PlaylistManager manager;
    /**
     * The last start id handed to a service, raised by one for each start that drive delivers.
     */
    private int startId;
    /**
     * Class names of every service start that drive delivered, in order.
     */
    private final List<String> startedServices = new ArrayList<String>();
    private ActivityController<Audio546412> screen;
    private Audio546412 activity;

    @Before
    public void setUp() throws IOException {
        // The server takes the live stream URL's port, where the screen finds the feed and
        // ShoutcastMetadataTask finds 7.html.
        Uri stream = Uri.parse(app.getString(R.string.Audio546412_live_stream_url));
        server = bind(stream.getPort());
        server.createContext("/podcast.xml", exchange -> respond(exchange, 200, String.format(FEED, episodes)));
        server.createContext("/7.html", exchange -> {
            statisticsRequests.incrementAndGet();
            respond(exchange, statisticsStatus, STATISTICS);
        });
        server.start();

        // The shadows key a file-descriptor source by the string this transform returns. Each
        // asset is therefore known by its offset, which is the same key asset() builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("audio")) {
            // Every tone gets a duration of 5000 ms, which the controls show as 0:05.
            ShadowMediaPlayer.addMediaInfo(asset(name), new MediaInfo(5000, 0));
        }
        // The track-info lookups run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted read-write, so StorageChecker lets both existence checks and cache writes
        // through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static current playlist, so open starts with no current playlist.
        Audio546412_PlaylistManager.setCurrentPlaylist(null);
        // The cache registry is static; each test starts without an earlier test's records.
        AudioCacheService.putCache("audio_cache.dat", null);

        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // Binds to AudioService now reach this instance, the same one drive hands starts to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The cache is bound through this action intent, so its binder is registered for exactly
        // that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // Created but not bound; it only receives the starts that drive passes to it.
        manager = Robolectric.buildService(Audio546412_PlaylistManager.class).create().get();
    }

    /**
     * The server on the playlist's port; waits a while for another run on this machine to free it.
     */
    private static HttpServer bind(int port) throws IOException {
        // Tries at least once, then retries every 200 ms until 60 s have passed, and then rethrows
        // the last BindException.
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    // Wrapped so that bind keeps the IOException signature setUp declares.
                    throw new IOException(interrupted);
                }
            }
        }
    }

    @After
    public void tearDown() {
        // Closed, so its receivers leave the local broadcast manager, which outlives the test.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop(0);
        audioController.destroy();
        cacheController.destroy();
        // Undoes the descriptor transform installed in setUp.
        DataSource.reset();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The exact body length is sent as the content length, and closing the body stream ends
        // the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An asset track as the shadow player and retriever know it.
     */
    private DataSource asset(String name) throws IOException {
        // The descriptor only supplies the offset and is closed at once.
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /**
     * Runs the main looper and hands every service start the app made to the service it names.
     */
    private void drive() throws ClassNotFoundException {
        // Pumps the main looper first, so posted work that starts services has run before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is taken off the queue once. The loop ends only when none is left,
        // including starts made while earlier ones were handled.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            startedServices.add(name);
            // Known services go to the shared instances, so binding and starting reach the same
            // object. Any other service, such as SetRingtoneService, gets a new instance for each
            // start.
            Service service = name.equals(AudioService.class.getName()) ? audio
                    : name.equals(Audio546412_PlaylistManager.class.getName()) ? manager
                    : name.equals(AudioCacheService.class.getName()) ? cache
                    : Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            // Start ids count up from 1 across the whole test.
            service.onStartCommand(started, 0, ++startId);
            // Idled after each start, so the work a start posts runs before the next start is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Drives the app until done holds; the playlist manager and SetRingtoneService work on their
     * own threads.
     */
    private void until(BooleanSupplier done) throws Exception {
        // A 10 s deadline. drive runs before the first check, so a condition already met after one
        // pass returns at once.
        long end = System.currentTimeMillis() + 10000;
        for (drive(); !done.getAsBoolean(); drive()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the playlist manager's and SetRingtoneService's threads time to progress
            // between passes.
            Thread.sleep(10);
        }
    }

    /**
     * Taps Audio546412 in the launcher and starts the screen from the intent the launcher sends;
     * the first start finds no saved playlist and expands it from the feed.
     */
    private void open() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.screens);
        // The row is found by class name in launcher_classes, so the test does not depend on the
        // launcher's order.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audio546412.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        // The screen is built from the intent the launcher actually sent, and set up through
        // resume.
        screen = Robolectric.buildActivity(Audio546412.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = screen.get();
        // Five rows: the two tone assets, the live stream and the two feed episodes.
        until(() -> rows().size() == 5);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        RecyclerView list = list();
        // Robolectric lays nothing out by itself. Measuring and laying out at 480 by 1200 makes
        // the RecyclerView bind a child for each visible row, and only those rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        List<String> titles = new ArrayList<String>();
        // Titles are read from each child's row_title view, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // Laid out first so that the holder exists; a position outside the laid-out rows gives
        // null.
        rows();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Driven afterwards, so the service commands the click sent take effect before anything is
        // checked.
        drive();
    }

    /**
     * Long-presses the row and gives the titles of the context menu it opens.
     */
    private List<String> rowMenu(int position) {
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The row's context menu appears as a platform AlertDialog whose list items are MenuItems.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * Long-presses the row and picks the titled entry of the context menu it opens.
     */
    private void chooseFromRowMenu(int position, int titleId) throws Exception {
        int entry = rowMenu(position).indexOf(activity.getString(titleId));
        // The entry must be present. It is then clicked with no row view passed, and the position
        // alone picks it.
        assertTrue("no " + activity.getString(titleId), entry >= 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        drive();
    }

    private TextView info(int id) {
        // Looks inside the latest dialog, which in these tests is the track info dialog.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String prefs(String key) {
        // The screen's settings file, where the shuffle and repeat modes are stored as enum names.
        return app.getSharedPreferences("com.mivorio.dev546104.app988353.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistsTitles() throws Exception {
        open();

        assertEquals(activity.getString(R.string.Audio546412_activity_title), activity.getTitle().toString());
        // The tones and the stream come before the episodes, which keep the feed's order.
        assertEquals("[A4 tone, C5 tone, Live stream, Episode 2, Episode 1]", rows().toString());
    }

    @Test
    public void tappedRowPlaysAndShowsItsTitleInTheControls() throws Exception {
        open();

        row(1).performClick();
        drive();

        assertTrue(audio.isPlaying());
        // The service and the controls both show the tapped row.
        assertEquals("C5 tone", audio.getCurrentItem().title);
        assertEquals("C5 tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 5000 ms from the shadow player's media info, formatted by TimeFormatter.
        assertEquals("0:05", text(R.id.time_total));
        // The expanded playlist keeps its owner, so the playback notification reopens this screen.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals(Audio546412.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void controlsStepPauseSeekResumeAndStop() throws Exception {
        open();
        row(0).performClick();
        drive();

        // From A4 tone, next moves to C5 tone and prev moves back, without stopping playback.
        click(R.id.next);
        assertEquals("C5 tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("A4 tone", text(R.id.track_title));
        assertTrue(audio.isPlaying());

        click(R.id.pause);
        // Pausing shows the play button in place of pause.
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user had dragged the bar to 2500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        drive();
        // The window allows for time passing during drive. The label shows 2 because 2500 / 1000
        // truncates.
        assertTrue(audio.getPosition() >= 2500 && audio.getPosition() < 3000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("A4 tone", audio.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.stop);
        drive();
        assertTrue(audio.isStopped());
        // Stopping empties the title text.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceAndTheStoredMode() throws Exception {
        open();

        // The first tap turns shuffle on; the menu item turns it off again.
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The stored mode is the enum name, read back from the screen's settings file.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Successive taps cycle repeat from OFF to ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, audio.getRepeatMode());
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    @Test
    public void shuffledRowsShowTheTrackATapTherePlays() throws Exception {
        open();

        click(R.id.indicator_shuffle);
        // Read after shuffling, so each position is compared with the title shown there, not with
        // the feed's order.
        List<String> shown = rows();
        for (int position = 0; position < shown.size(); position++) {
            row(position).performClick();
            drive();
            assertEquals(shown.get(position), audio.getCurrentItem().title);
        }
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the command only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Tapping a row plays it but does not scroll the list.
        row(4).performClick();
        drive();
        // A list two rows high, so the playing row is out of sight.
        int height = 2 * row(0).getHeight();
        // Rows 0 and 1 fill the two-row list before the command runs.
        assertEquals(1, lastRowShown(height));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Afterwards the playing row 4 is the last one visible.
        assertEquals(4, lastRowShown(height));
    }

    private int lastRowShown(int height) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laid out again at the given height on each call, so the visible range follows the
        // current scroll position.
        list.layout(0, 0, 480, height);
        return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        // With nothing playing, the text names the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        drive();

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to C5 tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Shared from the row menu, an episode's text adds its author, the channel title, the year
        // of its pubDate and its enclosure URL.
        chooseFromRowMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2 (Test Author, Local Podcast, 2014) http://127.0.0.1/ep2.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource tone = asset("tone_a4.wav");
        // Registered for the asset's data source before open, so the retriever finds these tags
        // when it is asked.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        open();

        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Concert A", info(R.id.title_text).getText().toString());
        assertEquals("Tuning Fork", info(R.id.artist_text).getText().toString());
        assertEquals("1939", info(R.id.year_text).getText().toString());
        // Tags that were never registered leave their fields hidden, and the SHOUTcast block
        // appears only for the stream.
        assertEquals(View.GONE, info(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
        assertEquals("Half a second of A at 440 Hz", info(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoStillBeingReadWhenTheScreenTurnsIsShownAfterwards() throws Exception {
        open();
        // The tags are still being read when the screen turns; the turned screen reads them again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // This executor drops the task, so the lookup never finishes on the first screen.
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        // Restored before recreate, so the turned screen's lookup runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        screen.recreate();
        activity = screen.get();
        // As the system restores it, the progress dialog (3) is shown again while the playlist loads.
        activity.showDialog(3);
        until(() -> rows().size() == 5);

        // No tags were registered in this test, so the title falls back to the row's own title.
        assertEquals("A4 tone", info(R.id.title_text).getText().toString());
        assertEquals("Half a second of A at 440 Hz", info(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenerStatistics() throws Exception {
        open();

        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);

        // The dialog joins its lines with the platform separator, so the expected text is built
        // the same way.
        String nl = System.getProperty("line.separator");
        // The row title, a blank line, then the song title from the seventh field of STATISTICS.
        assertEquals("Live stream" + nl + nl + "Band - Song", info(R.id.title_text).getText().toString());
        // Traced from STATISTICS: 12 current and 10 unique listeners, status 1 shown as online, 45
        // peak, 500 max and a bitrate of 128.
        assertEquals("Stream is online" + nl + "Listeners: 12 (10 unique)" + nl + "Peak listeners: 45" + nl
                + "Max listeners: 500" + nl + "Bitrate: 128 kbit/s", info(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void liveStreamWithoutStatisticsShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        // Set before open, so every statistics request fails and ShoutcastMetadataTask returns
        // ItemResult.empty().
        statisticsStatus = 404;
        open();

        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", info(R.id.title_text).getText().toString());
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
        // Without statistics, the dialog shows the stream's own title and description.
        assertEquals("The local test radio stream", info(R.id.description_text).getText().toString());

        ShadowDialog.getLatestDialog().dismiss();
        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", info(R.id.title_text).getText().toString());
        // The second dialog made no new request, so the empty result was kept.
        assertEquals(1, statisticsRequests.get());
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid: MODE_ERRORED refuses it and
        // MODE_ALLOWED permits it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Answers the storage permission request the screen made, as the system does.
     */
    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails unless the last request was for storage, so a request for any other permission is
        // caught.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void ringtoneIsSetOnceSettingsAndStorageAreAllowed() throws Exception {
        // Writing settings starts out refused, so choosing the ringtone first asks for the
        // settings screen. Pressing the positive button below agrees to open it.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();

        chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Allowed before the result arrives, so the screen sees the permission when it checks on
        // return.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Storage is granted first, and then the pending request is answered.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);

        // SetRingtoneService works on its own thread, so until keeps driving until the default
        // ringtone is set.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream sound = app.getContentResolver().openInputStream(ringtone);
                InputStream tone = app.getAssets().open("audio/tone_a4.wav")) {
            // The stored ringtone must match the A4 tone asset byte for byte.
            assertArrayEquals(tone.readAllBytes(), sound.readAllBytes());
        }
    }

    @Test
    public void anEpisodeThatCannotBeReadLeavesNoRingtoneEntry() throws Exception {
        // The episode's file is asked of the feed's server, which has none.
        episodes = episodes.replace("127.0.0.1/", "127.0.0.1:" + server.getAddress().getPort() + "/");
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Set up before open, ahead of the ringtone request, to watch for the ERROR action awaited
        // below.
        Broadcasts results = new Broadcasts("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR");
        open();

        chooseFromRowMenu(3, R.string.audio_context_menu_ringtone);
        results.await("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR");

        // The one media entry made for the ringtone is deleted once reading the episode fails.
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * The bytes served as Episode 2's file, compared later with the cached copy.
     */
    private static final byte[] SOUND = "the second episode".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    /**
     * Serves Episode 2's sound where the feed says it is, opens the screen, and gives the episode.
     */
    private String openWithEpisodeServed() throws Exception {
        // Registered before open, so the file is there whenever a request comes.
        server.createContext("/ep2.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        // The episode URLs gain the server's port, so their requests reach this server.
        episodes = episodes.replace("127.0.0.1/", "127.0.0.1:" + server.getAddress().getPort() + "/");
        open();
        // Position 3 is Episode 2, whose URI now carries the port.
        return audio.getPlaylist().getItem(3).uri;
    }

    @Test
    public void anEpisodeIsDownloadedIntoTheCacheAndDeleted() throws Exception {
        String episode = openWithEpisodeServed();

        // The asset row offers no download.
        assertFalse(rowMenu(0).contains(activity.getString(R.string.audio_context_menu_download)));
        List<String> entries = rowMenu(3);
        assertTrue(entries.contains(activity.getString(R.string.audio_context_menu_download_and_play)));
        // Before any download, the row offers download and play but not delete.
        assertFalse(entries.contains(activity.getString(R.string.audio_context_menu_delete_download)));
        chooseFromRowMenu(3, R.string.audio_context_menu_download);
        // The download runs elsewhere, so until keeps driving until isCacheReady reports it.
        until(() -> cache.isCacheReady(episode));
        File file = new File(cache.getCachedPath(episode));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        chooseFromRowMenu(3, R.string.audio_context_menu_delete_download);
        // Deletion is asynchronous too, so the test waits for the file to disappear.
        until(() -> !file.exists());
        assertFalse(cache.isCacheReady(episode));
    }

    @Test
    public void aFreshOpenNoLongerOffersToDeleteADownloadWhoseFileIsGone() throws Exception {
        String episode = openWithEpisodeServed();
        chooseFromRowMenu(3, R.string.audio_context_menu_download);
        until(() -> cache.isCacheReady(episode));
        // The screen is closed before the file is removed behind the cache's back.
        screen.pause().stop().destroy();
        assertTrue(new File(cache.getCachedPath(episode)).delete());

        // A new screen, working with the same cache service instance.
        open();

        // The stale record no longer brings back the delete entry.
        assertFalse(rowMenu(3).contains(activity.getString(R.string.audio_context_menu_delete_download)));
    }

    @Test
    public void downloadAndPlayOnADownloadedRowPlaysIt() throws Exception {
        String episode = openWithEpisodeServed();
        // The shadow player needs media info for the remote URI before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new MediaInfo(5000, 0));
        chooseFromRowMenu(3, R.string.audio_context_menu_download);
        until(() -> cache.isCacheReady(episode));

        chooseFromRowMenu(3, R.string.audio_context_menu_download_and_play);

        until(() -> audio.getState() == AudioService.PlaybackState.Playing);
        // The item playing is the episode, named by its remote URI.
        assertEquals(episode, audio.getCurrentItem().uri);
    }

    @Test
    public void refusedSettingsOrStorageSetNothing() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        drive();
        // Declining the settings dialog starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Storage is denied, and the permission request is answered with a refusal.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        drive();

        // SetRingtoneService must never have started, checked against every start that drive
        // delivered.
        assertFalse(startedServices.contains(SetRingtoneService.class.getName()));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndShowsTheNewRows() throws Exception {
        open();
        // A third episode is put at the head of the feed; it shows only after a refresh.
        episodes = String.format(EPISODE, 3) + episodes;
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Peeked at rather than taken, so until still delivers the expand start to the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.EXPAND", expand.getAction());
        // The refresh item's action view stays expanded while the playlist reloads.
        assertTrue(refresh.isActionViewExpanded());

        until(() -> rows().size() == 6);
        assertEquals("[A4 tone, C5 tone, Live stream, Episode 3, Episode 2, Episode 1]", rows().toString());
        // It collapses again once the new rows are shown.
        assertFalse(refresh.isActionViewExpanded());
    }
}
