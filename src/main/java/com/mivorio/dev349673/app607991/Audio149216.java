/*
 * Runs a music screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService records which tracks are downloaded, pinned
 * or playing. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes each of those steps. When the audio service connects, the connection callback
 * reconciles the activity's playlist with the one the service already holds. The playlist is built
 * straight from resource arrays in onCreate, or comes from Audio149216_PlaylistManager, which
 * loads or expands it in the background and reports back through PlaylistManagerReceiver. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist, and context-menu actions cover setting sounds (after permission steps), sharing, cache
 * downloads and a track-info dialog filled by asynchronous metadata tasks.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev349673.app607991.AudioService.PlaybackState;
import com.mivorio.dev349673.app607991.CacheItem.CacheState;
import com.mivorio.dev349673.app607991.Playlist.AdvanceReason;
import com.mivorio.dev349673.app607991.Playlist.ExpandMode;
import com.mivorio.dev349673.app607991.Playlist.PlaylistExpander;
import com.mivorio.dev349673.app607991.Playlist.RepeatMode;
import com.mivorio.dev349673.app607991.Playlist.ShuffleMode;
import com.mivorio.dev349673.app607991.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev349673.app607991.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself as three of the arguments to the PlaylistAdapter constructor in
 * refreshPlaylistView, so row taps arrive at onItemClick and long presses at onCreateContextMenu.
 * The transport, shuffle and repeat buttons wired in onCreate all share onClick, which dispatches
 * on the view id.
 */
