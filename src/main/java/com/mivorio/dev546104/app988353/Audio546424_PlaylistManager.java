/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks read from string-array resources, and saving it. The action of
 * each incoming Intent picks a branch in onHandleIntent, and results go out as local broadcasts
 * carrying filename, playlist id or status extras. Progress is kept in the volatile status field
 * and also in SharedPreferences under STATUS, which lets the static isBusy and isExpanding helpers
 * read it from other components. Expand and save act on the static current playlist, so a load or
 * expansion must come first. Cancel requests are caught in onStartCommand on the main thread,
 * which sets flags that the worker checks.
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

public class Audio546424_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance. It is set after a successful load or expansion
   * and read by the expand and save branches.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and builder are held in fields so that onStartCommand and onDestroy, on the main
   * thread, can cancel whichever one the worker is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Set by ACTION_CANCEL and never cleared in this class, so later load and expand requests
   * handled by this instance end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Created in onCreate; every broadcast goes through it, so results stay within the app process.
   */
  private LocalBroadcastManager broadcaster;

  private static final String MANAGER_NAME = "com.mivorio.dev546104.app988353.Audio546424.PlaylistManager";

  private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988353." + "PlaylistManager" + ".extra.";

  public static String getActionPrefix() {
    return MANAGER_NAME + ".";
  }

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
      + "MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


  private static final String ACTION_PREFIX = MANAGER_NAME + ".action.";

  public static final String ACTION_LOAD = ACTION_PREFIX
      + "LOAD";

  public static final String ACTION_EXPAND = ACTION_PREFIX
      + "EXPAND";
      
  public static final String ACTION_SAVE = ACTION_PREFIX
      + "SAVE";
  
  public static final String ACTION_CANCEL = ACTION_PREFIX
      + "CANCEL";

  
  private static final String BROADCAST_PREFIX = MANAGER_NAME
      + ".broadcast.";
  
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_LOADED";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_NOT_LOADED";
  
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
      + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
      + "PLAYLIST_SAVED";
      
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX
      + "ERROR";

  
  public static final String STATUS = "STATUS";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;


  /**
   * Builds an explicit intent to this service. Because the age extra is 0, loads started this way
   * skip the staleness check.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio546424_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check when loading
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load was neither cancelled nor failed and the file is fresh
   * enough; otherwise it returns null and the reason stays in status. If the loader reports
   * cancelled or failed without throwing, status is left as the caller set it. For example, with a
   * max age of 86,400,000 a file whose timestamp is 90,000,000 ms old is STALE, a timestamp in the
   * future gives a negative age and is also STALE, and a max age of 0 skips the check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    // Stored in the field before loading so that a cancel arriving mid-load reaches this loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillisecs = now - loader.timestamp;
          if (maxAgeMillisecs > 0
              && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. Enum.valueOf
   * throws IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        MANAGER_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio546424_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast. Success ends in SAVED and a saved broadcast. tryingToSave is cleared only in
   * the else branches.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean tryingToSave = true;
    boolean errorOccurred = false;

    if (tryingToSave && playlist != null) {
      if (tryingToSave && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy skips cancelling the loader while status is SAVING,
        // so destroying the service does not cancel a save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (tryingToSave && loader != null) {
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
          } catch (IOException e) {
            e.printStackTrace();
            errorOccurred = true;
          }
        }
      } else {
        // no file specified
        tryingToSave = false;
      }
    } else {
      // nothing to save
      tryingToSave = false;
    }
    if (!tryingToSave || errorOccurred) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates both the field and the preferences; the static query methods read only the preference
   * copy.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(MANAGER_NAME,
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure happened; the filename and
   * id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return Audio546424_PlaylistManager.currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as busy here and in isBusySaving, since an expansion can run a save at its
   * end.
   */
  static boolean isBusyLoading(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
  }

  public Audio546424_PlaylistManager() {
    // The string names the worker thread.
    super("Audio546424_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every branch broadcasts through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (builder != null) {
      if (builder.isPending() || builder.isRunning()) {
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Set first, so isBusyLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the 24-hour default applies.
        long maxAgeMillisecs = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // A cancel from onStartCommand, or a cancelled loader or builder, turns the result into
          // CANCELLED_LOADING even when a playlist was read.
          if (!cancelled
              && (loader == null || !loader.isCancelled())
                && (builder == null || !builder.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
              // or LOADING when the loader stopped without throwing.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              broadcaster.sendBroadcast(broadcastIntent);
            }

          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }

        } else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion needs the playlist from an earlier load or expansion; without one, it ends in
        // ERROR_EXPANDING with no ids.
        Playlist unexpanded = Audio546424_PlaylistManager.currentPlaylist;
        if (unexpanded != null) {
          String playlistID = unexpanded.id;
          // The ids default to 0, and getStringArray below throws Resources.NotFoundException for
          // an id with no resource.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs a non-empty name. A null filename passes this test, and the save then
          // ends in ERROR_SAVING inside savePlaylist.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
            return;
          } else if (unexpanded != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field so a cancel can reach it. The copied fields carry the
              // original playlist's metadata into the built one.
              builder = new Playlist.PlaylistExpander(unexpanded.id,
                  unexpanded.title);
              if (builder != null) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources
                    .getStringArray(descriptionsResID);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResID);
                Playlist.PlaylistExpander playlistBuilder = builder;
                playlistBuilder.description = unexpanded.description;
                playlistBuilder.imageUrl = unexpanded.imageUrl;
                playlistBuilder.author = unexpanded.author;
                playlistBuilder.link = unexpanded.link;
                playlistBuilder.className = unexpanded.className;
                playlist = playlistBuilder
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // Checked after build, so a cancelled builder wins over a playlist that was built.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the current playlist is replaced and the broadcast goes
            // out.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);

              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Runs on the same worker thread after the expanded broadcast, moving status from
            // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {

        // Set before savePlaylist checks its inputs, so isBusySaving is true from the start of the
        // save.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = Audio546424_PlaylistManager.currentPlaylist;

        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread for each start request, before the intent is queued, so a cancel takes
   * effect while the worker is busy. The cancel intent is still passed to super and queued, and
   * its branch in onHandleIntent does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {

      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // stop any load or expansion in progress
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }

        // stopSelf without a start id stops the service whatever requests are still queued.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
