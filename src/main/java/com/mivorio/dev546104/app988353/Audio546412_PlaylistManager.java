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
 * LOAD, EXPAND and SAVE intents run one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, which is why the shared fields are volatile. Each
 * status is also written to shared preferences so readStatus can report it, and results are sent
 * as local broadcasts.
 */
public class Audio546412_PlaylistManager extends IntentService {
	/** A representation of the current play list. */
	private static Playlist currentPlaylist;
	/** An object to do the loading of playlist data from the file system. */
	private volatile Playlist.PlaylistLoader loader;
	/** An object to do the expanding of an unexpanded playlist. */
	private volatile Playlist.PlaylistExpander expander;
	/** The return code used by broadcasts from this object. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Whether the client has requested the service be cancelled. */
	private volatile boolean cancelled;
	/** The local broadcast manager instance. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an instance.
	 */
	public Audio546412_PlaylistManager() {
		super("Audio546412_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist from the specified file name.
	 * @param context the application context.
	 * @param filename the name of the file containing the playlist.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
			"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.LOAD",
			null,
			context,
			Audio546412_PlaylistManager.class
		);
		intent.putExtra(
			"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", filename
		);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use a default of one day (86400000 ms).
		intent.putExtra(
			"com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
		);
		return intent;
	}

	/**
	 * Loads the playlist from the file system.
	 * @param filename the name of the file containing the playlist.
	 * @param maxAge the maximum acceptable age of the playlist in milliseconds.
	 * @return the Playlist object if the file could be loaded, null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled or failed, no status is set here and null is returned;
				// the caller checks for cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Note: at this point we know our file asset load has succeeded.
					final long age = now - loader.timestamp;
					// A timestamp in the future counts as stale. Example: maxAge 86400000 and age
					// 90000000 give STALE and return null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current status from the shared preferences.
	 * @param context the current context.
	 * @return the status found, {@link PlaylistStatus#UNKNOWN} if none could be found.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(
			"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager", Context.MODE_PRIVATE
		);
		if (p != null && p.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(
				p.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}

	/**
	 * Gets the prefix for the strings identifying this intent service.
	 * @return the service prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param p the current Playlist instance, null if none.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves the specified playlist to a file.
	 * @param p the playlist to save.
	 * @param filename the name of the file to save the supplied playlist to.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving. onDestroy does not cancel it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of this service.
	 * @param status the new status value.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcasts read this.status. commit() writes the
		// preferences synchronously.
		this.status = status;
		writeStatus(
			"STATUS",
			status
		);
	}

	/**
	 * Sends a local broadcast to indicate the playlist has been saved.
	 * @param filename the name of the file saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(
			"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_SAVED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
			filename
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the specified status to the shared preferences.
	 * @param key the SharedPreferences key.
	 * @param status the code to save.
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences p = getSharedPreferences(
			"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager", Context.MODE_PRIVATE
		);
		if (p != null) {
			final SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast to indicate the current play list has
	 * generated an error when loading, expanding or saving.
	 * @param filename the name of the file being loaded or saved.
	 * @param playlistId the ID of the playlist being expanded, if applicable.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(
			"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a representation of the current play list.
	 * @return the Playlist instance, null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the service is currently expanding an unexpanded playlist.
	 * Note that it might not actually be running - the status code saved by the service may have
	 * become stale.
	 * @param context the current context wrapper.
	 * @return true if the service is expanding, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the service is currently loading or expanding a playlist.
	 * Note that it might not actually be running - the status code saved by the service may have
	 * become stale.
	 * @param context the current context wrapper.
	 * @return true if the service is loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the service is currently saving or expanding a playlist.
	 * Note that it might not actually be running - the status code saved by the service may have
	 * become stale.
	 * @param context the current context wrapper.
	 * @return true if the service is saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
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
		// Stop any load or expansion that is still in progress; a save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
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
			if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before validation, so isLoadingOrExpanding reports true even if
				// the filename then turns out to be invalid.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME"
				);
				final long maxAge =
					intent.getLongExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns. Any of these flags gives
				// CANCELLED_LOADING, even if a playlist was built.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					final Intent intent_PlaylistLoaded = new Intent();
					intent_PlaylistLoaded.setAction(
						"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
					intent_PlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = p;
					intent_PlaylistLoaded.putExtra(
						"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
						filename
					);
					intent_PlaylistLoaded.putExtra(
						"com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID",
						p.id
					);
					broadcastManager.sendBroadcast(intent_PlaylistLoaded);
				} else {
					final Intent intent_PlaylistNotLoaded = new Intent();
					intent_PlaylistNotLoaded.setAction(
						"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
					intent_PlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING if the
					// loader failed without an exception.
					intent_PlaylistNotLoaded.putExtra(
						"com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS",
						status.name()
					);
					intent_PlaylistNotLoaded.putExtra(
						"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
						filename
					);
					broadcastManager.sendBroadcast(intent_PlaylistNotLoaded);
				}
			} else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on currentPlaylist, so a playlist must already be loaded or set.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = unexpanded.id;
				// All four array resource IDs are required; 0 is not a valid resource for
				// getStringArray.
				final int filesResId = intent.getIntExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID",
					0
				);
				final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID",
					0
				);
				final int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0
				);
				final int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0
				);
				final String filename = intent.getStringExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME"
				);
				// Only an empty filename turns saving off. A null filename keeps saveAfter true,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter =
					!"".equals(filename) &&
					intent.getBooleanExtra(
						"com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
					);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander currentExpander = expander;
							// Metadata is copied from the unexpanded playlist before its tracks
							// are added.
							currentExpander.description = unexpanded.description;
							currentExpander.imageUrl = unexpanded.imageUrl;
							currentExpander.author = unexpanded.author;
							currentExpander.link = unexpanded.link;
							currentExpander.className = unexpanded.className;
							expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand may arrive while tracks are being added, so the
				// check comes after the build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent intent_PlaylistExpanded = new Intent();
						intent_PlaylistExpanded.setAction(
							"com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
						intent_PlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intent_PlaylistExpanded.putExtra(
							"com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID",
							expanded.id
						);
						broadcastManager.sendBroadcast(intent_PlaylistExpanded);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
					"com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME"
				);
				// This saves whatever currentPlaylist holds; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class resets this flag, so a cancel affects every later intent
				// handled by this instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, startFlags, startId);
	}
}
