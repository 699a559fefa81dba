/*
 * Drives Audio546421 end to end under Robolectric. setUp registers every asset tone with the
 * shadow media player under an "asset@offset" data source. It creates AudioService and
 * AudioCacheService and wires their binders into the shadow application, so the screen's
 * bindService calls reach them, and it starts a LocalFeed and the playlist manager. open()
 * launches the screen through MainActivity's list, then runs the main looper and hands over
 * started-service intents until the playlist shows five rows. tearDown must close the screen
 * before destroying the services, and must reset the static data-source state.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * Audio546421 opened from the launcher, bound to a running AudioService, its playlist manager
 * run against the feed its playlist names. The asset tones are known to the shadow player and
 * the shadow metadata retriever by their offsets in the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546421Test {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio546421> screen;
    /**
     * The instance behind the binder, reached through serviceRef, so tests can call onStartCommand
     * on it and read its playing state directly.
     */
    private AudioService service;
    private LocalFeed feed;
    /**
     * Created but never started by the system here; it receives start intents only through
     * deliverStartCommands.
     */
    private Audio546421_PlaylistManager manager;

    @Before
    public void setUp() throws IOException {
        // Turns any file descriptor into "asset@" plus its start offset, so a player opened on an
        // asset file and the keys registered below name the same DataSource; the offset is what
        // tells the asset files apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : context.getAssets().list("audio")) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + name)) {
                // Every tone gets a 1000 ms duration with no preparation delay, so prepare
                // completes at once and playback can start.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new MediaInfo(1000, 0));
            }
        }
        controller = Robolectric.buildService(AudioService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        // Casting the binder back yields the same service object the screen will bind to, so the
        // test and the screen observe one player.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        // The screen's bindService reaches this service.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), binder);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache service is matched by its full start intent, action and component together,
        // not by component alone.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cache.get().onBind(new Intent()));
        // Serves the feed named by the screen's feed-URL string, from which the manager expands
        // the playlist; it is stopped in tearDown.
        feed = new LocalFeed(context, R.string.Audio546421_podcast_feed_url);
        manager = Robolectric.buildService(Audio546421_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // Left open, the screen would move the main thread's clock on in the tests that follow.
        screen.pause().stop().destroy();
        controller.destroy();
        cache.destroy();
        feed.stop();
        // Clears the static transform and the registered data sources, which would otherwise carry
        // this test's assets into the next one.
        DataSource.reset();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those posted by the services and
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the launcher does: a tap on its row, then the started intent. */
    private Audio546421 open() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.screens);
        // The row position is the screen class's index in the launcher's class array, so the click
        // lands on the list entry for Audio546421.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audio546421.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        // The launcher only records the intent it started; building the screen from it gives the
        // activity the exact intent the launcher produced.
        screen = Robolectric.buildActivity(Audio546421.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // No saved playlist: the manager expands it, the feed giving one episode.
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        // Polls every 10 ms for up to ten seconds because the feed is fetched off the main thread;
        // each pass delivers pending starts, and the loop ends once the adapter holds five items.
        for (long end = System.currentTimeMillis() + 10000; rows.getAdapter() == null
                || rows.getAdapter().getItemCount() != 5; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliverStartCommands();
        }
        return screen.get();
    }

    /** Hands the services the start commands the screen sent them, as the system would. */
    private void deliverStartCommands() {
        idle();
        // Drains the whole started-service queue; intents for any other component, such as the
        // cache service, are dropped.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio546421_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private static String text(View parent, int id) {
        // Casts the found view to TextView, so the id must name a TextView present under the
        // parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromLauncherListsItsPlaylistPlaysATappedRowAndShowsItsTrackInfo() throws Exception {
        // The tags are keyed by the same asset@offset source that the transform produces, so the
        // retriever finds them when the track-info lookup opens tone_e5.wav.
        try (AssetFileDescriptor afd = context.getAssets().openFd("audio/tone_e5.wav")) {
            DataSource e5 = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(e5, MediaMetadataRetriever.METADATA_KEY_TITLE, "E5 sine");
            ShadowMediaMetadataRetriever.addMetadata(e5, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(e5, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test signal");
            ShadowMediaMetadataRetriever.addMetadata(e5, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        Audio546421 activity = open();
        assertEquals("Audio 546421", activity.getTitle().toString());

        // A playlist that names a feed: expanded through the manager, with Refresh offered.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        RecyclerView rows = activity.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("C5 tone", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("Half a second of G at 784 Hz", text(rows.getChildAt(2), R.id.row_description));

        // Row 1 is the E5 tone; the click only queues a start intent, which deliverStartCommands
        // then hands to the service.
        rows.getChildAt(1).performClick();
        deliverStartCommands();
        assertTrue(service.isPlaying());
        // The service holds the adapter's own item object, which assertSame checks by identity.
        assertSame(((AudioListAdapter) rows.getAdapter()).getItem(1), service.getCurrentItem());
        assertEquals("E5 tone", service.getNowPlayingText());
        // The now-playing title is looked up from the decor view, since it lies outside the list.
        assertEquals("E5 tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Track info from the row's context menu: the tags the asset file holds.
        assertTrue(rows.getChildAt(1).performLongClick());
        idle();
        // The context menu is a framework AlertDialog, whereas the track-info dialog awaited below
        // is the support-library AlertDialog.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("E5 tone", shadowOf(menu).getTitle().toString());
        assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        View info = awaitDialog(AlertDialog.class).getWindow().getDecorView();
        assertEquals("E5 sine", text(info, R.id.title_text));
        assertEquals("Test signal", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Half a second of E at 659 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoStillBeingReadWhenTheScreenTurnsIsShownAfterwards() throws Exception {
        RecyclerView rows = open().findViewById(R.id.recycler);
        // The tags are still being read when the screen turns; the turned screen reads them again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(rows.getChildAt(0).performLongClick());
        idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowPausedAsyncTask.overrideExecutor(null);

        screen.recreate();
        // As the system restores it, the progress dialog (3) is shown again while the playlist loads.
        screen.get().showDialog(3);

        // Only the recreated screen's lookup runs, so the dialog shows row 0's title and
        // description.
        View info = awaitDialog(AlertDialog.class).getWindow().getDecorView();
        assertEquals("C5 tone", text(info, R.id.title_text));
        assertEquals("Half a second of C at 523 Hz", text(info, R.id.description_text));
    }

    /** Waits up to ten seconds for a dialog of the type, while the track-info lookup runs. */
    private static Dialog awaitDialog(Class<? extends Dialog> type) throws InterruptedException {
        // Idles on each pass so the lookup's result can post its dialog. Only a showing dialog of
        // the requested type counts, so the context menu that may still be the latest dialog is
        // passed over.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}
