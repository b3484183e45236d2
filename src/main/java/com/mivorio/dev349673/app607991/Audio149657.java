/*
 * Shows an audio playlist with transport controls and drives playback through a bound
 * AudioService, using direct calls and start intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop unbinds both services
 * and unregisters the receivers, so service-backed state exists only while the screen is started.
 * The playlist is either built at once from resource arrays or handled by
 * Audio149657_PlaylistManager, which loads, expands and saves it through service intents and
 * reports back by broadcast; the activity then adopts the result and hands it to the playback
 * service. Shuffle and repeat modes are stored in shared preferences and copied to both the local
 * and the service playlist. Context-menu actions set ringtones after permission steps, share text,
 * open a track-info dialog filled by background metadata tasks, and control downloads through the
 * cache service.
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

public class Audio149657 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the uri of the last live item whose metadata fetch failed. isNewHtml compares against
     * it, so asking again for the same stream opens the info dialog with empty stream data and
     * does not start another fetch. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo* strings are the contents of the track-info dialog (id 2). They are filled by
     * the metadata callbacks or by showTrackInfo, saved in onSaveInstanceState and read back in
     * onCreate. An empty or null value hides that row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the live view when state is
     * saved and reapplied after layout in onPrepareDialog. Each new metadata result resets it to
     * 0.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It must be set before
     * showDialog(3), because onPrepareDialog reads it to start the task. The task's completion,
     * cancel and failure paths clear it. It is parcelled into saved state, so a recreated activity
     * starts the fetch again.
     */
    AudioItem pendingTrackItem;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * These flags decide which context-menu entries and whether the toolbar share item appear.
     * Within this class each one starts true and is only read.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * True when the resource arrays describe a playlist handled by Audio149657_PlaylistManager. It
     * gates the load in onRestart and the save in onStop, and it is kept in saved state because
     * onCreate skips recomputing it while a load is running.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that arrived before refreshMenuItem existed.
     * onCreateOptionsMenu applies it once the menu is built. It is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used up once, in onServiceConnected or in refreshPlaylistView, whichever runs first with
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * These carry a ringtone request across the permission steps. The code is 1, 2 or 3, for
     * ringtone, notification or alarm, and pendingRequestType holds the playlist position of the
     * row. Both are -1 when nothing is pending, and every final branch resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Colour for the main controls and texts. It keeps this initial value until applyThemeColors
     * resolves a toolbar colour or receives one.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in state
     * and compared against the no_track string to decide whether the title should be blanked or
     * replaced.
     */
    private String statusText;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Colour for the inactive shuffle and repeat indicators. applyThemeColors derives it from the
     * toolbar theme and the accent colour.
     */
    private int iconColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Theme id, resolved once in onCreate. It is used to look up the app name for the fallback
     * share text.
     */
    int themeId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference whose get() may return null, so the calls below check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // This runs after audioService is assigned, because updateSeekBarState shows the
            // disabled no-track state while the service is unknown.
            updateSeekBarState();
            // Restarts the blinking time display when the screen comes back while this playlist is
            // paused; onStop had stopped it through showCurrentTimeView.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles the two playlists. If the service already holds an equal list, the
            // activity adopts the service's instance so both share one current index and state.
            // Otherwise an empty service receives the activity's list. If the service holds a
            // different non-empty list, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No loaded playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay index takes priority over a refresh. Both flags are cleared,
                // so the track is started only once per bind, and not at all when the service
                // already holds this list and is not stopped.
                if (autoPlayTrack >= 0) {
                    // Example: with autoPlayTrack 3, a stopped service, or one holding another
                    // list, starts track 3. A service already paused or playing this same list is
                    // left as is.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding twice and lets onStop unbind a connection that has not been delivered yet.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Same pair of bound and requested flags as for the playback service, for AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Background pass that reconciles cache entries with the playlist. It starts each time the
     * cache service connects and is cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Each tick flips the current-time text between visible and invisible, so the time blinks
     * while playback is paused. It is started on the Paused state, and showCurrentTimeView stops
     * it and forces the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refresh menu item used to show progress as an expanded action view. It is null before the
     * menu is created or when refresh was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while track-info dialog 2 is open. The dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity reopens and refills the dialog.
     */
    boolean showingTrackInfo;

    private int toolbarColor;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    TrackInfoTask trackInfoTask;

    /**
     * When the cache service connects, it is pointed at its data files and a PlaylistCacheTask is
     * started. The task gets the activity by field because its background pass reads the playlist,
     * the services and cachedFileExists from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio149657_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio149657.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // streamInfo is dropped together with the cache binding.
            streamInfo = null;
        }
    };

    private static boolean showAlarmDefault = true;
    private Toast toast = null;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    /**
     * The playlist this screen shows. It can be replaced by the service's equal instance or by one
     * delivered by the playlist manager, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    private CacheApi streamInfo;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves dialog and playlist flags for onCreate, which does all restoring;
     * onRestoreInstanceState adds nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) state.putParcelable("GettingTrackInfo", pendingTrackItem);

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view only while the dialog is open. Otherwise no
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollArea = trackInfoView.findViewById(R.id.scrollview);
            if (scrollArea != null) {
                trackInfoScrollY = scrollArea.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Handled in onCreate
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For a manager-backed playlist, checks the manager's stored status on return. An expanded
     * list is expanded again; a saved one is reloaded, accepting a file up to 86400000 ms old,
     * which is 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio149657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager service to load "Audio149657_playlist.json". The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and a miss
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.LOAD", null,
                this, Audio149657_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149657_playlist.json");
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Each start binds the two services if neither bound nor requested, registers the three
     * receivers, and draws the seek bar. onStop undoes all of it in the same order.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the start action intent
            // only identifies it here, since bindService does not deliver the action to
            // onStartCommand.
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, and onStop nulls it after
        // unregistering. Each start and stop cycle therefore registers and removes it exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service is usually not bound yet, so this shows the disabled state;
        // onServiceConnected calls it again once the service arrives.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on leaving unless the manager is already saving it, to avoid a
        // second write of the same file.
        if (playlistExpandable && !Audio149657_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, since bindService
        // was already called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next use finds them again with findViewById. It also
        // stops progressUpdater, which needs a non-null progressBar to reschedule itself.
        trackTitleView = null;
        progressBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        showCurrentTimeView();
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the pending item dropped, so no fetch outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149657_activity_title);

        // Inflates the controls layout in place of the stub. With an inflated id of -1
        // (View.NO_ID), the inflated root keeps the id it has in its own layout, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(-1);
            View view = musicControlsViewStub.inflate();
            if (view == null)
                musicControlsViewStub.setVisibility(View.GONE);
        }

        // All transport and indicator buttons share this activity as listener, and onClick tells
        // them apart by view id.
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        // True when the info dialog was open or a fetch was pending before recreation. It makes
        // the playlist load below ask for a fresh file (max age 0) instead of a day-old one.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // If no load is running, either starts a manager load or builds the playlist directly. If
        // a load is running, its result broadcast will supply the playlist.
        if (!Audio149657_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio149657_track_types, R.array.Audio149657_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load immediately when restoring track info, otherwise allow a day-old playlist
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built on the spot from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio149657/playlist_10";
                Playlist.PlaylistExpander withResources = expander
                        .withResources(this, R.array.Audio149657_track_files, R.array.Audio149657_track_titles,
                                R.array.Audio149657_track_descriptions, R.array.Audio149657_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.className = getClass().getName();
                playlist = withResources.build();
                // The service is usually not bound yet at this point, so any autoplay waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flag is computed here; after recreation the saved values
                // are kept as they are.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio149657_track_types, R.array.Audio149657_track_files);
            }
            // A running expansion shows refresh progress, which is held in progressWhenReady until
            // the menu exists.
            if (Audio149657_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while metadata is fetched, and dialog 2 is the
     * track-info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel handler removes dialog 3 only when a task exists, cancelling
                        // it and dropping the pending item at the same time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional row hides its heading, divider line and text together when its
                // value is null or empty. For example, trackInfoYear "" sets year_heading,
                // year_line and year_text to GONE. The title row always shows, falling back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // onPrepareDialog runs each time dialog 3 is shown, including after recreation with a
            // restored pendingTrackItem, so the fetch starts from here. Live items use the stream
            // metadata task, and other items use the file or asset metadata task.
            case 3:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A stream whose last fetch failed skips the network and opens the info
                        // dialog with empty stream data.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // A null result counts as failure. Failure records the uri in
                            // lastBadHtml so later requests for the same stream skip the fetch. UI
                            // work goes through the handler, which was created on the main thread
                            // with the activity.
                            StreamMetadataListener callback = new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if (info != null) {
                                        taskCompleted(info);
                                    } else {
                                        taskFailed();
                                    }
                                }
                                
                                public void taskCompleted(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }

                                
                                public void taskCanceled() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler == null) return;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                
                                public void taskFailed() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    lastBadHtml = audioItem.uri;
                                    if (handler == null) return;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio149657.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            };
                            trackInfoTask = new StreamMetadataTask(callback);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // A null FileInfo counts as failure. Otherwise the title, album, artist
                        // and year from the file are combined with the playlist item's own
                        // description.
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FileInfo i) {
                                if (i == null) {
                                    taskFailed();
                                } else {
                                    taskCompleted(i.title, i.album, i.artist, i.year, audioItem.description);
                                }
                            }
                            
                            public void taskCompleted(final String title, final String album, final String artist, final String year, final String description) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            // An empty file title falls back to the playlist
                                            // title, and null fields become "" so onPrepareDialog
                                            // hides their rows. The stream text is cleared because
                                            // files have none.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                            trackInfoAlbum = (album != null) ? album : "";
                                            trackInfoArtist = (artist != null) ? artist : "";
                                            trackInfoYear = (year != null) ? year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = (description != null) ? description : "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            
                            public void taskCanceled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            
                            public void taskFailed() {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            // Local files can't be read while the external storage is unmounted
                                            String text = isExternalStorageMounted() ?
                                                    getString(R.string.unable_to_get_track_info)
                                                    : getString(R.string.unable_to_get_track_info_no_external_storage);
                                            Toast.makeText(Audio149657.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are resolved under the playlist folder. For example, folder
                        // "Audio149657" and uri "a.mp3" give "Audio149657/a.mp3"; an empty folder
                        // leaves the uri unchanged. Without a playlist the folder "Audio149657" is
                        // used.
                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String fullPath = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : "Audio149657";
                                if (folder != null && !"".equals(folder))
                                    fullPath = folder + "/" + fullPath;

                                // openFd throws IOException for a missing asset. The catch clears
                                // the task state and reports file_does_not_exist, or the
                                // no-storage message when external storage is not mounted.
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            String text = getString(R.string.file_does_not_exist);
                                            if (!isExternalStorageMounted()) {
                                                text = getString(R.string.unable_to_get_track_info_no_external_storage);
                                            }
                                            Toast.makeText(Audio149657.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-live items are read by uri in the background.
                            trackInfoTask = new FileMetadataTask(callback);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Parent screens come from the activity_000_classes array, and isParentReachable asks the
     * shared static ParentChecker with the "material" key.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat entries are handled only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's track. For example, now-playing "Song" on a
                // remote item with uri U gives the listening_to text for "Song", then a space,
                // then U. The no_track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The service supplies its own stop action string, which is sent back to the
                    // same service class.
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The share item is forced onto the toolbar when enabled. Refresh is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is shown now
     * through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the entry matching the current mode each time the menu opens, because the modes
        // can change from the indicator buttons. For example, ONE_TRACK checks repeat_mode_single,
        // and any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored whenever the screen leaves the foreground, and
        // refreshPlaylistView restores it.
        saveScrollState();

        retainingInstance = false;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 match the ones passed by requestStoragePermission. The granted branch
     * uses the stored row position. The pending pair is cleared after every result, granted or
     * not, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(startIntent);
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
            if (isPlayingThisPlaylist()) {
                String prevAction = audioService.getPreviousAction();
                startService(new Intent(prevAction, null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String nextAction = audioService.getNextAction();
                startService(new Intent(nextAction, null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode oldMode = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the playlist position and its group id the action, and
        // onContextItemSelected decodes both. The ringtone entry needs telephony, as
        // setRingtoneFromItem also checks.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist position set in onCreateContextMenu, and -1 means no
        // row.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // Groups 1 to 3 share one path. If system settings are writable, the storage
                // permission step runs next; if not, the write-settings screen opens first, and
                // onActivityResult continues to the storage step when it returns.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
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
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to choose and start the metadata task.
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it once it is available
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            // A fresh request code keeps each wrapped play intent separate,
                            // because PendingIntent matching ignores extras and would otherwise
                            // reuse one intent's extras for another track. The play intent carries
                            // the track index, playlist id, manager preferences name, title and a
                            // second PendingIntent that reloads the saved playlist.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio149657_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio149657_PlaylistManager.createLoadIntent(this,
                                    "Audio149657_playlist.json");
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service gets the download directly with the
                                // autoplay intent. Otherwise the same data goes to
                                // AudioCacheService as a DOWNLOAD start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, autoplayIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                                    download.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue the track for download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            Intent queue = null;
                            // Queues a download without autoplay. A bound service is called
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                            if (audioCacheService == null) {
                                queue = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queue.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                                queue.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadIfAbsent(item2.uri);
                            }
                            if (queue != null) {
                                startService(queue);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service holds this playlist
                        // and the chosen row is its current track; other rows leave playback
                        // untouched.
                        boolean isSameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(position);
                        }
                        if (isSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(position);
                        }
                        if (isSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stop = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                case 18:
                    // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = false;
                        boolean indexChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(position);
                        }
                        if (isSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Restart seeks the current track to 0 and resets the cached size. For
                            // a row that is not current, only the cached size is reset, and only
                            // when the cache service is bound. Either change redraws the list.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            indexChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            indexChanged = true;
                        }
                        if (indexChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            Intent delete = null;
                            // Deleting uses the bound service when present, otherwise a DELETE
                            // intent to AudioCacheService.
                            if (audioCacheService == null) {
                                delete = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                            } else {
                                audioCacheService.deleteItem(item2.uri);
                            }
                            if (delete != null) {
                                startService(delete);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra counts as a ringtone. getTypeLabel throws for any type
                // other than ringtone, notification or alarm.
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist. isPlayingThisPlaylist
            // compares playlists only, so this also passes while that playlist is paused or
            // stopped.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // anything else, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title and resets progress to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        // On stop a real title is blanked, while the no_track placeholder is left
                        // in place.
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the current track's state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBarState sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // blanked unless the title already shows no_track, which keeps a stopped player
                // from showing a stale title.
                if ((text == null || text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because the comparison is against the
                // old one. The service receives the loaded list only if it had none or held the
                // list being replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and applied to the loaded list, so a loaded file
                // does not overwrite the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio149657_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back through the manager, which also stores it
                    // as the loaded playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without a save, because expandPlaylist
                // requests SAVE_AFTER_EXPANDING. Progress is hidden even when no playlist was
                // delivered.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio149657_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore this one
            } else if ("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING changes the screen, by ending the refresh
                // progress.
                String statusName = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts and their commas left out, then wraps
     * it in the listening_to string unless it is empty. For example, title "Song", artist "Band"
     * and album "Live" give "Song (Band, Live)". Without a title, only the url is used. Url text
     * is appended only after a title.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the code and row, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once and clears the pending pair. A refused request ends in
     * onRequestPermissionsResult, which also clears them.
     */
    private void requestStoragePermission(int code, int pendingType) {
        pendingRequestCode = code;
        pendingRequestType = pendingType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, an explanation dialog comes first. Its OK button asks
            // again with the code read from the field at click time, and cancel or dismiss clears
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio149657.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            switch (code) {
                case 1:
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50. The pending pair waits for onActivityResult, and cancel or dismiss clears
     * it.
     */
    private void requestSettingsPermission(int code, int pendingType) {
        pendingRequestCode = code;
        pendingRequestType = pendingType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                // The result of this call is handled in the onActivityResult callback.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart through the which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The chain continues only while both values are still set. For example, a
                // notification request on row 4 stored code 2 and type 4, so
                // requestStoragePermission(2, 4) runs next.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                // Permission not granted, so drop the pending action.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when playing and the service
        // holds this playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings grant exists, so writing is allowed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.SAVE", null, this, Audio149657_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149657_playlist.json");
        // The playlist is handed over through the manager's static setter before the intent is
        // sent, because the intent carries only the file name.
        Audio149657_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void showCurrentTimeView() {
        // Stops the blink and forces the time visible, so the text never stays hidden after
        // leaving the paused state.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * -1 means derive the colour from the toolbar theme; if that theme attribute does not resolve
     * (0), accentColor keeps its previous value. The accent goes to the transport buttons and
     * texts, and the derived icon colour goes to the inactive shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // No color given: derive a contrasting color from the toolbar theme
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int blended) {
        // A base colour of -1 leaves the controls background unchanged, while the blended colour
        // still recolours the controls.
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(blended);
    }

    /**
     * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when it lacks
     * the same tracks as the local one, or there is no local list, so a shared order is not
     * shuffled twice. The mode is stored under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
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
     * The mode goes to the service, the local list, the indicator and "REPEAT_MODE" in
     * preferences, in that order.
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

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so saved state and later no_track
        // checks still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL
            // restores the plain icon in the icon colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK switches to the repeat-one icon. Both active modes end with the accent
            // tint, and OFF uses the plain icon in the icon colour.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop nulls it. With this playlist in
     * the service, it sets max and position from the service, fills both time texts and starts the
     * one-second updater while playing. Otherwise it disables the bar and resets everything to
     * 0:00 and no_track.
     */
    private void updateSeekBarState() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service title replaces the text only when the view is not cached,
                    // nothing is stored, or the placeholder is showing. Error or status text set
                    // by the receivers is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    // A position of -1 means unknown and shows 0:00. For example, 75000 is passed
                    // to TimeFormatter for the current-time text.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is reinstalled on every call. Only user drags seek, and only while
                // the service holds this playlist; the time text still follows the drag.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops when playback
     * stops or when onStop nulls progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private boolean isNewHtml(String html) {
        // True for a non-null uri that differs from the last failed one, so a null uri never
        // starts a fetch.
        boolean retval = (html != null && !html.equals(lastBadHtml));
        return retval;
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service to turn the cached file name into a path, then checks that
        // the file exists on disk. An empty or null name counts as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the service's track selected. A service
     * list that matches neither the current list nor the new one is left alone. Otherwise the new
     * list takes the service's playback state and is set as the service playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the pending fetch state at once and builds the dialog text on the handler. A
     * non-empty stream result appends the current song after a blank line; for example, "Radio"
     * with song "Tune" gives "Radio", two line breaks, "Tune". It then lists status, listeners,
     * peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             public void run() {
                                 removeDialog(3);
                                 String shoutcastText;
                                 // ShoutcastInfo.empty() is compared by reference, so only that
                                 // exact object selects the plain branch.
                                 if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                     String eol = System.getProperty("line.separator");
                                     trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                             ? item.title + eol + eol + shoutcastInfo.getSongTitle() : item.title;
                                     String status = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                     shoutcastText = status + eol +
                                             getString(R.string.metadata_current_listeners,
                                                     shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                             getString(R.string.metadata_peak_listeners,
                                                     shoutcastInfo.peakListeners) + eol +
                                             getString(R.string.metadata_max_listeners,
                                                     shoutcastInfo.maxListeners) + eol +
                                             getString(R.string.metadata_bitrate,
                                                     shoutcastInfo.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                     shoutcastText = "";
                                 }
                                 trackInfoShoutcast = shoutcastText;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Seeds the manager with a playlist built from the key and modes only, then sends EXPAND with
     * the resource ids of the four arrays, the file name and SAVE_AFTER_EXPANDING. The result
     * comes back as PLAYLIST_EXPANDED or an ERROR status, and both end the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio149657_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio149657/playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio149657_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149657_track_files);
        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149657_track_titles);
        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149657_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149657_track_types);
        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149657_playlist.json");
        expandIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Runs off the main thread and reads the activity's fields from there. It returns a Boolean
     * that says whether any cache entry changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio149657 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem playlistItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(playlistItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    // If the file doesn't exist, force it to be unpinned
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin the file if caching is on and the file exists, otherwise mark it not downloaded
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries that are downloadable and
                                // not live are started.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameItem) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state. A stopped service leaves the entry as it is.
                            if (isSamePlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so no audio item. Just check the playlist against the cache.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Same pin rules as above. The continue statements skip the
                                // changed flag for entries that need no update.
                                if (cacheItem.pinned) {
                                    // If the file doesn't exist, force it to be unpinned
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Pin the file if caching is on and the file exists, otherwise mark it not downloaded
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a pass without changes, leaves the list as drawn.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, then starts it only if the adapter returns an item for that position and
     * the service is bound. The play intent carries the index. If the connection has dropped, the
     * same intent rebinds the service; otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                startService(intent);

                // Be sure to trash the text view when the item changes
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarState();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (playlistView == null) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149657));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // An autoplay index is used once. It plays when the service is stopped, or paused on
        // another playlist, so a list already playing or paused here is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    private void showRefreshProgress() {
        // Without a menu item, the request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            // One Toast is reused, so quick mode changes replace the text instead of stacking
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * The position is checked against the playlist first. External storage must be mounted, live
     * streams are refused, and a ringtone needs telephony. The item, folder and type then go to
     * SetRingtoneService, which answers through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Is this a live stream? These can't be set as ringtones, so print an error
                    // and exit
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resource = R.string.alarm_sound;
                break;
            }
            default:
                // Only the three RingtoneManager types have labels; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resource);
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file for shuffle and repeat modes, separate from the per-activity
        // preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if a stored name is not a RepeatMode constant. Since a default name is
        // supplied, getRepeatMode's fallback chain is reached only when getPrefs returns null.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreScrollPosition() {
        // The list position comes from the activity's private preferences, defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (no row fully visible) saved as 0.
            // The playlist's playback state name and current index are stored with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The stored mode wins. Without preferences, the local playlist, then the service, then OFF
     * decide. getShuffleMode below follows the same order, ending with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
        Playlist.ShuffleMode mode = loadShuffleMode();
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

}
