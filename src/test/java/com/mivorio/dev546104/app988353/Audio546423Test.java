/*
 * Drives Audio546423 under Robolectric against a real AudioService. setUp registers each asset
 * tone with the shadow player under an "asset@offset" data source, and binds AudioService and
 * AudioCacheService into the shadow application. openFromLauncher starts the screen from
 * MainActivity's list and feeds its playlist manager the start intents until the list holds five
 * items. Tests play a tapped row by handing the play intent to the service, and request track info
 * through trackInfo, waiting on the screen's metadataTask before idling. They cover tags read from
 * an asset, an unreadable asset, a lookup pending across recreate, and a progress dialog with no
 * item behind it.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
 * Audio546423 opened from the launcher, bound to a real AudioService; its asset tones are known to
 * the shadow player and tag reader by their offsets in the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546423Test {

    /** The screen's progress dialog, shown while track info is fetched. */
    private static final int PROGRESS_DIALOG = 3;

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * The instance behind the bound binder, used both to deliver the play intent by hand and to
     * check playback state.
     */
    private AudioService service;
    private ActivityController<Audio546423> screen;
    private LocalFeed feed;

    @Before
    public void setUp() throws Exception {
        // Turns each file descriptor into "asset@" plus its start offset, the same key that
        // asset() builds, so media info and tags registered here match what the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : context.getAssets().list("audio")) {
            // A 1000 ms duration with no preparation delay for every file under audio, so any tone
            // can be prepared and played.
            ShadowMediaPlayer.addMediaInfo(asset(name), new MediaInfo(1000, 0));
        }
        serviceController = Robolectric.buildService(AudioService.class).create();
        ServiceBinder binder = (ServiceBinder) serviceController.get().onBind(new Intent());
        // serviceRef yields the object behind the binder, which is also the one the screen binds
        // to.
        service = (AudioService) binder.serviceRef.get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), binder);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Matched on the full start intent, action included, not on the component alone.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cacheController.get().onBind(new Intent()));
        // Stopped in tearDown; the playlist manager reads the feed it serves when expanding the
        // playlist.
        feed = new LocalFeed(context, R.string.Audio546423_podcast_feed_url);
    }

    @After
    public void tearDown() {
        // The screen's local broadcast receivers would otherwise outlive the test.
        screen.pause().stop().destroy();
        serviceController.destroy();
        cacheController.destroy();
        feed.stop();
        // Clears the static transform and the registered data sources, which would otherwise carry
        // into the next test.
        DataSource.reset();
    }

    private DataSource asset(String name) throws Exception {
        // The descriptor is opened only to read its start offset; try-with-resources closes it
        // before the DataSource is returned.
        try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio546423 openFromLauncher() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.screens);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audio546423.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        screen = Robolectric.buildActivity(Audio546423.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // No saved playlist: its manager expands it, the feed giving one episode.
        Audio546423_PlaylistManager manager = Robolectric.buildService(Audio546423_PlaylistManager.class).create().get();
        // The screen's recyclerView field is read directly; its adapter stays null until the
        // playlist first loads.
        RecyclerView rows = screen.get().recyclerView;
        // Polls every 10 ms for up to ten seconds while the feed is fetched. Starts for other
        // services are drained and discarded here, so the later play intent is the first one left
        // in the queue.
        for (long end = System.currentTimeMillis() + 10000; rows.getAdapter() == null
                || rows.getAdapter().getItemCount() != 5; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
                if (Audio546423_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                    manager.onStartCommand(intent, 0, 1);
                }
            }
        }
        return screen.get();
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private static void trackInfo(Audio546423 activity, int row) {
        // getChildAt covers only attached views, so the row must be laid out on screen.
        activity.recyclerView.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first menu entry must be Track info, since clickOnItem(0) picks by position.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so a tag the asset lacks is checked with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromLauncherListsItsTonesPlaysATappedRowAndShowsATracksTags() throws Exception {
        Audio546423 activity = openFromLauncher();

        // The array has one title per playlist item, five here, but only the three rows shown on
        // screen are checked against it.
        String[] titles = activity.getResources().getStringArray(R.array.Audio546423_track_titles);
        // The tones, the live stream and the feed's one episode; the tones' rows are on screen.
        assertEquals(titles.length, activity.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = activity.recyclerView.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        activity.recyclerView.getChildAt(1).performClick();
        Intent play;
        // Skips any earlier starts until the service's play action appears; the loop relies on a
        // play intent having been started.
        do {
            play = shadowOf(activity).getNextStartedService();
        } while (!service.getPlayAction().equals(play.getAction()));
        // The extra carries the tapped row's index, 1, which the service resolves to the A4 tone.
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // Nothing delivers starts in this environment, so the intent goes to the service by hand,
        // and idling then lets the screen's views update.
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("A4 tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Only artist and year are registered for tone_c5.wav, so the info dialog shows those two
        // and hides the album field.
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_c5.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_c5.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(activity, 2);
        // The lookup is still running at this point, so the latest dialog is the progress dialog
        // rather than the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Blocks up to ten seconds on the lookup; the idle that follows runs its result on the
        // main thread, removing the progress dialog and showing the info dialog.
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertTrue(info.isShowing());
        assertEquals("C5 tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("Half a second of C at 523 Hz", text(info, R.id.description_text));
    }

    @Test
    public void anUnreadableAssetShowsTheItemsOwnTitleAndDescription() throws Exception {
        Audio546423 activity = openFromLauncher();
        ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(0).uri = "not_in_assets.wav";

        // The uri now names a file absent from the assets, so the lookup cannot read tags; the
        // dialog falls back to the item's own title and description.
        trackInfo(activity, 0);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertTrue(info.isShowing());
        assertEquals("E5 tone", text(info, R.id.title_text));
        // The item supplies no artist, so that field is hidden and text returns null.
        assertNull(text(info, R.id.artist_text));
        assertEquals("Half a second of E at 659 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoStillBeingReadWhenTheScreenTurnsIsShownAfterwards() throws Exception {
        Audio546423 activity = openFromLauncher();
        // The tags are still being read when the screen turns; the turned screen reads them again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the dropping executor installed, this lookup never runs; resetting the executor
        // lets the recreated screen's own lookup run.
        trackInfo(activity, 0);
        ShadowPausedAsyncTask.overrideExecutor(null);

        // recreate replaces the activity, so the old reference is refreshed from the controller on
        // the next line.
        screen.recreate();
        activity = screen.get();
        // As the system restores it, the progress dialog is shown again while the playlist loads.
        activity.showDialog(PROGRESS_DIALOG);
        // The new screen's own metadataTask is awaited; its result still names row 0, the E5 tone.
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("E5 tone", text(info, R.id.title_text));
        assertEquals("Half a second of E at 659 Hz", text(info, R.id.description_text));
    }

    @Test
    public void progressDialogWithNoItemLeftGoesAndTheScreenSaysSo() throws Exception {
        Audio546423 activity = openFromLauncher();

        // As when the screen is restored with its progress dialog after the lookup has ended.
        activity.showDialog(PROGRESS_DIALOG);
        // Showing the dialog id with no lookup in flight still creates the progress dialog first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();

        // After idling, the screen has removed the progress dialog and shown the
        // unable-to-get-track-info toast, since no item is left to look up.
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
