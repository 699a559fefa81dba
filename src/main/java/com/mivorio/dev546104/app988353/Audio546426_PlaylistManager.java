/*
 * Runs playlist jobs (load, expand, save and cancel) as an IntentService, so load, expand and save
 * intents are handled one at a time on a worker thread in onHandleIntent, while cancel is acted on
 * at once in onStartCommand on the main thread. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers. Results go out as local broadcasts carrying the file name, playlist
 * id or status. The most recent loaded or expanded playlist is kept in the static lastPlaylist,
 * which expand and save read as their input.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546426_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. Load and expand replace it, expand and save read
     * it, and other code can preset it through setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * The fields below are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, so a cancel or onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    public Audio546426_PlaylistManager() {
        super("Audio546426_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built with this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio546426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path, so callers must check the status (STALE, NOT_FOUND,
     * ERROR_LOADING) to tell the failures apart. On success it also tells AudioService before the
     * caller sends any broadcast.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Stale if the age is over the limit or negative, meaning a timestamp after
                    // now. Example: with maxAge 86400000 and timestamp = now - 90000000, age
                    // 90000000 > 86400000, so the status becomes STALE and null is returned. A
                    // maxAge of 0 or less skips this test.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static final String ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988353.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String FILE_PLAYLIST_MANAGER = "com.mivorio.dev546104.app988353.Audio546426.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    /**
     * Reads the status that setStatus last committed, so it works from any component with a
     * ContextWrapper, even while the service is not running. It returns UNKNOWN when nothing was
     * ever stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio546426_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING with an
     * error broadcast. A successful save returns early, so the error path below runs only on a
     * skipped save or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is persisted at once, so the static is* checks see the same value as the
     * in-memory field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(FILE_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the next step,
                // such as a broadcast, happens.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. For example,
     * a cancelled load sends CANCELLED_LOADING.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy because an expansion can be followed by a save.
     */
    static boolean isBusyLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while a save is in progress, so leaving the service does not
        // stop a save partway. Loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, i.e. 24 hours, while
                // createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        86400000L);
                Playlist playlist;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel that came in during the load, through the flag or through the
                    // loader or builder state, wins over any result, including a playlist that did
                    // load.
                    final boolean wasCancelled = cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled());
                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so receivers calling
                            // getLastPlaylist get the new playlist.
                            lastPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion always builds on the last loaded or expanded playlist. With none, it
                // goes straight to ERROR_EXPANDING.
                final Playlist oldPlaylist = lastPlaylist;
                final String oldPlaylistId = oldPlaylist != null ? oldPlaylist.id : null;
                if (oldPlaylist != null) {
                    // Resource ids default to 0 when the extra is missing and are passed to
                    // getStringArray unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty file name blocks saving here. A null name with the save flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(outputFileName)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel received before the build starts ends the job here, and the early
                    // return skips everything after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the current playlist's own tracks.
                                // addTracks then adds the entries from the given resource
                                // arrays.
                                builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descs = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The old playlist's items, title, description, type and class
                                    // name are copied onto the builder before addTracks, so the
                                    // result keeps its metadata.
                                    builder.items = oldPlaylist.items;
                                    builder.title = oldPlaylist.title;
                                    builder.description = oldPlaylist.description;
                                    builder.type = oldPlaylist.type;
                                    builder.className = oldPlaylist.className;
                                    expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks or build
                    // throws away the built playlist.
                    final boolean cancelledDuringBuild = builder != null && builder.isCancelled();
                    if (cancelledDuringBuild) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before lastPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving happens only after the EXPANDED broadcast, so listeners see
                            // the expansion first and then a SAVED or ERROR broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but it may finish in ERROR_SAVING if no
                // playlist has been loaded yet.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker thread is
            // busy with the running job. Setting the flag and the loader and builder state lets
            // that job see the cancel at its next check.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
