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

/**
 * Intents are handled one at a time on a worker thread. status, loader, builder and cancelled are
 * volatile because onStartCommand and onDestroy touch them on the main thread while onHandleIntent
 * runs.
 */
public class Audio546419_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546419.PlaylistManager";

	private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX+".broadcast";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988353.PlaylistManager.extra";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".MAX_AGE_MILLISECS";

	// Config data and Prefs:
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Current Playlist. This is set when loading and expanding.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Status of playlist loading and expanding.
	 * See also:
	 * {@link #saveStatus(String, PlaylistStatus)} and
	 * {@link #readStatus(ContextWrapper)}
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true if operation has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * If currently loading or saving, the playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * If currently expanding, the playlist builder
	 */
	private volatile Playlist.PlaylistExpander builder;


	/**
	 * Prefix of all playlist manager Actions
	 * @return prefix of all actions
	 */
	public static String getActionPrefix() {
		// The trailing dot makes this a prefix of every action string, e.g. ACTION_PREFIX +
		// ".action.LOAD".
		return ACTION_PREFIX + ".";
	}

	/**
	 * Creates an intent fired when loading a playlist
	 * @param context context in which the service will be acting
	 * @param filename name of the playlist file to load
	 * @return the newly created Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no limit in loadPlaylist, so any saved playlist is accepted.
		// Without this extra, onHandleIntent would use one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates a new {@code PlaylistManager}, naming its worker thread.
	 */
	public Audio546419_PlaylistManager() {
		super("Audio546419_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		return;
	}

	@Override
	public void onDestroy() {

		// Cancel loading if applicable:
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expanding if applicable:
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

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day. It applies only when the intent lacks the extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel set by onStartCommand during the load wins, even if a playlist came
					// back.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null)
							handleActionLoad(filename, playlist);
						else {
							// Broadcast playlist NOT_LOADED:
							Intent goods = new Intent();

							goods.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							goods.addCategory(Intent.CATEGORY_DEFAULT);

							// This is the status loadPlaylist left behind, e.g. STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							goods.putExtra(EXTRA_STATUS, status.name());
							goods.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(goods);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist to expand:
				final Playlist playlist = Audio546419_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// The id is kept so error broadcasts after building can still name the
					// playlist.
					final String id = playlist.id;

					// File Names Res Id:
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Titles Res Id:
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					// Descriptions Res Id:
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					// Track Type Codes Res Id:
					final int trackTypeCodesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename. savePlaylist also rejects null and
					// broadcasts an error.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// A cancel that arrived before this intent started skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (builder != null) {
								final String[] fileNames = res.getStringArray(fileNamesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeCodes = res.getStringArray(trackTypeCodesResId);

								// Copy header info from old playlist:
								builder.title = playlist.title;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.className = playlist.className;

								newPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypeCodes).build();
							}
						}
					}
					// This is checked after build so that a cancel arriving during addTracks is
					// reported as cancelled, not as an error.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null)
							handleActionExpand(playlist, newPlaylist, filename, saveAfterExpanding);
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself reports a null playlist or an empty filename as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handle cancelling:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expansion already in progress.
			cancelled = true;

			// Cancel loading if applicable:
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel expanding if applicable:
			if (builder != null) {
				builder.cancel();
			}

			// Stopping the service also runs onDestroy, which cancels anything still pending.
			stopSelf();
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast the newly expanded playlist, making it current, and save
	 * it if requested.
	 */
	private void handleActionExpand(Playlist oldPlaylist, Playlist newPlaylist,
			String filename, boolean saveAfterExpanding) {

		setStatus(PlaylistStatus.EXPANDED);

		// This is told about the new playlist before it becomes current.
		AudioService.onPlaylistExpanded(newPlaylist);

		if (newPlaylist != null) {
			// Broadcast expanded:
			Intent goods = new Intent();

			goods.setAction(BROADCAST_PLAYLIST_EXPANDED);
			goods.addCategory(Intent.CATEGORY_DEFAULT);

			// The new playlist is set current before broadcasting, so receivers calling
			// getCurrentPlaylist see the expanded one.
			Audio546419_PlaylistManager.setCurrentPlaylist(newPlaylist);

			goods.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

			broadcastManager.sendBroadcast(goods);
		}
		if (saveAfterExpanding) {
			savePlaylist(newPlaylist, filename);
		}
	}

	/**
	 * Load new playlist from file name
	 * @param filename name of the playlist file
	 * @param maxAgeMilliSecs maximum age of the saved playlist; {@code 0} or less for no limit
	 * @return the newly loaded {@link Playlist}. {@code null} if unable to load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		Playlist theGoods = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();

				// Load header only:
				loader.load(this, filename);

				// A cancelled or failed header load leaves status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check header age:
					long ageMillis = nowMillis - loader.timestamp;
					// Example with a limit of 86400000: a header saved 3600000 ms ago passes. A
					// saved time in the future gives a negative age and counts as stale, unless
					// there is no limit.
					if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {

						// Fully re-load the playlist:
						theGoods = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(theGoods);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return theGoods;
	}

	/**
	 * Make the loaded playlist current and broadcast that it has been loaded.
	 */
	private void handleActionLoad(String filename, Playlist playlist) {

		if (playlist != null) {
			// Broadcast playlist loaded:
			Intent goods = new Intent();

			goods.setAction(BROADCAST_PLAYLIST_LOADED);
			goods.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is made current before the broadcast goes out, as in
			// handleActionExpand.
			Audio546419_PlaylistManager.setCurrentPlaylist(playlist);

			goods.putExtra(EXTRA_FILENAME, filename);
			goods.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(goods);
		}
	}

	/**
	 * Save the given playlist to the file named by filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// The playlist must be non-null and the filename non-empty. Otherwise ERROR_SAVING is
		// broadcast, possibly with no filename extra.
		if (playlist != null && filename != null && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			// loader now holds the save, which is why onDestroy leaves it alone while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast playlist saved:
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the {@code status}, and save it in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted so other components can check it through readStatus
		// without reaching this service.
		saveStatus(STATUS_PREF, status);
	}

	/**
	 * Broadcast the {@link #BROADCAST_PLAYLIST_SAVED} intent
	 * the supplied filename extra set to {@link #EXTRA_FILENAME}. 
	 */
	private void broadcastSaved(String filename) {

		Intent goods = new Intent();

		goods.setAction(BROADCAST_PLAYLIST_SAVED);
		goods.addCategory(Intent.CATEGORY_DEFAULT);
		goods.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(goods);
	}

    /**
     * Store value of attr in shared prefs.  
     * 
     * @param key key of value
     * @param value value to set
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

	/**
	 * Broadcast the {@link #BROADCAST_ERROR} intent with existing
	 * {@code status} added as extra, and the {@code filename} and
	 * {@code id} they are not {@code null}
	 */
	private void broadcastError(String filename, String id) {

		// Broadcast error:
		Intent goods = new Intent();

		goods.setAction(BROADCAST_ERROR);
		goods.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers must call setStatus first, since the current status is what gets sent.
		goods.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			goods.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			goods.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(goods);
	}

	/**
	 * Get current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared across the process and outlives this service instance.
		return currentPlaylist;
	}

	/**
	 * Read status from shared preferences
	 * @param cw context
	 * @return status read from shared preferences, or {@code UNKNOWN}
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus theGoods = PlaylistStatus.UNKNOWN; 
	    SharedPreferences settings = cw.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
	    
	    // With no stored value this returns UNKNOWN.
	    if (settings != null && settings.contains(STATUS_PREF))
	    	theGoods = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
	    return theGoods;
	}
	
	/**
	 * Set current playlist
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Whether the stored status is expanding
	 * @param cw context
	 * @return {@code true} if expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status is loading or expanding
	 * @param cw context
	 * @return {@code true} if loading or expanding
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status is saving or expanding
	 * @param cw context
	 * @return {@code true} if saving or expanding
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		// EXPANDING counts as saving because an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