public class Audio149216 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * Keys in the activity's own getPreferences store, all written together by saveScrollPosition;
     * within this class only the list index is read back, by restoreScrollPosition.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * this activity with the fixed argument "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean initialFlag = true;
    /**
     * Remember a sound request while the rationale dialog, the system permission prompt or the
     * write-settings screen is open. The code is 1 for ringtone, 2 for notification and 3 for
     * alarm; -1 in both fields means nothing is pending, and every path that ends or abandons the
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist; from then on both sides hold one object, so
     * index and state changes made by either are seen by the other.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onCreate; all three receivers are registered on it in onStart and unregistered in
     * onStop, so none of them reacts while the activity is stopped.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioServiceConnection and cleared only in onDestroy, so it stays null until the
     * first bind completes; most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The download and delete context actions fall back to
     * sending AudioCacheService intents while it is null.
     */
    private AudioCacheService cacheService;
    private CacheApi cacheHolder;
    /**
     * serviceBinding is set just before bindService so that a second onStart before the connection
     * arrives does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set to true in onStart before the connection arrives, so it also means a bind has been
     * requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tint colors replaced by applyThemeColors: primaryColor goes to the transport buttons and
     * time and title texts, accentColor to the shuffle and repeat indicators, and
     * updateShuffleIndicator and updateRepeatIndicator pick between them by mode.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Feature switches: onCreateContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected does nothing for a group whose switch is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick; true means the next tick makes the current time visible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, on the main thread, and used to post metadata results from task
     * callbacks to that thread before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Last toolbar background from onToolbarSwatchReady, also painted behind the music controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Started each time the cache service connects and cancelled in onStop; its loop checks
     * isCancelled between rows, so a cancel ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by refreshPlaylistView or by onServiceConnected, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 plays under the same rules as autoPlayTrack; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs, or when the menu
     * drops refresh. startRefreshAnimation expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is set only for an expandable playlist
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track resources need Audio149216_PlaylistManager to expand them. It chooses
     * between loading through the manager and building the list directly in onCreate, and it gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Receives the cache service binder; the service object is read from the binder's
     * serviceReference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before preload, and the sync task starts last because its
            // background pass reads cacheService and does nothing while it is null.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio149216_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio149216.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheHolder are reset here; because cacheServiceBound is
            // false again, the next onStart binds anew.
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    /**
     * On connect, stores the service, refreshes the playback views, restarts the paused blink,
     * reconciles the two playlists, consumes any pending autoplay and refreshes the mode
     * indicators, in that order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Runs after serviceBound and audioService are set, so the seek bar and buttons now
            // reflect the service instead of the disconnected defaults shown by onStart.
            updatePlaybackUi();
            // onStop stopped the blinker, so a track paused on this playlist starts blinking its
            // time again when the activity comes back.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service holds no tracks it takes this playlist; if it holds the same
            // playlist, the activity adopts the service's instance and rebinds the adapter to it
            // so both share one current index. A different playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Autostart is turned off and startIndex reset wherever this callback hands
                    // over or adopts a playlist, so the hand-over alone never starts playback.
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Second place that consumes the pending autoplay, for when the service connects
                // after the playlist exists. It plays unless the service already holds this
                // playlist and is not stopped.
                if (autoPlayTrack >= 0) {
                    // Example: autoPlayTrack 3 with the service paused on this same playlist does
                    // not play; a stopped service, or one holding another playlist, plays track 3.
                    // The request is cleared in every case.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redrawn here because getShuffleMode and getRepeatMode can fall back to the service's
            // modes, which only now are reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept after a disconnect and only serviceBound drops, so the next
            // playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * Mirrors the service's broadcasts onto the seek bar, times, buttons, title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so playback
            // started from another screen never changes this screen's views.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or is not a PlaybackState name, so
                // senders must put the enum's name().
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before the rewind.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev349673.app607991.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // Blanks the title after a stop unless it already shows the no_track text,
                        // so that placeholder survives stops.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev349673.app607991.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the new title before audio starts, switches to the pause button and
                    // rewinds the bar and time to zero for the incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position again and schedules
                        // progressRunnable, so progress resumes after a pause or a track change.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        // A paused track keeps the play button visible and blinks the current time
                        // until another state calls resetBlinker.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Row icons depend on playback state, so every row is rebound after any state
                // broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only once the seek bar is known; the position uses the same units as the
                // bar's maximum, which updatePlaybackUi sets from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped unless no_track is showing, matching the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = Audio149216.this.getString(com.mivorio.dev349673.app607991.R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev349673.app607991.R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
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
     * Reports the outcome of SetRingtoneService, started by startSetRingtone. A missing type extra
     * defaults to TYPE_RINGTONE, one of the three values getRingtoneTypeName accepts without
     * throwing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Handles results from Audio149216_PlaylistManager; the playlist itself is not carried in the
     * intent but read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field before it is replaced: true when the
                // service has no playlist or holds the same one as this screen.
                boolean wasPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        wasPlayingCurrentPlaylist = true;
                    }
                }
                // The user's current modes are read first and stamped onto the loaded playlist, so
                // a load never changes shuffle or repeat.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio149216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Runs after the field already points at the loaded playlist, so inside
                    // assignPlaylistToService the matches check compares the service's playlist
                    // with the new one.
                    assignPlaylistToService(playlist);
                    // Rebinding also restores the saved scroll position and may consume a pending
                    // autoplay request.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved right away so the stored file carries the modes just applied.
                    savePlaylist();

                    // This flag can only be true when audioService was non-null above, which keeps
                    // the dereference safe from null; the service gets the new instance even when
                    // assignPlaylistToService left it unchanged.
                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Playback views and the paused blink are refreshed after a load only; the
                    // expanded branch below has no such step.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // No stored playlist was usable, so the track resources are expanded from the start.
            if ("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as a load, but without savePlaylist and without the playback
                // refresh.
                boolean wasPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        wasPlayingCurrentPlaylist = true;
                    }
                }
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio149216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    assignPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the manager had a playlist, so the progress action collapses
                // whenever an expansion ends.
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown status name; of the known statuses only
                    // ERROR_EXPANDING changes anything, by collapsing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and with the
     * service's playback state, returning a Boolean that says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio149216 activity;

        CacheSyncTask(Audio149216 owner) {
            activity = owner;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Copies the fields into locals so the whole pass works on the same playlist and
            // service even if the main thread replaces them meanwhile.
            Playlist playlist = Audio149216.this.playlist;
            AudioService audioService = Audio149216.this.audioService;
            boolean dirtyRowsFound = false;

            // Without a playlist or a connected cache service the pass does nothing and reports no
            // change.
            if (playlist != null && cacheService != null) {
                // Both settings are read once per pass, so a change made while it runs applies
                // from the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean matchesAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // comparison target; every later playback check also requires
                    // matchesAudioServicePlaylist, so no row gets a playing state in that case.
                    if (matchesAudioServicePlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    // Stops between rows once onStop has cancelled the task; rows already handled
                    // keep their changes.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackMatchesAudioServicePlaylist = item.isSameAs(currentTrack);
                            // Rows the cache does not know skip these checks but can still receive
                            // a playback state further down.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheEntry = cacheService.getItem(uri);
                                // A pinned entry is unpinned when its file cannot be confirmed;
                                // fileExists stays false while caching is off, so disabling the
                                // cache unpins every pinned row on the next pass, and an entry
                                // with no file name is unpinned too.
                                if (cacheEntry.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                File file = new File(cacheService.getItemPath(cacheEntry.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemPinned(uri, false);
                                        dirtyRowsFound = true;
                                    }
                                }
                                else {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists and reset to NONE when it does not; the row counts as
                                    // changed either way.
                                    if (cacheEntry.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (cacheService != null) {
                                                if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                    File file = new File(cacheService.getItemPath(cacheEntry.fileName));
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            cacheService.setItemPinned(uri, true);
                                        }
                                        else {
                                            cacheService.setItemState(uri, CacheState.NONE);
                                        }
                                        dirtyRowsFound = true;
                                    }
                                }
                                // QUEUED entries start downloading only when auto-download is on,
                                // the item is downloadable and its source is not live;
                                // downloadIfAbsent leaves present files alone.
                                CacheState state = cacheEntry.state;
                                if (downloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            cacheService.downloadIfAbsent(item.uri);
                                        }
                                    }
                                }
                                else {
                                    // Clears stale PLAYING or STREAMING states: any such row that
                                    // is not the service's current track on this playlist becomes
                                    // STOPPED.
                                    if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        if (!matchesAudioServicePlaylist || !trackMatchesAudioServicePlaylist) {
                                            cacheService.setItemState(uri, CacheState.STOPPED);
                                            dirtyRowsFound = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service changes
                            // nothing here, so the row keeps whatever the checks above left.
                            if (matchesAudioServicePlaylist && trackMatchesAudioServicePlaylist) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemState(uri, CacheState.PLAYING);
                                    }
                                    dirtyRowsFound = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri, CacheState.PAUSED);
                                    dirtyRowsFound = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service connected only the file and pin checks run; playback
                    // states are left as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheEntry = cacheService.getItem(uri);
                                if (cacheEntry.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                File file = new File(cacheService.getItemPath(cacheEntry.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemPinned(uri, false);
                                        dirtyRowsFound = true;
                                    }
                                }
                                else {
                                    if (cacheEntry.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (cacheService != null) {
                                                if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                    File file = new File(cacheService.getItemPath(cacheEntry.fileName));
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            cacheService.setItemPinned(uri, true);
                                        }
                                        else {
                                            cacheService.setItemState(uri, CacheState.NONE);
                                        }
                                        dirtyRowsFound = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService cs = cacheService;
                }
            }

            // Returned as Object because the task uses the raw AsyncTask type; onPostExecute casts
            // it back to Boolean.
            return dirtyRowsFound;
        }

        /**
         * Runs on the main thread and rebinds every row only when the background pass changed an
         * entry and the task was not cancelled meanwhile.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dirtyRowsFound = (Boolean)result;
            if (!isCancelled()) {
                if (dirtyRowsFound) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Below API 23 writing system settings needs no grant and this returns true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts as available when there is no TelephonyManager at all or it reports any phone type
     * other than PHONE_TYPE_NONE, so only a device reporting no phone type is refused.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step for setting a sound: runs the request straight away when storage
     * writing is granted, otherwise asks for WRITE_EXTERNAL_STORAGE and lets
     * onRequestPermissionsResult finish. Example: type 2 for row 5 with the grant held calls
     * startSetRingtone(5, TYPE_NOTIFICATION) and clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation dialog comes first, and only its OK button
            // issues the system request; the cancel button, back or an outside tap clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type code, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio149216.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(com.mivorio.dev349673.app607991.R.string.file_save_permission_request), dialogClickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts
            // nothing, and the pending values are cleared in every case.
            switch (pendingRequestCode) {
                case 1:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step when system settings are not writable: stores the request and, after
     * the user agrees in a dialog, opens the system write-settings screen for this package;
     * onActivityResult resumes the request from the stored values.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        String message = getString(com.mivorio.dev349673.app607991.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme URI makes the settings screen open on this
                        // application's own entry.
                        Uri uri = Uri.parse("package:" + "com.mivorio.dev349673.app607991");
                        intent.setData(uri);
                        // Request code 0x32 is the code onActivityResult checks to resume the
                        // request.
                        startActivityForResult(intent, 0x32);
                        }
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back presses and outside taps, which bypass the
     * buttons.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resolves primaryColor and accentColor and tints the controls with them; called from onCreate
     * with -1 and again from onToolbarSwatchReady with the swatch foreground.
     */
    private void applyThemeColors(int foregroundColor) {
        // -1 means no color was supplied and the toolbar theme's primary color is used; when that
        // theme attribute resolves to 0, primaryColor keeps its previous value.
        if (foregroundColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, com.mivorio.dev349673.app607991.R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = foregroundColor;
            }
        }
        else {
            primaryColor = foregroundColor;
        }
        // Accent defaults to the primary color and is replaced by the theme's secondary color only
        // when a toolbar theme exists.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev349673.app607991.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Transport buttons and texts take primaryColor; each view is optional, so a layout
        // missing one still works.
        ImageView playButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Finishes the storage-permission step for request codes 1 to 3 from
     * setRingtoneWithPermission, using the row saved in pendingTrackIndex; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform delivers when the prompt is
                // interrupted, counts as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass, so the next
        // request starts clean.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns from the write-settings screen opened by requestWriteSettingsThenSet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0x32: {
                if (canWriteSettings()) {
                    // Both values must still be set; if either is -1 nothing is pending and
                    // nothing happens.
                    if (pendingRequestCode == -1 || pendingTrackIndex == -1) {
                    }
                    else {
                        // Re-entering setRingtoneWithPermission stores the same values again and
                        // moves on to the storage-permission step.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Settings are still not writable, so the request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                }
                break;
        }
        // The superclass sees every result, 0x32 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored; one Toast is created lazily and reused, its text
     * replaced for each new message.
     */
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
     * -1 until onCreate fills it from AppInfo.getThemeId; the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int sourceId = -1;

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row index is valid, the
     * source is not live and, for ringtones only, telephony exists; each failure shows its own
     * toast and stops.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with the sound type named in the message.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(com.mivorio.dev349673.app607991.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        if (!isTelephonyAvailable()) {
                            Toast.makeText(this, com.mivorio.dev349673.app607991.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The service receives the item, the playlist folder and the type; its outcome
                    // comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, com.mivorio.dev349673.app607991.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev349673.app607991.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(com.mivorio.dev349673.app607991.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        String desc = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                desc = getString(com.mivorio.dev349673.app607991.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                desc = getString(com.mivorio.dev349673.app607991.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                desc = getString(com.mivorio.dev349673.app607991.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return desc;
    }

    /**
     * True whenever the service holds the same playlist as this screen, even when it is paused or
     * stopped; false while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, the last uri whose stream
     * metadata fetch returned nothing. Example: after a failed fetch for uri "a", asking again for
     * "a" gives false and the dialog opens without fetching, while "b" gives true.
     */
    private boolean hasChangedHtml(String html) {
        boolean val = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                val = true;
            }
        }
        return val;
    }

    /**
     * Asks the manager to load the stored playlist file, with maxTimeMillis as the maximum
     * accepted age: onCreate passes 0 while track-info dialog state is being restored and
     * 86400000, that is 24 hours, otherwise.
     */
    private void startPlaylistLoad(long maxTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.LOAD", null, this, Audio149216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149216_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander settings, makes it the manager's current playlist and
     * asks the manager to expand the track resource arrays into it; the result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio149216_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio149216/playlist_7";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // Set before the EXPAND intent is sent, because the intent itself carries only resource
        // ids, the file name and the save flag.
        Audio149216_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev349673.app607991.R.array.Audio149216_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev349673.app607991.R.array.Audio149216_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev349673.app607991.R.array.Audio149216_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev349673.app607991.R.array.Audio149216_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149216_playlist.json");
        // The EXPANDED branch of PlaylistManagerReceiver makes no savePlaylist call of its own,
        // unlike the LOADED branch.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now or, if the menu is not built yet, flags it for onCreateOptionsMenu.
        startRefreshAnimation();
    }

    // Carries the service's current track over to the newly loaded playlist and hands it to the service
    private void assignPlaylistToService(Playlist newPlaylist) {
        // With no service playlist the new one is handed over directly. Otherwise the service
        // keeps its own playlist when it neither matches the current field nor isSameAs the new
        // one; when only isSameAs holds, the current track's index is worked out for the new
        // playlist before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verifyState();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the old playlist's index 4 holds the service's current item, so
                    // index 4 carries over; if it held another item, that current item is looked
                    // up in the new list first by item and then by uri, and -1 leaves the new
                    // playlist's index as it was.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = newPlaylist.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, including when matches held.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service always restarts from startIndex 0 after receiving a playlist from here.
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the list to the current playlist, restores the scroll position and then consumes any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls swap the playlist into it, so the
            // RecyclerView keeps one adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev349673.app607991.R.layout.audio_list_row_audio149216));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved in onPause or before a refresh.
        restoreScrollPosition();

        // Autoplay here requires a stopped service, or a paused one holding another playlist.
        // Example: with the service paused on another playlist the track plays; with it playing
        // another playlist nothing plays, yet the request is still dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !matchesAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean matchesAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !matchesAudioServicePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, whether or not anything played;
            // while the service is missing both requests wait for onServiceConnected.
            autoPlayFirst = false;
        }
    }

    /**
     * Named store for the shuffle and repeat modes, separate from the activity-private
     * getPreferences store used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager's current playlist is set first, because the SAVE intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.SAVE", null, this, Audio149216_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149216_playlist.json");
        Audio149216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Reads the mode saved by setShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL when
     * none is stored.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String key = "PLAYLIST_MODE";
            String modeName = sp.getString(key, ShuffleMode.SEQUENTIAL.name());
            // valueOf throws when the stored string is not a ShuffleMode name.
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the mode saved by setRepeatMode under REPEAT_MODE, defaulting to OFF; valueOf throws
     * on a stored string that is not a RepeatMode name.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String key = "REPEAT_MODE";
            String modeName = sp.getString(key, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null, which happens only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists; called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or one scrolled so that
            // every row is cut off, and is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored; does nothing before the
     * layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon with the accent tint, SHUFFLE keeps the current
     * drawable and tints it primaryColor, and any other mode falls back to the plain icon with the
     * accent tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int id = com.mivorio.dev349673.app607991.R.drawable.ic_shuffle_black_24dp;
            int filterColor = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(id));
                    filterColor = accentColor;
                    break;
                case SHUFFLE:
                    filterColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(id));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, redraws the indicator,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String feedbackMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders tracks; switching back to SEQUENTIAL changes the
            // mode field only.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when it does not hold the same tracks as
                // the local one, which covers the case where both fields refer to one adopted
                // instance that has just been shuffled above.
                if (playlist == null || !audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String key = "PLAYLIST_MODE";
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, mode.name());
                // Stored under the key loadShuffleMode reads, so the choice outlives the activity.
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Expands the refresh action to show progress, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built afterwards does not start progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * OFF shows the repeat icon with the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both tinted primaryColor; an unknown mode falls back to the repeat icon
     * with the accent tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_repeat);
        if (repeatButton != null) {
            int id = com.mivorio.dev349673.app607991.R.drawable.ic_repeat_black_24dp;
            int filterColor = 0;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(id));
                    filterColor = accentColor;
                    break;
                case ONE_TRACK:
                    id = com.mivorio.dev349673.app607991.R.drawable.ic_repeat_one_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(id));
                    filterColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    id = com.mivorio.dev349673.app607991.R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(id));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev349673.app607991.R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;
                default:
                    id = com.mivorio.dev349673.app607991.R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(id));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String feedbackMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String key = "REPEAT_MODE";
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, mode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Looks the view up lazily and skips the update when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the service's track, position and duration when it holds this playlist, otherwise
     * resets every control to an idle, disabled state. Called from onStart, from the connection
     * callback, on Playing broadcasts and after loads.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(com.mivorio.dev349673.app607991.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is showing, when the view was dropped
                    // (playTrack does that), or when it reads no_track, so a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.mivorio.dev349673.app607991.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 shows 0 on the bar and "0:00" as text; the same "0:00" is
                    // used for a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);
                    // Each call while playing posts another progressRunnable, which then reposts
                    // itself every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call; only changes made by the user's drag
                // act, so the setProgress calls above and in the receivers never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The time text follows the drag even when the service holds
                                // another playlist, but only a drag on this playlist seeks the
                                // service.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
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
                // Idle state: bar disabled and at zero, play button shown, both times "0:00",
                // title no_track, blink stopped and all rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev349673.app607991.R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Plays a row through the service, binding first if needed; does nothing when the adapter has
     * no item at that position or no service is known yet.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            // The local index is set first because the service then receives this same playlist
            // object and starts from the chosen row.
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackPosition);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play intent carries the row index; the service decides from its own action names
            // which intent is a play request.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            trackTitleView = null; // Forces the next update to refresh the track title
            // When unbound, the same play intent is reused to bind, and the playback views are
            // refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playing is reported and
     * the service holds this playlist, so playback from elsewhere always shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying;
        if (show) {
            if (!isPlayingCurrentPlaylist()) {
                show = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev349673.app607991.R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev349673.app607991.R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up lazily and skips the update when the layout has no current-time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText mirrors the title even when the view is missing; other methods compare it with
     * the no_track string, and it is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev349673.app607991.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; nothing happens while
     * the view is not yet known.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible; does nothing until the current-time view has
     * been looked up.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pulls the service position into the bar and time text and reposts itself every 1000 ms while
     * the service plays, so the loop ends on its own when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        // A position of -1 is passed straight to setProgress, which clamps it to
                        // the bar's minimum, while the text shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev349673.app607991.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text for an item: the title, followed in brackets by whichever of album, artist
     * and year are present, and the uri for remote items; without a title, the uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String songName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                songName = title;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with album "LP" as well it gives "Song (LP, Band, 1999)"; a remote item
                // then gets a space and its uri appended.
                if (hasAlbum || hasArtist || hasYear) {
                    songName += " (";
                    if (hasAlbum) {
                        songName += album;
                        if (hasArtist) {
                            songName += ", " + artist;
                        }
                        if (hasYear) {
                            songName += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            songName += artist;
                            if (hasYear) {
                                songName += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            songName += year;
                        }
                    }
                    songName += ")";
                }
                if (item.isRemote()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += item.uri;
                }
            }
            else {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    songName = item.uri;
                }
            }
        }
        // The result goes through listening_to only when songName is not empty.
        return songName.length() > 0 ? getString(com.mivorio.dev349673.app607991.R.string.listening_to, songName) : "";
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop act only through a known
     * service, while next and prev also work without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev349673.app607991.R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service before starting, so pressing
                    // play always plays this screen's playlist at its current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.pause) {
                // Pause and stop reach the service whatever playlist it holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.next) {
                // When the service plays this playlist it moves to the next track itself;
                // otherwise only the local selection advances, rows are redrawn and nothing plays.
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    String text = null;
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        text = getString(com.mivorio.dev349673.app607991.R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.prev) {
                // Mirrors the next button: the service steps back when it holds this playlist,
                // otherwise only the local selection moves.
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    String text = null;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        text = getString(com.mivorio.dev349673.app607991.R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.indicator_shuffle) {
                String statusText;
                ShuffleMode mode = getShuffleMode();
                // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    statusText = getString(com.mivorio.dev349673.app607991.R.string.audio_shuffle_is_on);
                }
                else {
                    mode = ShuffleMode.SEQUENTIAL;
                    statusText = getString(com.mivorio.dev349673.app607991.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, statusText);
            }
            else if (id == com.mivorio.dev349673.app607991.R.id.indicator_repeat) {
                String statusText = "";
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode is stored
                // unchanged with an empty message, so no toast appears.
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        statusText = getString(com.mivorio.dev349673.app607991.R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        statusText = getString(com.mivorio.dev349673.app607991.R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        statusText = getString(com.mivorio.dev349673.app607991.R.string.repeat_is_off);
                        break;
                    default:
                        break;
                }
                setRepeatMode(mode, statusText);
            }

        }
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved dialog and menu
     * state, reads the autoplay extra and then either starts the manager or builds the playlist
     * directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev349673.app607991.R.string.Audio149216_activity_title);

        View v = findViewById(com.mivorio.dev349673.app607991.R.id.music_controls);
        if (v != null) {
            // The stub's layout is chosen here rather than in XML; with NO_ID as inflated id, the
            // inflated root keeps its own id.
            ViewStub stub = (ViewStub)v;
            stub.setLayoutResource(com.mivorio.dev349673.app607991.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached in fields because updatePlayPauseButtons toggles these two on every state change;
        // the other buttons are only wired once.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev349673.app607991.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev349673.app607991.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(com.mivorio.dev349673.app607991.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(com.mivorio.dev349673.app607991.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(com.mivorio.dev349673.app607991.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev349673.app607991.R.id.recycler);
        // Row changes never change the RecyclerView's own size, so it can skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was running when the activity was destroyed; it
            // forces a playlist load with maximum age 0 below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // Restores the visible title before the service connects, so the screen does not flash
            // no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle an expandable playlist is loaded through it, while a plain one
        // is built here from the four resource arrays and shown at once.
        if (!Audio149216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev349673.app607991.R.array.Audio149216_track_types, com.mivorio.dev349673.app607991.R.array.Audio149216_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info dialog forces a fresh load with maximum age 0; otherwise a
                // stored playlist up to 24 hours old is accepted.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio149216/playlist_7";
                PlaylistExpander loaded = expander.withResources(this, com.mivorio.dev349673.app607991.R.array.Audio149216_track_files, com.mivorio.dev349673.app607991.R.array.Audio149216_track_titles, com.mivorio.dev349673.app607991.R.array.Audio149216_track_descriptions, com.mivorio.dev349673.app607991.R.array.Audio149216_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = this.getClass().getName();
                playlist = loaded.build();
                // Binds the list right away; if the service is not connected yet, any autoplay
                // request waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so its broadcast will deliver the playlist; only the
            // menu flags are set, and only on a fresh start, since recreation restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev349673.app607991.R.array.Audio149216_track_types, com.mivorio.dev349673.app607991.R.array.Audio149216_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio149216_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into this layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.mivorio.dev349673.app607991.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display ds = wm.getDefaultDisplay();
        if (ds != null) {
            lastRotation = ds.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a foreground color.
        applyThemeColors(-1);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(com.mivorio.dev349673.app607991.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev349673.app607991.R.id.shuffle_mode_off
                        : com.mivorio.dev349673.app607991.R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(com.mivorio.dev349673.app607991.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = com.mivorio.dev349673.app607991.R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = com.mivorio.dev349673.app607991.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = com.mivorio.dev349673.app607991.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.mivorio.dev349673.app607991.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = com.mivorio.dev349673.app607991.R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, share, the mode submenus and refresh; the shuffle items, and the repeat items
     * when no playlist exists, also go to the superclass, whose return value becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String statusText = null;
        boolean result = true;
        switch (item.getItemId()) {
            case com.mivorio.dev349673.app607991.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case com.mivorio.dev349673.app607991.R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, com.mivorio.dev349673.app607991.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev349673.app607991.R.id.share: {
                statusText = "";
                // While the service has a track, that track is shared even if it belongs to
                // another playlist; otherwise the local current item is described by
                // buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev349673.app607991.R.string.no_track))) {
                        statusText = getString(com.mivorio.dev349673.app607991.R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Remote items get their uri appended after a space, as buildNowPlayingText
                    // does.
                    if (item2 != null && item2.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item2.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        statusText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing could be described, the share text names the application instead.
                if (statusText.length() == 0) {
                    statusText = getString(com.mivorio.dev349673.app607991.R.string.listening_to, AppInfo.getAppName(Audio149216.this, sourceId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
                break;
            case com.mivorio.dev349673.app607991.R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case com.mivorio.dev349673.app607991.R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case com.mivorio.dev349673.app607991.R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev349673.app607991.R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev349673.app607991.R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev349673.app607991.R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can return to the same
                // row once the expanded playlist arrives.
                saveScrollPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
            }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The item id carries the row position and the group id the action, as added by
     * onCreateContextMenu; groups 11 to 19 handle cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of INVALID_POSITION (-1) carries no row and goes to the superclass.
        if (id == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        String statusText = null;
        int position = item.getItemId();
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a ringtone, notification or alarm sound: the write-settings
                // step comes first when needed, then the storage-permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4: {
                // Shares the chosen row's description, or the application name when the row yields
                // no text; a missing row or playlist shows an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            statusText = buildNowPlayingText(selectedItem);
                            if (statusText.length() == 0) {
                                statusText = getString(com.mivorio.dev349673.app607991.R.string.listening_to, AppInfo.getAppName(Audio149216.this, sourceId));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else {
                            statusText = getString(com.mivorio.dev349673.app607991.R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, statusText, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        statusText = getString(com.mivorio.dev349673.app607991.R.string.error_no_playlist);
                        Toast.makeText(this, statusText, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6: {      // Track info selected
                // Only records the row; showing progress dialog 3 makes onPrepareDialog start the
                // metadata fetch for it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 11: {     // Download, then play
                // Queues a download whose completion should play the row: a PLAY intent for
                // AudioService with the row, playlist id, manager prefix and title is wrapped in a
                // PendingIntent and handed to the cache download.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents that match on request code and intent share one
                            // record, so distinct codes keep each one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = selectedItem.title;
                            Intent playerIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                            playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", playlist.id);
                            }
                            playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio149216_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", itemTitle);
                            }
                            // The play intent also carries a PendingIntent for the manager's load
                            // intent on the same playlist file, with its own request code.
                            Intent playlistLoadIntent = Audio149216_PlaylistManager.createLoadIntent(this, "Audio149216_playlist.json");
                            playerIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is used when available; otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                String message = getString(com.mivorio.dev349673.app607991.R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            case 12: {      // Download to cache
                // Same download path without autoplay; live or non-downloadable rows are skipped
                // with no message.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadIfAbsent(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
            }
            break;
            case 14:
            case 15: {
                // Both groups play the chosen row as a row tap does.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {      // Pause
                // Pause is sent only when the row is the current track of the service's copy of
                // this playlist; any other row is ignored.
                boolean isCurrentlyPlaying = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentlyPlaying = true;
                            }
                        }
                    }
                    if (isCurrentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case 17: {      // Stop
                // Same rule as pause: only the current row of this playlist can be stopped from
                // its menu.
                boolean isCurrentlyPlaying = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentlyPlaying = true;
                            }
                        }
                    }
                    if (isCurrentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case 18: {
                // Example: for the current row of this playlist the service seeks to 0 and, with a
                // cache connection, the row's cached size is set to 0; for any other row only the
                // size is reset, and only with a cache connection. Without audioService nothing
                // happens.
                boolean refreshList = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                refreshList = true;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                            }
                            else {
                                if (cacheService != null) {
                                    refreshList = true;
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                            }
                        }
                        else {
                            if (cacheService != null) {
                                refreshList = true;
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                        }
                    }
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: {
                // Deletes the row's cached file, through the bound service when connected and
                // otherwise with a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Track-info dialog contents, written when a metadata result arrives, saved in
     * onSaveInstanceState and read by onPrepareDialog, so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the description view, restored by a posted scrollTo when the dialog is
     * prepared.
     */
    int trackInfoScrollY;

    /**
     * Row whose metadata is being fetched; non-null from the context-menu choice until a result or
     * a cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write from any thread is seen by the main thread's reads in hasChangedHtml and
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;

    /**
     * Clears the task state immediately, then on the main thread removes progress dialog 3, fills
     * the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";
                    removeDialog(3);    // Get rid of the progress indicator
                    // A null info, or the ShoutcastInfo.empty() value compared by reference, shows
                    // only the item title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String endl = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after two line
                        // separators; example "Radio" and "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, joined by line separators.
                        String line1 = getString(shoutcastInfo.online != 0 ? com.mivorio.dev349673.app607991.R.string.metadata_status_online : com.mivorio.dev349673.app607991.R.string.metadata_status_offline);
                        String line2 = getString(com.mivorio.dev349673.app607991.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String line3 = getString(com.mivorio.dev349673.app607991.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String line4 = getString(com.mivorio.dev349673.app607991.R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String line5 = getString(com.mivorio.dev349673.app607991.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        shoutcast = line1 + endl + line2 + endl + line3 + endl + line4 + endl + line5;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    boolean needRefresh = hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True while dialog 2 should be showing; saved across recreation, where it also forces a fresh
     * playlist load, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Creates dialog 2 for track info and dialog 3 for fetch progress; the contents are filled in
     * onPrepareDialog, which runs each time either is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = inflater.inflate(com.mivorio.dev349673.app607991.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3:
                // Indeterminate progress shown while metadata loads; cancelling it cancels the
                // running task, drops the pending row and removes the dialog so the next
                // showDialog(3) builds a new one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(Audio149216.this.getString(com.mivorio.dev349673.app607991.R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    View trackInfoView;

    /**
     * Dialog 2 is filled from the trackInfo fields; showing dialog 3 starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs every time dialog 2 is shown, including after recreation, so each section
                // is rebuilt from the fields rather than from the view's earlier contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        String title = getString(com.mivorio.dev349673.app607991.R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together, depending on whether its field is empty; album,
                    // year, stream and description below follow the same rule.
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
                    }
                    else {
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
                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.album_text);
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
                    }
                    else {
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
                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.year_text);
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
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.shoutcast_text);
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
                    }
                    else {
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
                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    // Live sources get stream metadata; files and assets get tag metadata.
                    if (pendingTrackInfoItem.source.isLive()) {
                        boolean needRefresh = hasChangedHtml(pendingTrackInfoItem.uri);
                        // A uri that failed last time skips the fetch and the dialog opens at once
                        // with empty stream info.
                        if (needRefresh) {
                            final AudioItem item = pendingTrackInfoItem;
                            pendingTrackInfoItem = item;
                            StreamMetadataListener callback = new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    onComplete(info);
                                }
                                
                                // A null result records the uri in lastBadHtml, so the next
                                // request for the same stream skips the network; the dialog still
                                // opens with just the title.
                                public void onComplete(Object result) {
                                    ShoutcastInfo showInfo = (ShoutcastInfo)result;
                                    if (showInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, showInfo);
                                }

                                
                                public void onCancelled(Object result) {
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingTrackInfoItem.uri);
                        }
                        else {
                            showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FileInfo info) {
                                // A null tag result is replaced by FileInfo.empty(), so the
                                // handler below can read album, artist and year without null
                                // checks.
                                onComplete(info != null ? info : FileInfo.empty());
                            }
                            
                            public void onComplete(Object result) {
                                // Posted to the main thread, since the dialog calls must run
                                // there.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTask = null;
                                            String shoutcast = "";
                                            removeDialog(3);    // Get rid of the progress indicator
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = shoutcast;
                                            FileInfo data = (FileInfo)result;
                                            trackInfoAlbum = data.album;
                                            trackInfoArtist = data.artist;
                                            trackInfoYear = data.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                            
                            public void onCancelled(Object result) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                            }
                        };
                        // Assets are opened as file descriptors relative to the playlist folder;
                        // other items pass their uri to FileMetadataTask.
                        if (pendingTrackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filepath = pendingTrackInfoItem.uri;
                                // The folder defaults to "Audio149216" without a playlist; an
                                // empty folder uses the uri as the asset path. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : "Audio149216";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filepath = audioFolder + "/" + filepath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then opens the dialog with title and
                                // description only.
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                task.execute(afd);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String shoutcast = "";
                                            removeDialog(3);    // Get rid of the progress indicator
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = shoutcast;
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
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingTrackInfoItem.uri);
                        }
                    }
                }
                else {
                    // With no pending row, an error toast is posted and the progress dialog
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(com.mivorio.dev349673.app607991.R.string.error_unable_to_get_track_information);
                                Toast.makeText(Audio149216.this, message, Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so returning to the screen lands on the
        // same row.
        super.onPause();
        saveScrollPosition();
        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services, registers the three receivers and shows the idle playback state until
     * onServiceConnected replaces it.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = this;

        playerType = PodcastPreferences.getPlayerType(context);

        // Bound with BIND_AUTO_CREATE, so the service is created if it is not running; the flags
        // keep a repeated onStart from binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them, so each one is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so the seek bar is usually left disabled here until
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio149216_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The binding flag is included so a bind still in progress is also released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks them up again, and updatePlaybackUi then re-sets the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetBlinker();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled before the superclass tears down, so its callbacks find
        // no pending row.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Cleared so nothing keeps the service object after the activity is gone.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.mivorio.dev349673.app607991.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev349673.app607991.R.layout.audio_main);
    }

    /**
     * Saves the dialog and menu state that onCreate reads back; each key here must match the key
     * read there, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the info dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.mivorio.dev349673.app607991.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the screen comes back, an expandable playlist is refreshed by the manager's last
     * status: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio149216_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Inflates the menu, keeps or removes share and refresh, and replays any progress request made
     * before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev349673.app607991.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev349673.app607991.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev349673.app607991.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev349673.app607991.R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; removing it also nulls
        // refreshMenuItem, so the refresh progress calls have nothing to expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev349673.app607991.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev349673.app607991.R.id.refresh);
        }

        // Returns through the superclass's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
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
     * Builds the row menu: each entry's group id is the action code onContextItemSelected switches
     * on and its item id is the row position; invalid rows get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, com.mivorio.dev349673.app607991.R.string.audio_context_menu_track_info);     // Track info
        }
        else {
            menu.setHeaderTitle(com.mivorio.dev349673.app607991.R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also needs telephony, matching the check in startSetRingtone.
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(1, position, 0, com.mivorio.dev349673.app607991.R.string.audio_context_menu_ringtone);     // Set ringtone
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, com.mivorio.dev349673.app607991.R.string.audio_context_menu_notification_sound);     // Set notification sound
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, com.mivorio.dev349673.app607991.R.string.audio_context_menu_alarm_sound);    // Set alarm sound
        }
        if (shareEnabled) {
            menu.add(4, position, 0, com.mivorio.dev349673.app607991.R.string.audio_context_menu_share);  // Share
        }
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev349673.app607991.R.string.Audio149216_activity_title);
    }

    /**
     * A background of -1 means no swatch color and leaves the controls strip unchanged; the
     * foreground goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(com.mivorio.dev349673.app607991.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

}
