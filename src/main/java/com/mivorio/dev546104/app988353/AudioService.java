/*
 * Plays the tracks of a Playlist through a single MediaPlayer and reports every change as a local
 * broadcast. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS into play, pause, stop and
 * prepare, while bound screens use the getters and setters. prepare releases the old player,
 * builds a new one and calls prepareAsync, and the player's callbacks then start the track,
 * advance the playlist or fail. setState is the only writer of the state and keeps the playlist's
 * copy, the notification and the broadcasts in step. A PLAY for another playlist is parked by
 * requestPlaylist until the static hooks post the loaded playlist to the main thread.
 */
package com.mivorio.dev546104.app988353;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app988353.Playlist.AdvanceTrigger;
import com.mivorio.dev546104.app988353.Playlist.RepeatMode;
import com.mivorio.dev546104.app988353.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer: asset tracks from the playlist's assets folder, the
 * others from their URL. Screens bind for the getters and setPlaylist, send the playback commands
 * as start commands, and follow the local broadcasts. A PLAY that names a playlist this service
 * does not hold sends the playlist's load intent and plays once a playlist manager hands the
 * playlist over through onPlaylistLoaded or onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing covers both the wait for prepareAsync and a resume asked for before preparation
     * finished; Paused can be entered while still preparing, and then onPrepared leaves the track
     * unstarted.
     */
    public enum PlaybackState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988353.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    /**
     * Extra keys shared by start commands and this service's broadcasts; EXTRA_TRACK_INDEX and
     * EXTRA_PLAYER_TYPE are read from start commands and also written into broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988353.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT added by
     * broadcast(), so a receiver's filter must include that category to match.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app988353.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The extra the owning screen reads when the playback notification reopens it.
     */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Channel id of the playback notification; on O and later the channel is created again each
     * time a notification is built.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The created service, if any; the playlist managers' worker threads reach it through the
     * static hooks.
     */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so playlist hand-overs from worker threads run on the main thread,
     * where start commands arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getDuration, getPosition and seekTo
     * check it so the player is never queried before it is prepared.
     */
    private boolean prepared;
    /**
     * After construction only setState assigns it, so the playlist's copy and the STATE_CHANGED
     * broadcast always follow it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item last given to prepare; play compares it with matches() to tell whether a PLAY after
     * a PAUSE resumes the same track instead of preparing it anew. stop leaves it set.
     */
    private AudioItem currentItem;
    /**
     * Used as the notification title and broadcast text: the item's title, else its uri, or the
     * EXTRA_TITLE sent with a pending PLAY.
     */
    private String nowPlayingText = "";
    /**
     * Kept for when no playlist is held; setRepeatMode writes both this and the playlist's mode,
     * and getRepeatMode prefers the playlist's.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Taken from EXTRA_PLAYER_TYPE on every start command, keeping the previous value when the
     * extra is absent, and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * A PLAY waits for the playlist pendingPlaylistId names.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a pending PLAY waits for; onPlaylistArrived accepts only a playlist with
     * this id.
     */
    private String pendingPlaylistId;
    /**
     * The track index sent with the pending PLAY, -1 for the current or first track.
     */
    private int pendingTrackIndex;
    /**
     * Registered by requestPlaylist only when a manager prefix came with the PLAY, and
     * unregistered only through clearPending.
     */
    private BroadcastReceiver loadFailureReceiver;

    /**
     * A playlist manager has loaded a playlist; a PLAY waiting for it starts.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager has expanded a playlist; a PLAY waiting for it starts if it has tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Reads running once into a local so the posted task targets the service that existed at
     * hand-over; with no service created the playlist is dropped. The Runnable runs
     * onPlaylistArrived on the main thread, where every other state change happens.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so handOver can reach this instance from other threads.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Unregisters the load-failure receiver before the service goes, then frees the player and
        // removes the notification.
        clearPending();
        releasePlayer();
        stopForeground(true);
        // Compares first so that destroying an older instance after a newer one was created leaves
        // the newer one reachable.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing beyond returning START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // -1 when absent, which play takes as the current track, or the first.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // A PLAY with a playlist id goes through requestPlaylist unless that id is the
                // held playlist's; e.g. holding playlist "a", a PLAY for "b" waits for "b", while
                // a PLAY for "a" or with no id plays from "a".
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    requestPlaylist(intent, playlistId, index);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // STOP also asks the service to end with stopSelf; the other commands leave it
                // running.
                stopSelf();
            } else if (ACTION_NEXT.equals(action)) {
                // When next(MANUAL) returns true its new current item is prepared; false, or no
                // playlist, stops playback. PREVIOUS returning false leaves playback as it is.
                if (playlist != null && playlist.next(AdvanceTrigger.MANUAL)) {
                    prepare(playlist.getCurrentItem());
                } else {
                    stop();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the current track keeps playing, and
     * prepare and onCompletion use the new playlist from then on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY waiting for its playlist starts when the playlist arrives; false drops it.
     */
    public void setAutoPlay(boolean autoPlay) {
        // true only arms autoPlay, so an arrival starts only if requestPlaylist already recorded a
        // pending id; false also unregisters the failure receiver.
        if (autoPlay) {
            this.autoPlay = true;
        } else {
            clearPending();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the player holds a prepared track, so duration and position are known.
     */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * Whether the track plays from its URL rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In milliseconds, -1 without a prepared track.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, -1 without a prepared track.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored without a prepared track; once the seek lands, onSeekComplete broadcasts the new
     * position.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held, as no shuffle mode is kept outside a playlist.
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index, or resumes it when it is the paused track; -1 plays the
     * current track, or the first.
     */
    private void play(int index) {
        // A missing or empty playlist is reported as an error broadcast and leaves the state
        // unchanged.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        if (index < 0) {
            // e.g. a current index of 3 gives 3, and a current index of -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An index past the end is reported with the index that was asked for.
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_service_no_track, index));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when paused on this very item with a player still held: a prepared track
        // continues from where it paused, and a track paused while preparing goes back to
        // Preparing so onPrepared starts it.
        if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)
                && item.matches(currentItem)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        // Otherwise the index becomes current before prepare, which broadcasts it as the track
        // index.
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The previous player is released first, so only one MediaPlayer is held at a time.
        releasePlayer();
        currentItem = item;
        // e.g. a title of null or "" falls back to the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // TRACK_CHANGED carries the playlist's current index, so callers set the index before
        // preparing, as play, NEXT, PREVIOUS and onCompletion do.
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Preparing is set before prepareAsync so onPrepared starts the track; a PAUSE arriving in
        // between turns it into Paused and the track stays unstarted.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Asset items are opened under the playlist folder, e.g. folder "music" and uri
            // "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri alone; the
            // descriptor is closed right after setDataSource returns.
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void pause() {
        // A PAUSE in Paused or Stopped does nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track is not started once prepared.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        clearPending();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void failed() {
        // Captures the text before releasing, so the error message names the track that failed.
        String title = nowPlayingText;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_cannot_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even with no player, so isPrepared is false after any release.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition applies once to whichever track prepares next and is then reset, so later
        // tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // Only a Preparing state starts playback; a track paused during preparation stays prepared
        // but silent until a PLAY resumes it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The next track by the repeat mode, or a stop at the end of the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets the playlist apply its repeat mode; false ends playback with stop,
        // which also drops any pending PLAY.
        if (playlist != null && playlist.next(AdvanceTrigger.END_OF_TRACK)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position read after the seek, in milliseconds.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    /**
     * Waits for the playlist: sends its load intent, and gives up with an error when the manager
     * whose prefix came with the PLAY reports that it could not load it.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // A newer PLAY replaces any earlier pending one together with its failure receiver.
        clearPending();
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title is shown while the playlist loads, before any track is prepared.
            nowPlayingText = title;
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        }
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    // Gives up on the manager's not-loaded broadcast, or on its error broadcast
                    // when the status says loading failed or was cancelled; error broadcasts with
                    // any other status are ignored.
                    String status = result.getStringExtra(
                            "com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS");
                    if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(result.getAction())
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        clearPending();
                        broadcastError(getString(R.string.audio_service_no_playlist));
                    }
                }
            };
            // Both actions are built from the manager's prefix, and CATEGORY_DEFAULT is listed so
            // broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent == null) {
                // A missing load intent is handled like a cancelled one: the pending PLAY is
                // dropped and an error is broadcast.
                throw new PendingIntent.CanceledException("No playlist load intent");
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            broadcastError(getString(R.string.audio_service_no_playlist));
        }
    }

    private void onPlaylistArrived(Playlist arrived) {
        // Accepts only a non-empty playlist with the pending id while autoPlay is set; any other
        // arrival is ignored and the wait goes on.
        if (autoPlay && arrived != null && arrived.size() > 0 && pendingPlaylistId != null
                && pendingPlaylistId.equals(arrived.id)) {
            // The index is read before clearPending, then the arrived playlist replaces the held
            // one and play runs as if the PLAY had named it.
            int index = pendingTrackIndex;
            clearPending();
            playlist = arrived;
            play(index);
        }
    }

    private void clearPending() {
        autoPlay = false;
        pendingPlaylistId = null;
        // Can run any number of times; nulling the field means the receiver is unregistered only
        // once.
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /**
     * Every state change passes here: the playlist's playerState mirrors it, Playing puts the
     * service in the foreground with a fresh notification, Paused leaves the foreground but keeps
     * the notification, Stopped removes it, and a STATE_CHANGED broadcast carries the state name
     * and player type.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * Opens the screen that owns the playlist, or the app's start screen when the playlist names
     * none.
     */
    private Notification buildNotification() {
        Intent open = null;
        // A playlist's className wins; otherwise the package's launch intent, and an empty Intent
        // if the package has none.
        if (playlist != null && playlist.className != null) {
            open = new Intent().setClassName(this, playlist.className);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (open == null) {
            open = new Intent();
        }
        open.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced each time a notification is built.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification channels exist only from O on; creating the same channel again only updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
