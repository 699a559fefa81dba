/*
 * Shows a screen listing a playlist of audio tracks, with a control bar of play, pause, previous,
 * next, shuffle, repeat and a seek bar. Playback runs through a bound AudioService and downloads
 * through a bound AudioCacheService; both are bound in onStart and unbound in onStop. The playlist
 * is either built at once from four parallel resource arrays or, when those arrays need expanding,
 * loaded or expanded by the Audio546412_PlaylistManager service, which answers with local
 * broadcasts caught by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts
 * into seek bar, title and button updates, while CacheSyncTask reconciles cache records with files
 * on disk in the background and then redraws the rows. Row context menus open track metadata
 * dialogs, share text, manage downloads, or set a track as ringtone, notification or alarm sound
 * once the write-settings and storage permissions are obtained.
 */
package com.mivorio.dev546104.app988353;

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
import android.graphics.Color;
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

import com.mivorio.dev546104.app988353.AudioService.PlaybackState;
import com.mivorio.dev546104.app988353.CacheItem.CacheState;
import com.mivorio.dev546104.app988353.Playlist.RepeatMode;
import com.mivorio.dev546104.app988353.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat buttons, and
 * as the row click and row context-menu listener handed to AudioListAdapter in refreshList, so
 * user input on the list and the bar arrives at methods of this class.
 */
