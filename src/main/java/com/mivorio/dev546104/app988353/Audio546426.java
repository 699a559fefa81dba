/*
 * Runs a screen that lists a fixed set of audio tracks and controls playback through a bound
 * AudioService, with per-track caching through a bound AudioCacheService. The playlist arrives
 * asynchronously: onCreate either builds it from resource arrays or asks
 * Audio546426_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result, hands it to the service and starts CacheSyncTask. AudioServiceReceiver and the
 * progressUpdater runnable keep the seek bar, times, title and play/pause buttons in step with the
 * service, but only while the service's playlist is this screen's own. Shuffle and repeat modes
 * are stored in shared preferences and applied to both the local and the service playlist.
 * Context-menu requests to set a ringtone, notification or alarm sound go through the
 * write-settings and storage-permission steps before SetRingtoneService is started, and the
 * track-info dialog is filled by one of several background metadata tasks.
 */
package com.mivorio.dev546104.app988353;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons and from list rows, and builds the row context menus
 * through the AudioListAdapter callbacks. Most UI work is gated on isServicePlayingPlaylist(), so
 * a service that is busy with another playlist leaves this screen's controls in their idle state.
 */
public class Audio546426 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles results from the playlist manager. It is registered in onStart and unregistered in
	 * onStop, so it misses results that arrive while the screen is stopped; onRestart reads the
	 * manager's stored status to catch up on them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so isSameAs() compares the
				// service's playlist with the old list; only then is the loaded list handed to the
				// service.
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap. getRepeatMode() and getShuffleMode() prefer
				// the saved preferences, so the loaded list takes the user's current modes rather
				// than the ones stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getLastPlaylist() is the manager's static hand-off slot. When it holds null, the
				// broadcast changes nothing on screen.
				Playlist loadedPlaylist = Audio546426_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and player state onto the new list when
					// the service is already on an equivalent playlist, and then gives the list to
					// the service.
					syncWithServicePlaylist(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves right away. The EXPANDED path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist() sends to the manager.
					savePlaylist();
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A paused service makes the elapsed time blink, in the same way the Paused
					// state broadcast in AudioServiceReceiver does.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file to load, the list is rebuilt from the resource arrays. The
				// result comes back later as PLAYLIST_EXPANDED or as ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same install steps as the LOADED branch, except that nothing is saved here
				// and the playback UI is not refreshed.
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio546426_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a list arrived, so the refresh action stops spinning even
				// when the expand produced nothing.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					// Only ERROR_EXPANDING changes the UI, by stopping the refresh animation that
					// expandPlaylist() started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls. Every broadcast is dropped unless the
	 * service's playlist is the same as this screen's, so playback started from another list never
	 * moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.STATE");
					intent.getIntExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
					// valueOf throws on a missing or unknown state name, so the service has to
					// send the STATE extra with every STATE_CHANGED broadcast.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing means a track is about to start: the title is taken from the
						// service, the pause button is shown, and the position is reset to 0:00
						// while loading.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop clears the seekBar reference, so the view is looked up again
							// before it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// The title is blanked only when it isn't already the no-track
							// placeholder, so a stop does not wipe that placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// updatePlaybackUi() restarts the once-a-second progressUpdater and
							// sets the seek bar's max from the new duration.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// All rows are redrawn after every state change so the playing and paused
					// marks move with it. recyclerView is set in onCreate, before onStart
					// registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same unit as getDuration(), which sets the seek
						// bar's max in updatePlaybackUi(). A missing extra reads as 0.
						int position = intent.getIntExtra("com.mivorio.dev546104.app988353.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track placeholder. Non-empty text that arrives while
					// the service is stopped is blanked instead, unless the placeholder is already
					// shown, which matches the Stopped handling above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev546104.app988353.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// A null message leaves the title unchanged.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's record for each playlist item into line with the files on storage
	 * and with what the service is playing, on a worker thread. It reads the outer playlist,
	 * cacheService and audioService fields directly and returns whether any record changed, so
	 * that onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio546426 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean modified = false;
			if (playlist != null && cacheService != null) {
				// storageReady decides whether cached files can be trusted to exist; canDownload
				// decides whether queued downloads may start.
				boolean storageReady = StorageChecker.isStorageAvailable();
				boolean canDownload = StorageChecker.isStorageWritable();
				if (audioService != null) {
					// isCurrent is true when the service plays this same playlist. Otherwise
					// AudioItem.empty() is compared against each row in place of the playing item.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					AudioItem audioItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean matching = item.matches(audioItem);
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// A record flagged as downloaded whose file is gone, or whose storage
							// is unavailable, loses the flag. A record in state DOWNLOADED without
							// the flag gets the flag when its file exists and drops back to NONE
							// when it doesn't. Example: an item with downloaded=false and state
							// DOWNLOADED whose file was deleted ends in state NONE, and modified
							// becomes true.
							if (cacheItem.downloaded) {
								if (!(storageReady && cachedFileExists(cacheItem.filename))) {
									cacheService.setItemFlag(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && cachedFileExists(cacheItem.filename)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items start downloading only when storage is writable and the
							// item is cacheable and not a live stream.
							if (status == CacheItem.CacheState.QUEUED && canDownload) {
								if (item.isCacheable() && !item.trackType.isLiveStream()) {
									cacheService.downloadDefault(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !matching)) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The row the service is on gets STREAMING, PLAYING or PAUSED from the
						// service's live state. A stopped service leaves that row's status as it
						// was.
						if (isCurrent) {
							if (matching) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// The service is not bound
					int count = playlist.size();
					// Without the service, only the file checks run; play marks are not touched.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(storageReady && cachedFileExists(cacheItem.filename))) {
									cacheService.setItemFlag(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && cachedFileExists(cacheItem.filename)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, because the raw AsyncTask works with Object.
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object modifiedObj) {
			Boolean modified = (Boolean) modifiedObj;
			// A cancelled task, such as one that onStop cancelled, does not redraw the list.
			if (!isCancelled() && modified) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;
	/**
	 * -1 until onCreate reads the theme id. The share actions use it for the fallback text.
	 */
	int themeId = -1;
	private static final String PLAYER_STATE = "playerState";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Ids for the legacy showDialog() mechanism, which calls onCreateDialog once per id and
	 * onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * isNewUrl() rejects this URI, and a live-stream info request for it skips the metadata fetch.
	 * It is kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	private boolean autoPlayFirst;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	private static final int SECONDS_PER_DAY = 86400;
	/**
	 * One day: 1000 × 86400 = 86,400,000 ms. The product is computed in int and then widened to
	 * long, which works because it is below the int limit of about 2.1 billion.
	 */
	private static final long REFRESH_INTERVAL_MILLISECS = MILLISECONDS_PER_SECOND * SECONDS_PER_DAY;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the track arrays describe a playlist the manager can expand. In that case the list
	 * is loaded from and saved to a file; otherwise it is built in memory from resources.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before onCreateOptionsMenu has found the refresh
	 * item. onCreateOptionsMenu then starts the animation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is saved in instance state along with the
	 * flag above.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info the progress dialog is fetching. It is non-null while a fetch is
	 * pending and is saved in instance state, so a recreated screen's onPrepareDialog starts the
	 * fetch again.
	 */
	AudioItem pendingTrack;
	MetadataTask infoTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private boolean retainingInstance;
	private static final String CACHE_FILENAME = "Audio546426_cache.dat";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The screen's list. onServiceConnected may replace it with the service's own instance when
	 * the two are the same playlist, after which changes here also apply to what the service
	 * plays.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi audioCacheApi;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private String statusText;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected runs. This keeps onStart
	 * from binding twice and lets onStop unbind even when the connection never completed.
	 */
	private boolean bindingRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * The answer from the system write-settings screen arrives in onActivityResult with this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * These three codes serve as context-menu group ids, as permission request codes and as values
	 * of pendingSoundType. The other groups handled in onContextItemSelected are 4, 6 and 11 to
	 * 19.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * -1 means no sound request is in progress. Both fields are reset together after each outcome.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used and
	 * cleared by onServiceConnected, or by refreshList() once both the playlist and the service
	 * are present.
	 */
	private int autoPlayTrack = -1;

	private static final String PREF_FILE = "com.mivorio.dev546104.app988353.AudioActivity";

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
	 * while paused. stopBlink() halts it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef.get(). The null checks that follow
			// cover a null result.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// A service with an empty list takes this list. A service already on an equivalent
			// list keeps its own instance, and the screen and adapter adopt it, so both sides
			// share one Playlist with the service's current index. A service on some other list is
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A launch-time track request takes priority over autoPlayFirst. Both are cleared
				// so that a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(Audio546426.this.getShuffleMode());
			updateRepeatIcon(Audio546426.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// The file name is set before mergeAndDelete and before the first sync, so both work
			// against audio_cache.dat.
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	/**
	 * Runs the cache sync task once the screen has both its playlist and the cache service.
	 */
	private void startCacheSync() {
		// Only the latest task is kept in cacheSyncTask, which is what onStop cancels.
		if (playlist != null && cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546426_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Evaluates to "audio_event": "Audio" lower-cased, followed by "_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for a row: the title, then artist, album and year in parentheses,
	 * separated by commas. Example: title "Song", artist "A", no album and year "1999" give "Song
	 * (A, 1999)". A remote item also gets a space and its URI. Without a title the URI alone is
	 * used, and with neither the listening_to string is formatted with an empty text.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * WRITE_EXTERNAL_STORAGE is needed before setAsSound(). The sound code doubles as the
	 * permission request code, so onRequestPermissionsResult() can recover the sound type, while
	 * the track index waits in pendingTrackIndex.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation; the permission is requested again once the user accepts it.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code rather than the type parameter; the
										// two hold the same value at this point.
										ActivityCompat.requestPermissions(Audio546426.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission is already granted: the code maps directly to a RingtoneManager type, and
			// an unknown code does nothing.
			switch (type) {
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is passed through to the manager. onCreate passes 0 when a track-info dialog is
	 * being restored and one day otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Start intent to load playlist, or expand it if it wasn't loaded.
		Intent loadIntent = new Intent(
				"com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.action.LOAD",
				null,
				this,
				Audio546426_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546426_playlist.json");
		loadIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}


	/**
	 * Fills the info fields for a live stream and shows the dialog. The work is posted to handler,
	 * so it runs on the UI thread whichever thread the metadata listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final ItemResult result) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					// With no metadata, only the item's title is shown and there is no stream
					// section. Otherwise the song title is appended after a blank line, and the
					// stream section lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if (result == null || result == ItemResult.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						final String newline = System.getProperty("line.separator");
						String songTitle = result.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + newline + newline + songTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 reads as offline; any other value reads as online.
						shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Streams have no artist, album or year, so those sections are hidden in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the colour and keeps whatever drawable the button already has; the
	 * other modes reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both lists. The service's list is reshuffled only when its order differs
	 * from the freshly shuffled local list, so when both are the same object it isn't shuffled a
	 * second time. Switching to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The rows show the new order, the one the service plays.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes to disk before returning. getShuffleMode() reads this value
				// first from now on.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
	 * and differ only in colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service, the local list, the icon and the preference are updated in that order.
	 * getRepeatMode() reads the preference afterwards, so the stored value is the one that counts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Both buttons go to onOk, which tells them apart by its which argument. Back or a touch
	 * outside goes to onCancel.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onOk,
									  DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onOk)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * Pause is shown only when playback is active and the service's list is this screen's;
	 * otherwise play is shown. The views are looked up lazily because they live in the controls
	 * stub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playPlaylist = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without the cache service or for a null or empty name. Otherwise it checks whether a
	 * file exists at the path the service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * False for null and for the URI held in lastBadHtml.
	 */
	private boolean isNewUrl(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Hands newPlaylist to the service after aligning its current index with the item the service
	 * is playing. When the service's list differs from both the screen's current list and
	 * newPlaylist, it returns without handing anything over.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The index is trusted when the service's list holds the service's current
					// item at that position. Otherwise the item is looked up in newPlaylist, first
					// with indexOf and then by URI. Example: the service is at index 3 but its
					// item there differs, and newPlaylist has that URI at 5, so 5 becomes current;
					// a result of -1 leaves newPlaylist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// An internal URI might be the same, but the id may have changed.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list carries the service's playback state, which saveListPosition()
				// later stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package. The answer comes back
	 * in onActivityResult() with WRITE_SETTINGS_REQUEST_CODE, so the pending type and index must survive
	 * until then.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev546104.app988353"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast instance is reused, so repeated messages update a single toast.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours the controls from accentColor. -1 means no colour came from the swatch; activeColor
	 * then comes from the toolbar theme's text colour when that theme attribute exists, and
	 * otherwise keeps its previous value.
	 */
	private void applyColor(int accentColor) {
		int toolbarTheme;
		// If we weren't able to get the swatch, get the color defined for the default
		// theme defined in res/attrs.xml.
		if (accentColor == -1) {
			toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
		// inactiveColor is derived from activeColor by the theme helper, or equals it when there
		// is no toolbar theme. Play, pause, prev, next, the title and both times use the active
		// colour; shuffle and repeat start with the inactive one until their update methods
		// recolour them.
		inactiveColor = activeColor;
		toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * The checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
	 * telephony when setting a ringtone. Each failure shows a long toast. SetRingtoneService does
	 * the work, given the item, the playlist's folder and the type.
	 */
	private void setAsSound(final int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(Audio546426.this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio546426.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio546426.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio546426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio546426.this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Polls once a second while playing and re-posts itself on the seek bar, so it stops by itself
	 * once the service is no longer playing. A position of -1 is passed to the seek bar unchanged
	 * and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, MILLISECONDS_PER_SECOND);
				}
			}
		}
	};


	/**
	 * The view is looked up lazily and cached. A missing view makes the call a no-op.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the index as current even when the service is missing, then sends the service a play
	 * intent carrying the index. The track is read through the adapter, which holds the same
	 * playlist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null ? adapter.getItem(index) : null);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the service isn't bound yet, the same intent also binds it, and
			// onServiceConnected refreshes the UI once it arrives.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to the display name used in the failure toasts.
	 */
	private String getSoundName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid here.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText keeps the title so that onSaveInstanceState can save it and the receivers can
	 * test it against the no-track placeholder.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts a playlist with only its name, type, modes and class name into the manager's static
	 * slot, then asks the manager to fill it from the four track arrays and save it to the
	 * playlist file. The answer comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING;
	 * both stop the animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio546426_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio546426/playlist_7";
		playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio546426_PlaylistManager.setLastPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546426_track_files);
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546426_track_titles);
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546426_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546426_track_types);
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546426_playlist.json");
		expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(
					this,
					this,
					this, playlist,
					R.layout.audio_list_row_audio546426);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Autoplay runs only when the service is stopped, or paused on a different
					// list, so an active session on this list is not interrupted. autoPlayTrack is
					// cleared whether or not it played, and without a pending autoplay the method
					// returns early.
					if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && !isSamePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * A named preference file for the modes, separate from the activity preferences that hold the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		// getSavedRepeatMode() falls back to OFF when nothing is stored and returns null only when
		// getPrefs() does, so the playlist and service fallbacks are reached only in that case.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored name outside RepeatMode.
			String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Like the repeat mode, this falls back to SEQUENTIAL when nothing is stored, and
			// valueOf throws for an unknown stored name.
			String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Reads the index that saveListPosition() stored in the activity preferences, or 0 when none
	 * is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id selects the action, as set in
		// onItemContextMenu and AudioListAdapter.addCacheEntries. Any handled group returns true;
		// an unknown group goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_PERMISSION_REQUEST_CODE:
					if (ringtoneEnabled) {
						// The sound groups first need the system write-settings grant and then the
						// storage permission; each step can leave through a dialog and resume from
						// a callback.
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
						}
					}
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
						}
					}
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
						}
					}
					break;
				// Shares the row's listening text as plain text. When that text is empty, the
				// theme name is used instead; a missing row or playlist shows a toast instead.
				case 4: {
					if (shareEnabled) {
						String strNowListening = "";
						final Intent intent;
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								strNowListening = getListeningText(track);
								if (strNowListening.length() == 0) {
									strNowListening = getString(R.string.listening_to, ThemeNames.getName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, strNowListening);
							} else {
								intent = null;
								Toast.makeText(Audio546426.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(Audio546426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 11:
					// download the track and play it when done
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
							// Separate fresh request codes for the play and load PendingIntents
							// keep the two from matching each other or earlier intents.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							// The play intent carries the track index, the playlist id, the
							// manager's action prefix, the title when there is one, and a pending
							// load intent for the playlist file.
							Intent playIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_MANAGER_PREFIX", Audio546426_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio546426_PlaylistManager.createLoadIntent(this, "Audio546426_playlist.json");
							playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound, the download is requested
								// directly. Otherwise an intent starts the cache service with the
								// same URI and the autoplay pending intent.
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, playPendingIntent);
								} else {
									String uri = track.uri;
									Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", uri);
									cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// cache track
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
							// Both paths ask for the track to be downloaded without playing it;
							// only cacheable tracks that are not live streams qualify.
							if (cacheService == null) {
								String uri = track.uri;
								Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.downloadDefault(track.uri);
							}
						}
					}
					break;
				case 13:
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Needs the bound cache service; otherwise the request is ignored.
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
					// play track
				case 15:
					// Group 14 falls through to 15, so both play the row.
					playTrack(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row the service is currently playing from
					// this same list.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: {
					// delete song path
					boolean modified = false;
					if (audioService != null && playlist != null) {
						// For the playing row, the service also seeks back to 0 before the cached
						// size is set to 0. Other rows only get their size reset, and only with
						// the cache service bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(trackIndex), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(trackIndex), 0);
							modified = true;
						}
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19:
					// delete cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Without the bound service, a DELETE intent starts the cache service
							// with the URI.
							if (cacheService == null) {
								String uri = track.uri;
								Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", uri);
								startService(cacheIntent);
							} else {
								cacheService.deleteCache(track.uri);
							}
						}
					}
					break;
				case 6:
					// track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// showDialog() leads to onPrepareDialog, which starts the metadata
							// fetch for pendingTrack.
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String textToShare = "";
				// Prefers the service's now-playing text, even when the service plays another
				// screen's list, and appends the URI of a remote item. With no prepared track it
				// uses the selected row, and then the theme name.
				if (audioService != null && audioService.isPrepared()) {
					// If a track is loaded in the service, share what's playing.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += playingItem.uri;
					}
				} else {
					// If a track is currently selected, share the selected track.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						textToShare = getListeningText(playlist.getCurrentItem());
					}
				}
				if (textToShare.length() == 0) {
					textToShare =
							getString(R.string.listening_to, ThemeNames.getName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				isHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			case R.id.refresh:
				// Refresh the list
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case R.id.goto_current_track:
				// A true isServicePlayingPlaylist() implies playlist is non-null, so
				// getCurrentIndex() is reached only with a list.
				if (isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				isHandled = true;
				break;
			// The shuffle entries leave isHandled false, so the superclass also receives them. The
			// repeat entries count as handled only when there is a playlist.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Item ids are the row position and group ids select the action, matching
		// onContextItemSelected. The ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(RINGTONE_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (track != null) {
				// The cache entries depend on the track's cache state and on whether the service
				// is playing this row from this list.
				AudioListAdapter.addCacheEntries(menu, position, track, cacheService,
						isServicePlayingPlaylist() && playlist.isCurrentIndex(position));
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play starts from the list's current index, or from 0 without a playlist, after
				// handing the list to the service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.next) {
				// Next and prev go to the service only when it plays this list. Otherwise only the
				// selection moves and the rows redraw.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio546426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio546426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with
				// a toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546426_activity_title);

		// The controls live in this stub, so it is inflated before the buttons and seek bar are
		// looked up.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ThemeNames.getThemeId(this);
		}
		// Saved state is restored before the playlist is requested, because the track-info flags
		// choose the load age passed to loadPlaylist.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no track was requested. A positive value is played once the service and the
			// playlist are both ready.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// If no playlist is currently being loaded or expanded...
		if (!Audio546426_PlaylistManager.isBusyLoading(this)) {
			// Determine if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546426_track_types, R.array.Audio546426_track_files);
			if (playlistExpandable) {
				// The playlist can be expanded; load the saved one.
				needRefreshAction = true;
				// Any dialog state, shown or pending, passes 0 as the age; otherwise one day is
				// passed.
				loadPlaylist((!showingTrackInfo && !trackInfoPending ? REFRESH_INTERVAL_MILLISECS : 0L));
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio546426/playlist_7";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio546426_track_files, R.array.Audio546426_track_titles, R.array.Audio546426_track_descriptions, R.array.Audio546426_track_types);
				playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = getClass().getName();
				// A non-expandable list is built straight from the resource arrays with the saved
				// modes and shown without a service round trip.
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these; a recreation keeps the values just restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio546426_track_types, R.array.Audio546426_track_files);
				needRefreshAction = playlistExpandable;
			}
			// There is a playlist loading or expanding. It will be handled when it's done.
			if (Audio546426_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColor() for theme colours until onToolbarSwatchReady() supplies the swatch.
		applyColor(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Both OK and cancel clear showingTrackInfo, so a recreated screen does not reopen
				// the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, clears the pending
				// track and removes the dialog. With no task running, cancelling does nothing
				// here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share becomes an always-visible action with its own icon, or is removed entirely.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. An animation requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// Cancels the running metadata fetch and drops the pending track and the service reference
		// as the screen goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section shows its heading, line and text only when its value is
				// non-empty; any missing view is skipped. An empty title shows the no-title
				// string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View headingView;
					View lineView;
					// Find the artist views
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Find the album views
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Find the year views
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Find the shoutcast views
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Find the description views
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, which restores the
								// offset saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrack != null) {
					// Live streams fetch stream metadata unless their URI is the one in
					// lastBadHtml. Files use tag readers: assets through a file descriptor under
					// the playlist's folder, and other URIs through a stream.
					if (pendingTrack.trackType.isLiveStream()) {
						final AudioItem pendingItem = pendingTrack;
						if (isNewUrl(pendingItem.uri)) {
							// Get the stream's metadata.
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
									new ShoutcastMetadataTask.Listener() {
										@Override
										public final void onMetadataReady(ItemResult itemResult) {
											showTrackInfo(pendingItem, itemResult);
										}
									});
							infoTask = shoutcastTask;
							shoutcastTask.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, ItemResult.empty());
						}
					} else {
						final AudioItem pendingItem = pendingTrack;
						final MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public final void onMetadataReady(final String title, final String album, final String artist, final String year) {
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// The file's tags, with the item's own title where the
											// file has no title tag; no stream section.
											trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = pendingItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (pendingItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;
							try {
								String assetPath = (pendingItem.uri);
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3". An
								// empty folder leaves the URI as the path, and without a playlist
								// Playlist.ASSETS_FOLDER is used.
								String folder = playlist != null ? playlist.folder : Playlist.ASSETS_FOLDER;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio546426.this, getString(R.string.unable_to_read_asset, pendingItem.title), Toast.LENGTH_LONG).show();
										}
									});
									break;
								}
							}
						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							infoTask = streamTask;
							streamTask.execute(pendingItem.uri);
						}
					}
				} else {
					// With no pending track, the progress dialog is only removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item2;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item2 = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item2 = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item2 = subMenu.findItem(repeatModeId);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						// The player state and current index are stored next to the scroll index
						// in the activity preferences.
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, whether granted or not.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Catches up on the manager's work after the screen returns. EXPANDED status expands
		// again, SAVED reloads with a one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio546426_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it is older than the refresh interval.
				loadPlaylist(REFRESH_INTERVAL_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// The pending track is stored only while a fetch is outstanding; onCreate uses its
		// presence to treat the dialog as pending.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds both services and registers the three receivers; onStop undoes each of them.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app988353.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// cacheBound takes bindService's result, so a failed bind is attempted again on the
			// next start.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the idle or the current playback state right away, before the service connection
		// or any broadcast arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable list unless a save is already running. It then cancels the sync,
		// unbinds both services and unregisters every receiver.
		if (playlistExpandable && !Audio546426_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are cleared so that their next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopBlink();
		stopRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev546104.app988353.Audio546426.PlaylistManager.action.SAVE",
				null,
				this,
				Audio546426_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546426_playlist.json");
		// The playlist is handed over through the manager's static slot, not the intent; only the
		// file name travels as an extra.
		Audio546426_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshAnimation() {
		// Without a refresh item yet, start the animation once the menu is created.
		boolean needStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needStart = false;
		}
		startProgressWhenReady = needStart;
	}

	private void stopRefreshAnimation() {
		// Clears startProgressWhenReady too, so onCreateOptionsMenu will not start the animation
		// again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private boolean canWriteSettings() {
		boolean writeSettings = true;
		// Before API 23 there is no runtime write-settings grant, so the result stays true.
		if (Build.VERSION.SDK_INT >= 23) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	private boolean hasTelephony() {
		// Telephony is assumed when the manager is unavailable; only PHONE_TYPE_NONE counts as no
		// telephony.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private boolean isServicePlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			// True when the service's list is the same playlist as the screen's, whatever its
			// playback state. This test gates the receivers and most controls.
			isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlayingPlaylist;
	}

	@Override
	protected void onUserLeaveHint() {
		// DO NOTHING
	}

	private void updatePlaybackUi() {
		// The seek bar is always looked up again here, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isServicePlaying = audioService != null && isServicePlayingPlaylist();
			if (isServicePlaying) {
				seekBar.setEnabled(true);
				// With the service on this list and a prepared track, the bar takes the duration
				// as its max and the position as its progress. A value of -1 for either time shows
				// 0:00.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when it is missing or is the no-track
					// placeholder, so an error or status message stays until the state changes.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, MILLISECONDS_PER_SECOND);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list; the elapsed time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without the service on this list, everything resets to the no-track state and
				// the rows redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			// Nothing happens before currentTimeView has been looked up, since there is no view to
			// make visible yet.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int textColor) {
		// -1 means there is no vibrant swatch; the controls keep their background.
		if (vibrant != -1) {
			// The controls' background takes the vibrant colour, and applyColor() then colours the
			// controls with the swatch's text colour.
			toolbarColor = vibrant;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				// Back from the write-settings screen: when the grant was given, the remembered
				// request continues with the storage-permission step; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached, passing the
		// literal key given here.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
