/*
 * Runs playlist work in a background queue: LOAD reads a saved playlist, EXPAND builds a full
 * playlist from the current one plus resource string arrays, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a field and in private preferences, so the
 * static query methods can read it without a service instance. Results go out as local broadcasts,
 * and AudioService is notified on a successful load or expand. A static currentPlaylist links the
 * steps, since EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist left there. CANCEL is
 * caught in onStartCommand on the main thread and sets volatile flags that the worker thread
 * checks.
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

public class Audio546415_PlaylistManager extends IntentService
{

    public Audio546415_PlaylistManager()
    {
        super("Audio546415_PlaylistManager");
        // The UNKNOWN start value lives only in memory; preferences keep the last persisted status
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist loads
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.LOAD", null, context, Audio546415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load, and sets status
     * only in the first three cases. It sets FRESH and notifies AudioService only on success,
     * before onHandleIntent sends its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if(loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before load runs, so the age is measured without the time the
                // load itself takes.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: a timestamp 10,000 ms before now with a max age of 5,000 gives
                    // 10,000 > 5,000, so the result is STALE and null.
                    long loadTimeMilliSecs = currentTimeMilliSecs - loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMilliSecs > 0L && (loadTimeMilliSecs < 0L || loadTimeMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                // A cancelled or failed loader that did not throw sets no status here, so the
                // status stays as the caller left it, LOADING when called from onHandleIntent.
                return result;
            }
            catch(FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the catch blocks, each of which assigns errorStatus.
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the persisted value, not the field, so any context can query it; with nothing stored
     * yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status;
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            status = defaultStatus;
        return status;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; adding
     * "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio546415_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Success returns early so the error path is not reached.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any earlier one; onDestroy skips cancelling it because
            // the status is then SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and onDestroy on this instance, and the preference feeds the
     * static queries; commit writes at once, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must set the status first; each
     * caller in this class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;
        if(getStatus(contextWrapper) == PlaylistStatus.EXPANDING)result = true;
        return result;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager, so it must be set before any intent is handled;
        // onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader busy saving is left running, so a pending save is not marked cancelled.
        if(status != PlaylistStatus.SAVING)
            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME");
            // This default applies only when the extra is absent; createLoadIntent always sets it
            // to 0.
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked only after loadPlaylist returns, using both the flag
                // from onStartCommand and the loader's own state.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else
                {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell reasons apart, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    i.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else
        if("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist left by an earlier LOAD or setCurrentPlaylist; without
            // one it reports ERROR_EXPANDING.
            Playlist unexpanded = currentPlaylist;
            if(unexpanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpanded.id;
            // Each resource id falls back to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int itemTypesResId = intent.getIntExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Only an empty filename stops the flag from being read; a null filename still reads
            // it, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            } else
            if(unexpanded != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander copies the metadata of the unexpanded playlist and then adds
                    // tracks from the four string arrays.
                    expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String itemTypes[] = resources.getStringArray(itemTypesResId);
                        expander.description = unexpanded.description;
                        expander.imageUrl = unexpanded.imageUrl;
                        expander.author = unexpanded.author;
                        expander.link = unexpanded.link;
                        expander.className = unexpanded.className;
                        playlist = expander.addTracks(files, titles, descriptions, itemTypes).build();
                    }
                }
            }
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the new playlist before the broadcast and before any save.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null)
                {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving runs inside the same intent after EXPANDED is set, so the status moves
                // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME"));
        } else
        if("com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent joins the queue, so CANCEL takes effect while
        // an earlier intent is still in onHandleIntent. The cancelled flag is never cleared, so
        // every later LOAD or EXPAND in this instance reports a cancellation.
        if(intent != null && "com.mivorio.dev546104.app988353.Audio546415.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The super call still queues CANCEL, so it also reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives one service instance within the process and a later EXPAND or SAVE in
     * a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
}