public class Audio546412 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Request codes for setting a track as ringtone, notification sound or alarm sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult checks for it. The three codes above double
     * as the pendingType values and as the request codes of the storage-permission request, which
     * is how onRequestPermissionsResult knows which sound type to set.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids belong to the showDialog/onCreateDialog namespace, so sharing the value 2 with
     * REQUEST_SET_NOTIFICATION_SOUND causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's private getPreferences file, written by saveListPosition;
     * restoreListPosition reads the list index back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate restores when the
     * activity is recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Under this key the item whose metadata is still being fetched is saved as a Parcelable;
     * finding it on restore makes onCreate treat the info dialog as showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for lastBadHtml, the uri of the last live stream whose metadata lookup returned nothing,
     * so a repeat request for it can skip the network fetch after recreation too.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * File the playlist manager service reads on load and writes on save and after expanding; the
     * same name goes into the load PendingIntent built for auto play after download.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio546412_playlist.json";
    private static final String CLASS_NAME = "Audio546412";
    /**
     * When the cache service connects, the default file becomes the current one and
     * CACHE_FILE_NAME_LEGACY ("Audio546412_cache.dat") is merged into it and then deleted.
     */
    private static final String CACHE_FILE_NAME_DEFAULT = "audio_cache.dat";
    /**
     * Derived from CLASS_NAME, so renaming that constant changes which legacy cache file is merged
     * and deleted.
     */
    private static final String CACHE_FILE_NAME_LEGACY = CLASS_NAME + "_cache.dat";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Shared preferences file for the shuffle and repeat choices, under the keys PLAYLIST_MODE and
     * REPEAT_MODE, separate from the getPreferences file that holds the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app988353.AudioActivity";
    /**
     * Launch-intent extra naming a track index to play once both the playlist and the audio
     * service are ready; when it is absent the value read is -1, meaning no auto play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * True when the track resource arrays need expanding by the playlist manager; then the
     * playlist arrives asynchronously through PlaylistManagerReceiver, the refresh menu item is
     * kept, and onStop asks the manager to save the list.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the rows, null until built or loaded. onServiceConnected may replace it
     * with the service's own instance when both describe the same list, after which index and
     * order changes are shared with the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioBound turns true in onServiceConnected; bindPending marks a bindService call whose
     * connection has not arrived yet. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a pending bind is still released.
     */
    private boolean audioBound = false;
    private boolean bindPending = false;
    private int swatchColor;
    /**
     * Tint for enabled controls and for indicators in their on state; inactiveColor tints the
     * shuffle and repeat indicators when off. Both are recomputed by applyThemeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task; cancelled in onDestroy and when the progress dialog is cancelled,
     * and set to null once its result arrives.
     */
    MetadataTask infoTask;
    /**
     * Item whose details are wanted; onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the lookup, and it is cleared once the lookup
     * ends.
     */
    AudioItem trackInfoItem;
    /**
     * Values that fill the info dialog; a null or empty value hides the matching heading,
     * separator and text in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout by onPrepareDialog; reset to 0 whenever a lookup opens the dialog
     * anew.
     */
    int infoScrollY;
    private View infoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; compared with the no_track string to tell the placeholder from real
     * titles.
     */
    private String statusText;
    /**
     * autoPlayTrack comes from the launch intent and is reset to -1 by refreshList or
     * onServiceConnected, whichever finds both playlist and service; autoPlayPending, when true,
     * starts track 0 in the same places.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Records that the refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, or null when it was removed; startRefreshProgress and
     * stopRefreshProgress act on it.
     */
    private MenuItem refreshItem;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Theme id looked up in onCreate, where -1 means not yet looked up; its name is the fallback
     * share text when no track text is available.
     */
    int themeId = -1;
    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private AudioServiceReceiver audioReceiver;

    /**
     * Player kind read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current blink phase of the time label; true while blinkTimer has hidden it.
     */
    private boolean currentTimeHidden = false;
    /**
     * Declared volatile because it is written inside the Shoutcast metadata callback and read by
     * isNewHtml; volatile makes each write visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * The sound type, one of the REQUEST_SET_ codes, and the track index waiting for a permission
     * answer; -1 in both means nothing is pending. They carry the request across the rationale
     * dialog, the system settings screen and the permission prompt.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * A single reused toast, so a quick run of shuffle or repeat taps replaces the message instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change, and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Flags deciding which context menu entries onItemContextMenu adds and which of them
     * onContextItemSelected acts on; showShareAction decides whether the share item is pinned to
     * the toolbar or removed.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean featureEnabled = true;

    /**
     * Created on the thread that builds the activity, so runnables posted from the metadata
     * callbacks run on that thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation noted in onCreate.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick swaps the label between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
            // space, so the surrounding controls do not shift while it blinks. The null check
            // covers ticks before setCurrentTime has looked the view up.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives toolbar palette colors. A vibrant value of -1 means no swatch, in which case the
     * control bar keeps its background and only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int textColor) {

        if (vibrant != -1) {
            swatchColor = vibrant;
            LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
            if (lay != null) {
                lay.setBackgroundColor(swatchColor);
            }
        }

        // Passing Color.WHITE as textColor makes applyThemeColor take the toolbar theme's text
        // color instead.
        applyThemeColor(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen by calling the base onCreate before any view lookup, inflating the control
     * bar, wiring the buttons and list, and restoring saved state. It then either starts an
     * asynchronous playlist load or builds the playlist at once. Service binding and broadcast
     * registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Age limit handed to the playlist load: 0 when an info dialog is being restored,
        // otherwise 86400000 ms, which is 24 hours.
        long maxAgeMillis = 0;
        boolean isShowingInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546412_activity_title);

        // NO_ID keeps the inflated root's own layout id instead of giving it the stub's id; if
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A new activity starts with these fields null, so the buttons are looked up here;
        // updatePlayButtons repeats the same lazy lookup.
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

        // The layout must contain this RecyclerView, since later methods use recyclerView without
        // a null check. setHasFixedSize tells it that row changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeNames.getThemeId(this);
        }

        // A saved non-null trackInfoItem means a metadata lookup was running when the activity
        // went away, so it counts as showing info and gets the 0 age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            isShowingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isShowingInfo = true;
            }
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is pushed to the view at once, so the bar shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play index.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is not busy, the expandable case loads the saved playlist file and the
        // other case builds the playlist here. When it is busy, its result comes through the
        // receiver registered in onStart; a fresh start still recomputes the flags, and a running
        // expansion shows progress.
        if (!Audio546412_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio546412_track_types,
                R.array.Audio546412_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                if (isShowingInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the list synchronously from the parallel files, titles, descriptions and
                // types arrays under the name "Audio546412/playlist_0", the same name
                // expandPlaylist uses, with the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = CLASS_NAME + "/playlist_0";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio546412_track_files,
                    R.array.Audio546412_track_titles, R.array.Audio546412_track_descriptions,
                    R.array.Audio546412_track_types);
                loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();
                // Attaches the adapter and scrolls to the saved position now that the playlist
                // exists.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546412_track_types,
                    R.array.Audio546412_track_files);
                // Runs only on a fresh start; after recreation the restored flags stay.
                needRefresh = playlistExpandable;
            }
            if (Audio546412_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing Color.WHITE picks the toolbar theme's text color for the controls.
        applyThemeColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with the START action and player type 0, binds the cache service,
     * and registers receivers for playback, ringtone and playlist-manager broadcasts. Each step is
     * guarded by a field that onStop resets, so the start/stop pair can repeat without double
     * binding or double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Stores whether binding succeeded, so onStop unbinds only a connection that was made.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app988353.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app988353.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app988353.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the controls for whatever service reference is held; on a first start it is still
        // null, so the bar shows the idle state until onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, picks up work the manager finished while the screen was stopped:
     * EXPANDED triggers another expansion and SAVED a load with the 24-hour age limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;

        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio546412_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Undoes onStart. It asks the manager to save the playlist unless it is already saving or
     * expanding, cancels the sync task, unbinds both services and unregisters the receivers. It
     * also drops the cached title and seek bar views so they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio546412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile(); // Save, but do not load.
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending counts too, since the connection is registered as soon as bindService is
        // called and must be unbound even if onServiceConnected never ran. audioService itself is
        // kept until onDestroy.
        if (audioBound || bindPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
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

        // Nulling seekBar also ends the progressRunnable loop, which stops rescheduling itself
        // once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        resetBlink();

        stopRefreshProgress();
    }

    /**
     * Cancels a running metadata lookup and drops the references to the pending item and the
     * service before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read from the live view only while the info dialog shows;
     * otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Pins the share item to the toolbar or removes it, keeps the refresh item only when
     * needRefresh is set, and starts a refresh progress that was requested before this menu
     * existed. The base class receives the inflater and the menu with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the radio entries that match the current modes, so
     * the submenus follow changes made from the control bar. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    // OFF and any other value check the "off" entry.
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            // With a prepared service, the text is built from its now-playing title, skipped when
            // empty or equal to the no_track placeholder, plus the uri of a remote item, separated
            // by a space. Without one, the playlist's current item is described by
            // buildNowPlayingText. If nothing was built, the theme name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeNames.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            }
            // These two branches leave isHandled false, so after the mode change the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat entries act only when a playlist exists; with none, the item falls through to
            // the base class.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Sends the service its own stop action as a start command.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current track only when the service is playing this playlist and
                // a track is current; otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, since the expansion replaces the playlist and
                // refreshList then scrolls back to the saved position.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
        }

        if (isHandled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called before every showDialog. For the info dialog it copies the info fields into the
     * inflated view; for the progress dialog it starts the metadata lookup whose result later
     * replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    // infoView comes from onCreateDialog; without it there is nothing to fill.
                    if (infoView == null) {
                        break;
                    }
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = infoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each section below follows the same rule: a non-empty value shows its
                    // heading, separator line and text; otherwise all three are GONE.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out, when
                            // the content height is known.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks a lookup by track kind. Live streams use ShoutcastMetadataTask unless the uri
            // is the last one that came back empty; assets are opened from the app's assets and
            // read by AssetMetadataTask; anything else is read by StreamMetadataTask from its uri.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the fetch and shows the dialog with the
                        // item's own title and description.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onMetadataReady(ItemResult result) {
                                    // Remembering a stream that returned nothing makes the next
                                    // request for it skip the network lookup.
                                    if (result == null || result == ItemResult.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            infoTask = shoutcastTask;
                            String[] path = new String[1];
                            path[0] = item.uri;
                            shoutcastTask.execute(path);
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Fills the info fields from the tags, falling back to the item title when
                        // the tag title is empty, and posts the dialog swap through handler so it
                        // runs on the activity's thread.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(String title, String album, String artist, String year) {
                                infoTask = null;
                                trackInfoItem = null;
                                infoTitle = title != null && title.length() > 0 ? title : item.title;
                                infoAlbum = album;
                                infoArtist = artist;
                                infoYear = year;
                                infoShoutcast = "";
                                infoDescription = item.description;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                // The asset path is the playlist folder, or Playlist.ASSETS_FOLDER
                                // when there is no playlist, joined to the uri, unless the folder
                                // is null or empty; folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                String manifestFolder = playlist != null ? playlist.folder : Playlist.ASSETS_FOLDER;
                                String assetPath = manifestFolder != null && !"".equals(manifestFolder)
                                        ? manifestFolder + "/" + path : path;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                AssetFileDescriptor[] fileDescriptors = new AssetFileDescriptor[1];
                                fileDescriptors[0] = afd;
                                assetTask.execute(fileDescriptors);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(Audio546412.this, item, null);
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            String[] path = new String[1];
                            path[0] = item.uri;
                            streamTask.execute(path);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * First permission stage: remembers the request, explains why, and on OK opens the system
     * screen that lets this package write system settings. The answer arrives in onActivityResult
     * under REQUEST_WRITE_SETTINGS. Cancel, dismissal or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri targets this app's entry on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app988353"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Second permission stage, for external storage writes. Without the permission it asks for it,
     * after a rationale dialog when Android suggests one, using the sound type as request code so
     * onRequestPermissionsResult can finish with pendingIndex. With the permission it sets the
     * sound directly and clears the pending request.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio546412.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Maps the request constant to the RingtoneManager type; an unknown value does nothing.
        switch (type) {
            case REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has a phone radio,
     * toasting the reason at the first failure. Otherwise it hands the item, playlist folder and
     * type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Without telephony only the ringtone type is refused; notification and alarm sounds
        // continue.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app988353.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Finishes a storage-permission request started by setAsSoundWithPermission. An empty
        // grantResults, as after an interrupted request, counts as denied. The pending request is
        // cleared whatever the outcome.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Back from the write-settings screen, the permission is checked again, since the user may
     * leave without granting it; when it is granted and a request is pending, the flow continues
     * to the storage-permission stage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Menu items carry the action in their group id and the track index in their item id, as added
     * by menu.add(group, index, ...) in onItemContextMenu. Track info, group 6, is handled first;
     * the switch covers the other groups, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;

        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            // Storing the item before showDialog lets onPrepareDialog start the lookup for it.
            if (group == 6) {   // Track Info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (group) {
                case 1: {     // Ringtone
                    if (showRingtoneOption) {
                        // With write-settings access the flow moves straight to the storage check;
                        // otherwise the settings screen is requested first and the flow resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2: {     // Notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case 3: {     // Alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                case 4: {     // Share
                    if (showShareOption) {
                        Intent intent = null;
                        String text = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeNames.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Prepares a PLAY command for this track and playlist and gives it to the cache
                // service as a PendingIntent to fire after the download; the command also carries
                // a PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
                // request code from IdGenerator, because PendingIntents whose intents differ only
                // in extras would otherwise match and be reused.
                case 11: {    // Auto play after download
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist queue = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev546104.app988353.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_ID", queue.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio546412_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio546412_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlay != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD command that starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(downloadIntent);
                                }

                                isHandled = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download without auto play; live streams and items that are not cacheable are
                // skipped.
                case 12: {    // Download only
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadDefault(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app988353.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {    // Stop download
                    // Cancelling needs the bound cache service; with none, nothing happens.
                    if (this.playlist != null && cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {    // Current: Play
                    playTrack(index);
                    isHandled = true;
                    break;
                }
                case 16: {    // Current: Pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays; startPosition 0 and auto play off are set before the command
                    // is sent.
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(currentList) && playlist.isCurrentIndex(index)) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {    // Current: Stop
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(currentList) && playlist.isCurrentIndex(index)) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the service's current track it seeks to the start and zeroes the cached
                // size; for other rows only the cached size is zeroed, and only with a bound cache
                // service. Rows are redrawn when something changed.
                case 18: {    // Current: Reset or Start from Scratch
                    if (audioService != null && playlist != null) {
                        boolean isUpdated = false;
                        Playlist currentList = audioService.getPlaylist();
                        if (playlist.isSameAs(currentList) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            isUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            isUpdated = true;
                        }
                        if (isUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Current: Delete
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app988353.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988353.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Returns the base result directly, skipping the analytics calls below.
                    return super.onContextItemSelected(item);
                }
            }
            if (isHandled) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            // Any group matched by the switch returns true, even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called once per dialog id until removeDialog drops it. The info dialog keeps its inflated
     * view in infoView for onPrepareDialog and onSaveInstanceState; the progress dialog cancels
     * the running lookup when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // removeDialog makes the next showDialog build a fresh progress
                            // dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap: remove the progress dialog,
     * fill the fields from the Shoutcast result, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Audio546412.this, item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static helper that writes the info fields of the given activity. A non-empty result puts the
     * current song under the item title, separated by a blank line. It also builds the status
     * block: online or offline, current and unique listeners, peak, maximum and bitrate, one per
     * line. With no result only the title and description remain, and artist, album and year are
     * emptied so their rows are hidden.
     */
    private static void applyTrackInfo(Audio546412 audio, AudioItem item, ItemResult result) {
        String shoutcastInfo;
        if (result != null && result != ItemResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", an empty line, then
            // "Tune".
            if (result.getSongTitle().length() > 0) {
                audio.infoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                audio.infoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // Any non-zero streamStatus counts as online.
            sb.append(audio.getString(result.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(audio.getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(audio.getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lineSeparator);
            sb.append(audio.getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lineSeparator);
            sb.append(audio.getString(R.string.metadata_bitrate, result.bitrate));
            shoutcastInfo = sb.toString();
        } else {
            audio.infoTitle = item.title;
            shoutcastInfo = "";
        }
        audio.infoShoutcast = shoutcastInfo;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
    }

    /**
     * Builds the share sentence for one item. A title with details becomes "title (details)",
     * where the details join artist, album and year with ", " in that order, keeping only
     * non-empty parts; a remote item then gets a space and its uri. With no title, the uri alone
     * is used. The text is finally placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Examples for title "T": artist "A" and year "Y" without album give "T (A, Y)";
                // album "B" alone gives "T (B)"; year "Y" alone gives "T (Y)".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // title is non-empty here, so the conditional always adds the space before the
                    // uri.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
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
     * Ignores null or empty text; the single toast is created on first use and updated afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel, telling them apart by the which argument;
     * cancelListener covers the back key or a tap outside.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu, where the group id selects the action and the item id is the
     * track index that onContextItemSelected decodes. The header title and the track info entry
     * need an item, and the ringtone entry also needs telephony. Cache entries come from
     * AudioListAdapter, with a flag telling whether this row is the service's current track.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    AudioListAdapter.addCacheEntries(menu, index, item, cacheService,
                            isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
                }
            }
        }
    }

    /**
     * Marks the track current. Then, when the adapter has an item at that index and a service
     * reference is held, it hands the playlist to the service and sends PLAY with the index.
     * Without a service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The same intent starts the service and, if not yet bound, binds it, so the service
            // keeps running after unbinding and the connection arrives through audioConnection.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Attaches a new adapter on first use, otherwise swaps the playlist into the existing one,
     * then scrolls to the saved position. With playlist and service both present it handles auto
     * play: a requested index is played only when the service is stopped or paused on a different
     * list, and the request is dropped either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio546412));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always qualifies, while a paused
                // one qualifies only on another list; a service paused on this list keeps its
                // position.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared file named PREFS_NAME for shuffle and repeat; getPreferences, used for the list
     * position, is a different per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the service's playlist is the same list as the one shown; most controls act on the
     * service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Color.WHITE works as a marker meaning "use the toolbar theme's text color"; when the theme
     * attribute is missing, activeColor keeps its previous value. inactiveColor derives from the
     * theme and activeColor, or equals activeColor without a theme. Play, pause, previous, next
     * and the time and title texts get activeColor; the shuffle and repeat indicators start with
     * inactiveColor until updateShuffleIcon or updateRepeatIcon recolors them for their mode.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == Color.WHITE) {
            int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, theme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, theme), activeColor);
        }

        ImageView controls = (ImageView) findViewById(R.id.play);
        if (controls != null) {
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controls = (ImageView) findViewById(R.id.pause);
        if (controls != null) {
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        controls = (ImageView) findViewById(R.id.prev);
        if (controls != null) {
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controls = (ImageView) findViewById(R.id.next);
        if (controls != null) {
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controls = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controls != null) {
            controls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controls = (ImageView) findViewById(R.id.indicator_repeat);
        if (controls != null) {
            controls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    /**
     * Applies the mode to the shown playlist, shuffling it when turned on, then to the service's
     * playlist. It then redraws the rows, updates the icon, saves the mode under PLAYLIST_MODE and
     * shows the optional toast. The service list is shuffled only when its order differs from the
     * freshly shuffled shown list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String confirmMsg) {
        Playlist playlist_ = playlist;
        if (playlist_ != null) {
            playlist_.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist_.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        // The rows show the new order, the one the service plays.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (confirmMsg != null && confirmMsg.length() > 0) {
            showToast(confirmMsg);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the plain shuffle icon with inactiveColor; SHUFFLE
     * only retints it with activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    color = inactiveColor;
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the shown playlist, updates the indicator and saves the
     * mode under REPEAT_MODE, then shows the optional confirmation.
     */
    private void setRepeatMode(RepeatMode repeatMode, String confirmMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (confirmMsg != null && confirmMsg.length() > 0) {
            showToast(confirmMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor, so the color tells OFF from
     * ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    int color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands the shown playlist to the service and asks it to play the current index,
            // or index 0 when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev546104.app988353.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service plays this list, it moves tracks itself; otherwise only the shown
            // list's current index moves and the rows are redrawn, and nothing plays.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage = "";
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastMessage);
                break;
            }
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            case R.id.indicator_repeat: {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = RepeatMode.ONE_TRACK;
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        String toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = RepeatMode.OFF;
                        String toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Runs when the audio service connects: it refreshes the controls, starts the blink when this
     * list is paused, and reconciles the playlists. A non-empty service list describing the same
     * playlist replaces the shown one, so both share one instance, while an empty or missing
     * service list is given the shown one. Then a pending auto play starts and the indicators show
     * the modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            updateSeekBar();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty but describes a different playlist is left
                // alone, and the shown list stays separate.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means index and order changes made by
                        // either side show up in the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * The current cache file must be set before the legacy file is merged into it; the sync then
     * starts if the playlist is already present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename(CACHE_FILE_NAME_DEFAULT);
            cacheService.mergeAndDelete(CACHE_FILE_NAME_LEGACY);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its old reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Runs the cache sync task once the screen has both its playlist and the cache service.
     */
    private void startCacheSync() {
        // Called both here and when a playlist arrives, so whichever comes last starts the sync;
        // each call starts a new task, and cacheSyncTask keeps only the latest.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cached path for that name. CacheSyncTask calls it from its background thread.
     */
    private static boolean isCacheFileReady(final Audio546412 audio, final String fileName) {
        boolean isReady = false;

        if (audio.cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                File file = new File(audio.cacheService.getCachedPath(fileName));
                if (file.exists()) {
                    isReady = true;
                }
            }
        }
        return isReady;
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected
    private static void syncPlaylist(Audio546412 audio, Playlist newPlaylist) {
        // With no service list, the new list is handed over unchanged. Otherwise, after
        // Playlist.validate(), a service list that does not match the shown playlist is checked:
        // if it is not even the same playlist, the method returns without touching the service; if
        // it is, the new list's current index is set to the service's current item. The player
        // state is copied and the list handed to the service.
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(audio.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is looked up in the new list, first as an item
                    // and then by uri. Example: item X was at 3 and sits at 5 in the new list, so
                    // 5 becomes current.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.startPosition = 0;
        }
    }

    /**
     * Registers a playlist built with only the name, type and saved modes as the manager's current
     * playlist, then asks the manager to fill it from the four resource arrays and save it to
     * PLAYLIST_FILE_NAME. The progress indicator runs until the EXPANDED or ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.EXPAND";
        Context context = getApplicationContext();
        Intent expandIntent = new Intent(action, null, context, Audio546412_PlaylistManager.class);

        Playlist playlist;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = CLASS_NAME + "/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        Audio546412_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546412_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546412_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546412_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546412_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the playlist file, sending maxAgeMillis along as the age limit. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String loadAction = "com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.LOAD";
        Intent loadIntent = new Intent(loadAction, null, this, Audio546412_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view; with no item yet, it records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager picks up the list to save through setCurrentPlaylist, so that call must come
     * before the SAVE command.
     */
    private void savePlaylistFile() {
        String action = "com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.action.SAVE";
        Intent saveIntent = new Intent(action, null, this, Audio546412_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio546412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles manager results. LOADED and EXPANDED install the new playlist and resync the
     * service, adapter, cache and icons; NOT_LOADED starts an expansion; ERROR stops the progress
     * after a failed expansion. SAVED is registered but has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();
            boolean syncPlaylist = false;

            if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so isSameAs compares the service
                // list with the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlaylist = true;
                }

                // Read before the swap so the saved modes override whatever the loaded list
                // carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio546412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio546412.this, playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, with its synced index and modes, is written back to the
                    // file.
                    savePlaylistFile();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistChanged = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio546412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio546412.this, playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app988353.Audio546412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app988353.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Looks the total-time label up on first use and caches it.
     */
    private void setTotalTime(String info) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(info);
        }
    }

    /**
     * Stops the blink and forces the label visible so it cannot stay hidden; skipped when the
     * label has not been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String info) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(info);
        }
    }

    /**
     * False for null and for the uri that last returned empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }

        return getString(stringId);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is saved; valueOf throws if the stored name is not a
     * ShuffleMode constant.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedShuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return savedShuffleMode;
    }

    /**
     * Defaults to OFF when nothing is saved; valueOf throws if the stored name is not a RepeatMode
     * constant.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedRepeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return savedRepeatMode;
    }

    /**
     * The saved mode wins; the playlist, the service and SEQUENTIAL are tried in that order only
     * when it is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Millisecond positions and durations are formatted by TimeFormatter.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this list, it enables the
     * bar, shows position and duration once the service is prepared, starts the one-second
     * progress loop while playing, and installs a listener that seeks on user drags. Otherwise it
     * shows the idle state: a disabled bar, 0:00 times, the no_track title and redrawn rows.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when no view is cached, nothing was shown yet or
                    // the placeholder is showing, so text set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position; the bar and label then show 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    String seekPositionString;
                    if (seekPosition != -1) {
                        seekPositionString = formatTime(seekPosition);
                    } else {
                        seekPositionString = "0:00";
                    }
                    setCurrentTime(seekPositionString);

                    int duration = audioService.getDuration();
                    String durationString;
                    if (duration != -1) {
                        durationString = formatTime(duration);
                    } else {
                        durationString = "0:00";
                    }
                    setTotalTime(durationString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the progress updates made in code.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the bar and label to the service position and reschedules itself every 1000 ms while
     * the service plays; it stops once playback stops or onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Pause shows only when the service is playing this list; otherwise play shows, so one of the
     * two is visible at a time.
     */
    private void updatePlayButtons(boolean isActive) {
        if (isActive && isPlayingCurrentPlaylist()) {
            isActive = true;
        } else {
            isActive = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the bar and time label to zero without touching the buttons; used when the service
     * stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Ignores every broadcast unless the service plays the shown list. STATE_CHANGED updates the
     * title, buttons, blink and seek bar per state and redraws the rows; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            PlaybackState state;
            if ("com.mivorio.dev546104.app988353.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app988353.extra.PLAYER_TYPE", 0);
                state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping blanks the title, unless it shows the placeholder.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    }
                    // The blinking time marks the paused state.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app988353.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app988353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app988353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTxt = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text arriving while the
                // service is stopped is blanked unless the placeholder is showing.
                if (nowPlayingTxt != null && nowPlayingTxt.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTxt = "";
                    }
                } else {
                    nowPlayingTxt = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingTxt);
            } else if ("com.mivorio.dev546104.app988353.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app988353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the shown playlist that brings the cache service's records in line with
     * files on disk and with the service's playback. It returns true when anything changed, so
     * onPostExecute redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio546412 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] args) {
            boolean isNewState = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return isNewState;
            }

            // Storage state is sampled once per pass.
            boolean isStorageAvailable = StorageChecker.isStorageAvailable();
            boolean isStorageWritable = StorageChecker.isStorageWritable();
            boolean isTrackPlaying = false;
            boolean isCurrentTrack = false;
            // With a service the pass also marks the current track's playback state; without one
            // it only checks downloaded files.
            if (activity.audioService != null) {
                isTrackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack;
                if (isTrackPlaying) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    // When another list plays, an empty item stands in as current, so no row
                    // matches it.
                    currentTrack = AudioItem.empty();
                }

                String fileName;
                cacheLoop:
                for (int loopIndex = 0, trackCount = activity.playlist.size(); loopIndex < trackCount; loopIndex++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(loopIndex);
                    if (track == null) {
                        continue cacheLoop;
                    }

                    fileName = track.uri;
                    isCurrentTrack = track.matches(currentTrack);

                    // A record flagged downloaded whose file is gone loses the flag. A record not
                    // flagged but in DOWNLOADED state gains the flag when its file exists, or
                    // drops to NONE when not. Example: a downloaded file deleted from storage gets
                    // its flag cleared and its row redrawn.
                    if (activity.cacheService.isCached(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileName);
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (isStorageAvailable && isCacheFileReady(activity, cacheItem.filename)) {
                                fileExists = true;
                            }
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(fileName, false);
                                isNewState = true;
                            }
                        } else {
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (isStorageAvailable && isCacheFileReady(activity, cacheItem.filename)) {
                                    fileExists = true;
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                                }
                                isNewState = true;
                            }
                        }
                        CacheState state = cacheItem.state;
                        // Queued items are queued again while storage is writable. Live
                        // streams and non-downloadable tracks are skipped.
                        if (isStorageWritable && state == CacheState.QUEUED) {
                            if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                activity.cacheService.downloadDefault(track.uri);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // A PLAYING or STREAMING record for a track that is not the one now
                            // playing becomes STOPPED.
                            if (!isTrackPlaying || !isCurrentTrack) {
                                activity.cacheService.setItemStatus(fileName, CacheState.STOPPED);
                                isNewState = true;
                            }
                        }
                    }
                    // The current track's state follows the service: STREAMING while playing a
                    // stream, PLAYING while playing otherwise, PAUSED when paused, and no change
                    // when neither.
                    if (isTrackPlaying && isCurrentTrack) {
                        CacheState cacheState;
                        final AudioCacheService cacheService;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService = activity.cacheService;
                                cacheState = CacheState.STREAMING;
                            } else {
                                cacheService = activity.cacheService;
                                cacheState = CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheService = activity.cacheService;
                            cacheState = CacheState.PAUSED;
                        } else {
                            continue cacheLoop;
                        }
                        cacheService.setItemStatus(fileName, cacheState);
                        isNewState = true;
                    }
                }
            } else {
                // Same file checks as above, but continue skips setting isNewState when a record
                // was already correct.
                String fileName;
                cacheLoop:
                for (int loopIndex = 0, trackCount = activity.playlist.size(); loopIndex < trackCount; loopIndex++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem track = activity.playlist.getItem(loopIndex);
                    if (track == null) {
                        continue cacheLoop;
                    }

                    fileName = track.uri;
                    if (activity.cacheService.isCached(fileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileName);
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (isStorageAvailable && isCacheFileReady(activity, cacheItem.filename)) {
                                fileExists = true;
                            }
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(fileName, false);
                            } else {
                                continue cacheLoop;
                            }
                        } else {
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (isStorageAvailable && isCacheFileReady(activity, cacheItem.filename)) {
                                    fileExists = true;
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                                }
                            } else {
                                continue cacheLoop;
                            }
                        }
                        isNewState = true;
                    }
                }

            }
            return isNewState;
        }

        /**
         * Redraws only after a finished, uncancelled pass that changed something, and only while
         * the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean update) {
            if (isCancelled() || !update || activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
