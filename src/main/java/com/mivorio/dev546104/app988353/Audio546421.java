/*
 * Drives one playlist screen: a scrolling track list with play, pause, skip, shuffle and repeat
 * controls, fed by AudioService for playback and AudioCacheService for downloaded copies. The
 * playlist either is built at once from resource arrays in onCreate or arrives later from
 * Audio546421_PlaylistManager through local broadcasts, after which it is realigned with whatever
 * the playback service is already playing. onStart binds both services and registers the broadcast
 * receivers, and onStop unbinds and unregisters them, so every service or broadcast callback only
 * runs between those two calls. The per-row context menu sets ringtones through
 * SetRingtoneService, shows a track-info dialog filled by background metadata tasks, and drives
 * cache downloads. Shuffle and repeat modes are kept in shared preferences, and the list scroll
 * position in activity preferences.
 */
package com.mivorio.dev546104.app988353;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetFileDescriptor;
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
 * One activity serves as click listener for the control buttons and as row-click and
 * row-context-menu listener for the AudioListAdapter it creates in refreshList.
 */
public class Audio546421 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Static, so all instances of this screen use one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeNames, and the share actions use it
	 * for their fallback text.
	 */
	int themeId = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist can
	 * be expanded, and kept across recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until built or loaded. After the service connects it may be swapped for the service's
	 * own instance, so that both then move one shared cursor.
	 */
	private Playlist playlist;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; most UI code checks it for
	 * null before use.
	 */
	private AudioService audioService;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Passed to the cache service through setCurrentFilename as soon as it connects.
	 */
	final static String CURRENT_FILENAME = "audio_cache.dat";
	/**
	 * All three receivers are registered here, so they only hear broadcasts sent in-process
	 * through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Yields "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * True only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted and setSound
	 * refuses.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Delegates to the shared parentChecker with a constant key put together by concatenation.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "m" +  //$NON-NLS-1$
				"a" +  //$NON-NLS-1$
				"t" +  //$NON-NLS-1$
				"e" +  //$NON-NLS-1$
				"r" +  //$NON-NLS-1$
				"i" +  //$NON-NLS-1$
				"a" +  //$NON-NLS-1$
				"l"); //$NON-NLS-1$
	}

	/**
	 * Created while the activity is constructed on the main thread, so anything posted to it runs
	 * on the UI thread; the metadata callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept apart from the permission request codes 1 to 3 that setSoundWithPermission uses, so
	 * onActivityResult can tell this result from the others.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Filename under which the playlist manager loads and saves this screen's list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio546421_playlist.json";

	/**
	 * Together with pendingTrack, holds one ringtone request while a permission dialog or the
	 * system write-settings screen is up; -1 in both means no request is waiting, and every
	 * outcome resets them.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Found lazily by setCurrentTime and setTotalTime and cached here.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Whether the track resource arrays describe an expandable playlist; decides between loading
	 * through the manager and building from resources, and whether onRestart and onStop talk to
	 * the manager.
	 */
	private boolean playlistExpandable;

	private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Only the latest sync task is kept, so onStop can cancel it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Goes true as soon as bindService succeeds in onStart, before the connection callback runs,
	 * so onStop unbinds even a connection that never came up.
	 */
	private boolean cacheBound;

	private int toolbarColor;
	/**
	 * Semi-transparent white until applyTheme picks real colors; accentColor tints active controls
	 * and mutedColor tints the inactive shuffle and repeat icons.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int mutedColor = 0xDFFFFFFF;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;

	/**
	 * Once the cache service is up, it sets the working cache filename, folds in the
	 * screen-specific cache file, then tries the sync, which needs cacheService to be non-null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			cacheService.setCurrentFilename(CURRENT_FILENAME);
			cacheService.mergeAndDelete("Audio546421_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag and cacheApi are reset; cacheService keeps its last reference.
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Runs the cache sync task once the screen has both its playlist and the cache service.
	 */
	private void startCacheSync() {
		// Called both from the cache connection and after each playlist load or expand, so
		// whichever of the two arrives second actually starts the task. The task reads the
		// activity's fields directly, hence execute() with no arguments.
		if (playlist != null && cacheService != null) {
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Type 1, 2 or 3 picks ringtone, notification or alarm, and the same number is used as the
	 * permission request code, so onRequestPermissionsResult can recover the type from
	 * requestCode. The pending fields are stored first because the permission path finishes
	 * asynchronously. Without storage permission it asks, showing a rationale first when the
	 * system suggests one, and returns; with permission it sets the sound at once and clears the
	 * request.
	 */
	private void setSoundWithPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; explain first if the system suggests it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still equals type here, so the request code again
								// names the sound type.
								ActivityCompat.requestPermissions(Audio546421.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								pendingType = -1;
								pendingTrack = -1;
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}

			return;
		}
		// Any type outside 1 to 3 sets nothing but still clears the pending request below.
		switch (type) {
			case 1:
				setSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSound(track, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Checks run in a fixed order, each with its own message: storage mounted, a playlist present,
	 * a valid index, not a live stream, and a phone for ringtones. For example an alarm request on
	 * a live-stream row stops at the live-stream check with a toast naming the alarm sound. Only
	 * when all pass does SetRingtoneService get the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setSound(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony can still take notification and alarm sounds;
					// only ringtones are refused.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Below API 23 write-settings access needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.System.canWrite(this)) {
			return false;
		}
		return true;
	}

	/**
	 * Reports a phone when the TelephonyManager cannot be obtained, so a null manager still lets
	 * the ringtone entry appear.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * One listener serves both buttons, and callers switch on which; dismissing by back or outside
	 * touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
						 DialogInterface.OnClickListener clickListener,
						 DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The positive button opens the system write-settings screen for this package; when the user
	 * comes back, onActivityResult with WRITE_SETTINGS_REQUEST_CODE replays the stored request
	 * through setSoundWithPermission, which may then still ask for storage permission.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app988353"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						pendingType = -1;
						pendingTrack = -1;
						break;

					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission. A cancelled request
	 * arrives with empty grantResults and sets nothing. setSound is called directly because
	 * permission was just granted. The pending request is cleared for every code, including ones
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled here; super still sees every result.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both values must be set; for example pendingType 2 and pendingTrack 5 replay as
				// setSoundWithPermission(2, 5).
				if (pendingType != -1 &&
						pendingTrack != -1) {
					setSoundWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing when the layout has no total-time view.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * 0xffffffff (opaque white) is a sentinel meaning use the toolbar theme's text color; if no
	 * toolbar theme is defined, the accentColor field keeps its previous value. mutedColor starts
	 * equal to accent and is then derived from it by ThemeAttrs when a theme exists. Transport
	 * buttons, title and times get the accent, the shuffle and repeat indicators get the muted
	 * color. onToolbarSwatchReady passes a text color that is itself opaque white through the same
	 * theme path.
	 */
	private void applyTheme(int accentColor) {
		if (accentColor == 0xffffffff) {
			int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeAttr));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// Reset before the optional derivation, so without a toolbar theme muted and accent are
		// the same color.
		this.mutedColor = this.accentColor;
		int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			mutedColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeAttr), this.accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Muted here only as a start; updateShuffleIcon and updateRepeatIcon retint these with the
		// accent whenever a mode is on.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * The intent carries only the filename; the playlist itself is handed over through
	 * Audio546421_PlaylistManager.setCurrentPlaylist, set before startService.
	 */
	private void persistPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.SAVE", null,
				this, Audio546421_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio546421_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ordering on connect: store the service, redraw controls, restart blinking if this playlist
	 * is paused, reconcile playlists, consume any auto-play request, then redraw the mode icons. A
	 * service with no playlist or an empty one is given this screen's list without auto-play; one
	 * holding the same list is adopted instead; a service busy with some other list is left as it
	 * is.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			updateControls();
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null &&
					audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null ||
						servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object, so
					// cursor moves made by the service show up in the rows once the adapter is
					// rebound to it.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent beats the generic pendingPlay;
				// either request is consumed once. Unlike refreshList, no check on the service's
				// current state is made here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				} else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Registered in onStart for the ringtone-set and error actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app988353.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type, such as TYPE_ALL,
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int textId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(textId);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Publishes an empty automatic playlist carrying the current shuffle, repeat and class name
	 * through the manager's static slot, then asks the manager to fill it from the four resource
	 * arrays and save it afterwards. The refresh indicator shown here is hidden again when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio546421_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio546421/" + "playlist_3";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio546421_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546421_track_files);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546421_track_titles);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546421_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546421_track_types);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefresh();
	}

	/**
	 * The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.action.LOAD", null,
				this, Audio546421_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * audioBound is true only after onServiceConnected; bindRequested covers the gap between
	 * bindService and that callback so onStart does not bind twice. onStop resets both.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A request to start track 0; onCreate sets it false, and refreshList or the connection
	 * callback consumes it.
	 */
	private boolean pendingPlay;

	/**
	 * These flags gate the context-menu entries and their handlers; all are on for this screen.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShareAction = true;
	private boolean showShare = true;

	/**
	 * Remembers a showRefresh call made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Play hands this playlist to the service and sends the play action for the current index, or
	 * 0 without a playlist. Pause and stop are forwarded as-is. Previous and next go to the
	 * service only while it holds this playlist; otherwise they just move the local cursor and
	 * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Replaces the service's playlist even when it was on another list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist is true only with a non-null audioService, so the
				// service calls below have one.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPreviousAction(),
									null, this,
									audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(),
									null, this,
									audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Only SEQUENTIAL counts as off; any other mode switches back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				String message;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					message = getString(R.string.audio_shuffle_is_off);
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setShuffleMode(mode, message);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode selection = getRepeatMode();
				switch (selection) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists, otherwise defers the request
	 * through startProgressWhenReady.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Forces the time back to visible so a stop in the middle of a blink does not leave it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirrors the text last passed to setTrackTitle; compared with the no_track string to tell a
	 * real title from the placeholder, and saved across recreation.
	 */
	private String statusText;

	private SeekBar seekBar;

	/**
	 * Moves the bar and time once, then reposts itself every 1000 ms only while the service
	 * reports playing, so pausing or stopping ends the loop. A position of -1 means none is known
	 * and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * With the service holding this playlist, the bar is enabled, sized to the track duration once
	 * prepared, and the progress loop starts if playing; the seek listener only seeks while this
	 * playlist is still the service's. Otherwise all controls reset to the no_track state and rows
	 * are redrawn so no row shows as active. The bar is looked up afresh on each call.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text only replaces the title when there is no title view yet,
					// no title, or the placeholder; playTrack and onStop clear titleView to force
					// this.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time = "0:00";
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);

					int total = audioService.getDuration();
					// -1 from getDuration means unknown and shows 0:00.
					if (total != -1) {
						String totalTime = TimeFormatter.format(total);
						setTotalTime(totalTime);
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser &&
								audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause shows only when the service is playing this very playlist; otherwise play shows, so
	 * exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean present = play;

		if (present &&
				isPlayingCurrentPlaylist()) {
			present = true;
		} else {
			present = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (present) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (present) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Every broadcast is ignored while the service holds some other playlist. STATE_CHANGED drives
	 * the buttons, bar and blinking per state and then redraws the rows; POSITION_CHANGED moves
	 * the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);

				// The state extra must be an exact PlaybackState name; Enum.valueOf throws on null
				// or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// Clears a real title but leaves the no_track placeholder in place.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button shows during preparation, before sound starts.
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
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

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra(
									"com.mivorio.dev546104.app988353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.mivorio.dev546104.app988353.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; while stopped, a real title is blanked
				// instead of replaced, and the placeholder stays.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
								AudioService.PlaybackState.Stopped) {
					// No new track has been set
					if (statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev546104.app988353.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Cleared in playTrack and onStop; null makes setTrackTitle look it up again and lets
	 * updateControls overwrite the title.
	 */
	private TextView titleView;

	/**
	 * One Toast is reused, so quick successive mode messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;

	/**
	 * OFF and any unknown mode use the plain repeat icon with the muted tint; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor = 0;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					tintColor = mutedColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					tintColor = accentColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this,
							R.attr.colorPrimary));
					tintColor = accentColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					tintColor = mutedColor;
					imageView.setColorFilter(tintColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, and stores the
	 * enum name under REPEAT_MODE with a synchronous commit. Menu callers pass null, so only
	 * button taps show a toast.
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null &&
				message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only switches the tint to the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tintColor = 0;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					tintColor = mutedColor;
					break;

				case SHUFFLE:
					tintColor = accentColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					tintColor = mutedColor;
					imageButton.setColorFilter(tintColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is reshuffled on each switch to SHUFFLE. The service's list gets the same
	 * mode but is shuffled only when its order differs from the local one. For SEQUENTIAL only the
	 * mode field is set here. The choice is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameAsCurrent = false;
				if (playlist != null) {
					sameAsCurrent = servicePlaylist.hasSameOrder(playlist);
				}

				if (!sameAsCurrent) {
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
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null &&
				message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null &&
				message.length() > 0) {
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
	 * statusText is recorded even when the layout has no title view.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds the share text. Example: title Intro with artist Band and album Live gives Intro
	 * (Band, Live). When isRemote is true, the uri follows after a space. Without a title the uri
	 * alone is used; with neither, the text is empty but still wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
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
				// Details are joined with ", " in the order artist, album, year, skipping empty
				// ones; for example title Intro with album Live and no artist gives Intro (Live).
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ?
						(title.length() > 0 ? title + " " : title) + item.uri :
						title;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does not call super, so nothing runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The current index moves first even when nothing can be played. The item is looked up through
	 * the adapter, so track is a row position. With both an item and a service, the service gets
	 * this playlist and a play request for that index. It then binds if not yet bound, or redraws
	 * controls right away. Clearing titleView lets the next control update take the new track's
	 * title.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter)
				recyclerView.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(track);
		}
		if (audioItem != null &&
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", track);
			startService(playIntent);

			titleView = null;

			if (!audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Item whose info is being fetched for dialog 3; saved as a parcelable so a fetch in progress
	 * survives recreation.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Whichever metadata task is running; cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	MetadataTask metadataTask;

	/**
	 * Compared by isNewHtml and saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Private file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences, which
	 * holds the list scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev" + "546104.app988353." +  //$NON-NLS-1$
				"Audio" +  //$NON-NLS-1$
				"Activity", Activity.MODE_PRIVATE); //$NON-NLS-1$
	}

	/**
	 * Values shown by track-info dialog 2, written by showTrackInfo and carried across recreation
	 * through the saved instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so such a
	 * live stream shows empty info instead of starting a fetch.
	 */
	private boolean isNewHtml(String html) {
		if (html != null &&
				!html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Dialog 2 refills the track-info view from the trackInfo fields on every show; dialog 3 is
	 * the progress dialog, and preparing it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// showingTrackInfo guards the fill, so the view is only refilled while the info
				// dialog is meant to be showing.
				if (showingTrackInfo &&
						trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream status, description) shows its
					// heading, rule and text only when its value is non-empty, and hides all three
					// otherwise.
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					lineView =
							trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView)
											trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted because the scroll view has no measured content yet
								// during prepare; trackInfoScrollY is 0 for a fresh dialog and the
								// saved offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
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

			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						// Live streams with a new uri get a stream-metadata fetch; otherwise the
						// dialog opens with an empty result.
						if (isNewHtml(audioItem.uri)) {
							pendingItem = audioItem;
							ShoutcastMetadataTask.Listener listener =
									new ShoutcastMetadataTask.Listener() {
										@Override
										public void onMetadataReady(ItemResult result) {
											showTrackInfo(audioItem, result);
											pendingItem = null;
											removeDialog(3);
										}
									};
							ShoutcastMetadataTask task =
									new ShoutcastMetadataTask(listener);
							metadataTask = task;

							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, ItemResult.empty());
						}
					} else {
						pendingItem = audioItem;

						// File tracks read tags: assets through a file descriptor, anything else
						// through its uri; both report title, album, artist and year.
						MetadataTask.Listener listener =
								new MetadataTask.Listener() {
									@Override
									public void onMetadataReady(String title, String album, String artist, String year) {
										showTrackInfo(audioItem, ItemResult.empty(), new String[]{title, album, artist, year});
									}
								};

						if (audioItem.isAsset()) {
							AssetMetadataTask assetTask =
									new AssetMetadataTask(listener);
							metadataTask = assetTask;

							try {
								String filename = audioItem.uri;
								// For example folder audio and uri a.mp3 open audio/a.mp3; an
								// empty folder leaves the uri as the asset path.
								String folder = playlist != null ? playlist.folder : Playlist.ASSETS_FOLDER;
								if (folder != null &&
										!"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd =
										getAssets().openFd(filename);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, ItemResult.empty());
										}
									});
								}
							}
						} else {
							StreamMetadataTask streamTask =
									new StreamMetadataTask(listener);
							metadataTask = streamTask;

							streamTask.execute(audioItem.uri);
						}
					}
				} else {
					// No item to fetch, for example after a recreation that lost it; the progress
					// dialog is removed from a posted runnable, after prepare returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Row index to start from the launching intent's extra; -1 means none, and it is consumed once
	 * by refreshList or the connection callback.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Four nulls stand for no tags, in the order title, album, artist, year.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
		showTrackInfo(audioItem, result, new String[4]);
	}

	/**
	 * The task and pending item are cleared at once; the rest is posted to the UI thread because
	 * metadata callbacks may come from elsewhere. It removes the progress dialog, fills the
	 * trackInfo fields, and shows dialog 2, whose prepare step draws them.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ItemResult result, final String[] tags) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ItemResult.empty() is compared by reference; any other result counts as
					// stream metadata. For example item title Radio with song Tune gives Radio,
					// two line breaks, then Tune.
					if (result != null &&
							result != ItemResult.empty()) {
						String endl = System.getProperty("line.separator"); //$NON-NLS-1$

						trackInfoTitle = result.getSongTitle().length() > 0 ?
								(audioItem.title + endl + endl + result.getSongTitle()) :
								audioItem.title;

						// Five lines: online or offline (streamStatus 0 means offline), current
						// and unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string
								.metadata_status_online : R.string.metadata_status_offline) +
								endl +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								endl +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								endl +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								endl +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						// A non-empty title tag wins over the playlist title; file tracks get no
						// stream-status text.
						trackInfoTitle = tags[0] != null && tags[0].length() > 0 ? tags[0] : audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a file's tags (title, album, artist, year);
					// stream metadata has none, so those rows stay hidden in dialog 2.
					trackInfoArtist = tags[2];
					trackInfoAlbum = tags[1];
					trackInfoYear = tags[3];
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The adapter is created once with this activity as context and both listeners; later calls
	 * only swap its playlist. The scroll position is restored before any auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio546421));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)
					recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Auto-play needs both a playlist and a bound service; without them the request waits for
		// the connection callback.
		if (playlist == null ||
				audioService == null) {
			return;
		}

		// Auto-play starts only if the service is stopped or paused on some other playlist; a pause
		// on this very playlist is not overridden. Either way the request is consumed.
		if (autoPlayTrack >= 0) {
			boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() &&
							!playingCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			pendingPlay = false;
		} else if (pendingPlay) {
			boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() &&
							!playingCurrentPlaylist)) {
				playTrack(0);
			}
			pendingPlay = false;
		}
	}

	/**
	 * The stored preference wins. The playlist and service fallbacks apply only if getPrefs yields
	 * null; otherwise an unset key already reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Values are written with mode.name(); any other stored string makes valueOf throw.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default for an unset key.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private final static String EXTRA_FROM_NOTIFICATION = "fromNotification"; //$NON-NLS-1$

	/**
	 * LOADED and EXPANDED both adopt the manager's list, keep the user's shuffle and repeat
	 * choices, realign it with the service's current track, redraw, and start the cache sync. Only
	 * LOADED saves the list again and refreshes the controls; EXPANDED was asked to save after
	 * expanding and ends by hiding the refresh indicator. NOT_LOADED falls back to expanding.
	 * PLAYLIST_SAVED is registered but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean restore = false;

			if ("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restore is computed before playlist is replaced. isSameAs compares the service's
				// list with the playlist this activity held until now; after the assignment below
				// it would compare against the loaded list instead.
				restore =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(
												Audio546421.this.playlist));

				// Preserve user choices
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				// Read before playlist is replaced below, since the fallbacks of getShuffleMode
				// and getRepeatMode read the current playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio546421_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restorePlaylistTrack also hands the new list to the service whenever one is
					// bound, so the restore step below sets it a second time.
					restorePlaylistTrack(playlist);
					refreshList();
					startCacheSync();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back, now with the user's modes and the realigned
					// index.
					persistPlaylist();
					if (restore) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				restore =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(
												Audio546421.this.playlist));

				// Preserve user choices
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio546421_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylistTrack(playlist);
					refreshList();
					startCacheSync();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// No persistPlaylist here: the expand request already carried
					// SAVE_AFTER_EXPANDING.
					if (restore) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefresh();
			} else if ("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status must be an exact PlaylistStatus name, or valueOf throws; only
					// ERROR_EXPANDING needs the indicator hidden.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service holds the same list as newPlaylist, the service's current track is located
	 * in the new list: first by the service's index if the item there still equals the service's
	 * item, then by item, then by uri. For example, service index 4 holding another item, found at
	 * 6 by indexOf, moves the new list to 6. The service's playback state is copied, and the new
	 * list is handed to the service from position 0.
	 */
	private void restorePlaylistTrack(Playlist newPlaylist) {
		if (audioService != null &&
				newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();

				// Both callers assign playlist before calling, so here playlist and newPlaylist
				// are the same object.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Might still be this track or not
					int foundIndex = servicePlaylist.getCurrentIndex();
					if (foundIndex == -1 ||
							!AudioItem.areEqual(servicePlaylist.getItem(foundIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							foundIndex = newPlaylist.indexOf(currentTrack);
							if (foundIndex == -1) {
								foundIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							foundIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(foundIndex)) {
						newPlaylist.setCurrentIndex(foundIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Row index from the activity's own preferences; 0 when none was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current track. Nothing is written when layoutManager is null. Runs in onPause and
	 * before a manual refresh.
	 */
	private void saveScroll() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly rather than its
	 * parameters. For each track with a cache entry it matches the downloaded flag to whether the
	 * file still exists, starts queued downloads, and resets play states left behind; with a
	 * service bound it also marks the service's current track. It returns whether anything
	 * changed, so onPostExecute redraws the rows only then.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Playlist, Void, Boolean> {
		Audio546421 activity;

		@Override
		protected Boolean doInBackground(Playlist... playlists) {
			boolean changed = false;
			if (activity.playlist != null &&
					activity.cacheService != null) {
				boolean storageAvailable = StorageChecker.isStorageAvailable();
				boolean storageWritable = StorageChecker.isStorageWritable();

				if (activity.audioService != null) {
					boolean sameAsService =
							activity.playlist.isSameAs(
									activity.audioService.getPlaylist());
					// With the service on another list, a placeholder item is used; sameAsService
					// being false already keeps the state update at the end of the loop from
					// running.
					AudioItem serviceItem = sameAsService ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Lets onStop's cancel(true) end the scan between tracks.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fullPath = item.uri;
							boolean sameAsServiceItem = item.matches(serviceItem);
							if (activity.cacheService.isCached(fullPath)) {
								CacheItem cacheItem = activity.cacheService.getItem(fullPath);
								// When storage is unavailable, stillExists is false for every
								// entry, so every downloaded flag is cleared.
								if (cacheItem.downloaded) {
									boolean stillExists =
											storageAvailable && activity.cacheService != null &&
													cacheItem.filename != null && cacheItem.filename.length() > 0 &&
													new File(activity.cacheService.getCachedPath(cacheItem.filename)).exists();
									if (!stillExists) {
										activity.cacheService.setItemFlag(fullPath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stillExists =
											storageAvailable && activity.cacheService != null &&
													cacheItem.filename != null && cacheItem.filename.length() > 0 &&
													new File(activity.cacheService.getCachedPath(cacheItem.filename)).exists();
									if (stillExists) {
										activity.cacheService.setItemFlag(fullPath, true);
									} else {
										activity.cacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued non-stream items start downloading while storage is writable. A PLAYING
								// or STREAMING entry that is not the service's current track on
								// this playlist is reset to STOPPED.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadDefault(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!sameAsService ||
												!sameAsServiceItem)) {
									activity.cacheService.setItemStatus(fullPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other state the entry is left
							// untouched.
							if (sameAsService &&
									sameAsServiceItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
								}
								activity.cacheService.setItemStatus(fullPath, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; the continue statements
					// skip entries that needed no change, so changed counts only real updates.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fullPath = item.uri;
							if (activity.cacheService.isCached(fullPath)) {
								CacheItem cacheItem = activity.cacheService.getItem(fullPath);

								if (cacheItem.downloaded) {
									boolean stillExists =
											storageAvailable && activity.cacheService != null &&
													cacheItem.filename != null && cacheItem.filename.length() > 0 &&
													new File(activity.cacheService.getCachedPath(cacheItem.filename)).exists();
									if (!stillExists) {
										activity.cacheService.setItemFlag(fullPath, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stillExists =
											storageAvailable && activity.cacheService != null &&
													cacheItem.filename != null && cacheItem.filename.length() > 0 &&
													new File(activity.cacheService.getCachedPath(cacheItem.filename)).exists();
									if (stillExists) {
										activity.cacheService.setItemFlag(fullPath, true);
									} else {
										activity.cacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task never touches the list, which may already belong to a stopped
			// activity.
			if (!isCancelled() &&
					updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Builds the controls and list, restores saved state, then chooses how to get the playlist. If
	 * the manager is idle, an expandable list is loaded from its file and anything else is built
	 * at once from resource arrays and shown. If the manager is busy, its broadcast will deliver
	 * the list later. Theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546421_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeNames.getThemeId(this);
		}

		boolean inhibitRefresh;

		// A restored info dialog or a restored pending fetch sets inhibitRefresh, which lowers the
		// load age below to 0.
		if (savedInstanceState != null) {
			inhibitRefresh = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			showingTrackInfo = inhibitRefresh;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

			pendingItem = savedInstanceState.
					getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				inhibitRefresh = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean(
							"StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			inhibitRefresh = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		pendingPlay = false;

		boolean expandOrLoad = Audio546421_PlaylistManager.isLoadingOrExpanding(this);
		if (!expandOrLoad) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio546421_track_types,
							R.array.Audio546421_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes.
				long maxAge = 1000 * 60 * 60 * 24; // 1 day
				if (showingTrackInfo ||
						inhibitRefresh) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Load playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio546421/" + "playlist_3";
				builder = builder.fromResources(this, R.array.Audio546421_track_files,
						R.array.Audio546421_track_titles,
						R.array.Audio546421_track_descriptions,
						R.array.Audio546421_track_types);

				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandability flags are worked out here; after recreation they
			// were already restored from the saved state.
			if (savedInstanceState == null) {
				boolean expandable =
						Playlist.isExpandable(this, R.array.Audio546421_track_types,
								R.array.Audio546421_track_files);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}

			// A running expand shows the refresh indicator, deferred if the menu is not built yet.
			if (Audio546421_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, bannerLayout);

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The sentinel makes applyTheme take the toolbar theme's text color.
		applyTheme(0xffffffff);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Service connections are released in onStop; here only the metadata fetch is cancelled and
	 * the references dropped.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll and current track are saved each time the screen leaves the foreground.
		saveScroll();
		retaining = false;
	}

	/**
	 * On a return to the screen an expandable list is refreshed: expanded again when the stored
	 * status is EXPANDED, reloaded with a one-day age when it is SAVED, and left alone for any
	 * other status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio546421_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate, including LastBad7Html. The scroll offset is read
	 * from the live view only while the info dialog is showing; otherwise the stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service (bindRequested blocks a second bind before it connects), binds
	 * the cache service, and registers the three receivers, which onStop set to null.
	 * updateControls then shows the no_track state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app988353.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// cacheBound takes the bind result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app988353.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app988353.Audio546421.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters, and drops cached views. unbindService is called whenever a
	 * bind was requested, even if the connection never came up.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio546421_PlaylistManager.isSavingOrExpanding(this)) {
			persistPlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks the views up again.
		titleView = null;
		seekBar = null;
		stopBlink();

		hideRefresh();
	}

	/**
	 * Share always appears as an action with the share icon. Refresh is kept only when
	 * needRefreshAction is set; refreshItem is captured so a deferred showRefresh can be replayed.
	 * The base class gets the inflater and menu through its own three-argument method.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS or ONE_TRACK checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position, then expands. The shuffle entries leave handled false, so
	 * super.onOptionsItemSelected also receives them; the repeat entries count as handled only
	 * with a playlist present.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveScroll();
				expandPlaylist();

				getEventAction();

				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
				// The service's now-playing text is used while it is prepared, with the uri of a
				// remote item appended after a space; otherwise the playlist's current item is
				// described; an empty result falls back to the theme name.
				String message = "";
				if (audioService != null &&
						audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null &&
							currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							ThemeNames.getName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// The current index only counts while the service holds this playlist.
				if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
				handled = true;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the row position set in onItemContextMenu and the group id names the action:
	 * 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
	 * download, 14 and 15 play, 16 pause, 17 stop, 18 restart, 19 delete cache. An id of -1 and
	 * unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					if (showRingtone) {
						// Write-settings access is asked first, then storage permission inside
						// setSoundWithPermission.
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;

				case 2:
					if (showNotification) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;

				case 3:
					if (showAlarm) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;

				case 4:
					if (showShare) {
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(id);
							if (audioItem != null) {
								String message = getNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											ThemeNames.getName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(id);
						if (audioItem != null) {
							// pendingItem must be set before showDialog(3), because preparing that
							// dialog starts the fetch for it.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() &&
									!audioItem.trackType.isLiveStream()) {
								// With the cache service bound it is called directly; otherwise
								// the same download is sent as a DOWNLOAD intent.
								if (cacheService != null) {
									cacheService.downloadDefault(audioItem.uri);
								} else {
									intent = new Intent(
											"com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
									intent.putExtra(
											"com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() &&
									!audioItem.trackType.isLiveStream()) {
								// A fresh request code keeps this PendingIntent distinct from
								// earlier ones for the same service, which would otherwise be
								// reused with their old extras.
								int requestCode = IdGenerator.next();

								Playlist queue = playlist;

								String trackTitle = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE",
										0);
								if (queue != null) {
									playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_ID",
											queue.id);
								}
								playIntent.putExtra(
										"com.mivorio.dev546104.app988353" +
												".extra" +
												".PLAYLIST_MANAGER_PREFIX",
										Audio546421_PlaylistManager.getActionPrefix());
								if (trackTitle != null &&
										!trackTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TITLE",
											trackTitle);
								}

								// The play request carries a pending load of the saved playlist
								// file, so the service can restore the list when the download
								// finishes.
								Intent playlistIntent = Audio546421_PlaylistManager.
										createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent playlistPendingIntent = PendingIntent.getService(this,
										IdGenerator.next(), playlistIntent, 0);
								playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_LOAD_INTENT",
										playlistPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this,
										requestCode, playIntent, 0);
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true,
												pendingIntent);
									} else {
										intent = new Intent(
												"com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.mivorio.dev546104.app988353.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra(
												"com.mivorio.dev546104.app988353.extra.AUTOPLAY",
												true);
										intent.putExtra(
												"com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(intent);
									}
									getEventAction();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				case 13:
					if (playlist != null &&
							cacheService != null) {
						AudioItem audioItem =
								playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(id);
					getEventAction();

					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the row is the current track of the service's
				// playlist, which must be this one.
				case 16:
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// On the current track it rewinds to 0 and zeroes the cached size; on any other
				// row only the cached size is zeroed, which needs the cache service.
				case 18:
					if (audioService != null &&
							playlist != null) {
						boolean updated = false;
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						if (same &&
								playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							updated = true;

							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id),
										0);
							}
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(id),
									0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							} else {
								intent = new Intent(
										"com.mivorio.dev546104.app988353.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev546104.app988353.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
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

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventAction();

		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id, which onContextItemSelected reads back. The
	 * info entry appears only for a real item, and the ringtone entry only on devices with a
	 * phone; cache entries are added last.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem item =
					playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && hasPhone()) {
				menu.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
			if (item != null) {
				AudioListAdapter.addCacheEntries(menu, position, item, cacheService,
						isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
			}
		}
	}

	/**
	 * A background of opaque white counts as no swatch and leaves the controls' background alone;
	 * the controls are always retinted with the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int backgroundColor,
			int textColor) {
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	/**
	 * Dialog 2 is inflated once and kept, and its view is refilled by onPrepareDialog on each
	 * show; OK and cancel both clear showingTrackInfo so a recreation does not reopen it. Dialog 3
	 * is the indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog,
	 * so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			case 3: {
				ProgressDialog d =
						new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = d;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which holds the stub, list and ad container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546421_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a shared array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
