/*
 * Shows an audio playlist screen that drives a bound AudioService for playback and an
 * AudioCacheService for downloads, and mirrors their state in a seek bar, a title, time labels and
 * play/pause buttons. The playlist is either built directly from resource arrays in onCreate or,
 * when expandable, obtained from Audio149664_PlaylistManager. That service is started with LOAD,
 * SAVE or EXPAND intents and answers with local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist merged into the audio service. onStart binds both services and registers
 * three local receivers, and onStop unbinds and unregisters them again. Context menu groups route
 * a track to the ringtone flow (write-settings access, then storage permission, then
 * SetRingtoneService), sharing, cache actions or playback, while track info uses dialog 3 for
 * progress and dialog 2 for the result. Shuffle and repeat modes are stored in SharedPreferences
 * and read from there first whenever they are queried.
 */
package com.mivorio.dev349673.app607991;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio149664 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Palette colour last received in onToolbarSwatchReady and used as the background of the music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int myColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * service or broadcast text may overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder's serviceReference in onServiceConnected. That get()
     * can yield null and the field is cleared only in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceBound turns true on connection and cacheServiceBindRequested when bindService is
     * called. Together they let onStart bind at most once and let onStop unbind whenever a bind
     * was requested, whether or not it has connected yet.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Bound cache service; while it is null, cache actions fall back to startService intents that
     * carry the same request.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task started each time the cache service connects and cancelled in onStop.
     */
    private ListCacheTask cacheTask;
    /**
     * Content view of dialog 2, replaced each time that dialog is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog. They are set just before showDialog(2),
     * saved and restored through the instance state, and read back by onPrepareDialog so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is saved as "GettingTrackInfo" so a recreated
     * activity resumes the fetch, and cleared once a result or a failure is handled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null; isNewErrorPage then skips a
     * fresh lookup for that uri. It is written from the stream task's listener.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by Audio149664_PlaylistManager from resources rather than
     * built in place; it governs saving in onStop, reloading in onRestart and whether the refresh
     * menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific track is requested, the next place that sees both a playlist and a
     * service starts track 0 and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null while the menu is not built or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it later; it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or by cancel, and saved so the
     * dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheApi cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and it is later passed
     * to AppInfo.getAppName when building share text.
     */
    int defaultColor = -1;
    /**
     * Pending ringtone request: pendingPermissionRequest holds the option (1 ringtone, 2
     * notification, 3 alarm) and pendingRingtoneType holds the playlist index of the track. Both
     * are -1 when nothing is pending, and both survive the trip through the settings screen or the
     * permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast for showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls, replaced by applyToolbarColors: colorPrimary for the main
     * controls and active mode indicators, colorIcons for inactive indicators.
     */
    private int colorPrimary = -536870913;
    private int colorIcons = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindPending
     * marks a bindService call not yet undone, so onStart does not bind again while a bind is
     * outstanding and onStop can unbind a connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the blinking current-time text.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
     * onServiceConnected or refreshList, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding. On connection it refreshes the controls, reconciles this
     * activity's playlist with the one the service already holds, and honours a pending auto-play
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // service instance, which may be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so they show the service's state before the
            // playlist handover below.
            refreshPlaybackUi();
            // Paused on this playlist: the current time label starts blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list equal to ours, so the activity
                // adopts the service's instance and shares its current index and state; the
                // service holds none or an empty one, so ours is handed over; or it holds a
                // different list, which is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As in the other handovers in this class, startIndex goes back to 0;
                        // auto-start is also turned off here.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the adopted instance so the rows follow the
                        // list the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested through the intent wins over a generic auto-play and starts
                // unless the player already holds this list and is not stopped. Both flags are
                // reset so auto-play runs once per request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding and starts a ListCacheTask once the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache file names are set before the task starts, since the task reads cache
            // entries through this service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio149664_cache.dat");
            cacheTask = new ListCacheTask();
            // host must be assigned before execute because doInBackground reads its fields.
            cacheTask.host = Audio149664.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility; blinkState starts false, so the first tick hides the
                // text, the second shows it, and so on.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The loop ends on its own when playback stops
     * or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the time label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduled only while playing, so a paused or stopped player ends the
                    // polling until refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reachability is delegated to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, and either builds
     * the playlist in place or requests it from Audio149664_PlaylistManager. Service binding and
     * receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149664_activity_title);

        // The controls are inflated from a stub; NO_ID keeps the inflated root's own id instead of
        // giving it the stub's.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick only if it is present in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // layoutManager is kept so the first visible row can be saved to and restored from
        // preferences.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the colour as unresolved, so it is looked up only once per instance.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeId(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress; it changes the maximum age passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending fetch also counts as restoring track info, since dialog 3 will resume it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed once the service and the playlist are both
            // known.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load already in progress will answer with a broadcast, so the playlist is only built
        // or requested here when the manager is idle.
        if (!Audio149664_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio149664_track_types, R.array.Audio149664_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86400000 ms, 24 hours, for a fresh screen; while the info
                // dialog is showing or being restored 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built in place from the four resource arrays with the
                // saved modes; its key matches the one used by expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio149664/playlist_16";
                expander = expander.withResources(this,
                        R.array.Audio149664_track_files,
                        R.array.Audio149664_track_titles,
                        R.array.Audio149664_track_descriptions,
                        R.array.Audio149664_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // refreshList attaches the adapter and may start a requested auto-play.
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand. The playlist itself arrives later through PLAYLIST_LOADED.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio149664_track_types,
                        R.array.Audio149664_track_files);
            }
            // An expansion already in progress shows the refresh animation, or defers it until the
            // menu exists.
            if (Audio149664_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Set up the popup/context menu when item is clicked or pressed
     *
     * @param menu
     * @param selectedItem The PlaylistAdapter item index
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selectedItem) {
        // Each entry's item id is the track index and its group id is the action code read by
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
        // invalid index gets no entries.
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem result = playlist.getItem(selectedItem);
            if (result != null) {
                menu.setHeaderTitle(result.title);
                // Track info is offered only for an item that exists; otherwise a generic header
                // is used.
                menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than cacheMaxAge
     * milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the latter with expandPlaylist.
     */
    private void loadPlaylist(long cacheMaxAge) {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.action.LOAD",
                null, this, Audio149664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149664_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist travels through the manager's shared
     * slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.action.SAVE",
                null, this, Audio149664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149664_playlist.json");
        Audio149664_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources inside the manager service and saves it afterwards. The
     * shared slot is seeded with a playlist built from the key and current modes without the
     * resource arrays; the arrays go by resource id in the extras. The reply is PLAYLIST_EXPANDED
     * or ERROR, and both can stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio149664_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio149664/playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio149664_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149664_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149664_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149664_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149664_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149664_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each step
     * guarded so repeated starts do not double them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first connection is still outstanding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START",
                    null, Audio149664.this, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts from the audio service: state, now-playing text, position, track
        // change and error.
        if (audioReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }
        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        // Replies from the playlist manager service.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the current service state, or the idle state when no service is known yet.
        refreshPlaybackUi();
    }

    /**
     * The running fetch is cancelled and references dropped, so late callbacks find no pending
     * item.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and playback state every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist, stops the cache task, unbinds both services and unregisters
     * the receivers. Setting titleView and seekBar to null makes the next refreshPlaybackUi look
     * them up and rewrite the title, and the null seekBar ends the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so a second save is not queued.
        if (playlistExpandable && !Audio149664_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws for an unbound connection, so it runs only when bound or binding.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * -1 means no palette colour, and the control bar keeps its background; the lightness is
     * passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int iconLightness) {
        if (paletteColor != -1) {
            myColor = paletteColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(myColor);
            }
        }
        applyToolbarColors(iconLightness);
    }

    /**
     * Only expandable playlists are refreshed on return: status EXPANDED runs a new expansion,
     * SAVED reloads the saved file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio149664_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while it is showing; otherwise no offset is written and onCreate falls back to 0.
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
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad into the same layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * When one of the media control buttons is pressed, send a message to the primary player service,
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the whole playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist. With no service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio149664.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                // If the service holds this playlist the player itself moves; otherwise only the
                // local cursor moves and the rows are redrawn, so the next play starts from the
                // new row. Without a playlist a toast is shown.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and reports the new
                // mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example a tap while in ONE_TRACK selects ALL_TRACKS.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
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
     * Handle item click from PlaylistAdapter
     *
     * @param position The index of the clicked item
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the context menu options: track info, ringtone, notification or alarm sound, sharing,
     * and the cache and playback actions.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action; id -1 carries no track and
        // goes to the superclass.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent intent = null;
        boolean refreshNeeded = false;
        // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // fetch and later opens dialog 2.
        if (groupId == 6) {
            // Show track info for item identified by id
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(id);
                if (trackInfoItem != null) {
                    pendingItem = trackInfoItem;
                    showDialog(3);
                }
            }
        }
        else switch(groupId) {
            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    // Write access to system settings is checked first; the storage permission
                    // check and setAudioAs follow either now or after the settings screen returns.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            // describeItem returns an empty string for an item with neither title
                            // nor uri, so a generic text naming the app is shared instead.
                            String toShare = describeItem(clickedItem);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio149664.this,
                                                defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        }
                        else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PendingIntent that plays this index in this playlist is handed
            // to the cache download as its autoplay action. Live sources and items that are not
            // downloadable are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null && clickedItem.isDownloadable()) {
                        if (!clickedItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // is not matched to an earlier one with the same action and target,
                            // whose extras would be reused under flag 0.
                            int intentId = IdGenerator.next();
                            String anchorTitle = clickedItem.title;

                            Intent autoplayIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY",
                                    null, Audio149664.this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", id);
                            autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio149664_PlaylistManager.getActionPrefix());
                            if (anchorTitle != null && !anchorTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", anchorTitle);
                            }
                            // A nested PendingIntent goes along so the receiver of the play
                            // request can reload the saved playlist file.
                            Intent loadIntent = Audio149664_PlaylistManager.createLoadIntent(Audio149664.this, "Audio149664_playlist.json");
                            int loadIntentId = IdGenerator.next();
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(Audio149664.this, loadIntentId, loadIntent, 0);
                            autoplayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent autoplay = PendingIntent.getService(
                                    Audio149664.this, intentId, autoplayIntent, 0);
                            if (autoplay != null) {
                                // The bound service is called directly; otherwise the same request
                                // goes out as a DOWNLOAD intent with the autoplay extras.
                                if (cacheService != null) {
                                    cacheService.download(clickedItem.uri, false, true, autoplay);
                                } else {
                                    intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int msgId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without playing: downloadIfAbsent on the bound service, or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null && clickedItem.isDownloadable()) {
                        if (!clickedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadIfAbsent(clickedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cachedItem = playlist.getItem(id);
                    if (cachedItem != null) {
                        cacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14: case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio149664.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 18 rewinds: the current track of this playlist is sought to 0 and its cached
            // size reset; for another row only the size is reset, and only with a bound cache
            // service. Rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        refreshNeeded = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, without it, through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(id);
                    if (cachedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cachedItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its conditions were not met.
        return true;
    }

    /**
     * Stores the option and track index, then asks the user to open the system screen for writing
     * settings. The positive button starts it with request code 50, which onActivityResult
     * resumes; the negative button, any other button and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneOption, int itemId) {
        pendingPermissionRequest = ringtoneOption;
        pendingRingtoneType = itemId;
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the screen concerns this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener allowCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                allowListener, allowCancelListener);
    }

    /**
     * Stores the request, then ensures storage permission. Not granted: a rationale dialog or a
     * direct prompt is shown, using the option 1 to 3 as request code so
     * onRequestPermissionsResult can map it back, and the pending fields stay set meanwhile.
     * Granted: the option becomes a RingtoneManager type, setAudioAs runs and the pending request
     * is cleared.
     */
    private void ensureStoragePermission(int ringtoneOption, int itemId) {
        pendingPermissionRequest = ringtoneOption;
        pendingRingtoneType = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio149664.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener allowCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        allowListener, allowCancelListener);
                // The prompt follows only from the positive button; the pending request remains
                // for onRequestPermissionsResult.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneOption);
            return;
        }
        int ringtoneType;
        switch (ringtoneOption) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAudioAs(itemId, ringtoneType);
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAudioAs(itemId, ringtoneType);
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAudioAs(itemId, ringtoneType);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Callback for a request to write system settings
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the settings screen. Access is read again from the system rather than from
        // resultCode; if granted the stored request resumes, otherwise it is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for a request to write external storage
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone options from ensureStoragePermission. An empty
        // grantResults array counts as a denial. The pending request is cleared for every code,
        // including ones passed to the superclass.
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAudioAs(pendingRingtoneType, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before Build.VERSION_CODES.M there is no separate grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Set audio item at index idx as ringtone, notification, or alarm
     *
     * @param idx   Track index in current playlist
     */
    private void setAudioAs(int idx, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, the index is invalid, the
        // source is live, or a ringtone is asked for on a device without a phone radio. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type, and replies
        // through SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem clickedItem = null;
            if (playlist.isValidIndex(idx)) {
                clickedItem = playlist.getItem(idx);
            }
            if (clickedItem != null) {
                if (clickedItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", clickedItem);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                }
            }
            else {
                int msgId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            int msgId = R.string.error_no_playlist;
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int idRes;
        switch (type){
            case RingtoneManager.TYPE_ALARM:
                idRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                idRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(idRes);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 reads the primary colour from the toolbar theme, keeping the previous colorPrimary if the
     * theme attribute is missing; any other value becomes colorPrimary. colorIcons is the theme's
     * secondary colour derived from colorPrimary, or colorPrimary itself without a theme. Main
     * controls and time texts take colorPrimary, the shuffle and repeat indicators colorIcons.
     */
    private void applyToolbarColors(int lightness) {
        if (lightness == -1) {
            int iconThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (iconThemeRes != 0) {
                lightness = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, iconThemeRes));
                colorPrimary = lightness;
            }
        }
        else {
            colorPrimary = lightness;
        }
        colorIcons = colorPrimary;
        int iconThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconThemeRes != 0) {
            colorIcons = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, iconThemeRes),
                    colorPrimary);
        }

        final ImageView playMediaIcon = (ImageView) findViewById(R.id.play);
        if (playMediaIcon != null) {
            playMediaIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseMediaIcon = (ImageView) findViewById(R.id.pause);
        if (pauseMediaIcon != null) {
            pauseMediaIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorPrimary);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(colorPrimary);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in colorIcons; updateShuffleIndicator and updateRepeatIndicator
        // later tint the active mode with colorPrimary.
        final ImageView shuffleModeIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            shuffleModeIcon.setColorFilter(colorIcons, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            repeatModeIcon.setColorFilter(colorIcons, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(colorPrimary);
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while track info is loading.
     *
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 an indeterminate progress while it loads; other
        // ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress aborts the fetch and removes dialog 3, so the
                        // next showDialog(3) creates it anew; nothing happens when no task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Fills the track info dialog, or starts loading track info for the progress dialog
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills only while showingTrackInfo is set. Each optional field shows its heading,
                // rule and text only when non-empty, and hides all three otherwise; an empty title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String txt;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txt = trackInfoTitle;
                        } else {
                            txt = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(txt);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3: a live stream fetches stream metadata unless the same uri failed last
                // time, in which case empty info is shown at once; assets and files fetch tag
                // data. Each result ends by removing dialog 3 and showing dialog 2 on the main
                // thread.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewErrorPage(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // A null result marks this uri as failed, so reopening its
                                    // info skips the lookup.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final FileInfo trackInfo) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // The asset path joins the folder and the uri: folder
                                // "Audio149664" with uri "a.mp3" gives "Audio149664/a.mp3". A null
                                // or empty folder leaves the uri as is, and without a playlist
                                // "Audio149664" is used.
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : "Audio149664";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item: the progress dialog is removed on the next pass of the main
                    // loop.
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
            default:
                break;
        }
    }

    /**
     * True for a non-null uri other than the last failed one; after a null lookup for uri X, X
     * gives false and any other uri true.
     */
    private boolean isNewErrorPage(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty argument and an existing file at the path
     * the service maps it to.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Clears the fetch state and, on the main thread, replaces dialog 3 with dialog 2. Without
     * usable info only the item title is shown; otherwise the song title goes two line breaks
     * below it, e.g. "Radio", a blank line, "Song", and a five-line block lists online state,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared
     * in both cases.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference here.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + sep + sep + info.getSongTitle() :
                                item.title;

                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep
                                +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep
                                +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + sep
                                +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + sep
                                +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * The share item is forced into the toolbar or removed; the refresh item is kept only when
     * needRefresh is set, and a deferred refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedShuffleMode =
                        shuffleModeSubmenu.findItem(shuffleModeItemId);
                if (selectedShuffleMode != null) {
                    selectedShuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatMode =
                        repeatModeSubmenu.findItem(repeatModeItemId);
                if (selectedRepeatMode != null) {
                    selectedRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Branches that leave processed false, such as the shuffle entries, return the superclass
        // result.
        boolean processed = false;
        int id = item.getItemId();
        // This entry always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            processed = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio149664.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
        else if (id == R.id.refresh) {
            // Refresh saves the list position, then rebuilds the playlist from resources through
            // the manager.
            processed = true;
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            // Share text is the service's now-playing text, unless empty or the no_track string,
            // followed by the uri of a remote current item; without a service track it is the
            // playlist's current item through describeItem; when everything is empty it is the
            // text naming the app.
            String content = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                content = describeItem(playlist.getCurrentItem());
            }
            if (content.length() == 0) {
                content = getString(R.string.listening_to,
                        AppInfo.getAppName(Audio149664.this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(intent);
            processed = true;
        }
        return processed || super.onOptionsItemSelected(item);
    }


    /**
     * Builds share text as title, then album, artist and year in brackets, then the URL for
     * shareable items. For example, title "Intro" with only artist "Band" gives "Intro (Band)".
     * Without a title only the URL is used. A non-empty result is wrapped in the listening_to
     * string; otherwise an empty string is returned.
     */
    private String describeItem(AudioItem item) {
        String txt = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String releaseYear = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    txt = trackTitle + " (";
                    if (hasAlbum) {
                        txt += albumTitle;
                        if (hasArtist) {
                            txt += ", " + artistName;
                        }
                        if (hasYear) {
                            txt += ", " + releaseYear;
                        }
                    } else if (hasArtist) {
                        txt += artistName;
                        if (hasYear) {
                            txt += ", " + releaseYear;
                        }
                    } else if (hasYear) {
                        txt += releaseYear;
                    }
                    txt += ")";
                } else {
                    txt = trackTitle;
                }
                // Remote items append their uri after a space, e.g. "Intro (Band) " followed by
                // the uri.
                if (item.isRemote()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += item.uri;
                }
            }
            else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    txt = item.uri;
                }
            }
        }
        // For example title "Intro" with album "LP", artist "Band" and year "1999" gives "Intro
        // (LP, Band, 1999)" before wrapping.
        return txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149664_activity_title);
    }

    // Helpers

    private void refreshList() {
        // Attaches the adapter on first use or swaps its playlist, restores the saved scroll
        // position, then honours a requested auto-play once a service is known.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149664));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, playback starts only when the service is stopped, or
            // paused on a different list. Without a service the flags stay set for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Without a refresh item yet, remembers to start the animation once the menu is created
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action if it exists and always drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Scrolls to the "listIndex" row from this activity's own preferences; 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topView == RecyclerView.NO_POSITION) {
                topView = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topView);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is known and holds a list that isSameAs this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Brings the service's playlist in line with a newly loaded playlist, keeping the current track
    private void mergePlaylist(Playlist newPlaylist) {
        // If the service list does not match the activity's playlist and is not the same as the
        // new one, the service is left alone. Otherwise the service's current track is located in
        // the new list, first by its stored index, then by item equality, then by uri, and the new
        // list takes that index and the service's playback state before replacing the service's
        // list. A service without a list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verifyState();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int idx = serviceList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            idx = newPlaylist.indexOf(serviceItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the playlist cursor, then plays the adapter's item at idx through a play intent. If the
     * service is not bound yet it binds with the same intent and leaves the UI refresh to
     * onServiceConnected. Without an adapter item or a service only the cursor moves.
     */
    private void playTrackAt(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = (AudioItem) adapter.getItem(idx);
        }
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio149664.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", idx);
            startService(intent);
            // Nulling titleView lets refreshPlaybackUi rewrite the title from the service.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Looks up the seek bar on every call. When the service holds this playlist it shows duration,
     * position and title, starts the one-second poll while playing and installs a seek listener;
     * otherwise every control returns to its idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text is known, or it still reads no_track, so an error text set by a
                    // broadcast survives other refreshes.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String txt;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        txt = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        txt = "0:00";
                    }
                    setCurrentTimeText(txt);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        txt = TimeFormatter.format(duration);
                    }
                    else {
                        txt = "0:00";
                    }
                    setTotalTimeText(txt);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist; the setProgress
                        // calls above also reach this callback, with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause while this playlist is playing, play
        // otherwise.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it is still saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
     * list, which is reshuffled only when there is no local playlist or its tracks differ. The
     * mode is saved under "PLAYLIST_MODE", and a toast appears only for non-empty text, which the
     * menu entries omit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE is tinted colorPrimary; SEQUENTIAL and anything else resets the icon and uses
     * colorIcons.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = colorPrimary;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = colorIcons;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and saves
     * the mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                // ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon;
                // ONE_TRACK and ALL_TRACKS end tinted colorPrimary, OFF colorIcons.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorPrimary;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = colorPrimary;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorIcons;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One preference file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedShuffleMode returns null only when no preferences object
     * exists, since a missing key yields SEQUENTIAL, so the playlist, the service and SEQUENTIAL
     * are fallbacks for that case alone.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a mode name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Restores visibility so the text is not left hidden mid-blink; does nothing until
     * currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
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
     * Turns SetRingtoneService results into toasts; a RINGTONE_SET without a type extra is
     * reported as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager replies: a loaded or expanded playlist replaces the field, takes
     * the saved modes, is merged into the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the old playlist before it is replaced: false with no service or
                // when the service holds a different list, true when it holds none or the same
                // one.
                boolean startPlayback = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio149664_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is handed straight back to the manager for saving.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio149664_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the shared playlist is null.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING changes the screen,
                // by stopping the animation.
                String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the position; Stopped resets the bar
                // and blanks the title unless it reads no_track; Playing refreshes everything;
                // Paused starts blinking. Rows are redrawn afterwards for every state.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while stopped, with a title other than
                // no_track, blanks the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next refresh rewrites it.
                String msg = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class ListCacheTask extends AsyncTask {
        /**
         * Owning activity; must be set before execute since every step reads its fields.
         */
        Audio149664 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = host.playlist;
            AudioService audioService = host.audioService;
            boolean updated = false;
            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (hostPlaylist != null && host.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // Outside the service's playlist sameItem is computed against
                    // AudioItem.empty(), so only the service's own list can yield a current row.
                    boolean isSameAsServicePlaylist = hostPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = isSameAsServicePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = hostPlaylist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem item = hostPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameItem = item.isSameAs(serviceItem);
                        if (host.cacheService.hasItem(url)) {
                            CacheItem cacheItem = host.cacheService.getItem(url);
                            // Pinned entries are unpinned when caching is off or the file is gone;
                            // unpinned DOWNLOADED entries are pinned when caching is on and the
                            // file exists, otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                    if (!keepCached || !host.isFileCached(cacheItem.fileName)) {
                                        host.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && host.isFileCached(cacheItem.fileName)) {
                                        host.cacheService.setItemPinned(url, true);
                                    } else {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries are downloaded if downloadable
                            // and not live; entries marked PLAYING or STREAMING that are not the
                            // service's current item become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    host.cacheService.downloadIfAbsent(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSameAsServicePlaylist || !sameItem) {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                            }
                        }
                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; a stopped player leaves its entry unchanged.
                        if (isSameAsServicePlaylist && sameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (audioService.isPaused()) {
                                host.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinning rules apply; entries that need no change
                    // are skipped with continue.
                    int count = hostPlaylist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem item = hostPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (host.cacheService.hasItem(url)) {
                            CacheItem cacheItem = host.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (keepCached && host.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                host.cacheService.setItemPinned(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && host.isFileCached(cacheItem.fileName)) {
                                    host.cacheService.setItemPinned(url, true);
                                } else {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (hostPlaylist != null) {
                AudioCacheService service = host.cacheService;
            }
            // Returned as a boxed Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            if (!isCancelled() && result && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
