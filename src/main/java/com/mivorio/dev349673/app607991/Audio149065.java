/*
 * Runs an Android screen that lists a playlist of audio tracks and drives a bound AudioService
 * with play, pause, previous, next, seek, shuffle and repeat controls. Between onStart and onStop
 * it binds AudioService and AudioCacheService and registers local broadcast receivers that redraw
 * the controls from player state, adopt playlists that Audio149065_PlaylistManager loads or
 * expands, and report ringtone results. A playlist is either built at once from resource arrays or
 * requested from that manager, then handed to the player. Shuffle and repeat modes persist in
 * shared preferences; context-menu actions set sounds, share, show track metadata and manage the
 * cache.
 */
package com.mivorio.dev349673.app607991;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import com.mivorio.dev349673.app607991.AudioService.PlaybackState;
import com.mivorio.dev349673.app607991.Playlist.RepeatMode;
import com.mivorio.dev349673.app607991.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio149065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
     * in onStop, so it only runs while the screen is started. Every action is filtered by the
     * playlist check below before any view is touched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String intentExtra;

            // If we're not playing the current playlist, don't show
            // anything that AudioService tells us.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra must hold the exact name of a PlaybackState constant: valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing. After the switch, the list is redrawn for every state so the row markers
            // follow the player.
            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                intentExtra = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(intentExtra)) {
                // A new track is loading: show its title, show the pause button, end any paused
                // blink, and reset the seek bar and elapsed time to zero until POSITION_CHANGED or
                // the progress updater supply real values.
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
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // While paused, the blinker toggles the elapsed-time view on and off; the next
                // Preparing, Playing or Stopped broadcast calls stopBlinking to end it and make
                // the view visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // The seek bar field is set to null in onStop and refilled by updatePlayerUi, so
                // it is looked up again here before being reset. The title is blanked unless it
                // already shows the no_track string; for example a title of an earlier error
                // message becomes empty, while the no_track placeholder stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Refresh the list so the current item's state is shown
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                if (trackName == null  ||  trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null  &&  audioService.getPlaybackState() == PlaybackState.Stopped  &&
                        statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                    {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                intentExtra = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (intentExtra != null) {
                    setTrackTitle(intentExtra);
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
     * Handles results from Audio149065_PlaylistManager. The playlist itself does not travel in the
     * intent; it is read from the manager's static getCurrentPlaylist, which expandPlaylist and
     * savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String      action;
            boolean     playerServiceHasOurPlaylist = false;
            RepeatMode  repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

            action = intent.getAction();
            // The player counts as holding this screen's playlist when it has none or when its
            // playlist isSameAs the current one. The test runs before the playlist field is
            // replaced, so it compares against the playlist shown until now.
            if ("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null  &&
                    (audioService.getPlaylist() == null  ||
                    audioService.getPlaylist().isSameAs(playlist)))
                {
                    playerServiceHasOurPlaylist = true;
                }
                // Keep the current repeat & shuffle modes; the loaded
                // playlist would otherwise replace them.
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                // When the manager holds no playlist the broadcast changes nothing, not even the
                // indicators.
                Playlist editing_playlist = Audio149065_PlaylistManager.getCurrentPlaylist();
                if (editing_playlist != null) {
                    playlist = editing_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the new playlist here, so syncPlaylistWithPlayer
                    // compares the player's list with it, then the list view, indicators and saved
                    // copy follow; savePlaylist also stores it back as the manager's current
                    // playlist.
                    syncPlaylistWithPlayer(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();
                    // When the player had no playlist or one that matched, it is given the new
                    // object directly, so later index changes made through the adapter are seen by
                    // the player as well.
                    if (playerServiceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // updatePlayerUi does not start the paused blink, so it is restarted here when
                    // the player is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()  &&
                            audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not give a saved playlist, so the playlist is rebuilt from the
                // resource arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null  &&
                    (audioService.getPlaylist() == null  ||
                    audioService.getPlaylist().isSameAs(playlist)))
                {
                    playerServiceHasOurPlaylist = true;
                }
                // Keep the current repeat & shuffle modes; the expanded
                // playlist would otherwise replace them.
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                Playlist editing_playlist = Audio149065_PlaylistManager.getCurrentPlaylist();
                if (editing_playlist != null) {
                    playlist = editing_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithPlayer(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (playerServiceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect here: it stops the spinner started by
                // expandPlaylist.
                String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService results as long toasts. The type extra defaults to TYPE_RINGTONE;
     * getRingtoneTypeLabel throws IllegalArgumentException for any type other than ringtone,
     * notification or alarm.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149065_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Reachability is answered by the static ParentChecker shared by all instances of this
        // activity, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static ParentChecker parentChecker = new ParentChecker();


    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName.
     */
    int     themeColor = -1;
    /**
     * The playlist shown in the list. It is replaced by playlists from the manager, by the
     * player's own object when onServiceConnected finds them the same, or built directly in
     * onCreate; many methods treat null as no playlist and do nothing or show error_no_playlist.
     */
    private Playlist playlist;
    private boolean blinkOn = false;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then. It is saved and restored with the instance
     * state.
     */
    private boolean    startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; onCreate sets it from
     * playlistExpandable.
     */
    private boolean    needRefreshAction;
    /**
     * Result of Playlist.isExpandable on this screen's track arrays. It chooses between asking the
     * manager and building the list directly, and makes onStop save and onRestart reload the list.
     */
    private boolean    playlistExpandable;
    /**
     * When true, the next player connection or list refresh with no AutoPlayTrack starts track 0;
     * onCreate sets it false and both paths clear it after use.
     */
    private boolean    autoStartPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound becomes true on connection, while serviceBinding marks a requested bind and
     * stays set after it connects; onStart checks both so it does not bind twice, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver        audioServiceReceiver;
    /**
     * Same pair for the cache service: cacheBindRequested prevents a second bind in onStart before
     * the connection callback runs, and onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private PlaylistManagerReceiver     playlistReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    /**
     * These flags gate both the context-menu entries and their handlers; each defaults to true.
     */
    private boolean     ringtoneEnabled = true;
    private boolean     notificationEnabled = true;
    private boolean     alarmEnabled = true;
    private boolean     shareEnabled = true;
    private boolean     showShareAction = true;
    private boolean     retainedInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView    titleView;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    /**
     * Mirror of the text last passed to setTrackTitle. Several handlers compare it with the
     * no_track string to decide whether a title may be overwritten, and it is saved in the
     * instance state and shown again in onCreate.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * The sound request code and the playlist row position waiting on a permission dialog,
     * permission result or the write-settings screen; -1 means nothing is waiting.
     * pendingRingtoneType receives the row position passed to setSoundWithPermission or
     * requestWriteSettingsPermission.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private int     toolbarColor;
    /**
     * Tint colors for the controls and indicators; applyThemeColors recomputes both from the
     * toolbar theme or from a given color.
     */
    private int     primaryColor = -536870913;
    private int     accentColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheApi pendingTask;
    /**
     * The CacheSyncTask started when the cache service connects; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshSpinner and stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity;
     * dialog removal and showTrackInfo's UI work run through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows the elapsed-time view when blinkOn is true and hides it otherwise, then
     * flips blinkOn. Starting from false, the first tick hides the view and the second shows it
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the player reports isPlaying, so the chain ends by itself
     * once playback stops or the seek bar or service reference is gone. A position of -1 means the
     * player has none, and the elapsed time then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;

            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Schedule updating the seek/progress bar in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the bound AudioService through ServiceBinder's serviceReference; get() may give
     * null, which is why the later steps check audioService again.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()  &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null  &&  audioService != null) {
                // If the player already has a non-empty playlist, adopt it
                // when it is the same as ours; otherwise hand our playlist
                // to the player.
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null  &&  remotePlaylist.size() != 0) {
                    // When the player holds a different non-empty playlist, nothing is handed over
                    // here; the player keeps it and this screen keeps its own.
                    if (playlist.isSameAs(remotePlaylist)) {
                        // Adopting the player's object means the list and the player share one
                        // instance, so index changes made through the adapter reach the player
                        // directly.
                        playlist = remotePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                } else {
                    // Bind our playlist into the player.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1
                // means none. It is cleared here so one launch starts playback only once, and the
                // track is not restarted when the player already holds this list and is not stopped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()  ||  !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // The indicators are refreshed after connection because the resolve methods can fall
            // back to the service's modes once it is known.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService field keeps its last reference
            // until onDestroy sets it to null.
            serviceBound = false;
        }

    };
    /**
     * On connection the cache service gets its working and preload file names, then a
     * CacheSyncTask is started with this activity; the task reads the activity's fields from a
     * background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio149065_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio149065.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }

    };


    /**
     * Looks the view up on first use and keeps it; when the layout lacks time_current the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio149065_activity_title);
        // The controls layout is inflated into the stub's place; NO_ID keeps the id the inflated
        // layout declares instead of giving it the stub's inflated id. A null inflate result hides
        // the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // The list view is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }
        // A saved pendingTrackItem means a metadata lookup was running when the activity was
        // destroyed; together with showingTrackInfo it forces a fresh playlist load below.
        boolean showing_track_info = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BundleExtras.SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BundleExtras.LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BundleExtras.GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showing_track_info = true;
            }
            trackInfoTitle = savedInstanceState.getString(BundleExtras.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BundleExtras.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BundleExtras.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BundleExtras.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BundleExtras.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BundleExtras.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BundleExtras.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BundleExtras.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BundleExtras.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BundleExtras.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BundleExtras.PLAYLIST_EXPANDABLE);
        }
        // AutoPlayTrack is the row to start once the player and list are ready; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // reaches PlaylistManagerReceiver after onStart registers it. With saved state the flags
        // were already restored, so they are recomputed only on a fresh start.
        if (Audio149065_PlaylistManager.isLoadingOrExpanding(this)) {
            // Don't load; wait for the loader to finish.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio149065_track_types,
                        R.array.Audio149065_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio149065_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable list is loaded from the manager's saved JSON file. The 24-hour limit
            // is 24 * 60 * 60 * 1000 = 86,400,000 ms; a pending track-info lookup lowers it to 0.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio149065_track_types,
                    R.array.Audio149065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;     // if no track info pending, load up to 24 hours old
                if (showingTrackInfo  ||  showing_track_info) {
                    maxAge = 0;     // if track info pending, force load
                }
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the title, description, file
                // and type arrays with the resolved modes, then shown; the player receives it when
                // the connection arrives.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio149065/playlist_5";
                expander = expander.withResources(this,
                        R.array.Audio149065_track_files,
                        R.array.Audio149065_track_titles,
                        R.array.Audio149065_track_descriptions,
                        R.array.Audio149065_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Note current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Keeps the share item as an always-visible action when showShareAction is set and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is true, and a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
        {
            saveListPosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case R.id.stop:
        {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            }
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        // The repeat items count as handled only when a playlist exists; without one they go on to
        // the superclass unchanged.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The share text starts from the player's now-playing text, wrapped in listening_to, and
        // appends a space and the item's uri when the current item is remote. Without a player
        // track it uses buildNowPlayingText for the playlist's current row, and if the text is
        // still empty it falls back to listening_to with the app name.
        case R.id.share:
        {
            String msg = "";
            if (audioService != null  &&  audioService.hasTrack()) {
                String track_name = audioService.getNowPlayingText();
                if (track_name != null  &&  track_name.length() > 0  &&
                    !track_name.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, track_name);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null  &&  item1.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item1.uri;
                }
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                msg = buildNowPlayingText(item1);
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
        }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
        {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            }
            break;
        }
        case R.id.prev:
            // isPlayingCurrentPlaylist returns true only when audioService is non-null, so the
            // service is available inside this branch.
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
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
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
        // new state.
        case R.id.indicator_shuffle:
        {
            if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }

        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
        case R.id.indicator_repeat:
        {
            RepeatMode mode = resolveRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Binds both services unless a bind is already done or in flight, then registers the three
     * receivers if their fields are null; onStop nulls those fields, so each start registers them
     * again. The controls are refreshed at the end from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // The START action intent carries player type 0, the same value the play button and the
        // cache autoplay intent use.
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound  &&  !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register our broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list's scroll position and the playlist's state before the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists the manager's status decides the reload: EXPANDED expands again and
     * SAVED loads the saved copy up to 24 hours old; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio149065_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves the track-info dialog's contents and the refresh and expand flags. The dialog's scroll
     * offset is read only while the dialog is showing and its view exists; otherwise no offset is
     * stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(BundleExtras.GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BundleExtras.LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BundleExtras.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View ScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (ScrollView != null) {
                trackInfoScrollY = ScrollView.getScrollY();
                outState.putInt(BundleExtras.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BundleExtras.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BundleExtras.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BundleExtras.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BundleExtras.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BundleExtras.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BundleExtras.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState
                .putBoolean(BundleExtras.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BundleExtras.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BundleExtras.PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BundleExtras.STATUS_TEXT, statusText);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Receivers
     * are unregistered before the seek bar and title references are cleared, so no broadcast
     * arrives for the cleared views.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio149065_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending bind is unbound.
        if (serviceBound  ||  serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound  ||  cacheBindRequested) {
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both references are looked up again later; a null titleView also makes updatePlayerUi
        // set the now-playing title unconditionally.
        titleView = null;
        seekBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopBlinking();
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running metadata lookup and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged; themeColor goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds passed by setSoundWithPermission to
        // requestPermissions; pendingRingtoneType holds the row position saved before the request.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0	&&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, so now we can set the ringtone
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0	&&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, so now we can set the sound
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case PERMISSION_REQUEST_ALARM_SOUND:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0	&&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, so now we can set the sound
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, including codes passed on to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The write-settings screen returns here; the permission is checked again with
     * canWriteSettings rather than read from the result code. When granted, the saved request
     * continues with the storage permission step in setSoundWithPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:
        {
            if (canWriteSettings()) {
                // Permission was granted, so now we can set the sound
                if (pendingPermissionRequest != -1  &&  pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the adapter for a row tap; negative positions are ignored.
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

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", then "_" and "event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * The context menu puts the action in the item's group id and the playlist row position in its
     * item id, and onContextItemSelected dispatches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ITEM = 12;
    private static final int MENU_GROUP_UNCACHE_ITEM = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_STREAM_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_CURRENT_TRACK = 16;
    private static final int MENU_GROUP_STOP_CURRENT_TRACK = 17;
    private static final int MENU_GROUP_REWIND_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_ITEM = 19;

    // Builds the context menu for a list row
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled  &&  hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String msg = "";

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
        {
            if (!ringtoneEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
            } else {
                requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
            break;
        }

        case MENU_GROUP_NOTIFICATION:
        {
            if (!notificationEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            } else {
                requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            }
            break;
        }

        case MENU_GROUP_ALARM:
        {
            if (!alarmEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            } else {
                requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            }
            break;
        }

        case MENU_GROUP_SHARE:
        {
            if (!shareEnabled) {
                break;
            }
            // The share intent is built only when the row has an item; a missing row or playlist
            // shows an error toast instead and no activity is started.
            Intent intent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    msg = buildNowPlayingText(audioItem);
                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to,
                                AppInfo.getAppName(this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;
        }

        case MENU_GROUP_TRACK_INFO:
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    // showDialog leads to onPrepareDialog for the progress dialog, which starts
                    // the metadata lookup for pendingTrackItem.
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;
        }

        case MENU_GROUP_CACHE_AND_PLAY:
            menu_context_play_track(position);
            break;
        case MENU_GROUP_CACHE_ITEM:
            menu_context_cache_item(position);
            break;
        case MENU_GROUP_UNCACHE_ITEM:
            menu_context_uncache_item(position);
            break;
        case MENU_GROUP_PLAY_TRACK:
        case MENU_GROUP_STREAM_TRACK:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_PAUSE_CURRENT_TRACK:
            menu_context_pause_current_track(position);
            break;
        case MENU_GROUP_STOP_CURRENT_TRACK:
            menu_context_stop_current_track(position);
            break;
        case MENU_GROUP_REWIND_TRACK:
            menu_context_rewind_track(position);
            break;
        case MENU_GROUP_DELETE_CACHED_ITEM:
            menu_context_delete_cached_item(position);
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    // Downloads the track into the cache and starts playing it once cached.
    private void menu_context_play_track(int position)
    {
        // Live or non-downloadable items are skipped. The PLAY intent carries the row, player
        // type, playlist id, manager prefix, title and a PendingIntent that reloads the saved
        // playlist, and is itself wrapped in a PendingIntent that the cache service fires when the
        // download finishes. Fresh IdGenerator request codes keep each PendingIntent separate
        // rather than matching an earlier one.
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null  ||  !audioItem.isDownloadable()  ||  audioItem.source.isLive()) {
            return;
        }
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = playlist;
        String title = audioItem.title;
        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
                this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                Audio149065_PlaylistManager.getActionPrefix());
        if (title != null  &&  !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
        }
        Intent loadIntent = Audio149065_PlaylistManager.createLoadIntent(this, "Audio149065_playlist.json");
        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (autoplayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }
        // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY and
        // the same PendingIntent is sent through startService.
        if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
        } else {
            Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(downloadIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Queues a download without autoplay for a downloadable, non-live row, through the bound
     * service when connected and through a DOWNLOAD intent otherwise.
     */
    private void menu_context_cache_item(int position)
    {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.source.isLive()) {
            if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                startService(intent);
            } else {
                audioCacheService.downloadIfAbsent(audioItem.uri);
            }
        }
    }

    /**
     * Cancelling a download needs the bound cache service; without it nothing happens.
     */
    private void menu_context_uncache_item(int position)
    {
        if (playlist != null  &&  audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
            }
        }
    }

    /**
     * Acts only when the row is the player's current track in this playlist, then sends PAUSE; the
     * stop variant below follows the same rule with STOP.
     */
    private void menu_context_pause_current_track(int position)
    {
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
        {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
    }

    private void menu_context_stop_current_track(int position)
    {
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
        {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    // Moves the track back to its start, in the player and in the cache.
    private void menu_context_rewind_track(int position)
    {
        // On the player's current track the player seeks to 0 and the cache size is reset; on any
        // other row only the cache size is reset, and only when the cache service is bound. The
        // list is redrawn when either path ran.
        if (audioService == null  ||  playlist == null) {
            return;
        }
        boolean changed = false;
        if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(position), 0);
            }
            changed = true;
        } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            changed = true;
        }
        if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the row's cached file through the bound service, or through a DELETE intent when the
     * service is not connected.
     */
    private void menu_context_delete_cached_item(int position)
    {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                startService(intent);
            } else {
                audioCacheService.deleteItem(audioItem.uri);
            }
        }
    }

    /**
     * The running metadata task, cancelled from the progress dialog's cancel and from onDestroy;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose metadata lookup failed; isHtmlChanged compares against it
     * so that stream is not queried again and empty info is shown instead. It survives recreation
     * through the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched; a non-null value saved with the instance state
     * means a lookup was in progress.
     */
    AudioItem pendingTrackItem;

    private static class BundleExtras {
        static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String LAST_BAD7_HTML = "LastBad7Html";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        static final String STATUS_TEXT = "StatusText";
    }

    /**
     * The values shown by the track-info dialog, filled by showTrackInfo and kept across
     * recreation through the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // A restored info dialog with no info to show is left unfilled.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                TextView titleTextview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextview != null) {
                    // The title falls back to track_has_no_title when no title was stored.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleTextview.setText(title);
                }
                // Artist:
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextview != null) {
                        artistTextview.setText(trackInfoArtist);
                        artistTextview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextview != null) {
                        artistTextview.setVisibility(View.GONE);
                    }
                }
                // Album:
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!= null  &&  trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextview != null) {
                        albumTextview.setText(trackInfoAlbum);
                        albumTextview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextview != null) {
                        albumTextview.setVisibility(View.GONE);
                    }
                }
                // Year:
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextview != null) {
                        yearTextview.setText(trackInfoYear);
                        yearTextview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextview != null) {
                        yearTextview.setVisibility(View.GONE);
                    }
                }
                // SHOUTcast:
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextview != null) {
                        shoutcastTextview.setText(trackInfoShoutcast);
                        shoutcastTextview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextview != null) {
                        shoutcastTextview.setVisibility(View.GONE);
                    }
                }
                // Description:
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextview != null) {
                        descriptionTextview.setText(trackInfoDescription);
                        descriptionTextview.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so the scroll
                        // happens after the new description text has been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        final ScrollView scrollView1 = scrollView;
                        if (scrollView1 != null) {
                            scrollView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextview != null) {
                        descriptionTextview.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            final AudioItem pending = pendingTrackItem;
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // through the handler instead of during its own preparation.
            if (pending == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                return;
            }
            // For live streams, StreamMetadataTask reads the stream's info. A null result records
            // the uri in lastBadHtml and shows empty info, and a later lookup of the same uri
            // skips the query.
            if (pending.source.isLive()) {
                // Only query the stream again if its page hasn't been seen as bad
                if (isHtmlChanged(pending.uri)) {
                    pendingTrackItem = pending;
                    StreamMetadataListener listener = new StreamMetadataListener() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            if (info != null) {
                                onTaskCompleted(pending, info);
                            } else {
                                onTaskError(pending, null);
                            }
                        }
                        
                        public void onTaskCompleted(AudioItem item, ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                        
                        public void onTaskError(AudioItem item, Throwable t) {
                            lastBadHtml = item.uri;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { pending.uri });
                } else {
                    showTrackInfo(pending, ShoutcastInfo.empty());
                }
                return;
            }
            // Not a stream; read the track's own metadata
            pendingTrackItem = pending;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(FileInfo info) {
                    if (info != null) {
                        onTaskCompleted(pending);
                    } else {
                        onTaskError(pending, null);
                    }
                }
                
                public void onTaskCompleted(AudioItem item) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
                
                public void onTaskError(AudioItem item, Throwable t) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            };
            // Assets are opened with the playlist's folder as a prefix, or "Audio149065" without a
            // playlist; for example folder "Audio149065" and uri "a.mp3" open "Audio149065/a.mp3".
            // If openFd throws, the task and pending item are cleared and the progress dialog is
            // removed.
            if (pending.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String asset = pending.uri;
                    String folder = (playlist != null) ? playlist.folder : "Audio149065";
                    if (folder != null  &&  !"".equals(folder)) {
                        asset = folder + "/" + asset;
                    }
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                return;
            }
            // Other items are read from their uri by FileMetadataTask, with the same listener as
            // assets.
            FileMetadataTask fileTask = new FileMetadataTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { pending.uri });
            break;
        }
        default:
            // generic or unknown dialog
        }
    }

    /**
     * Clears the task and pending item at once; the dialog work is posted to the handler, which
     * removes the progress dialog, stores the fields and shows the info dialog. Artist, album and
     * year are set to empty strings, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String artist = "";
                    String album = "";
                    String year = "";
                    String newShoutcast = "";

                    String title = "";
                    // The info is compared by reference with ShoutcastInfo.empty(); any other
                    // object is treated as stream data. The song title is added below the track
                    // title after two line separators.
                    if (shoutcast != null  &&  shoutcast != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        title = track.title;
                        if (shoutcast.getSongTitle().length() > 0) {
                            title += lineBreak + lineBreak + shoutcast.getSongTitle();
                        }
                        // Display updated shoutcast info.
                        if (shoutcast.online != 0) {
                            newShoutcast = getString(R.string.metadata_status_online);
                        } else {
                            newShoutcast = getString(R.string.metadata_status_offline);
                        }
                        newShoutcast += lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        shoutcast.currentListeners, shoutcast.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        title = track.title;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = newShoutcast;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(track.uri);
                }
            });
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     * For example, with lastBadHtml null any non-null uri gives true.
     */
    private boolean isHtmlChanged(String uri) {
        boolean is_changed = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                is_changed = true;
            }
        }
        return is_changed;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null ) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffle_mode = resolveShuffleMode();
                MenuItem item = submenu.findItem(shuffle_mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                RepeatMode repeat_mode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without the refresh item the spinner cannot start yet, so startProgressWhenReady is set and
     * onCreateOptionsMenu starts it later; with the item the flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean start_when_ready = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            start_when_ready = true;
        }
        startProgressWhenReady = start_when_ready;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * SHUFFLE tints the icon with primaryColor; SEQUENTIAL resets the shuffle drawable and tints
     * it with accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and shuffles the local playlist, then sets the player's playlist. The player's list is
     * shuffled only when its tracks differ from the local one's, so a list object shared after
     * onServiceConnected is not shuffled twice. The mode is stored under PLAYLIST_MODE with a
     * synchronous commit.
     */
    private void setShuffleMode(ShuffleMode mode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist player_playlist = null;
        if (audioService != null) {
            player_playlist = audioService.getPlaylist();
        }
        if (player_playlist != null) {
            player_playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean changed_to_other_playlist = true;
                if (playlist != null) {
                    changed_to_other_playlist = !player_playlist.hasSameTracks(playlist);
                }
                if (changed_to_other_playlist) {
                    player_playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; OFF
     * gets accentColor and the repeat modes primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (mode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the player through setRepeatMode, to the local playlist field and to the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode mode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Codes 1 to 3 select the sound kind and are used as permission request codes; 50 identifies
     * the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button constant
        // it receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean can_write_settings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write_settings = Settings.System.canWrite(this);
        }
        return can_write_settings;
    }

    private void setSoundWithPermission(final int permission, final int position)
    {
        // The request is stored first because both the rationale dialog and requestPermissions
        // answer later, through the dialog listener or onRequestPermissionsResult. When storage
        // permission is already granted, the sound is set now and the pending values are cleared.
        pendingPermissionRequest = permission;
        pendingRingtoneType = position;
        // Check if the app already has this permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we present request rationale in a dialog?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio149065.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permission);
            }
        } else {
            // The permission has already been granted, so we can complete
            // the original action request.
            switch (permission) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @TargetApi(23)
    private void requestWriteSettingsPermission(final int permission, final int position)
    {
        // Stores the pending request, then on OK opens the system write-settings screen for this
        // package with request code 50; Cancel or dismissal clears the pending values.
        pendingPermissionRequest = permission;
        pendingRingtoneType = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one still showing instead of
     * queuing another.
     */
    private void showToast(String msg) {
        if (msg != null  &&  msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * With -1 the primary color comes from the toolbar theme, and if the theme attribute resolves
     * to 0 the previous primaryColor is kept. The accent defaults to the primary and is replaced
     * by the theme's secondary color when the theme exists; the control, text and indicator tints
     * then follow.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils
                    .resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
                        this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        // Set button tint colors
        int toolbarTheme = ThemeUtils
                .resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils
                    .getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The pause button is shown only when is_playing is true and the player holds this playlist;
     * otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        boolean show_pause = false;
        if (is_playing  &&  isPlayingCurrentPlaylist()) {
            show_pause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the player holds this playlist, the seek bar maximum, elapsed time and total time come
     * from the player, and the progress chain starts after one second if it is playing. Otherwise
     * the controls are disabled and reset to 0:00 with the no_track title. The seek listener is
     * installed again on each call.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null  &&  isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);
                if (titleView == null) {
                    // A null titleView, as after onStop or playTrack, takes the now-playing text
                    // unconditionally; otherwise the title is overwritten only when empty or
                    // showing no_track, so a title set by a broadcast stays.
                    setTrackTitle(audioService.getNowPlayingText());
                } else {
                    if (statusText == null  ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                }
                int position = audioService.getPosition();

                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                max = audioService.getDuration();
                if (max != -1) {
                    timeText = TimeFormatter.format(max);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    // Wait for at least one second before trying to update
                    // the seek bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                    // Only user drags seek, and only while the player holds this playlist;
                    // setProgress calls from the updater and broadcasts report fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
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

    /**
     * Stops the blinker and shows the elapsed-time view again; while that view has not been looked
     * up, nothing is done.
     */
    private void stopBlinking()
    {
        if (blinker != null  &&  currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when a service is held and this playlist isSameAs the player's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean is_playing = false;
        if (audioService != null) {
            // True when the player holds our playlist
            if (playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())) {
                is_playing = true;
            }
        }
        return is_playing;
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the last title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A title with artist, album or year gets them in parentheses, for example title Song, artist
     * A and year 1999 give "Song (A, 1999)". Remote items add a space and the uri, and an item
     * without a title uses its uri. A non-empty result is wrapped in listening_to; an empty one
     * stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title="";

            if (item != null) {
                String track_title = item.title;
                if (track_title != null  &&  track_title.length() > 0) {
                    String artist_name = item.artist;
                    String album_title = item.album;
                    String album_year = item.year;

                    boolean has_artist = false;
                    if (artist_name != null  &&  artist_name.length() > 0) {
                        has_artist = true;
                    }
                    boolean has_album = false;
                    if (album_title != null  &&  album_title.length() > 0) {
                        has_album = true;
                    }
                    boolean has_year = false;
                    if (album_year != null  &&  album_year.length() > 0) {
                        has_year = true;
                    }
                    if (has_artist  ||  has_album  ||  has_year) {
                        String text = track_title + " (";
                        if (has_artist) {
                            text = text + artist_name;
                            if (has_album) {
                                text = text + ", " + album_title;
                            }
                            if (has_year) {
                                text = text + ", " + album_year;
                            }
                        } else if (has_album) {
                            text += album_title;
                            if (has_year) {
                                text += ", " + album_year;
                            }
                        } else if (has_year) {
                            text += album_year;
                        }
                        track_title = text + ")";
                    }
                    if (item.isRemote()) {
                        if (track_title.length() > 0) {
                            track_title += " ";
                        }
                        title = track_title + item.uri;
                    } else {
                        title = track_title;
                    }
                } else if (item.uri != null  &&  item.uri.length() > 0) {
                    title = item.uri;
                }
            }

        // Wrapped in listening_to only when title is not empty.
        title = title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
        return title;
    }

    // Hands a new playlist to the player. When the player holds a different
    // playlist, it is only replaced if it matches the new one, and the track
    // the player is on stays selected.
    private void syncPlaylistWithPlayer(Playlist newPlaylist)
    {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist player_playlist = audioService.getPlaylist();
            if (player_playlist != null) {
                Playlist.verifyState();
                // The callers set the playlist field to newPlaylist before calling, so this
                // compares the player's list with the new one. A player list that is not isSameAs
                // the new one is left alone. Otherwise the player's current index is kept when it
                // still points at the player's current item; if not, the item is found in the new
                // list by value and then by uri, for example an index of -1 becoming 2 when the
                // item sits in row 2.
                if (!player_playlist.matches(playlist)) {
                    if (!player_playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = player_playlist.getCurrentIndex();
                    if (i == -1  ||  !AudioItem.areSame(player_playlist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem player_item = audioService.getCurrentItem();
                        if (player_item != null) {
                            i = newPlaylist.indexOf(player_item);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(player_item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The new list takes over the player's playback state; with no player playlist it
                // is handed over without index or state changes.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Seeds the manager with a freshly built, unexpanded playlist through the static
     * setCurrentPlaylist, then sends EXPAND with the resource array ids, the JSON file name and a
     * request to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and
     * the spinner started here is stopped there.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio149065_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio149065/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = getClass().getName();
        Audio149065_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149065_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149065_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149065_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149065_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149065_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.LOAD", null,
                this, Audio149065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149065_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves the playlist held in its static field, so setCurrentPlaylist must run
     * before startService sends the SAVE request.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.SAVE", null,
                this, Audio149065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149065_playlist.json");
        Audio149065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The local index is set first. Playback then needs a non-null adapter item at the position
     * and a connected service; the whole playlist is handed over and PLAY is sent with the row
     * index. Without a bound service the same intent is used to bind, and the connection callback
     * updates the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
            startService(playerIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at a valid index, a non-live
     * source, and a phone service when the type is ringtone; each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, playlist folder and type, and replies through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        String error_msg = "";
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        error_msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()  &&  type == RingtoneManager.TYPE_RINGTONE) {
                        error_msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    error_msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
                }
            } else {
                error_msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
            }
        } else {
            error_msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other type, such as TYPE_ALL,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private boolean hasPhoneService()
    {
        boolean has_phone_service;

        // Devices without telephony report PHONE_TYPE_NONE.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a device reporting
        // PHONE_TYPE_NONE returns false.
        has_phone_service = telephony == null  ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return has_phone_service;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Requires a bound cache service and a non-empty path, then checks that the cache's file for
     * that path exists on storage.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null  &&  path != null  &&  path.length() > 0  &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and later just swaps in the playlist. Java's && binds tighter than ||, so the autoplay test
     * reads isStopped() || (isPaused() && the player holds another playlist). autoStartPending is
     * cleared only when one of the two branches ran.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio149065));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current_playlist_equals_service = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !current_playlist_equals_service) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean current_playlist_equals_service = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !current_playlist_equals_service) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;


    /**
     * Shuffle and repeat modes live in this named private preferences file, separate from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
        return prefs;
    }


    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
     * playback state name and current index, in the activity's own preferences with a synchronous
     * commit.
     */
    private void saveListPosition()
    {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences store_listView_state = getPreferences(MODE_PRIVATE);
        if (store_listView_state != null) {
            int position = store_listView_state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * readSavedShuffleMode uses SEQUENTIAL's name as the default when the key is absent, so while
     * preferences are available the playlist and service are not consulted. A stored value must be
     * a ShuffleMode name or valueOf throws; setShuffleMode writes mode.name(), which keeps that
     * true.
     */
    private ShuffleMode resolveShuffleMode()
    {
        ShuffleMode mode;

        mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private ShuffleMode readSavedShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same order as resolveShuffleMode: the REPEAT_MODE preference with OFF as its default, then
     * the playlist, the service, and finally OFF.
     */
    private RepeatMode resolveRepeatMode()
    {
        RepeatMode mode;

        mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private RepeatMode readSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    // Brings the cache state of the playlist's tracks in line with the
    // files on storage and with what the player is doing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist, service and cache
         * fields from a background thread.
         */
        Audio149065 activity;

        /**
         * For every track with a cache entry: a pinned entry is unpinned when caching is off or
         * its file is gone; an unpinned DOWNLOADED entry is pinned when its file exists and reset
         * to NONE otherwise. Queued entries are downloaded when auto-download is on, and PLAYING
         * or STREAMING entries for tracks other than the player's current one become STOPPED. The
         * result tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null  &&  activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() stands in as the
                    // current item, and the isCurrentPlaylist test below keeps such tracks out of
                    // the player-state branch.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each step, so the cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < count  &&  !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed  &&  state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()  &&  !track.source.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)  &&
                                           (!isCurrentPlaylist  ||  !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A track that is neither
                            // playing nor paused keeps its cache state.
                            if (isCurrentPlaylist  &&  isCurrentTrack) {
                                CacheItem.CacheState playerState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded reconciliation runs; entries
                    // that need no change are skipped with continue so they do not count as
                    // changed.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count  &&  !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable  &&  activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()  &&  changed  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
