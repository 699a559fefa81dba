/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing their result through a static current playlist. A load reads a file through
 * Playlist.PlaylistLoader, checks its age, stores the playlist and announces loaded, not-loaded or
 * error through LocalBroadcastManager. An expand builds a new playlist from the current one plus
 * string-array resources, tells AudioService, replaces the current playlist and can then save it.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through the static helpers. A cancel intent is acted on in
 * onStartCommand, ahead of queued work, and flags the running loader or expander.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546423_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_CURRENT_PLAYLIST = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_CURRENT_PLAYLIST = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager";
	/**
	 * Key under which setStatus writes the status name and getStatus reads it back.
	 */
	static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Static, so a later expand or save intent sees the playlist that an earlier load or expand
	 * stored.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, which then also calls stopSelf.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio546423_PlaylistManager() {
		super("Audio546423_PlaylistManager");
	}

	/**
	 * Create an intent that when started will load the playlist contained in the filename.
	 * @param context The context under with the Audio546423_Playlist manager is run. This class must be declared in the application's
	 * AndroidManifest file.
	 * @param filename The name of the file where the playlist is stored.
	 * @return An intent suitable for calling Context.startService(Intent) with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST);
		intent.setClass(context, Audio546423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; an intent without this extra would
		// get the one-day default from onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from a file.
	 * @param filename Filename containing the playlist.
	 * @param maxAgeMillisecs Maximum age (since last save) in milliseconds beyond which the file loaded
	 * is considered too old and will be ignored. Set to <= 0 to remove any age checking.
	 * @return A Playlist object containing the data from the file given or null on error.  
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the file age is measured from when the request started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// If the loader reports cancelled or failed, nothing is read and the status set
				// by the caller is left as it is.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a file saved 1,000 ms
					// earlier is FRESH; a timestamp later than now gives a negative age and counts
					// as STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Retrieves the current loading and expanding status.
	 * @return PlaylistStatus for the current status of loading or expanding.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(SHARED_PREFS_PLAYLIST_STATUS)) {
				// The stored enum name is turned back into a PlaylistStatus; with no key present
				// the result stays UNKNOWN.
				status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Every action, broadcast and preferences name above starts with this string; the extra keys
	 * do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These helpers read the persisted status, so they report the last value any instance
		// wrote, even after the service has stopped.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress (but never a save).
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// The loader is cancelled by writing its state field, whereas the expander is
			// cancelled through its cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// reaches work already running; the intent is still queued by super, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// Any of three cancel signals turns the result into CANCELLED_LOADING,
					// including an expander left over from an earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						playlist = null;
						
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				if (playlist != null) {
					Intent bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast so receivers can fetch it with
					// getCurrentPlaylist.
					Audio546423_PlaylistManager.setCurrentPlaylist(playlist);
					bintent.putExtra(EXTRA_FILENAME, filename);
					bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
					broadcastManager.sendBroadcast(bintent);
				}
			} else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio546423_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four IDs name string arrays that are passed side by side to addTracks.
					int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					
					// Saving after expansion needs a non-empty filename as well as the flag.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any expansion work; the return skips every later status
					// change and broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);

						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(urlsResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The expander takes over the current playlist's folder,
								// description, type and class name so the built playlist keeps
								// them.
								expander.folder = playlist.folder;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.type = playlist.type;
								expander.className = playlist.className;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Catches a cancel that arrived while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the current playlist is replaced and the
						// broadcast sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent bintent = new Intent();
							bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio546423_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							broadcastManager.sendBroadcast(bintent);
						}
						
						// Runs on the same worker thread after the broadcast; savePlaylist then
						// moves the status from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	
						broadcastError(null, playlistId);
					}
					
				} else {
					// No current playlist exists, so the error broadcast carries neither filename
					// nor playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio546423_PlaylistManager.getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Any missing playlist or filename is handled inside savePlaylist as ERROR_SAVING.
				savePlaylist(playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Writes the playlist through a loader wrapping it; a null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename,
	 * which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// The return skips the ERROR_SAVING path below.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy; the preference feeds getStatus.
		this.status = status;
		saveStatus(SHARED_PREFS_PLAYLIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bintent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is on disk before the worker moves to
				// the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, so EXTRA_STATUS names the cause; null filename or ID is simply
	 * left out of the intent.
	 */
	private void broadcastError(String filename,  String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}
}
