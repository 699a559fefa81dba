/*
 * Runs playlist work (load from file, expand from resource arrays, save to file) one intent at a
 * time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Every status change is kept in the volatile status field and also written to shared preferences,
 * so other components can read it through the static getters without a service instance. The
 * loaded or expanded playlist is held in a static field that stays set after the service is
 * destroyed. CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander that onHandleIntent checks after its blocking work.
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

public class Audio546421_PlaylistManager extends IntentService {
	 
	/**
	 * IN_ACTION_PREFIX and OUT_ACTION_PREFIX both begin with this string, so getActionPrefix lets
	 * callers match incoming and outgoing actions alike.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.";
	private static final String IN_ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.";
	private static final String OUT_ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.";
	/**
	 * Every extra key read or written here starts with this string, so senders and receivers must
	 * build keys from the same prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988353.PlaylistManager.extra.";
	private static final String PREF_NAME = "com.mivorio.dev546104.app988353.Audio546421.PlaylistManager";
	private static final String STATUS_PREF = "STATUS"; 

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist is kept after the service is destroyed; it is read and written
	 * through getCurrentPlaylist and setCurrentPlaylist, and set by successful loads and
	 * expansions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the loader field, so the SAVING check keeps a save in progress from
	 * being marked cancelled when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// If we're in the middle of loading or expanding, then cancel it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((IN_ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING and no load is
				// attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, because the load
					// blocks; a cancelled expander left from an earlier EXPAND in the same
					// instance also makes this true.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The not-loaded broadcast carries whatever status loadPlaylist left, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ((IN_ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local once, so every later read in this branch
				// uses the same playlist.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					String currentPlaylistId = sourcePlaylist.id;
					int playlistFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					boolean save = false;
					// A null filename passes this check and can enable save, but savePlaylist then
					// rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;

					} else if (sourcePlaylist != null) { 
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and title, and the
							// assignments below copy its other metadata, so the built playlist
							// keeps the source's identity.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(playlistFilesResId); 
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = resources.getStringArray(playlistTrackTypesResId); 
								expander.link = sourcePlaylist.link;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.folder = sourcePlaylist.folder;
								expander.type = sourcePlaylist.type;
								expander.className = sourcePlaylist.className;
								// The four arrays are passed together as parallel lists of track
								// files, titles, descriptions and types.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may be cancelled from the main thread while addTracks or build
					// runs, so its flag is checked again here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcastPlaylistExpanded(playlist);
						}
						if (save) {
							// If the intent also asked for the playlist to be saved, then do it.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((IN_ACTION_PREFIX + "SAVE").equals(action)) {
				// The SAVE action always saves the static current playlist; savePlaylist sets
				// SAVING again once its inputs pass its checks.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((IN_ACTION_PREFIX + "CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((IN_ACTION_PREFIX + "CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels a loader or expander
				// that is still pending or running.
				stopSelf();
			} 
		}
		// The super call still queues every intent, CANCEL included, and onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist using the Playlist.PlaylistLoader utility.
	 * The maxAgeMillisecs parameter is used to determine how old a playlist file needs to be
	 * before it isn't loaded.
	 * @param filename filename to load.
	 * @param maxAgeMillisecs maximum age in milliseconds the file can be before it isn't loaded
	 * @return a loaded Playlist with audio items OR null if unable to load
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If we were cancelled then loader.isCancelled() will be true.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null with status left at LOADING; the caller sees loader.isCancelled()
					// and reports CANCELLED_LOADING.
					return playlist;
				}

				// For example, with the default maxAge of 86400000 and a file stamped 25 hours
				// earlier, age is 90000000, which exceeds the limit, so the result is STALE; a
				// timestamp in the future gives a negative age and is also STALE.
				long age = now - loader.timestamp;
				// If file is too old (e.g., filename saved more than 24 hours ago) then don't load it.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller broadcasts it and
				// stores it in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			} finally {
				// The finally block sets status only for the caught exceptions; the success and
				// stale paths have already set their own status.
				if (newStatus != null) {
					setStatus(newStatus);
				}
			}
		}

		return playlist;
	}

	/**
	 * Save the specified playlist into the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced with one that wraps the playlist to save; onDestroy leaves
		// it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Send a broadcast to listeners with the status of the operation.
	 * @param filename filename (optional).
	 * @param playlistId playlist ID (optional).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(OUT_ACTION_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the error reason, so callers must set it before calling
		// this method.
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcast = new Intent();
		broadcast.setAction(OUT_ACTION_PREFIX + "PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast goes out, so receivers that call
		// getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(OUT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcast = new Intent();
		broadcast.setAction(OUT_ACTION_PREFIX + "PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(OUT_ACTION_PREFIX + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Status is updated in memory and in preferences on each change, so the stored copy matches
	 * the last state the service reached.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF, newStatus);
	}

	public Audio546421_PlaylistManager() {
		super("Audio546421_PlaylistManager");
	}
 
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(IN_ACTION_PREFIX + "LOAD", null, context, 
				Audio546421_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; when this extra is
        // absent, onHandleIntent uses a 24-hour default instead.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the stored status, so they work from any context whether or not the
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		SharedPreferences pref;

		pref = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF)) {
			// The stored value is always an enum name written by saveStatus, so valueOf can map it
			// back.
			return PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref;
		SharedPreferences.Editor prefEditor;

		pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null) {
			prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the caller goes on
				// to broadcast.
				prefEditor.commit();
			}
		}
	}
}
