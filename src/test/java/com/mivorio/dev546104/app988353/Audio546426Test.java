/*
 * Robolectric tests drive Audio546426 from the launcher through to playback and track-info
 * dialogs, against the real AudioService, AudioCacheService and playlist manager. setUp registers
 * every audio asset with the shadow player, then wires each service's binder so the screen's
 * bindService gets these same instances. It then opens the screen by clicking its launcher row and
 * polls until the playlist shows five rows. Robolectric does not deliver the screen's startService
 * calls, so runStartedServices takes them from the shadow application and calls onStartCommand on
 * the matching instance. Tests must call it, or awaitRows, after any action that starts playback
 * or loading.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Audio546426 opened from the launcher, bound to a real AudioService whose start commands the
 * test hands on as the system would. The asset tones are known to the shadow player, and
 * tone_g5.wav carries tags for the shadow metadata retriever.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546426Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cache;
    /**
     * The instance behind the bound binder; the screen talks to it through the binder and
     * runStartedServices hands it start commands, so both reach one object.
     */
    private AudioService service;
    private ActivityController<Audio546426> screen;
    private Audio546426 activity;
    /**
     * Serves the screen's podcast feed; the refresh test edits its episodes and tearDown stops it.
     */
    private LocalFeed feed;
    /**
     * Created apart from the screen so start commands addressed to Audio546426_PlaylistManager
     * have an instance to go to.
     */
    private Audio546426_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // Maps an asset's file descriptor to "asset@" plus its start offset. Each asset has its
        // own offset inside the package, so the keys built below match what the player and
        // retriever see when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("audio")) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name)) {
                DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
                // Every tone gets a 1000 ms duration and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
                // Only G5, row 0, carries tags, so the info tests read them from that row.
                if (name.equals("tone_g5.wav")) {
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "G");
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
                }
            }
        }
        controller = Robolectric.buildService(AudioService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        // Taken from the binder, as the screen's connection would take it, so the test and the
        // screen share one service.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        // Without this, binding from the screen would not connect to the instance held here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache binder is matched on this exact intent, START action and component, so a bind
        // with any other intent would not reach it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        feed = new LocalFeed(app, R.string.Audio546426_podcast_feed_url);
        manager = Robolectric.buildService(Audio546426_PlaylistManager.class).create().get();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.findViewById(R.id.screens);
        // The launcher's row order follows launcher_classes, so the screen's index there is the
        // row to click.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audio546426.class.getName());
        screens.performItemClick(screens.getChildAt(row), row, row);
        // The click only records the started intent; building the activity from it gives the
        // screen the launcher's intent and extras.
        screen = Robolectric.buildActivity(Audio546426.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = screen.get();
        // No saved playlist: the manager expands it, the feed giving one episode.
        awaitRows(5);
    }

    @After
    public void tearDown() {
        // Closed as the system closes it, so its receivers leave LocalBroadcastManager, which
        // outlives the test.
        screen.pause().stop().destroy();
        controller.destroy();
        cache.destroy();
        feed.stop();
        // These shadows keep static registrations, so they are cleared for the next test.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen's start commands for AudioService and its manager on, as the system would. */
    private void runStartedServices() {
        idle();
        // Handling one command can start further services, so the queue is read again after each
        // idle until it is empty; intents for other components are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio546426_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Runs the started services until the list holds that many rows. */
    private void awaitRows(int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls every 10 ms for up to 10 s. The adapter is null until the playlist arrives, and an
        // exact count is needed, so a partly filled list keeps waiting.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null
                || list.getAdapter().getItemCount() != count; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
        }
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 here makes the row views exist before getChildAt.
        // The index counts attached children, so only rows that fit on that screen can be reached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int index, int titleRes) {
        // Returns true only if a long-click handler took it; the context menu that follows shows
        // as the latest AlertDialog.
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their text against the resource string, so a renamed string
            // is found by the same lookup.
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Lets a track-info lookup still running finish and its result reach the screen. */
    private void finishLookup() throws Exception {
        // Null when no lookup was started or it has already been cleared; get waits for the
        // background work, and the idle then delivers its result on the main thread.
        MetadataTask task = activity.infoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    @Test
    public void listsItsPlaylistPlaysTheTappedRowAndShowsTrackInfo() throws Exception {
        assertEquals("Audio 546426", activity.getTitle().toString());
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("G5 tone", text(row(0), R.id.row_title));
        assertEquals("Half a second of C at 523 Hz", text(row(1), R.id.row_description));

        // Tapping row 1 sends a start command, which plays only once runStartedServices hands it
        // on.
        row(1).performClick();
        runStartedServices();

        assertTrue(service.isPlaying());
        assertEquals("C5 tone", service.getCurrentItem().title);
        assertEquals("C5 tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Info for row 0 is asked for while row 1 plays, so the dialog reads its own track, not
        // the playing one.
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("G", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // Hidden because G5 has no album tag and is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Half a second of G at 784 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoStillBeingReadWhenTheScreenTurnsIsShownAfterwards() throws Exception {
        // The tags are still being read when the screen turns; the turned screen reads them again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The default executor comes back so the recreated screen's lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(null);

        screen.recreate();
        activity = screen.get();
        // As the system restores it, the progress dialog (3) is shown again while the playlist loads.
        activity.showDialog(3);
        finishLookup();

        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("G", text(info, R.id.title_text));
        assertEquals("Half a second of G at 784 Hz", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedDropsTheProgressAndSaysSo() {
        row(0).performClick();
        runStartedServices();
        // The service holds the screen's own playlist object.
        service.getPlaylist().items.add(new AudioItem("missing.wav", "Missing tone", "", AudioItem.TrackType.ASSET));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();

        // Row 5 is the added item, a row only after the notifyDataSetChanged above.
        contextMenu(5, R.string.audio_context_menu_track_info);

        assertEquals("Unable to read Missing tone", ShadowToast.getTextOfLatestToast());
        // A failed open leaves no task running and no info dialog flag set.
        assertNull(activity.infoTask);
        // The progress dialog (3) is removed and no info dialog (2) is made.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void refreshShowsTheFeedsEpisodes() throws Exception {
        assertEquals("Episode 1", text(row(4), R.id.row_title));
        // The new episode goes in front, so after refresh the list grows from five rows to six,
        // with Episode 2 at row 4 and Episode 1 moved to row 5.
        feed.episodes = String.format(LocalFeed.EPISODE, 2) + feed.episodes;

        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitRows(6);

        assertEquals("Episode 2", text(row(4), R.id.row_title));
        assertEquals("Episode 1", text(row(5), R.id.row_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatistics() throws Exception {
        // Row 3 is the live stream, whose info adds the stream statistics.
        contextMenu(3, R.string.audio_context_menu_track_info);
        finishLookup();

        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The expected text is joined with the platform separator, as the screen joins its lines.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Band - Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (10 unique)" + nl + "Peak listeners: 45" + nl
                + "Max listeners: 500" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
    }
}
