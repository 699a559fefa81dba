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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so the adapter and the buttons all call back into this one object and share its playlist
 * and service fields.
 */
public class Audio546423 extends MivorioActivity
                            implements View.OnClickListener,
                            AudioListAdapter.OnItemClickListener,
                            AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * The checker is static, so every instance of this screen shares it; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Receiver fields double as registration flags: onStart registers a receiver only while its
     * field is null, and onStop unregisters it and sets the field back to null, so a second
     * onStart does not register it twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These views are looked up lazily and cached; titleView is set back to null in playTrack and
     * onStop, so the next setTrackTitle call finds the current view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeNames, and the
     * share fallbacks use it to name the theme.
     */
    int themeId = -1;
    /**
     * Looked up again on every refreshPlaybackUi call and set to null in onStop; while it is null,
     * progressUpdater neither updates the bar nor schedules itself again.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    private String statusText;
    /**
     * Together with permissionTrackIndex, this remembers which "set as sound" action and which row
     * are waiting while the user passes through the write-settings screen and the storage
     * permission prompt. Both are reset to NO_PERMISSION_REQUEST and NO_POSITION whenever that
     * chain ends, whether it succeeds, is refused or is cancelled.
     */
    private int permissionRequestType = NO_PERMISSION_REQUEST;
    /**
     * Values 1 to 3 do two jobs: they are the context-menu group ids for the three sound types and
     * the request codes passed to requestPermissions, which lets onRequestPermissionsResult map a
     * result back to a sound type.
     */
    private static final int PLAY_AS_RINGTONE = 1;
    private static final int PLAY_AS_NOTIFICATION_SOUND = 2;
    private static final int PLAY_AS_ALARM_SOUND = 3;
    /**
     * Context-menu group id of the track-info entry; share uses group 4 and the cache entries use
     * 11 to 19 as literals in onContextItemSelected.
     */
    private static final int TRACK_INFO = 6;
    private static final int NO_PERMISSION_REQUEST = -1;
    /**
     * Ids for the managed dialogs passed to showDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private int permissionTrackIndex = RecyclerView.NO_POSITION;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starts as a mostly opaque white; inactiveColor copies it until applyThemeColors derives a
     * separate colour from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is true from the moment
     * bindService is called until onStop, which keeps onStart from binding a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and the share action; nothing in this class assigns them,
     * so they keep these initial values.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkOn = false;
    /**
     * Built on the thread that creates the activity, so work that the metadata callbacks post
     * through it runs on that thread and can touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once both the playlist and the service are present, then reset to -1 so it runs only once.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * On connect, the screen first draws the service's state. It then either adopts the service's
     * playlist object, when the service holds the same playlist, or hands its own playlist to a
     * service that has none. Finally it starts any auto-play that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the binder's serviceRef and may come back null;
            // every use below checks audioService first.
            Audio546423.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are drawn before the playlists are reconciled, so they show the
            // service's state even when this screen has no playlist yet.
            refreshPlaybackUi();
            // If this playlist is paused in the service, the time display starts blinking here,
            // because the Paused broadcast may have gone out while the screen was unbound.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When both refer to the same playlist, the screen switches to the service's
                    // instance, so the current index, shuffle order and player state are one
                    // shared object and the rows match what the service plays.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class also resets the service's
                        // startPosition to 0 and turns its auto-play off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If we have a playlist, but the service does not, set the service to the
                    // playlist that we have
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the intent wins over the generic pending auto-play, and
                // both markers are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons come from the saved preferences first, so they show the user's last choice
            // rather than whatever mode the service's playlist carries.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops here; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so true
     * means a bind is in place or pending and onStop must unbind it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, the cache service is pointed at the shared cache file, gets the per-screen file
     * name through mergeAndDelete, and a cache sync starts if the playlist is already there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio546423.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The current file name is set before mergeAndDelete is called, so that call works
            // with the file just selected.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio546423_cache.dat");
            // The sync needs both the playlist and the cache service. It is therefore also
            // requested when a playlist arrives, and whichever of the two comes second actually
            // starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A lost connection also drops any pending download handle that was tied to the old
            // binding.
            pendingDownload = null;
        }
    };

    /**
     * Runs the cache sync task once the screen has both its playlist and the cache service.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // A new task is made on each call, because a given AsyncTask instance can be executed
            // only once.
            cacheTask = new CacheSyncTask();
            // The task reads this activity's playlist and service fields directly through this
            // back-reference instead of taking them as parameters.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The running sync, cancelled and set to null in onStop so it stops between items once the
     * screen is no longer visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of the track-info dialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True when the resource track types say the playlist must be expanded by the PlaylistManager
     * service; it decides whether onCreate loads the saved file, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be shown as soon as the refresh menu item exists,
     * because expansion can start before onCreateOptionsMenu has run.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is only set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private AudioCacheApi pendingDownload;
    /**
     * The track-info fields survive recreation through onSaveInstanceState and feed
     * onPrepareDialog when the info dialog is rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. If it is still set when state is saved, onCreate
     * reloads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Compared against a live stream's URI in isNewUrl to skip a metadata fetch; volatile, so a
     * value written on another thread is seen here.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Each tick flips the current-time view between visible and invisible. titleBlinkOn starts
     * false, so the first tick hides the time; stopBlinking makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time label, then schedules itself one
     * second later only while the service is playing. After a pause the loop therefore ends by
     * itself, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int currentTime;
            if (seekBar != null) {
                currentTime = audioService.getPosition();
                // -1 from getPosition means no position is known; the label then shows "0:00".
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Scheduled on the seek bar's own message queue, so the callback runs on the
                    // UI thread that owns the bar.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio546423_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides whether the parent screen can be reached, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Only the fully mounted state counts; a read-only mount yields a different state string, so
     * setAsSound refuses in that case too.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime grant to write system settings, so that permission counts
     * as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, as on a Wi-Fi-only tablet. If no TelephonyManager is
     * available, the device is treated as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) { hasCellularRadio = (telephonyManager.getPhoneType() != 0); }
        return hasCellularRadio;
    }

    /**
     * Turns a RingtoneManager type into the user-facing name used in error toasts; any other value
     * throws IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks the conditions in order: mounted storage, a loaded playlist, a valid row, not a live
     * stream, and no ringtone on a device without a phone radio. Each failure shows its own toast.
     * Only when all checks pass does it start SetRingtoneService with the item, the playlist
     * folder and the type, and the result comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) { audioItem = playlist.getItem(trackIndex); }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type is refused on a device without a phone radio;
                        // notification and alarm sounds still go through there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder travels with the item, so the service gets the same
                        // folder the screen uses for the track.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svc.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the sound chain when settings cannot be written. It records the pending type
     * and row, then asks the user. The positive button opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there with
     * requestStoragePermission. A negative button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app988353"));
                            Audio546423.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestType = NO_PERMISSION_REQUEST;
                            permissionTrackIndex = RecyclerView.NO_POSITION;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestType = NO_PERMISSION_REQUEST;
                    permissionTrackIndex = RecyclerView.NO_POSITION;
                }
            });
    }

    /**
     * Second step of the sound chain. If external storage can already be written, the sound is set
     * at once and the pending request is cleared. Otherwise it shows a rationale dialog when
     * Android asks for one, or asks directly. Either way the type (1 to 3) is the request code,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio546423.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestType);
                                    break;
                                default:
                                    permissionRequestType = NO_PERMISSION_REQUEST;
                                    permissionTrackIndex = RecyclerView.NO_POSITION;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = NO_PERMISSION_REQUEST;
                        permissionTrackIndex = RecyclerView.NO_POSITION;
                    }
                });
            } else {
                // Without a rationale, the system prompt opens directly, and permissionTrackIndex
                // stays set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            }
        } else {
            // Maps the menu group back to a RingtoneManager type; for example PLAY_AS_RINGTONE (1)
            // on row 4 becomes setAsSound(4, TYPE_RINGTONE).
            switch (requestType) {
                case PLAY_AS_ALARM_SOUND: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                case PLAY_AS_NOTIFICATION_SOUND: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PLAY_AS_RINGTONE: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                default: // Do nothing
            }
            permissionRequestType = NO_PERMISSION_REQUEST;
            permissionTrackIndex = RecyclerView.NO_POSITION;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON file, passing maxAgeMillis as its
     * maximum-age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String action = "com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.LOAD";
        Intent load = new Intent(action, null, this, Audio546423_PlaylistManager.class);
        load.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546423_playlist.json");
        load.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * This named file holds the REPEAT_MODE and PLAYLIST_MODE choices. It is separate from
     * getPreferences, which holds this activity's scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app988353.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode falls back to the string "OFF", a
     * fresh install reads OFF from the preferences, and the playlist, service and OFF fallbacks
     * below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: saved preference first, then the playlist, then the service,
     * then SEQUENTIAL; a fresh install already reads SEQUENTIAL from the preference default.
     */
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

    /**
     * valueOf needs the stored string to be an exact RepeatMode constant name and throws
     * IllegalArgumentException for anything else.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null)
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * Stored under the key "PLAYLIST_MODE", which setShuffleMode writes; the same valueOf rule
     * applies to ShuffleMode names.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null)
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (an empty list, for
     * example), along with the playlist's player state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. A pending auto-play then runs only when the service is stopped, or
     * paused on another playlist. Example: the service is paused on this same playlist and
     * autoPlayTrack is 3; nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, click listener and context-menu
            // listener, matching the interfaces it implements.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546423));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean autoplay = false;
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                autoplay = true;
            } else if (audioService.isPaused() && !samePlaylist) {
                autoplay = true;
            }
            if (autoplay) { playTrack(autoPlayTrack); }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            boolean autoplay = false;
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                autoplay = true;
            } else if (audioService.isPaused() && !samePlaylist) {
                autoplay = true;
            }
            if (autoplay) { playTrack(0); }
            pendingAutoPlay = false;
        }
    }

    /**
     * Moves the playlist's current index, then looks the item up through the adapter, so
     * trackIndex is a row position. If the adapter has an item and the service exists, it hands
     * the playlist to the service and sends a play intent with TRACK_INDEX through startService.
     * If there is no item or no service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) { playlist.setCurrentIndex(trackIndex); }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) { audioItem = adapter.getItem(trackIndex); }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
                // The play command goes through startService, not only through the binding, so
                // playback can go on after onStop unbinds.
                startService(playIntent);
                // Clearing the cached view makes the next setTrackTitle look up the title view
                // again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // The play intent is reused for binding, so the binding starts right after the
                    // first play command when the screen was not yet connected.
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows the refresh item's expanded action view as a busy indicator. If the menu has not been
     * created yet, it only sets progressWhenReady, and onCreateOptionsMenu shows the indicator
     * later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu item is not there yet, so start once the options menu is created
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the busy indicator and clears the deferred request, so a menu created later does
     * not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh
     * indicator stays up until then or until an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent expand = new Intent("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546423_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio546423/playlist_5";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The empty descriptor, with this screen's name, modes and class, goes to the manager
        // through its static current playlist rather than in the intent, so it is set before the
        // service is started.
        Audio546423_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546423_track_files);
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546423_track_titles);
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio546423_track_descriptions);
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546423_track_types);
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546423_playlist.json");
        expand.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * Uses the same static hand-over as requestPlaylistExpand: the playlist is set on the manager,
     * then a SAVE intent names the JSON file it goes to.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.action.SAVE", null, this, Audio546423_PlaylistManager.class);
        save.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", "Audio546423_playlist.json");
        Audio546423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     * Most controls use it to decide between commanding the service and changing only the local
     * list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the cache path for the file name and checks that the file exists on disk; a missing
     * cache service or an empty or null name gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
            new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * statusText is kept even when no title view is found, so onSaveInstanceState can still
     * restore the last title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    private void setTotalTime(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    /**
     * The blink may have left the time hidden, so stopping it also forces the view visible;
     * nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws one of two states. When the service is missing or plays another playlist, everything
     * resets to "no track". Otherwise the seek bar is enabled, and once the track is prepared it
     * gets the duration as its maximum, the position, both times and maybe the title, and the
     * one-second updater is restarted if playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn because the adapter's highlight of the current track depends on
                // whether the service plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set or it still reads "no track", so
                    // a blank title from Stopped or an error message stays until the service sends
                    // new text.
                    if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // -1 from getDuration means the length is unknown, for example while a stream
                    // is open-ended, and the label then shows "0:00".
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; a drag seeks the service only while it
                // plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean playing = false;
                if (audioService.isPlaying()) {
                    playing = true;
                }
                updatePlayControls(playing);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1, the active colour comes from the text colour of the toolbar theme, or stays as it
     * was if no such theme is set; any other value is used as given. The inactive colour is
     * derived from the same theme. Play, pause, previous, next and both time labels get the active
     * colour; the shuffle and repeat indicators start inactive, and their update methods recolour
     * them by mode.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int paletteTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            int primaryColor = 0;
            if (paletteTheme != 0) {
                primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, paletteTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int paletteTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, paletteTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) { playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(activeColor); }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) { timeCurrent.setTextColor(activeColor); }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) { timeTotal.setTextColor(activeColor); }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing a line of separate
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Sets the mode on the screen's playlist and shuffles it. The service's playlist gets the same
     * mode, and in shuffle mode it is shuffled too, but only when the screen has no playlist or
     * hasSameOrder reports a different order. Then the rows are redrawn, the icon updated and the
     * choice saved as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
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
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only switches to the active colour; the other
     * cases put back the plain shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode goes to the service, the playlist, the icon and the REPEAT_MODE preference; a null
     * or empty message skips the toast, which the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses its own drawable; ALL_TRACKS and OFF share the plain repeat drawable and
     * differ only in colour, active or inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Resources resources = getResources();
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this one, so the active colour is what
                    // shows.
                    repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * chain continues to the storage step only if writing is now allowed and both pending fields
     * are still set. Example: type 2 on row 5 leads to requestStoragePermission(2, 5) and, with
     * storage granted, to a notification sound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings permission
                if (canWriteSettings()) {
                    if ((permissionRequestType != NO_PERMISSION_REQUEST) &&
                        (permissionTrackIndex != RecyclerView.NO_POSITION)) {
                        requestStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = NO_PERMISSION_REQUEST;
                    permissionTrackIndex = RecyclerView.NO_POSITION;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index. Previous and next go to
     * the service when it holds this playlist; otherwise they only move the local current index
     * and redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent, so a service that was
                // playing another list switches to this one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                // Play resumes at the playlist's current index, 0 when there is no playlist.
                if (playlist != null) { trackIndex = playlist.getCurrentIndex(); }
                playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // With no service playing this list, previous and next only move the highlighted
                // row; nothing plays until the user presses play.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
                default: // Do nothing
            }
        }
    }

    /**
     * Fills the controls stub, wires the buttons and the list, and restores saved dialog and title
     * state. It then picks the playlist source. When the manager is idle, an expandable playlist
     * is loaded from its saved file and any other playlist is built from resources at once. When
     * the manager is busy, it only decides about the refresh entry and shows the busy indicator
     * during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546423_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has, so the controls
            // inflated from the stub keep their own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // A null from inflate hides the stub; the later lookups of the control buttons
                // then find nothing and skip their setup.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip a full layout pass
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeNames.getThemeId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info fetch was running when the screen was destroyed;
            // this makes the playlist reload below use a maximum age of 0.
            if (trackInfoItem != null) { gettingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack can start playback from the launching intent; the generic pending
        // auto-play starts cleared.
        pendingAutoPlay = false;
        int tracksResId = R.array.Audio546423_track_files;
        // The manager's busy check prevents a second load or expansion when the screen is
        // recreated while one is still running.
        if (!Audio546423_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesResId = R.array.Audio546423_track_types;
            playlistExpandable = Playlist.isExpandable(this, typesResId, tracksResId);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when the track-info
                // dialog was open or loading.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000); // One day
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio546423/playlist_5";
                // The builder reads the four parallel resource arrays of files, titles,
                // descriptions and types, so they must list the tracks in the same order.
                builder = builder.fromResources(this, tracksResId,
                    R.array.Audio546423_track_titles,
                    R.array.Audio546423_track_descriptions,
                    R.array.Audio546423_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come back from the saved state; only a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546423_track_types, tracksResId);
                refreshNeeded = playlistExpandable;
            }
            if (Audio546423_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours are applied until onToolbarSwatchReady delivers the toolbar's own colours.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A metadata fetch still running would post dialogs into a finished activity, so it is
     * cancelled and its item dropped.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is shown as an always-visible action with its icon, or removed when disabled. The
     * refresh entry stays only when refreshNeeded is set, and if an expansion started before the
     * menu existed, its indicator is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * "Go to current track" scrolls only when the service plays this playlist and has a current
     * index. Refresh saves the scroll position, then expands from resources. Share builds its text
     * from the service's now-playing text and remote URI, else from the local current item, else
     * from the theme name. The repeat entries act only with a loaded playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        // A remote item's URI is appended after a space so the shared text carries
                        // a link to the stream.
                        if (message.length() > 0) { message += " "; }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no prepared track in the service, the local playlist's current item is
                    // described instead, which can differ from what the service last played.
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeNames.getName(this, themeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
        }
        // Unhandled items fall through to the base class, so its menu entries still work.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu opens and ticks the radio item for the current mode, so the submenus
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    default: // Do nothing
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saving on every pause means the next restoreListPosition returns to where the user left the
     * list.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * The request code is the sound type stored by requestStoragePermission. grantResults is empty
     * when the prompt was interrupted, which counts as refused. The pending fields are cleared in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PLAY_AS_RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PLAY_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PLAY_AS_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = NO_PERMISSION_REQUEST;
        permissionTrackIndex = RecyclerView.NO_POSITION;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change; onPause
        // resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped screen with an expandable playlist, the ads are refreshed and the
     * playlist is re-synced according to the manager's status: EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio546423_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // One day
            }
        }
    }

    /**
     * The scroll position of the info dialog is read from the live view only while the dialog is
     * showing; otherwise the last stored value goes out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, then binds the audio service with its START action unless
     * a bind is already pending or done. It binds the cache service, registers the audio, ringtone
     * and playlist receivers on the local broadcast manager, and draws the current playback state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // bindService returns false when the service cannot be found, and cacheBound then
            // stays false, so onStop does not unbind it.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988353.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds both services, unregisters the three receivers and drops cached
     * views. A bind that is still pending is also unbound, since bindService already registered
     * the connection.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio546423_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        // With the seek bar reference gone, any progressUpdater run still queued returns without
        // scheduling itself again.
        seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    /**
     * -1 means no swatch was found, so the controls keep their background. primaryColor goes to
     * applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primaryColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each item's id is the row position and its group is the action, which is how
     * onContextItemSelected learns both. The sound entries follow the allow flags, and the
     * ringtone entry also needs a phone radio. The cache entries come from the adapter, told
     * whether this row is the service's current track.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(PLAY_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PLAY_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PLAY_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                AudioListAdapter.addCacheEntries(menu, position, audioItem, cacheService,
                        isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes to the base class. Groups 1 to 3 start the sound
     * permission chain, with the write-settings step first when needed. Group 6 opens the progress
     * dialog, whose preparation starts the metadata fetch. Group 4 shares, and 11 to 19 act on
     * playback or the download cache for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean userAction = false;
        switch (item.getGroupId()) {
            case PLAY_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_AS_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_AS_RINGTONE, trackIndex);
                    }
                }
                break;
            case PLAY_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_AS_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_AS_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case PLAY_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PLAY_AS_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PLAY_AS_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Showing the progress dialog is what starts the lookup, because
                        // onPrepareDialog reads trackInfoItem and launches the matching metadata
                        // task.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeNames.getName(this, themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a new request code, because
                        // PendingIntent.getService returns an existing matching intent for the
                        // same code. Different codes keep one download's play intent from
                        // replacing another's.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio546423_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app988353.extra.TITLE", title);
                        }
                        // The playlist load intent is wrapped in its own PendingIntent with
                        // another new code, so whoever receives the play intent can fire it later.
                        Intent loadIntent = Audio546423_PlaylistManager.createLoadIntent(this, "Audio546423_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When bound, the cache service is called directly. Otherwise a
                            // DOWNLOAD intent carries the same URI, auto-play flag and play
                            // intent, and startService creates the service if needed.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            userAction = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both play entries send the row through playTrack, the same path as a row tap.
                playTrack(trackIndex);
                userAction = true;
                break;
            case 16: // Pause the current track
                // Pause and stop act only when the row is the service's current track on this same
                // playlist, so a stale menu cannot pause another track.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop the current track
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    // On the current track, playback seeks back to 0 and the cached size is set to
                    // 0; on any other row only the cached size is set to 0. Rows are redrawn only
                    // if one of the two happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a binding, the delete goes as a DELETE intent to a started
                        // service; with one, it is a direct call.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (userAction) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog to fill, and OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the dialog, so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                String loadingMessage = getString(R.string.getting_track_info);
                progress.setMessage(loadingMessage);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing of a dialog. For the info dialog it fills every section, hiding the
     * heading, divider and text of each empty field. For the progress dialog it starts the lookup:
     * no item posts an error, a live stream with a new URI gets a Shoutcast task, a known URI
     * shows the dialog without stream data, an asset is opened under the playlist folder, and
     * anything else gets a stream task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty title still fills the header with a placeholder text,
                            // unlike the other fields, which disappear.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)  && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)  && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)  && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling before layout would have no content height to
                                // move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                AudioItem currentItem = trackInfoItem;
                if (currentItem == null) {
                    if (handler != null) {
                        // The error handling is posted, not run here, because this method is still
                        // preparing the progress dialog that the error will replace.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                if (currentItem.trackType.isLiveStream()) {
                    if (isNewUrl(currentItem.uri)) {
                        TrackInfoDataListener callback = new TrackInfoDataListener(this, currentItem);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{currentItem.uri});
                    } else {
                        // A stream URI already seen goes straight to the dialog with an empty
                        // result, which shows the item's title and description without listener
                        // data.
                        showTrackInfo(currentItem, ItemResult.empty());
                    }
                } else {
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String uri = currentItem.uri;
                            String path = playlist != null ? playlist.folder : Playlist.ASSETS_FOLDER;
                            // Asset paths are prefixed with the playlist folder, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; the assets folder
                            // while the playlist is still loading.
                            if ((path != null) && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            // openFd fails with an IOException (for example for an asset stored
                            // compressed), and the catch then shows the dialog from playlist data
                            // alone.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Stops a running track-info lookup and forgets its item, so neither a late result nor a
     * state save starts it again.
     */
    void cancelTrackInfoLoad() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * The track-info dialog about to show new info opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URI and for the URI last remembered in lastBadHtml.
     */
    private boolean isNewUrl(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Clears the running task and item first, then, on the handler's thread, removes the progress
     * dialog and fills the info fields. With a result, the title becomes the item title, two line
     * breaks and the song title (for example "Radio X", blank line, "Song"). The stream-status
     * text then lists online or offline, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are set empty, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String osNewLine = System.getProperty("line.separator");
                    String status = "";
                    // Compared by identity with ItemResult.empty(), so only a real result adds
                    // stream data; the empty one keeps just the item title.
                    if ((result != null) && (result != ItemResult.empty())) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + osNewLine + osNewLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        if (result.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online) + osNewLine;
                        } else {
                            status = getString(R.string.metadata_status_offline) + osNewLine;
                        }
                        status += getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + osNewLine;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners) + osNewLine;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners) + osNewLine;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched info dialog opens at its top rather than at the scroll
                    // position of the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share line from the title and whichever of artist, album and year are present.
     * Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; a remote item
     * adds a space and its URI. Without a title only the URI is used. The result is placed in the
     * listening_to text.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if ((artist != null) && (artist.length() > 0)) { haveArtist = true; }
                if ((album != null) && (album.length() > 0)) { haveAlbum  = true; }
                if ((year != null) && (year.length() > 0))   { haveYear   = true; }
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                            if (haveYear) { description += ", " + year; }
                        } else if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) { description += ", " + year; }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * When the service holds a playlist that does not match the new one but is the same playlist,
     * it finds the service's current track in the new list. Example: the service's index 2 holds Y
     * while it plays X, and X sits at row 5 of the new list; the new current index becomes 5. If
     * the service holds some other playlist, nothing is handed over. Otherwise the service's
     * player state is copied and the new list goes to the service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    // A different playlist in the service means another screen's list is active,
                    // so it is left alone.
                    return;
                }
                // Find the track the service is on in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                if ((index == RecyclerView.NO_POSITION) ||
                    !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == RecyclerView.NO_POSITION) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = RecyclerView.NO_POSITION;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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
     * Broadcasts are ignored unless the service plays this playlist, so another screen's playback
     * does not change these controls. STATE_CHANGED switches the buttons, blink and position by
     * state; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED".equals(action)) {
                String typeString = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(typeString)) {
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // During Preparing the pause button is already shown, so the user can stop
                        // a slow start.
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // Stopped blanks the title unless it reads "no track"; refreshPlaybackUi
                        // then treats the blank title as kept and does not overwrite it.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Every state change redraws the rows, since the highlight and state of the
                // current row depend on it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same milliseconds as getPosition, 0 when absent.
                    int playPosition = intent.getIntExtra("com.mivorio.dev546104.app988353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                }
            } else if ("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped and the title shows
                // something else, new text is blanked so a stopped player shows no stale title.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev546104.app988353.broadcast.ERROR".equals(action)) {
                // A TRACK_CHANGED action is excluded here; only ERROR reaches this branch, and a
                // missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the saved modes, hand it to the
     * service, redraw the list and start the cache sync. LOADED also saves again and redraws the
     * controls, while EXPANDED hides the refresh indicator. NOT_LOADED falls back to an expansion
     * from resources, and an ERROR_EXPANDING status hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean connected = false;
            if ("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // connected is computed before the playlist field is replaced: true when the
                    // service has no playlist or holds the old one. It can only be true when
                    // audioService was non-null here, which the later call relies on.
                    connected = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546423_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from the preferences override the ones stored in the loaded file, so
                    // the user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load refreshes the saved file for the one-day age check
                    // in onCreate.
                    savePlaylist();
                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A playlist that arrives while the service is paused on it starts the
                        // blink, as the Paused broadcast would have done.
                        if (isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    connected = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546423_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app988353.Audio546423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the STATUS extra to name a PlaylistStatus constant; only
                // ERROR_EXPANDING changes the screen.
                String statusValue = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: hideRefreshAction(); break;
                        default:
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference set by startCacheSync before execute; the loop reads the activity's
         * playlist and services through it.
         */
        Audio546423 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage is checked once per run instead of once per item.
                boolean storageAvailable = StorageChecker.isStorageAvailable();
                boolean downloadAllowed = StorageChecker.isStorageWritable();
                // With a service, each row is also compared with the service's current item to set
                // its playing state. Without one, only each row's downloaded flag is checked
                // against the files.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // loop between rows.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The flag and the file are reconciled both ways. A flagged item
                                // whose file is gone, or whose storage is unavailable, loses the
                                // flag. An item in the DOWNLOADED state without the flag gains it
                                // if the file exists, and otherwise drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is started again only when storage is writable and
                                // the track can be cached and is not a live stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                // The current row's state follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped service leaves the current row's state as it
                                        // is and does not count as a change.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        // A flagged item whose file is present needs nothing, and
                                        // neither does an unflagged item outside the DOWNLOADED
                                        // state; only the two repairs below set changed.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back.
            return changed;
        }

        /**
         * A cancelled run ends here instead of in onPostExecute, so it never redraws the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the loop changed some cache state and the run was not
            // cancelled, so a sync with no change costs no redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
