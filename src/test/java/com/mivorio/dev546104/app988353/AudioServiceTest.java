/*
 * Tests AudioService as the screens drive it. The service is bound for setPlaylist and the getters
 * and given start commands for playback, against a three-tone playlist built from Audio546421's
 * resources. Each asset tone is registered with the shadow player under its own duration from
 * durationOf, so a duration or position identifies the track. The create listener keeps the newest
 * player's shadow for low-level checks. Broadcasts records the service's broadcasts; states()
 * drains the state changes while await reads the others. The last two tests cover a PLAY that
 * names a playlist the service lacks, which loads it through Audio546421's manager from a saved
 * file.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev546104.app988353.AudioService.PlaybackState;
import com.mivorio.dev546104.app988353.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound for setPlaylist and the getters, start
 * commands for playback. Each asset tone is known to the shadow player with its own duration.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The screen that owns the playlist; the notification must reopen it.
     */
    private static final String SCREEN = "com.mivorio.dev546104.app988353.Audio546421";
    /**
     * The file the manager saves the playlist to and loads it from.
     */
    private static final String SCREEN_FILE = "Audio546421_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;
    /**
     * The shadow of the most recently created player, used for isReallyPlaying and to raise
     * errors.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : context.getAssets().list("audio")) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new MediaInfo(durationOf(name), 0));
            }
        }
        // The service may create a new player per track, so this always points at the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // The manager's current playlist is static, so a previous test's value is cleared.
        Audio546421_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildService(AudioService.class).create();
        // As a screen binds it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        // Audio546421's three tones, built from the screen's arrays; its live stream and feed are left out.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Makes the playlist's name.
        builder.name = "Audio546421/" + "playlist_3";
        builder = builder.fromResources(context, R.array.Audio546421_track_files, R.array.Audio546421_track_titles,
                R.array.Audio546421_track_descriptions, R.array.Audio546421_track_types);
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.className = SCREEN;
        playlist = builder.build();
        // Keeps only the first three items, the tones, so indexes 0 to 2 are A-free C5, E5 and G5
        // as the tests expect; added items start at index 3.
        playlist.items.subList(3, playlist.items.size()).clear();
        broadcasts = new Broadcasts(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        controller.destroy();
        DataSource.reset();
    }

    /**
     * 1100 ms for tone_a4.wav, 1200 for tone_c5.wav, and so on: the duration tells the tracks apart.
     */
    private static int durationOf(String asset) {
        // Character 5 of the name picks the place in "ace g": tone_e5.wav gives index 2, so 1300
        // ms, and tone_g5.wav gives 4, so 1500 ms. A name not found there gives -1, so 1000 ms.
        return 1100 + 100 * "ace g".indexOf(asset.charAt(5));
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no track extra, as for pause, stop, next and previous.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Lets the state, track and text broadcasts the command posts go out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        // Rebinding the playlist each time lets one test play several times from a clean start.
        service.setPlaylist(playlist);
        // Zero so playback begins at the start of the track.
        service.startPosition = 0;
        command(service.getPlayAction(), trackIndex);
    }

    private void runFor(int millis) {
        // Advancing the main looper's clock lets playback progress and completion callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The states broadcast since the last call, in order.
     */
    private List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<String>();
        // Iterates over a copy because matching intents are removed from the received list; other
        // broadcasts stay for await.
        for (Intent intent : new ArrayList<Intent>(broadcasts.received)) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                broadcasts.received.remove(intent);
            }
        }
        return states;
    }

    @Test
    public void playOfAnIndexPreparesAndPlaysThatTrack() {
        play(1);

        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("E5 tone", broadcasts.await(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(1, broadcasts.await(AudioService.BROADCAST_TRACK_CHANGED)
                .getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlaying());
        assertEquals("E5 tone", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.playerState);
        // Read from the shadow player's registered info, 1300 ms for E5.
        assertEquals(durationOf("tone_e5.wav"), service.getDuration());
    }

    @Test
    public void notificationWhilePlayingReopensTheOwningScreenUntilStopped() {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen SCREEN and mark that it came from the
        // notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(service.getStopAction(), -1);

        assertEquals("[Preparing, Playing, Stopped]", states().toString());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void pausedTrackResumesWhereItWasSeekedTo() {
        play(0);
        // The track plays 300 ms before the pause.
        runFor(300);
        command(service.getPauseAction(), -1);
        assertEquals("[Preparing, Playing, Paused]", states().toString());
        assertFalse(lastPlayer.isReallyPlaying());

        // A seek while paused is broadcast with the new position.
        service.seekTo(700);
        runFor(10);
        assertEquals(700, broadcasts.await(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        // Cleared so the check below proves that resuming sent nothing besides the state change.
        broadcasts.received.clear();
        // Playing the same index while paused resumes at 700 instead of preparing again.
        command(service.getPlayAction(), 0);

        assertEquals("[Playing]", states().toString());
        assertTrue(lastPlayer.isReallyPlaying());
        assertEquals(700, service.getPosition());
        assertEquals("[]", broadcasts.actions().toString());
    }

    @Test
    public void pauseWhilePreparingKeepsThePreparedTrackStill() {
        // A 200 ms preparation delay means the pause arrives while the track is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/slow.mp3"), new MediaInfo(5000, 200));
        playlist.items.add(new AudioItem("http://127.0.0.1/slow.mp3", "Slow", "", AudioItem.TrackType.REMOTE_FILE));
        play(3);
        command(service.getPauseAction(), -1);

        // By 300 ms preparation has ended; the track is prepared but held still.
        runFor(300);

        assertEquals("[Preparing, Paused]", states().toString());
        assertTrue(service.isPrepared());
        assertFalse(lastPlayer.isReallyPlaying());
    }

    @Test
    public void atTheEndsNextAndPreviousWrapOnlyWhenRepeatingAll() {
        service.setRepeatMode(RepeatMode.OFF);
        play(2);
        // With repeat off, next at the last track stops and the index stays at 2.
        command(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        play(0);
        // Previous at the first track keeps index 0 and keeps playing.
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        // Repeating all, next from the last track wraps to 0 and previous from 0 wraps back to 2.
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void trackEndPlaysTheNextRepeatsOneOrStopsAtTheEnd() {
        service.setRepeatMode(RepeatMode.OFF);
        play(1);
        // E5 runs 1300 ms; 50 ms more lets completion fire and G5 start.
        runFor(durationOf("tone_e5.wav") + 50);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // G5 is the last track, so with repeat off its end stops the service.
        runFor(durationOf("tone_g5.wav") + 50);
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(1);
        broadcasts.received.clear();
        // With ONE_TRACK the end of E5 restarts index 1, broadcasting a track change to the same
        // index.
        runFor(durationOf("tone_e5.wav") + 50);
        assertEquals(1, broadcasts.await(AudioService.BROADCAST_TRACK_CHANGED)
                .getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsAnError() {
        // The name has no asset, so preparation fails at once.
        playlist.items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        play(3);
        assertEquals("Unable to play Missing", broadcasts.await(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("[Preparing, Stopped]", states().toString());

        String stream = context.getString(R.string.Audio546412_live_stream_url);
        // Registered so the stream's data source is accepted; the failure is then raised by hand
        // through the error listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new MediaInfo(-1, -1));
        playlist.items.add(new AudioItem(stream, "Live stream", "", AudioItem.TrackType.LIVE_STREAM));
        play(4);
        // An error after preparation has begun also stops playback and clears the prepared state.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Unable to play Live stream", broadcasts.await(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("[Preparing, Stopped]", states().toString());
        assertFalse(service.isPrepared());
    }

    /**
     * The PLAY Audio546421 hands the cache service for playing a track once it is downloaded.
     */
    private Intent playNamingThePlaylist(int trackIndex, String title) {
        // The action string is built in full, as another component sending it would build it.
        Intent play = new Intent("com.mivorio.dev546104.app988353.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio546421_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, title);
        // The service starts this load intent when it does not hold the named playlist.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 7,
                Audio546421_PlaylistManager.createLoadIntent(context, SCREEN_FILE), 0));
        return play;
    }

    /**
     * Runs the load intent the service sent through Audio546421's manager.
     */
    private void runLoadIntent() {
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.LOAD", load.getAction());
        // The manager runs the load, which ends by handing the playlist to the service.
        Robolectric.buildService(Audio546421_PlaylistManager.class).create().get().onStartCommand(load, 0, 1);
    }

    @Test
    public void playNamingAnUnknownPlaylistPlaysOnceTheManagerLoadsIt() {
        // The manager saves the playlist that is current in it, so the file exists before the
        // service asks for it.
        Audio546421_PlaylistManager.setCurrentPlaylist(playlist);
        Broadcasts saved = new Broadcasts("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_SAVED");
        Intent save = new Intent("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.SAVE");
        save.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", SCREEN_FILE);
        Robolectric.buildService(Audio546421_PlaylistManager.class).create().get().onStartCommand(save, 0, 1);
        saved.await("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_SAVED");

        // The service does not hold this playlist id yet: it shows the title, stays stopped and
        // asks for a load.
        service.onStartCommand(playNamingThePlaylist(2, "G5 tone"), 0, 1);
        assertEquals("G5 tone", broadcasts.await(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isStopped());
        runLoadIntent();

        // The load brings preparation and then playback of index 2.
        assertEquals("Preparing", broadcasts.await(AudioService.BROADCAST_STATE_CHANGED)
                .getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Playing", broadcasts.await(AudioService.BROADCAST_STATE_CHANGED)
                .getStringExtra(AudioService.EXTRA_STATE));
        assertTrue(service.getPlaylist().matches(playlist));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(durationOf("tone_g5.wav"), service.getDuration());
    }

    @Test
    public void playlistThatCannotBeLoadedEndsTheWaitWithAnError() {
        // No file has been saved in this test, so the load cannot succeed.
        service.onStartCommand(playNamingThePlaylist(0, "C5 tone"), 0, 1);
        runLoadIntent();

        assertEquals("Unable to load the playlist", broadcasts.await(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // A playlist arriving after the wait ended with an error is ignored: the service stays
        // stopped with no playlist.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
