/*
 * Runs playlist work for the app on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist with tracks from string-array resources, or saves it, and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in a volatile field
 * and in SharedPreferences, so the static helpers can answer status queries from any component
 * without touching the service. The static currentPlaylist links the actions: a load or expand
 * sets it, an expand uses it as its template, and a save writes it. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * checks after it runs.
 */
package com.mivorio.dev546104.app988353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app988353.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app988353.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546422_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988353.Audio546422.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app988353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";// Defaults to false
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS";// Defaults to 24 hours

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it is widened to
	 * long.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Puts a max age of 0, which loadPlaylist reads as no age limit, so the 24-hour default
	 * applies only to load intents that leave the extra out.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546422_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * used by other components.
	 */
	private static Playlist currentPlaylist;

	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app988353.Audio546422.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once set it also marks later load and expand
	 * intents handled by this instance as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio546422_PlaylistManager() {
		super("Audio546422_PlaylistManager");
	}

	/**
	 * Returns null unless the loaded file is within the age limit. The status is always set to
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, except when the loader ends cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgePlaylistMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from the moment the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// && binds tighter than ||, so the test is maxAge <= 0 or 0 <= age <= maxAge;
					// with the 86,400,000 default, a file aged 90,000,000 ms gives STALE and null,
					// and a timestamp in the future gives a negative age, also STALE.
					if (maxAgePlaylistMillis <= 0L || age >= 0L && age <= maxAgePlaylistMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Writes with commit, which is synchronous, so readStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws on a string that is not a constant name; saveStatus always stores
			// name(), so values written here read back.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null name or an empty name skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad input or an IOException; a successful save returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save that is under way is not
		// marked cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loadPlaylist returns, since a cancel from onStartCommand can
					// only take effect on work that is still running.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(ACTION_PLAYLIST_LOADED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							finishedIntent.putExtra(EXTRA_FILENAME, fileName);
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
					}
					else {
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader failed without throwing.
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						finishedIntent.putExtra(EXTRA_STATUS, status.name());
						finishedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(finishedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist template = currentPlaylist;
				if (template != null) {
					Playlist playlist = null;
					final String templatePlaylistId = template.id;
					// Each of the four ids must be supplied, because 0 is not a valid resource id
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing name is null, which passes the empty-string test; with the flag
					// true, savePlaylist then gets null and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began stops here with the template's
					// id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(template.id, template.title);
							if (expander != null) {
								final String[] trackFileNames = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = template.description;
								// The template's metadata and items carry over, and addTracks then
								// adds the tracks read from the four resource arrays.
								expander.items = template.items;
								expander.author = template.author;
								expander.link = template.link;
								expander.className = template.className;
								playlist = expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the template with the result means a later SAVE writes the
							// expanded playlist.
							currentPlaylist = playlist;
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself; the status set here covers the read of
				// the file name extra.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancel
			// reaches work that is already running, while the cancel intent itself later reaches
			// onHandleIntent and does nothing there.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(ACTION_PLAYLIST_SAVED);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(finishedIntent);
	}

	private void broadcastError(String fileName, String templatePlaylistId) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(ACTION_ERROR);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, and adds the file name and playlist id only when they
		// are non-null, so receivers must allow for either being absent.
		finishedIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			finishedIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (templatePlaylistId != null) {
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
		}
		broadcastManager.sendBroadcast(finishedIntent);
	}

}
