/*
 * Shows an audio playlist with player controls and keeps the screen in step with a playback
 * service and a cache service, which it binds in onStart and releases in onStop. Playback state
 * arrives through local broadcasts and is copied into a seek bar, the play and pause buttons, a
 * title and the list rows. This happens only while the service holds a list that isSameAs this
 * screen's list. The list comes from a playlist manager service that loads, expands and saves it
 * and hands it over through a static slot. Shuffle and repeat modes persist in shared preferences
 * and are copied onto both lists.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the list. refreshAdapter passes it three times to the PlaylistAdapter constructor,
 * so taps and long-presses on rows come back to onItemClick and onCreateContextMenu.
 */
public class Audio149661 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // common objects ----------------------------------------------------------

    private static final String sAppColor = "material";

    /**
     * Builds the "package:" URI that opens the system write-settings screen for this app in
     * requestWriteSettingsPermission.
     */
    private static final String sAppPackage = "com.mivorio.dev349673.app607991";
    private static final String sAppTitle = "Audio";

    /**
     * Used as the PlaylistExpander key both when the list is built directly from resources in
     * onCreate and when expandPlaylist builds the skeleton list that it hands to the manager.
     */
    private static final String sPlaylistFolder = "Audio149661/playlist_14";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent as the maximum age of a saved
     * playlist file. onCreate sends 0 instead while a track-info dialog is being restored.
     */
    private static final int sPlaylistExpiryMilliSecs = 86400000;

    // android objects ---------------------------------------------------------

    private boolean configChanging;
    /**
     * Obtained in onCreate. Every receiver is registered through it in onStart and unregistered in
     * onStop, so broadcasts reach this screen only between those two callbacks.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the fixed colour key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private static boolean sFirstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A new task is created each time the cache service connects. onStop cancels it and drops the
     * reference, so a task never outlives the visible period that started it.
     */
    private CacheSyncTask cacheSyncTask;

    // ------ audio variables ------

    int defaultColor = Color.WHITE;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and is reset to null there when
     * the item is removed. showRefreshAction and hideRefreshAction test it before touching the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh progress was asked for before the menu existed.
     * onCreateOptionsMenu then calls showRefreshAction once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, refreshAdapter and the service connection start track 0 once both the list and
     * the service are present, and then reset it. onCreate starts it at false.
     */
    private boolean pendingRefresh;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, either by refreshAdapter or by onServiceConnected, whichever finds both
     * the list and the service first.
     */
    private int autoPlayTrack;

    /**
     * Mirrors the title text even when the view is missing. Several handlers compare it with the
     * no_track string to decide whether the current title may be overwritten or blanked.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is saved as a
     * Parcelable, so a restore with it set makes onCreate request the playlist with an age limit
     * of 0.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request returned null. isTrackChanged compares
     * against it so the same stream is not queried again, and it survives recreation through the
     * saved state.
     */
    volatile String lastBadHtml;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and list index carried across permission
     * dialogs and the settings screen. Both are -1 when nothing is pending, and every cancel or
     * result path resets them.
     */
    private int pendingRequestCode;
    private int pendingItemId;

    private int displayRotation;
    /**
     * One Toast is reused by showToast, so a second message replaces the text of the one on screen
     * instead of queueing another popup.
     */
    private Toast toast;
    private Playlist playlist;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both start at 0xDFFFFFFF from the initializer. applyToolbarColors then replaces them with
     * theme-derived colours, and the indicator methods use them for tinting.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * Toggled by each progressBlinker tick; the current-time view takes the value it had before
     * the toggle.
     */
    private boolean blinkVisible;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a connection is still pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * All five start true in the initializer. They gate which entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on groups 1 to 4, and whether the share item is shown.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;

    /**
     * The same file name is sent on load, save and expand, so the manager reads back what it last
     * wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio149661_playlist.json";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.SAVE";

    /**
     * Created in the initializer, so it uses the looper of the thread that constructs the
     * activity, the main thread. Dialog changes from task callbacks are posted through it.
     */
    private final Handler handler;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors serviceBound and bindRequested for the cache service. onStop unbinds only on
     * cacheBindRequested and clears both flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private CacheApi cacheStateHolder;

    /**
     * Looked up again on each updateSeekBar and set to null in onStop. progressRunnable checks it,
     * so the one-second loop stops once the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached on first lookup. updatePlayPauseButtons shows exactly one of the two: pause while
     * this screen's list plays, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    {
        // The instance initializer runs before any lifecycle callback, so these defaults hold
        // until onCreate, the connections or the saved state change them.
        accentColor = secondaryColor = 0xDFFFFFFF;
        serviceBound = bindRequested = false;
        ringtoneEnabled = notificationEnabled = alarmEnabled = shareEnabled = showShareAction = true;
        toast = null;
        // -1 marks "no permission flow pending". requestWriteSettingsPermission,
        // setRingtoneWithPermission and the result callbacks test and reset this pair.
        pendingRequestCode = pendingItemId = -1;
        blinkVisible = false;
        // A Handler built without a Looper binds to the current thread's looper. The activity is
        // constructed on the main thread, so posted runnables run there.
        handler = new Handler();
        audioService = null;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    // service connections -----------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceReference. Later steps check
            // audioService for null, so a null result leaves the screen in its idle state instead
            // of failing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the list handover, so the seek bar and buttons first show the service's
            // current state. Later steps only refine that state.
            updateSeekBar();

            if ((audioService) != null && Audio149661.this.isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // If the player already holds a list equal to this one, the screen adopts the player's
            // instance. Index and playback state are then shared by both, and the adapter is
            // pointed at the same object.
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSameAs(playerList)) {
                        playlist = playerList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                } else {
                    // A player with no list, or an empty one, receives this screen's list.
                    // setAutoStart(false) keeps the handover itself from starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent wins over a pending refresh and starts
                // unless the player already holds this list and is not stopped. Both are one-shot
                // and are reset once used.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh)  {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The modes are refreshed after the handover because getShuffleMode and getRepeatMode
            // can fall back to the service's values once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so methods that test
            // audioService for null still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the cache service is given its file names and preloads the stored cache.
            // A CacheSyncTask then reconciles each row's cache state with the files on disk and
            // the current playback.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio149661_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the recycler view through this
            // reference rather than through an implicit outer instance.
            cacheSyncTask.activity = Audio149661.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheStateHolder is cleared on disconnect. audioCacheService keeps its reference, so
            // the null checks at the call sites still pass.
            cacheServiceBound = false;
            cacheStateHolder = null;
        }
    };

    // seek bar stuff ----------------------------------------------------------

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // Each tick flips visibility. blinkVisible starts false, so the first tick hides the
            // time, the second shows it, and so on. resetBlink stops the ticks and forces the time
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop ends quietly once the service is gone or onStop has cleared seekBar.
            // Reposting is skipped in both cases.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            // The service reports -1 when it has no position. The bar is still given that value,
            // and the text shows "0:00" instead of a formatted time.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Reposting every 1000 ms continues only while playing. A pause ends the loop, and a
            // later Playing broadcast calls updateSeekBar, which posts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // inner classes -----------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playback service's local broadcasts: state changes, seek position,
            // now-playing text and errors.
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list. Events from
            // another list's playback then leave this screen's controls and title unchanged.
            if (!Audio149661.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws for an unknown name and for a missing extra.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // On Stopped, the title is blanked unless it already shows the no_track text.
                    // A "no track" message stays, and a track name or error text is cleared.
                    case Stopped:
                        resetTimeAndProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // During Preparing the pause button appears before audio starts. The bar and
                    // time are zeroed so the previous track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing goes through updateSeekBar, which reads the new duration and
                    // position and starts the one-second progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused keeps the position and starts the blinking current time; Stopped,
                    // Preparing and Playing stop it again through resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the whole list is redrawn so each row can show the new
                // play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0, which moves the bar to the start and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. If the player is stopped
                // and the title shows anything but no_track, the new text is replaced with an
                // empty title. For example, a non-empty text arriving while stopped, with a title
                // of "Song", blanks the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. It stays there until a later state or text
                // broadcast, or updateSeekBar, writes another title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra defaults to ringtone. getSoundTypeName accepts only the
                // alarm, notification and ringtone types and throws for any other value.
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                // The service's error text is shown as is in a long toast.
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the playlist manager's broadcasts. The loaded or expanded list is read from
            // the manager's static slot, not from the intent.
            if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player's list with the
                // old list. A player with no list also counts as "same" and so receives the new
                // list.
                boolean samePlaylistPlaying =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                // The current modes are read before the swap and written onto the new list, so
                // loading never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio149661_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once. savePlaylist also puts it into the
                    // manager's static slot before starting the save.
                    savePlaylist();

                    // The player gets the new instance only if it held the old list or none. A
                    // player busy with another list keeps it, although syncPlaylistWithService may
                    // already have handed it over.
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && Audio149661.this.isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the bundled resource arrays
                // through the expand path.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without savePlaylist: the expand request
                // already asked the manager to save after expanding.
                boolean samePlaylistPlaying =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio149661_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when the manager delivered no list, so the
                // spinner never stays up after an expand finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. The extra must name a PlaylistStatus
                // constant, and only ERROR_EXPANDING has an effect: it stops the refresh progress.
                String statusText = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // indicators ---------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon and tints it accentColor. SEQUENTIAL and any other mode
        // reset the icon and tint it secondaryColor. Without the view in the layout nothing
        // happens.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF resets the icon and tints it secondaryColor. ONE_TRACK shows the repeat-one icon.
     * ONE_TRACK and ALL_TRACKS both end with the accentColor filter, because the call after the
     * switch replaces any earlier filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color = accentColor;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                view.setColorFilter(tint);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // actions -----------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Handles the control buttons. Transport commands are sent as startService intents to the
        // bound service's own class, so nothing is sent before the service has connected.
        if (null == view) {
            return;
        }
        int id = view.getId();

        // Play first gives the service this screen's list, then asks it to play from the list's
        // current index. For example, with index 3 selected TRACK_INDEX is 3; with no list it is
        // 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, Previous goes to the service. Otherwise only the
            // local list's cursor moves and the rows are redrawn, without starting playback; with
            // no list a toast explains why.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. setShuffleMode also reshuffles, saves the
            // choice and shows the matching toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step is saved and announced
            // by setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that is no longer
        // bound.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone, notification and alarm actions need this state; setAsSound shows a storage
        // toast otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return sAppTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed colour key.
        return helper.isReachable(this, sAppColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml
     * "u1", "u2" gives true and "u1" gives false, so onPrepareDialog skips the stream query for
     * the URI that last failed.
     */
    private boolean isTrackChanged(String currentURL) {
        return ((currentURL != null) && (!currentURL.equals(lastBadHtml)));
    }

    private boolean isCacheFilePresent(String fileName) {
        // Requires a bound cache service and a non-empty name, then checks that the service's path
        // for that name exists on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Saves the track-info dialog's state and the refresh flags. onCreate reads every key back by
     * the same name, so a key changed here must be changed there as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is shown and its view exists;
        // otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label resource; any other type throws
        // IllegalArgumentException.
        int soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(soundTypeName);
    }

    /**
     * For title "Song", artist "A" and year "1999" with no album, this gives "Song (A, 1999)".
     * With an album "B" alone it gives "Song (B)", and with none of the three just "Song". Items
     * with extra info get their URI appended after a space. Without a title the URI is used, and a
     * null item yields an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
            boolean hasAlbumName = ((trackAlbum != null) && (trackAlbum.length() > 0));
            boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

            if (hasArtist || hasAlbumName || hasYear) {
                trackDescription = item.title + " (";
                if (hasArtist) {
                    trackDescription += trackArtist;
                    if (hasAlbumName) {
                        trackDescription += ", " + trackAlbum;
                    }
                    if (hasYear) {
                        trackDescription += ", " + trackYear;
                    }
                } else if (hasAlbumName) {
                    trackDescription += trackAlbum;
                    if (hasYear) {
                        trackDescription += ", " + trackYear;
                    }
                } else if (hasYear) {
                    trackDescription += trackYear;
                }
                trackDescription += ")";
            } else {
                trackDescription = item.title;
            }
            // Remote items append their URI, separated by one space from any text before it.
            if (item.isRemote()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackDescription = item.uri;
        }
        // The text is wrapped in listening_to only when non-empty. Callers can therefore test for
        // an empty result and choose their own fallback text.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because other handlers compare
        // against it to decide whether to overwrite the title.
        statusText = title;

        // Lazy lookup; onStop and playTrack set the field to null so the next call looks the view
        // up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetBlink() {
        // Stops the blinker and forces the time visible. Before the time view has been found, it
        // does nothing.
        if ((progressBlinker == null) || (currentTimeView == null)) {
            return;
        }
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void showToast(String msg) {
        // Empty or null messages are dropped, so callers can pass an empty string to mean "no
        // toast".
        if ((msg == null) || (msg.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Asks the manager service to write this list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(ACTION_SAVE_PLAYLIST, null,
                this, Audio149661_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list goes into the manager's static slot before the service starts, so the service
        // finds it when it handles the save.
        Audio149661_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistIntent);
    }

    // Keeps the current track position when the service already plays a version of this playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist playerList = audioService.getPlaylist();
        if (playerList != null) {
            Playlist.verifyState();
            // Index repair runs only when the player's list does not match the old list but
            // isSameAs the new one. A player holding an unrelated list makes the method return
            // without handing the new list over.
            if (!playerList.matches(playlist)) {
                if (!playerList.isSameAs(newPlaylist)) {
                    return;
                }
                // The player's index is used unless it is -1 or points at an item other than the
                // one playing. In that case the playing item is looked up in the new list, first
                // as an item and then by URI. For example, a playing track that moved from 4 to 6
                // gives index 6.
                int index = playerList.getCurrentIndex();
                if ((index == -1)
                        || !AudioItem.areSame(playerList.getItem(index), audioService.getCurrentItem())) {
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
                // Only an index inside the new list is applied; -1 or an out-of-range value leaves
                // its cursor where it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player's state is copied, so the new list shows the same Playing, Paused or
            // Stopped state as the one it replaces.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void updateSeekBar() {
        // Looked up on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null == seekBar) {
            return;
        }

        // If this screen's list is not playing, the controls show idle: a disabled bar at 0,
        // "0:00" for both times, the no_track title, the play button and redrawn rows.
        if ((audioService == null) || (!isPlayingPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // The bar's maximum is the track duration, so positions from the service and user drags
        // use the same units.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when the view was dropped, nothing was set,
            // or it reads no_track. Other text, such as an error, stays; after playTrack the view
            // is null, so the new track's title is shown.
            if ((trackTitleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeText = "0:00";
            // A position of -1 leaves the bar at 0 and the time at "0:00"; a duration of -1 does
            // the same for the total.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);

            timeText = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            setTotalTime(timeText);

            // Starts the one-second progress loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is attached again on every call. Only user drags seek, and only while this
        // screen's list is playing; the time text follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                if (fromUser && (audioService != null)) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button needs both a playing flag and this screen's list in the player. If
        // another list plays, this screen shows the play button.
        boolean playingCorrectPlaylist = ((playing) && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCorrectPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCorrectPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records the pending action and asks before opening the system write-settings screen. That
     * screen is started with request code 50, which onActivityResult checks; declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:<name>" URI to open the
                        // page for that app.
                        intent.setData(Uri.parse("package:" + sAppPackage));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog
            (String request, DialogInterface.OnClickListener buttonListener,
             DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(request)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Color.WHITE means "no toolbar colour yet": the accent is taken from the toolbar theme's
     * primary colour, or left unchanged if the theme attribute is missing. secondaryColor starts
     * equal to the accent and is replaced when the toolbar theme supplies one.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarRes));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // The transport buttons, title and time texts get the accent; the two mode indicators get
        // secondaryColor until their own update methods retint them.
        ImageView viewImage = null;

        viewImage = (ImageView) findViewById(R.id.play);
        if (viewImage != null) {
            viewImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        viewImage = (ImageView) findViewById(R.id.pause);
        if (viewImage != null) {
            viewImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        viewImage = (ImageView) findViewById(R.id.prev);
        if (viewImage != null) {
            viewImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        viewImage = (ImageView) findViewById(R.id.next);
        if (viewImage != null) {
            viewImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        viewImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (viewImage != null) {
            viewImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        viewImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewImage != null) {
            viewImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, list present, valid index, not a live stream, and a
     * phone when setting a ringtone. The first check that fails shows a toast, and only an item
     * that passes all checks is sent to SetRingtoneService.
     */
    private void setAsSound(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder and the tone type, and
                        // answers through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; -1 (no such row) becomes 0. The list's play state
        // and current index are stored with it.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the screen goes
                // away.
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by every screen that opens this name, unlike getPreferences
        // used for the list position, which belongs to this activity only.
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // An unset value gives OFF. A stored name that is no longer a RepeatMode constant makes
        // valueOf throw. null is returned only if no preferences object is available.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // An unset value gives SEQUENTIAL; the same valueOf rule as for the repeat mode applies to
        // the stored name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * The mode is set on this screen's list and on the service's list, then saved and announced.
     * Turning shuffle on reshuffles this screen's list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    // The service's list is shuffled again only when hasSameTracks says it differs
                    // from this screen's list; a list reporting the same tracks is left in its
                    // current order.
                    needShuffle = !otherPlaylist.hasSameTracks(playlist);
                }
                if (needShuffle) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode first, then the local list, the indicator and the preferences. A
     * null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition; with nothing saved it goes to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void resetTimeAndProgress() {
        // Looked up only if needed; used on Stopped to zero the bar and time without touching the
        // title.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the item is read from the adapter, so a valid position
            // becomes current even when nothing can be played yet.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        // Playback starts only with both an adapter item and a service. The service gets this
        // screen's list before the play intent carries the chosen index.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes the following updateSeekBar treat the title as unset and
            // show the new track's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            } else {
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // finishes the UI update.
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // White means no usable swatch colour, so the controls keep their background.
        // applyToolbarColors still runs with the title colour.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private boolean isPlayingPlaylist() {
        // The guard used throughout: true only when the service exists and its list isSameAs this
        // screen's list. A null list on either side gives false.
        return ((audioService != null) &&
                (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE marks a device
        // without telephony, which hides the ringtone entry and blocks ringtone setting.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Records the pending action first. Without storage permission the method either explains and
     * asks, or asks directly, and returns; onRequestPermissionsResult finishes the job. With
     * permission it maps codes 1, 2 and 3 to ringtone, notification and alarm and clears the
     * pending pair.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds
                                // requestCode from the start of this method unless a cancel has
                                // reset it.
                                ActivityCompat.requestPermissions(Audio149661.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's code 50 is handled here. If the permission is now
        // granted and an action is pending, the flow resumes with the storage-permission step;
        // otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 finish the tone action for pendingItemId, and only if the first result is a
        // grant. Every outcome, including unknown codes passed to super, clears the pending pair.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME if it is no older than expiry milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiry) {
        Intent playlistIntent = new Intent("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.LOAD", null,
                this, Audio149661_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiry);
        startService(playlistIntent);
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, the request is stored in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        startProgressWhenReady = false;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress view if the item exists and always drops a deferred request.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its list. Either way the saved scroll
        // position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149661));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // An intent track index plays only if the service is stopped, or paused on another list.
        // For example, with another list playing nothing starts, yet autoPlayTrack is still reset.
        // A pending refresh plays track 0 under the same rule.
        if (autoPlayTrack >= 0) {
            boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylistPlaying))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingRefresh)   {
            boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylistPlaying))) {
                playTrack(0);
            }
        } else {
            // With nothing pending, the return skips resetting pendingRefresh.
            return;
        }
        pendingRefresh = false;
    }

    /**
     * Builds an empty skeleton list carrying the current modes, puts it in the manager's slot, and
     * asks the manager to fill it from the four resource arrays and save it afterwards. The result
     * arrives as PLAYLIST_EXPANDED and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio149661_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = sPlaylistFolder;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist playlist = expander.build();

        Audio149661_PlaylistManager.setLoadedPlaylist(playlist);

        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio149661_track_files);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio149661_track_titles);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio149661_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio149661_track_types);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        showRefreshAction();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences win. The list, then the service, then SEQUENTIAL are used only when
        // loadSavedShuffleMode returns null, which happens only without a preferences object.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: preferences first, then the list, the service and finally
        // OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    // overridden methods ------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventName() {
        return sAppTitle.toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        super.setToolbarTitle(R.string.Audio149661_activity_title);

        // The control bar is a ViewStub inflated with music_controls. An inflated id of -1
        // (View.NO_ID) keeps the inflated layout's own ids, so the buttons found below keep their
        // ids.
        ViewStub visibilityStub = (ViewStub) findViewById(R.id.music_controls);
        if (visibilityStub != null) {
            visibilityStub.setLayoutResource(R.layout.music_controls);
            visibilityStub.setInflatedId(-1);
            View view = visibilityStub.inflate();
            if (view == null) {
                visibilityStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler: it is used without a null check here and later in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts as white, so it is replaced with the theme id; it is later passed to
        // AppInfo.getAppName for fallback share text.
        if (defaultColor == Color.WHITE) {
            defaultColor = AppInfo.getThemeId(this);
        }

        boolean needGetTrackInfo = false;
        // Restores the track-info and refresh state written by onSaveInstanceState. A restored
        // gettingTrackInfo makes onPrepareDialog resume the info fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needGetTrackInfo = (null != gettingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        int trackIndex = -1;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means nothing is played automatically.
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayTrack = trackIndex;

        pendingRefresh = false;

        // If the manager is not already busy, an expandable list is loaded from its saved file,
        // and a fixed list is built from resources right away and shown. If the manager is busy,
        // its next broadcast delivers the list, and only a fresh start recomputes the refresh
        // flags.
        if (!Audio149661_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio149661_track_types, R.array.Audio149661_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long expiry;
                // An age limit of 0 is sent while a track-info dialog is being restored, instead
                // of the one-day limit.
                if (showingTrackInfo || needGetTrackInfo) {
                    expiry = 0;
                } else {
                    expiry = sPlaylistExpiryMilliSecs;
                }
                loadPlaylist(expiry);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = sPlaylistFolder;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio149661_track_files,
                        R.array.Audio149661_track_titles,
                        R.array.Audio149661_track_descriptions,
                        R.array.Audio149661_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio149661_track_types, R.array.Audio149661_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio149661_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The first colour pass uses white, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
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

            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) creates a new one. Without a running task it does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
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

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem currentView = menu.findItem(R.id.share);
            if (null != currentView) {
                currentView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (currentView != null) {
                    currentView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    currentView.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a deferred progress request is
        // replayed once the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the submenu entry that matches the current modes. For example, SHUFFLE checks
        // shuffle_mode_on and ONE_TRACK checks repeat_mode_single; any other repeat mode leaves
        // repeat_mode_off checked.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Refresh saves the scroll position before rebuilding, so refreshAdapter can restore
            // it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The three repeat items act only when a list exists; otherwise they stay unhandled
            // and go to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the player's now-playing text plus the item URI for remote
                // items. Without a track it uses describeTrack on the list's current item, and if
                // both are empty, listening_to with the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if ((shareText.length() == 0)) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            // The shuffle items call setShuffleMode but leave handled false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the list index. onContextItemSelected reads both back.
        if ((playlist == null) || (!playlist.isValidIndex(itemId))) {
            return;
        }
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, since setAsSound refuses ringtones on devices
        // without telephony.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a list index, so it goes to super unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 ask for write-settings access first when needed, then storage
                // permission, before setting the tone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Shares describeTrack text for that row, with the app-name fallback when the row
                // has no title or URI. Toasts explain a missing list or item.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are fetched. A play intent wrapped in a
                    // PendingIntent lets the cache service start playback once the download is
                    // done.
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, equal intents under the same code would resolve to one
                        // PendingIntent, and the code keeps them distinct.
                        int requestCode = IdGenerator.next();
                        Playlist playlistForIntent = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                        if (playlistForIntent != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
                                    playlistForIntent.id);
                        }

                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio149661_PlaylistManager.getActionPrefix());
                        if ((audioTitle != null) && (!audioTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", audioTitle);
                        }
                        // The play intent also carries a PendingIntent that reloads
                        // PLAYLIST_FILENAME through the manager.
                        Intent loadIntent =
                                Audio149661_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the URI and the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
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
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                        // Downloads without playing; a bound service skips items it already has,
                        // and an unbound one gets a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when this row is the current item of the list the service plays;
                // any other row is ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)));
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)));
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                }
                break;

            case 18:
                // For the playing row the service seeks to 0 and the cached size is reset. Another
                // row only has its cached size reset. Without a cache service and not playing, the
                // case ends without redrawing.
                if ((audioService != null) && (playlist != null)) {
                    boolean playingTrack = ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)));
                    if (playingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String audioURI = playlist.getUri(itemId);
                            int itemSize = 0;
                            audioCacheService.setItemSize(audioURI, itemSize);
                        }
                    } else if (audioCacheService != null) {
                        String audioURI = playlist.getUri(itemId);
                        int itemSize = 0;
                        audioCacheService.setItemSize(audioURI, itemSize);
                    } else {
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file, directly when bound or through a DELETE intent
                        // to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when its checks did nothing.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo is set. Each of the five
                // sections (artist, album, year, stream, description) is shown with its heading
                // and divider when its text is non-empty, and hidden entirely otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would use the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackInfo;

                // With no item to fetch, removing dialog 3 is posted so it runs after this prepare
                // call returns.
                if (item == null) {
                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // A live stream is queried unless its URI matches lastBadHtml, in which case the
                // dialog opens at once with empty stream info.
                if (item.source.isLive()) {
                    boolean changed = isTrackChanged(item.uri);
                    if (changed) {
                        gettingTrackInfo = item;

                        StreamMetadataListener shoutcastCallback =
                                new StreamMetadataListener() {

                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result records the URI, so the next request for the same
                                // stream skips the query.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, info);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(shoutcastCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    TrackInfoTask.Listener fileCallback =
                            new TrackInfoTask.Listener() {
                        // The file callback forwards an empty stream info to onResponse, so file
                        // and asset items open the dialog through the same path as streams.
                        @Override
                        public void onTrackInfo(FileInfo info) {
                            onResponse(ShoutcastInfo.empty());
                        }

                        
                        public void onResponse(ShoutcastInfo info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are the list's folder plus the URI. For example, folder
                            // "Audio149661" and URI "a.mp3" give "Audio149661/a.mp3". An empty
                            // folder keeps the bare URI.
                            String folder = (playlist != null) ? playlist.folder : "Audio149661";
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (null != handler) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast = "";

        // Stream details are added only for a real result: a null info or the shared empty()
        // instance (compared by identity) gives just the item title.
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
        } else {
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                // The stream's song title follows the item title after a blank line. Status,
                // listener counts, peak, maximum and bitrate then fill the stream section, one per
                // line.
                trackInfoTitle += newLine + newLine + info.getSongTitle();
            }
            String line;
            if (info.online != 0) {
                line = getString(R.string.metadata_status_online);
            } else {
                line = getString(R.string.metadata_status_offline);
            }
            shoutcast = line;

            line = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += newLine + line;

            line = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newLine + line;

            line = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newLine + line;

            line = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast += newLine + line;
        }
        trackInfoShoutcast = shoutcast;

        // Artist, album and year are always cleared here, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once; the dialog swap is posted to the handler so it runs
        // on the main thread, whichever thread delivered the result.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (null != handler) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);

                    // New info always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isTrackChanged(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshAdapter can return to it later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audio149661_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or binding. Clearing bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is released only if a bind was requested, and both of its flags are
        // cleared.
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Receivers registered in onStart are removed here, so broadcasts that arrive while the
        // screen is stopped are not handled.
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

        // Dropping the cached views makes the next lookups find them again and stops
        // progressRunnable from reposting.
        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetBlink();

        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is already done or pending; the cache service
        // is bound under the same rule.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if the field is null, since onStop clears the fields
        // after unregistering.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service has connected after a fresh bind, so the idle state is shown
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the manager's last status decides the refresh: EXPANDED
        // expands again, SAVED reloads the file with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio149661_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(sPlaylistExpiryMilliSecs);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled before the activity goes away, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs in the background when the cache service connects and reconciles each row's cache
     * record with the files on disk and the player's state. It returns whether any record changed,
     * so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio149661 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyAdapter = false;
            final Playlist list = activity.playlist;
            final AudioService audioService = activity.audioService;
            // Without a list or a bound cache service nothing is checked and false is returned.
            if ((list == null) || (activity.audioCacheService == null)) {
                if (list != null) {
                    notifyAdapter = false;
                }
            } else {
                boolean isCached;
                String uri;
                CacheItem item;
                int count;
                int i;
                AudioItem audioItem;

                // Both settings are read once per run and apply to every row.
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean samePlaying =
                            list.isSameAs(audioService.getPlaylist());
                    // When another list plays, the current item is AudioItem.empty(). isCurrent is
                    // then combined with samePlaying before any state is written.
                    AudioItem current = (samePlaying) ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    for (count = list.size(), i = 0;
                         (i < count) && (!isCancelled());
                         i++) {
                        audioItem = list.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                // A pinned record whose file is missing, or any pinned record
                                // while caching is off, is unpinned. A DOWNLOADED record is pinned
                                // if its file exists and reset to NONE if not.
                                if (item.pinned) {
                                    isCached = ((allowCache) &&
                                            (activity.isCacheFilePresent(item.fileName)));
                                    if (!isCached) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        notifyAdapter = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = ((allowCache) &&
                                            (activity.isCacheFilePresent(item.fileName)));
                                    if (isCached) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // requested again. PLAYING or STREAMING records on rows other than
                                // the one playing from this list are set to STOPPED.
                                if ((allowDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.source.isLive())) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!samePlaying) || (!isCurrent)) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        notifyAdapter = true;
                                    }
                                }
                            }
                            // The row that is playing gets STREAMING or PLAYING depending on the
                            // service, or PAUSED when paused.
                            if ((samePlaying) && (isCurrent)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyAdapter = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the pin and file checks run; no play state is
                    // written.
                    for (count = list.size(), i = 0;
                         (i < count) && (!isCancelled());
                         i++) {
                        audioItem = list.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    isCached = ((allowCache) &&
                                            (activity.isCacheFilePresent(item.fileName)));
                                    if (!isCached) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        notifyAdapter = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = ((allowCache) &&
                                            (activity.isCacheFilePresent(item.fileName)));
                                    if (isCached) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            return notifyAdapter;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean notifyAdapter = (Boolean) o;
            // Runs on the main thread and redraws the list only when a record changed and the task
            // was not cancelled.
            if ((!isCancelled()) && (notifyAdapter) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
