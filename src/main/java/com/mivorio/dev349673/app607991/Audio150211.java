/*
 * Shows a fixed list of audio tracks with transport controls and keeps the list, a bound
 * AudioService and a bound AudioCacheService in step. The playlist is built at once from resource
 * arrays, or, when it is expandable, loaded or expanded by Audio150211_PlaylistManager. The
 * manager replies through local broadcasts, and the receiver then swaps the playlist in and hands
 * it to the audio service. Playback commands go out as start intents to the service. Its state
 * comes back as local broadcasts and through direct reads of the bound service, and these drive
 * the seek bar, the times, the title and the play/pause buttons. Both services are bound and the
 * receivers registered in onStart, and all of them are released in onStop. The context menu sets a
 * track as ringtone, notification or alarm after the write-settings and storage permission steps,
 * and it can also share, download or show track info dialogs.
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
 * One object takes button clicks, row clicks and row context menus. Most of these paths end in
 * playTrack, setItemAsSound or a start intent sent to one of the services.
 */
public class Audio150211
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    private static boolean playerEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * reachability with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * of the music controls layout.
     */
    private int toolbarColor;

    //------------------------------------------
    // activity state
    //------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition and saveListPosition; both check it for null because it is
     * only assigned in onCreate.
     */
    protected LinearLayoutManager layoutManager;

    // Remember dialog contents in case the activity gets destroyed
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view only while the dialog shows, each newly fetched result resets it to 0, and
     * onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of track info dialog 2. showTrackInfo or the TrackInfoTask
     * listener fill them, the instance state bundle carries them, and onPrepareDialog hides the
     * heading, rule and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * For live streams this holds several lines of listener and bitrate figures, joined with the
     * system line separator; for file and asset tracks it is set to an empty string, so its
     * section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for progress dialog 3. It is parcelled under
     * "GettingTrackInfo", and on re-creation a restored value makes onCreate treat track info as
     * pending, which makes loadPlaylist skip the one-day cache age.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind progress dialog 3; cancelling the dialog or destroying the activity
     * cancels it and sets it to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null, so isNewHtml can skip
     * asking that stream again. Volatile gives reads on any thread the latest write.
     */
    volatile String lastBadHtml;

    // Does this list support expansion?
    private boolean playlistExpandable;

    // Auto play either track 0 or track index from extra string, as soon as service is bound
    private int autoPlayTrack = -1;
    /**
     * When true, the next service connection or playlist refresh plays track 0; onCreate sets it
     * false and both consumers set it false again after acting.
     */
    private boolean autoPlayPending;

    // Set while the activity is retained for a configuration change
    private boolean configRetained;

    /**
     * Non-null only after onCreateOptionsMenu has run with refreshNeeded set; start and stop of
     * the refresh progress check it, because before the menu exists the action view cannot be
     * expanded.
     */
    private MenuItem refreshMenuItem;

    // Progress may have already started before the refresh action exists, so start it when ready
    private boolean progressStartPending;

    // Flag to indicate we're supposed to have a refresh action menu item, but it may not be ready yet
    private boolean refreshNeeded;

    // Flag to indicate the track info screen is supposed to be visible
    boolean showingTrackInfo;

    //------------------------------------------
    // Audio playlist state
    //------------------------------------------
    private Playlist playlist;

    //------------------------------------------
    // app state
    //------------------------------------------
    int themeId = -1;

    // number of the permission we currently need.  -1 means none needed.
    private int pendingPermissionRequest = -1;

    // playlist index that the pending request is for
    private int pendingSoundType = -1;

    private CacheApi pendingInfo;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // single reusable toast instance so we don't queue up a bunch of them
    private Toast toast = null;

    /**
     * Both colors are replaced by applyToolbarColors from the toolbar theme and are then used as
     * SRC_IN color filters on the controls and the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    //------------------------------------------
    // Service state
    //------------------------------------------

    // whether or not we are bound to the service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before onServiceConnected runs. onStart checks it so
     * it never binds twice, and onStop unbinds when either this or serviceBound is set, so a bind
     * still in flight is also released.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
     * so this reference stays set until onDestroy clears it, and every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    //------------------------------------------
    // Cache service state
    //------------------------------------------

    // whether or not we are bound to the cache service
    private boolean cacheBound;
    /**
     * Same pairing as serviceBound and bindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Like audioServiceReceiver, each of these is non-null only between its registration in
     * onStart and its release in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    //------------------------------------------
    // services
    //------------------------------------------

    private LocalBroadcastManager broadcastManager;

    /**
     * Each cache service connection starts a new sync task; onStop cancels the running one and
     * drops it.
     */
    private CacheSyncTask metadataTask;

    /**
     * Feature switches: the first four decide which entries onCreateContextMenu adds and which
     * groups onContextItemSelected acts on, and shareInActionBar decides whether the share menu
     * item is pinned to the action bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Flipped by every tick of timeBlinker; it is not reset when blinking stops, so the next blink
     * run may start with either phase.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved in the
     * bundle and compared with the no_track string to decide whether a stop or a now-playing
     * update blanks the title.
     */
    private String statusText;

    /**
     * Created with the thread that builds the activity, so runnables posted to it run on that
     * thread's looper; the track info code relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each code serves both as the request code for requestPermissions and as the action key in
     * handleStoragePermission and onRequestPermissionsResult. Action 3 maps to sound type 4, not
     * 3.
     */
    private final static int PERMISSION_REQUEST_ACTION_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_ACTION_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ACTION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int WRITE_SETTINGS_REQUEST_ACTION = 50;

    /**
     * Used as MenuItem group ids. onContextItemSelected switches on the group id, while the item
     * id carries the playlist index of the row.
     */
    private static final int CONTEXT_MENU_ID_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_ID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_ID_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_ID_REMOVE_FROM_CACHE = 19;

    /**
     * Mirrors playback broadcasts from the audio service into the controls, but only while the
     * service is playing this screen's own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isQueueActive is false when either side is missing or the lists differ, so
            // broadcasts about another screen's list leave this UI alone.
            String action = intent.getAction();
            if (!isQueueActive()) {
                // another playlist is using the service so its status isn't relevant to us
                return;
            }

            // Each state updates the buttons and the time blink. Every state broadcast then
            // redraws the rows, so the row for the current track can show its new state.
            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws instead of reaching the default case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared, so the title, the play state and a zeroed
                    // position are shown before the first POSITION_CHANGED broadcast arrives.
                    case Preparing: {
                        // Show track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Indicate that we are playing
                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so after a restart it may be looked up
                        // again here.
                        if (seekBar == null) {
                            // In case we were not ready the first time around, try again
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Indicate that we are stopped
                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // Only a real title or an error message is blanked on stop. When the title
                        // already shows the no_track text, that text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String newTitle = "";
                            setTrackTitle(newTitle);
                        }
                        break;
                    }

                    // Paused is the only state that starts the blink; Preparing, Stopped and
                    // Playing all call resetTimeBlink, which stops it.
                    case Paused:
                        // Indicate that we are paused
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // updatePlaybackUi also sets the seek bar maximum and starts progressUpdater
                    // while the service reports it is playing.
                    case Playing: {
                        updatePlaybackUi();

                        // Indicate that we are playing
                        updatePlayPauseButtons(true);

                        resetTimeBlink();
                        break;
                    }

                    default:
                        break;
                }

                // recyclerView is assumed to be set, which onCreate does before any receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // current time text.
                    int newPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty or null text shows no_track. While the service is stopped, a non-empty
                // text is blanked unless the title currently shows no_track. Example: a stopped
                // service that sends a track name while the title shows that name results in an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show the now-playing text while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // Errors take the place of the title; a broadcast without a message leaves the
                // title unchanged.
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

    /**
     * Receives results of the LOAD, EXPAND and SAVE requests sent to Audio150211_PlaylistManager
     * and swaps the finished list in. The manager hands the list over through its static
     * getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED answers loadPlaylist; PLAYLIST_NOT_LOADED answers it when no usable
            // saved list exists and falls through to an expand.
            if ("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand our playlist to the service if it has none or is already playing this list
                boolean relinkToService = true;
                // Decided before playlist is replaced below, so it compares the service's list
                // with the list this screen had until now. With no service it is false; with a
                // service it is true when the service has no list or holds one the same as the old
                // list.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    relinkToService = false;
                }

                // Read before the swap. When no preferences exist, the fallback comes from the old
                // playlist, so the loaded list takes over the current modes rather than the ones
                // stored with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager parks the finished list in a static slot; a null result leaves the
                // current playlist and the UI untouched.
                Playlist loadedPlaylist = Audio150211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Labeled block: the break leaves it early when the service holds an unrelated
                    // list, so that list is not replaced here.
                    preservePlayer: {
                        if (audioService != null && loadedPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.verifyState();

                                // When the lists do not match but are the same list, the loaded
                                // copy is moved to the service's current track before being handed
                                // over.
                                if (!servicePlaylist.matches((Object) playlist)) {
                                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                                        break preservePlayer;
                                    }
                                    // We have the same list as what's in the audio service,
                                    // so ensure that the position is the same
                                    int index = servicePlaylist.getCurrentIndex();
                                    // The service's index is trusted only if the item at that
                                    // index is the service's current item. Otherwise the current
                                    // item is looked up in the loaded list, first by identity and
                                    // then by uri. Example: the service plays uri X at index 3 of
                                    // its copy and X sits at index 5 in the loaded list, so the
                                    // loaded index becomes 5.
                                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                            audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            // try to find the identical AudioItem or similar one
                                            index = loadedPlaylist.indexOf(item);
                                            if (index == -1) {
                                                index = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    // A lookup that found nothing returns -1, which isValidIndex
                                    // rejects, so the loaded list then keeps its own index.
                                    if (loadedPlaylist.isValidIndex(index)) {
                                        loadedPlaylist.setCurrentIndex(index);
                                    }
                                }

                                // Copying the service's playback state lets the rows show the
                                // right playing or paused mark after the swap.
                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                            // Reached whenever there is a service and the block did not break out,
                            // including when the service had no list yet.
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The view refresh also runs any pending autoplay, so it comes after the
                    // service has been given the loaded list.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, which is how the shuffle
                    // and repeat modes assigned above get persisted with it.
                    savePlaylist();

                    // Runs after the labeled block, so when the service's list was the same as
                    // this screen's previous list, the service receives the loaded list even if
                    // the block broke out early.
                    if (relinkToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar and title from the service now that the list it plays
                    // may have changed.
                    updatePlaybackUi();

                    // A paused queue blinks, matching the handling of the Paused broadcast.
                    if (audioService != null && isQueueActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // the reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand our playlist to the service if it has none or is already playing this list
                boolean migrateToService = true;
                // Same decision as in the PLAYLIST_LOADED branch, again made before playlist is
                // replaced.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    migrateToService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // This branch has no savePlaylist call, because expandPlaylist already asks the
                // manager to save after expanding.
                Playlist loadedPlaylist = Audio150211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    preservePlayer: {
                        if (audioService != null && loadedPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.verifyState();

                                if (!servicePlaylist.matches((Object) playlist)) {
                                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                                        break preservePlayer;
                                    }
                                    // We have the same list as what's in the audio service,
                                    // so ensure that the position is the same
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                            audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            // try to find the identical AudioItem or similar one
                                            index = loadedPlaylist.indexOf(item);
                                            if (index == -1) {
                                                index = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(index)) {
                                        loadedPlaylist.setCurrentIndex(index);
                                    }
                                }

                                loadedPlaylist.playbackState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As in the loaded case, a service whose list matched this screen's old list
                    // is moved to the freshly expanded list.
                    if (migrateToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has ended, so the refresh spinner is collapsed even when the manager
                // produced no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; without it the broadcast
                // is ignored, and an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (status == null) return;

                PlaylistStatus error = PlaylistStatus.valueOf(status);
                switch (error) {
                    // Only a failed expansion needs handling here: the spinner started by
                    // expandPlaylist would otherwise keep running.
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reports the result of SetRingtoneService, which setItemAsSound starts, as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra defaults to 1, the ringtone. getSoundTypeName accepts only
                // 1, 2 and 4 and throws for any other value.
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", 1);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                // The service supplies the error message text itself.
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if timeVisible is set and then flips the flag, so ticks
            // alternate between VISIBLE and INVISIBLE. resetTimeBlink stops the timer and forces
            // VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Binding the audio service ends here. This callback aligns the UI, the service's list and any
     * pending autoplay once the service object is available.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar and title reflect whatever the service was doing before
            // this screen connected.
            updatePlaybackUi();

            // Reconnecting while this list is paused restarts the blink that onStop stopped.
            if (audioService != null && isQueueActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Make sure the service plays our playlist
            if (playlist != null && audioService != null) {
                // A service with an empty or null list receives this screen's list without
                // starting playback. A service already holding the same list keeps its own
                // instance, and this screen and the adapter switch to that instance, so both sides
                // share one current index and state.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of the same list
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent is played only when the service is stopped
                // or holds a different list. Reopening the screen while this list plays therefore
                // does not restart the track. The request is then cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed because the preferred modes may fall back to values read
            // from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so onStop still unbinds only when bindRequested or this
            // flag remains set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binding the cache service ends here: it points the service at its cache file,
            // preloads this screen's cache file and starts a sync task against the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The service is told which cache data file to use before preload and before the sync
            // task queries it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio150211_cache.dat");
            // The task reads activity fields through the activity reference, so that reference is
            // set before execute.
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Audio150211.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingInfo is dropped together with the connection.
            cacheBound = false;
            pendingInfo = null;
        }
    };

    // at this point, we believe we have a good playlist
    private void refreshPlaylistView() {
        // Called once a playlist has been built or loaded. It binds the list to the adapter,
        // restores the scroll position and then performs a pending autoplay.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only the first time; later calls swap the list into the existing
        // adapter so the RecyclerView keeps its layout manager and position.
        if (recyclerView.getAdapter() == null) {
            // first time we've had a chance to get the adapter connected
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,               // context
                    this,               // ItemClickListener
                    this,               // ContextMenuListener
                    playlist,           // playlist reference,
                    R.layout.audio_list_row_audio150211
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position before any autoplay action
        restoreListPosition();

        // Autoplay needs both the list and a connected service; otherwise the request stays
        // pending until onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Plays only when the service is stopped, or paused on a different list. Unlike
                // onServiceConnected, a service that is playing another list is not interrupted
                // here. Example: the service plays another screen's list, so nothing starts and
                // the request is dropped.
                boolean needToInject = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToInject)) {
                    playTrack(autoPlayTrack);
                }
                // The index request is cleared even when nothing was played, so a later refresh
                // cannot replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean needToInject = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToInject)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both the list and the service exist, whichever branch ran.
            autoPlayPending = false;
        }
    }

    /**
     * Keeps statusText even when the view is absent. The view reference is looked up lazily
     * because onStop and playTrack set it to null to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily because it may not exist yet, or may have been cleared by onStop or
        // playTrack.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up once and kept; unlike the title view, onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as for the current time, for the total duration text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service once a second while it plays. It re-posts itself only while isPlaying is
     * true, so the chain ends on pause or stop, and it does nothing when the service or seek bar
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onStop sets seekBar to null, the next tick returns here without re-posting,
            // which ends the chain.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // The service reports -1 when it has no position. setProgress(-1) is clamped by
            // ProgressBar to its minimum, and the text shows 0:00.
            int newPosition = audioService.getPosition();
            if (newPosition != -1) {
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            } else {
                seekBar.setProgress(newPosition);
                setCurrentTimeText("0:00");
            }
            // The delay is 1000 ms, matching the one-second granularity of the time text.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Moves the list cursor, then asks the service to play the given index. The item is checked
     * through the adapter, so it needs recyclerView and an adapter; without a connected service
     * only the cursor moves.
     */
    private void playTrack(int playlistIndex) {
        // The cursor moves even when nothing can be played, so prev, next and the rows stay in
        // step with the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        // A null item, for example an index the adapter does not hold, stops here with the cursor
        // already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        // The service is handed this list with autostart off, and the PLAY intent with TRACK_INDEX
        // then starts the chosen track.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play action name and the service class both come from the bound instance, so the
            // intent reaches the same service.
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Setting this to null makes the next setTrackTitle look up the title view again.
            trackTitleView = null;

            // When the service is not bound, the same intent is used to bind, and
            // onServiceConnected then refreshes the UI; when it is bound, the UI is refreshed at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service exists and plays this screen's list. Most controls use it to
     * choose between driving the service and just moving the local cursor.
     */
    private boolean isQueueActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the return from the system write-settings screen. The permission is queried again
     * rather than trusting resultCode; if it was granted, the pending sound request continues with
     * the storage permission step, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_ACTION:
                // Both pending values must still be set, because cancelling the confirm dialog
                // clears them.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingSoundType);
                    }
                } else {
                    // The user came back without granting, so the request started from the context
                    // menu is abandoned.
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        // Other request codes go only to the superclass; this one also reaches it after being
        // handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and indicator clicks. Play, pause and stop always address the bound service. Prev
     * and next fall back to moving the local cursor when this list is not the one the service
     * plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands this list to the service, so pressing play while another screen's
            // list plays switches the service to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // With a null playlist the service receives null and the intent asks for index
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is always sent from this button, whatever playerType holds.
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent even when the service plays another list, so they
                    // act on whatever the service is playing.
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the list active the service moves and broadcasts the change. Otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isQueueActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The local cursor steps back and the rows are redrawn; playback does not
                    // start.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isQueueActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the playback controls from the service. With this list active, the seek bar is
     * enabled and filled from the service's track. Otherwise the controls show the idle state with
     * no_track and zero times.
     */
    private void updatePlaybackUi() {
        // Set up the seek bar, current position, and total position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, so it is reassigned even after onStop set
        // it to null.
        if (seekBar != null) {
            // Both branches need a seek bar, so a layout without one skips every update here,
            // including the title.
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled but sits at 0, and the title and times
                // keep their previous values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view has been found
                    // yet or the title is empty or shows no_track, so an error message already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0 and 0:00, matching progressUpdater.
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText;
                    // A duration of -1 shows 0:00 as the total time.
                    totalTimeText = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(totalTimeText);

                    // Starts the once-a-second polling; progressUpdater then keeps itself going
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags act: the service
                // seeks only while this list is active, but the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isQueueActive()) {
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

                // The buttons follow the service's live state rather than the last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state, used when there is no service or another list is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                // The rows are redrawn so none of them keeps a playing mark for a list the service
                // no longer plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both views exist. The playing flag counts only
     * while this list is active, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Both button references are looked up lazily, because the constructor-time fields start
        // null and onCreate may not have found them.
        boolean playingCurrent = playing && isQueueActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                // Hide play while we are playing
                playButton.setVisibility(View.GONE);
            } else {
                // Show play if we are not playing
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                // Show pause if we are playing
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause if we are not playing
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Persists the current list through the manager under "Audio150211_playlist.json". The list
     * travels through the manager's static slot, so it is stored there before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.SAVE",
                null, this, Audio150211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150211_playlist.json");
        // This must come before startService, so the slot already holds the list when the manager
        // handles the intent.
        Audio150211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        // Restore the last loaded list position
        int firstItem = 0;
        // getPreferences uses a file private to this activity, separate from the named file that
        // holds the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and also the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION is stored as 0, so restoreListPosition scrolls to the top in that case.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Save the current playing state
                        editor.putString("playerState", playlist.playbackState.name());

                        // Save the current track index
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible. Without a current time view it does nothing,
     * including not stopping the timer.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until one of
     * them is received.
     */
    private void expandPlaylist() {
        // The intent is built with the application context rather than the activity.
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio150211_PlaylistManager.class);

        // First set up the status and other properties
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key and class name identify this list to the manager; the same key is used when
        // onCreate builds the list directly.
        builder.key = "Audio150211/playlist_19";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager takes this shell list from the static slot and fills it from the resource
        // arrays named in the extras below.
        Audio150211_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are expected to be parallel, one entry per track: file, title,
        // description and track type.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio150211_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio150211_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio150211_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio150211_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150211_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress
        startRefreshProgress();
    }

    /**
     * Asks the manager for the saved list file. The manager answers PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second answer makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxCacheAgeInMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.LOAD",
                null, this, Audio150211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150211_playlist.json");
        // onCreate passes 86400000 ms, one day, or 0 when track info was showing or pending;
        // onRestart passes one day.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMillis);
        startService(intent);
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists the request
     * is remembered in progressStartPending, and onCreateOptionsMenu replays it. Example: onCreate
     * starts an expansion, the menu is created later, and the spinner appears then.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // The refresh action button doesn't exist yet, so progress is pending
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if the menu item exists and always cancels a pending start, so a menu
     * created later does not show it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the shuffle mode from the named preferences file, defaulting to SEQUENTIAL. It returns
     * null only when no preferences object is available, and a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedShuffleModeValue =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be an exact constant name, as written by setShuffleMode.
            shuffle = Playlist.ShuffleMode.valueOf(storedShuffleModeValue);
        }

        return shuffle;
    }

    /**
     * The stored preference takes priority. Only when it is unavailable does the mode come from
     * this list, then from the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve shuffle state from preferences first
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();

        // If saved preference wasn't found, get it from the playlist
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same as loadSavedShuffleMode for the repeat mode, under "REPEAT_MODE" with OFF as the
     * default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatValue =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatValue);
        }

        return repeat;
    }

    /**
     * Same order as getShuffleMode: preference, then this list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve repeat state from preferences first
        Playlist.RepeatMode repeat = loadSavedRepeatMode();

        // If saved preference wasn't found, get it from the playlist
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * A named file in MODE_PRIVATE that holds the shuffle and repeat modes, apart from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev349673.app607991.AudioActivity",
                MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no write-settings permission to grant, so the result stays
        // true.
        boolean result = true;
        // Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Example: a tablet reporting PHONE_TYPE_NONE returns false, which hides the ringtone menu
        // entry and blocks type 1 in setItemAsSound.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound requires mounted external storage; setItemAsSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second permission step for setting a sound. It remembers the action and row, requests
     * WRITE_EXTERNAL_STORAGE if needed with the action as request code, and otherwise sets the
     * sound at once. The grant result arrives in onRequestPermissionsResult.
     */
    private void handleStoragePermission(final int soundAction, int soundType) {
        // Remember the parameters in case we need to ask for permission
        this.pendingPermissionRequest = soundAction;
        this.pendingSoundType = soundType;

        // If we don't have the permission yet, ask for it and then try again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first; OK then asks for the permission, while Cancel, dismissal or any other
            // button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed; it still holds the action stored at the start
                                        // of this method.
                                        ActivityCompat.requestPermissions(Audio150211.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear any pending work associated with the user's No response
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Clear any pending work associated with the user's No response
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown directly with the action as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundAction);
            }
        } else {
            // Permission already granted: action 1 maps to type 1, action 2 to type 2 and action 3
            // to type 4, and the pending request is cleared afterwards.
            switch (soundAction) {
                case PERMISSION_REQUEST_ACTION_RINGTONE:
                    setItemAsSound(soundType, 1);
                    break;

                case PERMISSION_REQUEST_ACTION_NOTIFICATION:
                    setItemAsSound(soundType, 2);
                    break;

                case PERMISSION_REQUEST_ACTION_ALARM:
                    setItemAsSound(soundType, 4);
                    break;

                default:
                    break;
            }

            // Regardless, clear the pending work request info
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * First permission step on API 23 and later. After confirmation it opens the system
     * write-settings page for this package, and onActivityResult continues with
     * handleStoragePermission when the user returns.
     */
    private void handleWriteSettingsPermission(final int soundAction, int soundType) {
        // Remember the parameters so the request can be continued after returning from settings
        this.pendingPermissionRequest = soundAction;
        this.pendingSoundType = soundType;

        // The pending values stay set while the settings page is open, so onActivityResult can
        // pick the request up again.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings page open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ACTION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear any pending work associated with the user's No response
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clear any pending work associated with the user's No response
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * One click listener receives both buttons, so callers switch on the button constant;
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Hands the playlist item to the ringtone service; type is 1 (ringtone), 2 (notification) or 4 (alarm)
    private void setItemAsSound(int playlistIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony when the type is ringtone. Each failure shows a toast naming the sound
        // type or the problem, and only a request passing all of them starts SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and the could-not-get-item toast, not an
                // exception.
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound file, so it is refused with a toast
                    // naming the chosen sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds pass this
                    // check on devices without a phone.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the type;
                    // SetRingtoneReceiver later reports its result.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws; for example 3 gives
     * IllegalArgumentException "Invalid type: 3", which is why permission action 3 is turned into
     * type 4 before use.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        // Type 4 is tested first; the switch then handles 1 and 2, and every other value reaches
        // the throwing default.
        if (type != 4) {
            switch (type) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Sets up the controls, the list and the state restored from the bundle, then gets a playlist.
     * An expandable list goes through the manager, and any other list is built here from
     * resources. Service binding and receiver registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart registers with this local manager, so it must exist before
        // onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio150211_activity_title);

        // The controls layout is inflated from the stub before any button lookup below, because
        // the buttons live inside it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons
        if (playButton == null) {
            // The same lazy pattern as updatePlayPauseButtons, so either place may find the
            // buttons first.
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

        // The layout must contain this RecyclerView; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field so the list position can be saved and restored.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; AppInfo supplies the theme id used later in share texts.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // Becomes true when the track info dialog was showing or a lookup was under way, which
        // makes loadPlaylist use a cache age of 0.
        boolean trackInfoPending;
        // Only a re-created activity has a bundle; the keys match those written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track info lookup was interrupted by re-creation.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags let a re-created screen keep its spinner and refresh item even
            // when the manager is busy and the expansion check below is skipped.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack selects a row to play once the service connects; -1, the default, means no
        // autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track index from the intent starts autoplay on creation.
        autoPlayPending = false;

        // When the manager is idle, this screen decides how to get the list now. When it is busy,
        // the outcome arrives later through the playlist broadcasts registered in onStart.
        if (!Audio150211_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays; an expandable list
            // needs the manager and gets the refresh menu item.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio150211_track_types,
                    R.array.Audio150211_track_files);
            // Expandable lists are loaded from the saved file, and the receiver expands them if
            // nothing usable is found.
            if (playlistExpandable) {
                refreshNeeded = true;
                // maximum cache age is one day, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The whole list is local, so build the playlist right away
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key as in expandPlaylist, so both paths describe the same list.
                builder.key = "Audio150211/playlist_19";
                // withResources fills the builder from the four arrays, so the list is complete
                // without the manager.
                builder = builder.withResources(
                        this,
                        R.array.Audio150211_track_files,
                        R.array.Audio150211_track_titles,
                        R.array.Audio150211_track_descriptions,
                        R.array.Audio150211_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The list is built synchronously here, so it can be shown at once; autoplay waits
                // for the service.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start has no restored flags, so they are computed again; a re-created screen
            // keeps the flags from its bundle.
            if (savedInstanceState == null) {
                // Otherwise the flags come from the instance state
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio150211_track_types,
                        R.array.Audio150211_track_files);
            }

            // A running expansion gets its spinner back; the receiver stops it once the expansion
            // ends.
            if (Audio150211_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout slot; onDelayedAdLoad does the same again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only recorded here; no other shown code reads it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors resolve the primary color from the toolbar theme attribute.
        applyToolbarColors(-1); // -1 will look up the toolbar theme's primary color
    }

    /**
     * Reconciles cache entries with the playlist and the playback state on a background thread.
     * The activity field must be set before execute, and the task reports through its Boolean
     * result whether anything changed, so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads playlist and the two services through this reference on the worker
         * thread.
         */
        Audio150211 activity;

        /**
         * Returns Boolean.TRUE when any pin or state was changed, otherwise FALSE, including when
         * there is no list or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean anythingChanged = false;
            // Snapshots of the fields at start; a list or service replaced later does not affect
            // this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Without the cache service there is nothing to reconcile.
            if (playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    // The per-item state marks below are written only when this list is the one
                    // the service plays.
                    boolean queueActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the list is not active, an empty item takes the place of null as the
                    // comparison value for isCurrentItem.
                    AudioItem queueItem = queueActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            // isCurrentItem decides which entry may keep a PLAYING or STREAMING
                            // mark.
                            boolean isCurrentItem = item.isSameAs(queueItem);
                            // Items unknown to the cache skip pin and state repair but can still
                            // get a playback mark below.
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A pinned entry is unpinned when the cache is disabled or its
                                // file name is empty or points to no existing file. An unpinned
                                // DOWNLOADED entry is pinned when its file exists and the cache is
                                // enabled, and is reset to NONE otherwise. Example: a DOWNLOADED,
                                // unpinned entry whose file exists becomes pinned, and on the next
                                // run it is left alone.
                                if (cacheItem.pinned) {
                                    // Unpin it if the cache is disabled or the file is missing
                                    if (!enabled || (activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0 || !((new File(
                                            activity.audioCacheService.getItemPath(cacheItem.fileName)))
                                            .exists()))) {
                                        activity.audioCacheService.setItemPinned(itemUrl, false);
                                        anythingChanged = true;
                                    }
                                } else {
                                    // Only DOWNLOADED entries are checked here; unpinned entries
                                    // in other states keep their state.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enabled && activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(
                                                activity.audioCacheService.getItemPath(cacheItem.fileName)))
                                                .exists()) {
                                            activity.audioCacheService.setItemPinned(itemUrl, true);
                                        } else {
                                            // The file is missing but is marked as complete
                                            activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        anythingChanged = true;
                                    }
                                }
                                // The state comes from the CacheItem fetched at the start of this
                                // item's pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are fetched if they are
                                // downloadable and not live streams; downloadIfAbsent is given the
                                // uri.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this list becomes STOPPED.
                                    if (!queueActive || !isCurrentItem) {
                                        // Marked as playing but it's not the current item
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }
                            // The current item of the active list is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped service writes
                            // nothing here.
                            if (queueActive && isCurrentItem) {
                                // This runs even for items the cache did not know, so it can
                                // create an entry for the current item.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    anythingChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current item, so only the pin and
                    // DOWNLOADED repair runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    // Unpin it if the cache is disabled or the file is missing
                                    if (!enabled || (activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0 || !((new File(
                                            activity.audioCacheService.getItemPath(cacheItem.fileName)))
                                            .exists()))) {
                                        activity.audioCacheService.setItemPinned(itemUrl, false);
                                        anythingChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (enabled && activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(
                                                activity.audioCacheService.getItemPath(cacheItem.fileName)))
                                                .exists()) {
                                            activity.audioCacheService.setItemPinned(itemUrl, true);
                                        } else {
                                            // The file is missing but is marked as complete
                                            activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        anythingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
            Boolean result = new Boolean(anythingChanged);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, so the adapter can be notified directly.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            boolean anythingChanged = result.booleanValue();

            // A cancelled task or a run that changed nothing leaves the list as it is.
            if (!isCancelled() && anythingChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes each time the
     * options menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked state of the selected shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL ticks the "on" entry.
                int subMenuItemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Set the checked state of the selected repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Each repeat mode maps to its submenu entry, and an unknown mode ticks "off".
                Playlist.RepeatMode repeat = getRepeatMode();
                int subMenuItemId;
                switch (repeat) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // The superclass may still add to or change the menu after the ticks are set.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then updates the indicator,
     * stores the mode in preferences and shows the toast text if any. Toggling to SHUFFLE shuffles
     * each list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Change the actual shuffle state
        Playlist serviceList = null;
        // A null list skips the local change, but the service list and the preference are still
        // updated.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list gets the mode as well. It is shuffled only if hasSameTracks says its
        // tracks differ from this screen's list, which was already shuffled above; when this
        // screen has no list it is always shuffled.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameTracks(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        // Update the visual indicator
        updateShuffleIndicator(mode);

        // Set the preference so it persists
        SharedPreferences prefs = getPrefs();
        // Stored under "PLAYLIST_MODE" with commit, so getShuffleMode reads the new value at once.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user what happened
        if (toastText != null && toastText.length() > 0) {
            // Menu items pass null, so only the indicator button shows a toast.
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with secondaryColor. SHUFFLE
     * only retints the current drawable with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable set by the sequential case stays, and only the tint changes to mark
                // shuffle as on.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Change the actual repeat state (if possible)
        if (audioService != null) {
            // The service and this list both take the new mode; either may be absent, and the
            // preference and indicator are updated regardless.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the visual indicator
        updateRepeatIndicator(mode);

        // Set the preference so it persists
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user what happened
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with secondaryColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only this mode uses the repeat-one drawable, so the icon shape itself tells the
                // two repeat modes apart.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 from a row that no longer has a position, are ignored.
        if (index < 0) {
            return;
        }

        // Pass the track selection to the audio service
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemOffset) {
        // Only a valid row gets entries. Each entry stores the row index as its item id and its
        // action as its group id; groups 1 to 4 are ringtone, notification, alarm and share.
        if (playlist != null) {
            if (playlist.isValidIndex(itemOffset)) {
                AudioItem item = playlist.getItem(itemOffset);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; the header then shows
                    // the item's title.
                    menu.add(CONTEXT_MENU_ID_SHOW_TRACK_INFO, itemOffset, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the feature switch and telephony; notification and
                // alarm need only their switches.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, itemOffset, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, itemOffset, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, itemOffset, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, itemOffset, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateContextMenu; -1 marks an entry added
        // elsewhere, which goes to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Returning true at the end marks every handled group as
        // consumed, even when its checks stopped the action.
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm go first through the write-settings step when that
            // permission is missing, and otherwise straight to the storage step.
            case 1: {
                if (ringtoneEnabled) {
                    // Example: on API 23 and later without write-settings permission, the settings
                    // page opens, and onActivityResult later continues with the storage check.
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_ACTION_RINGTONE, playlistIndex);
                    } else {
                        handleStoragePermission(PERMISSION_REQUEST_ACTION_RINGTONE, playlistIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_ACTION_NOTIFICATION, playlistIndex);
                    } else {
                        handleStoragePermission(PERMISSION_REQUEST_ACTION_NOTIFICATION, playlistIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_ACTION_ALARM, playlistIndex);
                    } else {
                        handleStoragePermission(PERMISSION_REQUEST_ACTION_ALARM, playlistIndex);
                    }
                }
                break;
            }

            // Builds a share text for the clicked row and opens the system share sheet; a missing
            // list or item gives a toast and no share.
            case 4: {
                if (shareEnabled) {
                    String nowPlaying = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(playlistIndex);
                        if (clickedItem != null) {
                            nowPlaying = formatNowPlaying(clickedItem);
                            // An item with neither title nor uri gives an empty text, which is
                            // replaced by the listening_to text with the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Shows progress dialog 3; onPrepareDialog then starts the lookup for pendingItem, so
            // it must be set before showDialog.
            case CONTEXT_MENU_ID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null) {
                        pendingItem = clickedItem;
                        this.showDialog(3);
                    }
                }
                break;
            }

            // Downloads the track and plays it when the download ends. The PLAY intent carries the
            // index, player type 0, the playlist id, the manager's preferences name, the title and
            // a PendingIntent that reloads the saved list file, so the service can rebuild the
            // queue if needed.
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY_TRACK: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    // Only downloadable, non-live items can be downloaded; anything else is
                    // ignored silently.
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // several downloads do not share or overwrite one PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = clickedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio150211_PlaylistManager.getPreferencesName());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", itemTitle);
                        }
                        // The reload intent points the manager at the same file that savePlaylist
                        // writes.
                        Intent loadIntent = Audio150211_PlaylistManager.createLoadIntent(
                                this, "Audio150211_playlist.json");
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,                  // context
                                        IdGenerator.next(),    // requestCode
                                        loadIntent,            // intent
                                        0));                   // flags
                        // With flags 0 an existing matching PendingIntent would be reused, which
                        // the unique request code above avoids.
                        final PendingIntent action = PendingIntent.getService(
                                this,           // context
                                requestCode,    // requestCode
                                playIntent,     // intent
                                0);             // flags
                        if (action != null) {
                            // The bound cache service downloads directly. Without it, a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent starts the service,
                            // which does the same work.
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true, action);
                            } else {
                                // The service isn't bound, so let it handle the download when it starts
                                Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
                                        clickedItem.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", action);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: the bound service downloads if absent, or the DOWNLOAD intent goes
            // out with AUTOPLAY false.
            case CONTEXT_MENU_ID_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(clickedItem.uri);
                        } else {
                            // The service isn't bound, so let it handle the download when it starts
                            Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
                                    clickedItem.uri);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row, like a row click.
            case 14:
            case 15: {
                // play the selected track
                playTrack(playlistIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when this list is active and the row is its current track,
            // so a menu opened on another row does nothing.
            case CONTEXT_MENU_ID_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean queueActive = playlist.isSameAs(audioService.getPlaylist());
                    // Autostart is turned off before the pause intent goes out.
                    if (queueActive && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean queueActive = playlist.isSameAs(audioService.getPlaylist());
                    if (queueActive && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the current track of the active list it seeks to 0 and zeroes the cached size.
            // For any other row it only zeroes the cached size, which requires the cache service.
            // The rows are redrawn when either happened.
            case CONTEXT_MENU_ID_RESTART_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean queueActive = playlist.isSameAs(audioService.getPlaylist());
                    if (queueActive && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // seekTo is called on the bound service directly rather than through an
                        // intent.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // playlist.getUri gives the cache key for the row.
                            audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // The row is not playing, so only the cache entry's size is reset.
                        audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cache entry, directly through the bound service or through a
            // DELETE intent that starts it.
            case CONTEXT_MENU_ID_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null) {
                        // When the service is not bound, the intent carries the uri so the service
                        // can delete the entry when it starts.
                        if (audioCacheService == null) {
                            // The service isn't bound, so let it do the deletion when it starts
                            Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
                                    clickedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(clickedItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Tints the controls. -1 resolves the primary color from the toolbar theme, and any other
     * value is used as it is. The secondary color comes from the same theme with the primary as
     * fallback. The primary color goes to the buttons and texts, the secondary to the shuffle and
     * repeat indicators.
     */
    private void applyToolbarColors(int themeToolbarColor) {
        // If the toolbar theme attribute does not resolve, primaryColor keeps its previous value.
        if (themeToolbarColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = themeToolbarColor;
            }
        } else {
            primaryColor = themeToolbarColor;
        }
        // The secondary color starts equal to the primary and is replaced only when the theme
        // resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Each view is optional; a missing id is skipped.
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

        // The indicators get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later tint active modes with the primary color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items are adjusted after inflation: share is pinned or removed,
        // and refresh is kept only for expandable lists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pinned share items always show in the action bar with the share icon; otherwise share is
        // removed from the menu.
        if (shareInActionBar) {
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

        // Determine whether or not we need a progress indicator
        if (refreshNeeded) {
            // The item is captured so startRefreshProgress and stopRefreshProgress can expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the progress indicator needs to show, make it do so
            if (progressStartPending) {
                // Replays a spinner request made before the menu existed, for example by onCreate
                // while the manager was expanding.
                startRefreshProgress();
            }
        } else {
            // We have no need for the refresh button
            refreshMenuItem = null;
            // A list built from local resources cannot be refreshed, so the item is removed and
            // the reference cleared.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same slot when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the theme color, which may be -1,
     * is then passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int themeToolbarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even without a swatch, so the controls are tinted once the toolbar colors are
        // known.
        applyToolbarColors(themeToolbarColor);
    }

    /**
     * Returns true for the items handled here. The shuffle cases leave processed false, so their
     * return value comes from the superclass, and repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = false;
        switch (itemId) {
            // Saves the scroll position first, then re-expands the list; the spinner runs until
            // the manager replies.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Stop addresses the bound service whatever list it plays; without a service the item
            // is still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // No toast text is passed, so changing shuffle from the menu is silent.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Builds the share text from the service's current track when it has one, otherwise
            // from this list's current item, and falls back to listening_to with the app name.
            case R.id.share:
                String playbackText = "";

                // If playing from the audio service, mention the track title
                if (audioService != null && audioService.hasTrack()) {
                    // The now-playing text is used unless it is empty or equals no_track.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playbackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item's uri is appended after a space, so the recipient gets a link
                    // as well as the title.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playbackText.length() > 0) {
                            playbackText = playbackText + " ";
                        }
                        playbackText = playbackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is described by
                    // formatNowPlaying.
                    playbackText = formatNowPlaying(playlist.getCurrentItem());
                }

                // Example: no service and a list with current index -1 gives the listening_to text
                // with the app name.
                if (playbackText.length() == 0) {
                    playbackText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playbackText);
                startActivity(intent);

                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Ignores null or empty messages; otherwise it shows them through one reused Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Reuse the same Toast object to avoid stacks of toasts
                toast.setText(message);
                // Showing the same Toast again replaces its text instead of queuing a new toast.
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" wrapped in listening_to, dropping missing parts and
     * their commas. For example, title Song, album Blue and year 1999 give "Song (Blue, 1999)",
     * then a space and the uri. With no title the uri alone is used, and with neither the result
     * is an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor uri, returns an empty
        // string.
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            // Without a title the uri alone is used, wrapped in listening_to like the full form.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Each part is added only when present, so no stray commas appear. Example: artist
                // and year only give "Song (Artist, 1999)".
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
                // The uri is appended only for remote items; a local item keeps just the title
                // part, such as "Song (Blue, 1999)".
                itemDescription = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
        }
        // An empty description gives an empty string rather than a bare listening_to text; callers
        // substitute their own fallback.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return Audio150211.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String itemName = getString(R.string.Audio150211_activity_title);
        return itemName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must provide the views onCreate looks up, including the
        // RecyclerView and the controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Continues a storage request from handleStoragePermission. The request code is the action,
     * and a grant sets the remembered row as that sound type. The pending values are cleared
     * afterwards, whatever the outcome or code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Action 3 maps to sound type 4, as in handleStoragePermission.
        switch (requestCode) {
            case PERMISSION_REQUEST_ACTION_RINGTONE:
                // A denied or empty result does nothing; the clearing below still runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 1);
                }
                break;

            case PERMISSION_REQUEST_ACTION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 2);
                }
                break;

            case PERMISSION_REQUEST_ACTION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also runs for codes handled by the superclass, so any pending sound request is dropped
        // then too.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Only expandable lists are checked. The manager's stored status decides between re-expanding
     * and reloading the saved file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Lists built from resources need nothing from the manager on restart.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager's stored state rather than from a broadcast,
            // since no receiver was registered while the screen was stopped.
            PlaylistStatus status = Audio150211_PlaylistManager.readStatus(this);

            // EXPANDED leads to a fresh expansion with its spinner.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day in milliseconds
            }
        }
    }

    /**
     * Binds both services if not already bound or pending, registers the three local receivers,
     * and refreshes the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start in case the preference changed while the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still waiting for onServiceConnected is not issued a
        // second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is used only for binding; onServiceConnected
            // then receives the service.
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each cache connection starts a new CacheSyncTask, so a fresh bind here also
        // resynchronizes the cache with the list.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Set up a receiver for state changes
        if (audioServiceReceiver == null) {
            // Receives the five audio service broadcasts handled by AudioServiceReceiver, all with
            // the default category.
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
        // Receives every manager reply that PlaylistManagerReceiver handles, including
        // PLAYLIST_SAVED, which it ignores.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restore the seek bar if the service is already running and has a track
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current list if it is expandable and the playlist manager isn't busy
        if (playlistExpandable && !Audio150211_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is saved only when the manager is neither saving nor expanding, so a
            // running job is not disturbed.
            savePlaylist();
        }

        // Cancelling interrupts the task, and onPostExecute is then not called, so no stale redraw
        // happens after stop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind the service if we are bound to it or a bind was issued
        if (serviceBound || bindRequested) {
            // Unbinds when bound or when a bind is still pending, and clears both flags so onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The same release for the cache connection.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Release the audio service receiver
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and set to null, so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release the ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Release the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force these to be looked up again the next time
        trackTitleView = null;
        // These two are looked up again later; currentTimeView and totalTimeView stay cached.
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetTimeBlink();

        // Also cancels a pending spinner start, so the menu does not show one after the screen
        // returns.
        stopRefreshProgress();
    }

    /**
     * Writes the keys that onCreate reads back: track info state, dialog texts, scroll offset,
     * refresh flags and the last title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an active lookup is parcelled, and its presence alone marks track info as pending
        // on re-creation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed from the dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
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

        // These flags let a re-created screen keep its refresh item and spinner state.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework requests a non-configuration instance; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback snapshot are saved on every pause.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its listener does not fill dialogs for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Fills the managed dialogs before they show. Dialog 2 renders the stored track info texts,
     * and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The ids are 2 for the info dialog and 3 for the progress dialog, the same ids used by
        // showDialog and removeDialog.
        switch (id) {
            case 2: // track info dialog
                // Without the showing flag or an inflated view there is nothing to fill, and the
                // dialog keeps its earlier content.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead.
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section works the same way: a non-empty value shows its heading, rule and
                // text, and an empty or null value hides all three.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        if (scrollView != null) {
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the lookup behind the progress dialog. Live streams query stream metadata,
            // assets and files read file tags, and every path ends in showing dialog 2 or removing
            // dialog 3.
            case 3: // getting track info
                // A null item means there is nothing to look up, and the else branch closes the
                // progress dialog.
                if (pendingItem != null) {
                    final AudioItem currentItem = pendingItem;
                    if (currentItem.source.isLive()) {
                        // A stream whose last lookup returned nothing is not queried again; it
                        // goes straight to empty info. Example: a null result stores the uri in
                        // lastBadHtml, and the next request for that uri skips the network.
                        if (isNewHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            StreamMetadataListener provider = new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // A null result marks the uri as bad before showTrackInfo
                                    // shows the title and description only.
                                    if (info == null) {
                                        lastBadHtml = currentItem.uri;
                                    }
                                    showTrackInfo(currentItem, info);
                                }
                            };
                            // The task is kept in pendingTask so cancelling the progress dialog
                            // can cancel it.
                            StreamMetadataTask streamTask = new StreamMetadataTask(provider);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = currentItem;
                        // File and asset results come here. The listener clears the pending state,
                        // closes dialog 3 and fills the dialog 2 fields. The title falls back to
                        // the item's title, and missing tags become empty strings.
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FileInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                // A null info or an empty tag title keeps the playlist title.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                        ? info.title : currentItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = currentItem.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are opened through the AssetManager; anything else goes to
                        // FileMetadataTask by uri.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            pendingTask = assetTask;
                            try {
                                // Assets may sit in the playlist's audio folder
                                String src = currentItem.uri;
                                // playlist may still be null while the list loads after recreation;
                                // the screen's own asset folder is used then.
                                String audioFolder = (playlist != null) ? playlist.folder : "Audio150211";
                                // A non-empty folder is put in front of the uri. Example: folder
                                // "Audio150211" and uri "a.mp3" open "Audio150211/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    src = audioFolder + "/" + src;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(src)});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();

                                // The pending state is cleared before the empty info is shown, so
                                // a cancel of the progress dialog finds no task.
                                pendingTask = null;
                                pendingItem = null;

                                // Posted, so the info dialog is shown after onPrepareDialog has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the no info page so user can see something
                                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(receiver);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Nothing to get info for, so close the progress dialog
                    if (handler != null) {
                        // Posted, so the progress dialog is removed after onPrepareDialog has
                        // returned rather than while it is still being prepared.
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

    /**
     * False for a null uri or for the uri stored in lastBadHtml, so only new streams are queried.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Closes the progress dialog and opens the info dialog on the handler's thread. Stream info
     * adds the song title and the listener figures, and empty info shows just the item's title and
     * description.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        // Work is posted to the handler so the listener's callback thread never touches the
        // dialogs directly.
        if (handler != null) {
            final AudioItem currentItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // info is compared by reference with ShoutcastInfo.empty(), so only a real
                    // result takes the stream branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title goes two line separators below the item title;
                        // example: "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? currentItem.title
                                + newline + newline + info.getSongTitle()
                                : currentItem.title;

                        // The first line is online or offline depending on whether info.online is
                        // nonzero, followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(
                                info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = currentItem.description;
                    } else {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = currentItem.description;
                    }

                    // A new result always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog around an inflated view kept in
     * trackInfoView, and 3 is a cancelable progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a re-created screen does not show
                // the dialog again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, for example for a live stream whose lookup was
                        // skipped, a cancel only dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so onCreateDialog runs
                            // again for the next request.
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
}
